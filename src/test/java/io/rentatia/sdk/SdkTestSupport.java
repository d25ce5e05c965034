package io.rentatia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared settings and waiting for the SDK tests (the stand-ins in stubs/java). */
final class SdkTestSupport {
    static final String HOST = "127.0.0.1";
    static final int EDGE_PORT = 18482;
    static final String KEY = "gfx-7c1e42d9a0b3";
    static final String ENDPOINT = "http://127.0.0.1:18481";

    private SdkTestSupport() {}

    static void startStandIns() throws Exception {
        stubs.ConsentEndpointStub.start();
        stubs.EdgeStub.start();
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
