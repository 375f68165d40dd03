/*
 * Stand-in for the payment provider's subscription API, a billing service that is not rebuilt
 * here. It serves the three calls the app makes (create a subscriber, read a subscriber, activate
 * or suspend one) over HTTP on this machine and keeps the subscribers it created. A subscriber has
 * no card, so it reads as unpaid, unless a test's own call adds one.
 */
package paymentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentApiServer implements AutoCloseable {

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, JsonObject> subscribers = new ConcurrentHashMap<>();

    /** Serves at baseUrl, an http address on this machine such as http://127.0.0.1:18080. */
    public static PaymentApiServer start(String baseUrl) throws IOException {
        return new PaymentApiServer(baseUrl);
    }

    private PaymentApiServer(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/p/subscriptions/", this::handle);
        server.start();
    }

    /** What a customer does on the card page: the subscriber gets a card in the holder's name. */
    public void addCard(String subscriberUid, String holderName) {
        JsonObject card = new JsonObject();
        card.addProperty("name", holderName);
        subscribers.get(subscriberUid).add("activeSource", card);
    }

    public String status(String subscriberUid) {
        return subscribers.get(subscriberUid).get("status").getAsString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestHeaders().getFirst("x-api-key");
            String token = exchange.getRequestHeaders().getFirst("x-access-token");
            // Any non-empty key and token pass here; a real billing service would check them
            // against an account.
            if (key == null || key.isEmpty() || token == null || token.isEmpty()) {
                reply(exchange, 403, failure("Missing credentials"));
                return;
            }
            // /p/subscriptions/{subscription}/subscriber[/{uid}[/action/{action}]]
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String subscription = parts.length > 3 ? parts[3] : "";
            boolean subscriberPath = parts.length > 4 && parts[4].equals("subscriber");
            String method = exchange.getRequestMethod();
            if (subscriberPath && parts.length == 5 && method.equals("POST")) {
                create(exchange, subscription);
                return;
            }
            JsonObject subscriber = parts.length > 5 ? subscribers.get(parts[5]) : null;
            if (!subscriberPath || subscriber == null || !subscriber.get("subscription").getAsString().equals(subscription)
                    || !method.equals("GET")) {
                reply(exchange, 404, failure("Subscriber not found"));
            } else if (parts.length == 6) {
                JsonObject data = new JsonObject();
                data.addProperty("url", baseUrl + "/p/subscriber/" + parts[5]);
                JsonObject view = subscriber.deepCopy();
                view.remove("subscription");
                data.add("subscriber", view);
                reply(exchange, 200, success(data));
            } else if (parts.length == 8 && parts[6].equals("action")
                    && (parts[7].equals("activate") || parts[7].equals("suspend"))) {
                subscriber.addProperty("status", parts[7].equals("activate") ? "active" : "suspended");
                reply(exchange, 200, success(JsonNull.INSTANCE));
            } else {
                reply(exchange, 404, failure("Unknown action"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, failure(e.getMessage()));
        }
    }

    private void create(HttpExchange exchange, String subscription) throws IOException {
        JsonObject request;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(body).getAsJsonObject();
        }
        JsonObject customer = request.getAsJsonObject("customer");
        String uid = UUID.randomUUID().toString();

        JsonObject customerData = new JsonObject();
        customerData.add("name", customer.get("name"));
        customerData.add("identification", customer.get("identification"));
        customerData.add("email", customer.get("email"));
        JsonObject subscriber = new JsonObject();
        subscriber.addProperty("uid", uid);
        subscriber.addProperty("subscription", subscription);
        subscriber.addProperty("status", "active");
        subscriber.add("reference", request.get("reference"));
        subscriber.addProperty("created", java.time.Instant.now().toString());
        subscriber.add("activeSource", JsonNull.INSTANCE);
        subscriber.add("customerData", customerData);
        subscribers.put(uid, subscriber);

        JsonObject data = new JsonObject();
        JsonObject subscriptionData = new JsonObject();
        subscriptionData.addProperty("uid", subscription);
        data.add("subscription", subscriptionData);
        data.addProperty("uid", uid);
        data.add("reference", request.get("reference"));
        data.addProperty("sourceUrl", baseUrl + "/p/sources/" + uid);
        data.addProperty("subscriberUrl", baseUrl + "/p/subscriber/" + uid);
        reply(exchange, 200, success(data));
    }

    private static JsonObject success(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("result", true);
        envelope.add("data", data);
        return envelope;
    }

    private static JsonObject failure(String error) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("result", false);
        envelope.addProperty("error", error);
        return envelope;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
