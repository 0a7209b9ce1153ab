/*
 * Stands in for Paper's API: handlers run in the order of these constants, LOWEST first.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    NORMAL
}
