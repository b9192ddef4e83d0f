/*
 * Stand-in for the app's backend (ApiHelper.BASE_URL and the register_token_api that its settings
 * name), a server that can't be had here. A small HTTP server on the JDK's own, on this machine:
 *   GET  /v1/mobile/settings           the settings JSON file it was given, as it is
 *   POST /v1/mobile/user_mobile_token  keeps and prints each registration, answers {"data": it}
 *   any other GET                      the file of that name from the settings file's folder
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
    /** The port that the shipped settings file names. */
    public static final int PORT = 8765;
    public static final String SETTINGS = "stubs/backend/www/settings.json";

    public final List<String> registrations = new CopyOnWriteArrayList<>();
    private final File settings;
    private final HttpServer server;

    public Backend(String settings) throws IOException {
        this.settings = new File(settings);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's oneday.base_url setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/v1/mobile/user_mobile_token")) {
            String registration = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            registrations.add(registration);
            System.out.println("Backend: device registered: " + registration);
            body = ("{\"data\":" + registration + "}").getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET")) {
            File file = path.equals("/v1/mobile/settings") ? settings : new File(settings.getParentFile(), path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
