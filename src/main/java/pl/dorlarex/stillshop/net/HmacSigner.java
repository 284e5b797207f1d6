package pl.dorlarex.stillshop.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Builds canonical SS1 strings and HMAC-SHA256 signatures. No I/O. */
public final class HmacSigner {

    public static final String PROTOCOL = "SS1";

    private static final String ALGORITHM = "HmacSHA256";
    private static final HexFormat HEX = HexFormat.of();
    /**
     * 64 hex chars is a 32-byte HMAC-SHA256 value, and either letter case is accepted.
     */
    private static final Pattern SIGNATURE = Pattern.compile("[0-9a-fA-F]{64}");

    private final SecretKeySpec key;

    public HmacSigner(String secret) {
        this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    /**
     * Canonical request string. {@code path} is the request path only (no query string); the body
     * is the exact JSON body sent.
     */
    public static String canonicalRequest(String method, String path, String timestampMs, String nonce, byte[] body) {
        // The fields are joined by newlines with no trailing newline; both order and content must
        // match the peer byte for byte. The method is uppercased, so "post" and "POST" sign the
        // same.
        return String.join("\n",
                PROTOCOL + "-REQ",
                method.toUpperCase(Locale.ROOT),
                path,
                timestampMs,
                nonce,
                sha256Hex(body));
    }

    /** Canonical response string. The echoed nonce is what ties the response to a call. */
    public static String canonicalResponse(int status, String requestNonce, String timestampMs, byte[] body) {
        // This uses the nonce from the request, not a new one, so a response cannot be matched to
        // another call.
        return String.join("\n",
                PROTOCOL + "-RES",
                Integer.toString(status),
                requestNonce,
                timestampMs,
                sha256Hex(body));
    }

    /** Returns the lowercase-hex HMAC-SHA256 of {@code canonical}. */
    public String sign(String canonical) {
        try {
            // A new Mac is made per call because Mac instances are not thread-safe; this keeps
            // sign usable from many threads.
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return HEX.formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " unavailable", e);
        }
    }

    /** Constant-time verification of a hex signature against {@code canonical}. */
    public boolean verify(String canonical, String providedHex) {
        // Null or badly formed input returns false before parseHex could throw.
        if (providedHex == null || !SIGNATURE.matcher(providedHex).matches()) {
            return false;
        }
        byte[] expected = HEX.parseHex(sign(canonical));
        byte[] provided = HEX.parseHex(providedHex.toLowerCase(Locale.ROOT));
        // The comparison is over decoded bytes and takes the same time wherever they differ.
        return MessageDigest.isEqual(expected, provided);
    }

    /** Lowercase-hex SHA-256 of {@code data}. */
    public static String sha256Hex(byte[] data) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
