package net.midanex.sdk;

import java.util.Arrays;
import java.util.Locale;

import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * {@code DataChannelModule} is a container module which holds all data channel
 * operations.
 * <p>
 * The module itself doesn't hold any state.
 * <p>
 * Out of band messages and ACKs are allowed while {@link Rtcc.Status#CONNECTED}
 * and the {@link User} is {@link User.Status#REGISTERED}.
 * <p>
 * In band messages are allowed while {@link Rtcc.Status#CONNECTED} and a
 * {@link net.midanex.sdk.Call} is {@link net.midanex.sdk.Call.Status#ACTIVE}.
 * <hr>
 * <p>
 * Received messages are posted on the event bus of the {@link Rtcc} instance as
 * {@link net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent},
 * {@link net.midanex.sdk.event.datachannel.DataChannelInBandEvent} and
 * {@link net.midanex.sdk.event.datachannel.DataChannelAckEvent}.
 * <hr>
 *
 * @see net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent
 * @see net.midanex.sdk.event.datachannel.DataChannelInBandEvent
 * @see net.midanex.sdk.event.datachannel.DataChannelAckEvent
 */
public class DataChannelModule {
    /**
     * Log identifier for {@link DataChannelModule}
     */
    private static final Logger log = Logger.DATA_CHANNEL;

    /**
     * Maximum allowed message size
     */
    public static final int MAX_SIZE_DATA_CHANNEL = 1024 + 512;
    /**
     * {@link Rtcc} this instance belongs to
     */
    private final Rtcc rtcc;
    /**
     * JNI interface
     */
    private final Native nativeInterface;

    /**
     * Returned for payloads of unsupported type
     */
    private static final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * @param rtcc      the SDK instance
     * @param jni       JNI interface
     */
    DataChannelModule(Rtcc rtcc, Native jni) {
        this.rtcc = rtcc;
        this.nativeInterface = jni;
    }

    /**
     * Handler for out of band messages.
     *
     * @param sid service id
     * @param uid sender's UID
     * @param payload received message
     */
    synchronized void handleOutBand(int sid, String uid, byte[] payload) {
        // All three handlers synchronize on this module, so only one of them posts to the bus at a
        // time.
        this.rtcc.bus.post(new DataChannelOutOfBandEvent(this, sid, uid, payload));
    }

    /**
     * Handler for in band messages.
     *
     * @param message received message
     */
    synchronized void handleInBand(byte[] message) {
        this.rtcc.bus.post(new DataChannelInBandEvent(this, message));
    }

    /**
     * Handler for ACK messages.
     *
     * @param status status code
     * @param id ID of previously sent message
     * @param receiver UID of receiver
     */
    synchronized void handleAck(int status, int id, String receiver) {
        this.rtcc.bus.post(new DataChannelAckEvent(this, status, id, receiver));
    }

    /**
     * Sends an out of band data message to the receiver defined by the
     * uid.
     * <p>
     * The maximum message size is {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}
     * bytes.
     * <hr>
     * <dl>
     * <dt><b><i>Restrictions:</i></b></dt>
     * <dd>
     * {@link Rtcc} needs to be {@link Rtcc.Status#CONNECTED} and the
     * {@link User} needs to be {@link User.Status#REGISTERED}.
     * </dd>
     * <dt><b><i>Synchronous:</i></b></dt>                           <dd>Yes</dd>
     * <dt><b><i>Throws:</i></b></dt>                                <dd>
     * {@link NullPointerException} if [payload] is null</br>
     * {@link NullPointerException} if [uid] is null</br>
     * {@link IllegalArgumentException} if [payload] is neither of type String nor
     * byte[]</br>
     * {@link IllegalArgumentException} if [payload] is larger than
     * {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}</br>
     * {@link IllegalArgumentException} if [uid] does not match the definition of
     * {@link Input#UID} </dd>
     * <dt><b><i>Returns:</i></b>
     * </dt>                                <dd>{@code true} if the data channel
     * message has been sent successfully</dd>
     * <dt><b><i>Returns:</i></b></dt>
     * <dd>
     * {@code false} if sending of data channel message fails, [Rtcc#status] is
     * != {@link Rtcc.Status#CONNECTED} or [User#status] is
     * != {@link User.Status#REGISTERED}</dd>
     * </dl>
     * <hr>
     * Use {@link DataChannelModule#send(Object, int, String...)} for message
     * delivery to multiple receivers!
     * <hr>
     *
     * @param payload message to send
     * @param sid     service id
     * @param uid     receiver UID
     * @return {@code true} upon successful delivery, {@code false} if message
     * cannot be sent
     * @see Input#UID
     * @see User
     * @see DataChannelOutOfBandEvent
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean send(Object payload, int sid, String uid) {
        // The result stays false unless every check passes and the native send reports success.
        // Bad input throws, while a wrong connection or user state returns false instead.
        boolean result = false;
        // payloadToString maps a null payload to null, so this debug log runs safely ahead of the
        // null check below.
        if (log.d) log.d("send(payload=%s, id=%d, uid=%s)",
                payloadToString(payload), sid, uid);
        // The checks run in a fixed order: payload null, payload type, encoded size, uid null, uid
        // format, then state. When several inputs are bad, the earliest failing check decides
        // which exception the caller gets.
        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        } else if (!isValidMessageType(payload)) {
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        } else {
            // A String is encoded with the platform default charset, so the limit applies to
            // encoded bytes, not characters. With UTF-8, 800 'é' characters become 1600 bytes and
            // are rejected, although 800 is below 1536.
            byte[] message = payloadToByteArray(payload);
            // The limit is 1024 + 512 = 1536 bytes inclusive; an empty payload passes.
            if (message.length > MAX_SIZE_DATA_CHANNEL) {
                throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                        "[payload] length must be in range [0 - %d] but is [%d]", MAX_SIZE_DATA_CHANNEL, message.length));
            } else if (uid == null) {
                throw RtccExceptions.newNullPointerException("[uid] must not be null");
            } else if (!Input.UID.isValid(uid)) {
                // This format call has no explicit Locale, which is harmless here because it
                // formats only %s values.
                throw RtccExceptions.newIllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
            } else if (Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                    && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED))
                result = nativeInterface.send(message, sid, uid);
        }
        return result;
    }

    /**
     * Sends an out of band data message to the receivers defined by the
     * uids.
     * <p>
     * The uids are consolidated first; at least one valid uid must remain.
     * <p>
     * The maximum message size is {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}
     * bytes.
     * <hr>
     * <dl>
     * <dt><b><i>Restrictions:</i></b></dt>
     * <dd>
     * {@link Rtcc} needs to be {@link Rtcc.Status#CONNECTED} and the
     * {@link User} needs to be {@link User.Status#REGISTERED}.
     * </dd>
     * <dt><b><i>Synchronous:</i></b></dt>                           <dd>Yes</dd>
     * <dt><b><i>Throws:</i></b></dt>                                <dd>
     * {@link NullPointerException} if [payload] is null</br>
     * {@link NullPointerException} if [uids] is null or empty</br>
     * {@link IllegalArgumentException} if [uids] does not contain at least one
     * valid uid</br>
     * {@link IllegalArgumentException} if [payload] is neither of type String nor
     * byte[]</br>
     * {@link IllegalArgumentException} if [payload] is larger than
     * {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}</dd>
     * <dt><b><i>Returns:</i></b></dt>                               <dd>
     * {@code true} upon successful delivery
     * </dd>
     * <dt><b><i>Returns:</i></b></dt>
     * <dd>
     * {@code false} if sending of data channel message fails, [Rtcc#status] is
     * != {@link Rtcc.Status#CONNECTED} or [User#status] is
     * != {@link User.Status#REGISTERED}
     * </dd>
     * </dl>
     *
     * @param payload         message to send
     * @param id              service id
     * @param receiverStrings list of receiver UIDs
     * @return {@code true} upon successful delivery, {@code false} if message
     * cannot be sent
     * @see Input#UID
     * @see User
     * @see DataChannelOutOfBandEvent
     */
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public boolean send(Object payload, int id, String... receiverStrings) {
        boolean result = false;
        if (log.d) log.d("send(payload=%s, id=%d, uids=%s)",
                payloadToString(payload), id, Arrays.toString(receiverStrings));
        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        } else if (!isValidMessageType(payload)) {
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        } else {
            byte[] message = payloadToByteArray(payload);
            if (message.length > MAX_SIZE_DATA_CHANNEL) {
                throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                        "[payload] length must be in range [0 - %d] but is [%d]", MAX_SIZE_DATA_CHANNEL, message.length));
            } else if (Utils.isVarargsNullOrEmpty(receiverStrings)) {
                throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
            } else {
                // The consolidated array, not receiverStrings, is what gets sent.
                String[] uids = Utils.consolidateUidInput(receiverStrings, log);
                // Both a null and an empty consolidation result count as "no valid uid".
                if (uids == null || uids.length == 0) {
                    throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
                } else if (Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                        && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED))
                    result = nativeInterface.send(message, id, uids);
            }
        }
        return result;
    }

    /**
     * Sends an in band data message.
     * <p>
     * The maximum message size is {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}
     * bytes.
     * <hr>
     * <dl>
     * <dt><b><i>Restrictions:</i></b></dt>
     * <dd>
     * {@link Rtcc} needs to be {@link Rtcc.Status#CONNECTED} and the
     * {@link Call} needs to be {@link net.midanex.sdk.Call.Status#ACTIVE}.
     * </dd>
     * <dt><b><i>Synchronous:</i></b></dt>                           <dd>Yes</dd>
     * <dt><b><i>Throws:</i></b></dt>                                <dd>
     * {@link NullPointerException} if [payload] is null</br>
     * {@link IllegalArgumentException} if [payload] is neither of type String nor
     * byte[]</br>
     * {@link IllegalArgumentException} if [payload] is larger than
     * {@link DataChannelModule#MAX_SIZE_DATA_CHANNEL}</dd>
     * <dt><b><i>Returns:</i></b></dt>                               <dd>
     * {@code true} upon successful delivery
     * </dd>
     * <dt><b><i>Returns:</i></b></dt>                               <dd>
     * {@code false} if sending of data channel message fails, [Rtcc#status] is
     * != {@link Rtcc.Status#CONNECTED}, there is no call or [Call#status] is
     * != {@link net.midanex.sdk.Call.Status#ACTIVE}
     * </dd>
     * </dl>
     *
     * @param payload message to send
     * @return {@code true} upon successful delivery, {@code false} if message
     * cannot be sent
     * @see Call
     * @see DataChannelInBandEvent
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean sendInBand(Object payload) {
        boolean result = false;
        if (log.d) log.d("sendInBand(payload=%s)", payloadToString(payload));
        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        } else if (!isValidMessageType(payload)) {
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        } else {
            byte[] message = payloadToByteArray(payload);
            if (message.length > MAX_SIZE_DATA_CHANNEL) {
                throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                        "[payload] length must be in range [0 - %d] but is [%d]", MAX_SIZE_DATA_CHANNEL, message.length));
            } else {
                if (Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)) {
                    // The call is read before its presence is enforced and may be null here. It is
                    // only dereferenced after enforceCall passes.
                    Call call = this.rtcc.call().get();
                    if (Preconditions.enforceCall(log, this.rtcc)) {
                        // The assert runs only when assertions are enabled; enforceCall is what
                        // actually guards the null case.
                        assert call != null;
                        if (Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
                            result = nativeInterface.sendInBand(message);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends a data channel ACK to the receiver.
     *
     * @param receiver uid of receiver
     * @param id       id of the ACK'ed message
     * @param flags    flag bits, must be in range [0 - 255]
     * @return {@code true} upon successful delivery, {@code false} if message
     * cannot be sent
     * @see Input#UID
     * @see User
     */
    @SuppressWarnings({"UnusedReturnValue", "ConstantConditions"})
    public boolean ack(String receiver, int id, int flags) {
        boolean result = false;
        if (log.d) log.d("ack(uid=%s, id=%d, flag=%d)", receiver, id, flags);
        if (receiver == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        } else if (!Input.UID.isValid(receiver)) {
            throw RtccExceptions.newIllegalArgumentException(
                    String.format("[uid] must be [%s] but is [%s]", Input.UID, receiver));
        } else if (flags > 255 || flags < 0) {
            throw RtccExceptions.newIllegalArgumentException(
                    String.format(Locale.ENGLISH, "[flag] must be in range [0 - 255] but is [%d]", flags));
        } else if (Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED))
            result = nativeInterface.ack(receiver, id, flags);
        return result;
    }

    /**
     * {@code true} if the payload is of valid type, {@code false} otherwise
     *
     * @param payload message to send
     * @return {@code true} if the payload is of valid type, {@code false} otherwise
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean isValidMessageType(Object payload) {
        // Only String and byte[] pass. That makes the EMPTY_ARRAY branch of payloadToByteArray
        // unreachable from the public send methods.
        return (payload instanceof String || payload instanceof byte[]);
    }

    /**
     * @param payload message to send
     * @return {@code byte} array
     */
    static byte[] payloadToByteArray(Object payload) {
        // A byte[] payload is returned as the same array, so the caller's array is what reaches
        // the native layer.
        return (payload instanceof String)
                ? ((String) payload).getBytes()
                : (payload instanceof byte[])
                ? (byte[]) payload
                : EMPTY_ARRAY;
    }

    /**
     * @param payload message to send
     * @return {@code String} representation
     */
    static String payloadToString(Object payload) {
        // Bytes are decoded with the default charset for logging only; binary payloads may log as
        // replacement characters.
        return payload == null
                ? null
                : payload instanceof byte[]
                ? new String((byte[]) payload)
                : String.valueOf(payload);
    }

    /**
     * Internal JNI interface definition.
     */
    interface Native {
        /**
         * This is the default implementation, a one-to-one delegation to the Jni statics. The
         * constructor accepts any Native, so another implementation can be supplied.
         */
        Native JNI = new Native() {
            @Override
            public boolean send(byte[] payload, int id, String receiver) {
                return Jni.nDataChannelSendOutOfBand(payload, id, receiver);
            }

            @Override
            public boolean send(byte[] payload, int id, String[] uids) {
                return Jni.nDataChannelSendOutOfBandMulti(payload, id, uids);
            }

            @Override
            public boolean sendInBand(byte[] payload) {
                return Jni.nDataChannelSendInBand(payload);
            }

            @Override
            public boolean ack(String receiver, int id, int flags) {
                // This call is positional: receiver, id and flags map to the first, second and
                // third native parameters.
                return Jni.nDataChannelAck(receiver, id, flags);
            }
        };

        boolean send(byte[] payload, int id, String receiver);

        boolean send(byte[] payload, int id, String[] uids);

        boolean sendInBand(byte[] payload);

        boolean ack(String receiver, int id, int flags);
    }
}
