/*
 * A plain View whose content is sent as screenshare while it is started. onStart builds a
 * ScreenshareProducerHandler over this view and the sink kept from onBind and registers the view
 * as its callback, so the handler reports back each send and the captured size. Those reports feed
 * a Debugging.ScreenshareProducer overlay that onDraw paints after the view's own drawing. onStop
 * tears the handler down and needs a prior onStart, since it uses the handler unchecked; onUnbind
 * releases call and sink and resets the overlay.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

/**
 * A {@link View} whose content is sent as screenshare.
 */
@Keep public class ScreenshareProducerView extends View implements ScreenshareProducer, ScreenshareProducerHandler.ScreenshareProducerHandlerCallback
{
	private static final Logger log = Logger.SCREENSHARE_PRODUCER;

	private String who;
	private Call call;
	private Sink.Screenshare sink;

	private boolean isStarted;
	private ScreenshareProducerHandler handler;
	private final Debugging.ScreenshareProducer debug;

	public ScreenshareProducerView(final Context context)
	{
		super(context);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	public ScreenshareProducerView(final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	public ScreenshareProducerView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	private void init()
	{
		if (this.isInEditMode())
		{
			return;
		}

		this.who = ViewUtils.whoami(this);
		// Skipped in edit mode along with the id, so the overlay has no text size or paint set up
		// there.
		this.debug.init(this);
	}

	public void setDebugEnabled(final boolean enabled)
	{
		if (ScreenshareProducerView.log.d) ScreenshareProducerView.log.d("setDebugEnabled(%b) %s", enabled, this.who);
		this.debug.isEnabled = enabled;
		// Redraws at once so the overlay appears or disappears without waiting for a frame.
		this.invalidate();
	}

	public boolean isDebugEnabled()
	{
		return this.debug.isEnabled;
	}

	@Override
	public void onBind(@NonNull final Call call, @NonNull final Sink.Screenshare sink)
	{
		if (ScreenshareProducerView.log.d) ScreenshareProducerView.log.d("onBind() %s", this.who);
		this.call = call;
		this.sink = sink;
		// The overlay needs this call before it draws FPS or size lines.
		this.debug.onBind(call);
	}

	@Override
	public void onStart()
	{
		if (ScreenshareProducerView.log.d) ScreenshareProducerView.log.d("onStart() %s", this.who);
		this.isStarted = true;
		this.debug.isStarted = true;
		// The sink must already be set by onBind, or the handler receives null.
		this.handler = new ScreenshareProducerHandler(this, this.sink);
		this.handler.setCallback(this);
	}

	@Override
	public boolean isStarted()
	{
		return this.isStarted;
	}

	@Override
	public void onStop()
	{
		if (ScreenshareProducerView.log.d) ScreenshareProducerView.log.d("onStop() %s", this.who);
		this.isStarted = false;
		this.debug.isStarted = false;
		// Ends capture; calling onStop twice without onStart in between would dereference a null
		// handler.
		this.handler.teardown();
		this.handler = null;
		this.postInvalidate();
	}

	@Override
	public void onUnbind()
	{
		if (ScreenshareProducerView.log.d) ScreenshareProducerView.log.d("onUnbind() %s", this.who);
		this.sink = null;
		this.call = null;
		// Resets counters and size strings so a later bind starts afresh.
		this.debug.teardown();
		this.postInvalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		// The overlay is drawn last so it stays above the view's content.
		this.debug.draw(canvas);
	}

	@Override
	public void onScreenshareProducerSend()
	{
		this.debug.hit();
		// Counts each sent frame for the overlay FPS; postInvalidate is usable from threads other
		// than the UI thread.
		this.postInvalidate();
	}

	@Override
	public void onScreenshareProducerSize(int width, int height, int widthResized, int heightResized)
	{
		// Both the captured and the resized size are shown, as two lines.
		this.debug.updateSize(width, height, widthResized, heightResized);
	}

	/**
	 * Clears any resized size left from earlier, leaving one size line.
	 */
	@Override
	public void onScreenshareProducerSize(int width, int height)
	{
		// not resizing
		this.debug.updateSize(width, height);
	}
}
