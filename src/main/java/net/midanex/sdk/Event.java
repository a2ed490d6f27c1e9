package net.midanex.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method the {@link net.midanex.sdk.event.EventBus} calls. The method must be
 * public, take exactly one concrete {@link net.midanex.sdk.event.Event} and return void or
 * boolean; it receives posted events of that exact class on the bus's looper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Event {
}
