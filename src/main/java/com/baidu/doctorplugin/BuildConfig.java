package com.baidu.doctorplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
