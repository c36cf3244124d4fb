/*
 * Stand-in for the cloud's billing service (/tariffs/), which can't be had here: a plain one. It lists
 * the plans a test adds (GET /tariffs/offers, the location that sign-in's tariffs redirect names) as
 * the app's ListAvailableTariffsRequest reads them, and takes orders (POST
 * /tariffs/user/<uid>/offers?nonce=..., OrderTariffRequest's form body) and records them. Every order
 * stays unpaid: it answers 402 Payment Required; only a test's own call (grantPurchase) lets an order of
 * that account answer 201. GET /tariffs (the client config's upgrade page) shows the plans and the
 * account's state.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TariffsStandIn {

    public static final String PREFIX = "/tariffs";

    /** A plan as the offers list names it. */
    public static final class Offer {
        public final String productId;
        public final String productName;
        public final String capacity;
        public final String subscriptionPrice;
        public final String subscriptionInterval;
        public final String shortDescription;

        public Offer(String productId, String productName, String capacity, String subscriptionPrice,
                String subscriptionInterval, String shortDescription) {
            this.productId = productId;
            this.productName = productName;
            this.capacity = capacity;
            this.subscriptionPrice = subscriptionPrice;
            this.subscriptionInterval = subscriptionInterval;
            this.shortDescription = shortDescription;
        }
    }

    /** An order as it was sent: the account its nonce was given to, the product, and the answer. */
    public static final class Order {
        public final String account;
        public final String userUid;
        public final String productId;
        public final String productName;
        public final boolean paid;

        Order(String account, String userUid, String productId, String productName, boolean paid) {
            this.account = account;
            this.userUid = userUid;
            this.productId = productId;
            this.productName = productName;
            this.paid = paid;
        }
    }

    private final Map<String, Offer> offers = new LinkedHashMap<String, Offer>();
    /** nonce -> the account (the offers request's "account" parameter) it was given to */
    private final Map<String, String> nonces = new HashMap<String, String>();
    private final Set<String> purchases = new HashSet<String>();
    private final List<Order> orders = new ArrayList<Order>();

    public void register(CloudStandIn cloud) {
        cloud.register(PREFIX, this::handle);
    }

    public synchronized void addOffer(Offer offer) {
        offers.put(offer.productId, offer);
    }

    /** Only a test calls this: the account's next orders are paid. */
    public synchronized void grantPurchase(String account) {
        purchases.add(account);
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<Order>(orders);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("^/+|/+$", "");
        Map<String, String> query = CloudStandIn.parameters(exchange.getRequestURI().getRawQuery());
        byte[] body = CloudStandIn.readBody(exchange);
        synchronized (this) {
            if ("GET".equals(method) && path.equals("offers")) {
                listOffers(exchange, query.get("account"));
            } else if ("POST".equals(method) && path.startsWith("user/") && path.endsWith("/offers")) {
                String userUid = path.substring("user/".length(), path.length() - "/offers".length());
                order(exchange, userUid, query.get("nonce"),
                        CloudStandIn.parameters(new String(body, StandardCharsets.UTF_8)));
            } else if ("GET".equals(method) && (path.isEmpty() || path.equals("upgrade"))) {
                upgradePage(exchange, query.get("account"));
            } else {
                CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            }
        }
    }

    private void listOffers(HttpExchange exchange, String account) throws IOException {
        if (offers.isEmpty()) {
            CloudStandIn.respond(exchange, 404, null, (byte[]) null);
            return;
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.put(nonce, account == null ? "" : account);
        StringBuilder json = new StringBuilder("{\"nonce\":").append(quote(nonce))
                .append(",\"showFooter\":true,\"offers\":[");
        boolean first = true;
        for (Offer offer : offers.values()) {
            json.append(first ? "" : ",").append("{\"productId\":").append(quote(offer.productId))
                    .append(",\"productName\":").append(quote(offer.productName))
                    .append(",\"mondrianProductName\":").append(quote(offer.productId))
                    .append(",\"capacity\":").append(quote(offer.capacity))
                    .append(",\"subscriptionPrice\":").append(quote(offer.subscriptionPrice))
                    .append(",\"subscriptionInterval\":[").append(quote(offer.subscriptionInterval)).append("]")
                    .append(",\"shortDescription\":").append(quote(offer.shortDescription)).append("}");
            first = false;
        }
        CloudStandIn.respond(exchange, 200, "application/json", json.append("]}").toString());
    }

    /** An unknown nonce is a 401 (errorCode 211), an unknown product a 404; else the order is kept. */
    private void order(HttpExchange exchange, String userUid, String nonce, Map<String, String> form)
            throws IOException {
        String account = nonce == null ? null : nonces.get(nonce);
        if (account == null) {
            CloudStandIn.respond(exchange, 401, "application/json", "{\"errorCode\":\"211\"}");
            return;
        }
        String productId = form.get("productId");
        Offer offer = productId == null ? null : offers.get(productId);
        if (offer == null) {
            CloudStandIn.respond(exchange, 404, "application/json", "{\"errorCode\":\"404\"}");
            return;
        }
        boolean paid = purchases.contains(account);
        orders.add(new Order(account, userUid, productId, form.get("productName"), paid));
        if (paid) {
            CloudStandIn.respond(exchange, 201, "application/json",
                    "{\"productId\":" + quote(productId) + ",\"status\":\"paid\"}");
        } else {
            CloudStandIn.respond(exchange, 402, "application/json",
                    "{\"productId\":" + quote(productId) + ",\"status\":\"unpaid\"}");
        }
    }

    private void upgradePage(HttpExchange exchange, String account) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Plans</h1><ul>");
        for (Offer offer : offers.values()) {
            html.append("<li>").append(escape(offer.productName)).append(": ").append(escape(offer.capacity))
                    .append(", ").append(escape(offer.subscriptionPrice)).append("/")
                    .append(escape(offer.subscriptionInterval)).append("</li>");
        }
        html.append("</ul><p>").append(account != null && purchases.contains(account) ? "paid" : "unpaid")
                .append("</p></body></html>");
        CloudStandIn.respond(exchange, 200, "text/html; charset=UTF-8", html.toString());
    }

    private static String quote(String value) {
        if (value == null) {
            return "\"\"";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
