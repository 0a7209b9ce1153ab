package cx.protectednet.sentryrealip.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.PaperServer;
import standin.Relay;

class SentryRealIPPaperTest {
    @Test
    void restoresSignedHandshakesAndFailsOthers() throws Exception {
        PaperServer server = new PaperServer();
        server.enable(new SentryRealIPPaper(), "SentryRealIP");
        assertEquals("server hostname play.example.com, client IP 203.0.113.7",
                server.handshake(Relay.payload("play.example.com", "203.0.113.7:54321")));
        assertEquals("failed: This backend accepts connections through Sentry only.", server.handshake("play.example.com"));
    }
}
