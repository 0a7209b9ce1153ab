package cx.protectednet.sentryrealip.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.PaperServer;
import standin.Relay;

class SentryRealIPPaperTest {
    @Test
    void restoresSignedHandshakesAndFailsOthers() throws Exception {
        PaperServer server = new PaperServer();
        // PaperServer fires the event already cancelled, so any result other than "cancelled"
        // means the plugin cleared that flag.
        server.enable(new SentryRealIPPaper(), "SentryRealIP");
        // The client IP is reported without the port carried in the payload.
        assertEquals("server hostname play.example.com, client IP 203.0.113.7",
                server.handshake(Relay.payload("play.example.com", "203.0.113.7:54321")));
        assertEquals("failed: This backend accepts connections through Sentry only.", server.handshake("play.example.com"));
    }

    @Test
    void startFailsWithoutTheKey() throws Exception {
        // Loads the plugin's own classes afresh from a class path that hides the key resource.
        URL classes = SentryRealIPPaper.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader withoutKey = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("cx.protectednet.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                // Returning an already defined class avoids defining it twice in this loader,
                // which would throw LinkageError.
                return loaded != null ? loaded : findClass(name);
            }

            @Override
            public URL getResource(String name) {
                // Only this one resource name is hidden; every other lookup goes through as
                // normal.
                return name.equals("sentry_signing_pub.b64") ? null : super.getResource(name);
            }
        }) {
            JavaPlugin plugin = (JavaPlugin) withoutKey.loadClass(SentryRealIPPaper.class.getName()).getConstructor().newInstance();
            // enable runs onEnable, which must throw with this exact message.
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> new PaperServer().enable(plugin, "SentryRealIP"));
            assertEquals("SentryRealIP cannot load its verification key", failure.getMessage());
        }
    }
}
