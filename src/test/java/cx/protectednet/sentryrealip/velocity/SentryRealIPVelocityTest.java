package cx.protectednet.sentryrealip.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Relay;
import standin.VelocityProxy;

class SentryRealIPVelocityTest {
    @Test
    void rewritesPlainAndLoginConnectionsAndClosesInvalidOnes() throws Exception {
        VelocityProxy proxy = new VelocityProxy();
        proxy.start(SentryRealIPVelocity.class);
        // The trailing dot survives in serverAddress but is gone from cleanedAddress.
        assertEquals("serverAddress play.example.com., cleanedAddress play.example.com, remoteAddress /203.0.113.7:54321",
                proxy.handshake(Relay.payload("play.example.com.", "203.0.113.7:54321"), false));
        // With login true the event carries the wrapping connection, yet the rewrite still reaches
        // the initial one inside it.
        assertEquals("serverAddress lobby.example.net, cleanedAddress lobby.example.net, remoteAddress /198.51.100.20:40000",
                proxy.handshake(Relay.payload("lobby.example.net", "198.51.100.20:40000"), true));
        assertEquals("closed", proxy.handshake("play.example.com", false));
        assertEquals("closed", proxy.handshake("play.example.com", true));
    }
}
