/*
 * Sends signed JSON POSTs to StillShop and returns a response body only after its signature
 * verifies. Each call serializes the body once, signs a canonical string built from the method,
 * path, timestamp, random nonce and body hash, and sends the signature in headers. On the way
 * back, 401 and 429 map to their own exceptions, while every other response must carry a signature
 * over status, request nonce, response timestamp and body. Only then is the body parsed, and
 * 4xx/5xx becomes ApiException. One OkHttpClient is shared across calls until shutdown.
 */
package pl.dorlarex.stillshop.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Thin, signing HTTP client for the StillShop server-plugin API (SS1 protocol). */
public final class ApiClient {

    public static final String HEADER_KEY = "X-StillShop-Key";
    public static final String HEADER_TIMESTAMP = "X-StillShop-Timestamp";
    public static final String HEADER_NONCE = "X-StillShop-Nonce";
    public static final String HEADER_SIGNATURE = "X-StillShop-Signature";

    /** The request was rejected as unauthenticated (401). */
    public static final class AuthException extends IOException {
        public AuthException(String message) { super(message); }
    }

    /** StillShop rate-limited us (429). */
    public static final class RateLimitedException extends IOException {
        public RateLimitedException(String message) { super(message); }
    }

    /** A response arrived, but its signature did not verify - treat it as untrusted. */
    public static final class SignatureException extends IOException {
        public SignatureException(String message) { super(message); }
    }

    /** A non-auth 4xx/5xx from StillShop; {@link #body} is the parsed response body. */
    public static final class ApiException extends IOException {
        private final int status;
        private final JsonObject body;

        public ApiException(int status, JsonObject body) {
            super("StillShop API error " + status + ": " + body);
            this.status = status;
            this.body = body;
        }

        public int status() { return status; }

        public JsonObject body() { return body; }
    }

    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * URL-safe Base64 without padding keeps the nonce free of "+", "/" and "=" in a header.
     */
    private static final Base64.Encoder NONCE_ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final OkHttpClient http;
    private final HttpUrl baseUrl;
    private final String apiKey;
    private final HmacSigner signer;
    private final String userAgent;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param endpoint  StillShop root URL
     * @param apiKey    value for the {@code X-StillShop-Key} header
     * @param secret    HMAC signing secret
     * @param userAgent value for the {@code User-Agent} header
     */
    public ApiClient(String endpoint, String apiKey, String secret, String userAgent) {
        // HttpUrl.parse returns null for strings that are not http or https URLs.
        HttpUrl parsed = HttpUrl.parse(endpoint);
        if (parsed == null) {
            throw new IllegalArgumentException("Invalid endpoint URL: " + endpoint);
        }
        this.baseUrl = parsed;
        this.apiKey = apiKey;
        this.signer = new HmacSigner(secret);
        this.userAgent = userAgent;

        // These per-phase timeouts apply to every call, alongside the per-call deadline set in
        // post.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(60))
                .writeTimeout(Duration.ofSeconds(15))
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * POSTs a signed JSON body to {@code path} and returns the verified JSON response.
     *
     * @param timeout per-call deadline applied to the whole round trip
     * @throws AuthException            on 401
     * @throws RateLimitedException     on 429
     * @throws SignatureException       if the response signature does not verify
     * @throws ApiException             on any other 4xx/5xx
     * @throws IOException              on transport failure / timeout
     */
    public JsonObject post(String path, JsonObject body, Duration timeout) throws IOException {
        // The same byte array is hashed for the signature and sent as the body, so the signature
        // covers exactly what goes on the wire.
        byte[] raw = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        String timestamp = Long.toString(System.currentTimeMillis());
        String nonce = newNonce();

        HttpUrl url = baseUrl.newBuilder()
                .addPathSegments(path.replaceFirst("^/+", ""))
                .build();
        // The encoded path is signed, matching what OkHttp sends rather than a decoded form.
        String canonical = HmacSigner.canonicalRequest("POST", url.encodedPath(), timestamp, nonce, raw);
        String signature = signer.sign(canonical);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(raw, JSON))
                .header("User-Agent", userAgent)
                .header(HEADER_KEY, apiKey)
                .header(HEADER_TIMESTAMP, timestamp)
                .header(HEADER_NONCE, nonce)
                .header(HEADER_SIGNATURE, signature)
                .build();

        Call call = http.newCall(request);
        // The call timeout bounds the whole round trip, including reading the body.
        call.timeout().timeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            // The body is read fully before any status check because the signature hashes it; a
            // missing body hashes as empty.
            byte[] payload = responseBody == null ? new byte[0] : responseBody.bytes();
            int status = response.code();

            // 401 and 429 are thrown before signature checking, so these responses need no valid
            // signature.
            if (status == 401) {
                throw new AuthException("Unauthorized: check api-key, server-secret and the server clock");
            }
            if (status == 429) {
                throw new RateLimitedException("Rate limited by StillShop");
            }

            String respTimestamp = response.header(HEADER_TIMESTAMP);
            String respSignature = response.header(HEADER_SIGNATURE);
            // Verification uses this request's nonce, so a signed response for a different request
            // does not verify. A missing timestamp or signature header fails the same way.
            if (respTimestamp == null || !signer.verify(
                    HmacSigner.canonicalResponse(status, nonce, respTimestamp, payload), respSignature)) {
                throw new SignatureException("Invalid response signature from " + url.host() + " (HTTP " + status + ")");
            }

            // Parsing happens only after verification, and error bodies must also be JSON objects,
            // or an IOException is thrown instead of ApiException.
            JsonObject json = parseObject(payload);
            // Any remaining 4xx/5xx becomes ApiException carrying the parsed body.
            if (status >= 400) {
                throw new ApiException(status, json);
            }
            return json;
        }
    }

    /**
     * Stops the dispatcher's threads and closes pooled connections; the client is not meant to be
     * used afterwards.
     */
    public void shutdown() {
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }

    private String newNonce() {
        // 18 bytes encode to exactly 24 Base64 characters, with no padding needed.
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return NONCE_ENCODER.encodeToString(bytes);
    }

    /**
     * Anything other than a JSON object, such as an array or bare number, raises IOException.
     */
    private static JsonObject parseObject(byte[] payload) throws IOException {
        try {
            JsonElement element = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new IOException("Expected a JSON object from StillShop");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            // Parse errors are rethrown as IOException so that callers handle a single exception
            // type.
            throw new IOException("Malformed JSON from StillShop", e);
        }
    }
}
