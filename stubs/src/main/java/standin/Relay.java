/*
 * Stands in for the Sentry relay: prints one forwarding payload for a hostname and a client
 * ip:port, stamped now, with a random nonce, and signed with the relay's private key kept in
 * stubs/ (relay_signing_key.b64, Base64 PKCS#8). Usage: Relay <hostname> <ip:port>
 */
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;

public final class Relay {
    public static void main(String[] args) throws Exception {
        System.out.println(payload(args[0], args[1]));
    }

    public static String payload(String hostname, String clientAddress) throws Exception {
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        String unsigned = String.join("///", hostname, "v1", clientAddress,
                Long.toString(Instant.now().getEpochSecond()), HexFormat.of().formatHex(nonce));
        try (InputStream input = Relay.class.getResourceAsStream("/relay_signing_key.b64")) {
            byte[] key = Base64.getDecoder().decode(new String(input.readAllBytes(), StandardCharsets.US_ASCII).trim());
            return unsigned + "///" + sign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)), unsigned);
        }
    }

    // SHA256withECDSA over the first five fields joined with ///, in URL-safe Base64.
    public static String sign(PrivateKey key, String unsignedPayload) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(unsignedPayload.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(signer.sign());
    }
}
