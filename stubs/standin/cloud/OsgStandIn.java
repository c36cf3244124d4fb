/*
 * Stand-in for the cloud's object store (OSG, /osg/), which can't be had here. It keeps each user's
 * objects in memory and answers the app's OSG client (com.bridato.lcc.osg) as the store does, in its
 * JSON type (application/vnd.bridato.object-1.0+json):
 *   POST   /osg/user/<uid>/objects?size=N[&checksum=C]   an object in one request (raw body)
 *                                                          -> 201 {"content":{contentToken,checksum,size,contentType}}
 *   POST   /osg/user/<uid>/objects/resumable               a resumable upload -> 201, Location: its upload URL
 *   PUT    <upload URL>  Content-Range: from-to/total       bytes at from (If-Match: the last ETag)
 *                                                          -> 200, ETag "SHA256-<hex of the bytes held>",
 *                                                             Content-Range: bytes 0-<last held>/<total>
 *   HEAD   <upload URL>                                    the same ETag and Content-Range
 *   DELETE <upload URL>                                    drops the upload
 *   POST   <upload URL>/finalize  If-Match: the checksum   -> 201 {"content":{...}}
 *   GET    /osg/user/<uid>/objects/ct/<token>              the object's bytes
 *   GET    /osg/user/<uid>/objects/ct/<token>/metadata     {"metadata":{contentToken,contentType,size,checksum,created}}
 * Requests must carry the NWB token given to the user (Authorization: NWB token="..."), else 401.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OsgStandIn {

    public static final String PREFIX = "/osg/";

    private static final String TYPE = "application/vnd.bridato.object-1.0+json";
    private static final Pattern TOKEN = Pattern.compile("token=\"(.*?)\"");

    /** A stored object. */
    public static final class StoredObject {
        public final String userUid;
        public final String contentToken;
        public final String contentType;
        public final byte[] content;
        public final String checksum;
        public final Date created = new Date();

        StoredObject(String userUid, String contentType, byte[] content) {
            this.userUid = userUid;
            this.contentToken = UUID.randomUUID().toString().replace("-", "");
            this.contentType = contentType;
            this.content = content;
            this.checksum = sha256(content);
        }
    }

    /** A resumable upload in progress. */
    private static final class Upload {
        final String userUid;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        String contentType;
        int total = -1;

        Upload(String userUid) {
            this.userUid = userUid;
        }

        String etag() {
            return "SHA256-" + sha256(received.toByteArray());
        }
    }

    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, StoredObject> objects = new LinkedHashMap<String, StoredObject>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final List<String> requests = new ArrayList<String>();
    private String base;

    public void register(CloudStandIn cloud) {
        base = cloud.url("");
        cloud.register(PREFIX, this::handle);
    }

    /** Opens a store for the user; requests must carry this token. */
    public synchronized void addUser(String userUid, String token) {
        tokens.put(userUid, token);
    }

    /** The user's stored objects, in the order they came. */
    public synchronized List<StoredObject> getObjects(String userUid) {
        List<StoredObject> list = new ArrayList<StoredObject>();
        for (StoredObject object : objects.values()) {
            if (object.userUid.equals(userUid)) {
                list.add(object);
            }
        }
        return list;
    }

    /** "METHOD path?query" of every request, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/+$", "");
        Map<String, String> query = CloudStandIn.parameters(exchange.getRequestURI().getRawQuery());
        byte[] body = CloudStandIn.readBody(exchange);
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI());
        }
        String[] segments = path.split("/");
        if (segments.length < 3 || !"user".equals(segments[0]) || !"objects".equals(segments[2])) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        String userUid = segments[1];
        if (!authorized(exchange, userUid)) {
            CloudStandIn.respond(exchange, 401, null, (byte[]) null);
            return;
        }
        String rest = path.substring(("user/" + userUid + "/objects").length());
        synchronized (this) {
            if (rest.isEmpty() && "POST".equals(method)) {
                String size = query.get("size");
                if (size != null && Integer.parseInt(size) != body.length) {
                    respondErrors(exchange, 400, "size");
                    return;
                }
                StoredObject object = store(userUid, contentType(exchange), body);
                String checksum = query.get("checksum");
                if (checksum != null && !checksum.equalsIgnoreCase(object.checksum)
                        && !checksum.equalsIgnoreCase("SHA256-" + object.checksum)) {
                    objects.remove(object.contentToken);
                    respondErrors(exchange, 412, "checksum");
                    return;
                }
                respondJson(exchange, 201, "{\"content\":" + contentJson(object) + "}");
            } else if (rest.equals("/resumable") && "POST".equals(method)) {
                String id = UUID.randomUUID().toString().replace("-", "");
                uploads.put(id, new Upload(userUid));
                exchange.getResponseHeaders().set("Location",
                        base + PREFIX + "user/" + userUid + "/objects/resumable/" + id);
                CloudStandIn.respond(exchange, 201, TYPE, (byte[]) null);
            } else if (rest.startsWith("/resumable/")) {
                String[] parts = rest.substring("/resumable/".length()).split("/");
                Upload upload = uploads.get(parts[0]);
                if (upload == null || !upload.userUid.equals(userUid)) {
                    CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                } else if (parts.length == 1) {
                    resumable(exchange, method, parts[0], upload, body);
                } else if (parts.length == 2 && parts[1].equals("finalize") && "POST".equals(method)) {
                    finalizeUpload(exchange, parts[0], upload);
                } else {
                    CloudStandIn.respond(exchange, 405, null, (byte[]) null);
                }
            } else if (rest.startsWith("/ct/") && "GET".equals(method)) {
                String[] parts = rest.substring("/ct/".length()).split("/");
                StoredObject object = objects.get(parts[0]);
                if (object == null || !object.userUid.equals(userUid)) {
                    CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                } else if (parts.length == 1) {
                    CloudStandIn.respond(exchange, 200, object.contentType, object.content);
                } else if (parts.length == 2 && parts[1].equals("metadata")) {
                    respondJson(exchange, 200, "{\"metadata\":{\"contentToken\":" + quote(object.contentToken)
                            + ",\"contentType\":" + quote(object.contentType) + ",\"size\":" + object.content.length
                            + ",\"checksum\":" + quote(object.checksum) + ",\"created\":" + quote(date(object.created))
                            + "}}");
                } else {
                    CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                }
            } else {
                CloudStandIn.respond(exchange, 405, null, (byte[]) null);
            }
        }
    }

    private void resumable(HttpExchange exchange, String method, String id, Upload upload, byte[] body)
            throws IOException {
        if ("DELETE".equals(method)) {
            uploads.remove(id);
            CloudStandIn.respond(exchange, 204, null, (byte[]) null);
        } else if ("HEAD".equals(method)) {
            rangeHeaders(exchange, upload);
            CloudStandIn.respond(exchange, 200, TYPE, (byte[]) null);
        } else if ("PUT".equals(method)) {
            // Content-Range: from-to/total, "to" not included
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            Matcher m = range == null ? null : Pattern.compile("(?:bytes )?(\\d+)-(\\d+)/(\\d+)").matcher(range);
            if (m == null || !m.matches()) {
                respondErrors(exchange, 400, "Content-Range");
                return;
            }
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            if (upload.received.size() > 0 && (ifMatch == null || !ifMatch.equalsIgnoreCase(upload.etag()))) {
                respondErrors(exchange, 412, "If-Match");
                return;
            }
            int from = Integer.parseInt(m.group(1));
            if (from != upload.received.size()) {
                // Not where the upload stands: the answer tells the client where it does.
                rangeHeaders(exchange, upload);
                CloudStandIn.respond(exchange, 200, TYPE, (byte[]) null);
                return;
            }
            upload.total = Integer.parseInt(m.group(3));
            if (upload.contentType == null) {
                upload.contentType = contentType(exchange);
            }
            upload.received.write(body, 0, Math.min(body.length, upload.total - from));
            rangeHeaders(exchange, upload);
            CloudStandIn.respond(exchange, 200, TYPE, (byte[]) null);
        } else {
            CloudStandIn.respond(exchange, 405, null, (byte[]) null);
        }
    }

    private void finalizeUpload(HttpExchange exchange, String id, Upload upload) throws IOException {
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (upload.received.size() != upload.total) {
            respondErrors(exchange, 409, "incomplete");
        } else if (ifMatch == null || !ifMatch.equalsIgnoreCase(upload.etag())) {
            respondErrors(exchange, 412, "If-Match");
        } else {
            uploads.remove(id);
            StoredObject object = store(upload.userUid, upload.contentType, upload.received.toByteArray());
            respondJson(exchange, 201, "{\"content\":" + contentJson(object) + "}");
        }
    }

    private StoredObject store(String userUid, String contentType, byte[] content) {
        StoredObject object = new StoredObject(userUid, contentType, content);
        objects.put(object.contentToken, object);
        return object;
    }

    private static void rangeHeaders(HttpExchange exchange, Upload upload) {
        exchange.getResponseHeaders().set("ETag", upload.etag());
        exchange.getResponseHeaders().set("Content-Range",
                "bytes 0-" + (upload.received.size() - 1) + "/" + Math.max(upload.total, 0));
    }

    private static String contentType(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "application/octet-stream" : type;
    }

    private synchronized boolean authorized(HttpExchange exchange, String userUid) {
        String token = tokens.get(userUid);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = authorization == null ? null : TOKEN.matcher(authorization);
        return token != null && matcher != null && matcher.find() && token.equals(matcher.group(1));
    }

    private static String contentJson(StoredObject object) {
        return "{\"contentToken\":" + quote(object.contentToken) + ",\"checksum\":" + quote(object.checksum)
                + ",\"size\":" + object.content.length + ",\"contentType\":" + quote(object.contentType) + "}";
    }

    private static void respondErrors(HttpExchange exchange, int status, String what) throws IOException {
        respondJson(exchange, status, "{\"errors\":{\"error\":[{\"code\":\"" + status + "\",\"message\":"
                + quote(what) + "}]}}");
    }

    private static void respondJson(HttpExchange exchange, int status, String json) throws IOException {
        CloudStandIn.respond(exchange, status, TYPE, json);
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
