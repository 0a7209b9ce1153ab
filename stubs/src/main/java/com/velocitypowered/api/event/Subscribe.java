/*
 * Stands in for Velocity's API: marks a listener method that handles the event it takes.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    PostOrder order() default PostOrder.NORMAL;
}
