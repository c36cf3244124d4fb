/*
 * Stand-in for the cloud's contacts web-service gateway (/wsg on the cloud stand-in), in the XML the
 * engine's WSG tasks send and its parsers read (com.torsavio.android.wsgTasks, .xml.handler):
 * sign-in tokens (for the user and password a test registers), account summary (with the media cloud's
 * usage, plan size and dates when asked), account merges (links), account creation and
 * changes (email, plan), device endpoints, push registration, account properties, the address book
 * (the contacts the SyncML stand-in holds, as WSG contacts), groups and their members, contact edits
 * (favourites), shared contacts and groups (for the shares the share service makes or a test registers), profile, buddies and
 * user events. It keeps what it is sent in memory and answers from it. Plans are a small catalogue
 * of its own; a change to a paid plan is refused (payment required) unless a test allows it.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

public final class WsgStandIn implements HttpHandler {

    private static final String XML = "application/xml";
    private static final Pattern PATH = Pattern.compile("/wsg/public/nab/v\\d+/(.*)");

    /** The plans: code, name, quota in MB, charge, charge frequency; the first is the default. */
    private static final String[][] PLANS = {
            { "CLOUD_5GB", "5 GB", "5120", "0.00", "monthly" },
            { "CLOUD_25GB", "25 GB", "25600", "2.99", "monthly" },
            { "CLOUD_100GB", "100 GB", "102400", "9.99", "monthly" } };

    /** One request as it arrived: method, path with query, headers asked for by tests, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        public final String authorization;

        Request(String method, String path, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    /** A user of the cloud: sign-in, tokens, account, endpoints, groups, profile. */
    public static final class User {
        public final String name;
        final String password;
        String nabToken;
        String dvToken;
        String refreshToken;
        public final String lcid;
        public final String nabUserId;
        public boolean account;
        public String email;
        public String featureCode;
        public boolean paid;
        public int alertLevel;
        public final Map<String, Map<String, String>> endpoints = new LinkedHashMap<String, Map<String, String>>();
        public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
        public final Map<String, String> prefs = new LinkedHashMap<String, String>();
        public String profile;
        public final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        public final Set<String> favourites = new LinkedHashSet<String>();
        public String pushId;
        String groupsModified;
        /** The cloud storage the user takes, in bytes; the account's dates are kept as they happen. */
        public long dvUsage;
        final long created = System.currentTimeMillis();
        long lastAccess = created;

        User(String name, String password) {
            this.name = name;
            this.password = password;
            this.lcid = "lcid-" + name;
            this.nabUserId = "nab-" + name;
        }
    }

    /** A group of an address book: its contacts by server id. */
    public static final class Group {
        public final String id;
        public final String name;
        public final String type;
        public int version = 1;
        public final Set<String> members = new LinkedHashSet<String>();

        Group(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    private static final class Share {
        final String owner;
        final String token;

        Share(String owner, String token) {
            this.owner = owner;
            this.token = token;
        }
    }

    private final SyncMlStandIn contacts;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Share> shares = new HashMap<String, Share>();
    private final List<Request> requests = new ArrayList<Request>();
    /** Accounts merged: the number kept, the other account's user id, the cloud type deactivated. */
    private final List<String[]> links = new ArrayList<String[]>();
    private String baseUrl = "";
    private int lastGroupId;

    /** The gateway over the address books the SyncML stand-in keeps (and checks its tokens). */
    public WsgStandIn(SyncMlStandIn contacts) {
        this.contacts = contacts;
        contacts.setCredentials(new SyncMlStandIn.Credentials() {
            @Override
            public boolean accept(String user, String token) {
                return user(user, token) != null;
            }
        });
    }

    public void register(CloudStandIn cloud) {
        baseUrl = cloud.url("");
        cloud.register("/wsg", this);
    }

    /** Registers a user who can sign in with the password; the account is made by the app. */
    public synchronized User addUser(String name, String password) {
        User user = new User(name, password);
        users.put(name, user);
        return user;
    }

    public synchronized User user(String name) {
        return users.get(name);
    }

    /** The lcid of the user the gateway gave this vault token to, or null: the cloud's other services know it. */
    public synchronized String lcidOfToken(String token) {
        for (User user : users.values()) {
            if (token != null && token.equals(user.dvToken)) {
                return user.lcid;
            }
        }
        return null;
    }

    /** A group of the user's address book with these contacts (by guid), as the user's phone would make it. */
    public synchronized Group addGroup(String name, String groupName, String... members) {
        Group group = new Group("grp-" + (++lastGroupId), groupName, "mobile");
        group.members.addAll(java.util.Arrays.asList(members));
        users.get(name).groups.put(group.id, group);
        touchGroups(users.get(name));
        return group;
    }

    /** Registers a share of the owner's address book, as the sharing service would make it. */
    public synchronized void addShare(String owner, String shareUid, String shareToken) {
        shares.put(shareUid, new Share(owner, shareToken));
    }

    /**
     * A share the cloud's share service made for this owner (by lcid): a member opens it by the id the
     * share service lists it under, its uid or its content token, given as both the share and its token.
     */
    public synchronized void shareMade(String ownerLcid, String shareUid, String contentToken) {
        for (User user : users.values()) {
            if (user.lcid.equals(ownerLcid)) {
                addShare(user.name, shareUid, shareUid);
                addShare(user.name, contentToken, contentToken);
            }
        }
    }

    public synchronized List<String[]> links() {
        return new ArrayList<String[]>(links);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().toString();
        Request request = new Request(method, uri, body, exchange.getRequestHeaders().getFirst("Authorization"));
        Answer answer;
        synchronized (this) {
            requests.add(request);
            try {
                answer = answer(request, exchange);
            } catch (Exception e) {
                answer = new Answer(400, status(4400, String.valueOf(e)));
            }
        }
        byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
        if (answer.status == 200 && "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(out);
            gzip.close();
            out = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        CloudStandIn.respond(exchange, answer.status, XML, out);
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer ok(String body) {
        return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private static Answer error(int http, int code, String message) {
        return new Answer(http, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>" + status(code, message) + "</error>");
    }

    private static String status(int code, String message) {
        return "<status><code>" + code + "</code><msg>" + escape(message) + "</msg></status>";
    }

    private static final String OK = status(4000, "Success");

    private Answer answer(Request request, HttpExchange exchange) throws Exception {
        String path = request.path;
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        Map<String, String> parameters = CloudStandIn.parameters(query);
        Matcher matcher = PATH.matcher(path);
        if (!matcher.matches()) {
            return error(404, 4404, "not found");
        }
        String[] parts = matcher.group(1).split("/");
        String method = request.method;

        if (parts[0].equals("extshares") && parts.length == 4) {
            return sharedResource(request, parts[1], parts[2], parts[3]);
        }
        if (parts[0].equals("account") && parts.length == 1 && method.equals("POST")) {
            return addAccount(request);
        }
        if (parts[0].equals("linkaccounts")) {
            Document document = parse(request.body);
            String[] link = { text(first(document, "mdn")), text(first(document, "vztUserId")),
                    text(first(document, "deactivate_cloud_type")) };
            if (users.get(link[0]) == null || users.get(link[1]) == null) {
                return error(404, 4404, "no such account");
            }
            links.add(link);
            return ok("<link-accounts-response><token>" + escape(link[2]) + "</token><label>" + escape(link[0])
                    + "</label>" + OK + "</link-accounts-response>");
        }
        if (parts.length >= 3 && parts[1].equals("account") && parts[2].equals("tokens")) {
            return tokens(parts[0], request);
        }
        User user = authorized(parts[0], request.authorization);
        if (user == null) {
            return error(401, 4401, "unauthorized");
        }
        String resource = parts.length > 1 ? parts[1] : "";
        if (resource.equals("account")) {
            if (parts.length > 2 && parts[2].equals("properties")) {
                return ok("<get-account-properties-response userid=\"" + user.name + "\" lcid=\"" + user.lcid + "\">"
                        + "<property name=\"alerts\"><attribute name=\"code\" value=\"" + user.alertLevel + "\"/>"
                        + "</property></get-account-properties-response>");
            }
            return method.equals("PUT") ? modifyAccount(user, request) : accountSummary(user,
                    "true".equals(exchange.getRequestHeaders().getFirst("X-SNCR-DVINFO")));
        }
        if (resource.equals("endpoints")) {
            return endpoints(user, method, parts, parameters, request);
        }
        if (resource.equals("notify")) {
            Element password = first(parse(request.body), "password");
            user.pushId = password != null ? password.getAttribute("id") : null;
            return ok("<notify-response>" + OK + "</notify-response>");
        }
        if (resource.equals("alerts")) {
            return ok("<alerts-response>" + OK + "</alerts-response>");
        }
        if (resource.equals("ab")) {
            if (parts.length == 2) {
                return addressBook(user, parameters);
            }
            if (parts[2].equals("groups")) {
                return groups(user, method, request);
            }
            if (parts[2].equals("contacts")) {
                return modifyContacts(user, request);
            }
        }
        if (resource.equals("events")) {
            return events(user, method, request);
        }
        if (resource.equals("prefs")) {
            if (method.equals("PUT")) {
                for (Element attribute : all(parse(request.body), "attribute")) {
                    user.prefs.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
                }
                return ok("<prefs-response>" + OK + "</prefs-response>");
            }
            StringBuilder prefs = new StringBuilder("<prefs-response>");
            for (Map.Entry<String, String> pref : user.prefs.entrySet()) {
                prefs.append("<attribute name=\"").append(escape(pref.getKey())).append("\" value=\"")
                        .append(escape(pref.getValue())).append("\"/>");
            }
            return ok(prefs.append(OK).append("</prefs-response>").toString());
        }
        if (resource.equals("profile")) {
            if (method.equals("PUT")) {
                user.profile = request.body;
                return ok("<profile-operations-response>" + OK + "</profile-operations-response>");
            }
            return ok("<profile-get-response>" + OK + "</profile-get-response>");
        }
        if (resource.equals("buddies")) {
            return ok("<buddies-response>" + OK + "</buddies-response>");
        }
        return error(404, 4404, "not found");
    }

    // ---- sign-in and account

    private User user(String name, String nabToken) {
        User user = users.get(name);
        return user != null && user.nabToken != null && user.nabToken.equals(nabToken) ? user : null;
    }

    /** The user whose gateway token the Basic credentials ("type|user:token" or "user:token") carry. */
    private User authorized(String name, String authorization) {
        String[] credentials = basic(authorization);
        if (credentials == null) {
            return null;
        }
        String id = credentials[0];
        int bar = id.indexOf('|');
        if (bar >= 0) {
            id = id.substring(bar + 1);
        }
        User user = user(id, credentials[1]);
        return user != null && user.name.equals(name) ? user : null;
    }

    private static String[] basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = decoded.lastIndexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    /** Tokens for the user and password of the Basic credentials. */
    private Answer tokens(String name, Request request) {
        String[] credentials = basic(request.authorization);
        User user = users.get(name);
        if (user == null || credentials == null || !credentials[0].equals(name)
                || !user.password.equals(credentials[1])) {
            return error(401, 401, "invalid user or password");
        }
        user.nabToken = UUID.randomUUID().toString();
        user.dvToken = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        user.lastAccess = System.currentTimeMillis();
        return ok("<get-tokens-response userid=\"" + user.name + "\" type=\"MDN\">"
                + "<nabtoken>" + user.nabToken + "</nabtoken><dvtoken>" + user.dvToken + "</dvtoken>"
                + "<refreshtoken>" + user.refreshToken + "</refreshtoken><lcid>" + user.lcid + "</lcid>"
                + "<locationuri>" + escape(baseUrl + "/snc") + "</locationuri>" + OK + "</get-tokens-response>");
    }

    private Answer accountSummary(User user, boolean dvInfo) {
        StringBuilder summary = new StringBuilder("<get-account-response>");
        summary.append("<userid value=\"").append(user.name).append("\"/>");
        if (user.account) {
            summary.append("<account><featurecode>").append(user.featureCode).append("</featurecode></account>");
            summary.append("<nabuserid>").append(user.nabUserId).append("</nabuserid>");
            if (user.email != null) {
                summary.append("<email>").append(escape(user.email)).append("</email>");
            }
        }
        summary.append("<lcid>").append(user.lcid).append("</lcid>");
        summary.append("<need-prov>").append(!user.account).append("</need-prov>");
        summary.append("<allow-feature-change>true</allow-feature-change>");
        summary.append("<features>");
        for (int i = 0; i < PLANS.length; i++) {
            summary.append("<feature default=\"").append(i == 0).append("\"><featurecode>").append(PLANS[i][0])
                    .append("</featurecode><name>").append(PLANS[i][1]).append("</name><quota>").append(PLANS[i][2])
                    .append("</quota><charge>").append(PLANS[i][3]).append("</charge><chargefrequency>")
                    .append(PLANS[i][4]).append("</chargefrequency></feature>");
        }
        summary.append("</features>");
        if (dvInfo) {
            // the media cloud's figures of the account: usage and plan size in bytes, dates as GMT
            SimpleDateFormat gmt = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            long size = Long.parseLong(PLANS[0][2]) << 20;
            for (String[] plan : PLANS) {
                if (plan[0].equals(user.featureCode)) {
                    size = Long.parseLong(plan[2]) << 20;
                }
            }
            summary.append("<attribute name=\"dvusage\" value=\"").append(user.dvUsage).append("\"/>")
                    .append("<attribute name=\"dvcreationtime\" value=\"").append(gmt.format(new Date(user.created)))
                    .append("\"/><attribute name=\"dvlastaccesstime\" value=\"")
                    .append(gmt.format(new Date(user.lastAccess))).append("\"/>")
                    .append("<attribute name=\"totalsize\" value=\"").append(size).append("\"/>");
        }
        summary.append(OK).append("</get-account-response>");
        return ok(summary.toString());
    }

    private Answer addAccount(Request request) throws Exception {
        Document document = parse(request.body);
        String name = text(first(document, "userid"));
        User user = name != null ? users.get(name) : null;
        if (user == null || authorized(name, request.authorization) == null) {
            return error(401, 4401, "unauthorized");
        }
        if (user.account) {
            return error(409, 430, "account exists");
        }
        String featureCode = text(first(document, "featurecode"));
        if (featureCode != null && !free(featureCode) && !user.paid) {
            return error(402, 4600, "payment required");
        }
        user.account = true;
        user.email = text(first(document, "email"));
        user.featureCode = featureCode != null ? featureCode : PLANS[0][0];
        return ok("<add-account-response>" + OK + "</add-account-response>");
    }

    private Answer modifyAccount(User user, Request request) throws Exception {
        Document document = parse(request.body);
        String featureCode = text(first(document, "featurecode"));
        if (featureCode != null && !featureCode.equals(user.featureCode) && !free(featureCode) && !user.paid) {
            return error(402, 4600, "payment required");
        }
        String email = text(first(document, "email"));
        if (email != null) {
            user.email = email;
        }
        if (featureCode != null) {
            user.featureCode = featureCode;
        }
        return ok("<modify-account-response>" + OK + "</modify-account-response>");
    }

    private static boolean free(String featureCode) {
        for (String[] plan : PLANS) {
            if (plan[0].equals(featureCode)) {
                return Double.parseDouble(plan[3]) == 0;
            }
        }
        return false;
    }

    // ---- endpoints

    private Answer endpoints(User user, String method, String[] parts, Map<String, String> parameters,
            Request request) throws Exception {
        if (method.equals("DELETE") && parts.length > 2) {
            for (Map<String, String> endpoint : user.endpoints.values()) {
                if (parts[2].equals(endpoint.get("endpointid"))) {
                    user.endpoints.values().remove(endpoint);
                    return ok("<endpoint-delete-response>" + OK + "</endpoint-delete-response>");
                }
            }
            return error(404, 4404, "no such endpoint");
        }
        if (method.equals("POST") || method.equals("PUT")) {
            for (Element endpoint : all(parse(request.body), "endpoint")) {
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                attributes.put("endpointid", endpoint.getAttribute("endpointid"));
                for (Element attribute : all(endpoint, "attribute")) {
                    attributes.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
                }
                attributes.put("contacts", "1");
                user.endpoints.put(endpoint.getAttribute("endpointtype"), attributes);
            }
            return ok("<end-point-add-response>" + OK + "</end-point-add-response>");
        }
        String type = parameters.get("endpointtype");
        StringBuilder answer = new StringBuilder("<endpoints-get-response>");
        int count = 0;
        for (Map.Entry<String, Map<String, String>> endpoint : user.endpoints.entrySet()) {
            if ((type != null && !type.equals(endpoint.getKey()))
                    || (parts.length > 2 && !parts[2].equals(endpoint.getValue().get("endpointid")))) {
                continue;
            }
            count++;
            answer.append("<endpoint endpointtype=\"").append(escape(endpoint.getKey())).append("\" endpointid=\"")
                    .append(escape(endpoint.getValue().get("endpointid"))).append("\"><attributes>");
            for (Map.Entry<String, String> attribute : endpoint.getValue().entrySet()) {
                if (!attribute.getKey().equals("endpointid")) {
                    answer.append("<attribute name=\"").append(escape(attribute.getKey())).append("\" value=\"")
                            .append(escape(attribute.getValue())).append("\"/>");
                }
            }
            answer.append("</attributes></endpoint>");
        }
        if (count == 0 && !"available".equals(parameters.get("view"))) {
            return error(404, 404, "no endpoints");
        }
        return ok(answer.append(OK).append("</endpoints-get-response>").toString());
    }

    // ---- address book

    private Answer addressBook(User user, Map<String, String> parameters) {
        String now = date(new Date());
        List<SyncMlStandIn.Contact> book = contacts.contacts(user.name);
        StringBuilder answer = new StringBuilder("<ab-response-get>");
        answer.append("<addrbook name=\"default\" itemcount=\"").append(book.size())
                .append("\" recycleitemcount=\"0\"");
        if (user.groupsModified != null) {
            answer.append(" groups-modified=\"").append(user.groupsModified).append("\"");
        }
        answer.append("><created>").append(now).append("</created><modified>").append(now).append("</modified>");
        if ("true".equals(parameters.get("changes"))) {
            int begin = parse(parameters.get("rangebegin"), 0);
            int max = parse(parameters.get("maxnum"), book.size());
            List<SyncMlStandIn.Contact> page = book.subList(Math.min(begin, book.size()),
                    Math.min(begin + max, book.size()));
            answer.append("<changes itemcount=\"").append(book.size()).append("\" serverdatetime=\"").append(now)
                    .append("\"><adds itemcount=\"").append(page.size()).append("\">");
            for (SyncMlStandIn.Contact contact : page) {
                answer.append(contact(user, contact));
            }
            answer.append("</adds></changes>");
        }
        answer.append("</addrbook>").append("</ab-response-get>");
        return ok(answer.toString());
    }

    /** A stored vCard as a WSG contact: names, telephones, emails, favourite and groups. */
    private String contact(User user, SyncMlStandIn.Contact stored) {
        VCard card = Ezvcard.parse(stored.text()).first();
        StringBuilder contact = new StringBuilder("<contact id=\"").append(stored.guid).append("\" version=\"")
                .append(stored.version).append("\">");
        contact.append("<itemGuid>").append(stored.guid).append("</itemGuid>");
        StructuredName name = card != null ? card.getStructuredName() : null;
        if (name != null && name.getGiven() != null) {
            contact.append("<firstname>").append(escape(name.getGiven())).append("</firstname>");
        }
        if (name != null && name.getFamily() != null) {
            contact.append("<lastname>").append(escape(name.getFamily())).append("</lastname>");
        }
        if (card != null) {
            int index = 0;
            for (Telephone telephone : card.getTelephoneNumbers()) {
                contact.append("<tel type=\"").append(telephoneType(telephone)).append("\" indx=\"").append(index++)
                        .append("\"><number>").append(escape(telephone.getText())).append("</number></tel>");
            }
            index = 0;
            for (ezvcard.property.Email email : card.getEmails()) {
                String type = email.getTypes().contains(EmailType.WORK) ? "BUSINESS"
                        : email.getTypes().contains(EmailType.HOME) ? "HOME" : "OTHER";
                contact.append("<email type=\"").append(type).append("\" indx=\"").append(index++)
                        .append("\"><address>").append(escape(email.getValue())).append("</address></email>");
            }
        }
        contact.append("<favorite>").append(user.favourites.contains(stored.guid)).append("</favorite>");
        StringBuilder groups = new StringBuilder();
        for (Group group : user.groups.values()) {
            if (group.members.contains(stored.guid)) {
                groups.append(group(group, true));
            }
        }
        if (groups.length() > 0) {
            contact.append("<groups>").append(groups).append("</groups>");
        }
        return contact.append("</contact>").toString();
    }

    private static String telephoneType(Telephone telephone) {
        Set<TelephoneType> types = telephone.getTypes() == null ? new LinkedHashSet<TelephoneType>()
                : new LinkedHashSet<TelephoneType>(telephone.getTypes());
        if (types.contains(TelephoneType.CELL)) {
            return "MOBILE";
        }
        if (types.contains(TelephoneType.FAX)) {
            return "FAX";
        }
        if (types.contains(TelephoneType.WORK)) {
            return "BUSINESS";
        }
        if (types.contains(TelephoneType.HOME)) {
            return "HOME";
        }
        if (types.contains(TelephoneType.PAGER)) {
            return "PAGER";
        }
        return "OTHER";
    }

    /** Contact edits: favourites, and the names and numbers the edit carries. */
    private Answer modifyContacts(User user, Request request) throws Exception {
        StringBuilder answer = new StringBuilder("<contacts-response><MODIFY-STATUS>");
        for (Element element : all(parse(request.body), "contact")) {
            String id = element.getAttribute("id");
            SyncMlStandIn.Contact stored = contacts.contact(user.name, id);
            if (stored == null) {
                answer.append("<status><code>4404</code><msg>no such contact</msg><contact id=\"")
                        .append(escape(id)).append("\"/></status>");
                continue;
            }
            Element favourite = first(element, "favorite");
            if (favourite != null) {
                if (Boolean.parseBoolean(text(favourite))) {
                    user.favourites.add(id);
                } else {
                    user.favourites.remove(id);
                }
            }
            VCard card = Ezvcard.parse(stored.text()).first();
            String given = text(first(element, "firstname"));
            String family = text(first(element, "lastname"));
            if (given != null || family != null) {
                StructuredName name = new StructuredName();
                name.setGiven(given);
                name.setFamily(family);
                card.setStructuredName(name);
            }
            List<Element> telephones = all(element, "tel");
            if (!telephones.isEmpty()) {
                card.getTelephoneNumbers().clear();
                for (Element tel : telephones) {
                    card.addTelephoneNumber(text(first(tel, "number")), "MOBILE".equals(tel.getAttribute("type"))
                            ? TelephoneType.CELL : TelephoneType.VOICE);
                }
            }
            SyncMlStandIn.Contact changed = contacts.replace(user.name, id,
                    Ezvcard.write(card).version(VCardVersion.V2_1).prodId(false).go());
            answer.append(OK.replace("</status>", "")).append("<contact id=\"").append(id).append("\" version=\"")
                    .append(changed.version).append("\"/></status>");
        }
        return ok(answer.append("</MODIFY-STATUS></contacts-response>").toString());
    }

    // ---- groups

    private Answer groups(User user, String method, Request request) throws Exception {
        if (method.equals("GET")) {
            StringBuilder answer = new StringBuilder("<groups-get-response>");
            for (Group group : user.groups.values()) {
                answer.append(group(group, true));
            }
            return ok(answer.append("</groups-get-response>").toString());
        }
        Document document = parse(request.body);
        touchGroups(user);
        if (method.equals("POST")) {
            StringBuilder answer = new StringBuilder("<groups-add-response>");
            for (Element element : all(document, "group")) {
                Group group = new Group("grp-" + (++lastGroupId), element.getAttribute("name"),
                        element.getAttribute("type"));
                user.groups.put(group.id, group);
                answer.append("<status><code>4000</code><msg>Success</msg>").append(group(group, false))
                        .append("<modifiedcontacts>");
                for (Element member : all(element, "contact")) {
                    group.members.add(member.getAttribute("id"));
                    answer.append(member(user, member.getAttribute("id")));
                }
                answer.append("</modifiedcontacts></status>");
            }
            return ok(answer.append("</groups-add-response>").toString());
        }
        StringBuilder answer = new StringBuilder("<groups-operation-response>");
        for (String operation : new String[] { "add-contact", "delete-contact", "delete-group" }) {
            Element block = first(document, operation);
            if (block == null) {
                continue;
            }
            answer.append("<").append(operation).append("-status>");
            for (Element element : all(block, "group")) {
                Group group = user.groups.get(element.getAttribute("groupid"));
                if (group == null) {
                    group = byName(user, element.getAttribute("name"));
                }
                if (group == null) {
                    answer.append("<status groupid=\"").append(escape(element.getAttribute("groupid")))
                            .append("\"><code>4404</code><msg>no such group</msg></status>");
                    continue;
                }
                StringBuilder members = new StringBuilder();
                if (operation.equals("delete-group")) {
                    user.groups.remove(group.id);
                } else {
                    for (Element member : all(element, "contact")) {
                        String id = member.getAttribute("id");
                        if (operation.equals("add-contact")) {
                            group.members.add(id);
                        } else {
                            group.members.remove(id);
                        }
                        members.append(member(user, id));
                    }
                    group.version++;
                }
                answer.append("<status groupid=\"").append(group.id).append("\" version=\"").append(group.version)
                        .append("\"><code>4000</code><msg>Success</msg>").append(group(group, false))
                        .append("<modifiedcontacts>").append(members).append("</modifiedcontacts></status>");
            }
            answer.append("</").append(operation).append("-status>");
        }
        return ok(answer.append("</groups-operation-response>").toString());
    }

    private static Group byName(User user, String name) {
        for (Group group : user.groups.values()) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    private void touchGroups(User user) {
        user.groupsModified = date(new Date(System.currentTimeMillis() + user.groups.size()));
    }

    private String member(User user, String id) {
        SyncMlStandIn.Contact contact = contacts.contact(user.name, id);
        return "<contact id=\"" + escape(id) + "\" version=\"" + (contact != null ? contact.version : 1) + "\"/>";
    }

    private static String group(Group group, boolean close) {
        return "<group id=\"" + group.id + "\" version=\"" + group.version + "\" type=\"" + escape(group.type)
                + "\" name=\"" + escape(group.name) + "\" addressbookname=\"default\" itemGuid=\"" + group.id + "\""
                + (close ? "/>" : "></group>");
    }

    // ---- shares

    private Answer sharedResource(Request request, String shareUid, String type, String guid) {
        Share share = shares.get(shareUid);
        String[] credentials = basic(request.authorization);
        if (share == null || credentials == null || !credentials[0].equals("LC_ID|" + shareUid)
                || !credentials[1].equals(share.token)) {
            return error(401, 4401, "unauthorized");
        }
        User owner = users.get(share.owner);
        if (type.equals("contacts")) {
            SyncMlStandIn.Contact contact = contacts.contact(share.owner, guid);
            if (contact == null) {
                return error(404, 4404, "no such contact");
            }
            return ok("<extshare-contact-get-resp>" + contact(owner, contact) + OK + "</extshare-contact-get-resp>");
        }
        Group group = owner.groups.get(guid);
        if (group == null) {
            return error(404, 4404, "no such group");
        }
        // The group's contacts stand within its element.
        StringBuilder answer = new StringBuilder("<extshare-group-get-resp>").append(group(group, false).replace("</group>", ""));
        answer.append("<contacts itemcount=\"").append(group.members.size()).append("\">");
        for (String member : group.members) {
            SyncMlStandIn.Contact contact = contacts.contact(share.owner, member);
            if (contact != null) {
                answer.append(contact(owner, contact));
            }
        }
        return ok(answer.append("</contacts></group>").append(OK).append("</extshare-group-get-resp>").toString());
    }

    // ---- user events

    private Answer events(User user, String method, Request request) throws Exception {
        if (method.equals("POST")) {
            for (Element event : all(parse(request.body), "event")) {
                Map<String, String> stored = new LinkedHashMap<String, String>();
                stored.put("type", event.getAttribute("type"));
                for (Element attribute : all(event, "attribute")) {
                    stored.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
                }
                user.events.add(stored);
            }
            return ok("<add-user-event-response>" + OK + "</add-user-event-response>");
        }
        StringBuilder answer = new StringBuilder("<get-user-events-response><events>");
        for (Map<String, String> event : user.events) {
            answer.append("<event type=\"").append(escape(event.get("type"))).append("\">");
            for (Map.Entry<String, String> attribute : event.entrySet()) {
                if (!attribute.getKey().equals("type")) {
                    answer.append("<attribute name=\"").append(escape(attribute.getKey())).append("\" value=\"")
                            .append(escape(attribute.getValue())).append("\"/>");
                }
            }
            answer.append("</event>");
        }
        return ok(answer.append("</events>").append(OK).append("</get-user-events-response>").toString());
    }

    // ---- XML

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
    }

    private static String local(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> all(Node root, String name) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = root instanceof Document ? ((Document) root).getElementsByTagName("*")
                : ((Element) root).getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (local(nodes.item(i)).equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    private static Element first(Node root, String name) {
        List<Element> found = all(root, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
