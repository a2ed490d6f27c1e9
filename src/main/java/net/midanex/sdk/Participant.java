package net.midanex.sdk;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.util.Logger;

/**
 * A party of a {@link Call}: the remote party of a one-to-one call, myself, or another party of a
 * conference. The {@link VideoConsumer} set on it is started and stopped with its video.
 */
@Keep
public class Participant {

    private static final Logger log = Logger.PARTICIPANT;

    Rtcc rtcc;
    Call call;
    /** -1 until known */
    int id = -1;
    String uid;
    String displayName;
    boolean isDeafened;
    boolean isMuted;
    boolean isAdmin;
    final AtomicBoolean isSendingVideo = new AtomicBoolean(false);
    boolean isTalking;
    boolean isLocked;
    /** marks the participants found in the latest conference list */
    boolean keep;
    private boolean isTeardown;

    /**
     * A weak reference, as for the module's producers: the caller holds the consumer.
     */
    private WeakReference<VideoConsumer> consumerReference = new WeakReference<>(null);

    /**
     * Built by the native engine for the conference lists. The flags come in the order of
     * Rtcc.jni_participantCB, as in {@link #update(String, boolean, boolean, boolean, boolean, boolean, boolean)}.
     */
    @Keep
    Participant(int id, String uid, String displayName, boolean isDeafened, boolean isMuted,
                boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        this.id = id;
        this.uid = uid;
        this.displayName = displayName;
        this.isDeafened = isDeafened;
        this.isMuted = isMuted;
        this.isAdmin = isAdmin;
        this.isSendingVideo.set(isSendingVideo);
        this.isTalking = isTalking;
        this.isLocked = isLocked;
    }

    private Participant(Rtcc rtcc, Call call, String uid, String displayName, boolean isAdmin) {
        this.rtcc = rtcc;
        this.call = call;
        this.uid = uid;
        this.displayName = displayName;
        this.isAdmin = isAdmin;
    }

    /** the other party of a one-to-one call, known by its key only */
    static Participant createRemote(Rtcc rtcc, Call call, String sipKey) {
        return new Participant(rtcc, call, sipKey, sipKey, false);
    }

    /** the user in the call; the conference list fills in the rest */
    static Participant createMyself(Rtcc rtcc, Call call, boolean isHost) {
        final User user = rtcc.user();
        return new Participant(rtcc, call, null, user != null ? user.displayName() : null, isHost);
    }

    public int id() {
        return id;
    }

    public String uid() {
        return uid;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isSendingVideo() {
        return isSendingVideo.get();
    }

    public VideoConsumer videoConsumer() {
        return consumerReference.get();
    }

    /**
     * Binds the consumer in place of the current one, which is stopped and unbound. A consumer
     * set while the participant already sends video is started at once. Null only releases.
     */
    public void videoConsumer(VideoConsumer consumer) {
        if (log.d) {
            log.d("videoConsumer(%s)", String.valueOf(consumer));
        }
        if (ensureNotTeardown() && consumerReference.get() != consumer) {
            teardownConsumer();
            if (consumer != null) {
                consumer.onBind(call, this);
                if (isSendingVideo.get()) {
                    consumer.onStart();
                }
                consumerReference = new WeakReference<>(consumer);
            }
        }
    }

    void updateMyself(Participant participant) {
        update(participant);
    }

    void update(Participant participant) {
        uid = participant.uid;
        update(participant.displayName, participant.isDeafened, participant.isMuted,
                participant.isAdmin, participant.isSendingVideo(), participant.isTalking,
                participant.isLocked);
    }

    /**
     * The flags are in the order Rtcc.jni_participantCB passes them through
     * ConferenceModule.handleParticipant. The consumer is started or stopped when the video flag
     * flips.
     *
     * @return whether anything changed
     */
    boolean update(String displayName, boolean isDeafened, boolean isMuted, boolean isAdmin,
                   boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        final boolean changed = !TextUtils.equals(this.displayName, displayName)
                || this.isDeafened != isDeafened || this.isMuted != isMuted
                || this.isAdmin != isAdmin || this.isSendingVideo.get() != isSendingVideo
                || this.isTalking != isTalking || this.isLocked != isLocked;
        this.displayName = displayName;
        this.isDeafened = isDeafened;
        this.isMuted = isMuted;
        this.isAdmin = isAdmin;
        this.isTalking = isTalking;
        this.isLocked = isLocked;
        if (this.isSendingVideo.compareAndSet(!isSendingVideo, isSendingVideo)) {
            final VideoConsumer consumer = consumerReference.get();
            if (consumer != null && consumer.isStarted() != isSendingVideo) {
                if (isSendingVideo) {
                    consumer.onStart();
                } else {
                    consumer.onStop();
                }
            }
        }
        return changed;
    }

    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("Participant must not be [teardown]");
            return false;
        }
        return true;
    }

    /** when the participant leaves or the call ends: its consumer is stopped and unbound */
    void teardown() {
        isTeardown = true;
        teardownConsumer();
    }

    private void teardownConsumer() {
        final VideoConsumer consumer = consumerReference.get();
        if (consumer != null) {
            if (consumer.isStarted()) {
                consumer.onStop();
            }
            consumer.onUnbind();
            consumerReference.clear();
        }
    }

    @Override
    public String toString() {
        return "Participant{id=" + id + ", uid=" + uid + ", displayName=" + displayName + '}';
    }
}
