/*
 * Wraps android.util.Log with one enum constant per SDK area, each used as its own log tag via
 * name() and each holding its own minimum Level. A Level is turned into five boolean flags, one
 * per priority, so each v/d/i/w/e call only tests a flag before passing the message to Log. The
 * static verbose() to error() methods go through setGlobal, which sets the same level on all
 * constants. setLevel changes one constant and notifies that constant's listener.
 */
package net.midanex.sdk.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

@SuppressWarnings("unused")
public enum Logger {
    
    ENGINE,
    EVENT_BUS,
    DATA_CHANNEL,
    CALL,
    ROSTER,
    PRESENCE,
    PARTICIPANT,
    MEETING_POINT,
    VIDEO_CONSUMER,
    VIDEO_PRODUCER,
    SCREENSHARE_CONSUMER,
    SCREENSHARE_PRODUCER,
    CAMERA,
    NATIVE,
    CACHE,
    VIDEO,
    SCREEN_SHARE,
    SINK,
    RECORDING,
    CONFERENCE,
    AUDIO,
    FRAME_FETCHER,
    USER,
    ACD,
    TEST;
    
    public static void verbose() {
        setGlobal(Level.VERBOSE);
    }
    
    public static void debug() {
        setGlobal(Level.DEBUG);
    }
    
    public static void info() {
        setGlobal(Level.INFO);
    }
    
    public static void warn() {
        setGlobal(Level.WARN);
    }
    
    public static void error() {
        setGlobal(Level.ERROR);
    }
    
    /**
     * Logs the change under the tag "Logger", then calls setLevel on each constant, so each
     * constant's listener, if set, is notified.
     */
    private static void setGlobal(Level level) {
        Log.i(Logger.class.getSimpleName(), "Set global Logger level to " + level);
        for (Logger logger : values()) {
            logger.setLevel(level);
        }
    }
    
    private Level level;
    /**
     * Cached results of comparing the level's priority with each Android priority; setLevel keeps
     * them in step with level.
     */
    public boolean v;
    public boolean d;
    public boolean i;
    public boolean w;
    public boolean e;
    private LoggerLevelListener listener;
    
    /**
     * Every constant starts at WARN, priority 5, so only w and e come out true (5 <= 5 and 5 <= 6)
     * while v, d and i stay false; no listener exists yet, so none is notified.
     */
    Logger() {
        level = Level.WARN;
        v = level.value <= Log.VERBOSE;
        d = level.value <= Log.DEBUG;
        i = level.value <= Log.INFO;
        w = level.value <= Log.WARN;
        e = level.value <= Log.ERROR;
    }
    
    /**
     * A flag is true when the new priority is at or below that flag's priority; for DEBUG (3), v
     * is false because 3 > 2, while d, i, w and e are true. The listener runs after the flags are
     * updated, so it sees the new state.
     */
    public void setLevel(Level level) {
        int value = level.value;
        this.level = level;
        this.v = value <= Log.VERBOSE;
        this.d = value <= Log.DEBUG;
        this.i = value <= Log.INFO;
        this.w = value <= Log.WARN;
        this.e = value <= Log.ERROR;
        if (listener != null) {
            listener.onLoggerLevelChanged(this, level);
        }
    }
    
    public Level getLevel() {
        return level;
    }
    
    public void setLoggerLevelListener(LoggerLevelListener listener) {
        this.listener = listener;
    }
    
    public LoggerLevelListener getLoggerLevelListener() {
        return listener;
    }
    
    public void v(String message) {
        if (this.v) {
            Log.v(name(), message);
        }
    }
    
    public void d(String message) {
        if (this.d) {
            Log.d(name(), message);
        }
    }
    
    public void i(String message) {
        if (this.i) {
            Log.i(name(), message);
        }
    }
    
    public void w(String message) {
        if (this.w) {
            Log.w(name(), message);
        }
    }
    
    public void e(String message) {
        if (this.e) {
            Log.e(name(), message);
        }
    }
    
    public void v(String message, Throwable throwable) {
        if (this.v) {
            Log.v(name(), message, throwable);
        }
    }
    
    public void d(String message, Throwable throwable) {
        if (this.d) {
            Log.d(name(), message, throwable);
        }
    }
    
    public void i(String message, Throwable throwable) {
        if (this.i) {
            Log.i(name(), message, throwable);
        }
    }
    
    public void w(String message, Throwable throwable) {
        if (this.w) {
            Log.w(name(), message, throwable);
        }
    }
    
    public void e(String message, Throwable throwable) {
        if (this.e) {
            Log.e(name(), message, throwable);
        }
    }
    
    /**
     * When the format string and args don't match, String.format throws and the raw message plus
     * the args list are logged at error priority instead, even if this constant's e flag is false;
     * this only happens when v is enabled, and the other varargs overloads do the same.
     */
    public void v(String message, Object... args) {
        if (this.v) {
            try {
                Log.v(name(), String.format(message, args));
            } catch (IllegalFormatException e) {
                Log.e(name(), message + " -> " + Arrays.toString(args), e);
            }
        }
    }
    
    public void d(String message, Object... args) {
        if (this.d) {
            try {
                Log.d(name(), String.format(message, args));
            } catch (IllegalFormatException e) {
                Log.e(name(), message + " -> " + Arrays.toString(args), e);
            }
        }
    }
    
    public void i(String message, Object... args) {
        if (this.i) {
            try {
                Log.i(name(), String.format(message, args));
            } catch (IllegalFormatException e) {
                Log.e(name(), message + " -> " + Arrays.toString(args), e);
            }
        }
    }
    
    public void w(String message, Object... args) {
        if (this.w) {
            try {
                Log.w(name(), String.format(message, args));
            } catch (IllegalFormatException e) {
                Log.e(name(), message + " -> " + Arrays.toString(args), e);
            }
        }
    }
    
    public void e(String message, Object... args) {
        if (this.e) {
            try {
                Log.e(name(), String.format(message, args));
            } catch (IllegalFormatException e) {
                Log.e(name(), message + " -> " + Arrays.toString(args), e);
            }
        }
    }
    
    /*
     * inner types
     */
    
    public interface LoggerLevelListener {
        
        void onLoggerLevelChanged(Logger logger, Level level);
    }
    
    public enum Level {
        
        /**
         * Each value is the Android Log priority constant; these rise from VERBOSE to ERROR, and
         * the comparisons in setLevel rely on that order.
         */
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);
        
        public final int value;
        
        Level(int value) {
            this.value = value;
        }
    }
}
