/*
 * Rejects Velocity handshakes whose server address is not a valid signed relay payload. For valid
 * payloads it restores the hostname and the real client address inside the proxy's internal
 * connection objects by reflection. The validator is created in the injected constructor, while
 * the handshake listener is registered only when the proxy initializes. The listener and close
 * both use unwrap, so both reach the same initial connection object.
 */
package cx.protectednet.sentryrealip.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.ConnectionHandshakeEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.ProxyServer;

import cx.protectednet.sentryrealip.core.ForwardingData;
import cx.protectednet.sentryrealip.core.ForwardingException;
import cx.protectednet.sentryrealip.core.ForwardingValidator;
import cx.protectednet.sentryrealip.core.Reflection;

import java.lang.reflect.Field;

import org.slf4j.Logger;

@Plugin(
    id = "sentryrealip",
    name = "SentryRealIP",
    version = "1.0.0",
    description = "Signed Sentry relay real-IP restoration for Velocity",
    authors = "plugin-maker.example"
)
public final class SentryRealIPVelocity {
    private final ProxyServer proxy;
    private final Logger logger;
    /**
     * Created in the constructor, so a missing key makes plugin construction fail.
     */
    private final ForwardingValidator validator;

    @Inject
    public SentryRealIPVelocity(ProxyServer proxy, Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
        try {
            this.validator = new ForwardingValidator();
        } catch (ForwardingException ex) {
            throw new IllegalStateException("SentryRealIP cannot load its verification key", ex);
        }
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent ignored) {
        // The listener is an inner class, so it reads the outer validator and logger.
        proxy.getEventManager().register(this, new HandshakeListener());
        logger.info("SentryRealIP is enforcing signed relay connections.");
    }

    private final class HandshakeListener {
        /**
         * FIRST runs this ahead of other subscribers to the handshake event.
         */
        @Subscribe(order = PostOrder.FIRST)
        public void onHandshake(ConnectionHandshakeEvent event) {
            InboundConnection inbound = event.getConnection();
            try {
                Object initialConnection = unwrap(inbound);
                Field handshakeField = Reflection.field(initialConnection.getClass(), "handshake");
                Object handshake = handshakeField.get(initialConnection);
                Field addressField = Reflection.field(handshake.getClass(), "serverAddress");
                // serverAddress holds the full signed payload as the client sent it.
                ForwardingData data = validator.validate((String) addressField.get(handshake));
                addressField.set(handshake, data.hostname());
                try {
                    // The cleanedAddress field is optional; when it is absent only this step is
                    // skipped.
                    Reflection.field(initialConnection.getClass(), "cleanedAddress")
                            .set(initialConnection, clean(data.hostname()));
                } catch (NoSuchFieldException ignored) {
                }
                Object minecraftConnection = Reflection.field(initialConnection.getClass(), "connection").get(initialConnection);
                // The underlying connection's remoteAddress is replaced so later code sees the
                // relayed client address.
                Reflection.field(minecraftConnection.getClass(), "remoteAddress").set(minecraftConnection, data.clientAddress());
            } catch (Exception ex) {
                logger.warn("Rejected unsigned or invalid relay handshake: {}", rootMessage(ex));
                // If closing itself fails, close throws IllegalStateException out of this handler.
                close(inbound);
            }
        }
    }

    private static void close(InboundConnection inbound) {
        try {
            Object initialConnection = unwrap(inbound);
            Object minecraftConnection = Reflection.field(initialConnection.getClass(), "connection").get(initialConnection);
            // close is invoked reflectively on whatever class the connection field holds.
            minecraftConnection.getClass().getMethod("close").invoke(minecraftConnection);
        } catch (Exception ex) {
            throw new IllegalStateException("could not close rejected Velocity connection", ex);
        }
    }

    // Login connections wrap the initial inbound connection in a "delegate" field.
    private static Object unwrap(InboundConnection inbound) throws Exception {
        // Login connections are recognised by the suffix of their class name.
        if (inbound.getClass().getName().endsWith("LoginInboundConnection")) {
            return Reflection.field(inbound.getClass(), "delegate").get(inbound);
        }
        return inbound;
    }

    // Strips anything after a NUL character and a trailing dot from the hostname.
    private static String clean(String hostname) {
        // For example, "play.example\0rest" becomes "play.example", and "play.example." becomes
        // "play.example".
        int zero = hostname.indexOf('\0');
        String cleaned = zero < 0 ? hostname : hostname.substring(0, zero);
        return cleaned.endsWith(".") ? cleaned.substring(0, cleaned.length() - 1) : cleaned;
    }

    private static String rootMessage(Exception exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Uses the same fallback to the class name when the deepest cause has no message.
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
