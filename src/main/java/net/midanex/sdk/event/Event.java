package net.midanex.sdk.event;

/**
 * Base of every event posted on the {@link EventBus}. Delivery goes by the event's exact class,
 * so listeners take a concrete subclass.
 */
public abstract class Event {
}
