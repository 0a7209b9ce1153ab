/*
 * Carries the verified hostname and the client address taken from a validated payload.
 */
package cx.protectednet.sentryrealip.core;

import java.net.InetSocketAddress;

public record ForwardingData(String hostname, InetSocketAddress clientAddress) {}
