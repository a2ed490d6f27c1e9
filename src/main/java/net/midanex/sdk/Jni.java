/*
 * Declares the static native entry points through which the SDK's Java classes reach the native
 * layer: connection and authentication, audio and video sending, call and conference control,
 * meeting points, statistics, frame fetching, presence and roster, data channel messages and ACD
 * requests. The class has no fields and holds no state, and each method is a direct native call
 * whose result, if any, comes straight back from native code. DataChannelModule reaches the data
 * channel entries through its Native.JNI adapter, and the two frame fetcher threads call the frame
 * getters in a loop.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

@SuppressWarnings("JniMissingFunction")
public class Jni {

    static native void nSetLoggerLevel(int level);

    static native void nSetStartupDetails(final String api, final String hardware, final String os);

    /**
     * This is the only public native here; the rest are package-private and callable only from
     * within net.midanex.sdk.
     */
    public static native boolean nConvertBGR2RGB(Bitmap bitmap);

    static native void nConnect(final Rtcc handle, final int priority, final int retries, final int hapStrategy);

    static native int nBench();

    static native void nDisconnect();

    static native void nAuthenticateExternal(final String server, final String uid, final String password, final int userType, final int connectionOption);

    static native void nAuthenticateInternal(final String server, final String password, final int userType, final int connectionOption);

    static native void nAuthenticateSixDigits(final String server, final String token, final String uid, final int connectionOption, final int userType);

    static native void nGoToBackground();

    static native void nGoToForeground();

    static native long nGetNetworkLatency();

    static native void nBrutalDisconnect();

    static native boolean nSetDeadPartyTimeout(final int timeout);

    static native void nStartAudio(final int frequency, final int frameLength);

    static native void nStopAudio();

    static native void nMutePlaying(final boolean mute);

    static native void nMuteRecording(final boolean mute);

    static native void nSetDisplayName(final String name);


    static native void nSetMirrorMode(final boolean mirror);

    static native boolean nSetAudioEncodingParameters(int codecIndex, int priority);

    static native boolean nSetVideoEncodingParameters(int framesAfterKeyframe, int searchRange, int skippedInitialFrames);

    static native boolean nSetEncodingParameters(final int videoBandwidthB, final int videoBandwidthC, final int videoFramerate, final int videoBandwidthPreserverB, final int videoBandwidthPreserverC, final int audioBandwidthB);



    static native void nPassiveStreamsOnly(final boolean mode);

    static native void nStartRecording(final String callbackUri, final int method);

    static native boolean nCreateCallSixDigits(final String sixDigits);

    static native boolean nCreateCallExternal(final String uid);

    static native boolean nCreateCallHost(final String mpid);

    static native boolean nCreateCallAttendee(final String mpid);

    static native boolean nCreateCall(final String uid);

    static native boolean nCreateCallMirroring();

    static native boolean nSendVideoYUV(final byte[] yuv, final int width, final int height, final int orientation);

    static native boolean nSendVideoBGR(final Bitmap bitmap, final int width, final int height);

    static native boolean nSendVideoRGB(final Bitmap bitmap, final int width, final int height);

    static native boolean nSendScreenshareBitmap(Bitmap bitmap);

    static native boolean nSendScreenshareBitmapWithStride(Bitmap bitmap, final int width, final int height, final int stride);

    static native void nSendCallControl(final int control, final int callId);

    static native void nSendConfControl(final int control);

    static native void nSendParticipantControl(final int pid, final int control);

    static native void nSendSharePointer(final float x, final float y, final int pointerMask);

    static native void nSetOssData(final String data, final String name);

    static native void nSetNetworkInfo(final String type, final String carrier);

    static native String nGetRealtimePlatformName();

    static native void nDeleteMeetingPoint(final String id);

    static native void nCreateMeetingPoint(final int scope, final String id, final String name, final int aliassing, final int flags);

    static native void nUpdateMeetingPoint(final String id, final String data, final String name, final int aliasingtype, final int typedata);

    static native void nGetMeetingPoint(final String id);

    static native void nControlMeetingPoint(final String id, final int scope, final String data);

    static native Call.StatsHistory nDumpStatsHistory();

    /**
     * Returns nothing, so any result can only come back through the Stats object the caller hands
     * in.
     */
    static native void nGetCallStats(final Call.Stats info);

    static native ByteBuffer nDumpStats();

    /**
     * Called once per pass of the video fetch loop with that loop's own cache. A null result makes
     * the loop sleep 50 ms. A frame whose pid is Frame.MAIN_SPEAKER_PID is routed to the
     * conference's active speaker. The loop removes the frame from that same cache by id when its
     * participant is not sending video.
     */
    static native Frame nCallGetVideoFrame(final FrameCache cache);

    /**
     * Polled by the screenshare fetch loop with its one-entry cache. A null result again means a
     * 50 ms sleep, and a frame is passed on only to a consumer that is started.
     */
    static native Frame nCallGetShareFrame(final FrameCache cache);

    static native void nDisconnectEnd();

    static native boolean nPresenceSet(final int state);

    static native boolean nPresenceGet(final String... uids);

    static native boolean nPresenceGetRoster();

    static native boolean nRosterClear();

    static native boolean nRosterAdd(final String... uids);

    static native boolean nRosterRemove(final String... uids);

    /**
     * Reached from DataChannelModule.sendInBand, which first limits the payload to
     * MAX_SIZE_DATA_CHANNEL (1024 + 512 = 1536) bytes and requires a connected SDK with an active
     * call.
     */
    static native boolean nDataChannelSendInBand(final byte[] payload);

    /**
     * DataChannelModule passes the consolidated uid array here, after checking that it is non-null
     * and non-empty.
     */
    static native boolean nDataChannelSendOutOfBandMulti(final byte[] data, final int subid, final String... receiver);

    static native boolean nDataChannelSendOutOfBand(final byte[] data, final int subid, final String receiver);

    /**
     * The ack path in DataChannelModule rejects invalid uids and flags outside 0 to 255 before
     * calling this.
     */
    static native boolean nDataChannelAck(final String receiver, final int id, final int flags);

    static native boolean nAcdCancel();

    static native boolean nAcdRequest(final long tenantId, final long skillId);


    static native Call.QualityIndicator nGetCallQualityIndicator();
}
