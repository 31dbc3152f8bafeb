/*
 * Tests the actions on a result already on screen: Copy, Save, Send e-mail and About from
 * MainActivity's menu. SaveActivity acts as a file picker. withResult writes the callsign and the
 * result text straight into the views, so no lookup runs. Save is exercised by building
 * SaveActivity from the started intent, driving its buttons and handing its result back to main by
 * hand. With an empty result, every action must warn with its own message and start no activity.
 */
package com.mirorio.qrzlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest extends AppTestBase {
    /**
     * Saved twice in saveAppendsToChosenFile, where each save must add the text followed by a
     * newline.
     */
    private static final String RESULT = "AA1XYZ\nJane Doe";

    private static MainActivity withResult(String text) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editTextCallsign)).setText("AA1XYZ");
        ((TextView) main.findViewById(R.id.textViewContent)).setText(text);
        return main;
    }

    /**
     * Each adapter item is a map whose "key" entry is the row label: "/" for the root, "../" for
     * the parent, or a folder or file name.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"));
        }
        return rows;
    }

    /**
     * Finds the row by its label, which must be present; an absent label gives index -1 and
     * getView cannot use it.
     */
    private static void tap(ListView list, String row) {
        int i = rows(list).indexOf(row);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Opens SaveActivity from MainActivity's Save item, the storage permission granted. */
    private static SaveActivity openSave(MainActivity main) {
        // The permission is granted before SaveActivity is built, so it starts with storage access
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.actionSave);
        // peek leaves the intent in the queue, so handBack can later take it with
        // getNextStartedActivity.
        return Robolectric.buildActivity(SaveActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    private static void handBack(MainActivity main, SaveActivity save) {
        // SaveActivity must already be finishing. Its result code and intent then reach main as a
        // returned result, matched to the intent main started.
        assertTrue(save.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(save).getResultCode(),
                shadowOf(save).getResultIntent());
    }

    @Test
    public void copyPutsResultOnClipboard() {
        MainActivity main = withResult(RESULT);
        shadowOf(main).clickMenuItem(R.id.actionCopy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(RESULT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.stringCopied), snackbar(main));
    }

    @Test
    public void saveAppendsToChosenFile() throws Exception {
        // mkdirs creates both "logs" and "old" inside it, so the picker has a subfolder to list.
        File logs = new File(Environment.getExternalStorageDirectory(), "logs");
        assertTrue(new File(logs, "old").mkdirs());
        MainActivity main = withResult(RESULT);

        SaveActivity save = openSave(main);
        tap(save.findViewById(R.id.listFiles), "logs");
        // Opening a folder is expected to set the picker's title to that folder's path.
        assertEquals(logs.getPath(), save.getTitle().toString());
        save.findViewById(R.id.buttonNew).performClick();
        ((EditText) save.findViewById(R.id.editTextFile)).setText("log");
        // The name "log" is expected to become log.txt, which the second listing confirms.
        save.findViewById(R.id.buttonCreate).performClick();
        handBack(main, save);
        assertTrue(snackbar(main).startsWith("Successfully saved to:\n"));

        save = openSave(main);
        tap(save.findViewById(R.id.listFiles), "logs");
        // Expected order: the root, the parent, then the entries.
        assertEquals(Arrays.asList("/", "../", "old", "log.txt"), rows(save.findViewById(R.id.listFiles)));
        tap(save.findViewById(R.id.listFiles), "log.txt");
        save.findViewById(R.id.buttonSelect).performClick();
        handBack(main, save);
        // Both saves went to the same file, each writing the result and a newline, so the file
        // holds the result twice.
        assertEquals(RESULT + "\n" + RESULT + "\n", new String(Files.readAllBytes(new File(logs, "log.txt").toPath())));
    }

    @Test
    public void saveReturnsNothingWithoutAName() {
        MainActivity main = withResult(RESULT);
        SaveActivity save = openSave(main);
        save.findViewById(R.id.buttonNew).performClick();
        save.findViewById(R.id.buttonCreate).performClick();
        // With no name typed, Create must leave the picker open. Close then returns with no file,
        // and main shows no snackbar.
        assertFalse(save.isFinishing());
        save.findViewById(R.id.buttonClose).performClick();
        handBack(main, save);
        assertEquals(null, snackbar(main));
    }

    @Test
    public void deniedStorageClosesSave() {
        MainActivity main = withResult(RESULT);
        shadowOf(main).clickMenuItem(R.id.actionSave);
        // Without the permission, SaveActivity must request it with code 5. The test then calls
        // the callback itself with a denial, which must close the picker.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(5, shadowOf(save).getLastRequestedPermission().requestCode);
        save.onRequestPermissionsResult(5, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(save.isFinishing());
    }

    @Test
    public void sendEmailOffersResult() {
        MainActivity main = withResult(RESULT);
        shadowOf(main).clickMenuItem(R.id.actionSendEmail);
        // The send intent is expected to arrive wrapped in a chooser. EXTRA_INTENT holds the inner
        // ACTION_SEND intent, with the callsign as its subject.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("AA1XYZ", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(RESULT, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsHomeLink() {
        MainActivity main = withResult("");
        shadowOf(main).clickMenuItem(R.id.actionAbout);
        TextView link = ShadowDialog.getLatestDialog().findViewById(R.id.textViewHomeLink);
        assertEquals(main.getString(R.string.stringHomeLink), link.getText().toString());
        // A non-empty getUrls shows that the text carries a clickable link span, not just the
        // link's wording.
        assertTrue(link.getUrls().length > 0);
    }

    @Test
    public void emptyResultWarns() {
        // Each pair is a menu item id and the warning string it must show when the result is
        // empty.
        int[][] cases = {{R.id.actionCopy, R.string.stringNothingCopy}, {R.id.actionSave, R.string.stringNothingSave},
                {R.id.actionSendEmail, R.string.stringNothingSend}};
        for (int[] item : cases) {
            // A fresh activity for each case keeps one case's snackbar or started intent out of
            // the next.
            MainActivity main = withResult("");
            shadowOf(main).clickMenuItem(item[0]);
            assertEquals(main.getString(item[1]), snackbar(main));
            assertEquals(R.drawable.warning, snackbarIcon(main));
            // null shows that no activity started, not even the Save picker.
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
    }
}
