/*
 * Stand-in for the vendor's web server on the internet, on loopback (127.0.0.1, a free port) and
 * named to the app by the system property vendor.url (its base URL). It holds the newest firmware
 * version and file and serves:
 * - POST /vww01server/webservices/general/getversion: a JSON body with os_type and checksum,
 *   answered {"version":n}; a checksum that is not a SHA-256 in hex is turned away (403), since the
 *   vendor's key cannot be known here;
 * - GET /?wpdmdl=4301: the firmware file, its name in a Content-disposition header;
 * - POST /vww01server/webservices/general/sendfeedback: keeps the feedback it receives and answers
 *   {"success":true} to a well-formed body, else {"success":false}.
 * stop() takes it down (the app then meets a refused connection); start() brings it back on the
 * same address.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {
    public static final String PROPERTY = "vendor.url";
    static final String GENERAL = "/vww01server/webservices/general/";
    static final String CHECKSUM = "[0-9a-f]{64}";

    /** A feedback the server received: its kind (1 question, 2 suggestion, 3 bug), text, e-mail and photos (JPEG bytes). */
    public static class Feedback {
        public final int type;
        public final String message;
        public final String email;
        public final List<byte[]> photos = new ArrayList<>();

        Feedback(JSONObject body) throws JSONException {
            type = body.getInt("type");
            message = body.getString("message");
            email = body.getString("email");
            JSONArray array = body.optJSONArray("photoArray");
            for (int i = 0; array != null && i < array.length(); i++) {
                photos.add(Base64.getMimeDecoder().decode(array.getString(i)));
            }
        }
    }

    public final List<Feedback> feedback = new CopyOnWriteArrayList<>();
    private volatile int version;
    private volatile String firmwareName;
    private volatile byte[] firmware;
    private HttpServer http;
    private int port;

    public VendorServer(int version, String firmwareName, byte[] firmware) {
        this.version = version;
        firmware(firmwareName, firmware);
    }

    /** The newest firmware version that getversion answers. */
    public void version(int version) {
        this.version = version;
    }

    /** The firmware file that the download URL serves. */
    public void firmware(String name, byte[] content) {
        firmwareName = name;
        firmware = content;
    }

    /** Starts serving (on a free port the first time, then on the same one) and points vendor.url at it. */
    public VendorServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", this::serve);
        http.start();
        System.setProperty(PROPERTY, "http://127.0.0.1:" + port);
        return this;
    }

    /** The server down: connections are refused. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("/".equals(path) && "wpdmdl=4301".equals(query)) {
            exchange.getResponseHeaders().add("Content-disposition", "attachment;filename=\"" + firmwareName + "\"");
            reply(exchange, 200, firmware);
        } else if ((GENERAL + "getversion").equals(path) && "POST".equals(exchange.getRequestMethod())) {
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                request.getInt("os_type");
                if (request.getString("checksum").matches(CHECKSUM)) {
                    reply(exchange, 200, new JSONObject().put("version", version).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } catch (JSONException e) {
                // turned away below
            }
            reply(exchange, 403, new byte[0]);
        } else if ((GENERAL + "sendfeedback").equals(path) && "POST".equals(exchange.getRequestMethod())) {
            boolean success = false;
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                request.getInt("os_type");
                Feedback received = new Feedback(request);
                if (received.type >= 1 && received.type <= 3 && !received.message.isEmpty() && !received.email.isEmpty()
                        && received.photos.size() <= 3 && request.getString("checksum").matches(CHECKSUM)) {
                    feedback.add(received);
                    success = true;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // not well-formed
            }
            reply(exchange, 200, ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
