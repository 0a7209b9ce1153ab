/*
 * Stands in for Velocity's API: registers a listener's Subscribe methods and runs them for each
 * event fired, in PostOrder.
 */
package com.velocitypowered.api.event;

import standin.Handlers;

public final class EventManager {
    private final Handlers handlers = new Handlers();

    public void register(Object plugin, Object listener) {
        handlers.register(listener, Subscribe.class, subscribe -> subscribe.order().ordinal());
    }

    public void fire(Object event) {
        handlers.fire(event);
    }
}
