/*
 * Stands in for a Velocity proxy, doing its part and no more: loads the main class that
 * velocity-plugin.json in the given plugin jar names, builds it with Guice with this proxy and a
 * logger bound, registers it and fires ProxyInitializeEvent, then fires ConnectionHandshakeEvent
 * for a connection made from each line of standard input and prints what the connection holds.
 * Usage: VelocityProxy <plugin jar>
 */
package standin;

import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.ConnectionHandshakeEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityProxy implements ProxyServer {
    private final EventManager eventManager = new EventManager();

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    public Object start(Class<?> main) {
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger("sentryrealip"));
        }).getInstance(main);
        eventManager.register(plugin, plugin);
        eventManager.fire(new ProxyInitializeEvent());
        return plugin;
    }

    // A login connection wraps the initial one, as the proxy does once login has begun.
    public String handshake(String serverAddress, boolean login) {
        InitialInboundConnection initial = new InitialInboundConnection(serverAddress);
        eventManager.fire(new ConnectionHandshakeEvent(login ? new LoginInboundConnection(initial) : initial));
        MinecraftConnection connection = initial.connection;
        return connection.closed ? "closed" : "serverAddress " + initial.handshake.serverAddress
                + ", cleanedAddress " + initial.cleanedAddress + ", remoteAddress " + connection.remoteAddress;
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = Host.open(args[0]);
        VelocityProxy proxy = new VelocityProxy();
        try (Reader json = new InputStreamReader(loader.findResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)) {
            proxy.start(loader.loadClass(JsonParser.parseReader(json).getAsJsonObject().get("main").getAsString()));
        }
        Host.eachLine(line -> proxy.handshake(line, false));
    }

    // Stands in for the proxy's handshake packet.
    public static final class HandshakePacket {
        private String serverAddress;
    }

    // Stands in for the proxy's channel to a client, opened from a made-up local address.
    public static final class MinecraftConnection {
        private SocketAddress remoteAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000);
        private boolean closed;

        public void close() {
            closed = true;
        }
    }

    // Stands in for the proxy's connection from a client before login.
    public static final class InitialInboundConnection implements InboundConnection {
        private final HandshakePacket handshake = new HandshakePacket();
        private final MinecraftConnection connection = new MinecraftConnection();
        private String cleanedAddress;

        InitialInboundConnection(String serverAddress) {
            handshake.serverAddress = serverAddress;
            cleanedAddress = serverAddress;
        }
    }

    // Stands in for the proxy's login connection, which wraps the initial one.
    public static final class LoginInboundConnection implements InboundConnection {
        private final InitialInboundConnection delegate;

        LoginInboundConnection(InitialInboundConnection delegate) {
            this.delegate = delegate;
        }
    }
}
