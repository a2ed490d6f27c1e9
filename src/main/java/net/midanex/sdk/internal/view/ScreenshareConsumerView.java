package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.ScreenshareConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * A {@link View} that displays the received screenshare frames.
 */
@Keep public class ScreenshareConsumerView extends View implements ScreenshareConsumer
{
	private static final Logger log = Logger.SCREENSHARE_CONSUMER;

	private final Paint bitmapPaint = new Paint();
	private final RectF dst = new RectF(); // destination rectangle of the bitmap

	private boolean isStarted;
	private Bitmap bitmap;
	private Call call;
	private ScaleType scaleType = ScaleType.FIT;
	private final Debugging.ScreenshareConsumer debug;
	private String who;

	public ScreenshareConsumerView(final Context context)
	{
		super(context);
		this.debug = new Debugging.ScreenshareConsumer();
		this.init();
	}

	public ScreenshareConsumerView(final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
		this.debug = new Debugging.ScreenshareConsumer();
		this.init();
	}

	public ScreenshareConsumerView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.debug = new Debugging.ScreenshareConsumer();
		this.init();
	}

	/**
	 * In the layout editor nothing is set up, so who stays null and debug keeps a zero text size.
	 */
	private void init()
	{
		if (this.isInEditMode())
		{
			return;
		}

		this.who = ViewUtils.whoami(this);
		// Pixels are drawn without smoothing unless setFilterBitmap enables filtering.
		this.bitmapPaint.setAntiAlias(false);
		this.debug.init(this);
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// only set custom dimensions once we have received a frame
		final Bitmap bitmap = this.bitmap;
		if (bitmap == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Sizes the view from the frame's dimensions within the measure specs.
		final ViewUtils.Dimension dimension = ViewUtils.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
		this.setMeasuredDimension(dimension.width, dimension.height); // this method must be called by onMeasure() to store the measured width and measured height
	}

	@Override protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		this.updateScaling();
	}

	/**
	 * One shared instance, so repeated posts do not allocate.
	 */
	private final java.lang.Runnable requestLayoutRunnable = new java.lang.Runnable()
	{
		@Override public void run()
		{
			// call this method when something has changed which has invalidated the layout of this view.
			// this will schedule a layout pass of the view tree. this should not be called while the view hierarchy is currently in a layout pass.
			ScreenshareConsumerView.this.requestLayout();
		}
	};

	/**
	 * Posts a layout request to the UI thread.
	 */
	private void postRequestLayout()
	{
		// Posting runs requestLayout later on the UI thread rather than directly from the caller
		// or during a layout pass.
		this.post(this.requestLayoutRunnable);
	}

	public ScaleType getScaleType()
	{
		return this.scaleType;
	}

	public void setScaleType(final ScaleType type)
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("setScaleType(%s) %s", type, this.who);
		this.scaleType = type;
		this.updateScaling();
		this.invalidate();
	}

	public void setDebugEnabled(final boolean enabled)
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("setDebugEnabled(%b) %s", enabled, this.who);
		this.debug.isEnabled = enabled;
		this.invalidate();
	}

	public boolean isDebugEnabled()
	{
		return this.debug.isEnabled;
	}

	public void setFilterBitmap(final boolean isFilterable)
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("setFilterBitmap(%b) %s", isFilterable, this.who);
		this.bitmapPaint.setFilterBitmap(isFilterable);
		this.invalidate();
	}

	public boolean isFilterBitmap()
	{
		return this.bitmapPaint.isFilterBitmap();
	}

	@Override
	public void onBind(@NonNull final Call call)
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("onBind() %s", this.who);
		this.call = call;
		this.debug.onBind(call);
		// postInvalidate may be called from any thread, unlike the invalidate used by the setters.
		this.postInvalidate();
	}

	@Override
	public void onStart()
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("onStart() %s", this.who);
		// No redraw here; the next frame triggers one.
		this.isStarted = true;
		this.debug.isStarted = true;
	}

	@Override
	public boolean isStarted()
	{
		return this.isStarted;
	}

	@Override
	public void onStop()
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("onStop() %s", this.who);
		this.isStarted = false;
		this.debug.isStarted = false;
		this.postInvalidate();
	}

	@Override
	public void onUnbind()
	{
		if (ScreenshareConsumerView.log.d) ScreenshareConsumerView.log.d("onUnbind() %s", this.who);
		this.call = null;
		// Without a bitmap, onMeasure falls back to the default size, so a layout is requested as
		// well as a redraw.
		this.bitmap = null;
		this.dst.setEmpty();
		this.debug.teardown();
		this.postRequestLayout();
		this.postInvalidate();
	}

	@Override
	public void onFrame(final Frame frame)
	{
		this.debug.hit(); // count each received frame
		final Bitmap oldBitmap = this.bitmap;
		final Bitmap newBitmap = frame.bitmap;
		final int oldWidth = oldBitmap != null ? oldBitmap.getWidth() : -1; // -1 to pass comparison test below
		final int oldHeight = oldBitmap != null ? oldBitmap.getHeight() : -1;
		final int newWidth = newBitmap.getWidth();
		final int newHeight = newBitmap.getHeight();
		// Stored before updateScaling, which reads this.bitmap.
		this.bitmap = newBitmap;

		// a new or resized frame requires new scaling, a new layout and a redraw, as the layout
		// may keep the view's size
		if (oldBitmap == null || (oldWidth != newWidth || oldHeight != newHeight))
		{
			this.debug.updateSize(newWidth, newHeight);
			// dst depends on both the frame size and the view size, so it is recomputed here and
			// in onSizeChanged.
			this.updateScaling();
			this.postRequestLayout();
			this.postInvalidate();
		}
		else
		{
			// same size: only redraw
			this.postInvalidate();
		}
	}

	/**
	 * Updates the destination rectangle from the frame size, the view size and the scale type.
	 */
	private void updateScaling()
	{
		final Bitmap bitmap = this.bitmap;
		// dst is locked, as frames arrive off the UI thread while onDraw reads it
		synchronized (this.dst)
		{
			if (bitmap != null) ViewUtils.applyScalingTo(this.scaleType, this.dst, bitmap.getWidth(), bitmap.getHeight(), this.getWidth(), this.getHeight());
		}
	}

	@Override protected void onDraw(final Canvas canvas)
	{
		// skip a missing or recycled bitmap
		final Bitmap bitmap = this.bitmap;
		if (bitmap != null && !bitmap.isRecycled())
		{
			// dst stays empty until scaling has run, so nothing shows before then.
			synchronized (this.dst)
			{
				canvas.drawBitmap(bitmap, null, this.dst, this.bitmapPaint);
			}
		}
		// Drawn after the bitmap so the overlay sits on top; it is drawn even without a frame.
		this.debug.draw(canvas);
	}
}
