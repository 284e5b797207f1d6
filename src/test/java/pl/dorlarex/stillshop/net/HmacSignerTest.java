/*
 * Pins the canonical strings that get signed for requests and responses, and checks HmacSigner
 * against a digest computed independently, including how verify treats hex case, changed digests,
 * another secret and malformed signatures.
 */
package pl.dorlarex.stillshop.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HmacSignerTest {

    private static final String SHA256_OF_BRACES = "44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a";
    /** openssl dgst -sha256 -hmac sss_test_secret_0123456789abcdefghijkl over the request below. */
    private static final String VECTOR = "acfb1ca44057de10cae525e29bbc55cda53d519599cde00b712f69e2fa3a7ada";

    /**
     * The method is passed lowercase to show the canonical form uppercases it; the last value is
     * the body bytes, which enter as their digest.
     */
    private final String request = HmacSigner.canonicalRequest("post", "/api/v1/servers/poll", "1700000000000", "n0nce",
            "{}".getBytes(StandardCharsets.UTF_8));

    @Test
    void buildsTheCanonicalStrings() {
        // Request form: tag, method, path, timestamp, nonce and body digest, one per line.
        assertEquals("SS1-REQ\nPOST\n/api/v1/servers/poll\n1700000000000\nn0nce\n" + SHA256_OF_BRACES, request);
        // Response form differs in order: tag, status, nonce, then timestamp and the body digest,
        // here of an empty body.
        assertEquals("SS1-RES\n401\nn0nce\n1700000000001\ne3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                HmacSigner.canonicalResponse(401, "n0nce", "1700000000001", new byte[0]));
    }

    @Test
    void signsAndVerifiesAgainstAnIndependentVector() {
        HmacSigner signer = new HmacSigner("sss_test_secret_0123456789abcdefghijkl");
        assertEquals(VECTOR, signer.sign(request));
        // Hex case is ignored: the digest with its first 32 characters uppercased still verifies.
        assertTrue(signer.verify(request, VECTOR.toUpperCase().substring(0, 32) + VECTOR.substring(32)));
        assertFalse(signer.verify(request, VECTOR.replace('a', 'b')));
        assertFalse(new HmacSigner("sss_other").verify(request, VECTOR));
        // Null, empty, one character short, one too long and non-hex signatures all return false
        // instead of throwing.
        for (String malformed : new String[] {null, "", VECTOR.substring(1), VECTOR + "0", "g" + VECTOR.substring(1)}) {
            assertFalse(signer.verify(request, malformed), malformed);
        }
    }
}
