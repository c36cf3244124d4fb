/*
 * Stand-in for the cloud's sign-in service (ATP, /atp/), which can't be had here. A plain stand-in: it
 * knows only the accounts a test registers (user name, password, the account's lcid and access token) and
 * answers the app's token operation (com.bridato.lcc.atp.ATPOperationFactory): POST /atp/token with a form
 * (grant_type, username, password, lcid, target_opco, ...). A password grant with a registered user's
 * password, or a refresh_token grant (the refresh token in the password field) with a token this stand-in
 * gave, answers 200 with the JSON AccessToken reads: lcid, access_token, refresh_token, expires_in and
 * snc_location_uri (the config stand-in's /snc). An account without a plan (setPlan) answers its right
 * password with 206 and a Location header naming the tariffs stand-in's plans for it
 * (/tariffs/offers?account=<user>), as the cloud answers a user who must choose a plan first. Anything
 * else answers 401.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AtpStandIn {

    public static final String PREFIX = "/atp/";

    /** Seconds an access token lasts, as the app stores it. */
    public static final String EXPIRES_IN = "1209599";

    private static final class Account {
        final String username;
        final String password;
        final String lcid;
        final String accessToken;
        final String refreshToken;
        volatile boolean plan = true;

        Account(String username, String password, String lcid, String accessToken) {
            this.username = username;
            this.password = password;
            this.lcid = lcid;
            this.accessToken = accessToken;
            this.refreshToken = "refresh-" + lcid;
        }
    }

    private final List<Account> accounts = new CopyOnWriteArrayList<Account>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
    private String sncLocationUri;
    private String tariffsUrl;

    public void register(CloudStandIn cloud) {
        sncLocationUri = cloud.url(ConfigStandIn.PREFIX);
        tariffsUrl = cloud.url(TariffsStandIn.PREFIX + "/offers");
        cloud.register(PREFIX, this::handle);
    }

    /** An account that signs in with this user name and password, and is given this lcid and access token. */
    public void addUser(String username, String password, String lcid, String accessToken) {
        accounts.add(new Account(username, password, lcid, accessToken));
    }

    /** Whether the account has a plan (each account has one until a test says otherwise). */
    public void setPlan(String username, boolean plan) {
        for (Account account : accounts) {
            if (account.username.equals(username)) {
                account.plan = plan;
            }
        }
    }

    /** The forms of the token requests received so far, oldest first. */
    public List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (!"token".equals(path) || !"POST".equals(exchange.getRequestMethod())) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        Map<String, String> form = CloudStandIn.parameters(new String(CloudStandIn.readBody(exchange), StandardCharsets.UTF_8));
        requests.add(form);
        Account account = find(form);
        if (account == null) {
            CloudStandIn.respond(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        if (!account.plan && "password".equals(form.get("grant_type"))) {
            exchange.getResponseHeaders().set("Location", tariffsUrl + "?account=" + account.username);
            CloudStandIn.respond(exchange, 206, null, (byte[]) null);
            return;
        }
        String json = "{\"lcid\":\"" + account.lcid + "\",\"access_token\":\"" + account.accessToken
                + "\",\"refresh_token\":\"" + account.refreshToken + "\",\"expires_in\":\"" + EXPIRES_IN
                + "\",\"snc_location_uri\":\"" + sncLocationUri + "\"}";
        CloudStandIn.respond(exchange, 200, "application/json", json);
    }

    private Account find(Map<String, String> form) {
        String grant = form.get("grant_type");
        for (Account account : accounts) {
            if ("password".equals(grant) && account.username.equals(form.get("username"))
                    && account.password.equals(form.get("password"))) {
                return account;
            }
            if ("refresh_token".equals(grant) && account.refreshToken.equals(form.get("password"))) {
                return account;
            }
        }
        return null;
    }
}
