/*
 * Stand-in for the SDK vendor's consent-config endpoint, which can't be had here. A small
 * replacement on loopback (the JDK's HTTP server), serving the consent-config file kept in stubs/.
 * Protocol:
 *   GET http://127.0.0.1:18481/v1/consent-config?app_id=<appId>  with header X-Developer-Key: <key>
 *   -> 200 application/json, the body of stubs/consent-config.json, read afresh on every request
 *   -> 403 {"error":"..."} when the key is missing or not the developer key (gfx-7c1e42d9a0b3)
 *   -> 404 {"error":"not found"} for any other path, 405 for a method other than GET
 * The file is stubs/consent-config.json from the working directory, or -Dstub.consentConfig=...,
 * or main()'s first argument. In-process use: start(), stop(); by itself: main().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ConsentEndpointStub {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18481;
    public static final String DEVELOPER_KEY = "gfx-7c1e42d9a0b3";
    static final String PATH = "/v1/consent-config";

    private static HttpServer server;

    private ConsentEndpointStub() {}

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stub.consentConfig", args[0]);
        start();
        System.out.println("consent endpoint stand-in on http://" + HOST + ":" + PORT + PATH + " serving " + configFile());
    }

    /** Starts the server; does nothing when it runs already (here or in another process). */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        } catch (BindException e) {
            return;
        }
        s.createContext("/", ConsentEndpointStub::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    static String configFile() {
        return System.getProperty("stub.consentConfig", "stubs/consent-config.json");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                send(ex, 404, "{\"error\":\"not found\"}");
            } else if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"error\":\"method not allowed\"}");
            } else if (!DEVELOPER_KEY.equals(ex.getRequestHeaders().getFirst("X-Developer-Key"))) {
                send(ex, 403, "{\"error\":\"invalid developer key\"}");
            } else {
                send(ex, 200, new String(Files.readAllBytes(Paths.get(configFile())), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            send(ex, 500, "{\"error\":\"consent config unavailable\"}");
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
