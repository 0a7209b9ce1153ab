/*
 * Stands in for Paper's API: the server a plugin is handed.
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
