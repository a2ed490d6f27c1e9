/*
 * Adds uids to, removes uids from, or clears the roster through a Native implementation. Each call
 * returns false without reaching Native unless Rtcc is CONNECTED and the user REGISTERED, and the
 * uid-taking calls validate their input before any status check.
 */
package net.midanex.sdk;

import java.util.Arrays;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

public class RosterModule {

  private static final Logger log = Logger.ROSTER;
  private final Rtcc rtcc;
  private final Native nativeRosterModule;

  RosterModule(Rtcc rtcc, Native nativeRosterModule) {
    this.rtcc = rtcc;
    this.nativeRosterModule = nativeRosterModule;
  }

  public boolean add(String... uids) {
    if (log.d) {
      log.d("add(uids=%s)", Arrays.toString(uids));
    }
    // Null or zero-length varargs throw a NullPointerException; input that passes that check but
    // leaves no uid after consolidation throws an IllegalArgumentException instead.
    if (Utils.isVarargsNullOrEmpty(uids)) {
      throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
    }
    // Only the consolidated array is passed on to Native, never the raw arguments.
    String[] validatedUids = Utils.consolidateUidInput(uids, log);
    if (validatedUids == null || validatedUids.length == 0) {
      throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
    }
    // The && chain short-circuits, so Native.add runs only when both status checks return true.
    return Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)
        && nativeRosterModule.add(validatedUids);
  }

  public boolean remove(String... uids) {
    if (log.d) {
      log.d("remove(uids=%s)", Arrays.toString(uids));
    }
    if (Utils.isVarargsNullOrEmpty(uids)) {
      throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
    }
    String[] validatedUids = Utils.consolidateUidInput(uids, log);
    if (validatedUids == null || validatedUids.length == 0) {
      throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
    }
    return Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)
        && nativeRosterModule.remove(validatedUids);
  }

  public boolean clear() {
    log.d("clear()");
    return Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)
        && nativeRosterModule.clear();
  }

  /**
   * JNI is the default implementation forwarding each call to Jni; the constructor takes any
   * Native, so the native layer can be replaced.
   */
  public interface Native {

    Native JNI = new Native() {
      @Override
      public boolean add(String[] uids) {
        return Jni.nRosterAdd(uids);
      }

      @Override
      public boolean remove(String[] uids) {
        return Jni.nRosterRemove(uids);
      }

      @Override
      public boolean clear() {
        return Jni.nRosterClear();
      }
    };

    boolean add(String[] uids);

    boolean remove(String[] uids);

    boolean clear();
  }
}
