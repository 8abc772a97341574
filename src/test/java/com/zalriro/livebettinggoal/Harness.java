package com.zalriro.livebettinggoal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Starts the backend stand-in once, with its sample data, on this machine, and points the app at
 * it through the setting that Config reads.
 */
public final class Harness {
    public static final Backend BACKEND = start();

    private static Backend start() {
        try {
            Backend backend = new Backend(Paths.get("stubs/backend/tips.txt"));
            System.setProperty("lbg.base_url", backend.url());
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the server answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
