/*
 * Stands in for a BungeeCord proxy, doing its part and no more: set as the ProxyServer instance,
 * it loads the plugins in the given folder with BungeeCord's own PluginManager, then fires
 * PlayerHandshakeEvent with a handshake for each line of standard input and prints what the
 * connection holds afterwards. Members that nothing here calls do nothing.
 * Usage: BungeeProxy <folder holding the plugin jar>
 */
package standin;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.packet.Handshake;

public final class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;

    public BungeeProxy(File pluginFolder) {
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public String handshake(String host) {
        InitialHandler connection = new InitialHandler();
        Handshake handshake = new Handshake(767, host, 25565, 2);
        pluginManager.callEvent(new PlayerHandshakeEvent(connection, handshake));
        return connection.disconnected ? "disconnected" : "host " + handshake.getHost() + ", virtual host "
                + connection.getVirtualHost() + ", wrapper remote address " + connection.ch.remoteAddress
                + ", channel remote address " + connection.ch.ch.remoteAddress();
    }

    public static void main(String[] args) throws Exception {
        Host.eachLine(new BungeeProxy(new File(args[0]))::handshake);
    }

    // Stands in for the proxy's channel wrapper around a netty channel.
    public static final class ChannelWrapper {
        private final Channel ch = new EmbeddedChannel();
        /**
         * Fixed at loopback port 50000 here, whereas BungeeCord's wrapper takes it from the
         * client's socket.
         */
        private SocketAddress remoteAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000);
    }

    // Stands in for the proxy's pending connection, up to its handshake.
    public static final class InitialHandler implements PendingConnection {
        private final ChannelWrapper ch = new ChannelWrapper();
        private InetSocketAddress virtualHost;
        private boolean disconnected;

        @Override public InetSocketAddress getVirtualHost() { return virtualHost; }
        /**
         * Each disconnect only sets a flag here, whereas BungeeCord's handler sends the reason to
         * the client and closes the channel.
         */
        @Override public void disconnect(BaseComponent... reason) { disconnected = true; }
        @Override public void disconnect(BaseComponent reason) { disconnected = true; }
        @Override public void disconnect(String reason) { disconnected = true; }
        @Override public boolean isConnected() { return !disconnected; }
        @Override public String getName() { return null; }
        @Override public int getVersion() { return 0; }
        @Override public ListenerInfo getListener() { return null; }
        @Override public String getUUID() { return null; }
        @Override public UUID getUniqueId() { return null; }
        @Override public void setUniqueId(UUID uuid) { }
        @Override public boolean isOnlineMode() { return false; }
        @Override public void setOnlineMode(boolean onlineMode) { }
        @Override public boolean isLegacy() { return false; }
        @Override public boolean isTransferred() { return false; }
        @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { return null; }
        @Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { return null; }
        @Override public InetSocketAddress getAddress() { return null; }
        @Override public SocketAddress getSocketAddress() { return null; }
        @Override public Connection.Unsafe unsafe() { return null; }
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Returns the key unchanged, whereas BungeeCord looks it up in its message bundle and formats
     * the arguments into it.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return null; }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public CommandSender getConsole() { return null; }
    @Override public File getPluginsFolder() { return null; }
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    @Override public Collection<String> getDisabledCommands() { return null; }
    @Override public ProxyConfig getConfig() { return null; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public ProxyServer.Unsafe unsafe() { return null; }
}
