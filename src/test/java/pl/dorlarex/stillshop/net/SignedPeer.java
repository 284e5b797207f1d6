/*
 * A MockWebServer dispatcher that gives every request the same status and body, and with a signer
 * adds a fresh timestamp and a signature over the canonical response built from that request's
 * nonce, the way a real store answers; without a signer it sends no signature headers at all.
 */
package pl.dorlarex.stillshop.net;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** A peer answering every request with one status and body, signed over the request's nonce, or unsigned without a signer. */
public final class SignedPeer extends Dispatcher {

    private final HmacSigner signer;
    private final int status;
    private final String body;

    public SignedPeer(HmacSigner signer, int status, String body) {
        this.signer = signer;
        this.status = status;
        this.body = body;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = new MockResponse().setResponseCode(status).setBody(body);
        // No signer means neither a timestamp nor a signature header, which clients treat as a
        // missing signature.
        if (signer == null) return response;
        // A new timestamp per answer, read at dispatch time.
        String timestamp = Long.toString(System.currentTimeMillis());
        // Signs status, the request's own nonce, the timestamp and the UTF-8 body bytes, so an
        // answer verifies only for the request that carries that nonce.
        return response.setHeader(ApiClient.HEADER_TIMESTAMP, timestamp).setHeader(ApiClient.HEADER_SIGNATURE, signer.sign(
                HmacSigner.canonicalResponse(status, request.getHeader(ApiClient.HEADER_NONCE), timestamp, body.getBytes(StandardCharsets.UTF_8))));
    }
}
