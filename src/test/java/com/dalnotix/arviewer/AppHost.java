package com.dalnotix.arviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnotix.arviewer.activities.VideoPlayback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import stubs.webservice.WebServiceStandIn;

/**
 * Test helper: the web service stand-in for the whole run, and the start of VideoPlayback behind
 * the licence check (InitQCARTask is held back, then the next status step is taken).
 */
public final class AppHost {

    /**
     * Status step passed to updateApplicationStatus; it must stay equal to the value VideoPlayback
     * uses for that step.
     */
    private static final int APPSTATUS_INIT_TRACKER = 2;

    private static WebServiceStandIn sWebService;

    static {
        startWebService();
    }

    /** The web service stand-in, on the address the app reads (webservice.host). */
    public static WebServiceStandIn webService() {
        return sWebService;
    }

    public static void startWebService() {
        try {
            // Serves files under stubs/webservice, relative to the working directory, on the host
            // the webservice.host property names.
            sWebService = new WebServiceStandIn(System.getProperty("webservice.host"), new File("stubs/webservice"));
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
        sWebService.start();
    }

    /** Background work of AsyncTasks, held until the test runs it. */
    public static final class HeldTasks implements Executor {
        /**
         * Guarded by this HeldTasks instance.
         */
        private final List<Runnable> mTasks = new ArrayList<Runnable>();

        @Override
        public synchronized void execute(Runnable task) {
            mTasks.add(task);
        }

        /** Runs the held tasks and delivers their results, until none is left. */
        public void runAll() {
            while (true) {
                // Delivers the previous task's result on the main looper first, so any task it
                // starts is queued before the empty check.
                shadowOf(Looper.getMainLooper()).idle();
                Runnable next;
                synchronized (this) {
                    if (mTasks.isEmpty()) {
                        return;
                    }
                    // Taken in order and run outside the lock, so the task can queue more work.
                    next = mTasks.remove(0);
                }
                next.run();
            }
        }

        synchronized void dropAll() {
            mTasks.clear();
        }
    }

    public static final HeldTasks TASKS = new HeldTasks();

    private AppHost() {
    }

    /**
     * A new app process: the app's executor for AsyncTasks is TASKS, and the support library's
     * LocalBroadcastManager singleton, which Robolectric does not reset, holds no receivers of
     * earlier tests' activities.
     */
    public static void newProcess() {
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        // Drops tasks left over from an earlier test.
        TASKS.dropAll();
        // The field name "mInstance" is read by reflection, so a support library that renames it
        // breaks this reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Launches VideoPlayback as Android does; InitQCARTask, the licence check, is held back. */
    public static ActivityController<VideoPlayback> launch() {
        newProcess();
        ActivityController<VideoPlayback> controller = Robolectric.buildActivity(VideoPlayback.class).setup();
        // Drops InitQCARTask queued by setup, so the licence check never runs.
        TASKS.dropAll();
        return controller;
    }

    /** Launches and takes the start-up past the licence check up to the end of CloudReco init. */
    public static ActivityController<VideoPlayback> launchBehindLicence() {
        ActivityController<VideoPlayback> controller = launch();
        // Calls the private status method directly to take the step that would follow the licence
        // check.
        ReflectionHelpers.callInstanceMethod(controller.get(), "updateApplicationStatus",
                ClassParameter.from(int.class, APPSTATUS_INIT_TRACKER));
        // Runs the tasks chained from that step, including their results on the main looper.
        TASKS.runAll();
        return controller;
    }
}
