/*
 * Single SDK engine: init(Context) builds one Rtcc that loads the native library, creates the
 * feature modules and exposes them through accessors. connect() moves status from IDLE to
 * CONNECTING and hands the user's details to the native layer through the Native seam. The native
 * side then reports progress through the synchronized jni_* callbacks. These drive status,
 * authentication, retries and teardown, and they forward call, meeting point, data channel,
 * presence and ACD events to their modules. Status changes are posted as StatusEvent and the end
 * of a session as ConnectionEvent on the EventBus, while the static jni_getHap and jni_getLocalIp
 * answer native requests for the HAP response and the local address.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings("ALL")
@Keep
public final class Rtcc {

    /**
     * Filled from BuildConfig by the static block below; they are not final, so the block assigns
     * them rather than the declarations.
     */
    public static int VERSION_CODE;
    public static String VERSION_NAME;
    private static final Logger log;
    /**
     * Marker in HAP_DEFAULT that generateHapFromUserInput replaces with the HAP weight.
     */
    private static final String HAP_PATTERN = "{#}";
    private static final String HAP_DEFAULT = "https://hap{#}.midanex.net/v3/rtcc/mobile/";
    /**
     * Checked when code 4432 arrives. The count is post-incremented before the comparison, so
     * teardown happens on the 102nd retry event of a session: the 101st compares 100 > 100 and
     * passes.
     */
    private static final int MAX_CONNECTION_RETRY_COUNT = 100;

    /**
     * Passed to Preconditions.enforcePermissions by the constructor, before the native library is
     * loaded.
     */
    public static final Permission[] REQUIRED_PERMISSIONS = new Permission[]{
            Permission.INTERNET
    };

    /**
     * Captures the value of the first addr attribute inside a <local .../> element, and the lazy
     * group stops at the first closing quote. detectIpAddress turns newlines into spaces first,
     * because '.' does not match a line break by default.
     */
    private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");

    static {
        // Runs once when the class is first loaded, before init() builds anything, so the build
        // details are logged even if the constructor later fails.
        Log.i("Rtcc", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s",
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                BuildConfig.BUILD_DATE,
                BuildConfig.GIT_SHA,
                BuildConfig.VERSION_MUCL,
                BuildConfig.BUILD_TYPE));

        VERSION_CODE = BuildConfig.VERSION_CODE;
        VERSION_NAME = BuildConfig.VERSION_NAME;
        log = Logger.ENGINE;
    }

    /**
     * Seam between Rtcc and its native library: the constructor receives an implementation and
     * every native request of this class goes through it. JNI forwards each method with its
     * arguments unchanged to the matching static Jni method.
     */
    public interface Native {
        Native JNI = new Native() {
            @Override
            public void connect(final Rtcc engine,
                                final int priority,
                                final int retries,
                                final int hapStrategy) {
                Jni.nConnect(engine, priority, retries, hapStrategy);
            }

            @Override
            public void disconnect() {
                Jni.nDisconnect();
            }

            @Override
            public void disconnectEnd() {
                Jni.nDisconnectEnd();
            }

            @Override
            public void setStartupDetails(final String api,
                                          final String hardware,
                                          final String os) {
                Jni.nSetStartupDetails(api, hardware, os);
            }

            @Override
            public void setOssData(final String data,
                                   final String hap) {
                Jni.nSetOssData(data, hap);
            }

            @Override
            public void setLoggerLevel(final int level) {
                Jni.nSetLoggerLevel(level);
            }

            @Override
            public void authenticateInternal(final String uid,
                                             final String suffix,
                                             final int type,
                                             final int id) {
                Jni.nAuthenticateInternal(uid, suffix, type, id);
            }

            @Override
            public void authenticateExternal(final String ext,
                                             final String sec,
                                             final String suffix,
                                             final int type,
                                             final int id) {
                Jni.nAuthenticateExternal(ext, sec, suffix, type, id);
            }

            @Override
            public void authenticateSixDigits(final String ext,
                                              final String sec,
                                              final String suffix,
                                              final int type,
                                              final int id) {
                Jni.nAuthenticateSixDigits(ext, sec, suffix, type, id);
            }

            @Override
            public void goToBackground() {
                Jni.nGoToBackground();
            }

            @Override
            public void goToForeground() {
                Jni.nGoToForeground();
            }

            @Override
            public void brutalDisconnect() {
                Jni.nBrutalDisconnect();
            }
        };

        void connect(final Rtcc engine,
                     final int priority,
                     final int retries,
                     final int hapStrategy);

        void disconnect();

        void disconnectEnd();

        void setStartupDetails(final String api,
                               final String hardware,
                               final String os);

        void setOssData(final String data,
                        final String hap);

        void setLoggerLevel(final int value);

        void authenticateInternal(final String uid,
                                  final String suffix,
                                  final int type,
                                  final int id);

        void authenticateExternal(final String ext,
                                  final String sec,
                                  final String suffix,
                                  final int type,
                                  final int id);

        void authenticateSixDigits(final String ext,
                                   final String sec,
                                   final String suffix,
                                   final int type,
                                   final int id);

        void goToBackground();

        void goToForeground();

        void brutalDisconnect();
    }

    /**
     * Lifecycle: connect() leads from IDLE to CONNECTING, code 4544 to CONNECTED, code 4368 from
     * CONNECTED to NETWORK_LOST, and every disconnect path through DISCONNECTING back to IDLE at
     * the end of teardown.
     */
    public enum Status {
        IDLE, CONNECTING, CONNECTED, NETWORK_LOST, DISCONNECTING
    }

    /**
     * Volatile so that the double-checked locking in init() publishes a fully built object to
     * other threads; it keeps only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Rtcc instance = null;

    /**
     * Once an instance exists, later calls do nothing, so a different context passed then is
     * ignored. The null check runs before the lock, so a null context throws even when the
     * instance already exists.
     */
    public static void init(final Context context) {
        if (context == null) {
            throw new NullPointerException("[context] parameter must not be null");
        }
        if (instance == null) {
            synchronized (Rtcc.class) {
                if (instance == null) {
                    instance = new Rtcc(context,
                            Native.JNI,
                            new EventBus(Looper.getMainLooper()));
                }
            }
        }
    }

    /**
     * Throws AssertionError rather than an exception when init has not run; jni_getHap and
     * detectIpAddress also reach the engine through here.
     */
    public static Rtcc instance() {
        if (instance == null) {
            throw new AssertionError("Rtcc.init(Context) must be called before!");
        }
        return instance;
    }

    final Context context;
    final EventBus bus;
    private final Native nativeInterface;

    private final RosterModule rosterModule;
    private final PresenceModule presenceModule;
    private final DataChannelModule dataChannelModule;
    private final MeetingPointModule meetingPointModule;
    private final StatsModule statsModule;
    private final UtilsModule utilsModule;
    private final AcdModule acdModule;
    private final CallModule callModule;

    /**
     * Within this class it is assigned only through updateStatus, which skips unchanged values.
     */
    Status status = Status.IDLE;
    private final Bundle extras = new Bundle();
    /**
     * Set by connect() and cleared in teardown after onUnbind; code 4384 and the registration
     * callback call it directly.
     */
    User user;
    /**
     * Only goToBackground() and goToForeground() change this flag, and only while CONNECTED;
     * teardown clears it with the native session.
     */
    boolean isInBackground = false;
    /**
     * Counts code 4432 retry events; connect() and each code 4544 report reset it to zero.
     */
    private int connectionRetryCount;
    /**
     * Reason the teardown thread posts when it finishes. disconnect(event) stores it so that the
     * later code 4368 teardown, which carries no event of its own, still reports the original
     * reason.
     */
    private net.midanex.sdk.event.Event pendingDisconnectionEvent;

    /**
     * Order matters: permissions are checked and the library is loaded before any module is built,
     * and the logger listener is registered before the level is applied again. If any step throws,
     * the exception leaves init and the singleton stays null.
     */
    Rtcc(final Context context,
         final Native nativeInterface,
         final EventBus bus) throws RuntimeException {
        // Only the application context is kept, while the permission check below still receives
        // the context given here.
        this.context = context.getApplicationContext();
        this.nativeInterface = nativeInterface;
        this.bus = bus;

        // verify the required permissions are declared
        Preconditions.enforcePermissions(log, context, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);

        // load native library
        loadLibrary();

        rosterModule = new RosterModule(this, RosterModule.Native.JNI);
        presenceModule = new PresenceModule(this, PresenceModule.Native.JNI);
        dataChannelModule = new DataChannelModule(this, DataChannelModule.Native.JNI);
        meetingPointModule = new MeetingPointModule(this, MeetingPointModule.Native.JNI);
        statsModule = new StatsModule(this, StatsModule.Native.JNI);
        utilsModule = new UtilsModule(UtilsModule.Native.JNI);
        acdModule = new AcdModule(this, AcdModule.Native.JNI);
        callModule = new CallModule(this, CallModule.Native.JNI);

        // forward native logger level changes to the native layer
        Logger.NATIVE.setLoggerLevelListener(new Logger.LoggerLevelListener() {
            @Override
            public void onLoggerLevelChanged(final Logger logger, final Logger.Level level) {
                nativeInterface.setLoggerLevel(level.value);
            }
        });
        // Setting the level to its current value applies it again after the listener is in place,
        // so the listener can pass it to the native side.
        Logger.NATIVE.setLevel(Logger.NATIVE.getLevel());
    }

    /**
     * System.loadLibrary maps "Rtcc" to libRtcc.so for the device ABI, and Utils then looks for
     * other native libraries missing for that ABI. A link failure is converted into the error
     * built by Utils and thrown.
     */
    private void loadLibrary() {
        try {
            log.i("Loading Rtcc native library [libRtcc.so] for process pid=%d", android.os.Process.myPid());
            System.loadLibrary("Rtcc");
            Utils.detectMissingNativeLibsFromAbi(context);
        } catch (final UnsatisfiedLinkError error) {
            throw Utils.throwAbiIncompatibilityError(context, error);
        }
    }

    public Status status() {
        return status;
    }

    /**
     * Does nothing for an unchanged status, so repeated native reports post no duplicate
     * StatusEvent. Entering NETWORK_LOST clears the ACD module before listeners hear of the
     * change.
     */
    private void updateStatus(final Status status) {
        if (this.status != status) {
            this.status = status;
            switch (this.status) {
                case NETWORK_LOST:
                    acdModule.clear();
                    break;
            }
            bus.post(new StatusEvent(status));
        }
    }

    public EventBus bus() {
        return bus;
    }

    /**
     * Requires IDLE. The user is built before any state changes, so if User.with throws, status
     * stays IDLE and no native call is made.
     */
    public <U extends User> U connect(final User.Builder<U, ?> builder) {
        if (log.d) log.d("connect(%s)", builder);

        if (builder == null) {
            throw new NullPointerException("[builder] must not be null");
        }

        if (!Preconditions.enforceRtccStatus(log, this, Status.IDLE)) {
            throw new IllegalStateException("Cannot connect a user if not "
                    + Status.IDLE.name());
        }

        User user = User.with(builder);

        // CONNECTING is set before the native connect, so a callback that arrives meanwhile, such
        // as code 4519 which starts authenticate(), already sees this status.
        updateStatus(Status.CONNECTING);
        this.user = user;
        connectionRetryCount = 0;

        // Passes the static singleton rather than this; the native side later calls the jni_*
        // methods on the object it receives.
        nativeInterface.connect(instance,
                1,
                8, 0);

        nativeInterface.setStartupDetails(String.valueOf(Utils.api()),
                Utils.hardware(),
                Utils.version(context));

        // The user's HAP setting travels here with the package name, and the same value later
        // forms the URL in jni_getHap.
        nativeInterface.setOssData(Utils.packageName(context),
                this.user.hap());

        // Returns the same object stored in user; the cast to U is unchecked.
        return (U) user;
    }

    /**
     * Called only from code 4519 handling while CONNECTING. It picks the native method by the
     * user's runtime type, testing Internal, then SixDigits, then External, and the first match
     * wins. An unmatched type only logs an error, so status stays CONNECTING.
     */
    private void authenticate() {
        final int deviceId = Utils.installId(context);
        final int deviceType = Utils.findDeviceType(context);
        final String appid = user.appid();

        if (user instanceof User.Internal) {
            final String token = ((User.Internal) user).token();
            // The token is logged as *** when present and as null when absent.
            if (log.d) log.d("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)",
                    appid, token != null ? "***" : null, Constants.DeviceType.valueOf(deviceType), deviceId);
            nativeInterface.authenticateInternal(appid, token, deviceType, deviceId);
        } else if (user instanceof User.SixDigits) {
            final String pin = ((User.SixDigits) user).pin();
            final String suffix = ((User.SixDigits) user).suffix();
            if (log.d) log.d("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)",
                    appid, pin, suffix, Constants.DeviceType.valueOf(deviceType), deviceId);
            nativeInterface.authenticateSixDigits(appid, pin, suffix, deviceType, deviceId);
        } else if (user instanceof User.External) {
            final String uid = ((User.External) user).uid();
            final String suffix = ((User.External) user).suffix();
            if (log.d) log.d("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)",
                    appid, uid, suffix, Constants.DeviceType.valueOf(deviceType), deviceId);
            nativeInterface.authenticateExternal(appid, uid, suffix, deviceType, deviceId);
        } else {
            log.e("authenticate() error: Unknown user " + user);
        }
    }

    /**
     * Does nothing when the status check fails, since IDLE is not among the accepted states. Each
     * branch chooses between asking the native side to disconnect, which finishes later on code
     * 4368, and teardown, which ends the session without waiting.
     */
    public void disconnect() {
        log.d("disconnect()");

        if (Preconditions.enforceRtccStatus(log, this,
                Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST,
                Status.DISCONNECTING)) {

            final ConnectionEvent event = new ConnectionEvent(ConnectionEvent.Error.DISCONNECTED);

            switch (status) {
                case CONNECTING:
                    // While user.rtcc() is still null, teardown runs at once; otherwise the native
                    // side is asked to disconnect, and teardown follows its code 4368 report.
                    if (user.rtcc() == null) {
                        teardown(event);
                    } else {
                        disconnect(event);
                    }
                    break;

                case CONNECTED:
                    // When enforceNoCall returns false, the session stays connected and nothing is
                    // sent.
                    if (Preconditions.enforceNoCall(log, this)) {
                        disconnect(event);
                    }
                    break;

                case NETWORK_LOST:
                    // The result of the call check is not used: the native disconnect and teardown
                    // both run either way.
                    Preconditions.enforceNoCall(log, this);
                    disconnect(event);
                    teardown(event);
                    break;

                case DISCONNECTING:
                    // A second disconnect while DISCONNECTING forces teardown instead of waiting
                    // for the native report.
                    teardown(event);
                    break;
            }
        }
    }

    /**
     * Stores the reason, enters DISCONNECTING and asks the native side to disconnect. The session
     * ends when code 4368 arrives in DISCONNECTING and calls teardown(), which posts the stored
     * reason.
     */
    private void disconnect(final ConnectionEvent event) {
        pendingDisconnectionEvent = event;
        updateStatus(Status.DISCONNECTING);
        nativeInterface.disconnect();
    }

    /**
     * Variant for paths that end the session at once, storing the reason the teardown thread will
     * post.
     */
    private void teardown(final ConnectionEvent event) {
        pendingDisconnectionEvent = event;
        teardown();
    }

    /**
     * Status becomes DISCONNECTING on the calling thread at once. The rest runs on a new thread,
     * which needs this object's monitor, so it waits until the synchronized jni_* callback that
     * started it has returned.
     */
    private void teardown() {
        updateStatus(Status.DISCONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock keeps a second teardown, started by disconnect() or code 4368 meanwhile,
                // waiting until this one has reached IDLE.
                synchronized (Rtcc.this) {
                    if (status != Status.IDLE) {
                        nativeInterface.disconnectEnd();
                        // The native session ends in the foreground, and so does the next one.
                        isInBackground = false;

                        // The user is unbound before the call ends and the modules are reset;
                        // afterwards user is null, so jni_getHap makes no request.
                        if (user != null) {
                            user.onUnbind();
                            user = null;
                        }
                        if (callModule.call != null) {
                            callModule.call.end();
                        }

                        meetingPointModule.teardown();

                        acdModule.clear();

                        // Falls back to DISCONNECTED when no reason is stored. The reason is
                        // cleared before IDLE is set, so the next session starts without it.
                        bus.post(pendingDisconnectionEvent != null
                                ? pendingDisconnectionEvent
                                : new ConnectionEvent(ConnectionEvent.Error.DISCONNECTED));
                        pendingDisconnectionEvent = null;
                        updateStatus(Status.IDLE);
                    }
                }
            }
        }).start();
    }

    /**
     * The same Bundle lives as long as the engine; nothing in this class reads or clears it.
     */
    public Bundle extras() {
        return extras;
    }

    public User user() {
        return user;
    }

    /**
     * Returns early when already in background. Otherwise it acts only while CONNECTED, setting
     * the flag before the native calls, and with a call in progress it also asks the native side
     * for an abrupt disconnect. Outside CONNECTED the flag keeps its value.
     */
    public void goToBackground() {
        log.d("goToBackground()");

        if (isInBackground) {
            log.i("Rtcc is already in [background]");
            return;
        }

        if (Preconditions.enforceRtccStatus(log, this, Status.CONNECTED)) {
            // state management
            isInBackground = true;

            if (callModule.get() != null) {
                // Stop background work, and clean up call
                nativeInterface.goToBackground();

                // clean up
                nativeInterface.brutalDisconnect();
            } else {
                // Stop background work, but keep the connection open
                nativeInterface.goToBackground();
            }
        }
    }

    /**
     * Mirror of goToBackground: the flag is cleared and native work resumed only while CONNECTED,
     * and a call that background mode cut off is not restored here.
     */
    public void goToForeground() {
        log.d("goToForeground()");

        if (!isInBackground) {
            log.i("Rtcc is already in [foreground]");
            return;
        }

        if (Preconditions.enforceRtccStatus(log, this, Status.CONNECTED)) {
            // state management
            isInBackground = false;

            nativeInterface.goToForeground();
        }
    }

    /**
     * Package-level path to the native abrupt disconnect; it changes no status here.
     */
    void brutalDisconnect() {
        log.d("brutalDisconnect()");
        nativeInterface.brutalDisconnect();
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public CallModule call() {
        return callModule;
    }

    public MeetingPointModule meetingPoint() {
        return meetingPointModule;
    }

    public RosterModule roster() {
        return rosterModule;
    }

    public PresenceModule presence() {
        return presenceModule;
    }

    public DataChannelModule dataChannel() {
        return dataChannelModule;
    }

    public StatsModule stats() {
        return statsModule;
    }

    public Context context() {
        return context;
    }

    public UtilsModule utils() {
        return utilsModule;
    }

    public AcdModule acd() {
        return acdModule;
    }

    /**
     * Native event entry point. Like every jni_* callback it is synchronized on this object, so
     * callbacks run one at a time and cannot overlap the teardown thread's work. Command 4352
     * carries a status code in param, 4608 leads to a BAD_CREDENTIALS disconnect and 5376 is only
     * logged.
     */
    @Keep
    synchronized void jni_eventCB(final int cmd, final int param, final String string) {
        switch (cmd) {
            case 4352:
                log.d("eventCB(cmd=%s, param=%s, string=%s) status=%s", Constants.Event.valueOf(cmd),
                        Constants.ConnectionStatus.valueOf(param), string, status);

                switch (param) {
                    // outcome depends on the current status
                    case 4368:
                        // In CONNECTING the attempt fails with NETWORK_ERROR, in CONNECTED the
                        // session is kept but marked NETWORK_LOST, and in DISCONNECTING teardown
                        // completes with the stored reason. In IDLE and NETWORK_LOST the code is
                        // ignored.
                        switch (status) {
                            case CONNECTING:
                                teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                                break;
                            case CONNECTED:
                                updateStatus(Status.NETWORK_LOST);
                                break;
                            case DISCONNECTING:
                                teardown();
                                break;
                        }
                        break;

                    case 4384:
                        // Binds the user to this engine; connect() stores the user before the
                        // native connect, so it is set here in a normal session.
                        user.onBind(this);
                        break;

                    case 4432:
                        // Example: with the count at 100, this event compares 100 > 100 and only
                        // logs 101; the next one compares 101 > 100 and tears down with
                        // NETWORK_ERROR.
                        if (connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
                            log.i("Maximum connection retry count reached, disconnecting to preserve battery.");
                            teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        } else {
                            log.i("Connection retry count = " + connectionRetryCount);
                        }
                        break;

                    // Recognized, but it has no effect.
                    case 4448:
                        break;

                    case 4515:
                    case 4516:
                        teardown(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        break;

                    case 4519:
                        // Authentication is sent only from CONNECTING, so the same code arriving
                        // after connecting sends nothing.
                        if (status == Status.CONNECTING) {
                            authenticate();
                        }
                        break;

                    case 4544:
                        // Ignored while DISCONNECTING, so a late success does not bring back a
                        // session that is closing. Otherwise retries reset; only the first report
                        // switches to CONNECTED and posts a ConnectionEvent without error, while
                        // every report refreshes the display name.
                        if (status != Status.DISCONNECTING) {
                            connectionRetryCount = 0;
                            if (status != Status.CONNECTED) {
                                updateStatus(Status.CONNECTED);
                                bus.post(new ConnectionEvent());
                            }

                            // use native-provided display name
                            if (user != null) {
                                if (!TextUtils.isEmpty(string)) {
                                    log.i("Overriding display name: " + string);
                                    user.displayName(string);
                                } else {
                                    user.updateDisplayName();
                                }
                            }
                        }
                        break;

                    case 4545:
                        // Starts a native disconnect with NETWORK_ERROR, and teardown follows when
                        // code 4368 arrives in DISCONNECTING.
                        disconnect(new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR));
                        break;

                    default:
                        log.w("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param",
                                Constants.Event.valueOf(cmd), param, string, status);
                }
                break;

            case 4608:
                log.d("eventCB(cmd=%s, param=%x, string=%s) error=%s", Constants.Event.valueOf(cmd), param, string,
                        ConnectionEvent.Error.BAD_CREDENTIALS.name(), status);
                // Uses the native disconnect path, so BAD_CREDENTIALS is the event posted when
                // teardown ends.
                disconnect(new ConnectionEvent(ConnectionEvent.Error.BAD_CREDENTIALS));
                break;

            case 5376:
                log.d("eventCB(cmd=%s, param=%x, string=%s) status=%s", Constants.Event.valueOf(cmd), param, string, status);
                break;

            default:
                log.w("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd",
                        cmd, param, string, status);
        }
    }

    /**
     * Only three command codes reach the call module; 24832 differs from the other two only in how
     * param is logged. Any other code is logged as unknown and dropped.
     */
    @Keep
    synchronized void jni_callCB(final int cmd, final int callId, final int param, final String string) {
        switch (cmd) {
            case 24832:
                log.d("callCB(cmd=%s, callId=%d, param=%s, string=%s)",
                        Constants.Call.valueOf(cmd), callId, Constants.CallType.valueOf(param), string);
                callModule.handle(cmd, callId, param, string);
                break;

            case 28928:
            case 29440:
                log.d("callCB(cmd=%s, callId=%d, param=%x, string=%s)",
                        Constants.Call.valueOf(cmd), callId, param, string);
                callModule.handle(cmd, callId, param, string);
                break;

            default:
                log.w("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", cmd, callId, param, string);
        }
    }

    @Keep
    synchronized void jni_audioCB(final boolean start) {
        log.d("audioCB(start=%b)", start);

        // Forwards only when enforceCall accepts the current call; the frequency and frame length
        // callbacks below forward without such a check.
        if (Preconditions.enforceCall(log, callModule.call)) {
            callModule.handleAudio(start);
        }
    }

    @Keep
    synchronized void jni_audioFrequencyCB(final int frequency) {
        log.d("audioFrequencyCB(frequency=%d)", frequency);

        callModule.handleAudioFrequency(frequency);
    }

    @Keep
    synchronized void jni_audioFrameLengthCB(final int frameLength) {
        log.d("audioFrameLengthCB(frameLength=%d)", frameLength);

        callModule.handleAudioFrameLength(frameLength);
    }

    /**
     * Code 37392 carries a video profile, while 37424 and 37440 carry a direction; anything else
     * is only logged.
     */
    @Keep
    synchronized void jni_videoCB(final int cmd, final int param) {
        switch (cmd) {
            case 37392:
                log.d("videoCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Profile.valueOf(param));
                callModule.handleVideoProfile(param);
                break;

            case 37424:
            case 37440:
                log.d("videoCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Direction.valueOf(param));
                callModule.handleVideoStartStop(cmd, param);
                break;

            default:
                log.w("videoCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
        }
    }

    /**
     * Two share codes reach the call module with a direction; others are only logged.
     */
    @Keep
    synchronized void jni_shareCB(final int cmd, final int param) {
        switch (cmd) {
            case 37635:
            case 37636:
                log.d("shareCB(cmd=%s, param=%s)", Constants.Call.valueOf(cmd), Constants.Direction.valueOf(param));
                callModule.handleShareStartStop(cmd, param);
                break;

            default:
                log.w("shareCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
        }
    }

    /**
     * Conference updates go through the current call's conference module and are dropped when no
     * call exists.
     */
    @Keep
    synchronized void jni_participantsCB(final int userId, final Participant[] participants) {
        if (log.d) log.d("participantsCB(userId=%d, participants=%s)",
                userId, Arrays.toString(participants));

        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipants(userId, participants);
        }
    }

    @Keep
    synchronized void jni_participantCB(final int id, final boolean isDeafened,
                                        final boolean isMuted, final boolean isAdmin,
                                        final boolean isSendingVideo, final boolean isTalking,
                                        final boolean isLocked) {
        if (log.d) log.d("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b",
                id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);

        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipant(id,
                    isDeafened, isMuted, isAdmin, isSendingVideo,
                    isTalking, isLocked);
        }
    }

    /**
     * Same rule as the participant callbacks: without a call the floor list is dropped.
     */
    @Keep
    synchronized void jni_floorCB(final int[] floor) {
        if (log.d) log.d("floorCB(%s)", Arrays.toString(floor));

        if (callModule.call != null) {
            callModule.call.conferenceModule.handleFloor(floor);
        }
    }

    /**
     * Code 12288 carries a config key and 12304 a control key, each passed with its data to the
     * matching handler; other codes are only logged.
     */
    @Keep
    synchronized void jni_meetingpointCB(final int cmd, final int param, final Object data) {
        switch (cmd) {
            case 12288:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)",
                        Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointConfig.valueOf(param), String.valueOf(data));
                meetingPointModule.handleConfig(param, data);
                break;
            case 12304:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)",
                        Constants.MeetingPointEvent.valueOf(cmd), Constants.MeetingPointControl.valueOf(param), String.valueOf(data));
                meetingPointModule.handleControl(param, data);
                break;
            default:
                log.w("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", cmd, param, String.valueOf(data));
                break;
        }
    }

    /**
     * The two known codes differ only in logging, and handleError runs for every cmd, unknown ones
     * included.
     */
    @Keep
    synchronized void jni_meetingpointErrorCB(final int cmd, final int action, final String meetingpointId, final String error) {
        switch (cmd) {
            case 12288:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", Constants.MeetingPointEvent.valueOf(cmd),
                        Constants.MeetingPointAction.valueOf(action), meetingpointId, error);
                break;
            case 12304:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", Constants.MeetingPointEvent.valueOf(cmd),
                        Constants.MeetingPointAction.valueOf(action), meetingpointId, error);
                break;
            default:
                log.w("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", cmd, action, meetingpointId, error);
                break;
        }
        meetingPointModule.handleError(cmd, action, meetingpointId, error);
    }

    @Keep
    synchronized void jni_pointerCB(final float x, final float y, final int flag) {
        if (log.d) log.d("pointerCB(x=%.4f, y=%.4f, flag=%d)",
                x, y, flag);

        callModule.handlePointer(x, y, flag);
    }

    /**
     * Out-of-band payloads carry a label and the sender's uid; the in-band callback below receives
     * only a payload.
     */
    @Keep
    synchronized void jni_dataChannelCB(final int label, final String uid, final byte[] payload) {
        if (log.d) log.d("dataChannelCB(id=%d, uid=%s, payload=%s)",
                label, uid, DataChannelModule.payloadToString(payload));

        dataChannelModule.handleOutBand(label, uid, payload);
    }

    @Keep
    synchronized void jni_dataChannelInBandCB(final byte[] payload) {
        if (log.d) log.d("dataChannelInbandCB(payload=%s)",
                DataChannelModule.payloadToString(payload));

        dataChannelModule.handleInBand(payload);
    }

    @Keep
    synchronized void jni_dataChannelAckCB(final int id, final int flag, final String message) {
        if (log.d) log.d("dataChannelAckCB(id=%d, flag=%d, uid=%s)",
                id, flag, message);

        // Passes flag before id, the reverse of the order in which the native side delivers them.
        dataChannelModule.handleAck(flag, id, message);
    }

    @Keep
    synchronized void jni_userRegistrationCB(final int registrationStatus, final int reasonCode) {
        log.d("userRegistrationCB(status=%s, length=%d)",
                Constants.RegistrationStatus.valueOf(registrationStatus), reasonCode);

        // Goes straight to the current user; the value logged as length is the reason code.
        user.handleRegistration(registrationStatus, reasonCode);
    }

    @Keep
    synchronized void jni_rosterCB(final int delta, final int rosterLength) {
        log.d("rosterCB(delta=%d, rosterLength=%d)", delta, rosterLength);

        presenceModule.handleRoster(delta, rosterLength);
    }

    /**
     * A null uid is logged and dropped before it reaches the presence module.
     */
    @Keep
    synchronized void jni_presenceCB(final int index, final int presence, final int rosterLength, final String uid, final boolean isRoster) {
        log.d("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)",
                index, presence, rosterLength, uid, isRoster);

        if (uid == null) {
            log.d("[uid] must not be null");
        } else {
            presenceModule.handlePresence(index, presence, rosterLength, uid, isRoster);
        }
    }

    /**
     * Queue position and length go unchanged to the ACD module, whose state updateStatus and
     * teardown also clear.
     */
    @Keep
    synchronized protected void jni_acdQueueCB(final int index, final int length) {
        log.d("acdPositionCB(index=%d, length=%d)", index, length);

        acdModule.handleQueue(index, length);
    }

    @Keep
    synchronized protected void jni_acdReadyCB(final String acdid) {
        log.d("acdReadyCB(uid=%s)", acdid);

        acdModule.handleReady(acdid);
    }

    /**
     * Puts the weight into HAP_DEFAULT at the marker, then appends the user input with its leading
     * slashes removed. For weight 3 and input "//eu/", the host gets 3 and "eu/" follows the base
     * path's trailing slash; null or empty input leaves the base URL unchanged.
     */
    private static String generateHapFromUserInput(final String userInput, final int hapWeight) {
        String hap = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(hapWeight));
        if (!TextUtils.isEmpty(userInput)) {
            hap += userInput.replaceAll("^/+", "");
        }
        return hap;
    }

    @Keep
    static String jni_getHap(final int hapWeight) {
        String result = null;
        final User user = Rtcc.instance().user();
        if (user != null) {
            final String hapUrl = generateHapFromUserInput(user.hap(), hapWeight);

            try {
                // Full bodies are logged only when debug logging is on; otherwise only the request
                // and response lines are.
                final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
                        .setLevel(log.d
                                ? HttpLoggingInterceptor.Level.BODY
                                : HttpLoggingInterceptor.Level.BASIC);

                final OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(loggingInterceptor)
                        .build();

                final Response response = client.newCall(new Request.Builder()
                        .url(hapUrl)
                        .build()).execute();

                if (response.isSuccessful()) {
                    // string() reads the whole body into memory, and the body is closed at once;
                    // the response itself is closed below on both branches of the status check.
                    result = response.body().string();
                    response.body().close();
                    detectIpAddress(result);
                }
                response.close();
            } catch (final IOException e) {
                e.printStackTrace();
                log.e("Error getHap(%s) %s", hapUrl, e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Flattens newlines, then uses only the first pattern match: the captured address is stored on
     * the current user, if there is one, and returned. Empty input or no match gives null.
     */
    private static String detectIpAddress(final String input) {
        if (!TextUtils.isEmpty(input)) {
            final String result = input.replaceAll("\n", " ");

            final Matcher matcher = PATTERN_IP.matcher(result);

            if (matcher.find()) {
                try {
                    final String address = matcher.group(1);

                    final User user = Rtcc.instance().user();
                    if (user != null) {
                        user.ip(address);
                    }
                    return address;
                } catch (final IllegalStateException e) {
                    // No-OP
                }
            }
        }

        return null;
    }

    @Keep
    static String jni_getLocalIp() {
        return Utils.getLocalIp(log);
    }
}
