/*
 * Starts DoctorService with the intent MainActivity produces for show_activity 0, and checks that
 * it runs task 100, stops itself about 3 s after the task ends, and runs again on a later start.
 * Completion is counted through DoctorManager log entries for the p2p callback, and the main
 * looper's clock is advanced by hand to bracket the stop.
 */
package com.baidu.doctorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.doctor.Await;
import com.baidu.doctor.standin.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.time.Duration;

/** The service that MainActivity starts runs task 100 with no screen. */
@RunWith(RobolectricTestRunner.class)
public class DoctorServiceTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.start();
    }

    /**
     * One such log entry appears for each task run that reached its p2p step.
     */
    private static long p2pResults() {
        return ShadowLog.getLogsForTag("DoctorManager").stream()
                .filter(log -> log.msg.startsWith("on_get_p2p_lookup_response_callback")).count();
    }

    /** Waits for the task's end, which posts the service's 3 s stop. */
    private static void awaitEnd(DoctorService service, long runs) throws Exception {
        // A non-zero next scheduled time shows a delayed task has been posted on the main looper,
        // taken as the service's stop.
        Await.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertEquals(runs, p2pResults());
        // 2900 ms is not enough for the stop, but 200 ms more (3100 ms in all) is, so the delay
        // falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceRunsTask100StopsItselfAndRunsAgainWhenStartedAgain() throws Exception {
        String cache = Files.createTempDirectory("cache").toString();
        // Each run builds a new service and uses the run number as the start id. The p2p count
        // must therefore reach 1 and then 2.
        for (int run = 1; run <= 2; run++) {
            ServiceController<DoctorService> controller = Robolectric.buildService(DoctorService.class,
                    MainActivityTest.start(MainActivityTest.bundle(cache, 600, 0))).create().startCommand(0, run);
            awaitEnd(controller.get(), run);
            controller.destroy();
        }
    }

    @Test
    public void aServiceKilledMidJobOrRestartedWithoutIntentStillRunsTheNextStart() throws Exception {
        String cache = Files.createTempDirectory("cache").toString();
        Intent intent = MainActivityTest.start(MainActivityTest.bundle(cache, 600, 0));
        // The first service is destroyed right after its start command.
        Robolectric.buildService(DoctorService.class, intent).create().startCommand(0, 1).destroy();

        ServiceController<DoctorService> controller = Robolectric.buildService(DoctorService.class, intent).create();
        // A restart with no intent (null) starts nothing. The later start with an intent runs the
        // task, and exactly one p2p result in total is expected.
        controller.get().onStartCommand(null, 0, 1);
        controller.startCommand(0, 2);
        awaitEnd(controller.get(), 1);
    }
}
