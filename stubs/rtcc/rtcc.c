/*
 * Stand-in for the SDK's native engine libRtcc.so and the RTC server behind it (neither can be
 * had here). It implements every native of net.midanex.sdk.Jni and answers through the @Keep
 * jni_* callbacks of the Rtcc handle given to nConnect, computing each answer from what the SDK
 * gave it:
 * - nConnect binds the user (4384); nSetOssData, the last detail connect gives, asks for
 *   authentication (4519); nAuthenticate* connects (4544) and registers the user, or answers bad
 *   credentials (4608) for an empty app id or token. nDisconnect ends any call and closes the
 *   link (4368); nBrutalDisconnect drops the call and the link (4368), then the same user is
 *   connected again at once (4544).
 * - The far end of every call is an echo: it answers START with proceeding/active, audio and
 *   video, and sends back what this device sends (video and share frames, pointer, in-band
 *   data). STOP stops audio, video and share and ends the call before the native returns.
 *   Conference calls (host, attendee, mirroring) list myself and the echo, who holds the floor.
 * - Out-of-band data, acks and presence reach only the uid this device connected as; every
 *   message sent is acked (flag 1 when the receiver is online, else 0).
 * Setting: the Java system property "rtcc.caller" names a uid; while it is set, a call from that
 * uid rings this user right after each successful authentication.
 * Callbacks run on the calling thread, before the native returns; no native waits for a thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/utsname.h>

#define STR 129
#define MAXUIDS 64

enum { IDLE, BOUND, CONNECTED };
enum { NONE, OUTBOUND, INBOUND, HOST, ATTENDEE, MIRRORING };

typedef struct { int *px, w, h; unsigned seq, fetched; long long size, sent, bytes, delivered, inBytes; int inW, inH; } Stream;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject handle;
static jmethodID mEvent, mCall, mAudio, mFreq, mFrameLen, mVideo, mShare, mParticipants, mParticipant,
        mFloor, mPointer, mData, mDataIn, mAck, mReg, mRoster, mPresence, mAcdQueue, mAcdReady;

static int session, logLevel, background, passive, mirror, deadPartyTimeout = -1;
static char self[STR], displayName[STR], startup[3][STR], oss[2][STR], network[2][STR];
static long long latencyUs;

/* recording: 0 none, 1 recording, 2 paused; profile 1 is VGA, the engine's default */
static int callId, nextCallId, kind, active, video, sharing, audioOn, recording, bookmarks, profile = 1;
static int recorderMuted, playerMuted, audioFreq, audioFrameLen, audioRunning;
static char callKey[STR];
static long long callStartMs;
static clock_t callStartCpu;
static Stream vStream, sStream;

/* conference parties: [0] myself, [1] the echo; flags in the order of jni_participantCB */
typedef struct { int id, present, deaf, muted, admin, video, talking, locked; char uid[STR], name[STR]; } Party;
static Party party[2];

static int ownPresence, rosterLen, acdPending;
static char roster[MAXUIDS][STR];

#define HIST 100
static struct { int t, la, lv, ra, rv, g, s, r; } hist[HIST];
static int histLen;
static char dump[2048];

/* ------------------------------------------------------------------ helpers */

static long long nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Copies a Java string into buf ("" for null); returns 0 for null. */
static int jstr(JNIEnv *env, jstring s, char *buf) {
    buf[0] = 0;
    if (!s) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return 0;
    snprintf(buf, STR, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 1;
}

static int check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 0;
    }
    return 1;
}

/* Calls a void jni_* callback on the handle; returns 0 when it threw or is missing. */
static int cb(JNIEnv *env, jmethodID m, ...) {
    if (!handle || !m) return 0;
    va_list ap;
    va_start(ap, m);
    (*env)->CallVoidMethodV(env, handle, m, ap);
    va_end(ap);
    return check(env);
}

static jstring S(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    check(env);
    return m;
}

static int online(const char *uid) {
    return session == CONNECTED && self[0] && !strcmp(uid, self);
}

/* ------------------------------------------------------------------ frames */

static void store(Stream *st, int *px, int w, int h, long long bytes) {
    pthread_mutex_lock(&lock);
    free(st->px);
    st->px = px;
    st->w = w;
    st->h = h;
    st->seq++;
    st->size = bytes;
    st->sent++;
    st->bytes += bytes;
    pthread_mutex_unlock(&lock);
}

static int *bitmapPixels(JNIEnv *env, jobject bitmap, int w, int h) {
    if (!bitmap || w <= 0 || h <= 0) return NULL;
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID get = method(env, c, "getPixels", "([IIIIIII)V");
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (!get || !a) return NULL;
    (*env)->CallVoidMethod(env, bitmap, get, a, 0, w, 0, 0, w, h);
    int *px = NULL;
    if (check(env) && (px = malloc(sizeof(int) * w * h)))
        (*env)->GetIntArrayRegion(env, a, 0, w * h, px);
    (*env)->DeleteLocalRef(env, a);
    return px;
}

static int bitmapSize(JNIEnv *env, jobject bitmap, const char *name) {
    jmethodID m = method(env, (*env)->GetObjectClass(env, bitmap), name, "()I");
    int v = m ? (*env)->CallIntMethod(env, bitmap, m) : 0;
    return check(env) ? v : 0;
}

static void swapRB(int *px, int n) {
    for (int i = 0; i < n; i++)
        px[i] = (px[i] & 0xff00ff00) | ((px[i] & 0xff) << 16) | ((px[i] >> 16) & 0xff);
}

/* NV21 to ARGB, turned clockwise by quarter turns into out (h x w when the turn is odd). */
static void nv21ToArgb(const unsigned char *yuv, int w, int h, int turn, int *out) {
    int ow = turn % 2 ? h : w;
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) {
            int y = yuv[j * w + i] - 16, k = w * h + (j / 2) * w + (i & ~1);
            int v = yuv[k] - 128, u = yuv[k + 1] - 128;
            int r = (298 * y + 409 * v + 128) >> 8, g = (298 * y - 100 * u - 208 * v + 128) >> 8,
                b = (298 * y + 516 * u + 128) >> 8;
            r = r < 0 ? 0 : r > 255 ? 255 : r;
            g = g < 0 ? 0 : g > 255 ? 255 : g;
            b = b < 0 ? 0 : b > 255 ? 255 : b;
            int x = turn == 0 ? i : turn == 1 ? h - 1 - j : turn == 2 ? w - 1 - i : j;
            int z = turn == 0 ? j : turn == 1 ? i : turn == 2 ? h - 1 - j : w - 1 - i;
            out[z * ow + x] = 0xff000000 | r << 16 | g << 8 | b;
        }
}

/* Hands the newest frame not yet fetched to FrameCache.acquire, or returns null. */
static jobject fetch(JNIEnv *env, Stream *st, jobject cache) {
    if (!cache || !active) return NULL;
    pthread_mutex_lock(&lock);
    if (!st->px || st->seq == st->fetched) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    int w = st->w, h = st->h;
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, w * h, st->px);
    st->fetched = st->seq;
    st->delivered++;
    st->inBytes += st->size;
    st->inW = w;
    st->inH = h;
    pthread_mutex_unlock(&lock);
    if (!a) return NULL;
    jmethodID acquire = method(env, (*env)->GetObjectClass(env, cache), "acquire", "(III)Lnet/midanex/sdk/Frame;");
    jobject frame = acquire ? (*env)->CallObjectMethod(env, cache, acquire, 4096, w, h) : NULL;
    if (!check(env) || !frame) return NULL;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), "bitmap", "Landroid/graphics/Bitmap;");
    jobject bitmap = f ? (*env)->GetObjectField(env, frame, f) : NULL;
    check(env);
    if (!bitmap) return NULL;
    jmethodID set = method(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    if (set) (*env)->CallVoidMethod(env, bitmap, set, a, 0, w, 0, 0, w, h);
    return check(env) ? frame : NULL;
}

/* ------------------------------------------------------------------ calls */

static void resetCall(void) {
    callId = active = video = sharing = audioOn = recording = bookmarks = 0;
    kind = NONE;
    callKey[0] = 0;
    memset(party, 0, sizeof party);
    histLen = 0;
    pthread_mutex_lock(&lock);
    free(vStream.px);
    free(sStream.px);
    memset(&vStream, 0, sizeof vStream);
    memset(&sStream, 0, sizeof sStream);
    pthread_mutex_unlock(&lock);
}

static void endCall(JNIEnv *env, int status) {
    int id = callId;
    if (!id) return;
    if (audioOn) cb(env, mAudio, JNI_FALSE);
    if (video) cb(env, mVideo, 37440, 37379);
    if (sharing) cb(env, mShare, 37636, 37379);
    resetCall();
    cb(env, mCall, 28928, id, status, NULL);
}

/* Registers a new call and announces it; 0 when no call can be made now. */
static int newCall(JNIEnv *env, int k, const char *key) {
    if (session != CONNECTED || callId) return 0;
    resetCall();
    callId = ++nextCallId;
    kind = k;
    snprintf(callKey, STR, "%s", key);
    callStartMs = nowMs();
    callStartCpu = clock();
    if (!cb(env, mCall, 24832, callId, 0, S(env, callKey))) {
        resetCall();
        return 0;
    }
    return 1;
}

static void sendParty(JNIEnv *env, const Party *p) {
    cb(env, mParticipant, p->id, p->deaf, p->muted, p->admin, p->video, p->talking, p->locked);
}

/* Sends the list of present parties, myself first, then the floor with the echo speaking. */
static void sendParties(JNIEnv *env) {
    jclass k = (*env)->FindClass(env, "net/midanex/sdk/Participant");
    jmethodID init = k ? method(env, k, "<init>", "(ILjava/lang/String;Ljava/lang/String;ZZZZZZ)V") : NULL;
    if (!init) { check(env); return; }
    int n = party[1].present ? 2 : 1, floor[2];
    jobjectArray list = (*env)->NewObjectArray(env, n, k, NULL);
    for (int i = 0; list && i < n; i++) {
        Party *p = &party[i];
        jobject o = (*env)->NewObject(env, k, init, p->id, S(env, p->uid[0] ? p->uid : NULL), S(env, p->name),
                p->deaf, p->muted, p->admin, p->video, p->talking, p->locked);
        if (!check(env)) return;
        (*env)->SetObjectArrayElement(env, list, i, o);
        floor[n - 1 - i] = p->id;
    }
    cb(env, mParticipants, party[0].id, list);
    jintArray f = (*env)->NewIntArray(env, n);
    if (f) (*env)->SetIntArrayRegion(env, f, 0, n, floor);
    cb(env, mFloor, f);
}

static void startCall(JNIEnv *env, int withVideo) {
    if (active) return;
    active = 1;
    video = withVideo;
    if (kind != INBOUND) cb(env, mCall, 28928, callId, 29008, NULL);
    cb(env, mCall, 28928, callId, 28977, NULL);
    audioFreq = 16000;
    audioFrameLen = audioFreq / 50;
    cb(env, mFreq, audioFreq);
    cb(env, mFrameLen, audioFrameLen);
    audioOn = cb(env, mAudio, JNI_TRUE);
    if (withVideo) {
        cb(env, mVideo, 37392, profile);
        cb(env, mVideo, 37424, 37379);
    }
    if (kind == HOST || kind == ATTENDEE || kind == MIRRORING) {
        memset(party, 0, sizeof party);
        party[0] = (Party) {1, 1, 0, 0, kind != ATTENDEE, withVideo, 0, 0, "", ""};
        party[1] = (Party) {2, 1, 0, 0, 0, withVideo, 0, 0, "", ""};
        snprintf(party[0].uid, STR, "%s", self);
        snprintf(party[0].name, STR, "%s", displayName);
        snprintf(party[1].uid, STR, "%s", callKey);
        snprintf(party[1].name, STR, "%s", callKey);
        sendParties(env);
    }
}

/* ------------------------------------------------------------------ stats */

/* frames sent that were replaced by a newer one before being fetched */
static long long lost(const Stream *st) {
    return st->sent - st->delivered - (st->seq != st->fetched);
}

/* 0 (nothing flows) to 5 (all that was sent arrived) */
static int quality(const Stream *st) {
    if (!st->sent) return audioOn ? 5 : 0;
    return (int) (5 - 5 * lost(st) / st->sent);
}

static void sample(void) {
    long long ms = nowMs() - callStartMs;
    if (!callId || histLen == HIST) return;
    int fps = ms > 0 ? (int) (vStream.sent * 1000 / ms) : 0;
    hist[histLen].t = (int) (ms / 1000);
    hist[histLen].la = hist[histLen].ra = audioOn ? 5 : 0;
    hist[histLen].lv = hist[histLen].rv = quality(&vStream);
    hist[histLen].g = hist[histLen].s = fps;
    hist[histLen].r = ms > 0 ? (int) (vStream.delivered * 1000 / ms) : 0;
    histLen++;
}

static void setField(JNIEnv *env, jobject o, const char *name, const char *sig, double v) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (!f) { check(env); return; }
    if (sig[0] == 'J') (*env)->SetLongField(env, o, f, (jlong) v);
    else if (sig[0] == 'F') (*env)->SetFloatField(env, o, f, (jfloat) v);
    else (*env)->SetIntField(env, o, f, (jint) v);
}

/* ------------------------------------------------------------------ JNI */

#define N(ret, name) JNIEXPORT ret JNICALL Java_net_midanex_sdk_Jni_##name

N(void, nSetLoggerLevel)(JNIEnv *env, jclass c, jint level) { logLevel = level; }

N(void, nSetStartupDetails)(JNIEnv *env, jclass c, jstring api, jstring hardware, jstring os) {
    jstr(env, api, startup[0]);
    jstr(env, hardware, startup[1]);
    jstr(env, os, startup[2]);
}

N(jboolean, nConvertBGR2RGB)(JNIEnv *env, jclass c, jobject bitmap) {
    if (!bitmap) return JNI_FALSE;
    int w = bitmapSize(env, bitmap, "getWidth"), h = bitmapSize(env, bitmap, "getHeight");
    int *px = bitmapPixels(env, bitmap, w, h);
    if (!px) return JNI_FALSE;
    swapRB(px, w * h);
    jintArray a = (*env)->NewIntArray(env, w * h);
    jmethodID set = method(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    if (a && set) {
        (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
        (*env)->CallVoidMethod(env, bitmap, set, a, 0, w, 0, 0, w, h);
    }
    free(px);
    return a && set && check(env);
}

N(void, nConnect)(JNIEnv *env, jclass c, jobject rtcc, jint priority, jint retries, jint hapStrategy) {
    if (!rtcc) return;
    if (handle) (*env)->DeleteGlobalRef(env, handle);
    handle = (*env)->NewGlobalRef(env, rtcc);
    jclass k = (*env)->GetObjectClass(env, rtcc);
    mEvent = method(env, k, "jni_eventCB", "(IILjava/lang/String;)V");
    mCall = method(env, k, "jni_callCB", "(IIILjava/lang/String;)V");
    mAudio = method(env, k, "jni_audioCB", "(Z)V");
    mFreq = method(env, k, "jni_audioFrequencyCB", "(I)V");
    mFrameLen = method(env, k, "jni_audioFrameLengthCB", "(I)V");
    mVideo = method(env, k, "jni_videoCB", "(II)V");
    mShare = method(env, k, "jni_shareCB", "(II)V");
    mParticipants = method(env, k, "jni_participantsCB", "(I[Lnet/midanex/sdk/Participant;)V");
    mParticipant = method(env, k, "jni_participantCB", "(IZZZZZZ)V");
    mFloor = method(env, k, "jni_floorCB", "([I)V");
    mPointer = method(env, k, "jni_pointerCB", "(FFI)V");
    mData = method(env, k, "jni_dataChannelCB", "(ILjava/lang/String;[B)V");
    mDataIn = method(env, k, "jni_dataChannelInBandCB", "([B)V");
    mAck = method(env, k, "jni_dataChannelAckCB", "(IILjava/lang/String;)V");
    mReg = method(env, k, "jni_userRegistrationCB", "(II)V");
    mRoster = method(env, k, "jni_rosterCB", "(II)V");
    mPresence = method(env, k, "jni_presenceCB", "(IIILjava/lang/String;Z)V");
    mAcdQueue = method(env, k, "jni_acdQueueCB", "(II)V");
    mAcdReady = method(env, k, "jni_acdReadyCB", "(Ljava/lang/String;)V");
    session = BOUND;
    cb(env, mEvent, 4352, 4384, NULL);
}

/* QVGA frame conversions per second */
N(jint, nBench)(JNIEnv *env, jclass c) {
    static unsigned char yuv[320 * 240 * 3 / 2];
    static int out[320 * 240];
    long long start = nowMs(), ms;
    int n = 0;
    while ((ms = nowMs() - start) < 100) {
        nv21ToArgb(yuv, 320, 240, n % 4, out);
        n++;
    }
    return (jint) (n * 1000LL / ms);
}

N(void, nDisconnect)(JNIEnv *env, jclass c) {
    endCall(env, 28993);
    session = IDLE;
    cb(env, mEvent, 4352, 4368, NULL);
}

static void authenticate(JNIEnv *env, jstring appid, jstring secret, int isInternal, jstring uid) {
    char app[STR], key[STR];
    if (session != BOUND) return;
    if (!jstr(env, appid, app) || !app[0] || !jstr(env, secret, key) || !key[0]) {
        cb(env, mEvent, 4608, 0, S(env, "bad credentials"));
        return;
    }
    session = CONNECTED;
    jstr(env, isInternal ? NULL : uid, self);
    displayName[0] = 0;
    long long t = nowMs();
    cb(env, mEvent, 4352, 4544, NULL);
    latencyUs = (nowMs() - t) * 1000;
    if (session != CONNECTED) return;
    cb(env, mReg, 1, 0);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring name = (*env)->NewStringUTF(env, "rtcc.caller");
    jstring caller = get && name ? (*env)->CallStaticObjectMethod(env, sys, get, name) : NULL;
    char from[STR];
    if (check(env) && jstr(env, caller, from) && from[0] && newCall(env, INBOUND, from))
        cb(env, mCall, 28928, callId, 28960, NULL);
}

N(void, nAuthenticateExternal)(JNIEnv *env, jclass c, jstring appid, jstring uid, jstring suffix, jint type, jint id) {
    authenticate(env, appid, uid, 0, uid);
}

N(void, nAuthenticateInternal)(JNIEnv *env, jclass c, jstring appid, jstring token, jint type, jint id) {
    authenticate(env, appid, token, 1, NULL);
}

N(void, nAuthenticateSixDigits)(JNIEnv *env, jclass c, jstring appid, jstring pin, jstring suffix, jint type, jint id) {
    authenticate(env, appid, pin, 0, pin);
}

N(void, nGoToBackground)(JNIEnv *env, jclass c) { background = 1; }

N(void, nGoToForeground)(JNIEnv *env, jclass c) { background = 0; }

N(jlong, nGetNetworkLatency)(JNIEnv *env, jclass c) { return latencyUs; }

N(void, nBrutalDisconnect)(JNIEnv *env, jclass c) {
    if (session != CONNECTED) return;
    endCall(env, 28993);
    cb(env, mEvent, 4352, 4368, NULL);
    /* the link comes back for the same user, who keeps the name the server knew */
    if (session == CONNECTED) cb(env, mEvent, 4352, 4544, S(env, displayName[0] ? displayName : NULL));
}

N(jboolean, nSetDeadPartyTimeout)(JNIEnv *env, jclass c, jint seconds) {
    if (seconds < 0) return JNI_FALSE;
    deadPartyTimeout = seconds;
    return JNI_TRUE;
}

N(void, nStartAudio)(JNIEnv *env, jclass c, jint frequency, jint frameLength) {
    audioRunning = frequency > 0 && frameLength > 0;
}

N(void, nStopAudio)(JNIEnv *env, jclass c) { audioRunning = 0; }

N(void, nMutePlaying)(JNIEnv *env, jclass c, jboolean mute) { playerMuted = mute; }

N(void, nMuteRecording)(JNIEnv *env, jclass c, jboolean mute) { recorderMuted = mute; }

N(void, nSetDisplayName)(JNIEnv *env, jclass c, jstring name) { jstr(env, name, displayName); }

N(void, nSetMirrorMode)(JNIEnv *env, jclass c, jboolean on) { mirror = on; }

/* There is no encoder to tune: parameters are accepted when none is negative. */
static jboolean setEncoding(int n, const int *v) {
    for (int i = 0; i < n; i++) if (v[i] < 0) return JNI_FALSE;
    return JNI_TRUE;
}

N(jboolean, nSetAudioEncodingParameters)(JNIEnv *env, jclass c, jint a, jint b) {
    int v[] = {a, b};
    return setEncoding(2, v);
}

N(jboolean, nSetVideoEncodingParameters)(JNIEnv *env, jclass c, jint a, jint b, jint d) {
    int v[] = {a, b, d};
    return setEncoding(3, v);
}

N(jboolean, nSetEncodingParameters)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jint g) {
    int v[] = {a, b, d, e, f, g};
    return setEncoding(6, v);
}

N(void, nPassiveStreamsOnly)(JNIEnv *env, jclass c, jboolean on) { passive = on; }

N(void, nStartRecording)(JNIEnv *env, jclass c, jstring url, jint mode) {
    char u[STR];
    if (!active || !jstr(env, url, u) || recording) return;
    recording = 1;
    cb(env, mCall, 28928, callId, 29088, NULL);
}

static jboolean create(JNIEnv *env, int k, jstring uid) {
    char key[STR];
    if (!jstr(env, uid, key) || !key[0]) return JNI_FALSE;
    return newCall(env, k, key) ? JNI_TRUE : JNI_FALSE;
}

N(jboolean, nCreateCallSixDigits)(JNIEnv *env, jclass c, jstring pin) { return create(env, OUTBOUND, pin); }

N(jboolean, nCreateCallExternal)(JNIEnv *env, jclass c, jstring uid) { return create(env, OUTBOUND, uid); }

N(jboolean, nCreateCallHost)(JNIEnv *env, jclass c, jstring mpid) { return create(env, HOST, mpid); }

N(jboolean, nCreateCallAttendee)(JNIEnv *env, jclass c, jstring mpid) { return create(env, ATTENDEE, mpid); }

N(jboolean, nCreateCall)(JNIEnv *env, jclass c, jstring uid) { return create(env, OUTBOUND, uid); }

N(jboolean, nCreateCallMirroring)(JNIEnv *env, jclass c) { return newCall(env, MIRRORING, "mirroring") ? JNI_TRUE : JNI_FALSE; }

/* The orientation (0-360 degrees) is rounded to quarter turns. */
N(jboolean, nSendVideoYUV)(JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation) {
    if (!active || !video || !data || w <= 0 || h <= 0) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, data);
    int turn = ((orientation + 45) / 90) % 4, *px = malloc(sizeof(int) * w * h);
    jbyte *yuv = len >= w * h * 3 / 2 && px ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    if (!yuv) {
        free(px);
        return JNI_FALSE;
    }
    nv21ToArgb((unsigned char *) yuv, w, h, turn, px);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
    store(&vStream, px, turn % 2 ? h : w, turn % 2 ? w : h, len);
    return JNI_TRUE;
}

static jboolean sendBitmap(JNIEnv *env, Stream *st, jobject bitmap, int w, int h, int bgr) {
    if (!active || !(st == &vStream ? video : sharing)) return JNI_FALSE;
    int *px = bitmapPixels(env, bitmap, w, h);
    if (!px) return JNI_FALSE;
    if (bgr) swapRB(px, w * h);
    store(st, px, w, h, (long long) w * h * 4);
    return JNI_TRUE;
}

N(jboolean, nSendVideoBGR)(JNIEnv *env, jclass c, jobject bitmap, jint w, jint h) {
    return sendBitmap(env, &vStream, bitmap, w, h, 1);
}

N(jboolean, nSendVideoRGB)(JNIEnv *env, jclass c, jobject bitmap, jint w, jint h) {
    return sendBitmap(env, &vStream, bitmap, w, h, 0);
}

N(jboolean, nSendScreenshareBitmap)(JNIEnv *env, jclass c, jobject bitmap) {
    if (!bitmap) return JNI_FALSE;
    return sendBitmap(env, &sStream, bitmap, bitmapSize(env, bitmap, "getWidth"), bitmapSize(env, bitmap, "getHeight"), 0);
}

N(jboolean, nSendScreenshareBitmapWithStride)(JNIEnv *env, jclass c, jobject bitmap, jint w, jint h, jint stride) {
    return sendBitmap(env, &sStream, bitmap, w, h, 0);
}

N(void, nSendCallControl)(JNIEnv *env, jclass c, jint control, jint id) {
    if (!callId || id != callId) return;
    switch (control) {
        case 16640: /* START */
        case 16880: /* STARTNOVIDEO */
            startCall(env, control == 16640);
            break;
        case 16896: /* STOP */
            endCall(env, 28993);
            break;
        case 17152: /* STARTVIDEO */
        case 17408: /* STOPVIDEO */
            if (active && video != (control == 17152)) {
                video = control == 17152;
                cb(env, mVideo, video ? 37424 : 37440, 37379);
            }
            break;
        case 19456: /* STARTSHARE */
        case 19712: /* STOPSHARE */
            if (active && sharing != (control == 19456)) {
                sharing = control == 19456;
                cb(env, mShare, sharing ? 37635 : 37636, 37379);
            }
            break;
        case 20027: /* STOPRECORD */
            if (recording) {
                recording = 0;
                cb(env, mCall, 28928, callId, 29104, NULL);
            }
            break;
        case 20028: /* PAUSERECORD */
        case 20029: /* RESUMERECORD */
            if (recording == (control == 20028 ? 1 : 2)) {
                recording = control == 20028 ? 2 : 1;
                cb(env, mCall, 28928, callId, recording == 2 ? 29089 : 29088, NULL);
            }
            break;
        case 20030: /* BOOKMARK */
            if (recording == 1) bookmarks++;
            break;
    }
}

/* A participant control on party p, as ConferenceModule.Control numbers them. */
static void partyControl(JNIEnv *env, Party *p, int control) {
    if (!p->present) return;
    Party was = *p;
    switch (control) {
        case 36: case 37: p->talking = control == 36; break;  /* HANDUP, HANDDOWN */
        case 38: case 42: p->muted = 1; break;                /* MUTEALL, MUTE */
        case 39: case 43: p->muted = 0; break;                /* UNMUTEALL, UNMUTE */
        case 40: case 41: p->locked = control == 40; break;   /* LOCK, UNLOCK */
        case 44: case 51: p->deaf = 1; break;                 /* DEAFEN, DEAFENALL */
        case 45: case 52: p->deaf = 0; break;                 /* UNDEAFEN, UNDEAFENALL */
        case 46:                                              /* KICK */
            if (p != party) {
                p->present = 0;
                sendParties(env);
            }
            return;
    }
    if (memcmp(&was, p, sizeof was)) sendParty(env, p);
}

N(void, nSendConfControl)(JNIEnv *env, jclass c, jint control) {
    if (!active || !party[0].id || !party[0].admin) return;
    for (int i = 0; i < 2; i++) partyControl(env, &party[i], control);
}

N(void, nSendParticipantControl)(JNIEnv *env, jclass c, jint pid, jint control) {
    if (!active || !party[0].id) return;
    for (int i = 0; i < 2; i++)
        if (party[i].id == pid && (party[0].admin || i == 0)) partyControl(env, &party[i], control);
}

N(void, nSendSharePointer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint flag) {
    if (active && sharing) cb(env, mPointer, (double) x, (double) y, flag);
}

/* The last detail the SDK gives after nConnect: the login can start. */
N(void, nSetOssData)(JNIEnv *env, jclass c, jstring data, jstring hap) {
    jstr(env, data, oss[0]);
    jstr(env, hap, oss[1]);
    if (session == BOUND) cb(env, mEvent, 4352, 4519, NULL);
}

N(void, nSetNetworkInfo)(JNIEnv *env, jclass c, jstring type, jstring carrier) {
    jstr(env, type, network[0]);
    jstr(env, carrier, network[1]);
}

N(jstring, nGetRealtimePlatformName)(JNIEnv *env, jclass c) {
    struct utsname u;
    char name[2 * sizeof u.sysname + 2];
    if (uname(&u)) return NULL;
    snprintf(name, sizeof name, "%s %s", u.sysname, u.machine);
    return (*env)->NewStringUTF(env, name);
}

/* Meeting points: no SDK class makes these requests and the stand-in keeps none, so there is no
 * answer to give. */
N(void, nDeleteMeetingPoint)(JNIEnv *env, jclass c, jstring mpid) {}

N(void, nCreateMeetingPoint)(JNIEnv *env, jclass c, jint type, jstring title, jstring location, jint start, jint duration) {}

N(void, nUpdateMeetingPoint)(JNIEnv *env, jclass c, jstring mpid, jstring title, jstring location, jint start, jint duration) {}

N(void, nGetMeetingPoint)(JNIEnv *env, jclass c, jstring mpid) {}

N(void, nControlMeetingPoint)(JNIEnv *env, jclass c, jstring mpid, jint control, jstring data) {}

N(jobject, nDumpStatsHistory)(JNIEnv *env, jclass c) {
    jclass k = (*env)->FindClass(env, "net/midanex/sdk/Call$StatsHistory");
    if (!k) { check(env); return NULL; }
    jmethodID init = method(env, k, "<init>", "()V"), nqi = method(env, k, "addNqi", "(IIIII)V"),
            fps = method(env, k, "addFps", "(IIII)V");
    jobject h = init ? (*env)->NewObject(env, k, init) : NULL;
    if (!check(env) || !h || !nqi || !fps) return NULL;
    for (int i = 0; i < histLen; i++) {
        (*env)->CallVoidMethod(env, h, nqi, hist[i].t, hist[i].la, hist[i].lv, hist[i].ra, hist[i].rv);
        (*env)->CallVoidMethod(env, h, fps, hist[i].t, hist[i].g, hist[i].s, hist[i].r);
        if (!check(env)) return NULL;
    }
    return h;
}

N(void, nGetCallStats)(JNIEnv *env, jclass c, jobject stats) {
    if (!stats || !callId) return;
    long long ms = nowMs() - callStartMs;
    double s = ms > 0 ? ms / 1000.0 : 1;
    double cpu = (double) (clock() - callStartCpu) / CLOCKS_PER_SEC / s * 100;
    sample();
    pthread_mutex_lock(&lock);
    Stream v = vStream;
    pthread_mutex_unlock(&lock);
    setField(env, stats, "videoIpThroughputOut", "J", v.bytes * 8 / s);
    setField(env, stats, "videoIpThroughputIn", "J", v.inBytes * 8 / s);
    setField(env, stats, "videoRateOut", "F", v.sent / s);
    setField(env, stats, "videoGrabRate", "F", v.sent / s);
    setField(env, stats, "videoRateIn", "F", v.delivered / s);
    setField(env, stats, "videoWidthOut", "I", v.w);
    setField(env, stats, "videoHeightOut", "I", v.h);
    setField(env, stats, "videoWidthIn", "I", v.inW);
    setField(env, stats, "videoHeightIn", "I", v.inH);
    setField(env, stats, "videoPacketLossIn", "J", lost(&v));
    setField(env, stats, "videoJitterIn", "I", 0);
    setField(env, stats, "audioPacketLossIn", "J", 0);
    setField(env, stats, "audioPacketMissed", "J", 0);
    setField(env, stats, "cpu", "I", cpu > 100 ? 100 : cpu);
    check(env);
}

N(jobject, nDumpStats)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int n = snprintf(dump, sizeof dump,
            "startup=%s|%s|%s oss=%s|%s logger=%d deadParty=%d passive=%d mirror=%d\n"
            "session=%d background=%d network=%s call=%d key=%s active=%d video=%d share=%d recording=%d bookmarks=%d\n"
            "audio=%s %d/%d muted=%d/%d\n"
            "videoSent=%lld videoBytes=%lld videoDelivered=%lld shareSent=%lld shareDelivered=%lld\n",
            startup[0], startup[1], startup[2], oss[0], oss[1], logLevel, deadPartyTimeout, passive, mirror,
            session, background, network[0], callId, callKey, active, video, sharing, recording, bookmarks,
            audioRunning ? "started" : "stopped", audioFreq, audioFrameLen, recorderMuted, playerMuted,
            vStream.sent, vStream.bytes, vStream.delivered, sStream.sent, sStream.delivered);
    pthread_mutex_unlock(&lock);
    return (*env)->NewDirectByteBuffer(env, dump, n < (int) sizeof dump ? n : (int) sizeof dump - 1);
}

N(jobject, nCallGetVideoFrame)(JNIEnv *env, jclass c, jobject cache) { return fetch(env, &vStream, cache); }

N(jobject, nCallGetShareFrame)(JNIEnv *env, jclass c, jobject cache) { return fetch(env, &sStream, cache); }

N(void, nDisconnectEnd)(JNIEnv *env, jclass c) {
    session = IDLE;
    resetCall();
    self[0] = displayName[0] = 0;
    ownPresence = rosterLen = acdPending = 0;
    background = 0;
}

/* ------------------------------------------------------------------ presence and roster */

static int presenceOf(const char *uid) { return online(uid) ? ownPresence : 0; }

N(jboolean, nPresenceSet)(JNIEnv *env, jclass c, jint presence) {
    if (session != CONNECTED) return JNI_FALSE;
    ownPresence = presence;
    for (int i = 0; i < rosterLen; i++)
        if (online(roster[i])) cb(env, mPresence, 0, presence, 0, S(env, self), JNI_FALSE);
    return JNI_TRUE;
}

static void answerPresence(JNIEnv *env, char (*uids)[STR], int n, int isRoster) {
    for (int i = 0; i < n; i++) {
        jstring js = (*env)->NewStringUTF(env, uids[i]);
        cb(env, mPresence, i, presenceOf(uids[i]), n, js, isRoster ? JNI_TRUE : JNI_FALSE);
        (*env)->DeleteLocalRef(env, js);
    }
}

/* Reads up to MAXUIDS non-null uids. */
static int readUids(JNIEnv *env, jobjectArray a, char (*out)[STR]) {
    int n = 0, len = a ? (*env)->GetArrayLength(env, a) : 0;
    for (int i = 0; i < len && n < MAXUIDS; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        if (jstr(env, s, out[n]) && out[n][0]) n++;
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    return n;
}

N(jboolean, nPresenceGet)(JNIEnv *env, jclass c, jobjectArray uids) {
    char asked[MAXUIDS][STR];
    int n = readUids(env, uids, asked);
    if (session != CONNECTED || !n) return JNI_FALSE;
    answerPresence(env, asked, n, 0);
    return JNI_TRUE;
}

N(jboolean, nPresenceGetRoster)(JNIEnv *env, jclass c) {
    if (session != CONNECTED) return JNI_FALSE;
    answerPresence(env, roster, rosterLen, 1);
    return JNI_TRUE;
}

static int inRoster(const char *uid) {
    for (int i = 0; i < rosterLen; i++) if (!strcmp(roster[i], uid)) return i;
    return -1;
}

N(jboolean, nRosterClear)(JNIEnv *env, jclass c) {
    if (session != CONNECTED) return JNI_FALSE;
    int removed = rosterLen;
    rosterLen = 0;
    cb(env, mRoster, -removed, 0);
    return JNI_TRUE;
}

N(jboolean, nRosterAdd)(JNIEnv *env, jclass c, jobjectArray uids) {
    char add[MAXUIDS][STR];
    int n = readUids(env, uids, add), added = 0;
    if (session != CONNECTED || !n) return JNI_FALSE;
    for (int i = 0; i < n && rosterLen < MAXUIDS; i++)
        if (inRoster(add[i]) < 0) {
            memcpy(roster[rosterLen++], add[i], STR);
            added++;
        }
    cb(env, mRoster, added, rosterLen);
    return JNI_TRUE;
}

N(jboolean, nRosterRemove)(JNIEnv *env, jclass c, jobjectArray uids) {
    char rm[MAXUIDS][STR];
    int n = readUids(env, uids, rm), removed = 0;
    if (session != CONNECTED || !n) return JNI_FALSE;
    for (int i = 0, k; i < n; i++)
        if ((k = inRoster(rm[i])) >= 0) {
            memmove(roster[k], roster[k + 1], (size_t) (rosterLen - k - 1) * STR);
            rosterLen--;
            removed++;
        }
    cb(env, mRoster, -removed, rosterLen);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ data channel */

N(jboolean, nDataChannelSendInBand)(JNIEnv *env, jclass c, jbyteArray payload) {
    if (!active || !payload) return JNI_FALSE;
    return cb(env, mDataIn, payload) ? JNI_TRUE : JNI_FALSE;
}

static void sendOutOfBand(JNIEnv *env, jbyteArray payload, int id, const char *uid) {
    jstring to = (*env)->NewStringUTF(env, uid);
    int delivered = online(uid);
    if (delivered) {
        jstring from = (*env)->NewStringUTF(env, self);
        cb(env, mData, id, from, payload);
        (*env)->DeleteLocalRef(env, from);
    }
    cb(env, mAck, id, delivered, to);
    (*env)->DeleteLocalRef(env, to);
}

N(jboolean, nDataChannelSendOutOfBandMulti)(JNIEnv *env, jclass c, jbyteArray payload, jint id, jobjectArray uids) {
    char to[MAXUIDS][STR];
    int n = readUids(env, uids, to);
    if (session != CONNECTED || !payload || !n) return JNI_FALSE;
    for (int i = 0; i < n; i++) sendOutOfBand(env, payload, id, to[i]);
    return JNI_TRUE;
}

N(jboolean, nDataChannelSendOutOfBand)(JNIEnv *env, jclass c, jbyteArray payload, jint id, jstring uid) {
    char to[STR];
    if (session != CONNECTED || !payload || !jstr(env, uid, to) || !to[0]) return JNI_FALSE;
    sendOutOfBand(env, payload, id, to);
    return JNI_TRUE;
}

N(jboolean, nDataChannelAck)(JNIEnv *env, jclass c, jstring receiver, jint id, jint flags) {
    char to[STR];
    if (session != CONNECTED || !jstr(env, receiver, to) || !to[0]) return JNI_FALSE;
    if (online(to)) cb(env, mAck, id, flags, S(env, self));
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ ACD */

N(jboolean, nAcdCancel)(JNIEnv *env, jclass c) {
    int was = acdPending;
    acdPending = 0;
    return session == CONNECTED && was ? JNI_TRUE : JNI_FALSE;
}

/* The request is queued alone (position 0 of 1) and handed at once to the agent the mask selects. */
N(jboolean, nAcdRequest)(JNIEnv *env, jclass c, jlong mask, jlong value) {
    char agent[STR];
    if (session != CONNECTED) return JNI_FALSE;
    acdPending = 1;
    cb(env, mAcdQueue, 0, 1);
    snprintf(agent, STR, "acd%llx", (unsigned long long) (mask & value));
    cb(env, mAcdReady, S(env, agent));
    return JNI_TRUE;
}

N(jobject, nGetCallQualityIndicator)(JNIEnv *env, jclass c) {
    if (!active) return NULL;
    jclass k = (*env)->FindClass(env, "net/midanex/sdk/Call$QualityIndicator");
    jmethodID create = k ? (*env)->GetStaticMethodID(env, k, "create", "(II)Lnet/midanex/sdk/Call$QualityIndicator;") : NULL;
    if (!create) { check(env); return NULL; }
    sample();
    pthread_mutex_lock(&lock);
    Stream v = vStream;
    pthread_mutex_unlock(&lock);
    jobject q = (*env)->CallStaticObjectMethod(env, k, create, quality(&v), quality(&v));
    return check(env) ? q : NULL;
}
