/*
 * Opens DoctorActivity with the intent MainActivity produces for a temporary cache folder, size
 * 600 and show_activity 1, then drives its buttons, menu and keys as a user would. A running task
 * disables its button and re-enables it when it ends, so the tests wait on isEnabled through
 * Await, which keeps the main looper turning so that queued screen updates are applied.
 * StandIns.start() runs once before the class. tearDown destroys the activity only when a test has
 * not already done so.
 */
package com.baidu.doctorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.doctor.Await;
import com.baidu.doctor.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** The screen that MainActivity opens, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class DoctorActivityTest {
    private ActivityController<DoctorActivity> controller;
    private DoctorActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() throws Exception {
        String cache = Files.createTempDirectory("cache").toString();
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test touches them.
        controller = Robolectric.buildActivity(DoctorActivity.class,
                MainActivityTest.start(MainActivityTest.bundle(cache, 600, 1))).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Presses a button and waits until the task gives it back. */
    private void runTask(int button) throws Exception {
        // Checking that the button is disabled right after the click proves the task started
        // within the click itself, before the wait begins.
        view(button).performClick();
        assertFalse(view(button).isEnabled());
        Await.until(() -> view(button).isEnabled());
    }

    @Test
    public void businessDiagnosisRunsTask100ThroughAllItsSteps() throws Exception {
        // While the task runs, spinner2 is disabled and pb_circle1 is visible; both are restored
        // when button2 comes back.
        view(R.id.button2).performClick();
        assertFalse(view(R.id.spinner2).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.pb_circle1).getVisibility());
        Await.until(() -> view(R.id.button2).isEnabled());
        String shown = text(R.id.textView0);
        assertTrue(shown, shown.contains("song id：1001"));
        assertTrue(shown.contains("path：/file/dawn.wav") && shown.contains("path：/file/2001_radio.png"));
        assertTrue(shown.contains("获取到的peers"));
        assertTrue(view(R.id.spinner2).isEnabled());
        assertEquals(View.GONE, view(R.id.pb_circle1).getVisibility());
    }

    @Test
    public void commandDiagnosisShowsTheDomainsAddressesAndAlias() throws Exception {
        runTask(R.id.button1);
        String shown = text(R.id.textView3);
        assertTrue(shown, shown.contains("检查的域名：music-listen.example"));
        assertTrue(shown.contains("名称：listen-cdn.example") && shown.contains("Aliases：music-listen.example"));
        assertTrue(shown.contains("127.0.0.1") && shown.contains("127.0.0.2"));

        ((EditText) view(R.id.editText1)).setText("");
        view(R.id.button1).performClick();
        assertTrue(view(R.id.button1).isEnabled());
        assertEquals(View.GONE, view(R.id.pb_circle2).getVisibility());
    }

    @Test
    public void bothTasksAtOnceKeepTheirOwnTextAndBothGiveTheirControlsBack() throws Exception {
        view(R.id.button2).performClick();
        view(R.id.button1).performClick();
        // Let both tasks end before the screen handles any update, so every update is still queued.
        for (int waited = 0; ShadowLog.getLogsForTag("DoctorManager").stream().filter(log -> log.msg.startsWith(
                "on_get_p2p_lookup_response_callback") || log.msg.startsWith("on_get_nslookup_response_callback")).count() < 2; waited += 10) {
            // This loop sleeps without idling the looper, so the screen cannot apply the updates
            // it has queued until both completion log entries appear.
            assertTrue("timed out", waited < 30000);
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // A single idle now applies every queued update from both tasks in one go.
        Await.until(() -> true);
        assertTrue(view(R.id.button1).isEnabled() && view(R.id.button2).isEnabled());
        // Each text view must hold only its own task's output: textView3 has the alias but none of
        // the other task's text, and textView0 has the peers but no domain header.
        assertTrue(text(R.id.textView3).contains("Aliases：music-listen.example") && !text(R.id.textView3).contains("百度音乐"));
        assertTrue(text(R.id.textView0).contains("获取到的peers") && !text(R.id.textView0).contains("检查的域名"));
    }

    @Test
    public void localLogItemTurnsTheCoresLogOnAndOff() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "doctorcore.log");
        // The log file is deleted first, so whatever it holds afterwards comes only from this
        // test.
        log.delete();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_local);
        // Selecting action_local toggles its checked state, turning the core's log on. The
        // nslookup run then writes the request name and the domain to the file.
        activity.onOptionsItemSelected(item);
        assertTrue(item.isChecked());
        runTask(R.id.button1);
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(logged.contains("get_nslookup") && logged.contains("music-listen.example"));

        // Selecting the item again turns logging off, and a second run must leave the file
        // unchanged.
        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        runTask(R.id.button1);
        assertEquals(logged, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void backKeyFinishesAndTheFreedCoreDropsWhatIsStillRunning() throws Exception {
        view(R.id.button2).performClick();
        // Back returns true from onKeyDown and finishes the screen while task 100 is still
        // running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        Thread.sleep(200);
        Await.until(() -> true);
        // The text and the disabled button are read after the destroy and again a second later.
        // Results arriving after the destroy must neither change textView0 nor re-enable button2.
        String shown = text(R.id.textView0);
        Thread.sleep(1000);
        Await.until(() -> true);
        assertEquals(shown, text(R.id.textView0));
        assertFalse(view(R.id.button2).isEnabled());
    }

    @Test
    public void backButtonAndTitleBarFinishTheScreen() throws Exception {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // tearDown and setUp give a fresh activity, so the title bar is tested on a screen that is
        // not already finishing.
        tearDown();
        setUp();
        view(R.id.title_bar).performClick();
        assertTrue(activity.isFinishing());
    }
}
