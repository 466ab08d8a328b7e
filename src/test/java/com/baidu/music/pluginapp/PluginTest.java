/*
 * Covers the plug-in base classes and helpers that the host's loader and the plug-in call. Once a
 * proxy activity is attached, PluginActivity and PluginFragmentActivity send preferences,
 * finish-with-result and activity starts to the proxy; without one they act as plain activities.
 * HostCallBackController starts the host service with a uuid and delivers the one broadcast reply
 * carrying that uuid, once. PluginUtils.notifyPluginExit broadcasts the current process id.
 */
package com.baidu.music.pluginapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;

import com.baidu.music.pluginapp.callback.HostCallBackController;
import com.baidu.music.pluginapp.utils.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What the host's plug-in loader and the plug-in's own code call. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's proxy activity, noting which preferences it was asked for. */
    public static class Proxy extends Activity {
        /**
         * Records the preferences name most recently requested through the proxy, so a test can
         * see that the call was forwarded.
         */
        String preferences;

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            preferences = name;
            return super.getSharedPreferences(name, mode);
        }
    }

    /** finish hands the result to the proxy, and starting and preferences go through it. */
    private static void checkThroughProxy(Activity plugin, Proxy proxy) {
        // This lands in the proxy's override, not the plugin's own preferences.
        plugin.getSharedPreferences("plugin_settings", 0);
        assertEquals("plugin_settings", proxy.preferences);
        Intent data = new Intent("result");
        // what Activity.setResult keeps on a device; Robolectric's shadow keeps it to itself
        ReflectionHelpers.setField(Activity.class, plugin, "mResultCode", 7);
        ReflectionHelpers.setField(Activity.class, plugin, "mResultData", data);
        // finish on the plugin finishes the proxy instead. The proxy gets result code 7 and the
        // same data intent, while the plugin itself does not finish.
        plugin.finish();
        assertTrue(proxy.isFinishing());
        assertFalse(plugin.isFinishing());
        assertEquals(7, shadowOf(proxy).getResultCode());
        assertSame(data, shadowOf(proxy).getResultIntent());
        // Both startActivityForResult overloads reach the proxy with their request codes, 3 and 4,
        // intact.
        plugin.startActivity(new Intent("open"));
        assertEquals("open", shadowOf(proxy).getNextStartedActivity().getAction());
        plugin.startActivityForResult(new Intent("ask"), 3);
        assertEquals(3, shadowOf(proxy).getNextStartedActivityForResult().requestCode);
        plugin.startActivityForResult(new Intent("ask"), 4, new Bundle());
        assertEquals(4, shadowOf(proxy).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pluginActivitiesWorkThroughTheHostProxy() {
        PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class).create().get();
        Proxy proxy = Robolectric.buildActivity(Proxy.class).create().get();
        // The proxy must be attached before the forwarded calls. Only after attachBusMessenger is
        // a CapabilityController available.
        plugin.attachProxyActivity(proxy);
        checkThroughProxy(plugin, proxy);
        plugin.attachBusMessenger(new Messenger(new android.os.Handler(Looper.getMainLooper())));
        assertNotNull(plugin.getCapabilityController());

        PluginFragmentActivity fragments = Robolectric.buildActivity(PluginFragmentActivity.class).create().get();
        proxy = Robolectric.buildActivity(Proxy.class).create().get();
        fragments.attachProxyActivity(proxy);
        checkThroughProxy(fragments, proxy);
    }

    @Test
    public void pluginActivityWithoutProxyIsAPlainActivity() {
        PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class).create().get();
        // With no proxy attached, the result, finish and start act on the plugin activity itself.
        plugin.setResult(5);
        plugin.finish();
        assertTrue(plugin.isFinishing());
        assertEquals(5, shadowOf(plugin).getResultCode());
        plugin.startActivity(new Intent("open"));
        assertEquals("open", shadowOf(plugin).getNextStartedActivity().getAction());
    }

    @Test
    public void hostCallBackReachesTheMatchingCallbackOnce() {
        HostCallBackController controller = new HostCallBackController(app);
        // The callback receiver is registered here and released at the end of the test.
        controller.initHostCallBack(app);
        List<String> answers = new ArrayList<>();
        // invokeHostMethod returns a uuid and starts the host service with that uuid and the
        // method name as extras.
        String uuid = controller.invokeHostMethod("player", "play", null, (what, result) -> answers.add(what));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.baidu.music.plugin.host_service", service.getAction());
        assertEquals(uuid, service.getStringExtra("uuid"));
        assertEquals("play", service.getStringExtra("what"));
        // Three replies are sent: one with an unrelated uuid, which is ignored; one with the
        // matching uuid, which is delivered; and a repeat of it, which is dropped. Idling after
        // each delivers the broadcast, leaving exactly one answer.
        for (String id : new String[] {"another", uuid, uuid}) {
            app.sendBroadcast(new Intent("com.ixderex.mp3.android.plugin_callback")
                    .putExtra("uuid", id).putExtra("what", "played by " + id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, answers.size());
        assertEquals("played by " + uuid, answers.get(0));
        controller.releaseHostCallBack(app);
    }

    @Test
    public void exitNoticeCarriesThisProcessId() {
        List<Integer> pids = new ArrayList<>();
        // The receiver is registered before notifyPluginExit, so it catches the single exit
        // broadcast and its pid extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pids.add(intent.getIntExtra("pid", 0));
            }
        }, new IntentFilter("com.baidu.music.plugin.quit.broadcast"));
        PluginUtils.notifyPluginExit(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pids.size());
        assertEquals(Process.myPid(), (int) pids.get(0));
    }
}
