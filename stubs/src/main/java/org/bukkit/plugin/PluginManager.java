/*
 * Stands in for Paper's API: registers a listener's EventHandler methods and runs them for each
 * event fired, in priority order.
 */
package org.bukkit.plugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Handlers;

public final class PluginManager {
    private final Handlers handlers = new Handlers();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        handlers.register(listener, EventHandler.class, handler -> handler.priority().ordinal());
    }

    public void callEvent(Object event) {
        handlers.fire(event);
    }
}
