/*
 * Stand-in for the cloud's message store (MM, /mm/), which can't be had here: the backed-up SMS, MMS and call
 * logs of each user, in the JSON of the app's MM client (application/vnd.bridato.message-1.0+json, one root
 * member: {"messages": {"message": [...], "link": [...]}}, {"messagesCounts": {...}}, {"importResults": {...}},
 * {"errors": {...}}). Paths under /mm/user/{userUid}/messages:
 *   POST   (a "messages" body)           stores each message under a new id, answers "importResults"
 *   GET    ?type=&order=&since=&until=&count=  a page of messages, oldest first, with a "next" link (cursor=)
 *   GET    /counts                       the counts per type
 *   GET    /{id}                         one message
 *   DELETE ?messageId=...                 deletes those messages
 *   DELETE /purge?type=...               deletes the messages of the types
 * A request without an Authorization header is answered 401.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MmStandIn {

    public static final String PATH = "/mm/";

    public static final String CONTENT_TYPE = "application/vnd.bridato.message-1.0+json";

    /** The messages of each user, by id, in the order they were stored. */
    private final Map<String, Map<String, JSONObject>> users = new LinkedHashMap<String, Map<String, JSONObject>>();

    private int nextId = 1;

    public void register(CloudStandIn cloud) {
        cloud.register(PATH, this::handle);
    }

    /** Stores a message (the JSON the client sends, such as {"type":"sms",...}) for the user; returns its id. */
    public synchronized String store(String userUid, String messageJson) {
        try {
            return store(userUid, new JSONObject(messageJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The messages stored for the user, oldest first, as JSON text. */
    public synchronized List<String> messages(String userUid) {
        List<String> result = new ArrayList<String>();
        for (JSONObject message : messagesOf(userUid).values()) {
            result.add(message.toString());
        }
        return result;
    }

    private String store(String userUid, JSONObject message) throws JSONException {
        String id = "m" + nextId++;
        message.put("id", id);
        messagesOf(userUid).put(id, message);
        return id;
    }

    private Map<String, JSONObject> messagesOf(String userUid) {
        Map<String, JSONObject> messages = users.get(userUid);
        if (messages == null) {
            messages = new LinkedHashMap<String, JSONObject>();
            users.put(userUid, messages);
        }
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = CloudStandIn.readBody(exchange);
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            respond(exchange, 401, error(2901, "not authorized"));
            return;
        }
        if (path.length < 3 || !"user".equals(path[0]) || !"messages".equals(path[2])) {
            respond(exchange, 404, error(2904, "no such resource"));
            return;
        }
        String user = URLDecoder.decode(path[1], StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        List<String[]> query = query(exchange.getRequestURI().getRawQuery());
        try {
            synchronized (this) {
                if (path.length == 3 && "POST".equals(method)) {
                    respond(exchange, 200, importMessages(user, new JSONObject(new String(body, StandardCharsets.UTF_8))));
                } else if (path.length == 3 && "GET".equals(method)) {
                    respond(exchange, 200, page(exchange, user, query));
                } else if (path.length == 3 && "DELETE".equals(method)) {
                    for (String id : values(query, "messageId")) {
                        messagesOf(user).remove(id);
                    }
                    respond(exchange, 204, null);
                } else if (path.length == 4 && "counts".equals(path[3]) && "GET".equals(method)) {
                    respond(exchange, 200, counts(user));
                } else if (path.length == 4 && "purge".equals(path[3]) && "DELETE".equals(method)) {
                    List<String> types = values(query, "type");
                    messagesOf(user).values().removeIf(m -> types.isEmpty() || containsIgnoreCase(types, m.optString("type")));
                    respond(exchange, 204, null);
                } else if (path.length == 4 && "GET".equals(method)) {
                    JSONObject message = messagesOf(user).get(path[3]);
                    if (message == null) {
                        respond(exchange, 404, error(2904, "no such message"));
                    } else {
                        respond(exchange, 200, new JSONObject().put("message", message).toString());
                    }
                } else {
                    respond(exchange, 405, error(2905, "method not allowed"));
                }
            }
        } catch (JSONException | ParseException e) {
            respond(exchange, 400, error(2900, e.getMessage()));
        }
    }

    private String importMessages(String user, JSONObject json) throws JSONException {
        JSONObject messages = json.optJSONObject("messages");
        JSONArray results = new JSONArray();
        for (JSONObject message : list(messages == null ? json : messages, "message")) {
            JSONObject result = new JSONObject();
            if (message.has("correlationId")) {
                result.put("correlationId", message.get("correlationId"));
            }
            if (!message.has("type")) {
                result.put("status", "failed").put("error", new JSONObject().put("code", 2900).put("message", "no type"));
            } else {
                result.put("status", "created").put("id", store(user, new JSONObject(message.toString())));
            }
            results.put(result);
        }
        return new JSONObject().put("importResults", new JSONObject().put("importResult", results)).toString();
    }

    private String page(HttpExchange exchange, String user, List<String[]> query) throws JSONException, ParseException {
        List<String> types = values(query, "type");
        Date since = date(first(query, "since"));
        Date until = date(first(query, "until"));
        String count = first(query, "count");
        int limit = count == null ? Integer.MAX_VALUE : Integer.parseInt(count);
        String cursor = first(query, "cursor");
        int start = cursor == null ? 0 : Integer.parseInt(cursor);

        List<JSONObject> matching = new ArrayList<JSONObject>();
        for (JSONObject message : messagesOf(user).values()) {
            Date time = date(message.optString("received", message.optString("sent", null)));
            if (!types.isEmpty() && !containsIgnoreCase(types, message.optString("type"))) {
                continue;
            }
            if ((since != null && (time == null || time.before(since))) || (until != null && time != null && time.after(until))) {
                continue;
            }
            matching.add(message);
        }
        matching.sort((a, b) -> Long.compare(timeOf(a), timeOf(b)));
        if ("desc".equalsIgnoreCase(first(query, "order"))) {
            java.util.Collections.reverse(matching);
        }
        JSONArray page = new JSONArray();
        int end = (int) Math.min((long) matching.size(), (long) start + limit);
        for (int i = start; i < end; i++) {
            page.put(matching.get(i));
        }
        JSONObject messages = new JSONObject().put("message", page);
        if (end < matching.size()) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String raw = exchange.getRequestURI().getRawQuery();
            String rest = raw == null ? "" : raw.replaceAll("(^|&)cursor=[^&]*", "");
            String href = "http://" + host + exchange.getRequestURI().getRawPath() + "?" + rest
                    + (rest.isEmpty() ? "" : "&") + "cursor=" + end;
            messages.put("link", new JSONArray().put(new JSONObject().put("rel", "next").put("href", href)));
        }
        return new JSONObject().put("messages", messages).toString();
    }

    private String counts(String user) throws JSONException {
        int sms = 0;
        int mms = 0;
        int call = 0;
        for (JSONObject message : messagesOf(user).values()) {
            String type = message.optString("type");
            if ("sms".equalsIgnoreCase(type)) {
                sms++;
            } else if ("mms".equalsIgnoreCase(type)) {
                mms++;
            } else if ("call".equalsIgnoreCase(type)) {
                call++;
            }
        }
        return new JSONObject().put("messagesCounts",
                new JSONObject().put("sms", sms).put("mms", mms).put("call", call).put("total", sms + mms + call)).toString();
    }

    private static long timeOf(JSONObject message) {
        try {
            Date time = date(message.optString("received", message.optString("sent", null)));
            return time == null ? 0L : time.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** The service's dates: ISO 8601, with or without milliseconds, with a zone as Z, +hh:mm or +hhmm. */
    static Date date(String text) throws ParseException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String normalized = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String pattern = normalized.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(normalized);
    }

    private static List<JSONObject> list(JSONObject parent, String name) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        Object value = parent.opt(name);
        if (value instanceof JSONObject) {
            result.add((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    private static List<String[]> query(String raw) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.add(new String[] { URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8) });
            }
        }
        return pairs;
    }

    private static List<String> values(List<String[]> query, String key) {
        List<String> values = new ArrayList<String>();
        for (String[] pair : query) {
            if (pair[0].equals(key)) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    private static String first(List<String[]> query, String key) {
        List<String> values = values(query, key);
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("errors", new JSONObject().put("error",
                    new JSONArray().put(new JSONObject().put("code", code).put("message", String.valueOf(message))))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        CloudStandIn.respond(exchange, status, CONTENT_TYPE, json);
    }
}
