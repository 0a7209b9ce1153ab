/*
 * Parses and verifies the relay's signed forwarding payload and returns the hostname and client
 * address it carries. validate checks the shape, the nonce format, the timestamp window and the
 * address first, then the ECDSA signature over the first five fields. Only after all of that does
 * it record the nonce, so input that fails any check never enters the replay map. The nonce map is
 * the only mutable state and is shared by concurrent calls.
 */
package cx.protectednet.sentryrealip.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class ForwardingValidator {
    /**
     * The payload is split on this exact character sequence, quoted so it is never read as a
     * regex.
     */
    private static final String DELIMITER = "///";
    /**
     * A timestamp may differ from the local clock by up to this many seconds in either direction.
     */
    private static final long MAX_SKEW_SECONDS = 60;
    /**
     * Accepts dotted forms without leading zeros; parts above 255 still match here and are
     * rejected later in parseAddress.
     */
    private static final Pattern IPV4 = Pattern.compile("(?:0|[1-9]\\d{0,2})(?:\\.(?:0|[1-9]\\d{0,2})){3}");
    private static final Pattern NONCE = Pattern.compile("[0-9a-f]{16}");

    private final PublicKey publicKey;
    private final Clock clock;
    /**
     * Maps each nonce to the epoch second after which it may be dropped.
     */
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();

    public ForwardingValidator() throws ForwardingException {
        this(loadPublicKey(), Clock.systemUTC());
    }

    /**
     * Lets code in this package supply its own key and clock.
     */
    ForwardingValidator(PublicKey publicKey, Clock clock) {
        this.publicKey = publicKey;
        this.clock = clock;
    }

    // Payload layout: hostname///v1///ip:port///epochSeconds///nonce///signature
    public ForwardingData validate(String payload) throws ForwardingException {
        // The 255-character limit covers the whole payload, signature included.
        if (payload == null || payload.length() > 255) {
            throw new ForwardingException("forwarding payload is missing or too long");
        }
        // A limit of -1 keeps trailing empty fields, so a payload ending in the delimiter gives an
        // empty signature field instead of five fields.
        String[] fields = payload.split(Pattern.quote(DELIMITER), -1);
        if (fields.length != 6 || fields[0].isEmpty() || !"v1".equals(fields[1])) {
            throw new ForwardingException("forwarding payload has an invalid shape");
        }
        if (!NONCE.matcher(fields[4]).matches()) {
            throw new ForwardingException("forwarding nonce is invalid");
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(fields[3]);
        } catch (NumberFormatException ex) {
            throw new ForwardingException("forwarding timestamp is invalid", ex);
        }
        long now = clock.instant().getEpochSecond();
        // With now at 1000, the accepted range is 940 to 1060 inclusive.
        if (timestamp < now - MAX_SKEW_SECONDS || timestamp > now + MAX_SKEW_SECONDS) {
            throw new ForwardingException("forwarding timestamp is stale");
        }
        InetSocketAddress clientAddress = parseAddress(fields[2]);

        // The signed bytes are the first five fields joined again with the delimiter, which
        // reproduces the payload up to the last delimiter.
        String unsignedPayload = String.join(DELIMITER, fields[0], fields[1], fields[2], fields[3], fields[4]);
        verify(unsignedPayload, fields[5]);
        // Drop expired nonces, then reject any nonce seen within its validity window.
        nonces.entrySet().removeIf(entry -> entry.getValue() < now);
        // Each entry lives for twice the skew. A nonce first seen at now 1000 is kept until now
        // passes 1120, and that is the latest moment its timestamp (at most 1060) could still pass
        // the window check.
        if (nonces.putIfAbsent(fields[4], now + MAX_SKEW_SECONDS * 2) != null) {
            throw new ForwardingException("forwarding nonce was replayed");
        }
        return new ForwardingData(fields[0], clientAddress);
    }

    private void verify(String payload, String encodedSignature) throws ForwardingException {
        try {
            // Uses the URL-safe alphabet; a character outside it raises IllegalArgumentException,
            // which is mapped below.
            byte[] signature = Base64.getUrlDecoder().decode(encodedSignature);
            // A new Signature is created for each call because instances hold per-verification
            // state.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signature)) {
                throw new ForwardingException("forwarding signature is invalid");
            }
        } catch (IllegalArgumentException ex) {
            throw new ForwardingException("forwarding signature encoding is invalid", ex);
        } catch (ForwardingException ex) {
            // Rethrown as is so the generic catch below does not wrap the invalid-signature
            // message.
            throw ex;
        } catch (Exception ex) {
            throw new ForwardingException("forwarding signature could not be checked", ex);
        }
    }

    private static InetSocketAddress parseAddress(String value) throws ForwardingException {
        int colon = value.lastIndexOf(':');
        // Exactly one colon is required, and not at index 0, so IPv6 literals and an empty host
        // are rejected.
        if (colon < 1 || colon != value.indexOf(':')) {
            throw new ForwardingException("forwarding client address is invalid");
        }
        String ip = value.substring(0, colon);
        if (!IPV4.matcher(ip).matches()) {
            throw new ForwardingException("forwarding client address is not IPv4");
        }
        int port;
        try {
            port = Integer.parseInt(value.substring(colon + 1));
        } catch (NumberFormatException ex) {
            throw new ForwardingException("forwarding client port is invalid", ex);
        }
        if (port < 1 || port > 65535) {
            throw new ForwardingException("forwarding client port is outside range");
        }
        // The regex guarantees four numeric parts of at most three digits, so parseInt here cannot
        // fail.
        String[] octets = ip.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; ++i) {
            int octet = Integer.parseInt(octets[i]);
            if (octet > 255) {
                throw new ForwardingException("forwarding IPv4 octet is outside range");
            }
            // The cast keeps the low eight bits, so 200 is stored as -56 and still means 200 to
            // getByAddress.
            bytes[i] = (byte) octet;
        }
        try {
            // Building from raw bytes needs no DNS lookup.
            return new InetSocketAddress(InetAddress.getByAddress(bytes), port);
        } catch (Exception ex) {
            throw new ForwardingException("forwarding client address could not be created", ex);
        }
    }

    private static PublicKey loadPublicKey() throws ForwardingException {
        // The resource holds a Base64 X.509 EC public key, trimmed of surrounding whitespace
        // before decoding.
        try (InputStream input = ForwardingValidator.class.getResourceAsStream("/sentry_signing_pub.b64")) {
            if (input == null) {
                throw new IOException("public key resource is missing");
            }
            String encoded = new String(input.readAllBytes(), StandardCharsets.US_ASCII).trim();
            byte[] key = Base64.getDecoder().decode(encoded);
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception ex) {
            throw new ForwardingException("Sentry signing public key could not be loaded", ex);
        }
    }
}
