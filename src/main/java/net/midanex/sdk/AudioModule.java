/*
 * Runs a call's audio on Android: it picks speaker or headset output, starts and stops the native
 * audio engine, mutes the recorder and player, and holds audio focus. The public calls (onStart,
 * onStop, the mute calls, route) mostly just queue messages on an AudioHandler bound to a
 * dedicated HandlerThread. That handler makes the native calls, registers the wired-headset and
 * Bluetooth receivers, and requests or abandons focus in the order the messages were queued. Focus
 * loss and phone call-state changes mute both sides and later undo only what they muted, using
 * restoreRecorderState and restorePlayerState. Mute and route changes are posted to the rtcc bus
 * as AudioEvent and AudioRouteEvent.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

public class AudioModule {
  private static final Logger log = Logger.AUDIO;

  /**
   * Checked in the constructor before the audio service is looked up.
   */
  private static final Permission[] PERMISSIONS
      = new Permission[] { Permission.RECORD_AUDIO, Permission.MODIFY_AUDIO_SETTINGS };

  private final AudioManager audioManager;
  private final Rtcc rtcc;
  private final Call call;
  private final Native nativeInterface;

  /**
   * Each receiver is created once and registered only while audio runs, from START_AUDIO until
   * STOP_AUDIO. The isXxxRegistered flags keep a receiver from being registered or unregistered
   * twice.
   */
  private final WiredHeadsetReceiver wiredHeadsetReceiver = new WiredHeadsetReceiver();
  private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();

  /**
   * frequency and frameLength are passed to Native.start when START_AUDIO runs, not when onStart
   * is called. They stay 0 until their setters are called.
   */
  private int frequency;
  private int frameLength;

  boolean isWiredHeadsetReceiverRegistered;
  boolean isBluetoothReceiverRegistered;
  /**
   * Set by BluetoothReceiver on connect and disconnect. It lets updateAudioState start SCO for a
   * connected headset even when no A2DP output is listed.
   */
  private boolean isBluetoothHeadset;
  /**
   * Set only by teardown and never cleared; ensureNotTeardown reads it.
   */
  private boolean isTeardown;

  /**
   * These flags are written on the handler thread when a mute message runs. A getter called right
   * after muteRecorder or mutePlayer can therefore still return the old value.
   */
  private boolean isRecorderMuted;
  private boolean isPlayerMuted;
  /**
   * null means there is nothing to restore. false means the side was muted by applyAudioFocusLoss
   * and should be unmuted when focus comes back. teardown resets both to null.
   */
  private Boolean restoreRecorderState;
  private Boolean restorePlayerState;

  /**
   * onStart and onStop set STARTING and STOPPING so repeated calls are dropped. The handler sets
   * STARTED and STOPPED once the work is done.
   */
  private State state = State.STOPPED;
  private final AudioHandler audioHandler;

  private AudioRoute route = AudioRoute.SPEAKER;

  /**
   * True after a focus request was refused. The next focus gain, or the end of a phone call, then
   * requests focus again instead of only restoring the mute state.
   */
  private boolean audioFocusRequiredAgain;
  /**
   * Built on API 26 and later on first use and then reused, so abandonAudioFocusRequest gets the
   * same object that was requested.
   */
  private AudioFocusRequest audioFocusRequest;

  AudioModule(Rtcc rtcc, Call call, Native nativeInterface) {
    this.rtcc = rtcc;
    this.call = call;
    this.nativeInterface = nativeInterface;

    Context context = rtcc.context();
    Preconditions.enforcePermissions(log, context, AudioModule.class.getSimpleName(), PERMISSIONS);

    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The route is HEADSET if a wired headset, A2DP output or SCO is active, and SPEAKER
    // otherwise. The speakerphone is set to match. No route event is posted because
    // updateAudioRoute is not called here.
    if (!audioManager.isWiredHeadsetOn()
        && !isBluetoothA2dpOn(audioManager)
        && !audioManager.isBluetoothScoOn()) {
      route = AudioRoute.SPEAKER;
    } else {
      route = AudioRoute.HEADSET;
    }
    setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER);

    // The constructor of AudioHandler queues INIT_LISTENER first, so the phone listener exists
    // before any queued start runs.
    HandlerThread handlerThread = new HandlerThread("AudioModuleHandlerThread");
    handlerThread.start();
    audioHandler = new AudioHandler(handlerThread);
  }

  /**
   * Before API 26 it asks AudioManager directly. From API 26 it scans the output devices for an
   * A2DP type, and a null or empty list gives false.
   */
  private static boolean isBluetoothA2dpOn(AudioManager audioManager) {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
      //noinspection deprecation
      return audioManager.isBluetoothA2dpOn();
    } else {
      AudioDeviceInfo[] audioDevicesList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      if (audioDevicesList != null && audioDevicesList.length > 0) {
        for (AudioDeviceInfo audioDevice : audioDevicesList) {
          if (audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Any exception from setSpeakerphoneOn is swallowed, so route changes never throw to the caller.
   */
  private static void setSpeakerphoneOnSafe(AudioManager audioManager, boolean isOn) {
    try {
      //noinspection deprecation
      audioManager.setSpeakerphoneOn(isOn);
    } catch (Exception ignored) {
    }
  }

  void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  void setFrameLength(int frameLength) {
    this.frameLength = frameLength;
  }

  public void onStart() {
    log.d("onStart()");
    if (!ensureNotTeardown()) {
      return;
    }
    // Only STOPPED moves to STARTING. STARTED and STARTING return early, so a second onStart
    // queues nothing.
    switch (state) {
      case STARTED:
        log.i("AudioModule is already [started]");
        return;
      case STARTING:
        log.i("AudioModule is already [starting]");
        return;
      case STOPPING:
        break;
      case STOPPED:
        state = State.STARTING;
        break;
      default:
        return;
    }

    // When the call parameters disable audio, MUTE_RECORDER is queued ahead of START_AUDIO. The
    // native recorder is therefore muted before Native.start runs.
    if (!call.parameters().audio()) {
      audioHandler.sendEmptyMessage(AudioHandler.MUTE_RECORDER);
    }

    audioHandler.sendEmptyMessage(AudioHandler.START_AUDIO);
  }

  public void muteRecorder(boolean isMuted) {
    if (log.d) {
      log.d("muteRecorder(%b)", isMuted);
    }
    if (!ensureNotTeardown()) {
      return;
    }
    // Asynchronous: the flag changes and the AudioEvent is posted only when the handler runs the
    // message.
    int eventId = isMuted
        ? AudioHandler.MUTE_RECORDER
        : AudioHandler.UNMUTE_RECORDER;
    audioHandler.sendEmptyMessage(eventId);
  }

  public boolean isRecorderMuted() {
    return isRecorderMuted;
  }

  public void mutePlayer(boolean isMuted) {
    if (log.d) {
      log.d("mutePlayer(%b)", isMuted);
    }
    if (!ensureNotTeardown()) {
      return;
    }
    int eventId = isMuted
        ? AudioHandler.MUTE_PLAYER
        : AudioHandler.UNMUTE_PLAYER;
    audioHandler.sendEmptyMessage(eventId);
  }

  public boolean isPlayerMuted() {
    return isPlayerMuted;
  }

  public void onStop() {
    log.d("onStop()");
    if (!ensureNotTeardown()) {
      return;
    }
    // Only STARTED moves to STOPPING. STOPPED and STOPPING return early; from STARTING the state
    // is left as is and STOP_AUDIO is still queued.
    switch (state) {
      case STOPPED:
        log.i("AudioModule is already [stopped]");
        return;
      case STOPPING:
        log.i("AudioModule is already [stopping]");
        return;
      case STARTED:
        state = State.STOPPING;
      // pass through
      case STARTING:
      // pass through
      default:
    }
    audioHandler.sendEmptyMessage(AudioHandler.STOP_AUDIO);
  }

  public AudioRoute route() {
    return route;
  }

  public void route(AudioRoute route) {
    if (log.d) {
      log.d("route(%s)", route);
    }
    // Unlike the other public entry points, this one does not check ensureNotTeardown.
    if (route == null) {
      throw RtccExceptions.newNullPointerException("[route] must not be null");
    }
    updateAudioRoute(route);
  }

  /**
   * An AudioRouteEvent is posted only when the route actually changes. updateAudioState always
   * runs, so the speakerphone and SCO are reapplied even when route(SPEAKER) is called while
   * already on SPEAKER.
   */
  private void updateAudioRoute(AudioRoute route) {
    if (this.route != route) {
      this.route = route;
      rtcc.bus().post(new AudioRouteEvent(call, route));
    }
    updateAudioState();
  }

  private void updateAudioState() {
    // Bluetooth SCO is started only while audio is not stopped and A2DP is on or a Bluetooth
    // headset is connected; a wired headset needs only the speaker off.
    if (route == AudioRoute.HEADSET && state != State.STOPPED) {
      setSpeakerphoneOnSafe(audioManager, false);
      if (isBluetoothA2dpOn(audioManager) || isBluetoothHeadset) {
        audioHandler.sendEmptyMessage(AudioHandler.START_BLUETOOTH);
      }
    } else {
      // Any route other than HEADSET, or stopped audio, stops SCO.
      setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER);
      audioHandler.sendEmptyMessage(AudioHandler.STOP_BLUETOOTH);
    }
  }

  /**
   * Must match the request: on API 26 and later it passes the audioFocusRequest built in
   * getRequestAudioFocusResult; before that it passes the handler used as the listener.
   */
  private int getAbandonAudioFocusResult() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return audioManager.abandonAudioFocusRequest(audioFocusRequest);
    } else {
      //noinspection deprecation
      return audioManager.abandonAudioFocus(audioHandler);
    }
  }

  /**
   * The phone listener is stopped first, so it is restarted only on the paths below that need it.
   */
  private void requestAudioFocus(Context context) {
    audioHandler.stopPhoneStateListener(context);

    boolean isAcquired = getRequestAudioFocusResult() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (!isAcquired) {
      TelephonyManager telephonyManager
          = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      //noinspection ConstantConditions
      log.e("Unable to request Audio Focus");
      int callState = telephonyManager.getCallState();
      log.w("Current call state: " + callStateToString(callState));
      // A refusal while the phone is IDLE counts as acquired. RINGING, OFFHOOK or any other state
      // keeps it refused. Example: focus refused during a ringing call means both sides are muted
      // and the call state is watched until the phone call ends.
      switch (callState) {
        case TelephonyManager.CALL_STATE_IDLE:
          isAcquired = true;
          break;
        case TelephonyManager.CALL_STATE_RINGING:
        // pass through
        case TelephonyManager.CALL_STATE_OFFHOOK:
        // pass through
        default:
      }
    }

    if (isAcquired) {
      audioFocusRequiredAgain = false;
      // Once focus is held, any mute left pending by an earlier loss is undone. Below Lollipop the
      // call state is always watched as well.
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      restorePlayerAndRecorderState();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        audioHandler.startPhoneStateListener(context);
      }
    } else {
      // On refusal both sides are muted. The listener is started so that OFFHOOK followed by IDLE
      // calls applyAudioFocusGain, which requests focus again.
      audioFocusRequiredAgain = true;
      applyAudioFocusLoss();
      audioHandler.startPhoneStateListener(context);
    }
  }

  private int getRequestAudioFocusResult() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (audioFocusRequest == null) {
        // The request uses voice-communication usage with speech content, and the handler as
        // listener. Older versions instead request GAIN on the voice-call stream.
        AudioAttributes attr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attr)
            .setOnAudioFocusChangeListener(audioHandler)
            .build();
      }
      return audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      //noinspection deprecation
      return audioManager.requestAudioFocus(audioHandler,
          AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  private void applyAudioFocusLoss() {
    log.d("applyAudioFocusLoss()");
    // Each side is muted only if it is not muted yet and has no pending restore, and false is
    // recorded for it. Example: recorder unmuted and player muted by the user gives
    // restoreRecorderState false and the recorder muted. On gain, only the recorder is unmuted.
    if (restoreRecorderState == null && !isRecorderMuted) {
      restoreRecorderState = false;
      muteRecorder(true);
    }
    if (restorePlayerState == null && !isPlayerMuted) {
      restorePlayerState = false;
      mutePlayer(true);
    }
  }

  /**
   * If a request was refused earlier, it requests again, and that request sets the mode and
   * restores the mutes. Otherwise it sets communication mode again if the mode was changed, then
   * restores.
   */
  private void applyAudioFocusGain() {
    log.d("applyAudioFocusGain()");
    if (!audioFocusRequiredAgain
        && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
    if (audioFocusRequiredAgain) {
      requestAudioFocus(rtcc.context());
    } else {
      restorePlayerAndRecorderState();
    }
  }

  private void restorePlayerAndRecorderState() {
    // The mute calls only queue messages. Clearing the field to null lets a later loss record a
    // new state.
    if (restoreRecorderState != null) {
      muteRecorder(restoreRecorderState);
      restoreRecorderState = null;
    }
    if (restorePlayerState != null) {
      mutePlayer(restorePlayerState);
      restorePlayerState = null;
    }
  }

  boolean ensureNotTeardown() {
    if (isTeardown) {
      log.i("AudioModule must not be [teardown]");
      return false;
    }
    return true;
  }

  /**
   * TEARDOWN goes behind every message already queued, so those still run before the thread quits.
   * Quitting the looper drops later delayed messages, such as Bluetooth retries. The flags are
   * reset at once on the caller's thread.
   */
  void teardown() {
    audioHandler.sendEmptyMessage(AudioHandler.TEARDOWN);
    isTeardown = true;
    isRecorderMuted = false;
    isPlayerMuted = false;
    restoreRecorderState = null;
    restorePlayerState = null;
  }

  private enum State {
    STARTING,
    STARTED,
    STOPPING,
    STOPPED
  }

  /**
   * Runs on the module's HandlerThread and is also the focus-change listener, so this one object
   * handles both queued commands and focus callbacks.
   */
  @SuppressLint("HandlerLeak")
  private class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {
    public static final int MUTE_RECORDER = 2;
    public static final int UNMUTE_RECORDER = 3;
    public static final int MUTE_PLAYER = 4;
    public static final int UNMUTE_PLAYER = 5;
    public static final int STOP_AUDIO = 0;
    public static final int START_AUDIO = 1;

    public static final int INIT_LISTENER = -1;
    public static final int STOP_BLUETOOTH = 6;
    public static final int START_BLUETOOTH = 7;
    public static final int TEARDOWN = 8;

    /**
     * With the 1000 ms delay below, one START_BLUETOOTH can lead to up to 11 startBluetoothSco
     * calls, about a second apart. The counter resets only in STOP_BLUETOOTH.
     */
    private static final int MAX_BLUETOOTH_RETRY = 10;

    private int bluetoothRetry = 0;
    private SimplePhoneStateListener phoneStateListener;
    private final HandlerThread handlerThread;

    public AudioHandler(HandlerThread handlerThread) {
      super(handlerThread.getLooper());
      this.handlerThread = handlerThread;
      sendEmptyMessage(INIT_LISTENER);
    }

    @Override
    public void handleMessage(Message msg) {
      Context context = rtcc.context();
      switch (msg.what) {
        case INIT_LISTENER:
          createPhoneStateListener(context);
          break;
        case STOP_BLUETOOTH:
          removeMessages(START_BLUETOOTH);
          // The next start gets its retries afresh.
          bluetoothRetry = 0;
          log.d("stopBluetoothSco()");
          if (Permission.BLUETOOTH.isGranted(context)) {
            try {
              audioManager.stopBluetoothSco();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          break;
        case START_BLUETOOTH:
          // A pending STOP_BLUETOOTH is removed so it cannot undo this start.
          removeMessages(STOP_BLUETOOTH);
          log.d("startBluetoothSco()");
          if (Permission.BLUETOOTH.isGranted(context)) {
            try {
              log.d("startBluetoothSco() retry:" + bluetoothRetry);
              audioManager.startBluetoothSco();
            } catch (Exception e) {
              e.printStackTrace();
            }
            // Example: if SCO is still off with bluetoothRetry at 0, the counter becomes 1 and a
            // retry is sent. When it goes from 10 to 11 the test fails and retrying stops.
            if (!audioManager.isBluetoothScoOn() && ++bluetoothRetry <= MAX_BLUETOOTH_RETRY) {
              sendEmptyMessageDelayed(START_BLUETOOTH, 1000);
            }
          }
          break;
        case MUTE_RECORDER:
          // Each mute case calls the native side first, then updates its flag, then posts an
          // AudioEvent that carries both current mute flags.
          nativeInterface.muteRecorder(true);
          isRecorderMuted = true;
          rtcc.bus().post(new AudioEvent(call, true, isPlayerMuted));
          break;
        case UNMUTE_RECORDER:
          nativeInterface.muteRecorder(false);
          isRecorderMuted = false;
          rtcc.bus().post(new AudioEvent(call, false, isPlayerMuted));
          break;
        case MUTE_PLAYER:
          nativeInterface.mutePlayer(true);
          isPlayerMuted = true;
          rtcc.bus().post(new AudioEvent(call, isRecorderMuted, true));
          break;
        case UNMUTE_PLAYER:
          nativeInterface.mutePlayer(false);
          isPlayerMuted = false;
          rtcc.bus().post(new AudioEvent(call, isRecorderMuted, false));
          break;
        case START_AUDIO:
          // A STOP_AUDIO still queued is dropped. Receivers are registered before the native
          // start; the Bluetooth receiver is registered only while the BLUETOOTH permission is
          // granted.
          removeMessages(STOP_AUDIO);
          state = State.STARTING;

          if (!isWiredHeadsetReceiverRegistered) {
            context.registerReceiver(wiredHeadsetReceiver, wiredHeadsetReceiver.intentFilter);
            isWiredHeadsetReceiverRegistered = true;
          }

          if (Permission.BLUETOOTH.isGranted(context)
              && !isBluetoothReceiverRegistered) {
            context.registerReceiver(bluetoothReceiver, bluetoothReceiver.intentFilter);
            isBluetoothReceiverRegistered = true;
          }

          nativeInterface.start(frequency, frameLength);

          // STARTED is set after focus is handled and before updateAudioState, which acts on the
          // route only while the state is not STOPPED.
          requestAudioFocus(context);
          state = State.STARTED;

          updateAudioState();
          break;
        case STOP_AUDIO:
          // Steps run roughly in the reverse order of START_AUDIO. STOPPED is set before
          // updateAudioState so that it takes the branch that stops SCO. The Bluetooth receiver is
          // unregistered only if the permission is still granted.
          removeMessages(START_AUDIO);
          state = State.STOPPING;
          if (Permission.BLUETOOTH.isGranted(context)
              && isBluetoothReceiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver);
            isBluetoothReceiverRegistered = false;
          }

          if (isWiredHeadsetReceiverRegistered) {
            context.unregisterReceiver(wiredHeadsetReceiver);
            isWiredHeadsetReceiverRegistered = false;
          }

          stopPhoneStateListener(context);
          nativeInterface.stop();

          // The mode is set back to normal before focus is abandoned. A failed abandon is only
          // logged, and the reset below still runs.
          audioManager.setMode(AudioManager.MODE_NORMAL);

          int audioFocusResult = getAbandonAudioFocusResult();
          //noinspection ConstantConditions
          if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            log.e("Unable to abandon Audio Focus: " + audioFocusResult);
          }

          state = State.STOPPED;
          isRecorderMuted = false;
          isPlayerMuted = false;
          audioFocusRequiredAgain = false;

          // Applies the speaker state for the current route again after stopping, and stops SCO.
          updateAudioState();
          break;
        case TEARDOWN:
          handlerThread.quit();
          break;
        default:
      }
    }

    /**
     * Creating the listener on the handler thread ties its callbacks to that thread's Looper. It
     * is created only once.
     */
    private void createPhoneStateListener(Context context) {
      if (phoneStateListener == null) {
        phoneStateListener = new SimplePhoneStateListener();
      }
    }

    private void startPhoneStateListener(Context context) {
      if (phoneStateListener != null) {
        phoneStateListener.start(context);
      }
    }

    private void stopPhoneStateListener(Context context) {
      if (phoneStateListener != null) {
        phoneStateListener.stop(context);
      }
    }

    @Override
    public synchronized void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          log.d("onAudioFocusChange(AUDIOFOCUS_GAIN)");
          applyAudioFocusGain();
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          log.d("onAudioFocusChange(AUDIOFOCUS_LOSS)");
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
          applyAudioFocusLoss();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
          break;
        default:
      }
    }
  }

  /**
   * Maps the three TelephonyManager call states to names; any other value gives "UNKNOWN".
   */
  public static String callStateToString(int callState) {
    String callStateAsStr = "UNKNOWN";
    switch (callState) {
      case TelephonyManager.CALL_STATE_IDLE:
        callStateAsStr = "IDLE";
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        callStateAsStr = "OFFHOOK";
        break;
      case TelephonyManager.CALL_STATE_RINGING:
        callStateAsStr = "RINGING";
        break;
      default:
    }
    return callStateAsStr;
  }

  private class SimplePhoneStateListener extends PhoneStateListener {
    /**
     * Delay between the end of a phone call and the renewed focus handling.
     */
    private static final int FOCUS_REQUEST_DELAY_MILLIS = 2000;
    private boolean isStarted;
    private int previousState = TelephonyManager.CALL_STATE_IDLE;

    public void start(Context context) {
      if (isStarted) {
        return;
      }
      log.d("PhoneStateListener.listen()");
      // Below API 23 it needs READ_PHONE_STATE granted. Without it, it returns with isStarted
      // still false, so no call state is watched.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
          && !Permission.READ_PHONE_STATE.isGranted(context)) {
        log.w("Permission [" + Permission.READ_PHONE_STATE
            + "] is required to use PhoneStateListener");
        return;
      }
      isStarted = true;
      TelephonyManager telephonyManager
          = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      //noinspection deprecation
      telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stop(Context context) {
      if (!isStarted) {
        return;
      }
      log.d("PhoneStateListener.unlisten()");

      TelephonyManager telephonyManager
          = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      //noinspection deprecation
      telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
      isStarted = false;
      // Resetting to IDLE stops a later start from acting on a transition left over from before.
      previousState = TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);
      Log.d(SimplePhoneStateListener.class.getSimpleName(),
          "onCallStateChanged(" + callStateToString(previousState)
              + " -> " + callStateToString(state) + ")");
      // Example: RINGING does nothing. OFFHOOK after RINGING calls applyAudioFocusLoss. IDLE after
      // OFFHOOK runs applyAudioFocusGain 2000 ms later on the handler thread. OFFHOOK straight
      // from IDLE does not mute.
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
            audioHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                applyAudioFocusGain();
              }
            }, FOCUS_REQUEST_DELAY_MILLIS);
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          if (previousState != TelephonyManager.CALL_STATE_IDLE) {
            applyAudioFocusLoss();
          }
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          break;
        default:
      }
      previousState = state;
    }
  }

  /**
   * Switches to HEADSET when a wired headset is plugged and back to the route saved in
   * previousRoute when it is unplugged. Both switches happen only while neither A2DP nor SCO is
   * active.
   */
  private class WiredHeadsetReceiver extends BroadcastReceiver {
    @SuppressLint("InlinedApi")
    public final IntentFilter intentFilter;
    private AudioRoute previousRoute = AudioRoute.SPEAKER;

    private WiredHeadsetReceiver() {
      //noinspection deprecation
      intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        //noinspection deprecation
        switch (intent.getIntExtra("state", -1)) {
          case 0:
            log.i("Wired Headset is unplugged");
            // Unplugging returns to the saved route only if the route differs from it.
            if (!isBluetoothA2dpOn(AudioModule.this.audioManager)
                && !AudioModule.this.audioManager.isBluetoothScoOn()
                && AudioModule.this.route != previousRoute) {
              updateAudioRoute(previousRoute);
            }
            break;
          case 1:
            log.i("Wired Headset is plugged");
            // A replayed sticky plug finds the route already HEADSET and keeps the route before it.
            if (AudioModule.this.route != AudioRoute.HEADSET) {
              previousRoute = AudioModule.this.route;
            }
            if (!isBluetoothA2dpOn(AudioModule.this.audioManager)
                && !AudioModule.this.audioManager.isBluetoothScoOn()
                && AudioModule.this.route != AudioRoute.HEADSET) {
              updateAudioRoute(AudioRoute.HEADSET);
            }
            break;
          default:
        }
      }
    }
  }

  /**
   * Switches to HEADSET when a Bluetooth headset connects, remembering the route it had, and
   * returns to that route on disconnect if the route is still HEADSET.
   */
  private class BluetoothReceiver extends BroadcastReceiver {
    public final IntentFilter intentFilter = new IntentFilter(
        BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    private AudioRoute previousRoute = AudioRoute.SPEAKER;

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice bluetoothDevice
          = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

      // The action is first mapped to a code: 0 for a connection-state change and -1 for anything
      // else, and -1 is ignored.
      int messageType;
      switch (action) {
        case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
          messageType = 0;
          break;
        default:
          messageType = -1;
      }
      switch (messageType) {
        case 0:
          switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
              log.i("Bluetooth Headset connected to: "
                  + (bluetoothDevice == null ? "" : " device: " + bluetoothDevice.toString()));
              // The route from before the connection is kept for the disconnect case below.
              previousRoute = AudioModule.this.route;
              isBluetoothHeadset = true;
              updateAudioRoute(AudioRoute.HEADSET);
              break;
            case BluetoothProfile.STATE_DISCONNECTED:
              log.i("Bluetooth Headset disconnected from: "
                  + (bluetoothDevice == null ? "" : " device: " + bluetoothDevice.toString()));
              isBluetoothHeadset = false;
              if (AudioModule.this.route == AudioRoute.HEADSET) {
                updateAudioRoute(previousRoute);
              }
              break;
            default:
              // States other than connected and disconnected, such as transitional ones, are only
              // logged.
              log.i("Bluetooth Headset connection state changed from "
                  + previousState + " to " + state);
          }
          break;
        default:
      }
    }
  }

  public enum AudioRoute {
    SPEAKER,
    HEADSET;

    /**
     * Cycles through the values by ordinal modulo their count: SPEAKER goes to HEADSET, and
     * HEADSET wraps to SPEAKER.
     */
    public AudioRoute next() {
      final AudioRoute[] values = values();
      int index = ordinal();
      return values[(index + 1) % values.length];
    }
  }

  /**
   * All native audio calls go through this interface, and the constructor takes an instance of it.
   * JNI forwards each method to the matching static Jni method.
   */
  interface Native {
    void start(int audioFrequency, int microphoneFrameSize);

    void stop();

    void muteRecorder(boolean isMuted);

    void mutePlayer(boolean isMuted);

    Native JNI = new Native() {
      @Override
      public void start(int audioFrequency, int microphoneFrameSize) {
        Jni.nStartAudio(audioFrequency, microphoneFrameSize);
      }

      @Override
      public void stop() {
        Jni.nStopAudio();
      }

      @Override
      public void muteRecorder(boolean isMuted) {
        Jni.nMuteRecording(isMuted);
      }

      @Override
      public void mutePlayer(boolean isMuted) {
        Jni.nMutePlaying(isMuted);
      }
    };
  }
}
