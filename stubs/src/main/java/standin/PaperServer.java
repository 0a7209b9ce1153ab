/*
 * Stands in for a Paper server, doing its part and no more: loads the class that plugin.yml in
 * the given plugin jar names, hands it this server and enables it, then fires a cancelled
 * PlayerHandshakeEvent for each line of standard input and prints what the server would do.
 * Usage: PaperServer <plugin jar>
 */
package standin;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;

import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer implements Server {
    private final PluginManager pluginManager = new PluginManager();

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void enable(JavaPlugin plugin, String name) {
        plugin.init(this, name);
        plugin.onEnable();
    }

    public String handshake(String originalHandshake) {
        PlayerHandshakeEvent event = new PlayerHandshakeEvent(originalHandshake, true);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return "cancelled: handshake left unchanged";
        }
        if (event.isFailed()) {
            return "failed: " + event.getFailMessage();
        }
        return "server hostname " + event.getServerHostname() + ", client IP " + event.getSocketAddressHostname();
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = Host.open(args[0]);
        Map<String, String> description;
        try (InputStream input = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(input);
        }
        PaperServer server = new PaperServer();
        server.enable((JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance(), description.get("name"));
        Host.eachLine(server::handshake);
    }
}
