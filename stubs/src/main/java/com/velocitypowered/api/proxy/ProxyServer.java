/*
 * Stands in for Velocity's API: the proxy a plugin is built with.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;

public interface ProxyServer {
    EventManager getEventManager();
}
