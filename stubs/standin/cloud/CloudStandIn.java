/*
 * Stand-in for the cloud's servers, which can't be had here: one HTTP server on loopback that the tests and
 * the start run, and on which each service's stand-in (config, sign-in, vault, messages, shares, ...) registers
 * its paths. The app reaches it through its settings (system.properties and the client config point at
 * http://127.0.0.1:8089/...). Each service stores what it is sent and answers from it.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudStandIn {

    /** The port the app's settings name. */
    public static final int PORT = 8089;

    private final HttpServer server;
    private final ExecutorService executor;

    private CloudStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on loopback at the given port (0: any free port). */
    public static CloudStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return new CloudStandIn(server, executor);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL of a service path, such as "/dv/". */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Routes every request whose path starts with the given prefix to the handler. */
    public void register(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The query string's parameters, or those of a form body. */
    public static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return parameters;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0 || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }
}
