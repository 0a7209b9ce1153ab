/*
 * Validates Paper's handshake event on a backend server. On success it replaces the server
 * hostname and the socket address hostname with the verified values. On failure it marks the
 * handshake failed with a fixed message. The validator is built once in onEnable and used for
 * every event.
 */
package cx.protectednet.sentryrealip.paper;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

import cx.protectednet.sentryrealip.core.ForwardingData;
import cx.protectednet.sentryrealip.core.ForwardingException;
import cx.protectednet.sentryrealip.core.ForwardingValidator;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class SentryRealIPPaper extends JavaPlugin implements Listener {
    private ForwardingValidator validator;

    @Override
    public void onEnable() {
        try {
            validator = new ForwardingValidator();
        } catch (ForwardingException ex) {
            throw new IllegalStateException("SentryRealIP cannot load its verification key", ex);
        }
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("SentryRealIP is enforcing signed relay connections.");
    }

    /**
     * LOWEST runs before other listeners, so they see the verified values.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onHandshake(PlayerHandshakeEvent event) {
        try {
            // The original handshake string is the signed payload itself.
            ForwardingData data = validator.validate(event.getOriginalHandshake());
            // Clearing cancellation makes the server apply the values set on this event; the
            // failure path does the same before setting the failure.
            event.setCancelled(false);
            event.setServerHostname(data.hostname());
            // Only the IP text is passed on, and the port from the payload is not used on this
            // path.
            event.setSocketAddressHostname(data.clientAddress().getAddress().getHostAddress());
        } catch (ForwardingException ex) {
            getLogger().warning("Rejected unsigned or invalid relay handshake: " + ex.getMessage());
            event.setCancelled(false);
            event.setFailMessage("This backend accepts connections through Sentry only.");
            event.setFailed(true);
        }
    }
}
