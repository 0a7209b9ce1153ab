/*
 * Drives ForwardingValidator with a fresh EC key pair and a clock fixed at epoch second 1000.
 * Payloads are built from five fields joined by "///", then signed with Relay.sign as the sixth
 * field. The tests check both window edges, one exact message per fault and nonce replay after
 * acceptance. A last test checks that the validator's shipped key pairs with the relay's key.
 */
package cx.protectednet.sentryrealip.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

import standin.Relay;

class ForwardingValidatorTest {
    /**
     * Sixteen lowercase hex characters; the uppercase form of the same digits is rejected below.
     */
    private static final String NONCE = "0123456789abcdef";

    private final KeyPair keys;
    private final ForwardingValidator validator;

    ForwardingValidatorTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        // With the clock at 1000, timestamps 940 and 1060 pass and 939 and 1061 fail, so the
        // window is 60 seconds each way, edges included.
        validator = new ForwardingValidator(keys.getPublic(), Clock.fixed(Instant.ofEpochSecond(1000), ZoneOffset.UTC));
    }

    /**
     * Field order is hostname, version "v1", ip:port, epoch seconds, nonce, matching what
     * Relay.payload joins.
     */
    private static String fields(String address, String timestamp, String nonce) {
        return "play.example.com///v1///" + address + "///" + timestamp + "///" + nonce;
    }

    private String signed(String unsigned) throws Exception {
        return unsigned + "///" + Relay.sign(keys.getPrivate(), unsigned);
    }

    private void rejects(String message, String payload) {
        // Passing the payload as the assertion message makes a failing case name its own input;
        // the exact exception text is compared, not just its type.
        assertEquals(message, assertThrows(ForwardingException.class, () -> validator.validate(payload), payload).getMessage());
    }

    @Test
    void acceptsSignedPayloadsAtBothEdgesOfTheWindow() throws Exception {
        ForwardingData data = validator.validate(signed(fields("203.0.113.7:54321", "940", NONCE)));
        assertEquals("play.example.com", data.hostname());
        assertEquals(new InetSocketAddress("203.0.113.7", 54321), data.clientAddress());
        // A second nonce is needed because NONCE was just recorded by the call above and would
        // otherwise be rejected as replayed.
        assertEquals(new InetSocketAddress("0.0.0.0", 65535),
                validator.validate(signed(fields("0.0.0.0:65535", "1060", "fedcba9876543210"))).clientAddress());
    }

    @Test
    void rejectsEachFaultWithItsOwnMessageBeforeTheNonceIsRecorded() throws Exception {
        String valid = signed(fields("203.0.113.7:54321", "1000", NONCE));
        rejects("forwarding payload is missing or too long", null);
        // 256 characters is already too long, whatever its content.
        rejects("forwarding payload is missing or too long", "a".repeat(256));
        // Dropping the signature field leaves five fields, which is a shape fault, not a signature
        // fault.
        rejects("forwarding payload has an invalid shape", valid.substring(0, valid.lastIndexOf("///")));
        // Still validly signed, yet a version other than v1 fails on shape.
        rejects("forwarding payload has an invalid shape", signed(fields("203.0.113.7:54321", "1000", NONCE).replace("v1", "v2")));
        rejects("forwarding nonce is invalid", signed(fields("203.0.113.7:54321", "1000", "0123456789ABCDEF")));
        rejects("forwarding timestamp is invalid", signed(fields("203.0.113.7:54321", "soon", NONCE)));
        rejects("forwarding timestamp is stale", signed(fields("203.0.113.7:54321", "939", NONCE)));
        rejects("forwarding timestamp is stale", signed(fields("203.0.113.7:54321", "1061", NONCE)));
        rejects("forwarding client address is invalid", signed(fields("::1:25565", "1000", NONCE)));
        rejects("forwarding client address is invalid", signed(fields(":25565", "1000", NONCE)));
        // A leading zero in an octet is rejected as not IPv4 even though its value is in range.
        rejects("forwarding client address is not IPv4", signed(fields("01.2.3.4:25565", "1000", NONCE)));
        rejects("forwarding client port is invalid", signed(fields("203.0.113.7:port", "1000", NONCE)));
        rejects("forwarding client port is outside range", signed(fields("203.0.113.7:0", "1000", NONCE)));
        rejects("forwarding client port is outside range", signed(fields("203.0.113.7:65536", "1000", NONCE)));
        // Octet checks come after the port checks: this port is valid, so only the octet fails.
        rejects("forwarding IPv4 octet is outside range", signed(fields("203.0.113.256:54321", "1000", NONCE)));
        rejects("forwarding signature is invalid", valid.replace("play.", "lobby."));
        // "+" and "/" are outside URL-safe Base64, so decoding fails before any verification.
        rejects("forwarding signature encoding is invalid", fields("203.0.113.7:54321", "1000", NONCE) + "///not+url/safe");
        // Decodable but not a usable ECDSA signature, which gets its own message apart from a
        // mismatch.
        rejects("forwarding signature could not be checked", fields("203.0.113.7:54321", "1000", NONCE) + "///AAAA");

        assertEquals("play.example.com", validator.validate(valid).hostname());
        // Same nonce with a new address and a fresh signature: only the recorded nonce can reject
        // it.
        rejects("forwarding nonce was replayed", signed(fields("198.51.100.20:40000", "1000", NONCE)));
    }

    @Test
    void shippedKeyAcceptsTheRelaysPayloadOnly() throws Exception {
        // The no-argument constructor loads the shipped public key; the relay's payload, stamped
        // with the real time, must verify against it.
        ForwardingValidator shipped = new ForwardingValidator();
        String payload = Relay.payload("play.example.com", "203.0.113.7:54321");
        ForwardingException altered = assertThrows(ForwardingException.class, () -> shipped.validate(payload.replace("play.", "plby.")));
        assertEquals("forwarding signature is invalid", altered.getMessage());
        assertEquals("play.example.com", shipped.validate(payload).hostname());
    }
}
