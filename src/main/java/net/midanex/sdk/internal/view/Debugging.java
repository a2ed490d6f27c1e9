package net.midanex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

/**
 * Debug overlay drawn over a view: an id line, then FPS and frame size while started and bound.
 * Subclasses add their lines below the count that draw returns.
 */
public abstract class Debugging
{
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Identifies the view */
	private String id;

	/** Text size in pixels, also used as the line height */
	float textSize;

	// FPS
	private long hits, hitsFps; // hits = total number of hits, hitsFps = hits since the last FPS computation
	private long timeFps; // time of last FPS computation
	private String stringFps = null; // our string to display current FPS

	// size
	String stringSize = null;

	// internal
	Call call;
	public boolean isEnabled; // the view has enabled Debugging
	public boolean isStarted; // the view has started

	public void init(@NonNull final View view)
	{
		this.id = ViewUtils.whoami(view);
		// 10 dip in pixels, used for both text size and line spacing; at density 2.0 this is 20
		// px.
		this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, view.getResources().getDisplayMetrics()); // convert dip to pixels
		this.paint.setColor(Color.GREEN);
		this.paint.setTextSize(this.textSize);
		this.paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
	}

	public void onBind(@NonNull final Call call)
	{
		this.call = call;
	}

	public void updateSize(int width, int height)
	{
		this.stringSize = width + "x" + height;
	}

	/**
	 * Called once per frame. hits is never reset here, while hitsFps is the window that computeFps
	 * empties.
	 */
	public void hit()
	{
		this.hits++;
		this.hitsFps++;
	}

	/**
	 * Recomputes at most once per second, otherwise returns the cached string, which is null until
	 * the first computation. Example: 45 hits over 1500 ms gives round(1000 * 45 / 1500) = 30 fps.
	 * With timeFps at 0, the first call only starts the first one-second window.
	 */
	String computeFps()
	{
		final long timeNow = System.currentTimeMillis();
		final long timeElapsed = timeNow - timeFps;
		if (timeFps == 0L)
		{
			this.hitsFps = 0;
			this.timeFps = timeNow;
		}
		else if (timeElapsed > 1000L)
		{
			this.stringFps = Math.round(1000f * hitsFps / timeElapsed) + " fps";
			this.hitsFps = 0;
			this.timeFps = timeNow;
		}
		return this.stringFps;
	}

	/**
	 * Resetting timeFps to 0 makes the next computeFps start a new window.
	 */
	public void teardown()
	{
		this.call = null;
		this.hits = 0;
		this.hitsFps = 0;
		this.timeFps = 0;
		this.stringSize = null;
		this.stringFps = null;
	}

	/**
	 * @return the number of lines drawn
	 */
	@CallSuper
	public int draw(@NonNull final Canvas canvas)
	{
		int line = 0;
		if (isEnabled)
		{
			// update the FPS value at most once per second
			final String stringFps = this.computeFps();

			// id
			if (this.id != null)
			{
				canvas.drawText(this.id, this.textSize, ++line * this.textSize, paint);
			}

			// the other debugging details
			if (isStarted && call != null)
			{
				// FPS
				if (stringFps != null)
				{
					canvas.drawText(stringFps, this.textSize, ++line * this.textSize, paint);
				}

				// size
				if (stringSize != null)
				{
					canvas.drawText(stringSize, this.textSize, ++line * this.textSize, paint);
				}
			}
		}

		return line;
	}

	public static class ScreenshareConsumer extends Debugging
	{
	}

	public static class ScreenshareProducer extends Debugging
	{
		private String stringSizeResized = null;

		/**
		 * Clears the resized size so a stale value from an earlier resizing capture is not drawn.
		 */
		@Override public void updateSize(int width, int height)
		{
			super.updateSize(width, height);
			this.stringSizeResized = null;
		}

		public void updateSize(int width, int height, int widthResized, int heightResized)
		{
			super.updateSize(width, height);
			this.stringSizeResized = widthResized + "x" + heightResized;
		}

		@Override public void teardown()
		{
			super.teardown();
			this.stringSizeResized = null;
		}

		@Override public int draw(@NonNull final Canvas canvas)
		{
			// The resized size goes below the lines drawn by the base class.
			int line = super.draw(canvas);
			if (isEnabled && isStarted && call != null)
			{
				if (this.stringSizeResized != null)
				{
					canvas.drawText(this.stringSizeResized, this.textSize, ++line * this.textSize, paint);
				}
			}

			return line;
		}
	}

	public static class VideoConsumer extends Debugging
	{
		private Participant participant;
		private String participantId;

		public void onBind(@NonNull final Call call, @NonNull final Participant participant)
		{
			super.onBind(call);
			this.participant = participant;
			this.participantId = String.valueOf(this.participant.id());
		}

		@Override public void teardown()
		{
			super.teardown();
			this.participant = null;
			this.participantId = null;
		}

		/**
		 * @return the number of lines drawn
		 */
		@Override public int draw(@NonNull final Canvas canvas)
		{
			int line = super.draw(canvas);
			if (isEnabled)
			{
				// Every extra line needs a started, bound view with a participant.
				final Participant participant = this.participant; // local copy, the field may be cleared meanwhile
				if (isStarted && call != null && participant != null)
				{
					// ID
					if (this.participantId != null)
					{
						canvas.drawText(String.valueOf(participant.id()), this.textSize, ++line * this.textSize, paint);
					}

					// uid
					final String uid = participant.uid();
					if (uid != null)
					{
						canvas.drawText(uid, this.textSize, ++line * this.textSize, paint);
					}

					// display name
					final String displayName = participant.displayName();
					if (displayName != null)
					{
						canvas.drawText(displayName, this.textSize, ++line * this.textSize, paint);
					}

					// video?
					if (!participant.isSendingVideo())
					{
						canvas.drawText("no video", this.textSize, ++line * this.textSize, paint);
					}
				}
			}

			return line;
		}
	}

	public static class VideoProducer extends Debugging
	{
		private long timer; // time of the last log
		/**
		 * Shares computeFps with draw, so both reset the same hitsFps window. timer starts at 0,
		 * so the first enabled call logs at once.
		 */
		public void log(Logger log)
		{
			if (isEnabled)
			{
				final long now = System.currentTimeMillis();
				if (now - timer >= 1000L) // log at most once per second
				{
					timer = now;
					final String fps = computeFps();
					log.d(stringSize + " @ " + fps);
				}
			}
		}
	}
}
