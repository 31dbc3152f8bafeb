/*
 * Gives every test a qrz.server system property that points at a running QrzStandIn server. It
 * also gives static helpers that drive MainActivity's callsign field, Search button, result view
 * and snackbar. Helpers that read an outcome first idle the main looper, so messages already
 * posted to it run before the check. waitFor alternates sleeping with idling so that work posted
 * from other threads can land. finishTask must come right after the action that shows a spinner,
 * because it watches whichever dialog is latest at that moment.
 */
package com.mirorio.qrzlookup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.QrzStandIn;

/**
 * Starts the stand-in of stubs/ for each test and points the app at it, unless the system property
 * qrz.server already names a running one. A test may point the app elsewhere: the setting is put back
 * after it.
 */
public abstract class AppTestBase {
    private QrzStandIn standIn;
    private String givenServer;

    @Before
    public void startStandIn() throws IOException {
        givenServer = System.getProperty("qrz.server");
        if (givenServer == null) {
            // Port 0 lets the OS choose a free port. The data folder path is relative, so it
            // resolves against the working directory of the test run.
            standIn = QrzStandIn.start(0, Paths.get("stubs"));
            System.setProperty("qrz.server", "http://127.0.0.1:" + standIn.port());
        }
    }

    @After
    public void stopStandIn() throws IOException {
        // standIn is set only when no qrz.server was given, so which field is non-null decides
        // which cleanup runs.
        if (standIn != null) {
            standIn.close();
            System.clearProperty("qrz.server");
        } else {
            System.setProperty("qrz.server", givenServer);
        }
    }

    static SharedPreferences prefs() {
        // Tests seed and check app state through this file. Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("QRZLookup", 0);
    }

    /**
     * Types the text and clicks Search but does not wait, so callers follow it with finishTask or
     * waitFor.
     */
    static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editTextCallsign)).setText(text);
        main.findViewById(R.id.buttonSearch).performClick();
    }

    static String result(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textViewContent)).getText().toString();
    }

    /**
     * Idling first lets a snackbar that pending work posted appear. A null return means no
     * snackbar view exists, which tests use to assert that nothing was reported.
     */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The icon beside the snackbar's text. */
    static int snackbarIcon(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Needs a visible snackbar, so call snackbar first, which also idles the looper. Drawable
        // index 0 is the left one, and the shadow reports the resource id it was loaded from.
        return shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for up to 10 seconds, and the assertion fails the test once that time
        // has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure, so callers need no checked exception.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the running task's spinner is gone. */
    static void finishTask() {
        // Runs pending posts so the task's spinner is the latest dialog when it is read. The
        // lambda then watches that one dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor(() -> !spinner.isShowing());
    }
}
