/*
 * Tests signing in and out through MainActivity's Login item, using accounts that QrzStandIn reads
 * from accounts.txt. A good login must show a success snackbar, put the callsign in the title,
 * turn the item into Logout and store a string starting with qrz_session= under "cookies". A wrong
 * password must leave none of these set. A stored cookie counts as a session only until its
 * expiry, and unchecking Save password must drop the stored password.
 */
package com.mirorio.qrzlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Fills in and confirms the dialog, then waits for the spinner of the sign-in task to close.
     * The outcome is left for the caller to check.
     */
    private static MainActivity login(String callsign, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.actionLogin);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCallsign)).setText(callsign);
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTask();
        return main;
    }

    private static String loginItem(MainActivity main) {
        // The title of this toolbar item switches between Login and Logout with the session state.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionLogin).getTitle().toString();
    }

    @Test
    public void goodLoginKeepsSession() {
        MainActivity main = login("AA1XYZ", "secret73");
        assertEquals("Login Success!", snackbar(main));
        assertEquals("Callsign Lookup [AA1XYZ]", main.getTitle().toString());
        assertEquals("Logout", loginItem(main));
        // Only the cookie name is checked, because QrzStandIn makes each session value at random.
        assertTrue(prefs().getString("cookies", "").startsWith("qrz_session="));
    }

    @Test
    public void uncheckingSavePasswordForgetsIt() {
        // The seeded credentials let the login succeed without any typing, which shows the dialog
        // opens filled in with them.
        prefs().edit().putString("callsign", "AA1XYZ").putString("password", "secret73").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.actionLogin);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkSavePassword)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishTask();
        assertEquals("Login Success!", snackbar(main));
        assertFalse(prefs().contains("password"));
        // With a default of true, this assertion passes only if the app actually wrote false.
        assertFalse(prefs().getBoolean("savepwd", true));
    }

    @Test
    public void wrongPasswordFails() {
        MainActivity main = login("AA1XYZ", "wrong");
        assertEquals("Login Failure.\nThe login data is not valid.", snackbar(main));
        // A default of "" accepts both a cookie that was never written and one stored empty.
        assertEquals("", prefs().getString("cookies", ""));
        assertEquals("Login", loginItem(main));
    }

    @Test
    public void storedSessionCountsUntilItExpires() {
        // The expiry lies far in the future, so just building the activity must restore the
        // session and show the stored callsign in the title.
        prefs().edit().putString("callsign", "VE3TST")
                .putString("cookies", "qrz_session=abc; expires=Fri, 01-Jan-2100 10:00:00 GMT; path=/").commit();
        assertEquals("Callsign Lookup [VE3TST]",
                Robolectric.buildActivity(MainActivity.class).setup().get().getTitle().toString());
        // The same cookie with an expiry in the past must no longer count, so the title loses the
        // callsign.
        prefs().edit().putString("cookies", "qrz_session=abc; expires=Tue, 01-Jan-2019 10:00:00 GMT; path=/").commit();
        assertEquals("Callsign Lookup", Robolectric.buildActivity(MainActivity.class).setup().get().getTitle().toString());
    }

    @Test
    public void logoutClearsSession() {
        MainActivity main = login("VE3TST", "maple88");
        // While a session exists, the Login item opens a dialog whose positive button ends that
        // session.
        shadowOf(main).clickMenuItem(R.id.actionLogin);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A default of null makes this fail if the key was removed, so the app is expected to
        // store an empty string.
        assertEquals("", prefs().getString("cookies", null));
        assertEquals("Callsign Lookup", main.getTitle().toString());
        assertEquals("Login", loginItem(main));
    }
}
