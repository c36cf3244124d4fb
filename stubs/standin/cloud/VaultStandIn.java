/*
 * Stand-in for the cloud's vault (DV: absDvUrl and absMediaUrl at /dv/, DV ext playlists at /dvext/), which
 * can't be had here. It keeps each user's repositories, folders, files with their bytes, favourites, uploaded
 * content and playlists in memory, and answers the app's vault calls (../shared/VAULT-CALLS.md) from
 * them, in the DV XML its parsers read:
 *   GET  /dv/user/<uid>/repository/                              <repositories><repository><name/><totalUsage/>
 *   GET|DELETE /dv/user/<uid>/repository/<repo>/folder?path=      <folder totalCount> with its files and folders
 *   GET  /dv/user/<uid>[/repository/<repo>]/search[/summary]?query=&start=&count=&sort=&field=
 *                                                                 (a range [dd/MM/yyyy TO ..] takes that month)
 *   GET  /dv/user/<uid>/usage                                    <usage><allowed/><total/>
 *   GET|DELETE /dv/user/<uid>[/repository/<repo>]/file?path=      <files> FILE ... ; DELETE drops them
 *   GET  /dv/user/<uid>/repository/<repo>/file/content?path=      the bytes (Range: bytes=n- gives 206)
 *   POST /dv/user/<uid>/repository/<repo>/file                    part "files": <files><file>.. -> 201 <files>
 *                                                                 (content: the chunks its contentToken lists, or the
 *                                                                 part named by its checksum)
 *                                                                 (done at once: no job to poll)
 *   POST /dv/user/<uid>/content (parts size, chunk, hash)         201 <content><contentToken/><checksum/><size/>
 *   GET  /dv/user/<uid>/content/query?checksum=                   200 <content> or 404
 *   GET  /dv/thumbnail/<token>, /dv/alternate/<token|file uid>/<recipe>   the content's bytes
 *   GET  /dv/repository/sysattr?name=Favorite&value=&uri=        sets the favourite of the file the uri names
 *   GET  /dvext/user/<uid>/playlists?type=, GET .../playlist/<uid>/list, POST .../playlist[/<uid>], DELETE
 *                                                                 (a POST that names items replaces the playlist's items)
 *   GET  /dvext/user/<uid>/folder?path=                           as the vault's folder
 *   GET  /dv/share/file?uri=, /dv/share/file/content?uri=         a shared file (dv-file://<uid>:<repo>/<path>) and
 *                                                                 its bytes, for a share token whose share holds it
 * Requests must carry the token given to the user (Authorization: NWB token="..." or NWB=<token>), else 401.
 * Dates are written as yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VaultStandIn {

    public static final String PREFIX = "/dv/";
    public static final String EXT_PREFIX = "/dvext/";

    /** The repository a new user has. */
    public static final String REPOSITORY = "Mobile";

    /** Bytes a user may store. */
    public static final long ALLOWED = 5L * 1024 * 1024 * 1024;

    private static final String DV = "http://dv.bridato.com/ns/1.0";
    private static final String ALT = "http://alternate.bridato.com/ns/1.0";
    private static final Pattern TOKEN = Pattern.compile("token=\"(.*?)\"");

    /** A stored file. */
    public static final class VaultFile {
        public final String uid = UUID.randomUUID().toString().replace("-", "");
        public String repository;
        public String parentPath;
        public String name;
        public String contentToken;
        public String checksum;
        public long size;
        public Date created = new Date();
        /** The system attributes (Mime-Type, Favorite, Timeline-Date, Album, Artist, ...). */
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();

        public String path() {
            return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
        }

        String extension() {
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1);
        }
    }

    /** A playlist definition and its items (repository paths). */
    public static final class Playlist {
        public final String uid = UUID.randomUUID().toString().replace("-", "");
        public String name;
        public String type;
        public final Date created = new Date();
        public final List<String> items = new ArrayList<String>();
    }

    private static final class User {
        final Supplier<String> token;
        final Set<String> repositories = new LinkedHashSet<String>();
        final Set<String> folders = new LinkedHashSet<String>();
        final List<VaultFile> files = new ArrayList<VaultFile>();
        final List<Playlist> playlists = new ArrayList<Playlist>();

        User(Supplier<String> token) {
            this.token = token;
        }
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private Function<String, List<String>> shareLocations = token -> null;

    public void register(CloudStandIn cloud) {
        cloud.register(PREFIX, this::handle);
        cloud.register(EXT_PREFIX, this::handle);
    }

    /** The shares service's locations a share token may read (null: not a share token). */
    public synchronized void setShareLocations(Function<String, List<String>> locations) {
        shareLocations = locations;
    }

    /** Opens a vault with the default repository for the user; requests must carry this token. */
    public void addUser(String userUid, String token) {
        addUser(userUid, () -> token);
    }

    /** Opens a vault for the gateway's user: its lcid, and the vault token its sign-in gave. */
    public void addUser(WsgStandIn.User user) {
        addUser(user.lcid, () -> user.dvToken);
    }

    private synchronized void addUser(String userUid, Supplier<String> token) {
        User user = new User(token);
        user.repositories.add(REPOSITORY);
        users.put(userUid, user);
    }

    /** Stores a file in the user's default repository, as an upload would. */
    public synchronized VaultFile addFile(String userUid, String parentPath, String name, String mimeType, byte[] content) {
        User user = users.get(userUid);
        VaultFile file = new VaultFile();
        file.repository = REPOSITORY;
        file.parentPath = parentPath;
        file.name = name;
        file.contentToken = storeContent(content);
        file.checksum = sha256(content);
        file.size = content.length;
        file.attributes.put("Mime-Type", mimeType);
        file.attributes.put("Timeline-Date", date(file.created));
        addFolders(user, file.repository, parentPath);
        user.files.add(file);
        return file;
    }

    /** The user's files, in the order they came. */
    public synchronized List<VaultFile> getFiles(String userUid) {
        return new ArrayList<VaultFile>(users.get(userUid).files);
    }

    /** The user's playlists and albums, in the order they came. */
    public synchronized List<Playlist> getPlaylists(String userUid) {
        return new ArrayList<Playlist>(users.get(userUid).playlists);
    }

    /** The bytes stored under a content token, or null. */
    public synchronized byte[] getContent(String contentToken) {
        return contents.get(contentToken);
    }

    /** "METHOD path?query" of every request, in order. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getPath();
        boolean ext = full.startsWith(EXT_PREFIX);
        String path = full.substring(ext ? EXT_PREFIX.length() : PREFIX.length()).replaceAll("/+$", "");
        Map<String, List<String>> query = parameters(exchange.getRequestURI().getRawQuery());
        byte[] body = CloudStandIn.readBody(exchange);
        requests.add(method + " " + exchange.getRequestURI());
        String[] segments = path.split("/");
        synchronized (this) {
            if (!ext && (segments[0].equals("thumbnail") || segments[0].equals("alternate"))) {
                media(exchange, segments, first(query, "NWB"));
                return;
            }
            if (!ext && segments[0].equals("share")) {
                shared(exchange, path.substring("share".length()), first(query, "uri"));
                return;
            }
            if (!ext && path.equals("repository/sysattr")) {
                favorite(exchange, query);
                return;
            }
            User user = segments.length >= 3 && segments[0].equals("user") ? users.get(segments[1]) : null;
            if (user == null) {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                return;
            }
            if (!user.token.get().equals(token(exchange, first(query, "NWB")))) {
                CloudStandIn.respond(exchange, 401, null, (byte[]) null);
                return;
            }
            boolean inRepository = segments[2].equals("repository") && segments.length > 3;
            final String repository = inRepository ? segments[3] : null;
            int next = inRepository ? 4 : 2;
            String call = next < segments.length ? String.join("/", Arrays.copyOfRange(segments, next, segments.length)) : "";
            if (ext) {
                playlists(exchange, user, method, call, query, body);
            } else if (segments[2].equals("repository") && segments.length == 3) {
                StringBuilder xml = new StringBuilder("<repositories xmlns=\"" + DV + "\">");
                for (String name : user.repositories) {
                    long usage = 0;
                    for (VaultFile file : user.files) {
                        usage += file.repository.equals(name) ? file.size : 0;
                    }
                    xml.append("<repository><name>").append(escape(name)).append("</name><totalUsage>").append(usage)
                            .append("</totalUsage></repository>");
                }
                respondXml(exchange, 200, xml.append("</repositories>").toString());
            } else if (call.equals("folder") && "GET".equals(method)) {
                folder(exchange, user, repository, first(query, "path"));
            } else if (call.equals("folder") && "DELETE".equals(method)) {
                for (String folder : all(query, "path")) {
                    String prefix = normalize(folder);
                    user.files.removeIf(f -> f.repository.equals(repository) && within(f.parentPath, prefix));
                    user.folders.removeIf(f -> f.startsWith(repository + "\n") && within(f.substring(repository.length() + 1), prefix));
                }
                CloudStandIn.respond(exchange, 200, null, (byte[]) null);
            } else if (call.equals("search") || call.equals("search/summary")) {
                search(exchange, user, repository, query, call.endsWith("summary"));
            } else if (call.equals("usage")) {
                long total = 0;
                for (VaultFile file : user.files) {
                    total += file.size;
                }
                respondXml(exchange, 200, "<usage xmlns=\"" + DV + "\"><allowed>" + ALLOWED + "</allowed><total>" + total
                        + "</total></usage>");
            } else if (call.equals("file") && "GET".equals(method)) {
                List<VaultFile> found = new ArrayList<VaultFile>();
                for (String filePath : all(query, "path")) {
                    VaultFile file = find(user, repository, filePath);
                    if (file != null) {
                        found.add(file);
                    }
                }
                respondFiles(exchange, found.isEmpty() ? 404 : 200, found);
            } else if (call.equals("file") && "DELETE".equals(method)) {
                boolean any = false;
                for (String filePath : all(query, "path")) {
                    any |= user.files.remove(find(user, repository, filePath));
                }
                CloudStandIn.respond(exchange, any ? 200 : 404, null, (byte[]) null);
            } else if (call.equals("file") && "POST".equals(method)) {
                finalizeFiles(exchange, user, repository, multipart(exchange, body));
            } else if (call.equals("file/content")) {
                content(exchange, find(user, repository, first(query, "path")));
            } else if (call.equals("content") && "POST".equals(method)) {
                Map<String, byte[]> parts = multipart(exchange, body);
                byte[] bytes = parts.get("hash") != null ? parts.get("hash") : parts.get("files");
                if (bytes == null) {
                    respondError(exchange, 400, "1000");
                    return;
                }
                String token = storeContent(bytes);
                respondXml(exchange, 201, contentXml(token));
            } else if (call.equals("content/query")) {
                String token = null;
                for (Map.Entry<String, byte[]> content : contents.entrySet()) {
                    if (sha256(content.getValue()).equalsIgnoreCase(first(query, "checksum"))) {
                        token = content.getKey();
                    }
                }
                if (token == null) {
                    CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                } else {
                    respondXml(exchange, 200, contentXml(token));
                }
            } else {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            }
        }
    }

    private void folder(HttpExchange exchange, User user, String repository, String folderPath) throws IOException {
        String path = normalize(folderPath);
        if (!path.equals("/") && !user.folders.contains(repository + "\n" + path)) {
            respondError(exchange, 404, "2200");
            return;
        }
        List<VaultFile> files = new ArrayList<VaultFile>();
        for (VaultFile file : user.files) {
            if (file.repository.equals(repository) && normalize(file.parentPath).equals(path)) {
                files.add(file);
            }
        }
        List<String> subFolders = new ArrayList<String>();
        for (String folder : user.folders) {
            String folderOnly = folder.substring(folder.indexOf('\n') + 1);
            if (folder.startsWith(repository + "\n") && !folderOnly.equals("/") && parent(folderOnly).equals(path)) {
                subFolders.add(folderOnly);
            }
        }
        int slash = path.lastIndexOf('/');
        StringBuilder xml = new StringBuilder("<folder xmlns=\"" + DV + "\" xmlns:a=\"" + ALT + "\" totalCount=\"")
                .append(files.size() + subFolders.size()).append("\"><name>")
                .append(escape(path.equals("/") ? "/" : path.substring(slash + 1))).append("</name><parentPath>")
                .append(escape(path.equals("/") ? "" : parent(path))).append("</parentPath>");
        for (VaultFile file : files) {
            xml.append(fileXml(file));
        }
        for (String folder : subFolders) {
            xml.append("<folder><name>").append(escape(folder.substring(folder.lastIndexOf('/') + 1)))
                    .append("</name><parentPath>").append(escape(path)).append("</parentPath><repository>")
                    .append(escape(repository)).append("</repository></folder>");
        }
        respondXml(exchange, 200, xml.append("</folder>").toString());
    }

    private void search(HttpExchange exchange, User user, String repository, Map<String, List<String>> query,
            boolean summary) throws IOException {
        String text = first(query, "query") == null ? "" : first(query, "query");
        List<VaultFile> found = new ArrayList<VaultFile>();
        for (VaultFile file : user.files) {
            if ((repository == null || file.repository.equals(repository)) && matches(file, text)) {
                found.add(file);
            }
        }
        sort(found, first(query, "sort"));
        int start = Math.max(0, toInt(first(query, "start"), 1) - 1);
        int count = toInt(first(query, "count"), 0);
        if (!summary) {
            List<VaultFile> page = found.subList(Math.min(start, found.size()),
                    count <= 0 ? found.size() : Math.min(found.size(), start + count));
            respondXml(exchange, 200, "<searchResults xmlns=\"" + DV + "\" xmlns:a=\"" + ALT + "\" totalCount=\""
                    + found.size() + "\">" + filesBody(page) + "</searchResults>");
            return;
        }
        Map<String, List<VaultFile>> groups = new LinkedHashMap<String, List<VaultFile>>();
        String field = first(query, "field") == null ? "Timeline-Date" : first(query, "field");
        for (VaultFile file : found) {
            String value = attribute(file, field);
            if (value != null && field.toLowerCase(Locale.US).contains("date") && value.length() >= 7) {
                value = value.substring(0, 7) + "-01T00:00:00Z";
            }
            groups.computeIfAbsent(value == null ? "" : value, v -> new ArrayList<VaultFile>()).add(file);
        }
        StringBuilder xml = new StringBuilder("<summaryResults xmlns=\"" + DV + "\" xmlns:a=\"" + ALT + "\" totalCount=\"")
                .append(groups.size()).append("\">");
        for (Map.Entry<String, List<VaultFile>> group : groups.entrySet()) {
            VaultFile cover = group.getValue().get(0);
            xml.append("<summaryResult><value>").append(escape(group.getKey())).append("</value><count>")
                    .append(group.getValue().size()).append("</count><link rel=\"content.alternate\" href=\"thumbnail/")
                    .append(cover.contentToken).append("\" a:mimeType=\"image/jpeg\" a:width=\"0\" a:height=\"0\"/></summaryResult>");
        }
        respondXml(exchange, 200, xml.append("</summaryResults>").toString());
    }

    /** A DV query: terms "field:value" (value may end in *, or be "(a OR b)") joined by AND, in parentheses or not. */
    private static boolean matches(VaultFile file, String query) {
        String text = query.trim();
        while (text.startsWith("(") && text.endsWith(")") && balanced(text.substring(1, text.length() - 1))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (text.isEmpty()) {
            return true;
        }
        for (String term : splitTop(text, " AND ")) {
            String group = term.trim();
            if (group.startsWith("(") && group.endsWith(")") && balanced(group.substring(1, group.length() - 1))) {
                // alternatives in parentheses, such as the timeline's months: one of them must match
                boolean any = false;
                for (String option : splitTop(group.substring(1, group.length() - 1), " OR ")) {
                    any |= matches(file, option);
                }
                if (!any) {
                    return false;
                }
                continue;
            }
            int colon = term.indexOf(':');
            if (colon < 0) {
                if (!file.name.toLowerCase(Locale.US).contains(term.trim().replace("*", "").toLowerCase(Locale.US))) {
                    return false;
                }
                continue;
            }
            String field = term.substring(0, colon).trim();
            String value = term.substring(colon + 1).trim().replace("\\", "");
            if (value.startsWith("(") && value.endsWith(")")) {
                boolean any = false;
                for (String option : value.substring(1, value.length() - 1).split(" OR ")) {
                    any |= matchesValue(file, field, option.trim());
                }
                if (!any) {
                    return false;
                }
            } else if (!matchesValue(file, field, value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesValue(VaultFile file, String field, String value) {
        if (value.startsWith("[")) {
            // a date range: the month from its start, dd/MM/yyyy as the timeline sends it or a date as written here (UTC)
            String actual = attribute(file, field);
            String start = value.substring(1).split(" ")[0];
            try {
                SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                day.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                end.setTime(start.contains("/") ? day.parse(start) : parseDate(start));
                Date from = end.getTime();
                end.add(Calendar.MONTH, 1);
                Date at = actual == null ? null : parseDate(actual);
                return at != null && !at.before(from) && at.before(end.getTime());
            } catch (ParseException e) {
                return false;
            }
        }
        String actual = field.equals("file") ? "true" : attribute(file, field);
        value = value.replaceAll("^\"|\"$", "");
        if (actual == null) {
            return field.equals("favorite") && value.equals("false");
        }
        if (value.endsWith("*")) {
            return actual.toLowerCase(Locale.US).startsWith(value.substring(0, value.length() - 1).toLowerCase(Locale.US));
        }
        return actual.equalsIgnoreCase(value);
    }

    private static String attribute(VaultFile file, String field) {
        switch (field.toLowerCase(Locale.US)) {
            case "contenttype":
            case "mime-type":
                return file.attributes.get("Mime-Type");
            case "name":
                return file.name;
            case "extension":
                return file.extension();
            case "parentpath":
                return file.parentPath;
            case "versioncreated":
                return date(file.created);
            case "favorite":
                return file.attributes.containsKey("Favorite") ? file.attributes.get("Favorite") : "false";
            default:
                for (Map.Entry<String, String> attribute : file.attributes.entrySet()) {
                    if (attribute.getKey().replace("-", "").equalsIgnoreCase(field.replace("-", ""))) {
                        return attribute.getValue();
                    }
                }
                return null;
        }
    }

    private static void sort(List<VaultFile> files, String sort) {
        if (sort == null || sort.isEmpty()) {
            return;
        }
        String[] parts = sort.split("[+ ]");
        Comparator<VaultFile> order = Comparator.comparing(f -> {
            String value = attribute(f, parts[0]);
            return value == null ? "" : value.toLowerCase(Locale.US);
        });
        if (parts[0].equalsIgnoreCase("size")) {
            order = Comparator.comparingLong(f -> f.size);
        }
        files.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? order.reversed() : order);
    }

    private void finalizeFiles(HttpExchange exchange, User user, String repository, Map<String, byte[]> parts)
            throws IOException {
        if (!user.repositories.contains(repository)) {
            respondError(exchange, 404, "2100");
            return;
        }
        List<VaultFile> created = new ArrayList<VaultFile>();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(parts.get("files")));
            NodeList nodes = document.getElementsByTagName("file");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                VaultFile file = new VaultFile();
                file.repository = repository;
                file.name = text(element, "name");
                file.parentPath = normalize(text(element, "parentPath"));
                // the content: the chunks the tokens name, in order, or else the part sent under the checksum
                String tokens = text(element, "contentToken");
                byte[] content = tokens == null ? parts.get(text(element, "checksum")) : chunks(tokens);
                if (content == null) {
                    respondError(exchange, 400, "2000");
                    return;
                }
                file.contentToken = tokens != null && !tokens.contains(",") ? tokens : storeContent(content);
                file.size = content.length;
                file.checksum = sha256(content);
                NodeList attributes = element.getElementsByTagName("systemAttribute");
                for (int j = 0; j < attributes.getLength(); j++) {
                    Element attribute = (Element) attributes.item(j);
                    file.attributes.put(attribute.getAttribute("name"), attribute.getTextContent().trim());
                }
                if (!file.attributes.containsKey("Timeline-Date")) {
                    file.attributes.put("Timeline-Date", date(file.created));
                }
                VaultFile existing = find(user, repository, file.path());
                if (existing != null) {
                    // conflictSolve=copy: the new file takes a free name beside the old one
                    String extension = file.extension();
                    String base = extension.isEmpty() ? file.name : file.name.substring(0, file.name.length() - extension.length() - 1);
                    for (int n = 1; find(user, repository, file.path()) != null; n++) {
                        file.name = base + "(" + n + ")" + (extension.isEmpty() ? "" : "." + extension);
                    }
                }
                created.add(file);
            }
        } catch (Exception e) {
            respondError(exchange, 400, "1000");
            return;
        }
        for (VaultFile file : created) {
            addFolders(user, repository, file.parentPath);
            user.files.add(file);
        }
        respondFiles(exchange, 201, created);
    }

    /** The bytes of the comma-separated content tokens, joined; null if one is unknown. */
    private byte[] chunks(String tokens) {
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        for (String token : tokens.split(",")) {
            byte[] chunk = contents.get(token.trim());
            if (chunk == null) {
                return null;
            }
            joined.write(chunk, 0, chunk.length);
        }
        return joined.toByteArray();
    }

    private void content(HttpExchange exchange, VaultFile file) throws IOException {
        if (file == null) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        byte[] bytes = contents.get(file.contentToken);
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher != null && matcher.find()) {
            from = Math.min(bytes.length, Integer.parseInt(matcher.group(1)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Key", file.contentToken);
        exchange.getResponseHeaders().set("Filename", file.name);
        CloudStandIn.respond(exchange, from > 0 ? 206 : 200, file.attributes.get("Mime-Type"),
                Arrays.copyOfRange(bytes, from, bytes.length));
    }

    private void media(HttpExchange exchange, String[] segments, String nwb) throws IOException {
        if (segments.length < 2) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        String id = segments[1];
        String mimeType = null;
        byte[] bytes = contents.get(id);
        for (User user : users.values()) {
            for (VaultFile file : user.files) {
                if (file.contentToken.equals(id) || file.uid.equals(id)) {
                    if (bytes == null && nwb != null && !user.token.get().equals(nwb)) {
                        CloudStandIn.respond(exchange, 401, null, (byte[]) null);
                        return;
                    }
                    bytes = contents.get(file.contentToken);
                    mimeType = file.attributes.get("Mime-Type");
                }
            }
        }
        if (bytes == null) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        CloudStandIn.respond(exchange, 200, segments[0].equals("thumbnail") ? "image/jpeg" : mimeType, bytes);
    }

    /** A shared file's details or bytes, read with the share's token; uri: dv-file://<uid>:<repository>/<path>. */
    private void shared(HttpExchange exchange, String call, String uri) throws IOException {
        List<String> locations = shareLocations.apply(token(exchange, null));
        if (locations == null) {
            CloudStandIn.respond(exchange, 401, null, (byte[]) null);
            return;
        }
        VaultFile file = null;
        if (uri != null && locations.contains(uri) && uri.startsWith("dv-file://") && uri.indexOf(':', 10) > 0) {
            User owner = users.get(uri.substring(10, uri.indexOf(':', 10)));
            String location = URLDecoder.decode(uri.substring(uri.indexOf(':', 10) + 1), StandardCharsets.UTF_8);
            int slash = location.indexOf('/');
            file = owner == null || slash < 0 ? null : find(owner, location.substring(0, slash), location.substring(slash));
        }
        if (call.equals("/file/content")) {
            content(exchange, file);
        } else if (call.equals("/file") && file != null) {
            respondFiles(exchange, 200, Arrays.asList(file));
        } else {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
        }
    }

    private void favorite(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String token = token(exchange, first(query, "NWB"));
        for (User user : users.values()) {
            if (!user.token.get().equals(token)) {
                continue;
            }
            int changed = 0;
            for (String uri : all(query, "uri")) {
                // file://<uid>:<repository>/<path>
                String location = uri.substring(uri.indexOf(':', uri.indexOf("://") + 3) + 1);
                int slash = location.indexOf('/');
                VaultFile file = slash < 0 ? null : find(user, location.substring(0, slash), location.substring(slash));
                if (file != null) {
                    file.attributes.put("Favorite", String.valueOf(Boolean.parseBoolean(first(query, "value"))));
                    changed++;
                }
            }
            CloudStandIn.respond(exchange, changed > 0 ? 200 : 404, null, (byte[]) null);
            return;
        }
        CloudStandIn.respond(exchange, 401, null, (byte[]) null);
    }

    private void playlists(HttpExchange exchange, User user, String method, String call, Map<String, List<String>> query,
            byte[] body) throws IOException {
        String[] parts = call.split("/");
        if (call.equals("folder")) {
            folder(exchange, user, REPOSITORY, first(query, "path"));
        } else if (call.equals("playlists")) {
            StringBuilder xml = new StringBuilder();
            int count = 0;
            for (Playlist playlist : user.playlists) {
                if (first(query, "type") == null || first(query, "type").equalsIgnoreCase(playlist.type)) {
                    xml.append(definitionXml(playlist));
                    count++;
                }
            }
            respondXml(exchange, 200, "<playlistDefinitions xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" totalCount=\""
                    + count + "\">" + xml + "</playlistDefinitions>");
        } else if (parts[0].equals("playlist") && "POST".equals(method)) {
            Playlist playlist = parts.length > 1 ? playlist(user, parts[1]) : new Playlist();
            if (playlist == null) {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                return;
            }
            String xml = new String(body, StandardCharsets.UTF_8);
            String name = element(xml, "name");
            String type = element(xml, "type");
            playlist.name = name != null ? name : playlist.name;
            playlist.type = type != null ? type : playlist.type;
            Matcher item = Pattern.compile("<repositoryPath>(.*?)</repositoryPath>").matcher(xml);
            if (xml.contains("<repositoryPath>")) {
                playlist.items.clear();
            }
            while (item.find()) {
                playlist.items.add(unescape(item.group(1)));
            }
            if (parts.length == 1) {
                user.playlists.add(playlist);
            }
            respondXml(exchange, parts.length == 1 ? 201 : 200, definitionXml(playlist));
        } else if (parts[0].equals("playlist") && parts.length == 2 && "DELETE".equals(method)) {
            CloudStandIn.respond(exchange, user.playlists.remove(playlist(user, parts[1])) ? 200 : 404, null, (byte[]) null);
        } else if (parts[0].equals("playlist") && parts.length == 3 && parts[2].equals("list")) {
            Playlist playlist = playlist(user, parts[1]);
            if (playlist == null) {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                return;
            }
            StringBuilder xml = new StringBuilder("<playlist xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" totalCount=\"")
                    .append(playlist.items.size()).append("\">");
            int order = 0;
            for (String itemPath : playlist.items) {
                int slash = itemPath.indexOf(":/");
                VaultFile file = slash < 0 ? null : find(user, itemPath.substring(0, slash), itemPath.substring(slash + 1));
                if (file == null) {
                    continue;
                }
                xml.append("<playlistElement><uid>").append(file.uid).append("</uid><filename>").append(escape(file.name))
                        .append("</filename><mimeType>").append(escape(String.valueOf(file.attributes.get("Mime-Type"))))
                        .append("</mimeType><contentToken>").append(file.contentToken).append("</contentToken><uri>")
                        .append(escape(itemPath)).append("</uri><repositoryPath>").append(escape(itemPath))
                        .append("</repositoryPath><size>").append(file.size).append("</size><order>").append(order++)
                        .append("</order></playlistElement>");
            }
            respondXml(exchange, 200, xml.append("</playlist>").toString());
        } else {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
        }
    }

    private static Playlist playlist(User user, String uid) {
        for (Playlist playlist : user.playlists) {
            if (playlist.uid.equals(uid)) {
                return playlist;
            }
        }
        return null;
    }

    private static String definitionXml(Playlist playlist) {
        StringBuilder xml = new StringBuilder("<playlistDefinition><uid>" + playlist.uid + "</uid><name>" + escape(playlist.name)
                + "</name><type>" + escape(playlist.type) + "</type><creationDate>" + date(playlist.created) + "</creationDate>");
        for (String itemPath : playlist.items) {
            xml.append("<repositoryPath>").append(escape(itemPath)).append("</repositoryPath>");
        }
        return xml.append("</playlistDefinition>").toString();
    }

    private static VaultFile find(User user, String repository, String filePath) {
        if (filePath == null) {
            return null;
        }
        String path = normalize(filePath);
        for (VaultFile file : user.files) {
            if ((repository == null || file.repository.equals(repository)) && normalize(file.path()).equals(path)) {
                return file;
            }
        }
        return null;
    }

    private static void addFolders(User user, String repository, String folderPath) {
        for (String path = normalize(folderPath); !path.equals("/"); path = parent(path)) {
            user.folders.add(repository + "\n" + path);
        }
    }

    private String storeContent(byte[] bytes) {
        String token = UUID.randomUUID().toString().replace("-", "");
        contents.put(token, bytes);
        return token;
    }

    private String contentXml(String token) {
        byte[] bytes = contents.get(token);
        return "<content xmlns=\"" + DV + "\"><contentToken>" + token + "</contentToken><checksum>" + sha256(bytes)
                + "</checksum><size>" + bytes.length + "</size></content>";
    }

    private static String fileXml(VaultFile file) {
        StringBuilder xml = new StringBuilder("<file><name>").append(escape(file.name)).append("</name><parentPath>")
                .append(escape(file.parentPath)).append("</parentPath><size>").append(file.size)
                .append("</size><versionCreated>").append(date(file.created)).append("</versionCreated><lastModified>")
                .append(date(file.created)).append("</lastModified><checksum>").append(file.checksum)
                .append("</checksum><contentToken>").append(file.contentToken).append("</contentToken><extension>")
                .append(escape(file.extension())).append("</extension><repository>").append(escape(file.repository))
                .append("</repository><link rel=\"file\" href=\"file?path=")
                .append(escape(java.net.URLEncoder.encode(file.path(), StandardCharsets.UTF_8))).append("\" a:mimeType=\"")
                .append(escape(String.valueOf(file.attributes.get("Mime-Type")))).append("\"/>");
        for (Map.Entry<String, String> attribute : file.attributes.entrySet()) {
            xml.append("<systemAttribute name=\"").append(escape(attribute.getKey())).append("\">")
                    .append(escape(attribute.getValue())).append("</systemAttribute>");
        }
        return xml.append("</file>").toString();
    }

    private static String filesBody(List<VaultFile> files) {
        StringBuilder xml = new StringBuilder();
        for (VaultFile file : files) {
            xml.append(fileXml(file));
        }
        return xml.toString();
    }

    private static void respondFiles(HttpExchange exchange, int status, List<VaultFile> files) throws IOException {
        respondXml(exchange, status, "<files xmlns=\"" + DV + "\" xmlns:a=\"" + ALT + "\">" + filesBody(files) + "</files>");
    }

    private static void respondXml(HttpExchange exchange, int status, String xml) throws IOException {
        CloudStandIn.respond(exchange, status, "application/vnd.bridato.dv-1.11+xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void respondError(HttpExchange exchange, int status, String code) throws IOException {
        respondXml(exchange, status, "<errors xmlns=\"" + DV + "\"><error><code>" + code + "</code></error></errors>");
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + type.substring(at + 9).replaceAll(";.*$", "").replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, boundary, 0);
        while (position >= 0) {
            int headersStart = position + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int nextBoundary = headersEnd < 0 ? -1 : indexOf(body, boundary, headersEnd);
            if (nextBoundary < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, nextBoundary - 2));
            }
            position = nextBoundary;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, List<String>> parameters(String raw) {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return parameters;
        }
        for (String pair : raw.split("&")) {
            Map<String, String> one = CloudStandIn.parameters(pair.replace("+", "%2B"));
            for (Map.Entry<String, String> entry : one.entrySet()) {
                parameters.computeIfAbsent(entry.getKey(), k -> new ArrayList<String>()).add(entry.getValue());
            }
        }
        return parameters;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    private static String token(HttpExchange exchange, String nwb) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = authorization == null ? null : TOKEN.matcher(authorization);
        if (matcher != null && matcher.find()) {
            return matcher.group(1);
        }
        return nwb != null ? nwb : exchange.getRequestHeaders().getFirst("NWB");
    }

    private static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String normal = ("/" + path).replaceAll("/{2,}", "/");
        return normal.length() > 1 && normal.endsWith("/") ? normal.substring(0, normal.length() - 1) : normal;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static boolean within(String path, String folder) {
        String normal = normalize(path);
        return normal.equals(folder) || normal.startsWith(folder.equals("/") ? "/" : folder + "/");
    }

    private static boolean balanced(String text) {
        int depth = 0;
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }

    private static List<String> splitTop(String text, String separator) {
        List<String> terms = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0 && text.startsWith(separator, i)) {
                terms.add(text.substring(start, i));
                start = i + separator.length();
            }
        }
        terms.add(text.substring(start));
        return terms;
    }

    private static int toInt(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String element(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parseDate(String text) throws ParseException {
        return dateFormat().parse(text);
    }

    private static String date(Date date) {
        return dateFormat().format(date);
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
