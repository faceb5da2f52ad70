package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web sites that serve feeds: a small HTTP server on 127.0.0.1 that serves the
 * files under stubs/feeds ("{base}" in a file becomes this server's address). Paths under
 * /private/ answer 401 unless the request carries HTTP basic auth for USER/PASSWORD. A test may
 * replace or add a document with {@link #put}. A path under /stream/ is sent without a length, as
 * a streaming server does; one under /cut/ too, but its connection drops after half the body.
 * Like a site with no https on its port, it closes a TLS handshake at once (the app tries https
 * first), so the app falls back to http.
 */
public class FeedServer {
    public static final String USER = "reader";
    public static final String PASSWORD = "secret";

    private final HttpServer server;
    private final ServerSocket front;
    private final Path root;
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();

    public FeedServer(int port) throws IOException {
        root = Paths.get(System.getProperty("stubs.dir", "stubs"), "feeds");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A thread per exchange, as a web server serves clients side by side: a client that
        // never sends a request line (a TLS hello to this plain port) holds up only its own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = front.accept();
                    new Thread(() -> relay(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public String base() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    /** Serves {@code body} at {@code path} from now on ("{base}" is replaced as in the files). */
    public void put(String path, String body) {
        overrides.put(path, body.replace("{base}", base()).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
    }

    /** Passes a plain HTTP connection on to the server; a TLS handshake (first byte 0x16) is closed. */
    private void relay(Socket client) {
        try (Socket c = client; Socket s = new Socket("127.0.0.1", server.getAddress().getPort())) {
            PushbackInputStream in = new PushbackInputStream(c.getInputStream());
            int first = in.read();
            if (first == 0x16 || first < 0) return;
            in.unread(first);
            Thread up = new Thread(() -> copy(in, s));
            up.start();
            copy(s.getInputStream(), c);
        } catch (IOException gone) {
            // either side closed
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException gone) {
            // either side closed
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = overrides.get(path);
        Path file = root.resolve(path.substring(1)).normalize();
        if (body == null && file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            if (!path.startsWith("/media/") && !path.endsWith(".ico")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base())
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        if (body == null) {
            status = 404;
        } else if (path.startsWith("/private/") && !authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feeds\"");
            status = 401;
        }
        if (status != 200) {
            body = ("status " + status).getBytes(StandardCharsets.UTF_8);
        }
        String type = path.startsWith("/media/") ? "audio/mpeg"
                : path.endsWith(".ico") ? "image/x-icon" : "text/xml; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
        boolean cut = path.startsWith("/cut/");
        ex.sendResponseHeaders(status, cut || path.startsWith("/stream/") ? 0 : body.length);
        if (cut) { // the server closes the connection, with no end to the chunked body
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("connection dropped");
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // The whole header must match exactly, so a scheme written as "basic" or with extra spaces
        // after it gets 401 here, although HTTP treats the auth scheme name as case-insensitive.
        return expected.equals(auth);
    }
}
