package com.baidu.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for results that the native core delivers on its own threads, running the main looper meanwhile. */
public final class Await {
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean(); waited += 10) {
            assertTrue("timed out", waited < 30000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
