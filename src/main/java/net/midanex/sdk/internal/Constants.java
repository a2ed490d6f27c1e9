package net.midanex.sdk.internal;

/**
 * Names for the codes the native engine passes to the callbacks, used in log lines. Each
 * valueOf(int) gives null for a code it does not name, so it never throws while a callback is
 * logged.
 */
public final class Constants {

    private Constants() {
    }

    interface Code {
        int code();
    }

    static <E extends Enum<E> & Code> E find(E[] constants, int code) {
        for (E constant : constants) {
            if (constant.code() == code) {
                return constant;
            }
        }
        return null;
    }

    /** cmd of the engine event callback */
    public enum Event implements Code {
        CONNECTION_STATUS(4352),
        BAD_CREDENTIALS(4608);

        private final int code;

        Event(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Event valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of {@link Event#CONNECTION_STATUS} */
    public enum ConnectionStatus implements Code {
        CLOSED(4368),
        OPENED(4384),
        RETRY(4432),
        FATAL(4515),
        FATAL_2(4516),
        READY_FOR_AUTHENTICATION(4519),
        AUTHENTICATED(4544),
        ERROR(4545);

        private final int code;

        ConnectionStatus(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static ConnectionStatus valueOf(int code) {
            return find(values(), code);
        }
    }

    /** cmd of the call, video and share callbacks */
    public enum Call implements Code {
        CREATED(24832),
        STATUS(28928),
        SIP_ID(29440),
        VIDEO_PROFILE(37392),
        VIDEO_START(37424),
        VIDEO_STOP(37440),
        SHARE_START(37635),
        SHARE_STOP(37636);

        private final int code;

        Call(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Call valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of {@link Call#CREATED}: the one value that turns a conference attendee into a call */
    public enum CallType implements Code {
        CALL(0xffff);

        private final int code;

        CallType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static CallType valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of {@link Call#STATUS} */
    public enum CallStatus implements Code {
        RINGING(28960),
        ACTIVE_WAITING(28976),
        ACTIVE_WEBRTC(28977),
        ACTIVE_DRIVER(28978),
        ENDED_REMOTE(28992),
        ENDED(28993),
        PROCEEDING(29008),
        RECORDING(29088),
        RECORDING_PAUSED(29089),
        RECORDING_STOPPED(29104);

        private final int code;

        CallStatus(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static CallStatus valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of {@link Call#VIDEO_PROFILE} */
    public enum Profile implements Code {
        QCIF(-1),
        QVGA(0),
        VGA(1),
        WVGA(2),
        HD_720(3);

        private final int code;

        Profile(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Profile valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of the video and share start and stop */
    public enum Direction implements Code {
        SEND(37377),
        RECEIVE(37378),
        BOTH(37379);

        private final int code;

        Direction(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static Direction valueOf(int code) {
            return find(values(), code);
        }
    }

    public enum RegistrationStatus implements Code {
        DEREGISTERED(0),
        REGISTERED(1),
        SUBSCRIBED(2);

        private final int code;

        RegistrationStatus(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static RegistrationStatus valueOf(int code) {
            return find(values(), code);
        }
    }

    /** as Utils.findDeviceType gives it */
    public enum DeviceType implements Code {
        TABLET(5),
        PHONE(6);

        private final int code;

        DeviceType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static DeviceType valueOf(int code) {
            return find(values(), code);
        }
    }

    /** cmd of the meeting point callbacks */
    public enum MeetingPointEvent implements Code {
        CONFIG(12288),
        CONTROL(12304);

        private final int code;

        MeetingPointEvent(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        public static MeetingPointEvent valueOf(int code) {
            return find(values(), code);
        }
    }

    /** param of {@link MeetingPointEvent#CONFIG}; no code is named yet, so valueOf gives null */
    public enum MeetingPointConfig {
        ;

        public static MeetingPointConfig valueOf(int code) {
            return null;
        }
    }

    /** param of {@link MeetingPointEvent#CONTROL}; no code is named yet, so valueOf gives null */
    public enum MeetingPointControl {
        ;

        public static MeetingPointControl valueOf(int code) {
            return null;
        }
    }

    /** action of the meeting point error callback; no code is named yet, so valueOf gives null */
    public enum MeetingPointAction {
        ;

        public static MeetingPointAction valueOf(int code) {
            return null;
        }
    }
}
