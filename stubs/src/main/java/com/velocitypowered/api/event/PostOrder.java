/*
 * Stands in for Velocity's API: subscribers run in the order of these constants, FIRST first.
 */
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST,
    NORMAL
}
