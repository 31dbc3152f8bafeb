/*
 * Drives a callsign lookup screen. search() cleans the typed callsign, records it in a
 * comma-separated history in the "QRZLookup" preferences and hands a QrzLookupTask to a
 * ProgressTaskController. onLookupResult, the TaskHolder callback, then reads the finished task
 * and either stores a login cookie or turns the returned HTML into plain text in resultView by
 * cutting at fixed markers and stripping tags. Login state lives in the cookies, callsign,
 * password and loggedIn fields and is mirrored in preferences; restoreSession reloads it at
 * creation and after a login, and onPrepareOptionsMenu reads loggedIn to label the menu item. The
 * result text can be copied, appended to a file picked in SaveActivity or sent by email, and the
 * current task is retained across configuration changes.
 */
package com.mirorio.qrzlookup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Passes itself to ProgressTaskController as both context and TaskHolder; onLookupResult overrides
 * the holder's callback.
 */
public class MainActivity extends AppCompatActivity implements TaskHolder {

    /**
     * WARNING and SUCCESS pick the Snackbar icon in showSnackbar, where any value other than
     * WARNING gets the ok icon.
     */
    public static int WARNING = 0;
    public static int SUCCESS = 1;
    /**
     * Mode values given to QrzLookupTask and compared with getMode() in onLookupResult; LOGIN_MODE
     * takes the login branch and any other mode is parsed as a search result.
     */
    public static int SEARCH_MODE = 0;
    public static int LOGIN_MODE = 2;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell a save-file
     * result from a history pick.
     */
    public static int REQUEST_SAVE_FILE = 0;
    public static int REQUEST_HISTORY = 1;


    /**
     * Credentials and session cookie, loaded from the "QRZLookup" preferences by restoreSession
     * and written back by the login dialog, the logout dialog and the login result handler.
     */
    private String password;
    private String callsign;
    private String cookies;
    /**
     * savePassword defaults to true when no preference exists; loggedIn is boxed and must be
     * assigned (onCreate sets false) before onPrepareOptionsMenu or onOptionsItemSelected unboxes
     * it.
     */
    private Boolean savePassword;
    private Boolean loggedIn;

    private CoordinatorLayout coordinatorLayout;
    private LayoutInflater inflater;
    private EditText callsignInput;
    private TextView resultView;

    /**
     * Held only so onPause can dismiss whichever dialog is open; each is set to null after
     * dismissal.
     */
    private AlertDialog aboutDialog;
    private AlertDialog loginDialog;
    private AlertDialog logoutDialog;

    /**
     * Starts lookup tasks, holds the current one for onRetainCustomNonConfigurationInstance and
     * dismisses its dialog in onSaveInstanceState.
     */
    private ProgressTaskController lookupManager;


    //Show a Snackbar with the Message
    private void showSnackbar(String message, int style) {

        //Show a Snackbar
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        // The Snackbar's own message TextView is looked up so an icon can be drawn to its left; 40
        // is the gap in pixels between icon and text.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (style == WARNING) textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        else textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
        textView.setCompoundDrawablePadding(40);
        snackbar.show();
    }


    //Search
    private void search() {

        //Prepare the callsign
        String enteredCallsign = callsignInput.getText().toString().toUpperCase(Locale.ROOT);
        // After upper-casing, only '/', the digits and A–Z are kept. Spaces,
        // dashes and every other character are dropped.
        String cleanCallsign = "";
        for (int i = 0; i < enteredCallsign.length(); ++i) {
            char oneCharacter = enteredCallsign.charAt(i);
            // Characters are appended one at a time after upper-casing, so for example "ab-1 2"
            // becomes "AB12".
            if ((oneCharacter >= '/' && oneCharacter <= '9') || (oneCharacter >= 'A' && oneCharacter <= 'Z'))
                cleanCallsign = cleanCallsign + oneCharacter;
        }

        // Writing the cleaned text back shows what is actually searched, and the cursor is moved
        // to its end.
        callsignInput.setText(cleanCallsign);
        callsignInput.setSelection(cleanCallsign.length());

        //Search for the Callsign
        if (cleanCallsign.length() >= 3 && !cleanCallsign.equals("")) {

            // Reached only with three or more kept characters, otherwise a warning is shown and no
            // task starts; the task gets the lower-case form while history and lastsearch keep
            // upper case.
            String searchFor = cleanCallsign.toLowerCase();
            String forHistory = cleanCallsign.toUpperCase();
            SharedPreferences mySharedPreferences = getSharedPreferences("QRZLookup", MODE_PRIVATE);
            SharedPreferences.Editor myPrefsEditor = mySharedPreferences.edit();

            //Get Cookie
            String currentCookie = mySharedPreferences.getString("cookies", "");

            //Update the search history
            String searchHistory = mySharedPreferences.getString("history", "");
            // The new callsign goes to the front and any earlier copy is removed. Example: history
            // "AAA,BBB,CCC" searching BBB gives "BBB,AAA,CCC"; a single entry "AAA" searching BBB
            // gives "BBB,AAA" and searching AAA leaves it unchanged; an empty history becomes just
            // "BBB".
            if (!searchHistory.equals("")) {
                if (searchHistory.contains(",")) {
                    String newHistory = forHistory;
                    // Empty pieces, such as from a leading or doubled comma, and the searched
                    // callsign itself are skipped when rebuilding.
                    for (String oneCallsign : searchHistory.split(","))
                        if (!oneCallsign.equals("") && !oneCallsign.equals(forHistory)) {
                            if (!newHistory.equals("")) newHistory = newHistory + ",";
                            newHistory = newHistory + oneCallsign;
                        }
                    if (!newHistory.equals("")) myPrefsEditor.putString("history", newHistory);
                }
                else
                if (!searchHistory.equals(forHistory)) myPrefsEditor.putString("history", forHistory + "," + searchHistory);
            }
            else
                myPrefsEditor.putString("history", forHistory);

            // lastsearch records the most recent callsign next to the history; both are saved with
            // apply() before the task starts.
            myPrefsEditor.putString("lastsearch", forHistory);
            myPrefsEditor.apply();

            // In search mode the stored cookie, empty when logged out, is the task's second
            // argument.
            lookupManager.startTask(new QrzLookupTask(searchFor, currentCookie, SEARCH_MODE));
        }
        else
            showSnackbar("Please enter a Callsign to search", WARNING);
    }


    //Show the Login dialog box
    private void showLoginDialog() {

        //Create Views
        final View dialogBoxLayout = inflater.inflate(R.layout.dialog_login, coordinatorLayout, false);
        final EditText passwordInput = dialogBoxLayout.findViewById(R.id.editTextPassword);
        final EditText callsignField = dialogBoxLayout.findViewById(R.id.editTextCallsign);
        final CheckBox savePasswordBox = dialogBoxLayout.findViewById(R.id.checkSavePassword);
        // The callsign is always prefilled from the field; the checkbox is ticked and the password
        // filled in only when savePassword is true.
        callsignField.setText(callsign);
        if (savePassword) {
            savePasswordBox.setChecked(true);
            passwordInput.setText(password);
        }

        //Create dialog box
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A blank password field starts no login and keeps the earlier password in memory,
                // yet the callsign and checkbox state are still saved below.
                callsign = callsignField.getText().toString().trim();
                String buffer = passwordInput.getText().toString().trim();
                if (!buffer.equals("")) {
                    password = buffer;
                    // In login mode the second argument is the password rather than a cookie.
                    lookupManager.startTask(new QrzLookupTask(callsign, password, LOGIN_MODE));
                }
                savePassword = savePasswordBox.isChecked();

                SharedPreferences mySharedPreferences = getSharedPreferences("QRZLookup", MODE_PRIVATE);
                SharedPreferences.Editor myPrefsEditor = mySharedPreferences.edit();
                myPrefsEditor.putString("callsign", callsign);
                // The password is written only while the box is checked, and removed once it is not.
                if (savePassword) myPrefsEditor.putString("password", password);
                else myPrefsEditor.remove("password");
                myPrefsEditor.putBoolean("savepwd", savePassword);
                myPrefsEditor.apply();
            }
        });
        dialogBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        dialogBox.setTitle("QRZ.COM Site Login");
        dialogBox.setView(dialogBoxLayout);

        //Create and show the dialog
        loginDialog = dialogBox.create();
        // Kept in loginDialog so onPause can dismiss it.
        loginDialog.show();
    }


    //Show the "Logout?" dialog
    private void showLogoutDialog() {

        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Logging out only clears the cookie, in memory and in preferences; the callsign
                // and any saved password stay for the next login.
                cookies = "";

                SharedPreferences mySharedPreferences = getSharedPreferences("QRZLookup", MODE_PRIVATE);
                SharedPreferences.Editor myPrefsEditor = mySharedPreferences.edit();
                myPrefsEditor.putString("cookies", cookies);
                myPrefsEditor.apply();

                // With loggedIn false, the invalidated menu is prepared again and labels the item
                // Login; the title loses the callsign suffix.
                loggedIn = false;
                setTitle(R.string.stringAppName);
                invalidateOptionsMenu();
            }
        });
        dialogBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        dialogBox.setTitle(getResources().getString(R.string.stringLogout));
        dialogBox.setMessage(getResources().getString(R.string.stringConfirmLogout));

        logoutDialog = dialogBox.create();
        logoutDialog.show();
    }


    //Restore the saved session credentials
    private void restoreSession() {
        SharedPreferences mySharedPreferences = getSharedPreferences("QRZLookup", MODE_PRIVATE);
        cookies = mySharedPreferences.getString("cookies", "");
        callsign = mySharedPreferences.getString("callsign", "");
        password = mySharedPreferences.getString("password", "");
        savePassword = mySharedPreferences.getBoolean("savepwd", true);

        // A session is assumed only when a stored cookie contains "session" and a callsign is
        // stored; otherwise loggedIn keeps its current value.
        if (!cookies.isEmpty() && !callsign.isEmpty() && cookies.contains("session")) {

            if (cookies.contains("expires=")) {
                // 8 is the length of "expires=", so the text starts at the expiry value; it is
                // then cut at the next ';' and past the weekday's ','.
                String expiryDate = cookies.substring(cookies.indexOf("expires=") + 8);
                if (expiryDate.contains(";")) expiryDate = expiryDate.substring(0, expiryDate.indexOf(";"));
                if (expiryDate.contains(",")) expiryDate = expiryDate.substring(expiryDate.indexOf(",") + 1);
                // For an expiry of the form "Day, DD-Mon-YYYY HH:MM:SS GMT" the first colon sits
                // two characters after the hour starts, so cutting two before it drops the time
                // and trimming leaves "DD-Mon-YYYY"; the separators then become spaces to match
                // "dd MMM yyyy".
                int indexColon = expiryDate.indexOf(":");
                if (indexColon > 3) expiryDate = expiryDate.substring(0, indexColon - 2);
                expiryDate = expiryDate.trim();
                expiryDate = expiryDate.replace('/', ' ').replace('-', ' ').replace(',', ' ');
                if (!expiryDate.isEmpty()) {
                    try {
                        Date expiry = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(expiryDate);
                        // Today is taken at local midnight, and the parsed expiry is also midnight
                        // of its day, so a cookie expiring today compares equal and still shows
                        // the callsign in the title.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Date today = calendar.getTime();
                        if (expiry.compareTo(today) >= 0) {
                            setTitle(getResources().getString(R.string.stringAppName) + " [" + callsign + "]");
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }

            // loggedIn is set whenever the cookie and callsign checks pass, even when the expiry
            // is missing, past or unparsable; the expiry only decides whether the title shows the
            // callsign.
            loggedIn = true;
        }
    }


    //Parse the QRZ Lookup results
    @Override
    public void onLookupResult(QrzLookupTask lookupTask) {

        //Cancelled?
        if (lookupTask.isCancelled())
            showSnackbar(getResources().getString(R.string.stringCancelled), WARNING);
        else {

            // A cancelled task is only reported and its body is never read; otherwise both modes
            // start from the whole response body.
            String mainBuffer = lookupTask.getResponseBody();

            //Login?
            if (lookupTask.getMode() == LOGIN_MODE) {

                //login failure?
                if (mainBuffer.contains("Having trouble?"))
                    showSnackbar("Login Failure.\nThe login data is not valid.", WARNING);
                else {

                    // The failure phrase is checked first; a body of 1000 characters or fewer
                    // counts as no usable reply and is reported with the task's error message or a
                    // generic one.
                    if (mainBuffer.length() > 1000) {

                        //Login success?
                        if (mainBuffer.contains("Login Success!") || mainBuffer.contains("Login Successful")) {

                            // The cookie the task received becomes the session, the same value
                            // restoreSession checks for "session" and "expires=".
                            cookies = lookupTask.getCookie();

                            SharedPreferences mySharedPreferences = getSharedPreferences("QRZLookup", MODE_PRIVATE);
                            SharedPreferences.Editor myPrefsEditor = mySharedPreferences.edit();
                            myPrefsEditor.putString("cookies", cookies);
                            myPrefsEditor.apply();

                            showSnackbar("Login Success!", SUCCESS);

                            // apply() updates the in-memory preferences at once, so restoreSession
                            // reads the new cookie here and sets the title and loggedIn; the menu
                            // is prepared again so the item reads Logout.
                            restoreSession();
                            invalidateOptionsMenu();
                        } else showSnackbar("Login Failure!", WARNING);
                    } else {
                        String myStatus = lookupTask.getErrorMessage();
                        if (!myStatus.isEmpty()) showSnackbar(myStatus, WARNING);
                        else showSnackbar("Cannot connect to the server", WARNING);
                    }
                }
            } else {

                //callsign not listed?
                if (mainBuffer.contains("Not listed by QRZ")) {
                    // The input field already holds the cleaned callsign that search() wrote back.
                    resultView.setText("The callsign " + callsignInput.getText().toString() + " is not listed by QRZ");
                } else {

                    // A page holding the id="jq" element is parsed in two parts, the block after
                    // that element and then the table after id="dt"; either part may be absent.
                    if (mainBuffer.contains("id=\"jq\"")) {

                        //parse the Email and the other data
                        String email = "";
                        String www = "";

                        if (mainBuffer.contains("qmail='")) {
                            // 7 is the length of "qmail='", so qmail holds the quoted value up to
                            // the closing quote.
                            String qmail = mainBuffer.substring(mainBuffer.indexOf("qmail='") + 7);
                            if (qmail.contains("'")) qmail = qmail.substring(0, qmail.indexOf("'"));
                            int size = qmail.length();

                            //Assemble email
                            if (size > 10 && size < 120 && qmail.contains("!")) {
                                // Example: if the reversed text is "3!aXbYcZdd", the digits before
                                // "!" give 3 and the email part is "aXbYcZdd". Because the loop
                                // below also steps i inside its body, it reads every second
                                // character up to index 6, giving "abc".
                                StringBuilder sb = new StringBuilder(qmail);
                                // Digits are gathered from the start of the reversed text until
                                // the first '!', which also ends the loop, so digits after it are
                                // never read.
                                String buffer = sb.reverse().toString();
                                String newBuffer = "";
                                for (int i = 0; i < size; i++) {
                                    char chr = buffer.charAt(i);
                                    if (chr >= '0' && chr <= '9') newBuffer = newBuffer + chr;
                                    if (chr == '!') break;
                                }
                                email = buffer.substring(buffer.indexOf('!') + 1);
                                int tempSize = email.length();

                                int numBuffer;
                                if (newBuffer.isEmpty()) numBuffer = 0;
                                else numBuffer = Integer.parseInt(newBuffer);
                                // The decoded email keeps at most numBuffer characters taken from
                                // even positions; when numBuffer is not below the part's length
                                // the part is used as it is, and no digits gives 0 and so an empty
                                // email.
                                if (numBuffer < tempSize) {
                                    String newEmail = "";
                                    for (int i = 0, limit = numBuffer * 2; i < tempSize && i < limit; i++)
                                        newEmail = newEmail + email.charAt(i++);
                                    email = newEmail;
                                }
                            } else email = "";
                        }

                        // 7 is the length of id="jq". The following cut skips the rest of that
                        // opening tag.
                        String buffer = mainBuffer.substring(mainBuffer.indexOf("id=\"jq\"") + 7);
                        if (buffer.contains(">")) buffer = buffer.substring(buffer.indexOf('>') + 1);


                        //Find the text after the atlas link
                        if (buffer.contains("http://www.qrz.com/atlas")) {
                            // The link text is 24 characters long, so the +25 skips it plus one
                            // more character; a second occurrence is skipped too, and www becomes
                            // the following text up to the next '<', after any '>' before it.
                            String website = "http://www.qrz.com/atlas";
                            www = buffer.substring(buffer.indexOf(website) + 25);
                            if (www.contains(website)) www = www.substring(www.indexOf(website) + 25);
                            if (www.contains("<")) www = www.substring(0, www.indexOf('<'));
                            if (www.contains(">")) www = www.substring(www.indexOf('>') + 1);
                        }
                        // The block ends where "Lookups" first appears; a block of 32 characters
                        // or fewer produces no text from this part.
                        if (buffer.contains("Lookups"))  buffer = buffer.substring(0, buffer.indexOf("Lookups"));
                        if (buffer.length() > 32) {
                            // Raw line breaks are removed first so the only newlines left are the
                            // ones put in for paragraph ends, <br> tags and closing links.
                            if (buffer.contains("\r\n")) buffer = buffer.replace("\r\n", "");
                            if (buffer.contains("\n")) buffer = buffer.replace("\n", "");
                            if (buffer.contains("</p>")) buffer = buffer.replace("</p>", "\n</p>");
                            if (buffer.contains("&nbsp;")) buffer = buffer.replace("&nbsp;", " ");
                            if (buffer.contains("<br />")) buffer = buffer.replace("<br />", "\n");
                            if (buffer.contains("<br>")) buffer = buffer.replace("<br>", "\n");
                            if (buffer.contains("</a> <a")) buffer = buffer.replace("</a> <a", "</a><a");
                            if (buffer.contains("</a>")) buffer = buffer.replace("</a>", "\n");
                            if (buffer.contains("</b> </span> <span"))
                                buffer = buffer.replace("</b> </span> <span", "</b></span><span");
                            // The www text from the atlas link is placed two lines below each
                            // closing bold span.
                            if (buffer.contains("</b></span>"))
                                buffer = buffer.replace("</b></span>", "</b></span>\n\n" + www);

                            boolean tag = false;
                            boolean aTag = false;
                            StringBuilder stringBuilder = new StringBuilder();
                            // Keeps only text found after a '>' and before the next '<'; text
                            // before the first '>' is dropped, and text following a tag that
                            // starts with "<a" is skipped until the next '<'. Stopping one short
                            // of the end keeps charAt(i + 1) inside the string.
                            for (int i = 0, limit = buffer.length() - 1; i < limit; ++i) {
                                char chr = buffer.charAt(i);
                                if (chr == '>') {
                                    tag = true;
                                } else if (chr == '<') {
                                    tag = false;
                                    if (i < limit) aTag = (buffer.charAt(i + 1) == 'a');
                                }
                                if (tag && chr != '>' && !aTag) stringBuilder.append(chr);
                            }

                            // Page labels left over after stripping are removed, the email label
                            // too, since the decoded address is appended separately below.
                            buffer = stringBuilder.toString();
                            if (buffer.contains("[+] Mailing label"))
                                buffer = buffer.replace("[+] Mailing label", "");
                            if (buffer.contains("Email: Use mouse to view.."))
                                buffer = buffer.replace("Email: Use mouse to view..", "");
                            if (buffer.contains("Email:"))
                                buffer = buffer.replace("Email:", "");
                            if (buffer.contains("Ham Member"))
                                buffer = buffer.replace("Ham Member", "");
                            if (buffer.contains("Page managed by"))
                                buffer = buffer.replace("Page managed by", "");
                            if (buffer.contains("[-]"))
                                buffer = buffer.replace("[-]", "");
                            if (buffer.contains("\r\n\r\n"))
                                buffer = buffer.replace("\r\n\r\n", "\n");
                            if (buffer.contains("\r\n "))
                                buffer = buffer.replace("\r\n ", "\n");

                            // The text ends with a newline and the decoded email is added under
                            // its own heading only when non-empty; a short block instead leaves
                            // mainBuffer empty and drops the email.
                            mainBuffer = buffer.trim() + "\n";
                            if (!email.isEmpty()) mainBuffer = mainBuffer + "\nEmail\n" + email + "\n";

                        } else mainBuffer = "";

                        // The full body is read again because mainBuffer now holds the parsed
                        // text.
                        String responseBody = lookupTask.getResponseBody();

                        if (responseBody.contains("id=\"dt\"")) {
                            // 7 is the length of id="dt"; the part runs from the end of that
                            // opening tag to the first "</table>".
                            buffer = responseBody.substring(responseBody.indexOf("id=\"dt\"") + 7);
                            if (buffer.contains(">")) buffer = buffer.substring(buffer.indexOf('>') + 1);
                            if (buffer.contains("</table>")) buffer = buffer.substring(0, buffer.indexOf("</table>"));
                            // A table part of 32 characters or fewer adds nothing; otherwise an
                            // extra newline separates it from the first part.
                            if (buffer.length() > 32) {
                                mainBuffer = mainBuffer + "\n";
                                if (buffer.contains("\r\n")) buffer = buffer.replace("\r\n", "");
                                if (buffer.contains("\n")) buffer = buffer.replace("\n", "");
                                if (buffer.contains("&deg;")) buffer = buffer.replace("&deg;", "°");
                                if (buffer.contains("Mailing Label...")) buffer = buffer.replace("Mailing Label...", "");
                                if (buffer.contains("FCC page...")) buffer = buffer.replace("FCC page...", "");
                                if (buffer.contains("Apply for a Vanity callsign..."))
                                    buffer = buffer.replace("Apply for a Vanity callsign...", "");
                                if (buffer.contains("Apply for a new Vanity callsign..."))
                                    buffer = buffer.replace("Apply for a new Vanity callsign...", "");
                                // A newline is put before each closing cell so cells land on
                                // separate lines once tags are stripped.
                                if (buffer.contains("</td>")) buffer = buffer.replace("</td>", "\n</td>");
                                if (buffer.contains("<br />")) buffer = buffer.replace("<br />", "\n");
                                if (buffer.contains("<br/>")) buffer = buffer.replace("<br/>", "\n");
                                if (buffer.contains("<br>")) buffer = buffer.replace("<br>", "\n");

                                boolean tag = false;
                                boolean trTag = false;
                                StringBuilder stringBuilder = new StringBuilder();
                                // Same stripping as the first part, but text after a tag starting
                                // with "<th" is skipped instead of links, and the loop stops two
                                // characters early so charAt(i + 2) stays in range.
                                for (int i = 0, limit = buffer.length() - 2; i < limit; ++i) {
                                    char chr = buffer.charAt(i);
                                    if (chr == '>') {
                                        tag = true;
                                    } else if (chr == '<') {
                                        tag = false;
                                        if (i < limit) trTag = (buffer.charAt(i + 1) == 't' && buffer.charAt(i + 2) == 'h');
                                    }
                                    if (tag && chr != '>' && !trTag) stringBuilder.append(chr);
                                }

                                mainBuffer = mainBuffer + stringBuilder.toString();
                            }
                        }

                        // Whatever was built, possibly an empty string, replaces the previous
                        // result.
                        resultView.setText(mainBuffer);
                    } else {
                        // Without the id="jq" marker, an empty body means the request failed, and
                        // any other body is shown as a search with no results.
                        if (mainBuffer.isEmpty()) {
                            if (lookupTask.getErrorMessage() != null && !lookupTask.getErrorMessage().isEmpty())
                                showSnackbar(lookupTask.getErrorMessage(), WARNING);
                            else
                                showSnackbar("Cannot connect to the server", WARNING);
                        } else
                            resultView.setText("The search for " + callsignInput.getText().toString() + " produced no results.");
                    }
                }
            }
        }
    }


    //Handle the results of SaveActivity and HistoryActivity
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed child activity changes nothing.
        if (resultCode == RESULT_OK) {

            //Retrieve selection data
            if (requestCode == REQUEST_SAVE_FILE) {

                String path = data.getStringExtra("RESULT_PATH");

                // An empty path does nothing.
                if (!path.equals("")) {
                    // Unless the path contains .txt, .text, .html or .doc anywhere, ".txt" is
                    // appended; for example "notes" and "notes.md" become "notes.txt" and
                    // "notes.md.txt".
                    if (path.indexOf('.') == -1 || (!path.contains(".txt") && !path.contains(".text") && !path.contains(".html") && !path.contains(".doc")))
                        path = path + ".txt";

                    File selectedFile = new File(path);
                    // A file that cannot be created only shows a warning; the append below is
                    // still attempted and reports its own failure.
                    if (!selectedFile.exists()) {
                        try {
                            if (!selectedFile.createNewFile())
                                showSnackbar("Can't create selected file:\n" + path, WARNING);
                        } catch (IOException e) {
                            showSnackbar("Can't open selected file:\n" + path, WARNING);
                            e.printStackTrace();
                        }
                    }

                    // The writer opens in append mode, so saving again to the same file adds the
                    // current result after the earlier text, followed by a line separator.
                    try (BufferedWriter buffWrite = new BufferedWriter(new FileWriter(selectedFile, true))) {
                        buffWrite.append(resultView.getText().toString());
                        buffWrite.newLine();
                        buffWrite.close();
                        showSnackbar("Successfully saved to:\n" + path, SUCCESS);
                    } catch (IOException e) {
                        showSnackbar("Can't write to selected file:\n" + path, WARNING);
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_HISTORY) {

                // A history pick is put into the input field and searched at once, which also
                // moves it to the front of the history.
                String buffer = data.getStringExtra("RESULT_CALLSIGN");
                if (!buffer.equals("")) {
                    callsignInput.setText(buffer);
                    search();
                }
            }
        }
    }


    //Create MainActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        callsignInput = findViewById(R.id.editTextCallsign);
        resultView = findViewById(R.id.textViewContent);

        lookupManager = new ProgressTaskController(this, this);
        // This passes on the task kept from the last configuration change, so a running lookup
        // can be picked up again.
        lookupManager.restoreTask(getLastCustomNonConfigurationInstance());

        // Dialog fields start null so onPause dismisses only dialogs opened later; loggedIn starts
        // false and restoreSession at the end may set it.
        aboutDialog = null;
        loginDialog = null;
        logoutDialog = null;
        loggedIn = false;

        // Enter in the callsign field searches like the button; only the key-down event is
        // handled, so one press searches once.
        callsignInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });

        Button searchButton = findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Runs after the views and controller exist, since it may set the title.
        restoreSession();
    }


    //Create the Options Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    //Handle the option menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both values are read from the screen at selection time; this local callsign is the input
        // text, not the login callsign field, and serves as clip label and email subject.
        String lookupDetails = resultView.getText().toString();
        String callsign = callsignInput.getText().toString();

        switch (item.getItemId()) {
            case R.id.actionLogin:
                // The same item logs in or out depending on loggedIn, matching the label set in
                // onPrepareOptionsMenu.
                if (!loggedIn) showLoginDialog();
                else showLogoutDialog();
                return true;
            case R.id.actionHistory:
                startActivityForResult(new Intent(this, HistoryActivity.class), REQUEST_HISTORY);
                return true;
            case R.id.actionCopy:
                if (lookupDetails.isEmpty()) {
                    showSnackbar(getResources().getString(R.string.stringNothingCopy), WARNING);
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(callsign, lookupDetails);
                    clipboard.setPrimaryClip(clip);
                    showSnackbar(getResources().getString(R.string.stringCopied), SUCCESS);
                }
                return true;
            case R.id.actionSave:
                if (lookupDetails.isEmpty())
                    showSnackbar(getResources().getString(R.string.stringNothingSave), WARNING);
                else {
                    Intent intent = new Intent(this, SaveActivity.class);
                    try {
                        // The file chooser starts in external storage when it exists, otherwise at
                        // the root; if the lookup throws, no START_PATH is set.
                        File externalStorage = Environment.getExternalStorageDirectory();
                        if (externalStorage != null && externalStorage.exists())
                            intent.putExtra("START_PATH", externalStorage.getPath());
                        else
                            intent.putExtra("START_PATH", "/");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("SELECTION_MODE", 0);
                    startActivityForResult(intent, REQUEST_SAVE_FILE);
                }
                return true;
            case R.id.actionSendEmail:
                if (lookupDetails.isEmpty())
                    showSnackbar(getResources().getString(R.string.stringNothingSend), WARNING);
                else {

                    // Sending goes through a chooser of apps that accept plain text, with the
                    // callsign as subject and the result as body.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, callsign);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, lookupDetails);


                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.stringSendEmail)));
                }
                return true;
            case R.id.actionAbout:
                SpannableString website = new SpannableString(getResources().getString(R.string.stringHomeLink));
                // Linkify turns the home link string into clickable spans, and LinkMovementMethod
                // makes them react to taps.
                Linkify.addLinks(website, Linkify.ALL);
                AlertDialog.Builder aboutDialogBox = new AlertDialog.Builder(this);
                aboutDialogBox.setTitle(R.string.stringAbout);
                aboutDialogBox.setView(inflater.inflate(R.layout.dialog_about, coordinatorLayout, false));
                aboutDialogBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                aboutDialog = aboutDialogBox.create();
                aboutDialog.show();

                // The dialog's content views exist only after show(), so the link view is looked
                // up afterwards; a null result leaves the dialog without the link text.
                TextView siteLink = aboutDialog.findViewById(R.id.textViewHomeLink);
                if (siteLink != null) {
                    siteLink.setText(website);
                    siteLink.setMovementMethod(LinkMovementMethod.getInstance());
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //Hide dialogs when paused
    public void onPause() {
        super.onPause();
        // Every open dialog is closed whenever the activity pauses, and its field is set to null
        // so a later pause skips it.
        if (aboutDialog != null) {
            aboutDialog.dismiss();
            aboutDialog = null;
        }

        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }

        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }


    //Update the login/logout menu item at runtime
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Called again after invalidateOptionsMenu in login and logout, so the item title follows
        // loggedIn.
        if (loggedIn) menu.findItem(R.id.actionLogin).setTitle(getResources().getString(R.string.stringLogout));
        else menu.findItem(R.id.actionLogin).setTitle(getResources().getString(R.string.stringLogin));

        return super.onPrepareOptionsMenu(menu);
    }


    //Keep the running task across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned task comes back through getLastCustomNonConfigurationInstance in the next
        // onCreate, where restoreTask receives it.
        return lookupManager.getTask();
    }


    //Dismiss the dialog of a running task when the state is saved
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the task's dialog is dismissed; the task itself is not cancelled here and is
        // retained through onRetainCustomNonConfigurationInstance.
        if (lookupManager != null && lookupManager.isTaskRunning())
            lookupManager.dismissDialog();
    }
}
