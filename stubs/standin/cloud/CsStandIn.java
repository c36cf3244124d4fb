/*
 * Stand-in for the cloud's share service (CS, /cs/), which can't be had here: shares with their members,
 * resources, notifications and invitations, in the XML of the app's CS client (com.bridato.lcc.cs:
 * application/vnd.bridato.cloud.share-1.0+xml, namespace http://cloud.share.example/ns/1.0; root elements
 * share, shares, members, resources, count, shareAuth, errors). Paths under /cs/:
 *   POST   user/{userUid}/shares                 creates the posted <share> (201, the share with its uids; a public
 *                                                one with its link)
 *   DELETE user/{userUid}/shares/{shareUid}      deletes an own share
 *   GET    shares?direction=outbound|inbound&since=&until=&limit=   the caller's shares, newest first
 *   GET    shares/count?direction=               their number
 *   GET    shares/{shareUid or contentToken}     one share
 *   POST   shares/{uid}/members (<members>)  DELETE ...?member=uid     add, remove members
 *   POST   shares/{uid}/resources (<resources>)  DELETE ...?resource=uid  add, remove resources
 *   GET    shares/{uid}/resources?type=&subType=&cursor=&count=         a page of those resources, links with cursor=
 *   POST   shares/{uid}/notifications (<notification>), leave, view, accept, decline
 *   PUT    shares/{uid}/visibility?visibility=
 *   POST   auth?deviceId={shareUid}, auth/refresh?session={shareUid}     a share token (<shareAuth>)
 *   GET    invite/{key}/share, POST invite/{key}/pin/send, invite/{key}/pin/verify?pin=
 * The caller is the user its token (NWB token="...") belongs to: a share token this stand-in gave out, a
 * token seen on a user/{userUid} path, or one the test's resolver (setUserOfToken) knows. Errors come as
 * <errors> with the service's codes: 4041 share not found, 4042 not a member, 4043 resource not found.
 * A file resource (sent with its contentUri, dv-file://{owner}:{repository}/{path}) has that uri as its location
 * and links to the vault: rel "dv" (the vault's share files, {href}/file?uri= and {href}/file/content?uri=, read with
 * a share token: locations(token)) and rel "thumbnail" ({href}/thumbnail/{contentToken}).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CsStandIn {

    public static final String PATH = "/cs/";

    public static final String CONTENT_TYPE = "application/vnd.bridato.cloud.share-1.0+xml";

    public static final String NAMESPACE = "http://cloud.share.example/ns/1.0";

    private static final Pattern TOKEN = Pattern.compile("token=\"([^\"]*)\"");

    /** A stored share: its simple fields as sent (and those given here), its members and resources. */
    public static final class StoredShare {
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final List<Map<String, String>> members = new ArrayList<Map<String, String>>();
        public final List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
        public final List<String> notifications = new ArrayList<String>();
        public String owner;
        public long created;
        public long modified;

        public String uid() {
            return fields.get("uid");
        }
    }

    private final Map<String, StoredShare> shares = new LinkedHashMap<String, StoredShare>();
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    /** Share tokens given out: token -> {user, share uid}. */
    private final Map<String, String[]> shareTokens = new LinkedHashMap<String, String[]>();
    private final Map<String, String> pins = new LinkedHashMap<String, String>();
    private Function<String, String> userOfToken = token -> null;
    private String vaultUrl;
    private int next = 1;
    private long clock = System.currentTimeMillis() / 1000L * 1000L;
    private String url = PATH;

    public void register(CloudStandIn cloud) {
        vaultUrl = cloud.url(VaultStandIn.PREFIX);
        cloud.register(PATH, this::handle);
        url = cloud.url(PATH);
    }

    /** The locations of the files in the share a share token was given for; null for no share token. */
    public synchronized List<String> locations(String shareToken) {
        String[] given = shareTokens.get(shareToken);
        StoredShare share = given == null ? null : shares.get(given[1]);
        if (share == null) {
            return null;
        }
        List<String> locations = new ArrayList<String>();
        for (Map<String, String> resource : share.resources) {
            if (resource.get("location") != null) {
                locations.add(resource.get("location"));
            }
        }
        return locations;
    }

    /** Who a user token (as sent in the Authorization header) belongs to, when no request told it. */
    /** Told of each share made (the contacts gateway then lets its members read its contacts and groups). */
    public interface ShareListener {
        void made(String ownerUid, String shareUid, String contentToken);
    }

    private ShareListener shareListener = (ownerUid, shareUid, contentToken) -> { };

    public synchronized void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    public synchronized void setUserOfToken(Function<String, String> resolver) {
        userOfToken = resolver;
    }

    /** The shares stored, oldest first. */
    public synchronized List<StoredShare> shares() {
        return new ArrayList<StoredShare>(shares.values());
    }

    /** Stores a share that another user created (a <share> element in the client's XML); returns its uid. */
    public synchronized String create(String ownerUid, String shareXml) {
        Document document = TvStandIn.parse(shareXml.getBytes(StandardCharsets.UTF_8));
        if (document == null) {
            throw new IllegalArgumentException("not XML: " + shareXml);
        }
        return createShare(ownerUid, document.getDocumentElement()).uid();
    }

    /** The PIN last sent for an invitation. */
    public synchronized String pin(String inviteKey) {
        return pins.get(inviteKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = CloudStandIn.readBody(exchange);
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        }
        List<String[]> query = query(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            query.addAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        String token = token(exchange.getRequestHeaders().getFirst("Authorization"));
        synchronized (this) {
            Answer answer;
            if (token == null) {
                answer = error(401, 4010, "no token");
            } else {
                if (path.length >= 2 && "user".equals(path[0]) && !shareTokens.containsKey(token)) {
                    tokens.put(token, path[1]);
                }
                answer = route(method, path, query, body, token);
            }
            CloudStandIn.respond(exchange, answer.status, answer.xml == null ? null : CONTENT_TYPE, answer.xml);
        }
    }

    private Answer route(String method, String[] path, List<String[]> query, byte[] body, String token) {
        String user = userOf(token);
        if (user == null) {
            return error(401, 4010, "unknown token");
        }
        String first = path[0];
        if ("user".equals(first) && path.length == 3 && "shares".equals(path[2]) && "POST".equals(method)) {
            Element share = root(body, "share");
            if (share == null) {
                return error(400, 4000, "no share");
            }
            return new Answer(201, shareXml(createShare(path[1], share), true));
        }
        if ("user".equals(first) && path.length == 4 && "shares".equals(path[2]) && "DELETE".equals(method)) {
            StoredShare share = shares.get(path[3]);
            if (share == null) {
                return error(404, 4041, "share not found");
            }
            if (!share.owner.equals(path[1])) {
                return error(403, 4030, "not the owner");
            }
            shares.remove(path[3]);
            return new Answer(204, null);
        }
        if ("auth".equals(first) && "POST".equals(method)) {
            String shareUid = path.length == 2 && "refresh".equals(path[1]) ? first(query, "session") : first(query, "deviceId");
            StoredShare share = shareUid == null ? null : find(shareUid);
            if (share == null) {
                return error(404, 4041, "share not found");
            }
            if (!canSee(share, user)) {
                return error(403, 4042, "not a member");
            }
            String shareToken = "st" + next++;
            shareTokens.put(shareToken, new String[] { user, share.uid() });
            return new Answer(200, "<shareAuth xmlns=\"" + NAMESPACE + "\"><token>" + shareToken + "</token></shareAuth>");
        }
        if ("invite".equals(first) && path.length >= 3) {
            return invite(method, path, query, user);
        }
        if (!"shares".equals(first)) {
            return error(404, 4040, "no such resource");
        }
        if (path.length == 1 && "GET".equals(method)) {
            return new Answer(200, list(user, query));
        }
        if (path.length == 2 && "count".equals(path[1]) && "GET".equals(method)) {
            int count = select(user, first(query, "direction"), null, null).size();
            return new Answer(200, "<count xmlns=\"" + NAMESPACE + "\"><value>" + count + "</value></count>");
        }
        StoredShare share = path.length >= 2 ? find(path[1]) : null;
        if (share == null) {
            return error(404, 4041, "share not found");
        }
        if (!canSee(share, user)) {
            return error(404, 4042, "not a member");
        }
        boolean owner = share.owner.equals(user);
        String action = path.length > 2 ? path[2] : "";
        if (path.length == 2 && "GET".equals(method)) {
            return new Answer(200, shareXml(share, true));
        }
        if ("members".equals(action) && owner && "POST".equals(method)) {
            Element members = root(body, "members");
            StringBuilder xml = new StringBuilder("<members xmlns=\"" + NAMESPACE + "\">");
            for (Element member : children(members, "member")) {
                xml.append(element("member", addMember(share, member)));
            }
            touch(share);
            return new Answer(200, xml.append("</members>").toString());
        }
        if ("members".equals(action) && owner && "DELETE".equals(method)) {
            List<String> uids = values(query, "member");
            share.members.removeIf(m -> uids.contains(m.get("uid")));
            touch(share);
            return new Answer(204, null);
        }
        if ("resources".equals(action) && owner && "POST".equals(method)) {
            StringBuilder xml = new StringBuilder("<resources xmlns=\"" + NAMESPACE + "\">");
            for (Element resource : children(root(body, "resources"), "resource")) {
                xml.append(resource("resource", addResource(share, resource)));
            }
            touch(share);
            return new Answer(200, xml.append("</resources>").toString());
        }
        if ("resources".equals(action) && owner && "DELETE".equals(method)) {
            List<String> uids = values(query, "resource");
            for (String uid : uids) {
                if (!share.resources.removeIf(r -> uid.equals(r.get("uid")))) {
                    return error(404, 4043, "resource not found");
                }
            }
            touch(share);
            return new Answer(204, null);
        }
        if ("resources".equals(action) && "GET".equals(method)) {
            return new Answer(200, resourcesPage(share, query));
        }
        if ("notifications".equals(action) && owner && "POST".equals(method)) {
            Element notification = root(body, "notification");
            if (notification == null) {
                return error(400, 4000, "no notification");
            }
            share.notifications.add(notification.getTextContent());
            return new Answer(204, null);
        }
        if ("visibility".equals(action) && owner && "PUT".equals(method)) {
            share.fields.put("visibility", first(query, "visibility"));
            touch(share);
            return new Answer(204, null);
        }
        Map<String, String> member = memberOf(share, user);
        if (member != null && "POST".equals(method)) {
            if ("leave".equals(action)) {
                share.members.remove(member);
                return new Answer(204, null);
            } else if ("view".equals(action)) {
                member.put("viewedSinceShareLastModified", "true");
                return new Answer(204, null);
            } else if ("accept".equals(action) || "decline".equals(action)) {
                member.put("membershipStatus", "accept".equals(action) ? "accepted" : "declined");
                return new Answer(204, null);
            }
        }
        return owner || member != null ? error(403, 4030, "not allowed") : error(404, 4042, "not a member");
    }

    private Answer invite(String method, String[] path, List<String[]> query, String user) {
        String key = path[1];
        StoredShare share = null;
        for (StoredShare candidate : shares.values()) {
            if (key.equals(candidate.fields.get("publicInviteKey")) || memberByInviteKey(candidate, key) != null) {
                share = candidate;
            }
        }
        if (share == null) {
            return error(404, 4041, "share not found");
        }
        if ("share".equals(path[2]) && "GET".equals(method)) {
            return new Answer(200, shareXml(share, true));
        }
        if ("pin".equals(path[2]) && path.length == 4 && "POST".equals(method)) {
            if ("send".equals(path[3])) {
                pins.put(key, String.format(Locale.US, "%04d", (next++ * 7919) % 10000));
                return new Answer(204, null);
            }
            if ("verify".equals(path[3])) {
                String pin = pins.get(key);
                if (pin == null || !pin.equals(first(query, "pin"))) {
                    return error(403, 4031, "wrong pin");
                }
                Map<String, String> member = memberByInviteKey(share, key);
                if (member != null) {
                    member.put("userUid", user);
                }
                String shareToken = "st" + next++;
                shareTokens.put(shareToken, new String[] { user, share.uid() });
                return new Answer(200, "<shareAuth xmlns=\"" + NAMESPACE + "\"><token>" + shareToken + "</token></shareAuth>");
            }
        }
        return error(404, 4040, "no such resource");
    }

    private StoredShare createShare(String ownerUid, Element element) {
        StoredShare share = new StoredShare();
        share.owner = ownerUid;
        for (Element child : children(element, null)) {
            if (!"member".equals(child.getLocalName()) && !"resource".equals(child.getLocalName())
                    && simple(child)) {
                share.fields.put(child.getLocalName(), child.getTextContent());
            }
        }
        String uid = "s" + next++;
        share.fields.put("uid", uid);
        share.fields.put("contentToken", "ct-" + uid);
        if ("public".equals(share.fields.get("visibility"))) {
            share.fields.put("publicInviteKey", "pk-" + uid);
        }
        share.created = tick();
        share.modified = share.created;
        for (Element member : children(element, "member")) {
            addMember(share, member);
        }
        for (Element resource : children(element, "resource")) {
            addResource(share, resource);
        }
        shares.put(uid, share);
        shareListener.made(ownerUid, share.uid(), share.fields.get("contentToken"));
        return share;
    }

    private Map<String, String> addMember(StoredShare share, Element element) {
        Map<String, String> member = fields(element);
        String uid = "mb" + next++;
        member.put("uid", uid);
        member.put("inviteKey", "ik-" + uid);
        if (!member.containsKey("membershipStatus")) {
            member.put("membershipStatus", "invited");
        }
        share.members.add(member);
        return member;
    }

    private Map<String, String> addResource(StoredShare share, Element element) {
        Map<String, String> resource = fields(element);
        String uid = "r" + next++;
        resource.put("uid", uid);
        // An item sent by its URI (a contact, a group) is known by that id.
        resource.put("resourceId", resource.containsKey("itemUri") ? resource.get("itemUri") : uid);
        resource.put("lastModifiedDate", date(tick()));
        if (resource.containsKey("contentUri")) {
            resource.put("location", resource.get("contentUri"));
        }
        share.resources.add(resource);
        return resource;
    }

    private String list(String user, List<String[]> query) {
        String direction = first(query, "direction");
        List<StoredShare> selected = select(user, direction, date(first(query, "since")), date(first(query, "until")));
        String limit = first(query, "limit");
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        StringBuilder xml = new StringBuilder("<shares xmlns=\"" + NAMESPACE + "\">");
        for (int i = 0; i < selected.size() && i < max; i++) {
            xml.append(shareXml(selected.get(i), false));
        }
        return xml.append("</shares>").toString();
    }

    /** The caller's shares of a direction (outbound: own, inbound: as a member), newest first. */
    private List<StoredShare> select(String user, String direction, Long since, Long until) {
        List<StoredShare> selected = new ArrayList<StoredShare>();
        for (StoredShare share : shares.values()) {
            boolean own = share.owner.equals(user);
            boolean wanted = "inbound".equals(direction) ? !own && memberOf(share, user) != null
                    : "outbound".equals(direction) ? own : canSee(share, user);
            if (wanted && (since == null || share.modified >= since) && (until == null || share.modified <= until)) {
                selected.add(share);
            }
        }
        selected.sort((a, b) -> Long.compare(b.modified, a.modified));
        return selected;
    }

    /** A page of the share's resources of the type and sub type asked; the cursor is where a page starts. */
    private String resourcesPage(StoredShare share, List<String[]> query) {
        List<Map<String, String>> resources = new ArrayList<Map<String, String>>();
        for (Map<String, String> resource : share.resources) {
            if (matches(resource, query, "type") && matches(resource, query, "subType")) {
                resources.add(resource);
            }
        }
        String countText = first(query, "count");
        int count = countText == null ? Integer.MAX_VALUE : Integer.parseInt(countText);
        String cursor = first(query, "cursor");
        int start = cursor == null ? 0 : Integer.parseInt(cursor);
        int end = (int) Math.min((long) resources.size(), (long) start + count);
        StringBuilder xml = new StringBuilder("<resources xmlns=\"" + NAMESPACE + "\">");
        for (int i = start; i < end; i++) {
            xml.append(resource("resource", resources.get(i)));
        }
        String base = "shares/" + share.uid() + "/resources?cursor=";
        if (end < resources.size()) {
            xml.append(link("next", base + end));
        }
        if (start > 0) {
            xml.append(link("previous", base + Math.max(0, start - count)));
        }
        return xml.append("</resources>").toString();
    }

    private static boolean matches(Map<String, String> resource, List<String[]> query, String field) {
        String wanted = first(query, field);
        return wanted == null || wanted.isEmpty() || wanted.equals(resource.get(field));
    }

    private String shareXml(StoredShare share, boolean withResources) {
        StringBuilder xml = new StringBuilder("<share xmlns=\"" + NAMESPACE + "\">");
        for (Map.Entry<String, String> field : share.fields.entrySet()) {
            xml.append(text(field.getKey(), field.getValue()));
        }
        xml.append(text("creationDate", date(share.created)));
        // every share has its expiresIn; one made without an expiry is given 0
        xml.append(share.fields.containsKey("expiresIn") ? "" : text("expiresIn", "0"));
        xml.append(text("lastModifiedDate", date(share.modified)));
        xml.append(text("inboundLastModifiedDate", date(share.modified)));
        xml.append(text("totalMemberCount", String.valueOf(share.members.size())));
        xml.append(text("totalResourceCount", String.valueOf(share.resources.size())));
        xml.append("<owner>").append(text("uid", share.owner)).append("</owner>");
        for (Map<String, String> member : share.members) {
            xml.append(element("member", member));
        }
        if (withResources) {
            for (Map<String, String> resource : share.resources) {
                xml.append(resource("resource", resource));
            }
        }
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<String, List<Map<String, String>>>();
        for (Map<String, String> resource : share.resources) {
            groups.computeIfAbsent(resource.get("type") + "/" + resource.get("subType"), k -> new ArrayList<Map<String, String>>())
                    .add(resource);
        }
        for (List<Map<String, String>> group : groups.values()) {
            Map<String, String> sample = group.get(0);
            xml.append("<resourceSummaryGroup>").append(text("type", sample.get("type")))
                    .append(text("subType", sample.get("subType"))).append(text("count", String.valueOf(group.size())))
                    .append(resource("sample", sample)).append("</resourceSummaryGroup>");
        }
        if (share.fields.containsKey("publicInviteKey")) {
            // a public share's link: its invitation, which anyone can open
            xml.append(link("public", url + "invite/" + share.fields.get("publicInviteKey") + "/share"));
        }
        return xml.append("</share>").toString();
    }

    private String userOf(String token) {
        String[] shareToken = shareTokens.get(token);
        if (shareToken != null) {
            return shareToken[0];
        }
        String user = tokens.get(token);
        return user != null ? user : userOfToken.apply(token);
    }

    private StoredShare find(String uidOrContentToken) {
        StoredShare share = shares.get(uidOrContentToken);
        if (share == null) {
            for (StoredShare candidate : shares.values()) {
                if (uidOrContentToken.equals(candidate.fields.get("contentToken"))) {
                    share = candidate;
                }
            }
        }
        return share;
    }

    private boolean canSee(StoredShare share, String user) {
        return share.owner.equals(user) || memberOf(share, user) != null || "public".equals(share.fields.get("visibility"));
    }

    private static Map<String, String> memberOf(StoredShare share, String user) {
        for (Map<String, String> member : share.members) {
            if (user.equals(member.get("userUid"))) {
                return member;
            }
        }
        return null;
    }

    private static Map<String, String> memberByInviteKey(StoredShare share, String key) {
        for (Map<String, String> member : share.members) {
            if (key.equals(member.get("inviteKey"))) {
                return member;
            }
        }
        return null;
    }

    private void touch(StoredShare share) {
        share.modified = tick();
    }

    /** The stand-in's clock: the time now, at least a second after the last change. */
    private long tick() {
        clock = Math.max(clock + 1000L, System.currentTimeMillis() / 1000L * 1000L);
        return clock;
    }

    private static String token(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher matcher = TOKEN.matcher(authorization);
        return matcher.find() ? matcher.group(1) : authorization;
    }

    private static Element root(byte[] body, String name) {
        Document document = TvStandIn.parse(body);
        return document != null && name.equals(document.getDocumentElement().getLocalName()) ? document.getDocumentElement() : null;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static boolean simple(Element element) {
        return children(element, null).isEmpty();
    }

    private static Map<String, String> fields(Element element) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Element child : children(element, null)) {
            if (simple(child)) {
                fields.put(child.getLocalName(), child.getTextContent());
            }
        }
        return fields;
    }

    private static String element(String name, Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append(text(field.getKey(), field.getValue()));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    /** A resource with its fields; a file's with its links to the vault. */
    private String resource(String name, Map<String, String> resource) {
        String xml = element(name, resource);
        if (resource.get("location") == null) {
            return xml;
        }
        return xml.substring(0, xml.length() - name.length() - 3) + link("dv", vaultUrl + "share")
                + link("thumbnail", vaultUrl.substring(0, vaultUrl.length() - 1)) + "</" + name + ">";
    }

    private static String link(String rel, String href) {
        return "<link>" + text("rel", rel) + text("href", href) + "</link>";
    }

    private static String text(String name, String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A date of a query: yyyy-MM-dd'T'HH:mm:ssZ, as the client sends it. */
    private static Long date(String text) {
        if (text == null) {
            return null;
        }
        try {
            return MmStandIn.date(text).getTime();
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static List<String[]> query(String raw) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                pairs.add(new String[] { URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8) });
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

    private static Answer error(int status, int code, String message) {
        return new Answer(status, "<errors xmlns=\"" + NAMESPACE + "\"><error>" + text("code", String.valueOf(code))
                + text("message", message) + "</error></errors>");
    }

    private static final class Answer {
        final int status;
        final String xml;

        Answer(int status, String xml) {
            this.status = status;
            this.xml = xml;
        }
    }
}
