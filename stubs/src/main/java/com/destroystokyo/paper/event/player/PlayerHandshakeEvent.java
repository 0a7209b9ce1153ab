/*
 * Stands in for Paper's API: the handshake event a Paper server fires with the client's original
 * handshake string, the setters a listener calls and the getters the server reads afterwards.
 */
package com.destroystokyo.paper.event.player;

public class PlayerHandshakeEvent {
    private final String originalHandshake;
    private boolean cancelled;
    private boolean failed;
    private String serverHostname;
    private String socketAddressHostname;
    private String failMessage;

    public PlayerHandshakeEvent(String originalHandshake, boolean cancelled) {
        this.originalHandshake = originalHandshake;
        this.cancelled = cancelled;
    }

    public String getOriginalHandshake() {
        return originalHandshake;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public String getSocketAddressHostname() {
        return socketAddressHostname;
    }

    public void setSocketAddressHostname(String socketAddressHostname) {
        this.socketAddressHostname = socketAddressHostname;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
