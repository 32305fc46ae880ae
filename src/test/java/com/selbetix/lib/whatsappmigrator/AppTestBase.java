/*
 * Base for the Robolectric UI tests. Before each test the task shadow runs AsyncTask work on the
 * calling thread, and after it the shadow is reset. The helpers start MainActivity or click a
 * view, then drain the main looper so that results are delivered before the test asserts.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each AsyncTask's background work at once, on the calling thread, so that a click followed
 * by idle() has run the whole task.
 */
public abstract class AppTestBase {
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetTasks() {
        // Clears the executor override so the inline runner ends with this test.
        ShadowPausedAsyncTask.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
