/*
 * Sets the local presence value, requests presence for given uids or for the whole roster, and
 * turns native callbacks into events on rtcc.bus. Each outgoing call validates its arguments, then
 * reaches the Native implementation only while Rtcc is CONNECTED and the user REGISTERED. Incoming
 * presence arrives either as single updates or as indexed batches that are buffered until
 * complete.
 */
package net.midanex.sdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RosterEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

public class PresenceModule {

  private static final Logger log = Logger.PRESENCE;
  private final Rtcc rtcc;
  private final Native nativePresenceModule;

  /**
   * Buffers for batched replies, keyed by uid; roster batches and other batches fill separate maps
   * so they never mix.
   */
  private final Map<String, Integer> pendingBulk = new HashMap<>();
  private final Map<String, Integer> pendingRoster = new HashMap<>();

  PresenceModule(Rtcc rtcc, Native nativePresenceModule) {
    this.rtcc = rtcc;
    this.nativePresenceModule = nativePresenceModule;
  }

  /**
   * A count above zero marks one entry of a batch; otherwise the value is posted at once as a
   * single update. A repeated uid within a batch overwrites the earlier value.
   */
  synchronized void handlePresence(int index, int presence, int count, String uid, boolean roster) {
    if (count > 0) {
      final Map<String, Integer> pending = roster ? pendingRoster : pendingBulk;
      pending.put(uid, presence);
      // Only the entry at the last index posts the batch: with count 3, indices 0 and 1 only
      // store, and index 2 posts all three entries and empties the map for the next batch.
      if (index == count - 1) {
        rtcc.bus.post(new PresenceRequestEvent(pending, roster));
        pending.clear();
      }
    } else {
      rtcc.bus.post(new PresenceUpdateEvent(uid, presence));
    }
  }

  synchronized void handleRoster(int index, int count) {
    rtcc.bus.post(new RosterEvent(index, count));
  }

  public boolean set(int presence) {
    if (log.d) {
      log.d("set(%d)", presence);
    }
    // Bounds are inclusive, so 0 and 255 pass and 256 throws; the check runs before the status
    // checks, so a bad value throws even when disconnected.
    if (presence > 255 || presence < 0) {
      throw RtccExceptions.newIllegalArgumentException(String.format(
          Locale.US,
          "[value] must be in range [0 - 255] but is [%d]", presence));
    }
    return Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)
        && nativePresenceModule.set(presence);
  }

  public boolean request(String... uids) {
    if (log.d) {
      log.d("request(%s)", Arrays.toString(uids));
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
        && nativePresenceModule.request(validatedUids);
  }

  public boolean requestAll() {
    log.d("requestAll()");
    return Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)
        && nativePresenceModule.requestAll();
  }

  interface Native {

    Native JNI = new Native() {
      @Override
      public boolean set(int presence) {
        return Jni.nPresenceSet(presence);
      }

      @Override
      public boolean request(String[] uids) {
        return Jni.nPresenceGet(uids);
      }

      @Override
      public boolean requestAll() {
        return Jni.nPresenceGetRoster();
      }
    };

    boolean set(int presence);
    boolean request(String[] uids);
    boolean requestAll();

  }
}
