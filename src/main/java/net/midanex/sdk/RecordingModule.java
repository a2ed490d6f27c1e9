/*
 * Controls recording of a single call: start goes through the module's Native, while pause,
 * resume, stop and bookmark send the call's native control with the call id. Status changes only
 * when native state codes arrive in handle, which also posts a RecordingEvent, so each command is
 * checked against the last reported status rather than changing it. Every command first passes
 * ensureReady, and after teardown all of them are refused.
 */
package net.midanex.sdk;

import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;

public class RecordingModule {

  private static final Logger log = Logger.RECORDING;
  private final Rtcc rtcc;
  private final Call call;
  private final Native nativeInterface;
  /**
   * Status starts UNDEFINED and start is only accepted in that state; since handle never sets it
   * back, a stopped recording cannot be started again through this module.
   */
  private Status status = Status.UNDEFINED;
  private boolean isTeardown;

  RecordingModule(Rtcc rtcc, Call call, Native nativeInterface) {
    this.rtcc = rtcc;
    this.call = call;
    this.nativeInterface = nativeInterface;
  }

  public void start(String url) {
    start(url, Mode.AUDIO_AND_VIDEO);
  }

  public void start(String url, Mode mode) {
    if (log.d) {
      log.d("start(%s, %s)", url, mode);
    }
    if (url == null) {
      throw RtccExceptions.newNullPointerException("Recording [url] must not be null");
    }
    if (ensureReady() && ensureStatus(Status.UNDEFINED)) {
      nativeInterface.start(url, mode);
    }
  }

  public boolean isStarted() {
    return status == Status.RECORDING || status == Status.PAUSED;
  }

  public void pause() {
    log.d("pause()");
    if (ensureReady() && ensureStatus(Status.RECORDING)) {
      call.nativeInterface.control(Call.Control.PAUSERECORD, call.id);
    }
  }

  public boolean isPaused() {
    return status == Status.PAUSED;
  }

  public void resume() {
    log.d("resume()");
    if (ensureReady() && ensureStatus(Status.PAUSED)) {
      call.nativeInterface.control(Call.Control.RESUMERECORD, call.id);
    }
  }

  public void stop() {
    log.d("stop()");
    // Stop accepts both RECORDING and PAUSED, unlike pause and bookmark, which need RECORDING.
    if (ensureReady() && ensureStatus(Status.RECORDING, Status.PAUSED)) {
      call.nativeInterface.control(Call.Control.STOPRECORD, call.id);
    }
  }

  public boolean isStopped() {
    return status == Status.STOPPED;
  }

  public void bookmark() {
    log.d("bookmark()");
    if (ensureReady() && ensureStatus(Status.RECORDING)) {
      call.nativeInterface.control(Call.Control.BOOKMARK, call.id);
    }
  }

  /**
   * Checks run in order and stop at the first failure: teardown, then connection, then an ACTIVE
   * call, then conference admin rights.
   */
  private boolean ensureReady() {
    return ensureNotTeardown()
        && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
        && Preconditions.enforceConferenceAdmin(log, call.conference());
  }

  public boolean isRecording() {
    return status == Status.RECORDING;
  }

  // Native recording state codes
  void handle(int state) {
    // Unknown codes fall through with no status change and no event. The RecordingEvent carries
    // true only for the recording code; paused and stopped both report false.
    switch (state) {
      case 29088:
        status = Status.RECORDING;
        rtcc.bus.post(new RecordingEvent(call, true));
        break;
      case 29089:
        status = Status.PAUSED;
        rtcc.bus.post(new RecordingEvent(call, false));
        break;
      case 29104:
        status = Status.STOPPED;
        rtcc.bus.post(new RecordingEvent(call, false));
        break;
    }
  }

  /**
   * Resets status as well, but the teardown flag makes ensureReady fail for every later command.
   */
  void teardown() {
    isTeardown = true;
    status = Status.UNDEFINED;
  }

  private boolean ensureStatus(Status expected) {
    if (status != expected) {
      log.i("The [recording] must be [%s] but is [%s]", expected, status);
      return false;
    }
    return true;
  }

  private boolean ensureStatus(Status expected1, Status expected2) {
    if (status != expected1 && status != expected2) {
      log.i("The [recording] must be [%s] or [%s] but is [%s]", expected1, expected2, status);
      return false;
    }
    return true;
  }

  private boolean ensureNotTeardown() {
    if (isTeardown) {
      log.i("RecordingModule must not be [teardown]");
      return false;
    }
    return true;
  }

  /**
   * Each mode carries an int that is passed as-is to the native start call.
   */
  public enum Mode {
    AUDIO_ONLY(5),
    AUDIO_AND_VIDEO(7);

    private final int value;

    Mode(int value) {
      this.value = value;
    }
  }

  private enum Status {
    UNDEFINED,
    RECORDING,
    PAUSED,
    STOPPED
  }

  interface Native {

    Native JNI = new Native() {
      @Override
      public void start(String url, Mode mode) {
        Jni.nStartRecording(url, mode.value);
      }
    };

    void start(String url, Mode mode);
  }
}
