/*
 * A WebView that serves as a screenshare producer and can draw a debug overlay over its page.
 * onBind stores the call and sink, and onStart builds a new ScreenshareProducerHandler over this
 * view and that sink, with this view as its callback. The handler reports sends and sizes through
 * the callback methods, which update the overlay that onDraw paints. onStop calls teardown on the
 * handler from onStart, so it needs a prior onStart.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.webkit.WebView;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.internal.util.ScreenshareProducerHandler;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ViewUtils;

@Keep
public class ScreenshareProducerWebView extends WebView implements ScreenshareProducer, ScreenshareProducerHandler.ScreenshareProducerHandlerCallback {
    private static final Logger log = Logger.SCREENSHARE_PRODUCER;

    private final Debugging.ScreenshareProducer debug = new Debugging.ScreenshareProducer();

    private String who;
    private boolean isStarted;
    private Call call;
    private Sink.Screenshare sink;
    private ScreenshareProducerHandler handler;

    public ScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public ScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * In the layout editor preview, init is skipped, so who stays null and the debug overlay is
     * never set up.
     */
    private void init() {
        if (!isInEditMode()) {
            who = ViewUtils.whoami(this);

            debug.init(this);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }

        debug.isEnabled = enabled;

        // invalidate must run on the UI thread; it redraws so the overlay shows or hides at once.
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled;
    }

    //
    //
    // ScreenshareProducer
    //
    //

    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d) {
            log.d("onBind() %s", who);
        }

        this.call = call;
        this.sink = sink;

        debug.onBind(call);
    }

    @Override
    public void onStart() {
        if (log.d) {
            log.d("onStart() %s", who);
        }

        isStarted = true;
        debug.isStarted = true;

        // A new handler is made on each start, and it takes the sink stored by onBind.
        handler = new ScreenshareProducerHandler(this, sink);
        handler.setCallback(this);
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

        handler.teardown();
        handler = null;

        //
        // view
        //

        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d) {
            log.d("onUnbind() %s", who);
        }

        this.sink = null;
        this.call = null;

        debug.teardown();

        // postInvalidate may be called from any thread, so the overlay refreshes whichever thread
        // calls onUnbind.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The page is drawn first, so the debug overlay paints on top of it.
        super.onDraw(canvas);

        debug.draw(canvas);
    }

    //
    //
    // ScreenshareProducerHandlerCallback
    //
    //

    @Override
    public void onScreenshareProducerSend() {
        // Each send adds a hit to the overlay, and a redraw is queued from whatever thread calls
        // this.
        debug.hit();
        postInvalidate();
    }

    @Override
    public void onScreenshareProducerSize(int sourceWidth, int sourceHeight, int scaledWidth, int scaledHeight) {
        // A size change only updates the overlay's numbers; the next redraw shows them.
        debug.updateSize(sourceWidth, sourceHeight, scaledWidth, scaledHeight);
    }

    @Override
    public void onScreenshareProducerSize(int sourceWidth, int sourceHeight) {
        debug.updateSize(sourceWidth, sourceHeight);
    }

}
