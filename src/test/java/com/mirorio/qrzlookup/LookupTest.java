/*
 * Tests the callsign search in MainActivity against QrzStandIn. It covers rejected input, the full
 * rendered record, the not-listed message, a refused connection, cancelling the spinner and a
 * lookup that spans an activity recreation. Robolectric gives each test fresh preferences, so
 * "history" starts empty unless a test seeds it. Outcomes are read from the result view, the
 * snackbar and that preference.
 */
package com.mirorio.qrzlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LookupTest extends AppTestBase {

    @Test
    public void shortCallsignWarns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A two-character callsign is expected to start no lookup, so the test needs no finishTask
        // and nothing enters history.
        search(main, "k1");
        assertEquals("Please enter a Callsign to search", snackbar(main));
        assertEquals(R.drawable.warning, snackbarIcon(main));
        assertEquals("", prefs().getString("history", ""));
    }

    @Test
    public void listedCallsignShowsRecord() {
        prefs().edit().putString("history", "KB2QRS,AA1XYZ").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = main.findViewById(R.id.editTextCallsign);
        // Lower case with a space, sent with the Enter key instead of the button, must end up as
        // AA1XYZ in the field.
        input.setText("aa1 xyz");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        finishTask();
        assertEquals("AA1XYZ", input.getText().toString());
        // The whole text must match: the summary, the e-mail block, then each Details label
        // followed by its value. Any change to the layout or to callsigns.txt breaks this test.
        assertEquals("AA1XYZ\n\nFN32ac\nJane Doe\n12 Elm Street\nSpringfield, MA 01101\nUnited States\n"
                + "\nEmail\njane.doe@example.com\n\nCallsign\nAA1XYZ\nName\nJane Doe\nAddress\n12 Elm Street\n"
                + "Springfield, MA 01101\nCountry\nUnited States\nGrid Square\nFN32ac\n", result(main));
        assertEquals("AA1XYZ,KB2QRS", prefs().getString("history", ""));
    }

    @Test
    public void unlistedCallsignSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(main, "W9ZZZ");
        finishTask();
        assertEquals("The callsign W9ZZZ is not listed by QRZ", result(main));
    }

    @Test
    public void unreachableServerWarns() {
        // Nothing normally listens on port 1, so the connection is refused at once. AppTestBase
        // puts the property back after the test.
        System.setProperty("qrz.server", "http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(main, "AA1XYZ");
        finishTask();
        assertTrue(snackbar(main).contains("Connection refused"));
        assertEquals(R.drawable.warning, snackbarIcon(main));
        assertEquals("", result(main));
    }

    @Test
    public void cancelledLookupShowsNoResult() throws Exception {
        // A server that never answers keeps the lookup running until the test closes it.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("qrz.server", "http://127.0.0.1:" + silent.getLocalPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        search(main, "AA1XYZ");
        // The request is still waiting on a server that never answers, so cancelling here must
        // report the cancellation at once.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(main.getString(R.string.stringCancelled), snackbar(main));
        // Closing the socket makes the pending request fail. After the pause the snackbar must
        // still say cancelled and no result may appear, so the late failure must go unreported.
        silent.close();
        Thread.sleep(500);
        assertEquals(main.getString(R.string.stringCancelled), snackbar(main));
        assertEquals("", result(main));
    }

    @Test
    public void lookupSurvivesRotation() {
        // recreate rebuilds the activity as a rotation does while the lookup is running. The new
        // instance must receive the result, so the test polls that instance's view instead of
        // watching a spinner.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        search(controller.get(), "VE3TST");
        controller.recreate();
        MainActivity main = controller.get();
        waitFor(() -> !result(main).isEmpty());
        assertTrue(result(main).startsWith("VE3TST\n\nFN25dk\nClaire Tremblay\n"));
    }
}
