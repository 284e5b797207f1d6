/*
 * Sends posts through ApiClient to a mock peer under a base path and checks signing in both
 * directions: the request carries the key and a signature the secret verifies, and each answer is
 * mapped by status and signature to a result or a specific exception. SignedPeer answers each
 * request, signed with a chosen secret or unsigned.
 */
package pl.dorlarex.stillshop.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {

    private static final String SECRET = "sss_test_secret_0123456789abcdefghijkl";

    private final HmacSigner signer = new HmacSigner(SECRET);
    private final MockWebServer peer = new MockWebServer();
    /**
     * The base URL has its own path, so the test can check that request paths are appended to it.
     */
    private final ApiClient api = new ApiClient(peer.url("/base/").toString(), "ssk_key", SECRET, "test");

    @AfterEach
    void stop() throws IOException {
        api.shutdown();
        peer.shutdown();
    }

    private JsonObject post(HmacSigner by, int status, String body) throws IOException {
        peer.setDispatcher(new SignedPeer(by, status, body));
        return api.post("/api/v1/servers/poll", new JsonObject(), Duration.ofSeconds(5));
    }

    /**
     * Returns the exact class thrown, so a subclass cannot pass where plain IOException is
     * expected.
     */
    private Class<?> failure(HmacSigner by, int status, String body) {
        return assertThrows(IOException.class, () -> post(by, status, body)).getClass();
    }

    @Test
    void signsTheRequestAndReturnsTheVerifiedAnswer() throws Exception {
        assertTrue(post(signer, 200, "{\"ok\":true}").get("ok").getAsBoolean());
        RecordedRequest sent = peer.takeRequest();
        // The request path is joined to "/base/" with no doubled slash.
        assertEquals("/base/api/v1/servers/poll", sent.getPath());
        assertEquals("ssk_key", sent.getHeader(ApiClient.HEADER_KEY));
        // Rebuilds the canonical request from what the peer received, its path, timestamp, nonce
        // and body, and checks the signature header against it.
        assertTrue(signer.verify(HmacSigner.canonicalRequest("POST", sent.getPath(), sent.getHeader(ApiClient.HEADER_TIMESTAMP),
                sent.getHeader(ApiClient.HEADER_NONCE), sent.getBody().readByteArray()), sent.getHeader(ApiClient.HEADER_SIGNATURE)));
    }

    @Test
    void mapsStatusesAndSignatures() {
        // Unsigned 401 and 429 answers still map to their own exceptions, while an unsigned 200 is
        // a signature failure.
        assertEquals(ApiClient.AuthException.class, failure(null, 401, ""));
        assertEquals(ApiClient.RateLimitedException.class, failure(null, 429, ""));
        assertEquals(ApiClient.SignatureException.class, failure(null, 200, "{}"));
        // A signature made with another secret is rejected like a missing one.
        assertEquals(ApiClient.SignatureException.class, failure(new HmacSigner("sss_other"), 200, "{}"));
        // A signed error status gives an ApiException that carries the status and the parsed JSON
        // body.
        ApiClient.ApiException notFound = assertThrows(ApiClient.ApiException.class, () -> post(signer, 404, "{\"error\":\"gone\"}"));
        assertEquals(404, notFound.status());
        assertEquals("gone", notFound.body().get("error").getAsString());
        // A verified 200 whose body is a JSON array rather than an object fails as plain
        // IOException.
        assertEquals(IOException.class, failure(signer, 200, "[1]"));
    }
}
