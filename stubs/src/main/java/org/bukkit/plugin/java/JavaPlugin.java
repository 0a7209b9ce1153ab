/*
 * Stands in for Paper's API: the base of a plugin's main class, which the server hands itself
 * and a logger named after the plugin before it calls onEnable.
 */
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private Server server;
    private Logger logger;

    public final void init(Server server, String name) {
        this.server = server;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }
}
