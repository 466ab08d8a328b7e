/*
 * Reads a field declared on a given class by reflection, lifting access checks, and returns null
 * when any step throws; getIntFieldValue turns that null, or any non-Integer value, into 0.
 */
package com.baidu.music.pluginapp.utils;

import java.lang.reflect.Field;

/**
 * 反射读取指定类声明的字段
 */
public class InvokeUtils {

    public static int getIntFieldValue(Class<?> clazz, Object target, String name) {
        Object value = getObjectFieldValue(clazz, target, name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public static Object getObjectFieldValue(Class<?> clazz, Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on clazz itself, so an inherited field
            // lands in the catch and yields null.
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
