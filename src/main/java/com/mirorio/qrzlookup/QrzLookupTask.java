/*
 * Runs either a callsign page lookup or a site login on an AsyncTask worker thread, and keeps the
 * outcome in fields for its caller to read. doInBackground goes through runTask to performSearch,
 * or to performLogin, which fetches the login page and passes a built form body to postLogin.
 * Network errors are not thrown: they leave responseBody empty and set errorMessage, while
 * getCookie returns the cookie sent or received. One TaskListener at a time gets status and
 * completion, and setListener replays both to a listener attached late.
 */
package com.mirorio.qrzlookup;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class QrzLookupTask extends AsyncTask<Void, String, Boolean> {
    /**
     * Null until onPostExecute stores the outcome, and still null after a cancellation because
     * AsyncTask then calls onCancelled instead. setListener reads it to tell whether the task has
     * finished.
     */
    private Boolean result;
    private int mode;
    private String errorMessage;
    private String responseBody;
    private TaskListener listener;
    private String callsign;
    private String username;
    private String password;
    private String statusMessage;
    /**
     * Search mode sends the constructor's cookie; login mode starts with an empty string and takes
     * a Set-Cookie header value from postLogin.
     */
    private String sessionCookie;

    /**
     * SEARCH_MODE reads the two strings as callsign and cookie, and any other mode reads them as
     * username and password; the other pair is set to empty strings.
     */
    QrzLookupTask(String callsignOrUsername, String cookieOrPassword, int mode) {
        this.mode = mode;
        this.responseBody = "";
        this.errorMessage = "";
        if (mode == MainActivity.SEARCH_MODE){
            callsign = callsignOrUsername;
            sessionCookie = cookieOrPassword;
            username = "";
            password = "";
            statusMessage ="Searching ...";
        } else {
            callsign = "";
            sessionCookie = "";
            username = callsignOrUsername;
            password = cookieOrPassword;
            statusMessage ="Logging in...";
        }
    }

    /**
     * Returns false if cancelled before starting. Modes other than SEARCH_MODE and LOGIN_MODE do
     * no network work and return true.
     */
    protected Boolean runTask(Void... params) {
        if (isCancelled()) {
            return false;
        }

        if (mode == MainActivity.SEARCH_MODE){
            return performSearch();
        }
        if (mode == MainActivity.LOGIN_MODE){
            return performLogin();
        }
        return true;
    }

    /**
     * The site's address, or path on the server that the system property "qrz.server" names
     * (for example http://127.0.0.1:8080).
     */
    private static String address(String siteAddress, String path) {
        String server = System.getProperty("qrz.server");
        return server == null ? siteAddress : server + path;
    }

    String getCookie() {
        return sessionCookie;
    }

    /**
     * The current status is reported at once, and if result is already set the finish callback
     * follows, so a listener attached after completion still gets the hand-off. Passing null just
     * detaches.
     */
    void setListener(TaskListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onTaskProgress(this.statusMessage);
            if (this.result != null) {
                this.listener.onTaskFinished();
            }
        }
    }

    /**
     * The result is stored before notifying so the listener sees a finished task; the reference is
     * dropped afterwards.
     */
    protected void notifyFinished(Boolean result) {
        this.result = result;
        if (this.listener != null) {
            this.listener.onTaskFinished();
        }

        this.listener = null;
    }

    protected void publishStatus(String... msg) {
        this.statusMessage=msg[0];
        if (this.listener != null) {
            this.listener.onTaskProgress(this.statusMessage);
        }
    }

    /**
     * Returns false only if cancelled after connecting. On an IOException it still returns true,
     * with responseBody empty and errorMessage set to the exception's message, which may be null.
     */
    private boolean performSearch (){
        HttpURLConnection httpcon = null;
        InputStream response = null;
        try {
            // The callsign is appended as given, so ABC1 ends the address with /db/ABC1.
            httpcon = (HttpURLConnection) new URL(address("https://qrz.com/db/", "/db/") + callsign).openConnection();
            httpcon.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Safari/537.36");
            httpcon.setReadTimeout(10000);
            httpcon.setConnectTimeout(15000);
            httpcon.setRequestMethod("GET");
            httpcon.setRequestProperty("Cookie", sessionCookie);
            httpcon.connect();
            if (isCancelled()) {
                return false;
            }
            response = httpcon.getInputStream();
            responseBody = readStream(response).toString();
        } catch (IOException e) {
            responseBody = "";
            errorMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            if (response!=null)
                try {
                    response.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            if (httpcon!=null)
                httpcon.disconnect();
        }
        return true;
    }

    /**
     * Line breaks are dropped, so lines a and b come back as ab. Decoding uses the platform
     * default charset, a read error returns what was read so far, and the caller closes the
     * stream.
     */
    private StringBuilder readStream(InputStream response) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(response));
        try {
            for (String line; (line = reader.readLine()) != null;) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Returns false when cancelled or when the page fetch fails, which leaves requestStream empty;
     * otherwise it returns postLogin's result.
     */
    private boolean performLogin() {
        HttpURLConnection httpcon = null;
        final String preLoginPage = address("https://www.qrz.com/login", "/login");
        String requestStream = "";
        InputStream response = null;
        StringBuilder responseBuffer;

        try {
            httpcon = (HttpURLConnection) new URL(preLoginPage).openConnection();
            httpcon.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)" +
                    " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Safari/537.36");
            httpcon.setReadTimeout(10000);
            httpcon.setConnectTimeout(15000);
            httpcon.setRequestMethod("GET");
            httpcon.setRequestProperty("Accept-Encoding", "identity");
            if (isCancelled()) {
                return false;
            }
            response = httpcon.getInputStream();
            responseBuffer = readStream(response);
            String sessionNumber=responseBuffer.toString();
            // Credentials are sent as form values, so they have to be URL-encoded
            String encodedUsername = URLEncoder.encode(String.valueOf(username), "UTF-8");
            // Encoding turns a space into + and & into %26, so p&w x becomes p%26w+x and the
            // values cannot split the form fields.
            String encodedPassword = URLEncoder.encode(String.valueOf(password), "UTF-8");
            // The login page may carry a hidden "s" token that has to be posted back
            if (sessionNumber.contains("name=\"s\"")){
                final String  nameKey = "name=\"s\"";
                // Example: from name="s" value="ab12">, cutting after name="s", at '>', after
                // value=" and at the next quote or space leaves ab12.
                sessionNumber = sessionNumber.substring(sessionNumber.indexOf(nameKey) + nameKey.length());
                // With no value=" after the name, the later cuts work on raw text: name="s"
                // id="x"> leaves an empty token, which is posted as s=.
                sessionNumber = sessionNumber.indexOf('>') != -1 ? sessionNumber.substring(0, sessionNumber.indexOf('>')) : sessionNumber;
                sessionNumber = sessionNumber.contains("value=\"") ? sessionNumber.substring(sessionNumber.indexOf("value=\"") + "value=\"".length()) : sessionNumber;
                sessionNumber = sessionNumber.indexOf('\"') != -1 ? sessionNumber.substring(0, sessionNumber.indexOf('\"')): sessionNumber;
                sessionNumber = sessionNumber.indexOf(' ') != -1 ? sessionNumber.substring(0, sessionNumber.indexOf(' ')): sessionNumber;
                sessionNumber = sessionNumber.trim();

                requestStream ="s="+sessionNumber+"&flush=1&loguri=https%3A%2F%2Fwww.qrz.com%2F&refr=/&username="+
                        encodedUsername +"&password="+encodedPassword+"&cmdlogin=Login\r\n";
            } else {
                requestStream =
                        "login_ref=https%3A%2F%2Fwww.qrz.com%2F&trustdevice=yes&username="+ encodedUsername+
                        "&password="+encodedPassword+"&target=%2F&flush=1\r\n"+
                                "\r\n";
            }
        } catch (IOException e) {
            requestStream = "";
            responseBody = "";
            errorMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            if (response!=null)
                try {
                    response.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            if (httpcon!=null)
                httpcon.disconnect();
        }
        // Both branches above fill requestStream, so it is empty only after an IOException.
        if (!requestStream.isEmpty()){
            return postLogin(requestStream);
        } else {
            return false;
        }
    }

    /**
     * Returns false only when cancelled. An IOException still returns true with errorMessage set,
     * and a response without a Set-Cookie header leaves sessionCookie as it was.
     */
    private boolean postLogin(String requestStream){
        HttpURLConnection httpcon = null;
        final String postLoginPage = address("https://www.qrz.com/login", "/login");
        String headerKey;
        InputStream response = null;
        StringBuilder responseBuffer;
        try {
            httpcon = (HttpURLConnection) new URL(postLoginPage).openConnection();
            httpcon.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)" +
                    " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Safari/537.36");
            httpcon.setReadTimeout(10000);
            httpcon.setConnectTimeout(15000);
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Accept-Encoding", "identity");

            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);

            if (isCancelled()) {
                return false;
            }
            OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
            wr.write(requestStream);
            wr.flush();
            if (isCancelled()) {
                return false;
            }
            response = httpcon.getInputStream();
            // Scan the response headers for the session cookie
            int index = 1;
            // Positions start at 1 because position 0 can be the status line with a null key, and
            // a null key ends this loop.
            while((headerKey = httpcon.getHeaderFieldKey(index)) != null){
                // The match is case-sensitive. Each Set-Cookie value overwrites sessionCookie
                // until one containing session ends the scan: a=1 then session=x keeps session=x,
                // while a=1 then b=2 ends as b=2.
                if (headerKey.contains("Set-Cookie")){
                    sessionCookie = httpcon.getHeaderField(index);
                    if (sessionCookie.contains("session")){
                        break;
                    }
                }
                index++;
            }
            responseBuffer = readStream(response);
            responseBody = responseBuffer.toString();
            Log.d("QRZLookup", "Login request completed");

        } catch (IOException e) {
            responseBody = "";
            errorMessage = e.getMessage();
            e.printStackTrace();
        } finally {
            if (response!=null)
                try {
                    response.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            if (httpcon!=null)
                httpcon.disconnect();
        }
        return true;
    }

    String getResponseBody() {
        return responseBody;
    }
    String getErrorMessage() {
        return errorMessage;
    }
    int getMode (){
        return mode;
    }

    /**
     * Runs on the worker thread, and runTask and the network methods run there with it; AsyncTask
     * runs the overrides below on the main thread.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        return runTask(voids);
    }

    /**
     * Detaching stops further status reports, and the listener gets no finish callback from the
     * task.
     */
    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyFinished(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        publishStatus(values);
    }
}
