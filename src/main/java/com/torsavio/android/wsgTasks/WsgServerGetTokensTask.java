/*
 * Prepares a GET to the account tokens endpoint, authenticated with the account name and a PIN
 * taken from the params. All the work is in addHeaders, which runs in this order: it shortens
 * accountName for two auth domains, sets the URL, method and no-body flag on the manager's
 * connection object, then adds the Basic auth, client-auth and device headers. The app id and
 * load-balancer cookie headers are added only when present. accountName is an inherited field and
 * is reassigned here, so any later use of it sees the shortened value.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;

public class WsgServerGetTokensTask extends WsgServerAbstractTask implements Params {

    private static final String logTag = WsgServerGetTokensTask.class.getSimpleName();

    public WsgServerGetTokensTask(final WsgService wsgService,
            final WsgServerManager manager, final Hashtable<String, Object> hashtable) {
        super(wsgService, manager, hashtable);
    }

    @Override
    public final void buildRequest() {
        // Nothing In here
    }

    @Override
    public final void addHeaders() {

        WsgConnectionInfo wsgConn = manager.waitCycle();

        // AUTH_DOMAIN_HEADER must be set, because a null value throws NullPointerException at the
        // equals checks below.
        String authDomainHeader = (String) getParam("AUTH_DOMAIN_HEADER");
        String update_url = (String) getParam("updateURL");
        String pin = (String) getParam("PIN");

        // If the client is in one of these auth domains and the user entered an 11 digit MDN
        // which starts with a "1" then strip off the '1' at the start
        if((authDomainHeader.equals("vzw.portal.sso") || authDomainHeader.equals("vz.domain")) &&
           (accountName.length() == 11 && accountName.startsWith("1"))) {
            // Example: "15551234567" becomes "5551234567". Because the inherited field is
            // reassigned, the URL and the Authorization header below use the shortened value.
            accountName = accountName.substring(1);
            log.debug(logTag, " Updated WSG fAccountName :: " + accountName);
        }

        log.debug(logTag, "FAccountName is %s", accountName);
        // update_url is appended verbatim right after /account/tokens, with no separator added. An
        // empty or null value gives the plain tokens path.
        if (update_url != null && update_url.length() > 0) {

            log.debug(logTag, "Wsg Get url for PIN is : /wsg/public/nab/v3/" + accountName
                    + "/account/tokens" + update_url);
            wsgConn.setRelativeUrl("/wsg/public/nab/v3/" + accountName + "/account/tokens" + update_url);
        } else {
            wsgConn.setRelativeUrl("/wsg/public/nab/v3/" + accountName + "/account/tokens");
        }
        // hasBody is cleared because this GET sends no request body.
        wsgConn.hasBody = false;
        wsgConn.httpMethod = "GET";
        log.debug(logTag, " WSG fAuthDomainHeader :: " + authDomainHeader);

        // The PIN plays the role of the password. Example: account "5551234567" with PIN "1234"
        // encodes "5551234567:1234". A null PIN is encoded as the text "null".
        byte[] encoded = Base64.encode((accountName + ":" + pin).getBytes());

        wsgConn.headers.put("Authorization", "Basic " + new String(encoded));
        wsgConn.headers.put("Content-type", "application/xml");

        // We send different x-f1-client-authorization to the server based on whether the device is a
        // phone or a tablet
        if (tabletDevice) {
            wsgConn.headers
                    .put("X-F1-Client-Authorization",
                            "Basic YzJoaGNtVmtMblJoWW14bGRDNWpiMjUwWlc1MGFIVmlPbU52Ym5SbGJuUm9kV0pmZEdGaWJHVjBYMk5zYVdWdWRBPT06SE5DbmliOXI0QlRCc0ZWUlVEbGpCeU5JTjBndlRZbldBcWNIZGVK");
        } else {
            wsgConn.headers
                    .put("X-F1-Client-Authorization",
                            "Basic YVdOekxuQnZjblJoYkRwcFkzTmZZMnhwWlc1MFgybGs6aWNzX2NsaWVudF9wYXNzd29yZA==");
        }
        wsgConn.headers.put("Authorization-Domain", authDomainHeader);
        wsgConn.headers.put("X-SNCR-Client-Model-Mapping", deviceModel);
        wsgConn.headers.put("X-SNCR-Client-Version", softwareVersion);
        wsgConn.headers.put("X-SNCR-Client-Platform", "HANDSET");

        // The app id and lb-cookie headers are added only when they are non-null, because
        // Hashtable.put throws NullPointerException on a null value.
        if (appId != null) {
            wsgConn.headers.put("X-SNCR-APP-ID", appId);
        }
        String lbCookie = (String) getParam("lb-cookie");
        if (lbCookie != null) {
            wsgConn.headers.put("lb-cookie", lbCookie);
        }

    }
}
