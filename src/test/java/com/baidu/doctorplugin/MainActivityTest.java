/*
 * Checks MainActivity as the host's entry point. It reads plugin_bundle, finishes at once, and
 * starts either DoctorActivity or DoctorService, passing on the cache path and size. show_activity
 * 1 or a missing bundle opens the activity, and 0 starts the service. start() and bundle() are
 * shared with the other tests so they launch their targets with the same intents.
 */
package com.baidu.doctorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.baidu.music.pluginapp.PluginApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The host starts MainActivity with plugin_bundle; it forwards the cache settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the host does; returns the intent that it started. */
    static Intent start(Bundle bundle) {
        Intent intent = new Intent();
        // Passing null leaves plugin_bundle out, as when the host gives no bundle.
        if (bundle != null) {
            intent.putExtra("plugin_bundle", bundle);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        assertTrue(controller.get().isFinishing());
        // Started components are recorded on the PluginApp instance. The activity is checked
        // first, then the service, and null comes back if neither was started.
        Intent started = shadowOf(PluginApp.getPluginApp()).getNextStartedActivity();
        return started != null ? started : shadowOf(PluginApp.getPluginApp()).getNextStartedService();
    }

    /**
     * show becomes show_activity, and tests pass 1 for the screen and 0 for the service.
     */
    static Bundle bundle(String path, int size, int show) {
        Bundle b = new Bundle();
        b.putString("cache_path", path);
        b.putInt("cache_size", size);
        b.putInt("show_activity", show);
        return b;
    }

    @Test
    public void showActivityOpensTheScreenWithTheCacheSettings() {
        Intent started = start(bundle("/sdcard/cache", 300, 1));
        assertEquals(DoctorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/cache", started.getStringExtra("cache_path"));
        assertEquals(300, started.getIntExtra("cache_size", 0));
        // Only one of the two components may be started for a single bundle.
        assertNull(shadowOf(PluginApp.getPluginApp()).getNextStartedService());
    }

    @Test
    public void showActivityZeroStartsTheService() {
        Intent started = start(bundle("/sdcard/cache", 300, 0));
        assertEquals(DoctorService.class.getName(), started.getComponent().getClassName());
        assertEquals(300, started.getIntExtra("cache_size", 0));
        assertNull(shadowOf(PluginApp.getPluginApp()).getNextStartedActivity());
    }

    @Test
    public void noBundleOrEmptyPathUsesTheDefaultPathAndSize() {
        // The fallback is a folder under external storage. An empty path also brings back the
        // default size of 600, overriding the 300 that was passed.
        String fallback = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Baidu_Music/music/cache2";
        Intent started = start(null);
        assertEquals(DoctorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(fallback, started.getStringExtra("cache_path"));
        started = start(bundle("", 300, 0));
        assertEquals(DoctorService.class.getName(), started.getComponent().getClassName());
        assertEquals(fallback, started.getStringExtra("cache_path"));
        assertEquals(600, started.getIntExtra("cache_size", 0));
    }
}
