// Stand-in for the store's server-plugin API (not the real store): checks each request's SS1
// signature, signs each answer, and serves handshake, long poll, confirm and heartbeat on
// loopback. The commands it hands out are typed on standard input, one JSON object a line.
package standin.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ShopApi {

    private static final String PREFIX = "/api/v1/servers/";

    private final String apiKey;
    private final SecretKeySpec secret;
    private final String storeName;
    private final String serverName;
    private final PrintStream out;
    /** Commands not yet ended or parked, by id; each poll hands them out again until confirmed. */
    private final Map<String, JsonObject> pending = new LinkedHashMap<>();
    /** The claim each id was last handed out under; only that claim may confirm it. */
    private final Map<String, String> claimOf = new HashMap<>();
    private int port;
    private HttpServer http;
    private ExecutorService workers;

    public ShopApi(int port, String apiKey, String serverSecret, String storeName, String serverName, PrintStream out) {
        this.port = port;
        this.apiKey = apiKey;
        this.secret = new SecretKeySpec(serverSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        this.storeName = storeName;
        this.serverName = serverName;
        this.out = out;
    }

    /** Arguments: port, api-key, server-secret, store name, server name; each has a default. */
    public static void main(String[] args) throws IOException {
        String[] a = {"8787", "ssk_standin_key_0123456789", "sss_standin_secret_0123456789abcdefghij", "Stand-in Store", "Survival"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        ShopApi api = new ShopApi(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4], System.out);
        api.start();
        System.out.println("Stand-in store API on http://localhost:" + api.port() + " (api-key " + a[1]
                + ", server-secret " + a[2] + "). Type one command as JSON a line.");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) api.offer(line);
            }
        }
        api.stop();
    }

    /** Listens on loopback; after a stop it listens on the same port again, with its state kept. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        http.createContext(PREFIX, this::handle);
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    public int port() { return port; }

    /** Queues one command line; an id seen before counts as that command handed out again. */
    public void offer(String line) {
        try {
            JsonObject command = JsonParser.parseString(line).getAsJsonObject();
            for (String field : List.of("id", "command", "trigger", "requiresOnline")) {
                if (!command.has(field)) throw new IllegalArgumentException(field);
            }
            synchronized (this) {
                pending.put(command.get("id").getAsString(), command);
                notifyAll();
            }
        } catch (RuntimeException e) {
            out.println("Skipped line, not a JSON command with id, command, trigger and requiresOnline: " + line);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        String nonce = exchange.getRequestHeaders().getFirst("X-StillShop-Nonce");
        String canonical = String.join("\n", "SS1-REQ", exchange.getRequestMethod().toUpperCase(Locale.ROOT), path,
                String.valueOf(exchange.getRequestHeaders().getFirst("X-StillShop-Timestamp")), String.valueOf(nonce), sha256Hex(body));
        String signature = String.valueOf(exchange.getRequestHeaders().getFirst("X-StillShop-Signature")).toLowerCase(Locale.ROOT);
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-StillShop-Key")) || nonce == null
                || !MessageDigest.isEqual(hmac(canonical).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            out.println("401: wrong api-key or signature on " + path);
            send(exchange, 401, new JsonObject(), null);
            return;
        }
        JsonObject answer = new JsonObject();
        int status = 200;
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            switch (path.substring(PREFIX.length())) {
                case "handshake" -> {
                    out.println("handshake " + request);
                    answer.add("store", named(storeName));
                    answer.add("server", named(serverName));
                }
                case "poll" -> answer = poll(request.get("limit").getAsInt(), request.get("waitSeconds").getAsInt());
                case "confirm" -> answer = confirm(request);
                case "heartbeat" -> out.println("heartbeat " + request);
                default -> {
                    status = 404;
                    answer.addProperty("error", "no such endpoint");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", String.valueOf(e.getMessage()));
        }
        send(exchange, status, answer, nonce);
    }

    private static JsonObject named(String name) {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        return object;
    }

    /** Waits up to waitSeconds for a command, then hands out at most limit under a fresh claim. */
    private synchronized JsonObject poll(int limit, int waitSeconds) {
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        try {
            for (long left; pending.isEmpty() && (left = deadline - System.currentTimeMillis()) > 0; ) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonObject answer = new JsonObject();
        if (pending.isEmpty()) return answer;
        String claim = "claim-" + UUID.randomUUID();
        JsonArray commands = new JsonArray();
        for (Iterator<JsonObject> it = pending.values().iterator(); it.hasNext() && commands.size() < limit; ) {
            JsonObject command = it.next();
            claimOf.put(command.get("id").getAsString(), claim);
            commands.add(command);
        }
        answer.addProperty("claimToken", claim);
        answer.add("commands", commands);
        return answer;
    }

    /** EXECUTED and FAILED end a command, DEFERRED parks it; ids the claim does not hold are rejected. */
    private synchronized JsonObject confirm(JsonObject request) {
        String claim = request.get("claimToken").getAsString();
        JsonArray accepted = new JsonArray();
        JsonArray rejected = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("results")) {
            JsonObject result = element.getAsJsonObject();
            String id = result.get("id").getAsString();
            boolean held = claim.equals(claimOf.get(id));
            if (held) pending.remove(id);
            (held ? accepted : rejected).add(id);
            out.println(id + " " + result.get("status").getAsString()
                    + (result.has("error") ? ": " + result.get("error").getAsString() : "")
                    + (held ? "" : " (rejected: claim " + claim + " does not hold it)"));
        }
        JsonObject answer = new JsonObject();
        answer.add("accepted", accepted);
        answer.add("rejected", rejected);
        return answer;
    }

    /** Signs the answer over SS1-RES when the request carried a nonce. */
    private void send(HttpExchange exchange, int status, JsonObject answer, String nonce) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        if (nonce != null) {
            String timestamp = Long.toString(System.currentTimeMillis());
            exchange.getResponseHeaders().set("X-StillShop-Timestamp", timestamp);
            exchange.getResponseHeaders().set("X-StillShop-Signature",
                    hmac(String.join("\n", "SS1-RES", Integer.toString(status), nonce, timestamp, sha256Hex(bytes))));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private String hmac(String canonical) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secret);
            return HexFormat.of().formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
