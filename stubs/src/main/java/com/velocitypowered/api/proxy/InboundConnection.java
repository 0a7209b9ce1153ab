/*
 * Stands in for Velocity's API: a connection to the proxy from a client.
 */
package com.velocitypowered.api.proxy;

public interface InboundConnection {
}
