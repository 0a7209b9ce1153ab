/*
 * Stands in for Velocity's API: fired once when the proxy has started.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
