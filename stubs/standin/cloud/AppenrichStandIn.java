/*
 * Stand-in for the events and rating server (/appenrich), which can't be had here. Per app key it keeps the
 * app's config (JSON, as its owner publishes it with setConfig; an empty object until then) and answers it to
 * GET /appenrich/app/{key}/config; it stores the event points an installation PUTs to
 * /appenrich/app/{key}/{installation}/events (answered 200). Other paths are answered 404.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AppenrichStandIn {

    public static final String PATH = "/appenrich/";

    private final Map<String, String> configs = new LinkedHashMap<String, String>();
    /** The last event points each installation sent, by "key/installation". */
    private final Map<String, String> events = new LinkedHashMap<String, String>();

    public void register(CloudStandIn cloud) {
        cloud.register(PATH, this::handle);
    }

    /** Publishes an app's config. */
    public synchronized void setConfig(String appKey, String json) {
        configs.put(appKey, json);
    }

    /** The event points last sent by the installations of an app, by installation id. */
    public synchronized Map<String, String> events(String appKey) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : events.entrySet()) {
            if (entry.getKey().startsWith(appKey + "/")) {
                result.put(entry.getKey().substring(appKey.length() + 1), entry.getValue());
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        String method = exchange.getRequestMethod();
        byte[] body = CloudStandIn.readBody(exchange);
        String answer = null;
        synchronized (this) {
            if ("GET".equals(method) && parts.length == 3 && "app".equals(parts[0]) && "config".equals(parts[2])) {
                answer = configs.containsKey(parts[1]) ? configs.get(parts[1]) : "{}";
            } else if ("PUT".equals(method) && parts.length == 4 && "app".equals(parts[0]) && "events".equals(parts[3])) {
                events.put(parts[1] + "/" + parts[2], new String(body, StandardCharsets.UTF_8));
                answer = "";
            }
        }
        if (answer == null) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
        } else {
            CloudStandIn.respond(exchange, 200, "application/json", answer);
        }
    }
}
