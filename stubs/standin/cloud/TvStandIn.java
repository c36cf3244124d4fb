/*
 * Stand-in for the cloud's TV service (/tv/), which can't be had here: a TV shows a PIN (a test registers it
 * with showPin), the phone posts that PIN to /tv/display (form field contentToken), which opens the TV session
 * named by the PIN; the phone then PUTs the session's display state (<displayState><content><contentToken>,
 * <mimeType>) to /tv/session/{token}/display and its playback state (<playbackState><paused>) to
 * /tv/session/{token}/playback, in the TV client's XML (application/vnd.bridato.tv-1.0+xml). Each call is
 * answered 204; an unknown PIN or session 404.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class TvStandIn {

    public static final String PATH = "/tv/";

    /** What one TV session holds: the content it shows and whether it is paused. */
    public static final class Session {
        public volatile String contentToken;
        public volatile String mimeType;
        public volatile Boolean paused;
        /** Every display state sent to the session, oldest first (content tokens). */
        public final List<String> displayed = Collections.synchronizedList(new ArrayList<String>());
    }

    private final Set<String> pins = Collections.synchronizedSet(new java.util.HashSet<String>());
    private final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>());

    public void register(CloudStandIn cloud) {
        cloud.register(PATH, this::handle);
    }

    /** A TV shows this PIN, waiting for a phone to sign in with it. */
    public void showPin(String pin) {
        pins.add(pin);
    }

    /** The session a PIN opened, or null. */
    public Session session(String token) {
        return sessions.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = CloudStandIn.readBody(exchange);
        if ("POST".equals(method) && "display".equals(path)) {
            String form = new String(body, StandardCharsets.UTF_8);
            String pin = CloudStandIn.parameters(form).get("contentToken");
            if (pin == null) {
                pin = CloudStandIn.parameters(exchange.getRequestURI().getRawQuery()).get("contentToken");
            }
            if (pin == null || !pins.remove(pin)) {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                return;
            }
            sessions.put(pin, new Session());
            CloudStandIn.respond(exchange, 204, null, (byte[]) null);
            return;
        }
        String[] parts = path.split("/");
        if ("PUT".equals(method) && parts.length == 3 && "session".equals(parts[0])) {
            Session session = sessions.get(parts[1]);
            Document document = parse(body);
            if (session == null || document == null) {
                CloudStandIn.respond(exchange, session == null ? 404 : 400, null, (byte[]) null);
                return;
            }
            if ("display".equals(parts[2])) {
                session.contentToken = text(document, "contentToken");
                session.mimeType = text(document, "mimeType");
                session.displayed.add(session.contentToken);
            } else if ("playback".equals(parts[2])) {
                session.paused = Boolean.valueOf(text(document, "paused"));
            } else {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                return;
            }
            CloudStandIn.respond(exchange, 204, null, (byte[]) null);
            return;
        }
        CloudStandIn.respond(exchange, 404, null, (byte[]) null);
    }

    static Document parse(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return null;
        }
    }

    static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
