/*
 * Keeps the conference roster of one Call and the state derived from it. Native roster updates
 * arrive through the synchronized handleParticipants, handleParticipant and handleFloor. These
 * merge entries into the id-keyed participants map, rebuild the ordered participantsArray whose
 * first entry becomes activeSpeaker, recompute the conference-wide mute and deafen flags, post bus
 * events and keep the video module's receiving status in step. The local user lives in myself,
 * outside the map. Admin controls go out through Native after guard checks, and teardown sets a
 * flag that makes mute, deafen and passiveStreamsOnly refuse.
 */
package net.midanex.sdk;

import android.util.SparseArray;

import java.util.Locale;

import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * <p>
 * This module is used to manage {@link Participant}s as well as general call management within a {@link Call}.
 * </p>
 * <p/>
 * <p>An instance of this module can be obtained from a {@link Call}.</p>
 *
 * @see Call
 * @see Participant
 */
public class ConferenceModule
{
	private static final Logger log = Logger.CONFERENCE;



	//-----------------------------------------------------------------------------
	// VARS
	//-----------------------------------------------------------------------------

	private final Rtcc rtcc;
	private final Call call;
	/**
	 * Holds the other participants, keyed by id; the shown code never appends myself here.
	 */
	final SparseArray<Participant> participants = new SparseArray<>();

	// Cached array of the other participants, returned by participants()
	private Participant[] participantsArray = new Participant[0];

	/**
	 * The first handleParticipants call fills in its id while it is still -1; roster entries are
	 * matched to it by id.
	 */
	Participant myself;

	/**
	 * The first entry of participantsArray, or null when that array is empty; both roster handlers
	 * set it together with the array.
	 */
	Participant activeSpeaker;
	final RecordingModule recordingModule;
	/**
	 * Set only by teardown and checked by ensureNotTeardown.
	 */
	private boolean isTeardown;
	private boolean isPassiveStreamsOnly;
	/**
	 * Conference-wide flags that are true only when myself and every other participant considered
	 * are muted (or deafened); one unmuted participant out of three makes isMuted false.
	 */
	private boolean isMuted;
	private boolean isDeafened;
	private final Native nativeInterface;



	//-----------------------------------------------------------------------------
	// CONSTRUCTOR
	//-----------------------------------------------------------------------------

	ConferenceModule(Rtcc rtcc, Call call, Native nativeInterface)
	//-----------------------------------------------------------------------------
	{
		this.rtcc = rtcc;
		this.call = call;
		this.nativeInterface = nativeInterface;
		// The recording module and myself are built here; myself is marked as host only when
		// call.type() is CONFERENCE_HOST, so the call's type must already be set.
		recordingModule = new RecordingModule(this.rtcc, this.call, RecordingModule.Native.JNI);
		myself = Participant.createMyself(rtcc, call, (call.type() == Call.Type.CONFERENCE_HOST));
	}



	//-----------------------------------------------------------------------------
	// HANDLE PARTICIPANT(S)
	//-----------------------------------------------------------------------------

	synchronized void handleParticipants(int myselfId, Participant[] list)
	//-----------------------------------------------------------------------------
	{
		// A null or empty list changes nothing beyond myself's id and posts no event.
		if (myself.id == -1) myself.id = myselfId;

		if (list != null && list.length != 0)
		{
			if (list.length == 1)
			{
			}

			// This local array shadows the field; its size assumes the list holds myself exactly
			// once among the others.
			Participant[] participants = new Participant[list.length - 1];
			int i = 0;
			boolean audioMuted = true;
			boolean audioDeafened = true;
			boolean isReceiving = false;

			// Mark phase: each listed participant, new or existing, gets keep set to true, and new
			// ones get their rtcc and call before joining the map. Every entry is folded into the
			// mute and deafen aggregates, while isReceiving only counts others sending video.
			for (Participant p : list)
			{
				Participant existing = this.participants.get(p.id);
				if (existing == null)
				{
					if (p.id == myself.id)
					{
						myself.updateMyself(p);
						myself.keep = true;
						audioMuted = audioMuted && myself.isMuted;
						audioDeafened = audioDeafened && myself.isDeafened;
					}
					else
					{
						// NEW and NOT me, so just add it
						p.rtcc = rtcc;
						p.call = call;
						p.keep = true;
						participants[i++] = p;
						this.participants.append(p.id, p);
						audioMuted = audioMuted && p.isMuted;
						audioDeafened = audioDeafened && p.isDeafened;
						isReceiving |= p.isSendingVideo();
					}
				}
				else
				{
					// EXISTING, so just UPDATE it
					existing.update(p);
					existing.keep = true; // keeps it from being removed below
					participants[i++] = existing;
					audioMuted = audioMuted && existing.isMuted;
					audioDeafened = audioDeafened && existing.isDeafened;
					isReceiving |= existing.isSendingVideo();
				}
			}

			// Remove the participants that are no longer part of the list
			for (i = 0; i < this.participants.size(); )
			{
				Participant p = this.participants.valueAt(i);
				if (!p.keep)
				{
					log.d("Removing participant id:%d uid:%s", p.id, p.uid());
					p.teardown();
					this.participants.remove(p.id);
					call.frameFetcher.videoFrameCache.remove(p.id);
				}
				else
				{
					p.keep = false;
					i++;
				}
			}

			participantsArray = participants;
			activeSpeaker = participantsArray.length == 0 ? null : participantsArray[0];
			isMuted = audioMuted;
			isDeafened = audioDeafened;

			// Posted after every field is updated, so listeners read the new roster.
			rtcc.bus.post(new ParticipantsEvent(call, participantsArray));

			// Keep the receiving status in line with whether anyone sends video
			if (call.videoModule.isReceiving() != isReceiving)
			{
				call.videoModule.updateReceivingStatus(isReceiving);
			}
		}
	}

	//-----------------------------------------------------------------------------

	synchronized void handleParticipant(int id, boolean deafened, boolean muted, boolean admin, boolean sendingVideo, boolean talking, boolean locked)
	//-----------------------------------------------------------------------------
	{
		Participant participant;
		// An id that is neither myself nor in the map is ignored. The current display name is
		// passed back, so only the flags can change.
		if (myself.id() == id)
		{
			participant = myself;
		}
		else
		{
			participant = participants.get(id);
		}
		if (participant != null)
		{
			if (participant.update(participant.displayName, deafened, muted, admin, sendingVideo, talking, locked))
			{
				// The aggregates are recomputed over myself and the whole map, and the event is
				// posted, only when update returns true.
				boolean audioMuted = myself.isMuted;
				boolean audioDeafened = myself.isDeafened;
				boolean isReceiving = false;
				for (int i = 0; i < participants.size(); i++)
				{
					Participant p = participants.valueAt(i);
					audioMuted = audioMuted && p.isMuted;
					audioDeafened = audioDeafened && p.isDeafened;
					isReceiving |= p.isSendingVideo();
				}
				isMuted = audioMuted;
				isDeafened = audioDeafened;

				rtcc.bus.post(new ParticipantEvent(call, participant));

				// Keep the receiving status in line with whether anyone sends video
				if (call.videoModule.isReceiving() != isReceiving)
				{
					call.videoModule.updateReceivingStatus(isReceiving);
				}
			}
		}
	}



	//-----------------------------------------------------------------------------
	// HANDLE FLOOR
	//-----------------------------------------------------------------------------

	synchronized void handleFloor(int[] floor)
	//-----------------------------------------------------------------------------
	{
		// The floor lists every id in speaking order, myself included, so its length must equal
		// the map size plus one; otherwise only an error is logged.
		if (floor == null || floor.length == 0)
		{
			log.e("Floor invalid");
		}
		else
		{
			if (participants.size() + 1 != floor.length) // the +1 is for myself
			{
				log.e(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in conference {%d}", floor.length, participants.size() + 1));
			}
			else
			{
				int myID = myself.id;
				Participant[] floorParticipants = new Participant[floor.length - 1];
				int i = 0;
				// Myself is skipped, so the others keep floor order. An unknown id returns before
				// any field is assigned, leaving the previous order intact. Example: myself 0, map
				// {2,3} and floor [3, 0, 2] give participantsArray [3, 2] and activeSpeaker 3; the
				// map itself is not changed here.
				for (int id : floor)
				{
					if (id != myID)
					{
						Participant p = participants.get(id);
						if (p != null)
						{
							floorParticipants[i++] = p;
						}
						else
						{
							log.e("Floor contains an unknown participant id:" + id);
							return;
						}
					}
				}

				participantsArray = floorParticipants;
				activeSpeaker = participantsArray.length == 0 ? null : participantsArray[0];

				rtcc.bus.post(new FloorEvent(call, floorParticipants));
			}
		}
	}



	//-----------------------------------------------------------------------------
	// GET PARTICIPANT(S)
	//-----------------------------------------------------------------------------

	/**
	 * Gets the current active speaker, the first of the other participants in the floor.
	 * The active speaker is obtained when the floor is not empty !
	 * <p/>
	 *
	 * @return The active speaker, or {@code null} if none.
	 */
	public Participant activeSpeaker()
	//-----------------------------------------------------------------------------
	{
		return activeSpeaker;
	}

	//-----------------------------------------------------------------------------

	public Participant myself()
	//-----------------------------------------------------------------------------
	{
		return myself;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets the {@link Participant} based on a participant id.
	 *
	 * @param id The participant's id.
	 * @return The participant if found, or {@code null} if not.
	 */
	public Participant participant(int id)
	//-----------------------------------------------------------------------------
	{
		return participants.get(id);
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets a list of all participants currently in the CONFERENCE. WARNING ! this does not contain me
	 *
	 * @return An array of {@link Participant}s.
	 */
	public Participant[] participants()
	//-----------------------------------------------------------------------------
	{
		// Returns the shared array in the order of the latest roster or floor update; it is never
		// null but may be empty.
		return participantsArray;
	}



	//-----------------------------------------------------------------------------
	// MUTED
	// Global mute/deafen status of the conference.
	//-----------------------------------------------------------------------------

	public boolean isMuted()
	//-----------------------------------------------------------------------------
	{
		return isMuted;
	}

	//-----------------------------------------------------------------------------

	public boolean isDeafened()
	//-----------------------------------------------------------------------------
	{
		return isDeafened;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Mutes or unmutes all the conference participants. Only conference administrators are able to do so.
	 */
	public void mute(boolean yes)
	//-----------------------------------------------------------------------------
	{
		if (log.d) log.d("mute(%b)", yes);

		if (ensureNotTeardown()
			&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
			&& Preconditions.enforceConferenceAdmin(log, this))
		{
			// Being in the requested state already only logs; the control is still sent.
			if (isMuted == yes)
			{
				if (yes)
				{
					log.i("Conference is already [muted]");
				}
				else
				{
					log.i("Conference is not [muted]");
				}
			}

			if (yes)
			{
				nativeInterface.control(Control.MUTEALL);
			}
			else
			{
				nativeInterface.control(Control.UNMUTEALL);
			}
		}
	}

	//-----------------------------------------------------------------------------

	/**
	 * @see #mute(boolean)
	 */
	public void deafen(boolean yes)
	//-----------------------------------------------------------------------------
	{
		if (log.d) log.d("deafen(%b)", yes);

		if (ensureNotTeardown()
			&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
			&& Preconditions.enforceConferenceAdmin(log, this))
		{
			// Uses the same guards and flow as mute, but with the deafen-all controls and the
			// isDeafened flag.
			if (isDeafened == yes)
			{
				if (yes)
				{
					log.i("Conference is already [deafened]");
				}
				else
				{
					log.i("Conference is not [deafened]");
				}
			}

			if (yes)
			{
				nativeInterface.control(Control.DEAFENALL);
			}
			else
			{
				nativeInterface.control(Control.UNDEAFENALL);
			}
		}
	}

	//-----------------------------------------------------------------------------

	public boolean isPassiveStreamsOnly()
	{
		return isPassiveStreamsOnly;
	}

	//-----------------------------------------------------------------------------

	public void passiveStreamsOnly(boolean yes)
	{
		if (log.d) log.d("passiveStreamsOnly(%b)", yes);

		if (ensureNotTeardown()
			&& Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
			&& Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE))
		{
			// The flag records the last request that passed the guards and is set before the
			// native call, not confirmed by it.
			isPassiveStreamsOnly = yes;
			nativeInterface.passiveStreamsOnly(yes);
		}
	}

	//-----------------------------------------------------------------------------

	public void setMirrorMode(boolean mirroring)
	{
		if (log.d) log.d("setMirrorMode(%b)", mirroring);
		// No teardown, connection or call-status check applies here.
		nativeInterface.setMirrorMode(mirroring);
	}

	//-----------------------------------------------------------------------------

	public RecordingModule recording()
	{
		return recordingModule;
	}



	//-----------------------------------------------------------------------------// INTERNAL
	//-----------------------------------------------------------------------------

	private boolean ensureNotTeardown()
	//-----------------------------------------------------------------------------
	{
		boolean result;
		// Returns false, with an info log, once teardown has run.
		if (isTeardown)
		{
			log.i("ConferenceModule must not be [teardown]");
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	//-----------------------------------------------------------------------------

	void teardown()
	//-----------------------------------------------------------------------------
	{
		// The flag is set first so that guarded controls stop, then the recording module is torn
		// down, then each participant, and then the map is cleared.
		isTeardown = true;

		recordingModule.teardown();

		for (int i = 0; i < participants.size(); i++)
		{
			participants.valueAt(i).teardown();
		}
		participants.clear();

		if (activeSpeaker != null)
		{
			activeSpeaker = null;
		}
	}



	//-----------------------------------------------------------------------------//-----------------------------------------------------------------------------
	// NATIVE
	//-----------------------------------------------------------------------------

	interface Native
	{
		/**
		 * The seam to the native conference layer; JNI forwards each method to the matching Jni
		 * function and sends a Control by its numeric value.
		 */
		void control(Control control);

		void setMirrorMode(boolean yes);

		void passiveStreamsOnly(boolean yes);


		Native JNI = new Native()
		{
			@Override
			public void control(Control control)
			{
				Jni.nSendConfControl(control.value);
			}

			//-----------------------------------------------------------------------------

			@Override
			public void passiveStreamsOnly(boolean yes)
			{
				Jni.nPassiveStreamsOnly(yes);
			}

			//-----------------------------------------------------------------------------

			@Override
			public void setMirrorMode(boolean yes)
			{
				Jni.nSetMirrorMode(yes);
			}
		};
	}

	//-----------------------------------------------------------------------------

	/**
	 * Conference actions
	 */
	enum Control
	//-----------------------------------------------------------------------------
	{
		/**
		 * Only value reaches the native layer, never the ordinal, and the values are not
		 * contiguous (UNDEAFEN 45, then DEAFENALL 51), so each constant must keep its own number.
		 */
		HANDUP(36),
		HANDDOWN(37),
		MUTEALL(38),
		UNMUTEALL(39),
		LOCK(40),
		UNLOCK(41),
		MUTE(42),
		UNMUTE(43),
		DEAFEN(44),
		UNDEAFEN(45),
		DEAFENALL(51),
		UNDEAFENALL(52),
		KICK(46),
		LOCK_SPEAKER(53),
		UNLOCK_SPEAKER(54);

		private final int value;

		Control(int value)
		{
			this.value = value;
		}
	}
}

//-----------------------------------------------------------------------------
