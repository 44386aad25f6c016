/*
 * Stand-in for the app's web service (its server can't be had): a small HTTP server on this
 * machine that serves the app definitions and button images of a data folder (stubs/webservice)
 * and records the push registration ids that devices send.
 *
 *   GET /webService/fetchApp/app_identifier/<BundleID>   apps/<BundleID>.json, "${server}" in it
 *                                                        replaced by this server's address;
 *                                                        {"error": ...} for an unknown app
 *   GET /images/<name>                                   images/<name>
 *   GET /webService/setPushNotification/app_identifier/<BundleID>/registration_id/<id>
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServiceStandIn {

    private static final String FETCH_APP = "/webService/fetchApp/app_identifier/";
    private static final String SET_PUSH = "/webService/setPushNotification/app_identifier/";
    private static final String IMAGES = "/images/";

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<String> mRegistrations = new CopyOnWriteArrayList<String>();

    /** Serves the data folder on address "host:port". */
    public WebServiceStandIn(String address, File dataDir) throws IOException {
        int colon = address.lastIndexOf(':');
        mServer = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))), 0);
        mDataDir = dataDir;
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "BundleID registrationId" for each registration received, oldest first. */
    public List<String> registrations() {
        return mRegistrations;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
        try {
            if (path.startsWith(FETCH_APP)) {
                File app = dataFile("apps", path.substring(FETCH_APP.length()) + ".json");
                if (app.isFile()) {
                    String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
                    String json = new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8);
                    send(exchange, 200, "application/json", json.replace("${server}", server).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", "{\"error\": {\"message\": \"Unknown app\"}}".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith(IMAGES)) {
                File image = dataFile("images", path.substring(IMAGES.length()));
                if (image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith(SET_PUSH) && path.contains("/registration_id/")) {
                String[] parts = path.substring(SET_PUSH.length()).split("/registration_id/", 2);
                mRegistrations.add(parts[0] + " " + parts[1]);
                send(exchange, 200, "application/json", "{\"success\": true}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private File dataFile(String folder, String name) {
        return new File(new File(mDataDir, folder), name);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Starts the server on the address of the webservice.host property. */
    public static void main(String[] args) throws IOException {
        String address = System.getProperty("webservice.host", "127.0.0.1:18391");
        WebServiceStandIn server = new WebServiceStandIn(address, new File(System.getProperty("webservice.data", "stubs/webservice")));
        server.start();
        System.out.println("Web service stand-in on http://" + address);
    }
}
