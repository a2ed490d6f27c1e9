/*
 * Repeatedly draws an Android view into a reused ARGB bitmap on the main looper and hands each
 * frame to a sink on a dedicated sender thread. The constructor starts the sender thread and posts
 * the first CAPTURE. doCapture draws the view and posts SEND with the bitmap; the sender pushes
 * it, notifies the callback, then posts the next CAPTURE one second later. The bitmap, canvas and
 * teardown flag are shared by both threads. teardown clears queued work on both handlers, then
 * FINISH releases the bitmap and stops the sender thread.
 */
package net.midanex.sdk.internal.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

/**
 * Captures the view on the main looper and pushes frames from a separate sender thread. Each
 * successful send, or a capture of a view not yet laid out, schedules the next capture 1000 ms
 * later, so frames are paced by the sender, not by a fixed timer.
 */
public class ScreenshareProducerHandler extends Handler {

	/**
	 * The size methods fire only when the bitmap is reallocated; the four-argument form gives the
	 * view size followed by the scaled frame size.
	 */
	public static interface ScreenshareProducerHandlerCallback {

		public abstract void onScreenshareProducerSize(int width, int height);

		public abstract void onScreenshareProducerSize(int width, int height, int scaledWidth, int scaledHeight);

		public abstract void onScreenshareProducerSend();

	}

	private class SenderHandler extends Handler {

		public static final int FINISH = 0;
		public static final int SEND   = 1;

		/**
		 * Used both as the gap between a finished send and the next capture and as the retry delay
		 * while the view has zero size.
		 */
		private static final long TIMEOUT = 1000;

		public SenderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FINISH:
					// Runs on the sender thread as the last queued message after teardown, so no
					// later SEND can touch the recycled bitmap.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					if (canvas != null) {
						canvas = null;
					}
					senderHandlerThread.quit();
					view.clear();
					break;
				case SEND:
					if (!isTeardown) {
						final Sink.Screenshare sink = ScreenshareProducerHandler.this.sink;
						final Bitmap           b    = (Bitmap) msg.obj;

						final boolean isBitmapValid = b != null && !b.isRecycled();

						if (isBitmapValid) {
							sink.push(b);

							final ScreenshareProducerHandlerCallback callback = ScreenshareProducerHandler.this.callback;
							if (callback != null) {
								callback.onScreenshareProducerSend();
							}

							// A different bitmap here means doCapture has resized and replaced the
							// shared one, so this old frame is recycled; the current bitmap is
							// kept for reuse.
							if (b != bitmap) {
								b.recycle();
							}
							// Checked again because teardown may have been set while push was
							// running.
							if (!isTeardown) {
								// schedule the next capture on the producer handler
								ScreenshareProducerHandler.this.sendEmptyMessageDelayed(CAPTURE, TIMEOUT);
							}
						}
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}

	}

	private static final Logger log = Logger.SCREEN_SHARE;

	private static final int CAPTURE = 1;

	private final Sink.Screenshare           sink;
	private final WeakReference<View>        view;
	private final HandlerThread              senderHandlerThread;
	private final SenderHandler              senderHandler;
	private       ScreenshareProducerHandlerCallback callback;
	private       Bitmap                     bitmap;
	private       Canvas                     canvas;
	private       boolean                    isTeardown;

	public ScreenshareProducerHandler(View view, Sink.Screenshare sink) {
		super(Looper.getMainLooper());
		this.sink = sink;
		this.view = new WeakReference<View>(view);
		senderHandlerThread = new HandlerThread("ScreenshareSenderHandlerThread");
		senderHandlerThread.start();
		senderHandler = new SenderHandler(senderHandlerThread.getLooper());
		// Capture starts at once on the main looper, so the view must be attached there.
		sendEmptyMessage(CAPTURE);
	}

	public void setCallback(final ScreenshareProducerHandlerCallback callback) {
		this.callback = callback;
	}

	public void teardown() {
		if (!isTeardown) {
			isTeardown = true;

			// Dropping pending CAPTURE and SEND messages first leaves FINISH as the only queued
			// sender work.
			removeCallbacksAndMessages(null);
			senderHandler.removeCallbacksAndMessages(null);

			senderHandler.sendEmptyMessage(SenderHandler.FINISH);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case CAPTURE:
				doCapture();
				break;
			default:
				super.handleMessage(msg);
		}
	}

	private synchronized void doCapture() {
		if (!isTeardown) {
			Bitmap b = bitmap;
			Canvas c = canvas;
			float  scale = 1f;
			int    w;
			int    h;

			final View view = this.view.get();
			if (view != null) {
				final boolean isWebView = view instanceof WebView;

				w = view.getWidth();
				h = view.getHeight();

				// wd is the longer side and hd the shorter one, so the 1920x1080 limit holds in
				// landscape and portrait alike.
				final double wd = 1D * Math.max(w, h);
				final double hd = 1D * Math.min(w, h);

				boolean isScaled = false;
				if (w > 0 && h > 0) {

					// frames larger than 1920x1080 (in either orientation) are scaled down
					if (wd > 1920.0 || hd > 1080.0) {

						isScaled = true;

						// Example: 2560x1440 gives r1 = r2 = 0.75, so 1920x1080. A portrait
						// 1080x2400 gives r1 = 0.8 and r2 = 1.0, so scale = 0.8 and the frame becomes
						// 864x1920.
						final double r1 = 1920.0 / wd;
						final double r2 = 1080.0 / hd;

						scale = (float) Math.min(r1, r2);

						w = (int) (w * scale);
						h = (int) (h * scale);

					}

					if (c == null) {
						c = new Canvas();
					}

					// Reallocation happens only on the first capture or when the scaled size
					// changes, which is the only time size callbacks fire.
					if (b == null || b.getWidth() != w || b.getHeight() != h) {
						if (b != null) {
							b.recycle();
						}

						if (isScaled) {
							if (log.i) {
								log.d("Screenshare exceed allowed size limit! %dx%d is greater than %dx%d", view.getWidth(), view.getHeight(), 1920, 1080);
								log.i("Scaling factor of %f will be applied -> %dx%d", scale, w, h);
							}

							final ScreenshareProducerHandlerCallback callback = this.callback;
							if (callback != null) {
								callback.onScreenshareProducerSize(view.getWidth(), view.getHeight(), w, h);
							}
						} else {
							final ScreenshareProducerHandlerCallback callback = this.callback;
							if (callback != null) {
								callback.onScreenshareProducerSize(w, h);
							}
						}

						b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						b.setHasAlpha(false);
						c.setBitmap(b);
					}

					if (isWebView) {
						c.save();
						// The translation is set before the scale, so it is given in output
						// pixels; multiplying the scroll offset by scale moves the visible WebView
						// region to the origin.
						c.translate(-view.getScrollX() * scale, -view.getScrollY() * scale);
					}

					if (scale < 1) {
						c.save();
						c.scale(scale, scale);
					}

					view.draw(c);

					if (scale < 1) {
						c.restore();
					}

					if (isWebView) {
						c.restore();
					}

					bitmap = b;
					canvas = c;

					// Discards an older frame that has not been sent yet, so the sender only
					// handles the newest one.
					senderHandler.removeMessages(SenderHandler.SEND);

					if (!isTeardown) {
						// Any stray pending CAPTURE is removed, so only the one posted after a
						// send paces the frames.
						removeMessages(CAPTURE);
						senderHandler.sendMessage(senderHandler.obtainMessage(SenderHandler.SEND, bitmap));
					}
				} else {
					// not laid out yet: capture again later
					sendEmptyMessageDelayed(CAPTURE, SenderHandler.TIMEOUT);
				}
			}
		}
	}

}
