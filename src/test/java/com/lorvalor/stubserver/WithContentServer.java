package com.lorvalor.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests of a job that talks to the stand-in content server: one server per test class, its address handed to the app. */
public abstract class WithContentServer {
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty("rainbow.content.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("rainbow.content.url");
    }

    /** Runs the main looper's due tasks and background work until the condition holds or a minute passes; tells whether it holds. */
    protected static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return waitFor(done, true);
    }

    /** The same with the main looper's clock standing still: only tasks already due run. */
    protected static boolean waitForStillClock(BooleanSupplier done) throws InterruptedException {
        return waitFor(done, false);
    }

    private static boolean waitFor(BooleanSupplier done, boolean clockRuns) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            if (clockRuns) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
