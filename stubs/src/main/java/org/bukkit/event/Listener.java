/*
 * Stands in for Paper's API: a class whose EventHandler methods can be registered.
 */
package org.bukkit.event;

public interface Listener {
}
