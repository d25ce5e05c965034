/*
 * Stand-in for the SDK vendor's edge server, which can't be had here. A plain TCP server on
 * 127.0.0.1:18482 that the native-core stand-in (stubs/cr_android/cr_android.c) connects to.
 * Protocol (one UTF-8 line per message, ending in "\n"):
 *   core -> edge  HELLO <developerKey> <uid> <deviceId> <appId>   (empty field "-", spaces as "_")
 *   edge -> core  OK                         the key is the developer key (gfx-7c1e42d9a0b3)
 *                 REJECT <code> <message>    otherwise (invalid_key, or bad_request), then closes
 *   then every 15 s  core -> edge PING, edge -> core PONG. The edge asks for no relaying; the link
 *   stays open until either side closes it.
 * In-process use: start(), stop(); by itself: main().
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EdgeStub {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18482;
    public static final String DEVELOPER_KEY = "gfx-7c1e42d9a0b3";
    private static final int HELLO_TIMEOUT_MS = 10_000;

    private static ServerSocket server;
    private static final Set<Socket> links = ConcurrentHashMap.newKeySet();

    private EdgeStub() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("edge stand-in on " + HOST + ":" + PORT);
    }

    /** Starts the server; does nothing when it runs already (here or in another process). */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        try {
            s.bind(new java.net.InetSocketAddress(InetAddress.getByName(HOST), PORT));
        } catch (BindException e) {
            s.close();
            return;
        }
        server = s;
        Thread t = new Thread(() -> accept(s), "edge-stub");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the server and every open link. */
    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        for (Socket link : links) close(link);
        links.clear();
    }

    private static void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket link = s.accept();
                links.add(link);
                Thread t = new Thread(() -> serve(link), "edge-stub-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket link) {
        try {
            link.setSoTimeout(HELLO_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = link.getOutputStream();
            String hello = in.readLine();
            String[] f = hello == null ? new String[0] : hello.trim().split(" ");
            if (f.length != 5 || !"HELLO".equals(f[0])) {
                write(out, "REJECT bad_request Expected HELLO <key> <uid> <deviceId> <appId>");
                return;
            }
            if (!DEVELOPER_KEY.equals(f[1])) {
                write(out, "REJECT invalid_key The developer key is not known to this edge");
                return;
            }
            if ("-".equals(f[2]) || "-".equals(f[3])) {
                write(out, "REJECT bad_request A uid and a device id are required");
                return;
            }
            write(out, "OK");
            link.setSoTimeout(0);
            for (String line; (line = in.readLine()) != null; ) {
                if ("PING".equals(line.trim())) write(out, "PONG");
            }
        } catch (IOException ignored) {
            // a dropped link ends this session
        } finally {
            links.remove(link);
            close(link);
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void close(Socket link) {
        try {
            link.close();
        } catch (IOException ignored) {
        }
    }
}
