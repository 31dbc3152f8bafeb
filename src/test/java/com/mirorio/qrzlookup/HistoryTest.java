/*
 * Tests the history screen that MainActivity opens from its History item. Each test seeds the
 * "history" preference as a comma-separated list, newest first, and then builds HistoryActivity
 * from the intent MainActivity started. Picking a row must hand its callsign back to MainActivity,
 * which searches it and moves it to the front. Deleting rows or clearing, after a confirmation,
 * must empty both the list and the preference.
 */
package com.mirorio.qrzlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private Intent historyIntent;

    /**
     * getNextStartedActivity removes the intent from the queue. It is kept in historyIntent so the
     * picked result can later be delivered to main against it.
     */
    private HistoryActivity openHistory() {
        shadowOf(main).clickMenuItem(R.id.actionHistory);
        historyIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryActivity.class, historyIntent).setup().get();
    }

    private static ListView list(HistoryActivity history) {
        return history.findViewById(R.id.listHistoryItems);
    }

    @Test
    public void pickedCallsignIsSearched() {
        prefs().edit().putString("history", "KB2QRS,AA1XYZ").commit();
        HistoryActivity history = openHistory();
        ListView list = list(history);
        // Position 1 is the second seeded entry, AA1XYZ. performItemClick needs the row view, its
        // position and its id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(history.isFinishing());
        // Robolectric does not pass results between activities on its own, so the result intent
        // that HistoryActivity set is handed to main here.
        shadowOf(main).receiveResult(historyIntent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        finishTask();
        assertEquals("AA1XYZ", ((EditText) main.findViewById(R.id.editTextCallsign)).getText().toString());
        assertTrue(result(main).startsWith("AA1XYZ\n\nFN32ac\nJane Doe\n"));
        // The picked callsign moves to the front, and the list holds no second copy of it.
        assertEquals("AA1XYZ,KB2QRS", prefs().getString("history", ""));
    }

    @Test
    public void deletedEntriesStayDeleted() {
        prefs().edit().putString("history", "KB2QRS,AA1XYZ").commit();
        HistoryActivity history = openHistory();
        ListView list = list(history);
        // Row 1 is deleted before row 0 so each position still exists when its view is fetched.
        // Deleting row 0 first would leave nothing at index 1.
        for (int row : new int[] {1, 0}) {
            list.getAdapter().getView(row, null, list).findViewById(R.id.imageViewDelete).performClick();
        }
        assertEquals(0, list.getAdapter().getCount());
        HistoryActivity reopened = openHistory();
        // With empty history, a reopened screen is expected to set no adapter at all and to offer
        // no Clear item.
        assertNull(list(reopened).getAdapter());
        assertNull(((Toolbar) reopened.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionClear));
        assertEquals("", prefs().getString("history", ""));
    }

    @Test
    public void clearAsksFirst() {
        prefs().edit().putString("history", "KB2QRS,AA1XYZ").commit();
        HistoryActivity history = openHistory();
        assertNotNull(((Toolbar) history.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionClear));
        // Cancel is tried first and must change nothing. The menu is then opened again and the
        // clear is confirmed.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(history).clickMenuItem(R.id.actionClear);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Lets the click handling and any posted refresh of the list finish before the
            // assertions run.
            shadowOf(Looper.getMainLooper()).idle();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals(2, list(history).getAdapter().getCount());
                assertEquals("KB2QRS,AA1XYZ", prefs().getString("history", ""));
            }
        }
        assertEquals(0, list(history).getAdapter().getCount());
        assertEquals("", prefs().getString("history", ""));
    }
}
