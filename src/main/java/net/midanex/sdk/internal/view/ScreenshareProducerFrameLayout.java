/*
 * A FrameLayout whose own rendering, children included, is sent as screenshare. onStart creates a
 * ScreenshareProducerHandler over this layout and the sink stored by onBind, and registers the
 * layout as its callback. The handler reports each sent frame and the captured size back here,
 * which feeds a Debugging.ScreenshareProducer overlay drawn on top of the children. onStop must
 * follow onStart, as it tears down the handler without a null check, and onUnbind drops call and
 * sink and resets the overlay.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

@Keep public class ScreenshareProducerFrameLayout extends FrameLayout implements ScreenshareProducer, ScreenshareProducerHandler.ScreenshareProducerHandlerCallback
{
	private static Logger log = Logger.SCREENSHARE_PRODUCER;

	private String who;
	private Call call;
	private Sink.Screenshare sink;

	private boolean isStarted;
	private ScreenshareProducerHandler handler;
	private final Debugging.ScreenshareProducer debug;

	public ScreenshareProducerFrameLayout(Context context)
	{
		super(context);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	public ScreenshareProducerFrameLayout(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	public ScreenshareProducerFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.debug = new Debugging.ScreenshareProducer();
		this.init();
	}

	private void init()
	{
		if (isInEditMode())
		{
			return;
		}

		this.who = ViewUtils.whoami(this);
		this.debug.init(this);
		// Layouts default to not drawing themselves; this turns their own drawing on.
		this.setWillNotDraw(false);
	}

	public void setDebugEnabled(boolean enabled)
	{
		if (ScreenshareProducerFrameLayout.log.d) ScreenshareProducerFrameLayout.log.d("setDebugEnabled(%b) %s", enabled, who);
		this.debug.isEnabled = enabled;
		this.invalidate();
	}

	public boolean isDebugEnabled()
	{
		return this.debug.isEnabled;
	}

	@Override
	public void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink)
	{
		if (ScreenshareProducerFrameLayout.log.d) ScreenshareProducerFrameLayout.log.d("onBind() %s", who);
		this.call = call;
		this.sink = sink;
		// The overlay shows FPS and size lines only while it has a call and is started.
		this.debug.onBind(call);
	}

	@Override
	public void onStart()
	{
		if (ScreenshareProducerFrameLayout.log.d) ScreenshareProducerFrameLayout.log.d("onStart() %s", who);
		this.isStarted = true;
		this.debug.isStarted = true;
		// Uses the sink stored by onBind, so onBind must come first.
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
		if (ScreenshareProducerFrameLayout.log.d) ScreenshareProducerFrameLayout.log.d("onStop() %s", who);
		this.isStarted = false;
		this.debug.isStarted = false;
		// Releasing the handler ends capture; a second onStop without a new onStart would find it
		// null.
		this.handler.teardown();
		this.handler = null;
		this.postInvalidate();
	}

	@Override
	public void onUnbind()
	{
		if (ScreenshareProducerFrameLayout.log.d) ScreenshareProducerFrameLayout.log.d("onUnbind() %s", who);
		this.sink = null;
		this.call = null;
		// Clears the counters and size strings so a later bind starts its FPS window and size
		// lines afresh.
		this.debug.teardown();
		this.postInvalidate();
	}

	@Override
	protected void dispatchDraw(@NonNull Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Drawn after the children so the overlay text sits above them.
		this.debug.draw(canvas);
	}

	@Override
	public void onScreenshareProducerSend()
	{
		// Each sent frame counts toward the overlay FPS; postInvalidate, unlike invalidate, may be
		// called from outside the UI thread.
		this.debug.hit();
		this.postInvalidate();
	}

	@Override
	public void onScreenshareProducerSize(int width, int height, int widthResized, int heightResized)
	{
		// The overlay then shows the captured size and the resized size as two separate lines.
		this.debug.updateSize(width, height, widthResized, heightResized);
	}

	/**
	 * Clears any resized size left from an earlier report, so a single size line is drawn.
	 */
	@Override
	public void onScreenshareProducerSize(int width, int height)
	{
		// not resizing
		this.debug.updateSize(width, height);
	}
}
