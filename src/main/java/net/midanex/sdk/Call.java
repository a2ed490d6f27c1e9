/*
 * Represents one call and drives it through a native layer. The constructors build or receive the
 * per-call modules, sinks and frame fetcher, and post an initial CREATING StatusEvent on the Rtcc
 * bus. The native side then reports back through created(), which assigns the id and starts
 * outbound and conference calls, and through updateStatus(), which maps native codes to Status and
 * posts an event on each change. Call controls such as accept, deny and hangup go through the
 * Native interface to Jni, and a hangup requested before created() is remembered in a flag and
 * sent once the id exists. Reaching ENDED freezes traffic, records the end reason and runs end(),
 * which tears down every module and resets the CallModule for the next call.
 */
package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

public class Call
{
	/**
	 * Value of id until created() or the inbound constructor assigns the native id; hangup()
	 * checks it to know whether STOP can be sent yet.
	 */
	static public final int UNDEFINED_ID = -1;


	public enum EndReason
	{
		LOCAL, REMOTE, UNEXPECTED
	}

	public enum Status
	{
		CREATING, RINGING, PROCEEDING, ACTIVE, ENDED
	}

	public enum Type
	{
		UNKNOWN, CALL_OUTBOUND, CALL_INBOUND, CONFERENCE_HOST, CONFERENCE_ATTENDEE;


	}

	public static class Traffic
	{
		/**
		 * Bytes received by this app's UID, or a difference from a reference snapshot when built
		 * with the second constructor.
		 */
		public final long rx;                                                            // bytes
		public final long tx;                                                            // bytes

		/**
		 * Snapshot of the UID-wide byte counters, so it counts every socket of the app and not
		 * only this call's media.
		 */
		public Traffic()
		{
			final int uid = android.os.Process.myUid();
			rx = TrafficStats.getUidRxBytes(uid);                                            // bytes
			tx = TrafficStats.getUidTxBytes(uid);                                            // bytes
		}

		/**
		 * Delta since the reference snapshot, e.g. reference rx 10,000 and current rx 35,000 gives
		 * rx 25,000.
		 */
		public Traffic(Traffic reference)
		{
			final int uid = android.os.Process.myUid();
			rx = TrafficStats.getUidRxBytes(uid) - reference.rx;                            // bytes
			tx = TrafficStats.getUidTxBytes(uid) - reference.tx;                            // bytes
		}

		@Override
		public String toString()
		{
			return "Traffic{" +
					"rx=" + bytes2size(rx) +
					", tx=" + bytes2size(tx) +
					'}';
		}

		/**
		 * Picks the unit from the base-1024 exponent and formats with at most one decimal, e.g.
		 * 1536 gives log10(1536)/log10(1024) ≈ 1.06, digit 1, 1536/1024 = 1.5, "1.5 KB"; 1023
		 * gives digit 0 and "1,023 B". Zero or negative input returns "0" before the logarithm,
		 * which would otherwise be undefined.
		 */
		static public String bytes2size(long bytes)
		{
			if(bytes <= 0L) return "0";
			final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
			final int digit = (int) (Math.log10(bytes) / Math.log10(1024));
			return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digit)) + " " + units[digit];
		}
	}

	/**
	 * Plain holder that stats() stamps with the current time and then hands to the native layer to
	 * fill.
	 */
	public static class Stats
	{
		public long timestamp;
		public long videoIpThroughputIn;
		public long videoIpThroughputOut;
		public float videoRateIn;
		public float videoRateOut;
		public float videoGrabRate;
		public int videoWidthIn;
		public int videoHeightIn;
		public int videoWidthOut;
		public int videoHeightOut;
		public long videoPacketLossIn;
		public int videoJitterIn;
		public long audioPacketLossIn;
		public long audioPacketMissed;
		public int cpu;
	}

	@Keep
	public static class StatsHistory
	{
		/**
		 * The initial capacity of 100 is only a sizing hint; add() appends without any limit.
		 */
		final List<Entry> entries = new ArrayList<Entry>(100);

		/**
		 * Returns the live list, so changes made by the caller show up in this history.
		 */
		public List<Entry> entries()
		{
			return entries;
		}

		void addNqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo)
		{
			add(new Nqi(timestamp, localAudio, localVideo, remoteAudio, remoteVideo));
		}

		void addFps(int timestamp, int gfps, int sfps, int rfps)
		{
			add(new Fps(timestamp, gfps, sfps, rfps));
		}

		public void add(Entry entry)
		{
			entries.add(entry);
		}

		/**
		 * Common base of history samples; subclasses add the measured values for one timestamp.
		 */
		static public abstract class Entry
		{
			final public int timestamp;

			Entry(int timestamp)
			{
				this.timestamp = timestamp;
			}
		}

		static public class Nqi extends Entry
		{
			final public int localAudio;
			final public int localVideo;
			final public int remoteAudio;
			final public int remoteVideo;

			public Nqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo)
			{
				super(timestamp);
				this.localAudio = localAudio;
				this.localVideo = localVideo;
				this.remoteAudio = remoteAudio;
				this.remoteVideo = remoteVideo;
			}
		}

		static public class Fps extends Entry
		{
			final public int gfps;
			final public int sfps;
			final public int rfps;

			public Fps(int timestamp, int gfps, int sfps, int rfps)
			{
				super(timestamp);
				this.gfps = gfps;
				this.sfps = sfps;
				this.rfps = rfps;
			}
		}
	}

	public static class QualityIndicator
	{
		public final int local;
		public final int remote;

		private QualityIndicator(int local, int remote)
		{
			this.local = local;
			this.remote = remote;
		}


		/**
		 * Only way to build an indicator, since the constructor is private.
		 */
		public static QualityIndicator create(int local, int remote)
		{
			return new QualityIndicator(local, remote);
		}
	}

	/**
	 * Call options kept in a Bundle; each getter falls back to its DEFAULT_ constant when its key
	 * was never set, and each setter returns this so calls can be chained.
	 */
	public static class Parameters
	{
		public static final int UID_TYPE_INTERNAL = 0;
		public static final int UID_TYPE_EXTERNAL = 1;

		// default values
		public static final int DEFAULT_UID_TYPE = UID_TYPE_INTERNAL;
		public static final boolean DEFAULT_VIDEO = true;
		public static final boolean DEFAULT_AUDIO = true;


		public static final int DEFAULT_VIDEO_FRAMERATE = 30;
		public static final VideoModule.Profile DEFAULT_VIDEO_PROFILE = VideoModule.Profile.VGA;
		/**
		 * Evaluated once when the class is initialized: uses the BACK source if that constant is
		 * non-null, otherwise whatever getFirstAvailable returns.
		 */
		public static final VideoModule.CameraSource DEFAULT_CAMERA_SOURCE = (VideoModule.CameraSource.BACK != null) ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getFirstAvailable();


		public static final boolean DEFAULT_CAMERA_FLASH = false;
		public static final boolean DEFAULT_CAMERA_STABILIZATION = true;
		public static final boolean DEFAULT_CAMERA_AUTOFOCUS = true;
		public static final String DEFAULT_CAMERA_EFFECT = "none";
		public static final float DEFAULT_CAMERA_ZOOM = 0f;

		// keys
		static private String KEY_UID_TYPE = "uid.type";
		static private String KEY_VIDEO = "video";
		static private String KEY_AUDIO = "audio";
		static private String KEY_VIDEO_PROFILE = "video.profile";
		static private String KEY_VIDEO_FRAMERATE = "video.framerate";
		static private String KEY_CAMERA_SOURCE = "camera.source";
		static private String KEY_CAMERA_FLASH = "camera.flash";
		static private String KEY_CAMERA_AUTOFOCUS = "camera.autofocus";
		static private String KEY_CAMERA_STABILIZATION = "camera.stabilization";
		static private String KEY_CAMERA_EFFECT = "camera.effect";
		static private String KEY_CAMERA_ZOOM = "camera.zoom";

		// we put every parameters in the bundled data
		private final Bundle data = new Bundle();

		public Parameters()
		{
		}

		/**
		 * Copies every top-level entry of the source Bundle; a null source leaves all defaults in
		 * place.
		 */
		public Parameters(Parameters parameters)
		{
			if(parameters != null)
			{
				this.data.putAll(parameters.data);
			}
		}

		/**
		 * Creates the nested "extras" Bundle on first use and stores it in data, so values written
		 * into the returned Bundle stay attached to these parameters and are carried over by the
		 * copy constructor.
		 */
		public Bundle extras()
		{
			Bundle extras = data.getBundle("extras");
			if(extras == null)
			{
				extras = new Bundle();
				data.putBundle("extras", extras);
			}
			return extras;
		}

		public int uidType()
		{
			return data.getInt(KEY_UID_TYPE, DEFAULT_UID_TYPE);
		}
		public Parameters uidType(int uidType)
		{
			data.putInt(KEY_UID_TYPE, uidType);
			return this;
		}

		/**
		 * if <true> then the call is started with video, otherwise audio only.
		 */
		public boolean video()
		{
			return data.getBoolean(KEY_VIDEO, DEFAULT_VIDEO);
		}

		public Parameters video(boolean videoEnabled)
		{
			data.putBoolean(KEY_VIDEO, videoEnabled);
			return this;
		}

		public boolean audio()
		{
			return data.getBoolean(KEY_AUDIO, DEFAULT_AUDIO);
		}

		public Parameters audio(boolean audioOn)
		{
			data.putBoolean(KEY_AUDIO, audioOn);
			return this;
		}

		public Parameters cameraSource(VideoModule.CameraSource cameraSource)
		{
			data.putParcelable(KEY_CAMERA_SOURCE, cameraSource);
			return this;
		}

		/**
		 * Stored as a Parcelable; a missing entry yields the default source.
		 */
		public VideoModule.CameraSource cameraSource()
		{
			final VideoModule.CameraSource source = data.getParcelable(KEY_CAMERA_SOURCE);
			return (source != null) ? source : DEFAULT_CAMERA_SOURCE;
		}

		public Parameters videoProfile(VideoModule.Profile profile)
		{
			data.putSerializable(KEY_VIDEO_PROFILE, profile);
			return this;
		}

		/**
		 * Read back with an untyped get and a cast, matching the putSerializable in the setter.
		 */
		public VideoModule.Profile videoProfile()
		{
			final VideoModule.Profile profile = (VideoModule.Profile) data.get(KEY_VIDEO_PROFILE);
			return (profile != null) ? profile : DEFAULT_VIDEO_PROFILE;
		}

		public Parameters videoFramerate(int videoFramerate)
		{
			data.putInt(KEY_VIDEO_FRAMERATE, videoFramerate);
			return this;
		}

		public int videoFramerate()
		{
			return data.getInt(KEY_VIDEO_FRAMERATE, DEFAULT_VIDEO_FRAMERATE);
		}

		public Parameters cameraFlash(boolean cameraFlash)
		{
			data.putBoolean(KEY_CAMERA_FLASH, cameraFlash);
			return this;
		}

		public boolean cameraFlash()
		{
			return data.getBoolean(KEY_CAMERA_FLASH, DEFAULT_CAMERA_FLASH);
		}

		public Parameters cameraAutofocus(boolean cameraAutofocus)
		{
			data.putBoolean(KEY_CAMERA_AUTOFOCUS, cameraAutofocus);
			return this;
		}

		public boolean cameraAutofocus()
		{
			return data.getBoolean(KEY_CAMERA_AUTOFOCUS, DEFAULT_CAMERA_AUTOFOCUS);
		}

		public Parameters cameraStabilization(boolean cameraStabilization)
		{
			data.putBoolean(KEY_CAMERA_STABILIZATION, cameraStabilization);
			return this;
		}

		public boolean cameraStabilization()
		{
			return data.getBoolean(KEY_CAMERA_STABILIZATION, DEFAULT_CAMERA_STABILIZATION);
		}

		public Parameters cameraEffect(String cameraEffect)
		{
			data.putString(KEY_CAMERA_EFFECT, cameraEffect);
			return this;
		}

		public String cameraEffect()
		{
			return data.getString(KEY_CAMERA_EFFECT, DEFAULT_CAMERA_EFFECT);
		}

		public Parameters cameraZoom(float cameraZoom)
		{
			data.putFloat(KEY_CAMERA_ZOOM, cameraZoom);
			return this;
		}

		public float cameraZoom()
		{
			return data.getFloat(KEY_CAMERA_ZOOM, DEFAULT_CAMERA_ZOOM);
		}

		@Override
		public String toString()
		{
			return data.toString();
		}
	}

	/**
	 * Call control commands; each constant carries the native code that Native.JNI sends along
	 * with the call id.
	 */
	enum Control
	{
		START(16640),
		STARTNOVIDEO(16880),
		STOP(16896),
		STARTVIDEO(17152),
		STOPVIDEO(17408),
		JOIN(17664),
		SWITCH(17920),
		PROFILESD(18176),
		PROFILEMD(18432),
		PROFILEHD(18688),
		LOCKPROFILE(18816),
		UNLOCKPROFILE(18832),
		HOLD(18944),
		RESUME(19200),
		STARTSHARE(19456),
		STOPSHARE(19712),
		STOPRECORD(20027),
		PAUSERECORD(20028),
		RESUMERECORD(20029),
		BOOKMARK(20030),;

		private final int value;    // native call control code

		Control(int value)
		{
			this.value = value;
		}
	}

	public enum RemoteType
	{
		UNKNOWN, WEBRTC, DRIVER
	}

	//  =========================================================================================
	// PRIVATE
	//  =========================================================================================

	private final Rtcc rtcc;
	/**
	 * Shared CALL logger; its d flag guards the formatted debug messages below.
	 */
	private final Logger log = Logger.CALL;

	final CallModule callModule;
	final AudioModule audioModule;
	final VideoModule videoModule;
	final ScreenshareModule screenshareModule;
	final ConferenceModule conferenceModule;
	final Native nativeInterface;
	final Sink.Video videoSink;
	final Sink.Screenshare screenshareSink;
	final FrameFetcher frameFetcher;

	// data
	int id = UNDEFINED_ID;
	String key;
	Status status = Status.CREATING;
	Type type = Type.UNKNOWN;
	String sipId;

	/**
	 * Replaced by a fresh copy in the parameter constructor and in _accept, so later changes to
	 * the caller's object do not reach this call.
	 */
	Parameters parameters = new Parameters();                // initialized to default parameters, or filled with a copy of the given parameters

	/**
	 * Set only when an ACTIVE native status arrives; until then it reports UNKNOWN.
	 */
	private RemoteType remoteType = RemoteType.UNKNOWN;
	/**
	 * Null until the call ends.
	 */
	private EndReason endReason;
	private Participant participant;

	/**
	 * Construction time, used as the start of duration().
	 */
	final private long startTimestamp = System.currentTimeMillis();
	/**
	 * Zero means the call never became active; activeDuration() relies on this.
	 */
	private long activeTimestamp = 0;
	private long endTimestamp = 0;
	/**
	 * Set by deny() and hangup(); read by created() to send a deferred STOP and by updateStatus()
	 * to tell a local end from an unexpected one.
	 */
	private boolean hasRequestedHangup;
	/**
	 * Counter snapshot taken when the Call object is built; traffic() reports bytes since then.
	 */
	private Traffic referenceTraffic = new Traffic();
	/**
	 * Stays null until the call ends, when it is frozen to the final delta.
	 */
	private Traffic traffic;
	private BroadcastReceiver connectivityReceiver;

	/**
	 * instantiate with already built modules
	 */
	Call(Rtcc rtcc, CallModule callModule, AudioModule audioModule, VideoModule videoModule,
			ScreenshareModule screenshareModule, ConferenceModule conferenceModule, Sink.Video videoSink,
			Sink.Screenshare screenshareSink, FrameFetcher frameFetcher, Native nativeInterface)
	{
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.audioModule = audioModule;
		this.videoModule = videoModule;
		this.screenshareModule = screenshareModule;
		this.conferenceModule = conferenceModule;
		this.videoSink = videoSink;
		this.screenshareSink = screenshareSink;
		this.frameFetcher = frameFetcher;
		this.nativeInterface = nativeInterface;
	}

	/**
	 * instantiate an inbound call
	 *
	 * @param rtcc        the Rtcc
	 * @param callModule  the call module that will track this call instance
	 * @param id          the call id
	 * @param sipKey      the call key
	 */
	Call(Rtcc rtcc, CallModule callModule, Native nativeInterface, int id, String sipKey)
	{
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.nativeInterface = nativeInterface;
		this.key = sipKey;
		this.id = id;
		this.type = Type.CALL_INBOUND;
		this.videoSink = new Sink.Video(rtcc, this);
		this.screenshareSink = new Sink.Screenshare(rtcc, this);
		this.frameFetcher = new FrameFetcher(this);
		this.videoModule = new VideoModule(rtcc, this, frameFetcher);
		this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
		this.audioModule = new AudioModule(rtcc, this, AudioModule.Native.JNI);
		this.conferenceModule = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);
		// Announces the initial CREATING status once all modules exist.
		this.rtcc.bus.post(new StatusEvent(this, status));
	}

	/**
	 * @param rtcc                the Rtcc
	 * @param callModule          the call module that will track this call instance
	 * @param key                 the call key
	 * @param type                the call type
	 * @param startCallParameters the parameters to start a call
	 */
	Call(Rtcc rtcc, CallModule callModule, Native nativeInterface, String key, Type type, Parameters startCallParameters)
	{
		this.rtcc = rtcc;
		this.callModule = callModule;
		this.nativeInterface = nativeInterface;
		this.key = key;
		this.parameters = new Parameters(startCallParameters);
		this.type = type;
		this.videoSink = new Sink.Video(rtcc, this);
		this.screenshareSink = new Sink.Screenshare(rtcc, this);
		this.frameFetcher = new FrameFetcher(this);
		this.videoModule = new VideoModule(rtcc, this, frameFetcher);
		this.screenshareModule = new ScreenshareModule(rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
		this.audioModule = new AudioModule(rtcc, this, AudioModule.Native.JNI);
		this.conferenceModule = new ConferenceModule(rtcc, this, ConferenceModule.Native.JNI);
		this.rtcc.bus.post(new StatusEvent(this, status));
	}

	// called once this Call has been created
	void created(int id, int error, String sipKey)
	{
		// Ignored unless the call is still CREATING; the status itself is left unchanged and only
		// moves on through updateStatus().
		if(!Preconditions.enforceCallStatus(log, this, Status.CREATING)) return;

		this.id = id;
		this.key = sipKey;
		// An attendee call created with error 0xffff is reported as a plain outbound call; this
		// must happen before isConference() decides about the remote participant.
		if(type == Type.CONFERENCE_ATTENDEE && error == 0xffff) type = Type.CALL_OUTBOUND;         // refine type

		// every call but a conference has a remote participant
		if(!isConference())
		{
			participant = Participant.createRemote(rtcc, this, sipKey);
		}

		// A hangup requested while the id was unknown is carried out now instead of starting
		// media.
		if(hasRequestedHangup)
		{
			log.d("Call created, but hangup was requested before");
			nativeInterface.control(Control.STOP, id);
		}
		else
		{
			// actions at creation
			if(type == Type.CALL_OUTBOUND || type == Type.CONFERENCE_ATTENDEE || type == Type.CONFERENCE_HOST)
			{
				startInternal();
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// ids and status
	// --------------------------------------------------------------------------------------------

	public int id()
	{
		return id;
	}

	public String key()
	{
		return key;
	}

	public Type type()
	{
		return type;
	}

	public Status status()
	{
		return status;
	}

	/**
	 * Translates a native status code. Codes that map to nothing return early with no event, 28976
	 * is logged and leaves status null so no event is posted, and the two ENDED codes tear the
	 * call down before ENDED is announced.
	 */
	void updateStatus(int nativeStatus)
	{
		if(log.d) log.d("updateStatus(status=%s)", Constants.CallStatus.valueOf(nativeStatus));
		Status status = null;

		switch(nativeStatus)
		{
			case 29008:
				status = Status.PROCEEDING;
				break;
			case 28960:
				status = Status.RINGING;
				break;
			case 28976:
				log.d("Waiting for secondary ACTIVE callback");
				break;
			case 28978:
			case 28977:
				// 28977 marks the remote as WEBRTC and 28978 as DRIVER; both map to ACTIVE.
				if(nativeStatus == 28977) remoteType = RemoteType.WEBRTC;
				if(nativeStatus == 28978)
					remoteType = RemoteType.DRIVER;
				status = Status.ACTIVE;
				// A repeated ACTIVE keeps the first timestamp and the one receiver.
				if(this.status == Status.ACTIVE) break;
				// Work done only on the first ACTIVE: record when media started, push the network
				// type to native, and start watching connectivity.
				activeTimestamp = System.currentTimeMillis();
				updateNetworkInfo();
				registerConnectivityReceiver();
				break;
			case 28992:
			case 28993:
				status = Status.ENDED;
				// 28992 is a remote end; for 28993 the reason is LOCAL if deny() or hangup() ran
				// before, otherwise UNEXPECTED.
				if(nativeStatus == 28992) endReason = EndReason.REMOTE;
				if(nativeStatus == 28993) endReason = hasRequestedHangup ? EndReason.LOCAL : EndReason.UNEXPECTED;
				endTimestamp = System.currentTimeMillis();
				// Frozen here so traffic() and toString() report a fixed total after the call
				// ends.
				traffic = new Traffic(referenceTraffic);
				log.i(toString());
				// Teardown runs before the ENDED event below is posted, so listeners see the
				// modules already torn down.
				end();
				break;
			default:
				log.i("updateStatus(status=%s) Unknown status", nativeStatus);
				return;
		}

		// An event is posted only on a real change, e.g. two RINGING codes in a row post one
		// RINGING event.
		if(status != null && status != this.status)
		{
			this.status = status;
			rtcc.bus.post(new StatusEvent(this, status));
		}

	}

	/**
	 * Listens for connectivity broadcasts for as long as the call is active; end() unregisters it.
	 */
	private void registerConnectivityReceiver()
	{
		connectivityReceiver = new BroadcastReceiver()
		{
			// Network type when the receiver is created, or -1 when no network is active.
			private int lastType = getCurrentType();

			private int getCurrentType()
			{
				final ConnectivityManager connectivityManager = (ConnectivityManager) rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				return (networkInfo != null) ? networkInfo.getType() : -1;
			}

			@Override
			public void onReceive(Context context, Intent intent)
			{
				final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// Broadcasts with no network, or with one that is neither connected nor
				// connecting, are ignored and leave lastType unchanged.
				if(networkInfo != null && networkInfo.isConnectedOrConnecting())
				{
					log.d(networkInfo.toString());
					final int type = networkInfo.getType();
					if(lastType != ConnectivityManager.TYPE_WIFI && type == ConnectivityManager.TYPE_WIFI)
					{
						// switch to wifi
					}
					lastType = type;
				}
			}
		};

		rtcc.context().registerReceiver(connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Sends the current network type string and carrier name to the native layer; it is called
	 * once, when the call first becomes ACTIVE.
	 */
	private void updateNetworkInfo()
	{
		final String type = Utils.networkType(rtcc.context()).value;
		final String carrier = Utils.networkCarrier(rtcc.context());
		log.i("updateNetworkInfo(type:%s, carrier:%s)", type, carrier);
		nativeInterface.setNetworkInfo(type, carrier);
	}

	/**
	 * Milliseconds from construction to the end, or to now while not ended, e.g. created at 1000,
	 * ended at 10000 gives 9000.
	 */
	public long duration()
	{
		return ((endTimestamp != 0) ? endTimestamp : System.currentTimeMillis()) - startTimestamp;
	}

	/**
	 * Same as duration() but counted from the first ACTIVE status, e.g. active at 3000, ended at
	 * 10000 gives 7000; a call that was never active gives 0.
	 */
	public long activeDuration()
	{
		if(activeTimestamp == 0) return 0L;
		return ((endTimestamp != 0) ? endTimestamp : System.currentTimeMillis()) - activeTimestamp;
	}

	// --------------------------------------------------------------------------------------------
	// sip ids
	// --------------------------------------------------------------------------------------------

	public String sipId()
	{
		return sipId;
	}

	/**
	 * Posts a SipEvent on every update, even if the value did not change.
	 */
	void updateSipId(String sipId)
	{
		this.sipId = sipId;
		rtcc.bus.post(new SipEvent(this, this.sipId));
	}

	// --------------------------------------------------------------------------------------------
	// remote type and end reason
	// --------------------------------------------------------------------------------------------

	public RemoteType remoteType()
	{
		return remoteType;
	}

	public EndReason endReason()
	{
		return endReason;
	}

	// --------------------------------------------------------------------------------------------
	// participants
	// --------------------------------------------------------------------------------------------

	public Participant participant()
	{
		return participant;
	}

	public boolean isConference()
	{
		return type == Type.CONFERENCE_HOST || type == Type.CONFERENCE_ATTENDEE;
	}

	// --------------------------------------------------------------------------------------------
	// call control
	// --------------------------------------------------------------------------------------------

	public void accept()
	{
		if(log.d) log.d("accept()");
		_accept(new Parameters());
	}

	/**
	 * accept the call with the given parameters.
	 *
	 * @param parameters the call parameters, must not be null
	 */
	public void accept(Parameters parameters)
	{
		if(log.d) log.d("accept(parameters=%s)", parameters);
		// Rejects null before any precondition check; the no-argument accept() covers the default
		// case.
		if(parameters == null) throw RtccExceptions.newNullPointerException("[parameters] must not be null");
		_accept(parameters);
	}


	/**
	 * Shared by both accept() overloads: requires a CONNECTED Rtcc and a RINGING call, otherwise
	 * nothing is sent and the stored parameters stay as they were.
	 */
	private void _accept(Parameters parameters)
	{
		if(!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
		if(!Preconditions.enforceCallStatus(log, this, Status.RINGING)) return;

		this.parameters = new Parameters(parameters);
		startInternal();
	}

	/**
	 * Rejects a ringing call; unlike accept(), it is also allowed while the network is lost.
	 */
	public void deny()
	{
		log.d("deny()");
		if(!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;
		if(!Preconditions.enforceCallStatus(log, this, Status.RINGING)) return;

		// Setting the flag first makes the later 28993 status report EndReason.LOCAL.
		hasRequestedHangup = true;
		nativeInterface.control(Control.STOP, id);
	}

	/**
	 * Allowed in every status except ENDED. Before created() has assigned an id, it only sets the
	 * flag, and created() sends the STOP.
	 */
	public void hangup()
	{
		log.d("hangup()");
		if(!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;
		if(!Preconditions.enforceCallStatus(log, this, Status.CREATING, Status.PROCEEDING, Status.RINGING, Status.ACTIVE)) return;

		// the flag is checked when created is called
		hasRequestedHangup = true;

		if(id != UNDEFINED_ID)
		{
			nativeInterface.control(Control.STOP, id);
		}
		else log.d("Call not yet created, requesting hangup on next status");
	}


	/**
	 * Starts media with the stored parameters: START when video is enabled, STARTNOVIDEO for audio
	 * only.
	 */
	private void startInternal()
	{
		if(parameters.video())
			nativeInterface.control(Control.START, id);        // with video
		else nativeInterface.control(Control.STARTNOVIDEO, id);   // audio only
	}

	// --------------------------------------------------------------------------------------------
	// parameters
	// --------------------------------------------------------------------------------------------

	public Parameters parameters()
	{
		return parameters;
	}

	// --------------------------------------------------------------------------------------------
	// video module
	// --------------------------------------------------------------------------------------------

	public VideoModule video()
	{
		return videoModule;
	}

	// --------------------------------------------------------------------------------------------
	// screenshare module
	// --------------------------------------------------------------------------------------------

	public ScreenshareModule screenshare()
	{
		return screenshareModule;
	}

	// --------------------------------------------------------------------------------------------
	// audio module
	// --------------------------------------------------------------------------------------------

	public AudioModule audio()
	{
		return audioModule;
	}


	// --------------------------------------------------------------------------------------------
	// conference module
	// --------------------------------------------------------------------------------------------

	public ConferenceModule conference()
	{
		return conferenceModule;
	}

	// --------------------------------------------------------------------------------------------
	// stat
	// --------------------------------------------------------------------------------------------

	public Stats stats()
	{
		final Stats stats = new Stats();
		stats.timestamp = System.currentTimeMillis();
		nativeInterface.getStats(stats);
		return stats;
	}

	// --------------------------------------------------------------------------------------------
	// internals
	// --------------------------------------------------------------------------------------------

	void end()
	{
		// participant
		if(participant != null)
		{
			participant.teardown();
			// Nulling each resource after teardown keeps a second end() from tearing it down or
			// unregistering it again.
			participant = null;
		}

		// stop to listen to network changes
		if(connectivityReceiver != null)
		{
			rtcc.context().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		conferenceModule.teardown();

		videoModule.teardown();
		screenshareModule.teardown();

		audioModule.teardown();

		videoSink.teardown();
		screenshareSink.teardown();
		frameFetcher.teardown();

		// ready for the next call
		callModule.reset();
	}

	// --------------------------------------------------------------------------------------------
	// traffic and quality
	// --------------------------------------------------------------------------------------------

	public Traffic traffic()
	{
		return (traffic != null) ? traffic : new Traffic(referenceTraffic);
	}

	/**
	 * Returns null unless the call is ACTIVE.
	 */
	public QualityIndicator qualityIndicator()
	{
		if(!Preconditions.enforceCallStatus(log, this, Status.ACTIVE)) return null;
		return nativeInterface.qualityIndicator();
	}

	/**
	 * Durations are cut to whole seconds for formatElapsedTime, e.g. 65000 ms becomes "01:05".
	 */
	@Override
	public String toString()
	{
		return "Call{" +
				"id=" + id +
				", key='" + key + '\'' +
				", status=" + status +
				", type=" + type +
				", sipId='" + sipId + '\'' +
				", remoteType=" + remoteType +
				", endReason=" + endReason +
				", traffic=" + traffic() +
				", duration=" + DateUtils.formatElapsedTime(duration() / 1000L) +
				", activeDuration=" + DateUtils.formatElapsedTime(activeDuration() / 1000L) +
				'}';
	}

	// --------------------------------------------------------------------------------------------
	// native abstraction
	// --------------------------------------------------------------------------------------------

	interface Native
	{
		void control(Control control, int callId);

		void getStats(Stats stats);

		void setNetworkInfo(String type, String carrier);

		QualityIndicator qualityIndicator();

		Native JNI = new Native()
		{
			@Override
			public void control(Control control, int callId)
			{
				// Sends the numeric code of the Control constant, not the enum itself.
				Jni.nSendCallControl(control.value, callId);
			}

			@Override
			public void getStats(Stats stats)
			{
				// The native side writes its values into the given Stats object.
				Jni.nGetCallStats(stats);
			}

			@Override
			public void setNetworkInfo(String type, String carrier)
			{
				Jni.nSetNetworkInfo(type, carrier);
			}

			@Override
			public QualityIndicator qualityIndicator()
			{
				return Jni.nGetCallQualityIndicator();
			}
		};
	}
}
