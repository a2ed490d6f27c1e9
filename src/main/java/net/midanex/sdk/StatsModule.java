/*
 * Answers statistics queries by forwarding every one of them to a Native implementation supplied
 * at construction. The built-in JNI implementation calls static Jni methods for latency, platform
 * name and the raw and history dumps, while per-call stats come from the Call object itself.
 * Because each public method is a single forwarding call, its threading, null handling and result
 * are whatever the chosen Native does.
 */
package net.midanex.sdk;

import java.nio.ByteBuffer;

public class StatsModule {
    // --------------------------------------------------------------------
    // PRIVATE FIELDS
    // --------------------------------------------------------------------

    @SuppressWarnings("unused")
    private final Rtcc rtcc;
    /**
     * Any Native can be passed in; no public method bypasses it.
     */
    private final Native nativeInterface;

    // --------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------

    public StatsModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    // --------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------

    public int networkLatency() {
        return nativeInterface.networkLatency();
    }

    public String realTimePlatformName() {
        return nativeInterface.realTimePlatformName();
    }

    public Call.Stats stats(Call call) {
        return nativeInterface.callStats(call);
    }

    public ByteBuffer dump() {
        return nativeInterface.dump();
    }

    public Call.StatsHistory dumpHistory() {
        return nativeInterface.dumpHistory();
    }

    // --------------------------------------------------------------------
    // INNER CLASSES
    // --------------------------------------------------------------------

    public interface Native {
        Native JNI = new Native() {
            @Override
            public int networkLatency() {
                // Integer division truncates before the narrowing cast: a native value of 2500
                // becomes 2, and anything below 1000 becomes 0.
                return (int) (Jni.nGetNetworkLatency() / 1000L);
            }

            @Override
            public String realTimePlatformName() {
                return Jni.nGetRealtimePlatformName();
            }

            @Override
            public Call.Stats callStats(Call call) {
                // No Jni call here; the Call object answers for its own stats.
                return call.stats();
            }

            @Override
            public ByteBuffer dump() {
                return Jni.nDumpStats();
            }

            @Override
            public Call.StatsHistory dumpHistory() {
                return Jni.nDumpStatsHistory();
            }
        };

        int networkLatency();

        String realTimePlatformName();

        Call.Stats callStats(Call call);

        ByteBuffer dump();

        Call.StatsHistory dumpHistory();
    }
}
