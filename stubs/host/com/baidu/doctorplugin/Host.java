/*
 * Host stand-in: starts the plug-in as the music app does, with Robolectric as the host program.
 * stubs/start.sh runs it (see the README). It starts the stand-in servers, launches MainActivity
 * with a plugin_bundle built from the command line, follows the intent that MainActivity starts,
 * then does the user's actions on the screen, or watches the service until it stops itself.
 */
package com.baidu.doctorplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.doctor.Await;
import com.baidu.doctor.standin.StandIns;
import com.baidu.music.pluginapp.PluginApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Host {

    /** The real service, printing each result that it gets before handling it. */
    public static class PrintingService extends DoctorService {
        static volatile boolean ended;

        @Override
        public void on_doctor_task_data_callback(String text, int type, boolean is_ok) {
            System.out.println("-- result, type " + type + ", is_ok " + is_ok + ":" + text);
            super.on_doctor_task_data_callback(text, type, is_ok);
            ended |= !is_ok;
        }
    }

    @Test
    public void start() throws Exception {
        StandIns.start();
        String[] args = System.getProperty("host.args", "").trim().split("\\s+");
        Bundle bundle = new Bundle();
        boolean withBundle = true;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("cache_path")) {
                bundle.putString(kv[0], kv[1]);
            } else if (kv[0].equals("cache_size") || kv[0].equals("show_activity")) {
                bundle.putInt(kv[0], Integer.parseInt(kv[1]));
            }
            withBundle &= !arg.equals("no_bundle");
        }
        Intent launch = new Intent();
        if (withBundle) {
            launch.putExtra("plugin_bundle", bundle);
        }
        System.out.println("== MainActivity, plugin_bundle " + (withBundle ? bundle : "left out"));
        Robolectric.buildActivity(MainActivity.class, launch).create();
        Intent started = shadowOf(PluginApp.getPluginApp()).getNextStartedActivity();
        if (started != null) {
            screen(started, args);
        } else {
            service(shadowOf(PluginApp.getPluginApp()).getNextStartedService());
        }
    }

    private static void screen(Intent intent, String[] args) throws Exception {
        System.out.println("== DoctorActivity, cache_path " + intent.getStringExtra("cache_path")
                + ", cache_size " + intent.getIntExtra("cache_size", 0));
        ActivityController<DoctorActivity> controller = Robolectric.buildActivity(DoctorActivity.class, intent).setup();
        DoctorActivity activity = controller.get();
        // The options menu is built here on a RoboMenu by calling onCreateOptionsMenu directly,
        // and the "log" action below passes its item straight to onOptionsItemSelected; on a
        // device Android builds the options menu and makes both calls itself when the user opens
        // the menu and taps an item.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem localLog = menu.findItem(R.id.action_local);
        File log = new File(Environment.getExternalStorageDirectory(), "doctorcore.log");
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            switch (kv[0]) {
                case "lookup":
                    ((EditText) activity.findViewById(R.id.editText1)).setText(kv.length > 1 ? kv[1] : "");
                    press(activity, R.id.button1);
                    break;
                case "diagnose":
                    press(activity, R.id.button2);
                    break;
                case "log":
                    activity.onOptionsItemSelected(localLog);
                    break;
                case "back_key":
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;
                case "back_button":
                    activity.onBackPressed();
                    break;
                case "title_bar":
                    activity.findViewById(R.id.title_bar).performClick();
                    break;
                default:
                    continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== after " + arg);
            System.out.println("textView0:" + text(activity, R.id.textView0));
            System.out.println("textView3:" + text(activity, R.id.textView3));
            System.out.println("button1 enabled " + activity.findViewById(R.id.button1).isEnabled()
                    + ", button2 enabled " + activity.findViewById(R.id.button2).isEnabled()
                    + ", local log checked " + localLog.isChecked() + ", doctorcore.log " + log.length()
                    + " bytes, finished " + activity.isFinishing());
            if (activity.isFinishing()) {
                controller.pause().stop().destroy();
                System.out.println("== DoctorActivity destroyed");
                return;
            }
        }
    }

    /** Presses a button, then lets the main looper run until the task gives the button back. */
    private static void press(DoctorActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        Await.until(() -> activity.findViewById(button).isEnabled());
    }

    private static String text(DoctorActivity activity, int id) {
        return "\n" + ((TextView) activity.findViewById(id)).getText();
    }

    private static void service(Intent intent) throws Exception {
        System.out.println("== DoctorService, cache_path " + intent.getStringExtra("cache_path")
                + ", cache_size " + intent.getIntExtra("cache_size", 0));
        ServiceController<PrintingService> controller =
                Robolectric.buildService(PrintingService.class, intent).create().startCommand(0, 1);
        Await.until(() -> PrintingService.ended);
        System.out.println("== task ended; service stopped itself: " + shadowOf(controller.get()).isStoppedBySelf());
        // Robolectric moves the main looper's clock 3.1 s ahead at once and runs whatever falls
        // due, instead of the 3.1 s passing in real time as it would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Field job = DoctorJob.class.getDeclaredField("m_doctor_task_mgr");
        job.setAccessible(true);
        System.out.println("== 3.1 s later; service stopped itself: " + shadowOf(controller.get()).isStoppedBySelf()
                + ", job ended: " + (job.get(null) == null));
    }
}
