/*
 * Stand-in for the crash-report server (/acra), which can't be had here: the app's ACRA sender POSTs each
 * report as JSON to /acra/err with the signed-in user's X-API-TOKEN and X-API-LCID headers; each report is
 * stored with those headers and answered 201. Other paths or methods are answered 404.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AcraStandIn {

    public static final String PATH = "/acra/";

    /** One stored crash report. */
    public static final class Report {
        public final String json;
        public final String token;
        public final String lcid;

        Report(String json, String token, String lcid) {
            this.json = json;
            this.token = token;
            this.lcid = lcid;
        }
    }

    private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

    public void register(CloudStandIn cloud) {
        cloud.register(PATH, this::handle);
    }

    /** The reports received, oldest first. */
    public List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<Report>(reports);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body = CloudStandIn.readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !"err".equals(path)) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        reports.add(new Report(new String(body, StandardCharsets.UTF_8),
                exchange.getRequestHeaders().getFirst("X-API-TOKEN"), exchange.getRequestHeaders().getFirst("X-API-LCID")));
        CloudStandIn.respond(exchange, 201, null, (byte[]) null);
    }
}
