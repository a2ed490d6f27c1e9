/*
 * Models the local identity used for registration, in three kinds chosen by builder type:
 * token-based Internal, uid-based External and pin-based SixDigits. Callers fill a Builder, and
 * the package method with() validates appid, display name and the kind-specific fields against
 * Input rules, throws IllegalArgumentException on the first invalid one and creates the matching
 * subclass wired to the JNI display-name setter. After onBind(), handleRegistration() maps native
 * status codes to Status and posts a RegistrationEvent on the Rtcc bus, while onUnbind() drops the
 * link and resets status. Display name changes reach native only while the bound Rtcc is
 * CONNECTED.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.security.SecureRandom;

import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * Subclasses supply toString(); status, display name, extras and the bound Rtcc live here and are
 * shared by all three kinds.
 */
@SuppressWarnings("SameParameterValue")
public abstract class User {
    // --------------------------------------------------------------------
    // STATIC FIELDS
    // --------------------------------------------------------------------

    public static final Logger log = Logger.USER;

    // --------------------------------------------------------------------
    // STATIC METHODS
    // --------------------------------------------------------------------

    public static Internal.Builder internal(String appid, String token) {
        // Each factory returns a fresh builder and validates nothing; checks happen only when
        // with() receives it.
        return new Internal.Builder(appid, token);
    }

    public static External.Builder external(String appid, String uid) {
        return new External.Builder(appid, uid);
    }

    public static SixDigits.Builder sixDigits(String appid, String pin) {
        return new SixDigits.Builder(appid, pin);
    }

    // --------------------------------------------------------------------
    // FIELDS
    // --------------------------------------------------------------------

    private final Native nativeInterface;
    private final String appid;
    /**
     * Copied from the builder as is; with() applies no Input rule to it, so it is null when the
     * builder's hap(String) was never called.
     */
    private final String hap;


    /**
     * The user's own Bundle, filled in with() by copying the builder's mappings; callers change it
     * through extras().
     */
    private final Bundle extras = new Bundle();
    /**
     * Starts NOT_REGISTERED and returns to it on onUnbind(); only handleRegistration() moves it to
     * REGISTERED.
     */
    private Status status = Status.NOT_REGISTERED;

    private String displayName;

    /**
     * Null until onBind() and again after onUnbind(); handleRegistration() and updateDisplayName()
     * both behave differently while it is null.
     */
    private Rtcc rtcc;

    /**
     * Null until the package setter ip(String) is called.
     */
    private String ip;

    // --------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------

    User(Native nativeInterface, String appid, String hap) {
        this.nativeInterface = nativeInterface;
        this.appid = appid;
        this.hap = hap;
    }

    // --------------------------------------------------------------------
    // PACKAGE METHODS
    // --------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static <U extends User> U with(Builder<U, ?> builder) throws IllegalArgumentException {
        // validate builder
        if (builder == null) {
            throw new IllegalArgumentException("[user] must not be null");
        }
        final String appid = builder.appid();
        if (!Input.APP_ID.isValid(appid)) {
            throw new IllegalArgumentException(String.format("[appid] must be [%s] but is [%s]", Input.APP_ID, appid));
        }
        final String displayName = builder.displayName();
        // Checks run in the order appid, display name, then the kind-specific fields, and only the
        // first failure is reported; an invalid appid hides a bad token.
        if (!Input.DISPLAY_NAME.isValid(displayName)) {
            throw new IllegalArgumentException(String.format("[displayName] must be [%s] but is [%s]", Input.DISPLAY_NAME, displayName));
        }
        final String hap = builder.hap();



        final User user;
        // Dispatch is on the builder's runtime class: any other Builder subclass falls through to
        // the final else, and every user created here is wired to Native.JNI.
        if (builder instanceof Internal.Builder) {
            final String token = ((Internal.Builder) builder).token();
            if (!Input.TOKEN.isValid(token)) {
                throw new IllegalArgumentException(String.format("[token] must be [%s] but is [%s]", Input.TOKEN, token));
            }
            user = new Internal(Native.JNI, appid, hap, token);
        } else if (builder instanceof External.Builder) {
            final String uid = ((External.Builder) builder).uid();
            if (!Input.UID.isValid(uid)) {
                throw new IllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
            }
            // The suffix is either the builder's random default or whatever suffix(String) set,
            // and it is validated the same way in both cases.
            final String suffix = ((External.Builder) builder).suffix();
            if (!Input.SUFFIX.isValid(suffix)) {
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", Input.SUFFIX, suffix));
            }
            user = new External(Native.JNI, appid, hap, uid, suffix);
        } else if (builder instanceof SixDigits.Builder) {
            final String pin = ((SixDigits.Builder) builder).pin();
            if (!Input.PIN.isValid(pin)) {
                throw new IllegalArgumentException(String.format("[pin] must be [%s] but is [%s]", Input.PIN, pin));
            }
            final String suffix = ((SixDigits.Builder) builder).suffix();
            if (!Input.SUFFIX.isValid(suffix)) {
                throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", Input.SUFFIX, suffix));
            }
            user = new SixDigits(Native.JNI, appid, hap, pin, suffix);
        } else {
            throw new IllegalArgumentException(String.format("[%s] class is invalid for a user builder", builder.getClass().toString()));
        }
        // Set after construction because the subclass constructors take no display name; putAll
        // copies the mappings, so keys added to the builder's bundle later do not reach the user.
        user.displayName = builder.displayName();
        user.extras.putAll(builder.extras());

        // Unchecked: correctness relies on U matching the builder's kind, which the generic
        // parameters of the three shown builders tie together.
        return (U) user;
    }

    void onBind(Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    Rtcc rtcc() {
        return rtcc;
    }

    void onUnbind() {
        // Afterwards handleRegistration() still updates status but posts no event, and
        // updateDisplayName() returns without calling native.
        rtcc = null;
        this.status = Status.NOT_REGISTERED;
    }

    void handleRegistration(int statusCode, int reasonCode) {
        // Codes other than 0, 1 and 2 leave status unchanged, yet an event is still posted with
        // the current status; for example code 1 followed by code 7 posts REGISTERED twice, with
        // each call's reasonCode.
        switch (statusCode) {
            case 0: // deregistered
                status = Status.NOT_REGISTERED;
                break;

            case 1: // registered
            case 2: // subscribed
                status = Status.REGISTERED;
                break;
        }

        // rtcc is null once unbound
        if (rtcc != null) {
            rtcc.bus.post(new RegistrationEvent(status, reasonCode));
        }
    }

    // --------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------

    public String appid() {
        return appid;
    }

    public String displayName() {
        return displayName;
    }

    public Status status() {
        return status;
    }

    public String hap() {
        return hap;
    }

    public String ip() {
        return ip;
    }

    void ip(String ip) {
        this.ip = ip;
    }

    @Override
    public abstract String toString();

    public Bundle extras() {
        return extras;
    }

    public void displayName(String displayName) {
        // The requested name is logged before validation, so rejected names also appear in the
        // debug log.
        log.d("displayName(%s)", displayName);
        if (!Input.DISPLAY_NAME.isValid(displayName)) {
            log.e("[displayName] must be [%s] but is [%s]", Input.DISPLAY_NAME, displayName);
            // An invalid name is dropped and the previous value kept; the caller sees nothing
            // beyond the error log.
            return;
        }

        // Stored even when not connected; the stored value goes to native only when
        // updateDisplayName() runs while CONNECTED.
        this.displayName = displayName;
        updateDisplayName();
    }

    void updateDisplayName() {
        // validate RTCC status
        if (!Preconditions.enforceRtcc(log, rtcc) || !Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }

        // A null display name reaches native as an empty string.
        nativeInterface.setDisplayName(displayName == null ? "" : displayName);
    }

    // --------------------------------------------------------------------
    // PRIVATE METHODS
    // --------------------------------------------------------------------

    @SuppressLint("TrulyRandom")
    private static String generateRandomSuffix() {
        // 62 symbols: ten digits plus 26 lowercase and 26 uppercase letters, so 16 picks give
        // 62^16 possible suffixes.
        final char[] characters = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        // A new SecureRandom is created on every call; nothing is kept between suffixes.
        final SecureRandom random = new SecureRandom();
        final StringBuilder suffix = new StringBuilder(16);
        for (int i = 0; i < 16; ++i) {
            // nextInt(characters.length) gives an index from 0 to 61, so every symbol is equally
            // likely at each of the 16 positions.
            suffix.append(characters[random.nextInt(characters.length)]);
        }
        return suffix.toString();
    }

    // --------------------------------------------------------------------
    // INNER CLASSES
    // --------------------------------------------------------------------

    public enum Status {
        REGISTERED,
        NOT_REGISTERED
    }

    /**
     * Covers the one native call User makes; with() always wires Native.JNI, while the public
     * subclass constructors accept any implementation.
     */
    interface Native {
        Native JNI = new Native() {
            @Override
            public void setDisplayName(String displayName) {
                Jni.nSetDisplayName(displayName);
            }
        };

        void setDisplayName(String displayName);
    }

    /**
     * B is the concrete builder type, so the chained setters return it; their unchecked cast holds
     * because Internal, External and SixDigits each pass themselves as B.
     */
    public abstract static class Builder<U extends User, B extends Builder<U, B>> {
        // --------------------------------------------------------------------
        // FIELDS
        // --------------------------------------------------------------------

        protected final String appid;
        /**
         * Null until hap(String) is called; with() copies it without validation.
         */
        protected String hap;

        protected String displayName;

        /**
         * Filled by callers through extras() and copied into the user by with().
         */
        protected final Bundle extras = new Bundle();

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public Builder(String appid) {
            this.appid = appid;
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public final String appid() {
            return appid;
        }

        public final String displayName() {
            return displayName;
        }

        public final String hap() {
            return hap;
        }

        public final Bundle extras() {
            return extras;
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS => UNSAFE CHAINING
        // --------------------------------------------------------------------

        @SuppressWarnings("unchecked")
        public final B displayName(String displayName) {
            this.displayName = displayName;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public final B hap(String hap) {
            this.hap = hap;
            return (B) this;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "appid='" + appid + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", extras=" + extras +
                    '}';
        }
    }

    /**
     * Identified by a token that with() checks against Input.TOKEN; this public constructor itself
     * checks nothing.
     */
    public static class Internal extends User {
        // --------------------------------------------------------------------
        // FIELDS
        // --------------------------------------------------------------------

        private final String token;

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public Internal(User.Native nativeInterface, String appid, String hap, String token) {
            super(nativeInterface, appid, hap);
            this.token = token;
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public String token() {
            return token;
        }

        @Override
        public String toString() {
            return "Internal{" +
                    "token='" + token + '\'' +
                    '}';
        }

        // --------------------------------------------------------------------
        // INNER CLASSES
        // --------------------------------------------------------------------

        public static class Builder extends User.Builder<User.Internal, User.Internal.Builder> {
            // --------------------------------------------------------------------
            // FIELDS
            // --------------------------------------------------------------------

            protected final String token;

            // --------------------------------------------------------------------
            // CONSTRUCTOR
            // --------------------------------------------------------------------

            public Builder(String appid, String token) {
                super(appid);
                this.token = token;
            }

            // --------------------------------------------------------------------
            // PUBLIC METHODS
            // --------------------------------------------------------------------

            public final String token() {
                return token;
            }

            @Override
            public String toString() {
                return "Builder-Internal{" +
                        "appid='" + appid + '\'' +
                        ", token='" + token + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }

    /**
     * Pairs a caller-chosen uid with a suffix; both are validated only in with(), not by this
     * constructor.
     */
    public static class External extends User {
        // --------------------------------------------------------------------
        // FIELDS
        // --------------------------------------------------------------------

        private final String uid;
        private final String suffix;

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public External(User.Native nativeInterface, String appid, String hap, String uid, String suffix) {
            super(nativeInterface, appid, hap);
            this.uid = uid;
            this.suffix = suffix;
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public String uid() {
            return uid;
        }

        public String suffix() {
            return suffix;
        }

        @Override
        public String toString() {
            return "External{" +
                    "uid='" + uid + '\'' +
                    ", suffix='" + suffix + '\'' +
                    '}';
        }

        // --------------------------------------------------------------------
        // INNER CLASSES
        // --------------------------------------------------------------------

        public static class Builder extends User.Builder<User.External, User.External.Builder> {
            // --------------------------------------------------------------------
            // FIELDS
            // --------------------------------------------------------------------

            protected final String uid;
            /**
             * Initialised once per builder instance, so each builder starts with its own random
             * 16-character suffix until suffix(String) replaces it.
             */
            protected String suffix = User.generateRandomSuffix();

            // --------------------------------------------------------------------
            // CONSTRUCTOR
            // --------------------------------------------------------------------

            public Builder(String appid, String uid) {
                super(appid);
                this.uid = uid;
            }

            // --------------------------------------------------------------------
            // PUBLIC METHODS
            // --------------------------------------------------------------------

            public final String uid() {
                return uid;
            }

            public final String suffix() {
                return suffix;
            }

            // --------------------------------------------------------------------
            // PUBLIC METHODS => UNSAFE CHAINING
            // --------------------------------------------------------------------

            public final User.External.Builder suffix(String suffix) {
                this.suffix = suffix;
                return this;
            }

            @Override
            public String toString() {
                return "Builder-External{" +
                        "appid='" + appid + '\'' +
                        ", uid='" + uid + '\'' +
                        ", suffix='" + suffix + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }

    /**
     * Pairs a pin with a suffix; with() checks them against Input.PIN and Input.SUFFIX, while this
     * constructor checks nothing.
     */
    public static class SixDigits extends User {
        // --------------------------------------------------------------------
        // FIELDS
        // --------------------------------------------------------------------

        private final String pin;
        private final String suffix;

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public SixDigits(User.Native nativeInterface, String appid, String hap, String pin, String suffix) {
            super(nativeInterface, appid, hap);
            this.pin = pin;
            this.suffix = suffix;
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public String pin() {
            return pin;
        }

        public String suffix() {
            return suffix;
        }

        @Override
        public String toString() {
            return "SixDigits{" +
                    "pin='" + pin + '\'' +
                    ", suffix='" + suffix + '\'' +
                    '}';
        }

        // --------------------------------------------------------------------
        // INNER CLASSES
        // --------------------------------------------------------------------

        public static class Builder extends User.Builder<User.SixDigits, User.SixDigits.Builder> {
            // --------------------------------------------------------------------
            // FIELDS
            // --------------------------------------------------------------------

            protected final String pin;
            /**
             * Same per-instance random default as External.Builder; with() validates whatever
             * value is here when it runs.
             */
            protected String suffix = User.generateRandomSuffix();

            // --------------------------------------------------------------------
            // CONSTRUCTOR
            // --------------------------------------------------------------------

            public Builder(String appid, String pin) {
                super(appid);
                this.pin = pin;
            }

            // --------------------------------------------------------------------
            // PUBLIC METHODS
            // --------------------------------------------------------------------

            public final String pin() {
                return pin;
            }

            public final String suffix() {
                return suffix;
            }

            // --------------------------------------------------------------------
            // PUBLIC METHODS => UNSAFE CHAINING
            // --------------------------------------------------------------------

            public final User.SixDigits.Builder suffix(String suffix) {
                this.suffix = suffix;
                return this;
            }

            @Override
            public String toString() {
                return "Builder-SixDigits{" +
                        "appid='" + appid + '\'' +
                        ", pin='" + pin + '\'' +
                        ", suffix='" + suffix + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }
}
