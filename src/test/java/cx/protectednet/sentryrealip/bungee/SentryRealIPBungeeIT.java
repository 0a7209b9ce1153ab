package cx.protectednet.sentryrealip.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.BungeeProxy;
import standin.Relay;

class SentryRealIPBungeeIT {
    @Test
    void rewritesSignedHandshakesAndDisconnectsOthers() throws Exception {
        BungeeProxy proxy = new BungeeProxy(new File(System.getProperty("pluginJar")).getParentFile());
        assertEquals("host play.example.com, virtual host play.example.com/<unresolved>:25565, wrapper remote address "
                + "/203.0.113.7:54321, channel remote address /203.0.113.7:54321",
                proxy.handshake(Relay.payload("play.example.com", "203.0.113.7:54321")));
        // A bare hostname carries no signed fields.
        assertEquals("disconnected", proxy.handshake("play.example.com"));
    }
}
