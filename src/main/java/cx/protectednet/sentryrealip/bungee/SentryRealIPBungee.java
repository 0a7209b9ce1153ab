/*
 * Checks each BungeeCord player handshake as a signed relay payload and, when it verifies,
 * rewrites the handshake host, the connection's virtual host and the channel's remote address so
 * later handlers see the real client. onEnable builds the validator and must succeed before the
 * listener is registered, because onHandshake uses the validator without a null check. Any
 * failure, in validation or in the reflective rewrites, disconnects the pending connection.
 */
package cx.protectednet.sentryrealip.bungee;

import cx.protectednet.sentryrealip.core.ForwardingData;
import cx.protectednet.sentryrealip.core.ForwardingException;
import cx.protectednet.sentryrealip.core.ForwardingValidator;
import cx.protectednet.sentryrealip.core.Reflection;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public final class SentryRealIPBungee extends Plugin implements Listener {
    /**
     * Assigned once in onEnable and null before that.
     */
    private ForwardingValidator validator;

    @Override
    public void onEnable() {
        try {
            validator = new ForwardingValidator();
        } catch (ForwardingException ex) {
            // Rethrowing unchecked makes onEnable fail, so the listener is never registered
            // without a validator.
            throw new IllegalStateException("SentryRealIP cannot load its verification key", ex);
        }
        getProxy().getPluginManager().registerListener(this, this);
        getLogger().info("SentryRealIP is enforcing signed relay connections.");
    }

    /**
     * Lower priority values run earlier, so handlers at default priority see the rewritten
     * addresses.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onHandshake(PlayerHandshakeEvent event) {
        PendingConnection connection = event.getConnection();
        Object handshake = event.getHandshake();
        try {
            // The handshake is read by reflection, and its host holds the whole signed payload.
            String rawHost = (String) handshake.getClass().getMethod("getHost").invoke(handshake);
            ForwardingData data = validator.validate(rawHost);
            int port = ((Number) handshake.getClass().getMethod("getPort").invoke(handshake)).intValue();
            // The port comes from the original handshake, and only the hostname is replaced in
            // both the handshake and the virtual host.
            Reflection.field(handshake.getClass(), "host").set(handshake, data.hostname());
            InetSocketAddress virtualHost = InetSocketAddress.createUnresolved(data.hostname(), port);
            // Either field name is accepted, whichever the connection class declares.
            Reflection.field(connection.getClass(), "virtualHost", "vHost").set(connection, virtualHost);
            setRemoteAddress(connection, data.clientAddress());
        } catch (Exception ex) {
            getLogger().warning("Rejected unsigned or invalid relay handshake: " + rootMessage(ex));
            // The catch also covers reflection errors, so a connection left partly rewritten is
            // dropped as well.
            connection.disconnect(new BaseComponent[0]);
        }
    }

    // Overwrites every socket address held by the channel wrapper and the address of the underlying channel.
    private static void setRemoteAddress(PendingConnection connection, InetSocketAddress address) throws Exception {
        // There are two levels here: the connection's ch field holds a wrapper, and the wrapper's
        // own ch field holds the underlying channel.
        Object initialChannel = Reflection.field(connection.getClass(), "ch").get(connection);
        Object channel = Reflection.field(initialChannel.getClass(), "ch").get(initialChannel);
        // Every SocketAddress-typed field in the wrapper's class hierarchy is overwritten, not
        // just one named field.
        for (Class<?> type = initialChannel.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (SocketAddress.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(initialChannel, address);
                }
            }
        }
        Reflection.field(channel.getClass(), "remoteAddress").set(channel, address);
    }

    private static String rootMessage(Exception exception) {
        Throwable cause = exception;
        // Walks to the deepest cause so the log shows the real reason rather than a reflection
        // wrapper.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Falls back to the class name when the root cause has no message.
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
