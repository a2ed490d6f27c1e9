package net.midanex.sdk;

/**
 * A meeting point a conference is held on, as {@link CallModule#create(MeetingPoint)} takes it.
 */
public class MeetingPoint {

    public enum Status {
        CREATED, HOSTED
    }

    /**
     * Base of the meeting point configurations.
     */
    public abstract static class Config {
    }

    private final String id;
    private final boolean isHost;
    private final Status status;

    /** A caller makes the meeting point it hosts (CREATED) or attends (HOSTED) this way. */
    public MeetingPoint(String id, boolean isHost, Status status) {
        this.id = id;
        this.isHost = isHost;
        this.status = status;
    }

    public String id() {
        return id;
    }

    /** @return whether the user hosts it; anyone else attends */
    public boolean isHost() {
        return isHost;
    }

    public Status status() {
        return status;
    }
}
