/*
 * Stand-in for a Snap camera's web server (a device, not app code): HTTP on port 80 of the
 * camera's address (the "snap.camera.host" setting), over the card of a SnapCamera. It answers
 * only while the camera's access point is on and the phone has joined it. Under /sdcard/DCIM/ it
 * lists the folders, and under /sdcard/DCIM/FOLDER the files (name, time "yyyy-MM-dd HH:mm:ss",
 * size), each as an HTML table whose first two rows are its head and the parent folder; it serves
 * each file, and a POST "action=delete&NAME&NAME..." to a folder deletes those files and answers
 * "Please refresh for getting deleted status". The request headers are taken as they come.
 * A POST to /upload/ is a firmware update: a multipart/form-data body (RFC 2046) with the fields
 * mode ("update" or "save") and file, the firmware image, whose first line is its version as
 * command 25 answers it ("V1.0.00.041 20170801"). A whole body (closing delimiter and all) is
 * answered 200 and the camera then runs that version; anything else is answered 400.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnapWebServer {
    public static final String HOST_PROPERTY = "snap.camera.host";
    private static final String ROOT = "/sdcard/DCIM";
    private static SnapWebServer current;

    private final SnapCamera camera;
    private final HttpServer http;

    /** Serves the camera's card at the host property's address (127.0.0.2 when unset; then set to it). */
    public static synchronized SnapWebServer start(SnapCamera camera) throws IOException {
        if (current != null) {
            current.stop();
        }
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null) {
            System.setProperty(HOST_PROPERTY, host = "127.0.0.2");
        }
        current = new SnapWebServer(camera, host);
        return current;
    }

    private SnapWebServer(SnapCamera camera, String host) throws IOException {
        this.camera = camera;
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", exchange -> {
            try {
                if (reachable()) {
                    serve(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "snap-camera-80");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        if (current == this) {
            current = null;
        }
    }

    /** The phone reaches the camera only on its access point. */
    private boolean reachable() {
        AccessPoint joined = ShadowPhoneWifi.joined();
        return camera.apOn && joined != null && joined.getSsid().equals(camera.ssid);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/upload/".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
            return;
        }
        if (!path.startsWith(ROOT)) {
            answer(exchange, 404, "text/plain", "Not Found".getBytes());
            return;
        }
        File dcim = camera.folder().getParentFile().getCanonicalFile();
        File file = new File(dcim, path.substring(ROOT.length())).getCanonicalFile();
        if (!file.getPath().startsWith(dcim.getPath()) || !file.exists()) {
            answer(exchange, 404, "text/plain", "Not Found".getBytes());
        } else if ("POST".equals(exchange.getRequestMethod()) && file.isDirectory()) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] fields = body.split("&");
            if ("action=delete".equals(fields[0])) {
                for (String name : Arrays.copyOfRange(fields, 1, fields.length)) {
                    File victim = new File(file, URLDecoder.decode(name, "UTF-8"));
                    if (victim.getParentFile().equals(file)) {
                        victim.delete();
                    }
                }
            }
            answer(exchange, 200, "text/html", page("<p>Please refresh for getting deleted status</p>"));
        } else if (file.isDirectory()) {
            answer(exchange, 200, "text/html", page(table(file, file.equals(dcim))));
        } else {
            answer(exchange, 200, path.endsWith(".JPG") ? "image/jpeg" : "video/mp4", Files.readAllBytes(file.toPath()));
        }
    }

    /** /upload/: the form's parts between its delimiters; a whole one with a firmware image is taken. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String delimiter = "\r\n--" + type.replaceFirst("^multipart/form-data;\\s*boundary=\"?([^\";]*)\"?.*$", "$1");
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int close = body.indexOf(delimiter + "--");
        Map<String, String> fields = new HashMap<>();
        String[] parts = body.substring(0, Math.max(close, 0)).split(Pattern.quote(delimiter), -1);
        for (int i = 1; i < parts.length; i++) {
            int head = parts[i].indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("(?i)Content-Disposition:\\s*form-data;\\s*name=\"([^\"]*)\"").matcher(parts[i]);
            if (head >= 0 && name.find() && name.start() < head) {
                fields.put(name.group(1), parts[i].substring(head + 4));
            }
        }
        String mode = fields.get("mode"), file = fields.get("file");
        String version = file == null ? "" : file.split("\n")[0].trim();
        if (close < 0 || !("update".equals(mode) || "save".equals(mode)) || !version.matches("V[0-9.]+( \\S+)?")) {
            answer(exchange, 400, "text/plain", "Bad Request".getBytes());
            return;
        }
        camera.version = version;
        answer(exchange, 200, "text/html", page("<p>Upload successfully</p>"));
    }

    /** The folder's table: head, parent, then a row a folder (on DCIM) or a file. */
    private static String table(File dir, boolean folders) {
        SimpleDateFormat time = new SimpleDateFormat(SnapCamera.TIME_FORMAT);
        StringBuilder html = new StringBuilder("<table>\n<tr><th>Name</th><th>Time</th><th>Size</th></tr>\n"
                + "<tr><td><a href=\"../\">..</a></td><td></td><td></td></tr>\n");
        File[] entries = dir.listFiles();
        Arrays.sort(entries);
        for (File f : entries) {
            if (f.isDirectory() == folders) {
                html.append("<tr><td><a href=\"").append(f.getName()).append(folders ? "/" : "").append("\">")
                        .append(f.getName()).append("</a></td><td>").append(time.format(new Date(f.lastModified())))
                        .append("</td><td>").append(folders ? "-" : f.length() + "").append("</td></tr>\n");
            }
        }
        return html.append("</table>").toString();
    }

    private static byte[] page(String body) {
        return ("<html><body>\n" + body + "\n</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
