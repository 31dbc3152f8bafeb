/*
 * Stand-in for the QRZ.com web site, which can't be reached from here. It serves on loopback the
 * two pages the app reads, in the shape that the app's parser expects:
 * GET /db/<callsign> renders that callsign's page from callsigns.txt (or "Not listed by QRZ");
 * GET /login gives the sign-in form with a hidden "s" token; POST /login checks that token and
 * the username and password against accounts.txt and answers with a session cookie.
 * Data lines: callsign|name|address line|...|grid|country|e-mail, and callsign|password.
 * Start it alone: java stubs/QrzStandIn.java [port] [data folder, default stubs]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Runs a small HTTP server on the loopback address that handles one request per accepted
 * connection, one at a time, on the thread that calls run, and closes each connection after
 * answering. Callsign pages are built from the pipe-separated callsigns.txt, which is reread on
 * every lookup, and a per-callsign lookup counter is kept in memory. A sign-in needs the GET form
 * first: that GET stores a one-time "s" token. The POST then removes that token before the
 * credentials are checked against accounts.txt, so a failed attempt still uses up its token and
 * gets a fresh form back. Only a POST with both a known token and a matching account gets a
 * session cookie, valid for 30 days.
 */
public final class QrzStandIn implements Runnable {
    private final ServerSocket serverSocket;
    private final Path dataFolder;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Integer> lookups = new HashMap<>();
    private final Random random = new SecureRandom();

    public QrzStandIn(int port, Path dataFolder) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.dataFolder = dataFolder;
    }

    /** Starts a stand-in on a background thread; port 0 takes a free one. */
    public static QrzStandIn start(int port, Path dataFolder) throws IOException {
        QrzStandIn server = new QrzStandIn(port, dataFolder);
        Thread thread = new Thread(server, "qrz-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        QrzStandIn server = new QrzStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs"));
        System.out.println("QRZ stand-in at http://127.0.0.1:" + server.port());
        server.run();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                serve(client);
            } catch (IOException e) {
                // A closed server ends the loop; a broken connection only ends that request.
            }
        }
    }

    private void serve(Socket client) throws IOException {
        client.setSoTimeout(10000);
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        List<String> headers = new ArrayList<>();
        String status = "200 OK";
        String page;
        String path = request.length > 1 ? request[1] : "";
        if (path.startsWith("/db/") && request[0].equals("GET")) {
            page = lookupPage(URLDecoder.decode(path.substring(4), "UTF-8"));
        } else if (path.equals("/login")) {
            page = request[0].equals("POST") ? login(body, headers) : loginPage();
        } else {
            status = "404 Not Found";
            page = page("Not Found", "<p>Not Found</p>");
        }
        byte[] content = page.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        head.append("Content-Type: text/html; charset=utf-8\r\nContent-Length: ").append(content.length)
                .append("\r\nConnection: close\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        OutputStream out = client.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private List<String[]> records(String file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(dataFolder.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                records.add(line.trim().split("\\|"));
            }
        }
        return records;
    }

    private String lookupPage(String callsign) throws IOException {
        for (String[] r : records("callsigns.txt")) {
            if (r[0].equalsIgnoreCase(callsign)) {
                return page(r[0], callsignPage(r));
            }
        }
        return page(callsign.toUpperCase(Locale.ROOT), "<p>" + callsign.toUpperCase(Locale.ROOT) + ": Not listed by QRZ</p>");
    }

    private String callsignPage(String[] r) {
        int n = r.length;
        String grid = r[n - 3];
        String country = r[n - 2];
        String email = r[n - 1];
        String address = String.join("<br>", Arrays.copyOfRange(r, 2, n - 3));
        int count = lookups.merge(r[0], 1, Integer::sum);
        // The page hides the e-mail address: its length, "!", then each character followed by a
        // filler letter, all reversed.
        StringBuilder qmail = new StringBuilder(email.length() + "!");
        for (char c : email.toCharArray()) {
            qmail.append(c).append((char) ('a' + random.nextInt(26)));
        }
        return "<div id=\"jq\"><p><span class=\"csignm\"><b>" + r[0] + "</b></span><br>\n" + r[1] + "<br>\n"
                + address + "<br>\n" + country + "<br>\n<a href=\"http://www.qrz.com/atlas?grid=" + grid + "\">"
                + grid + "</a></p>\n<p>Lookups: " + count + "</p></div>\n"
                + "<script>var qmail='" + qmail.reverse() + "';</script>\n"
                + "<table id=\"dt\">\n<tr><th colspan=\"2\">Details</th></tr>\n" + row("Callsign", r[0]) + row("Name", r[1])
                + row("Address", address) + row("Country", country) + row("Grid Square", grid) + "</table>";
    }

    private static String row(String name, String value) {
        return "<tr><td class=\"dh\">" + name + "</td><td class=\"di\">" + value + "</td></tr>\n";
    }

    private String loginPage() {
        String token = newToken();
        tokens.add(token);
        return page("Login", "<form method=\"post\" action=\"/login\">\n<input type=\"hidden\" name=\"s\" value=\""
                + token + "\">\n<input type=\"text\" name=\"username\">\n<input type=\"password\" name=\"password\">\n"
                + "<input type=\"submit\" name=\"cmdlogin\" value=\"Login\">\n</form>\n"
                + "<p>Having trouble? Check your callsign and password.</p>");
    }

    private String login(String form, List<String> headers) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.trim().split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String username = fields.getOrDefault("username", "");
        boolean valid = false;
        for (String[] account : records("accounts.txt")) {
            valid |= account[0].equalsIgnoreCase(username) && account.length > 1 && account[1].equals(fields.get("password"));
        }
        if (!tokens.remove(fields.get("s")) || !valid) {
            return loginPage();
        }
        SimpleDateFormat expires = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        expires.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expiry = expires.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        headers.add("Set-Cookie: qrz_session=" + newToken() + "; expires=" + expiry + "; path=/");
        return page("Login", "<h1>Login Successful</h1>\n<p>Welcome, " + username.toUpperCase(Locale.ROOT)
                + ". You are logged in, and callsign lookups show their full details until " + expiry + ".</p>");
    }

    private String newToken() {
        return String.format("%032X", new java.math.BigInteger(128, random));
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + " - QRZ.COM stand-in</title>\n"
                + "<style>\nbody { font-family: sans-serif; margin: 0; color: #222; background: #f7f7f7; }\n"
                + "header, footer { background: #1d3c6e; color: #fff; padding: 8px 16px; }\n"
                + "nav a { color: #fff; margin-right: 12px; text-decoration: none; }\n"
                + "main { background: #fff; margin: 16px; padding: 16px; border: 1px solid #ccc; }\n"
                + "table { border-collapse: collapse; } td { border: 1px solid #ddd; padding: 4px 8px; }\n"
                + "td.dh { font-weight: bold; background: #eef; }\n</style>\n</head>\n<body>\n"
                + "<header>\n<strong>QRZ.COM stand-in</strong>\n<nav>\n<a href=\"/\">Home</a>\n<a href=\"/db/\">Database</a>\n"
                + "<a href=\"/login\">Login</a>\n</nav>\n</header>\n<main>\n" + content + "\n</main>\n"
                + "<footer>\n<p>A local stand-in for the amateur radio callsign database, serving its data files"
                + " for testing.</p>\n<p>Its pages carry only what the app reads: callsign details, the sign-in form and"
                + " the session cookie.</p>\n</footer>\n</body>\n</html>\n";
    }
}
