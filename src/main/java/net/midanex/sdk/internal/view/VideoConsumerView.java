package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * Draws the latest frame bitmap into dst, which is scaled by scaleType, and sizes itself to the
 * bitmap's aspect when it has one.
 */
@Keep
public class VideoConsumerView extends View implements VideoConsumer {

    private static final Logger log = Logger.VIDEO_CONSUMER;

    private final Paint bitmapPaint = new Paint();
    private final RectF dst = new RectF();
    private final Debugging.VideoConsumer debug = new Debugging.VideoConsumer();

    private String who;
    private ScaleType scaleType = ScaleType.FIT;
    private boolean isStarted;
    private Call call;
    private Participant participant;
    private Bitmap bitmap;

    public VideoConsumerView(Context context) {
        super(context);
        init();
    }

    public VideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoConsumerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            who = ViewUtils.whoami(this);

            // Anti-aliasing stays off; smoothing of scaled frames is controlled separately by
            // setFilterBitmap.
            bitmapPaint.setAntiAlias(false);

            debug.init(this);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Read the field once: onFrame may replace it between the null check and the size reads.
        final Bitmap b = bitmap;
        // Without a frame, fall back to the default View measuring.
        if (b == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final ViewUtils.Dimension d = ViewUtils.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec, b.getWidth(), b.getHeight());

        setMeasuredDimension(d.width, d.height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // dst depends on the view size, so it must be redone on every resize.
        updateScaling();
    }

    /**
     * Request the view to redo the layout
     * <p/>
     * This is similar to {@link android.view.View#requestLayout()} but can be called from any thread and will
     * not block.
     */
    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    /**
     * One shared runnable, so posting a layout request allocates nothing per frame.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    //
    // API
    //

    /**
     * Get this view's desired {@link net.midanex.sdk.util.ScaleType}
     * <p/>
     * The default is {@link net.midanex.sdk.util.ScaleType#FIT}, See {@link net.midanex.sdk.util.ScaleType} for other options.
     * <p/>
     * <p>Related Methods</p>
     * <ul>
     * <li>{@link #setScaleType(net.midanex.sdk.util.ScaleType)}</li>
     * </ul>
     *
     * @return scaleType the scale type
     */
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Sets this view's {@link net.midanex.sdk.util.ScaleType}
     * <p/>
     * See {@link net.midanex.sdk.util.ScaleType} for available types
     * <p/>
     * <p>Related Methods</p>
     * <ul>
     * <li>{@link #getScaleType()}</li>
     * </ul>
     *
     * @param scaleType the desired scale type to set
     */
    public void setScaleType(final ScaleType scaleType) {
        if (log.d) {
            log.d("setScaleType(%s) %s", scaleType, who);
        }

        this.scaleType = scaleType;

        updateScaling();

        // Uses invalidate(), so call from the UI thread like setDebugEnabled.
        invalidate();
    }

    /**
     * Enable the view's debugging display, this draws some information on the view.
     * <p/>
     * This method must be called from the UI thread
     *
     * @param enabled true to enable debug, false to disable
     */
    public void setDebugEnabled(boolean enabled) {
        if (log.d) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }

        debug.isEnabled = enabled;

        invalidate();
    }

    /**
     * Is the view's debug display enabled?
     * <p/>
     * <p>Related Methods</p>
     * <ul>
     * <li>{@link #setDebugEnabled(boolean)}</li>
     * </ul>
     *
     * @return true if enabled, false if disabled
     */
    public boolean isDebugEnabled() {
        return debug.isEnabled;
    }

    /**
     * Enabled/Disable video bitmap filtering.
     * <p/>
     * Filtering is applied when the bitmap is scaled for display.
     * <p/>
     * <p>Related Methods</p>
     * <ul>
     * <li>{@link #isFilterBitmap()}</li>
     * </ul>
     *
     * @param filter if true, the bitmap will be filtered when scaling
     */
    public void setFilterBitmap(boolean filter) {
        if (log.d) {
            log.d("setFilterBitmap(%b) %s", filter, who);
        }

        bitmapPaint.setFilterBitmap(filter);

        invalidate();
    }

    /**
     * Is video bitmap filtering enabled.
     * <p/>
     * <p>Related Methods</p>
     * <ul>
     * <li>{@link #setFilterBitmap(boolean)}</li>
     * </ul>
     *
     * @return true is filtering enabled, otherwise false
     */
    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    //
    //
    // VideoConsumer
    //
    //

    @Override
    public void onBind(Call call, Participant participant) {
        if (log.d) {
            // With debug logging on, participant must be non-null here.
            log.d("onBind(%d) %s", participant.id(), who);
        }

        this.call = call;
        this.participant = participant;

        debug.onBind(call, participant);

        postInvalidate();
    }

    @Override
    public Participant participant() {
        return participant;
    }

    @Override
    public void onStart() {
        if (log.d) {
            log.d("onStart() %s", who);
        }

        isStarted = true;
        debug.isStarted = true;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d) {
            log.d("onStop() %s", who);
        }

        isStarted = false;
        debug.isStarted = false;

        // Posted so onStop may run off the UI thread; the redraw shows the stopped state in the
        // debug overlay.
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d) {
            log.d("onUnbind() %s", who);
        }

        call = null;
        participant = null;
        // Dropping the bitmap plus the layout request below makes onMeasure fall back to the
        // default size.
        bitmap = null;
        dst.setEmpty();

        debug.teardown();

        postRequestLayout();
        postInvalidate();
    }

    @Override
    public void onFrame(Frame frame) {
        debug.hit();

        final Bitmap previousBitmap = bitmap;

        // frame.bitmap must be non-null, since it is dereferenced at once.
        final Bitmap newBitmap = frame.bitmap;
        final int newWidth = newBitmap.getWidth();
        final int newHeight = newBitmap.getHeight();
        bitmap = newBitmap;

        // Only a size change needs new scaling and a relayout. 640x480 followed by 640x480 only
        // redraws; 640x480 followed by 1280x720 recomputes dst and requests layout.
        if (previousBitmap == null || previousBitmap.getWidth() != newWidth || previousBitmap.getHeight() != newHeight) {
            debug.updateSize(newWidth, newHeight);

            updateScaling();

            // the layout may keep the view's size, so a redraw is asked for too
            postRequestLayout();
            postInvalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Recomputes dst from bitmap and view sizes. With no bitmap, dst keeps its last value, and it
     * is empty after onUnbind.
     */
    private void updateScaling() {
        final Bitmap b = bitmap;
        // dst is locked, as frames arrive off the UI thread while onDraw reads it
        synchronized (dst) {
            if (b != null) {
                ViewUtils.applyScalingTo(scaleType, dst, b.getWidth(), b.getHeight(), getWidth(), getHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Bitmap b = bitmap;
        // A bitmap can be recycled after it was handed over, and drawing a recycled bitmap throws,
        // so it is skipped.
        if (b != null && !b.isRecycled()) {
            synchronized (dst) {
                canvas.drawBitmap(b, null, dst, bitmapPaint);
            }
        }

        debug.draw(canvas);

    }
}
