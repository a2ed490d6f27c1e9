/*
 * Starts, tracks and feeds events into the single current Call of an Rtcc session. The public
 * create and mirroring overloads fill in default Call.Parameters, then a private worker checks
 * nulls, the session user and the Preconditions guards in order, assigns the call field and only
 * then asks the Native interface to place the call. Native events come back through handle and the
 * handle* methods. These bind the call's id, route status codes and forward video, screenshare,
 * audio and pointer updates to the call's sub-modules. reset clears the shared call field, which
 * get returns.
 */
package net.midanex.sdk;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

//-----------------------------------------------------------------------------

public class CallModule
//-----------------------------------------------------------------------------
{
	private static final Logger log = Logger.CALL;



	//-----------------------------------------------------------------------------//-----------------------------------------------------------------------------

	private final Rtcc rtcc;
	/**
	 * The one Call this module knows about. It is null until a create method or a creation event
	 * in handle sets it, and null again after reset. It is package-visible, so other classes in
	 * the package can read it directly.
	 */
	Call call;

	//-----------------------------------------------------------------------------

	final Native nativeInterface;

	//-----------------------------------------------------------------------------

	CallModule(Rtcc rtcc, Native nativeInterface)
	//-----------------------------------------------------------------------------
	{
		this.rtcc = rtcc;
		// Every native request of this module goes through this interface rather than to Jni
		// directly, so whoever constructs the module decides which implementation runs.
		this.nativeInterface = nativeInterface;
	}



	//-----------------------------------------------------------------------------
	// CREATE
	//-----------------------------------------------------------------------------

	public void create()
	//-----------------------------------------------------------------------------
	{
		// Same as create(Call.Parameters) with default parameters; the session user's own type
		// decides what is called.
		_create(new Call.Parameters());
	}

	//-----------------------------------------------------------------------------

	public void create(Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		_create(parameters);
	}

	//-----------------------------------------------------------------------------

	private void _create(Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		log.d("create(parameters=%s)", parameters);

		// A null parameters object throws, while every later failed check only returns without
		// creating a call; a null user returns without any log from this method.
		if (parameters == null)
		{
			throw RtccExceptions.newNullPointerException("[parameters] must not be null");
		}

		User user = rtcc.user();

		// The guards run left to right and stop at the first false: the user must be SixDigits or
		// External, the session CONNECTED, and no call may exist. Internal is not among the listed
		// types, so an Internal user is rejected here; create(String) is the path that accepts it.
		if (user != null
			&& Preconditions.enforceUserType(log, user, User.SixDigits.class, User.External.class)
			&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceNoCall(log, rtcc))
		{
			if (user instanceof User.SixDigits)
			{
				String pin = ((User.SixDigits) user).pin();
				// The call field is set before the native request, so events that handle receives
				// for this attempt find this Call instead of building a new one from a creation
				// event.
				call = new Call(rtcc, this, Call.Native.JNI, pin, Call.Type.CALL_OUTBOUND, parameters);
				nativeInterface.callSixDigits(pin);
			}
			else if (user instanceof User.External)
			{
				// An External user calls its own uid through the plain call request.
				String uid = ((User.External) user).uid();
				call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
				nativeInterface.call(uid);
			}
		}
	}

	//-----------------------------------------------------------------------------

	public void create(String uid)
	//-----------------------------------------------------------------------------
	{
		_create(uid, new Call.Parameters());
	}

	//-----------------------------------------------------------------------------

	public void create(String uid, Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		_create(uid, parameters);
	}

	//-----------------------------------------------------------------------------

	private void _create(String uid, Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{

		log.d("create(uid=%s, parameters=%s)", uid, parameters);

		// Null arguments throw, but a uid that fails Input.UID is only logged and nothing else
		// happens.
		if (uid == null) throw RtccExceptions.newNullPointerException("[uid] must not be null");
		if (parameters == null) throw RtccExceptions.newNullPointerException("[parameters] must not be null");

		if (!Input.UID.isValid(uid))
		{
			log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
		}
		else
		{
			User user = rtcc.user();

			if (user != null
				&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
				&& Preconditions.enforceNoCall(log, rtcc))
			{

				// Only an Internal user may call an arbitrary valid uid. parameters.uidType()
				// picks between call and callExternal, and any other value logs an error without a
				// native request.
				if (user instanceof User.Internal)
				{
					call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
					int uidType = parameters.uidType();
					switch (uidType)
					{
						case Call.Parameters.UID_TYPE_INTERNAL:
							nativeInterface.call(uid);
							break;

						case Call.Parameters.UID_TYPE_EXTERNAL:
							nativeInterface.callExternal(uid);
							break;

						default:
							log.e("Unknown [uidType] defined in parameters [%d]", uidType);
							break;
					}
				}
				else if (user instanceof User.SixDigits)
				{
					// A SixDigits user may only call its own pin. With pin "123456",
					// create("123456") leads to callSixDigits("123456"), while create("654321")
					// only logs an error.
					String allowed = ((User.SixDigits) user).pin();
					if (uid.equals(allowed))
					{
						call = new Call(rtcc, this, Call.Native.JNI, allowed, Call.Type.CALL_OUTBOUND, parameters);
						nativeInterface.callSixDigits(allowed);
					}
					else
					{
						log.e("[SixDigits] user only allowed to call its pin [%s]", allowed);
					}
				}
				else if (user instanceof User.External)
				{
					// An External user may likewise only call its own uid(), which goes out
					// through plain call.
					String allowed = ((User.External) user).uid();
					if (uid.equals(allowed))
					{
						call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
						nativeInterface.call(uid);
					}
					else
					{
						log.e("[External] user only allowed to call its parent [%s]", allowed);
					}
				}
				else
				{
					// Any other User subclass is logged and ignored.
					log.e("Invalid user type [%s]", user.getClass().toString());
				}
			}
		}
	}



	//-----------------------------------------------------------------------------
	// CREATE CONFERENCE
	//-----------------------------------------------------------------------------

	public void create(MeetingPoint mp)
	//-----------------------------------------------------------------------------
	{
		_create(mp, new Call.Parameters());
	}

	//-----------------------------------------------------------------------------

	public void create(MeetingPoint mp, Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		_create(mp, parameters);
	}

	//-----------------------------------------------------------------------------

	private void _create(MeetingPoint mp, Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		log.d("create(mp=%s, parameters=%s)", mp, parameters);

		// A null meeting point, or one without an id, throws before any state check runs.
		if (mp == null) throw RtccExceptions.newNullPointerException("[mp] must not be null");
		String mpid = mp.id();
		if (mpid == null) throw RtccExceptions.newNullPointerException("[mpid] must not be null");
		if (parameters == null) throw RtccExceptions.newNullPointerException("[parameters] must not be null");

		// The session must be CONNECTED, the meeting point CREATED or HOSTED, and no call may
		// exist.
		if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceMeetingPointStatus(log, mp, MeetingPoint.Status.CREATED, MeetingPoint.Status.HOSTED)
			&& Preconditions.enforceNoCall(log, rtcc))
		{
			// The meeting point's host flag alone decides between hosting and attending; both
			// branches use the meeting point id as the call's target.
			if (mp.isHost())
			{
				if (log.d) log.d("call(mpid=%s, parameters=%s) as host", mpid, parameters);
				// Unlike the one-to-one paths, the boolean from the native request is used here:
				// false is passed to the Call as status 28993 through updateStatus.
				call = new Call(rtcc, this, Call.Native.JNI, mpid, Call.Type.CONFERENCE_HOST, parameters);
				// the native call could not be started
				if (!nativeInterface.callHost(mpid))
				{
					call.updateStatus(28993);
				}
			}
			else
			{
				if (log.d) log.d("call(mpid=%s, parameters=%s) as attendee", mpid, parameters);
				// Same flow as the host branch, but with type CONFERENCE_ATTENDEE and the
				// callAttendee request.
				call = new Call(rtcc, this, Call.Native.JNI, mpid, Call.Type.CONFERENCE_ATTENDEE, parameters);
				// the native call could not be started
				if (!nativeInterface.callAttendee(mpid))
				{
					call.updateStatus(28993);
				}
			}
		}
	}



	//-----------------------------------------------------------------------------
	// MIRRORING
	//-----------------------------------------------------------------------------

	public void mirroring()
	//-----------------------------------------------------------------------------
	{
		_mirroring(new Call.Parameters());
	}

	//-----------------------------------------------------------------------------

	public void mirroring(Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		_mirroring(parameters);
	}

	//-----------------------------------------------------------------------------

	private void _mirroring(Call.Parameters parameters)
	//-----------------------------------------------------------------------------
	{
		log.d("mirroring(parameters=%s)", parameters);

		if (parameters == null) throw RtccExceptions.newNullPointerException("[parameters] must not be null");

		// Mirroring needs a user of any type, a CONNECTED session and no current call.
		if (rtcc.user() != null
			&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceNoCall(log, rtcc))
		{
			// The Call gets the fixed target "mirroring" and type CONFERENCE_HOST.
			call = new Call(rtcc, this, Call.Native.JNI, "mirroring", Call.Type.CONFERENCE_HOST, parameters);
			nativeInterface.callMirroring();
		}
	}



	//-----------------------------------------------------------------------------
	// GET
	//-----------------------------------------------------------------------------

	public Call get()
	//-----------------------------------------------------------------------------
	{
		// Returns the live field, which may be null.
		return call;
	}



	//-----------------------------------------------------------------------------//-----------------------------------------------------------------------------
	// INTERNAL
	//-----------------------------------------------------------------------------

	void reset()
	//-----------------------------------------------------------------------------
	{
		// Only drops the reference; nothing is torn down or sent to the native side here.
		call = null;
	}

	//-----------------------------------------------------------------------------

	void handle(int type, int id, int code, String msg)
	//-----------------------------------------------------------------------------
	{
		// Binds events to the current call by id. While the call's id is still UNDEFINED_ID, the
		// first event adopts its id, and afterwards any event with another id is dropped. Example:
		// with an undefined id, an event with id 7 sets it to 7, and a later event with id 9 is
		// logged and ignored.
		if (call != null)
		{
			if (call.id == Call.UNDEFINED_ID)
			{
				call.id = id;
			}
			else if (call.id != id)
			{
				log.e("Wrong call id, expected [%d] but has [%d]", id, call.id);
				return;
			}
		}

		if (call == null)
		{
			// only a call creation event may arrive without an existing call
			if (type != 24832)
			{
				log.w("A [call] must exist");
				return;
			}
			// With no call, type 24832 builds a Call from the event's id and msg, and the switch
			// below then passes that same event to created.
			call = new Call(rtcc, this, Call.Native.JNI, id, msg);
		}

		// Type 24832 goes to created, 28928 carries a code, and 29440 passes msg to updateSipId;
		// any other type has no effect beyond the id handling above.
		switch (type)
		{
			case 24832:
				call.created(id, code, msg);
				break;
			case 28928:
				switch (code)
				{
					// recording related status codes
					case 29088:
					case 29089:
					case 29104:
						call.conferenceModule.recordingModule.handle(code);
						break;
					default:
						// Any other code of a 28928 event becomes the call status; for example,
						// code 28993 reaches updateStatus(28993).
						call.updateStatus(code);
						break;
				}
				break;
			case 29440:
				call.updateSipId(msg);
				break;
		}
	}

	//-----------------------------------------------------------------------------

	void handleVideoStartStop(int action, int direction)
	//-----------------------------------------------------------------------------
	{
		// Video events need a current call. Action 37424 gives status true and 37440 gives false,
		// and any other action is ignored. Direction 37377 updates sending, 37378 updates
		// receiving and 37379 goes to updateStatus; unknown directions are ignored.
		if (Preconditions.enforceCall(log, call))
		{
			switch (action)
			{
				case 37424:
				case 37440:
					boolean status = (action == 37424);
					switch (direction)
					{
						case 37377:
							call.videoModule.updateSendingStatus(status);
							break;
						case 37378:
							call.videoModule.updateReceivingStatus(status);
							break;
						case 37379:
							call.videoModule.updateStatus(status);
							break;
					}
					break;
			}
		}
	}

	//-----------------------------------------------------------------------------

	void handleVideoProfile(int direction)
	//-----------------------------------------------------------------------------
	{
		if (Preconditions.enforceCall(log, call))
		{
			// The int is forwarded unchanged as the profile.
			call.videoModule.updateProfile(direction);
		}
	}

	//-----------------------------------------------------------------------------

	void handleShareStartStop(int action, int direction)
	//-----------------------------------------------------------------------------
	{
		// Uses the same coding as video events, with actions 37635 (true) and 37636 (false).
		// Direction 37379 sets receiving and then sending with the same status.
		if (Preconditions.enforceCall(log, call))
		{
			switch (action)
			{
				case 37635:
				case 37636:
					boolean status = (action == 37635);
					switch (direction)
					{
						case 37377:
							call.screenshareModule.updateSendingStatus(status);
							break;
						case 37378:
							call.screenshareModule.updateReceivingStatus(status);
							break;
						case 37379:
							call.screenshareModule.updateReceivingStatus(status);
							call.screenshareModule.updateSendingStatus(status);
							break;
					}
					break;
			}
		}
	}

	void handleAudio(boolean started)
	{
		// Like the other audio and pointer handlers below, this does nothing beyond the
		// enforceCall check when no call exists.
		if (Preconditions.enforceCall(log, call))
		{
			if (started)
			{
				call.audioModule.onStart();
			}
			else
			{
				call.audioModule.onStop();
			}
		}
	}

	void handleAudioFrequency(int frequency)
	{
		if (Preconditions.enforceCall(log, call))
		{
			// Forwarded as given, without a range check here.
			call.audioModule.setFrequency(frequency);
		}
	}

	void handleAudioFrameLength(int frameLength)
	{
		if (Preconditions.enforceCall(log, call))
		{
			call.audioModule.setFrameLength(frameLength);
		}
	}

	void handlePointer(float x, float y, int action)
	{
		if (Preconditions.enforceCall(log, call))
		{
			call.screenshareModule.handlePointer(x, y, action);
		}
	}


	//-----------------------------------------------------------------------------//-----------------------------------------------------------------------------
	// NATIVE
	//-----------------------------------------------------------------------------

	interface Native
	{
		/**
		 * The seam between this module and the native layer. Each method returns the native
		 * layer's boolean, which in this module only the callHost and callAttendee paths inspect.
		 */
		boolean call(String uid);

		boolean callExternal(String uid);

		boolean callSixDigits(String pin);

		boolean callHost(String mpid);

		boolean callAttendee(String mpid);

		boolean callMirroring();


		/**
		 * The default implementation forwards each method to the matching static Jni function with
		 * the same argument.
		 */
		Native JNI = new Native()
		{
			@Override
			public boolean call(String uid)
			{
				return Jni.nCreateCall(uid);
			}

			//-----------------------------------------------------------------------------

			@Override
			public boolean callExternal(String uid)
			{
				return Jni.nCreateCallExternal(uid);
			}

			//-----------------------------------------------------------------------------

			@Override
			public boolean callSixDigits(String pin)
			{
				return Jni.nCreateCallSixDigits(pin);
			}

			//-----------------------------------------------------------------------------

			@Override
			public boolean callHost(String mpid)
			{
				return Jni.nCreateCallHost(mpid);
			}

			//-----------------------------------------------------------------------------

			@Override
			public boolean callAttendee(String mpid)
			{
				return Jni.nCreateCallAttendee(mpid);
			}

			//-----------------------------------------------------------------------------

			@Override
			public boolean callMirroring()
			{
				return Jni.nCreateCallMirroring();
			}
		};
	}
}
//-----------------------------------------------------------------------------
