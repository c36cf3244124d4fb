/*
 * Stand-in for the cloud's SNC configuration server (/snc), which can't be had here. It serves what the
 * app's config code downloads (SncConfiguration, read by XmlConfigParser and XmlCarrierParser):
 *   /snc/default                  the global SNC config: <sncConfig version=".."> naming the carriers list
 *   /snc/carriers                 the carriers list: <carriers><carrier OpCo=".." atpUrl=".." ...>
 *   /snc/<opco>                   an operator's SNC config (sign-in's snc_location_uri + opco), naming its
 *                                 client config
 *   /snc/<opco>/clientconfig      the client config: <config> with every abs*Url on this server's paths
 * The documents are kept in memory; a test may change a client config element or a carrier attribute,
 * which raises the config version as the server does when it publishes a new config.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigStandIn {

    public static final String PREFIX = "/snc";

    /** The one operator the carriers list names. */
    public static final String OPCO = "standin";

    private final Map<String, String> clientConfig = new LinkedHashMap<String, String>();
    private final Map<String, String> carrier = new LinkedHashMap<String, String>();
    private int version = 1;
    private String base;

    public void register(CloudStandIn cloud) {
        base = cloud.url("");
        // SncConfiguration appends the slash to each server URL itself.
        clientConfig.put("absDvUrl", base + "/dv");
        clientConfig.put("absDvExtUrl", base + "/dvext");
        clientConfig.put("absMediaUrl", base + "/dv");
        clientConfig.put("absMmUrl", base + "/mm");
        clientConfig.put("absCsUrl", base + "/cs");
        clientConfig.put("absOsgUrl", base + "/osg");
        clientConfig.put("absPvaUrl", base + "/nm");
        clientConfig.put("absTvUrl", base + "/tv");
        clientConfig.put("absAtpUrl", base + "/atp");
        clientConfig.put("upgrade", base + "/tariffs");
        clientConfig.put("appenrichServerUrl", base + "/appenrich");
        clientConfig.put("acraServerUrl", base + "/acra");
        clientConfig.put("granttype", "password");
        // the vault's transcode recipes: video for playback, audio for the alternate links
        clientConfig.put("videoTranscodeRecipe", "HLS_w640");
        // uploads go to the vault's default repository
        clientConfig.put("defaultRepositoryName", VaultStandIn.REPOSITORY);
        // the app is installed for real (not pseudo-uninstalled): its backups may run
        clientConfig.put("pseudoUninstall", "false");

        carrier.put("Name", "Stand-in");
        carrier.put("OpCo", OPCO);
        carrier.put("country", "Loopback");
        carrier.put("MCC", "1");
        carrier.put("ICC", "00");
        carrier.put("service", "mediamanager");
        carrier.put("granttype", "password");
        carrier.put("atpUrl", base + "/atp");
        carrier.put("registrationURL", base + "/account/register");
        carrier.put("forgotPasswordURL", base + "/account/password");
        carrier.put("helpURL", base + "/account/help");
        carrier.put("tandcURL", base + "/account/terms");
        carrier.put("privpolURL", base + "/account/privacy");
        carrier.put("selfRegistrationAndroid", "false");
        carrier.put("allowMSISDNEnrichedAuth", "false");
        carrier.put("disableRegistrationPassword", "false");
        carrier.put("tenantId", OPCO);
        cloud.register(PREFIX, this::handle);
    }

    /** Sets an element of the client config (as XmlConfigParser names it); the config version rises. */
    public synchronized void set(String element, String value) {
        clientConfig.put(element, value);
        version++;
    }

    /** Sets an attribute of the carrier (as XmlCarrierParser names it); the config version rises. */
    public synchronized void setCarrier(String attribute, String value) {
        carrier.put(attribute, value);
        version++;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("^/+|/+$", "");
        if (!"GET".equals(exchange.getRequestMethod())) {
            CloudStandIn.respond(exchange, 405, null, (byte[]) null);
            return;
        }
        String base = this.base + PREFIX + "/";
        String body;
        synchronized (this) {
            if (path.equals("default")) {
                body = "<sncConfig version=\"" + version + "\"><carriers>" + base + "carriers</carriers></sncConfig>";
            } else if (path.equals("carriers")) {
                body = carriers();
            } else if (path.equals(carrier.get("OpCo"))) {
                body = "<sncConfig version=\"" + version + "\"><clientconfig>" + base + path + "/clientconfig"
                        + "</clientconfig></sncConfig>";
            } else if (path.equals(carrier.get("OpCo") + "/clientconfig")) {
                StringBuilder xml = new StringBuilder("<config>");
                for (Map.Entry<String, String> element : clientConfig.entrySet()) {
                    xml.append('<').append(element.getKey()).append('>').append(escape(element.getValue()))
                            .append("</").append(element.getKey()).append('>');
                }
                body = xml.append("<recipe name=\"MP3\" mimeType=\"audio/mpeg\"/></config>").toString();
            } else {
                body = null;
            }
        }
        if (body == null) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
        } else {
            CloudStandIn.respond(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
        }
    }

    private String carriers() {
        StringBuilder xml = new StringBuilder("<carriers><carrier");
        for (Map.Entry<String, String> attribute : carrier.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        xml.append('>');
        for (String content : new String[] {"photos", "videos", "music", "documents", "contacts", "messages", "calls"}) {
            xml.append('<').append(content).append(">true</").append(content).append('>');
        }
        return xml.append("</carrier></carriers>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
