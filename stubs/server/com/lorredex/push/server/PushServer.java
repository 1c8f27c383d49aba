/*
 * Stand-in for the push service's server, for tests and the example only (the real service cannot be
 * had here). In memory: the REST routes under https://<host>:443/api/ (installations, user attributes,
 * tags, device token, events, deferred deep link, verification codes) and, on an embedded MQTT broker
 * on ssl port 4443, the routing the SDK expects from its server (publish -> user topic, delivery report);
 * the broker keeps client sessions across stop()/start() in a temporary directory.
 * Both listen on 127.0.0.1 with the keystore named by javax.net.ssl.trustStore(Password).
 */
package com.lorredex.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class PushServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTPS_PORT = 443;
    public static final int MQTT_SSL_PORT = 4443;

    private static PushServer instance;
    private static Path brokerData;

    private final Map<String, JSONObject> installations = new LinkedHashMap<>();
    private final Map<String, JSONObject> deepLinks = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, String> logins = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject pendingDeepLink;
    private int refusals;
    private HttpsServer https;
    private Server broker;

    /** Starts both listeners once per JVM (class loader); later calls return the running server. */
    public static synchronized PushServer start() throws Exception {
        if (instance == null) {
            PushServer server = new PushServer();
            server.startHttps();
            server.startBroker();
            instance = server;
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.https.stop(0);
        if (instance.broker != null) {
            instance.broker.stopServer();
        }
        instance = null;
    }

    /** Forgets every installation, event, code, pending deep link and refusal. */
    public synchronized void reset() {
        installations.clear();
        deepLinks.clear();
        events.clear();
        codes.clear();
        pendingDeepLink = null;
        refusals = 0;
    }

    /** Refuses the next n installation saves with HTTP 503, as a service that is down would. */
    public synchronized void failNext(int n) {
        refusals = n;
    }

    /** A snapshot: copies of the installations, which the routes go on changing. */
    public synchronized Map<String, JSONObject> installations() {
        Map<String, JSONObject> copy = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JSONObject> entry : installations.entrySet()) {
                copy.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    /**
     * Events received so far, each {"source":"mqtt","topic","name","installationId","body"} for a
     * track/event topic, or {"source":"rest","installationId","body"} for an events call.
     */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** "username:password" of the last MQTT connect of each client id. */
    public synchronized Map<String, String> logins() {
        return new LinkedHashMap<>(logins);
    }

    /** Installations created from now on get this deferred deep link (null clears it). */
    public synchronized void setDeferredDeepLink(String link, String label) throws JSONException {
        pendingDeepLink = link == null ? null : new JSONObject().put("deepLink", link).put("label", label);
    }

    public synchronized String lastCode(String userId) {
        return codes.get(userId);
    }

    /** Sends a message to the devices from the server side. */
    public void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "push-server");
    }

    // ---- HTTPS ----

    private static char[] storePassword() {
        return System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    }

    private void startHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), storePassword());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePassword());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-server-https");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/api/", this::handle);
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            answer = route(exchange.getRequestMethod(), path, text);
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.status, e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error(400, String.valueOf(e));
        }
        if (answer == null) {
            status = 404;
            answer = error(404, "Not found: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("statusCode", status).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Returns the answer, or null for an unknown route or installation. */
    private synchronized Object route(String method, String[] path, String text) throws Exception {
        JSONObject body = text.isEmpty() || text.startsWith("[") ? new JSONObject() : new JSONObject(text);
        if (path[0].equals("verification") && path.length == 2 && method.equals("POST")) {
            return verification(path[1], body);
        }
        if (!path[0].equals("installations")) return null;
        if (path.length == 1) {
            if (method.equals("POST") && refusals > 0) {
                refusals--;
                throw new HttpError(503, "Service unavailable");
            }
            return method.equals("POST") ? upsert(body) : null;
        }
        JSONObject installation = installations.get(path[1]);
        if (installation == null) return null;
        String id = path[1];
        String action = path.length > 2 ? method + " " + path[2] : method;
        switch (action) {
            case "PUT":
                merge(installation, body);
                installation.put("id", id);
                return installation;
            case "DELETE":
                installations.remove(id);
                deepLinks.remove(id);
                return new JSONObject().put("count", 1);
            case "POST userInfo":
                return new JSONObject().put("id", id).put("userInfo", userInfo(installation, body));
            case "POST incrementAttribute":
                return new JSONObject().put("id", id).put("userInfo", increment(installation,
                        text.startsWith("[") ? new JSONArray(text) : body.getJSONArray("attributes")));
            case "POST tags":
                return new JSONObject().put("id", id).put("tags", tags(installation, body));
            case "PUT deviceToken":
                for (String key : new String[]{"deviceToken", "tokenStatus", "tokenError"}) {
                    if (body.has(key)) installation.put(key, body.get(key));
                }
                return new JSONObject().put("id", id).put("deviceToken", installation.opt("deviceToken"));
            case "POST events":
                events.add(new JSONObject().put("source", "rest").put("installationId", id).put("body", body));
                JSONArray data = body.optJSONArray("eventData");
                return new JSONObject().put("count", data == null ? 0 : data.length());
            case "GET deferredDeepLink":
                JSONObject link = deepLinks.get(id);
                return link == null ? new JSONObject() : new JSONObject(link.toString());
            default:
                return null;
        }
    }

    /** Creates an installation, or updates the one named by the body's id. */
    private JSONObject upsert(JSONObject body) throws JSONException {
        String id = body.optString("id", "");
        JSONObject installation = installations.get(id);
        if (installation == null) {
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            installation = new JSONObject();
            installations.put(id, installation);
            if (pendingDeepLink != null) deepLinks.put(id, pendingDeepLink);
        }
        merge(installation, body);
        installation.put("id", id);
        return installation;
    }

    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private static JSONObject userInfoOf(JSONObject installation) throws JSONException {
        JSONObject info = installation.optJSONObject("userInfo");
        if (info == null) {
            info = new JSONObject();
            installation.put("userInfo", info);
        }
        return info;
    }

    /** Sets the given attributes, then applies each key's metaData: unset, addToArray, removeFromArray, date. */
    private static JSONObject userInfo(JSONObject installation, JSONObject body) throws JSONException {
        JSONObject info = userInfoOf(installation);
        JSONObject attrs = body.optJSONObject("userInfo");
        if (attrs != null) merge(info, attrs);
        JSONObject metaData = body.optJSONObject("metaData");
        JSONObject keys = metaData == null ? null : metaData.optJSONObject("keys");
        if (keys == null) return info;
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject meta = keys.getJSONObject(key);
            String operation = meta.optString("operation", "");
            if (operation.equals("unset")) {
                info.remove(key);
            } else if (operation.equals("addToArray") || operation.equals("removeFromArray")) {
                JSONArray current = info.optJSONArray(key);
                List<Object> values = new ArrayList<>();
                for (int i = 0; current != null && i < current.length(); i++) values.add(current.get(i));
                JSONArray given = meta.optJSONArray("value");
                for (int i = 0; given != null && i < given.length(); i++) {
                    Object value = given.get(i);
                    if (operation.equals("removeFromArray")) {
                        values.removeIf(v -> v.toString().equals(value.toString()));
                    } else if (values.stream().noneMatch(v -> v.toString().equals(value.toString()))) {
                        values.add(value);
                    }
                }
                info.put(key, new JSONArray(values));
            } else if (meta.optString("type").equals("date") && info.opt(key) instanceof Number) {
                info.put(key, ((Number) info.get(key)).longValue());
            }
        }
        return info;
    }

    private static JSONObject increment(JSONObject installation, JSONArray attributes) throws JSONException {
        JSONObject info = userInfoOf(installation);
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            String key = attribute.getString("attribute");
            info.put(key, info.optDouble(key, 0) + attribute.getDouble("value"));
        }
        return info;
    }

    private static JSONArray tags(JSONObject installation, JSONObject body) throws JSONException {
        List<String> tags = new ArrayList<>();
        JSONArray current = installation.optJSONArray("tags");
        for (int i = 0; current != null && i < current.length(); i++) tags.add(current.getString(i));
        JSONArray add = body.optJSONArray("add");
        for (int i = 0; add != null && i < add.length(); i++) {
            if (!tags.contains(add.getString(i))) tags.add(add.getString(i));
        }
        JSONArray remove = body.optJSONArray("remove");
        for (int i = 0; remove != null && i < remove.length(); i++) tags.remove(remove.getString(i));
        JSONArray result = new JSONArray(tags);
        installation.put("tags", result);
        return result;
    }

    private JSONObject verification(String method, JSONObject body) throws Exception {
        String userId = body.getString("userId");
        if (method.equals("requestCode")) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(userId, code);
            return new JSONObject().put("userId", userId).put("media", body.opt("media")).put("sent", true);
        }
        if (method.equals("verifyCode")) {
            String code = codes.get(userId);
            if (code == null || !code.equals(body.optString("code"))) {
                throw new HttpError(401, "Invalid verification code for " + userId);
            }
            codes.remove(userId);
            return new JSONObject().put("userId", userId).put("verified", true);
        }
        return null;
    }

    // ---- MQTT ----

    /** Stops only the MQTT broker (the devices lose their realtime connection); REST stays up. */
    public void stopBroker() {
        broker.stopServer();
        broker = null;
    }

    /** Starts the MQTT broker (again). */
    public void startBroker() throws IOException {
        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(MQTT_SSL_PORT));
        props.setProperty("jks_path", System.getProperty("javax.net.ssl.trustStore"));
        props.setProperty("key_store_password", System.getProperty("javax.net.ssl.trustStorePassword"));
        props.setProperty("key_manager_password", System.getProperty("javax.net.ssl.trustStorePassword"));
        // Persistent, so that after stop()/start() the broker still knows each client's session and
        // subscriptions, as the real service does.
        if (brokerData == null) {
            brokerData = Files.createTempDirectory("push-broker");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> files = Files.walk(brokerData)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }));
        }
        props.setProperty("persistence_enabled", "true");
        props.setProperty("data_path", brokerData.toString());
        props.setProperty("allow_anonymous", "true");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new Router()), null,
                (clientId, username, password) -> {
                    synchronized (PushServer.this) {
                        logins.put(clientId, username + ":" + (password == null ? null : new String(password, StandardCharsets.UTF_8)));
                    }
                    return true;
                }, null);
    }

    /**
     * Routes app/<appId>/publish/<user>/<channel> to app/<appId>/user/<user|public>/<channel> and reports
     * the delivery to the sender (client id appId/userId/installationId) on
     * app/<appId>/delivery/<senderUserId>/<messageId>; keeps track/event payloads.
     */
    private final class Router extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "push-server-router";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String topic = msg.getTopicName();
            String payload = new String(ByteBufUtil.getBytes(msg.getPayload()), StandardCharsets.UTF_8);
            String[] parts = topic.split("/", 5);
            if (parts.length < 5 || !parts[0].equals("app")) return;
            try {
                if (parts[2].equals("publish")) {
                    String user = parts[3].equals("*") ? "public" : parts[3];
                    publish("app/" + parts[1] + "/user/" + user + "/" + parts[4], payload);
                    String[] client = msg.getClientID().split("/");
                    String sender = client.length == 3 ? client[1] : msg.getClientID();
                    String messageId = new JSONObject(payload).optString("id", UUID.randomUUID().toString());
                    publish("app/" + parts[1] + "/delivery/" + sender + "/" + messageId, new JSONObject()
                            .put("id", UUID.randomUUID().toString()).put("messageId", messageId).put("channel", user + "/" + parts[4])
                            .put("deliveredAt", System.currentTimeMillis()).toString());
                } else if (parts[2].equals("track") || parts[2].equals("event")) {
                    Object body = payload.startsWith("{") ? new JSONObject(payload) : payload;
                    synchronized (PushServer.this) {
                        events.add(new JSONObject().put("source", "mqtt").put("topic", topic)
                                .put("name", parts[3]).put("installationId", parts[4]).put("body", body));
                    }
                }
            } catch (Exception e) {
                onSessionLoopError(e);
            }
        }
    }
}
