package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * VideoProducerCameraView is an Android view displaying the camera preview and forwarding the preview frames
 * of a {@link Call} to its video {@link Sink}.
 */
@Keep
public class VideoProducerCameraView extends TextureView
		implements Camera.PreviewCallback, TextureView.SurfaceTextureListener,
		VideoProducer {

	/**
	 * The Log.
	 */
	private static final Logger log = Logger.VIDEO_PRODUCER;

	/**
	 * The Permissions.
	 */
	private static final Permission[] PERMISSIONS = { Permission.CAMERA, };

	/**
	 * The Who.
	 */
	private String who;

	/**
	 * The Debug.
	 */
	private final Debugging.VideoProducer debug;

	/**
	 * The Parameters.
	 */
	private Call.Parameters parameters = new Call.Parameters();

	/**
	 * The Call.
	 */
	private Call call;

	/**
	 * The Sink
	 */
	private Sink.Video sink;

	/**
	 * The Display.
	 */
	private Display display;

	/**
	 * The Handler Thread.
	 */
	private HandlerThread senderHandlerThread;

	/**
	 * The Handler.
	 */
	private SenderHandler senderHandler;

	/**
	 * The Camera.
	 */
	private Camera camera;

	/**
	 * The Is capturing, when Camera device is Open.
	 */
	private boolean isCapturing;

	/**
	 * The Is started, set by {@link #onStart()} and cleared by {@link #onStop()}.
	 */
	private boolean isStarted;

	/**
	 * The Is paused.
	 */
	private boolean isPaused;

	/**
	 * The Is current surface available.
	 */
	private boolean isSurfaceAvailable;

	/**
	 * The Scale type.
	 */
	private ScaleType scaleType = ScaleType.FIT;

	/**
	 * The Scaling calculation support objects
	 */
	private final Matrix matrix = new Matrix();
	private final RectF src = new RectF(), dst = new RectF();

	/**
	 * The Preview size, combination of camera parameters with local orientation.
	 */
	private Size previewSize;

	/**
	 * The Preview size, raw from camera...
	 */
	private Camera.Size previewSizeRaw;

	/**
	 * The Internal correction.
	 */
	private int internalCorrection;

	/**
	 * The Lock.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * The Camera callback, notified of camera start, stop, pause and resume events.
	 */
	private OnCameraCallback cameraCallback;

	/**
	 * The Constructor.
	 *
	 * @param context the context
	 */
	public VideoProducerCameraView(Context context) {
		super(context);

		debug = new Debugging.VideoProducer();
		init();
	}

	/**
	 * The Constructor.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public VideoProducerCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		debug = new Debugging.VideoProducer();
		init();
	}

	/**
	 * The Constructor.
	 *
	 * @param context  the context
	 * @param attrs    the attrs
	 * @param defStyle the def style
	 */
	public VideoProducerCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		debug = new Debugging.VideoProducer();
		init();
	}

	/**
	 * Initializes the view.
	 */
	private void init() {
		// The layout editor gets no listener, so it never opens the camera.
		if (!isInEditMode()) {
			who = ViewUtils.whoami(this);
			debug.init(this);

			// assign the surface texture listener to our self
			setSurfaceTextureListener(this);
		}
	}

	@Override
	public void onBind(Call call, Sink.Video sink) {
		log.d("onBind()");

		this.call = call;
		this.sink = sink;
		this.parameters = call.parameters();
		debug.onBind(call);
	
		// prepared handler thread
		senderHandlerThread = new HandlerThread("SenderHandlerThread");
		senderHandlerThread.start();
		senderHandler = new SenderHandler(senderHandlerThread.getLooper());
	}
	
	@Override
	public void onStart() {
		log.d("onStart()");

		isStarted = true;
		debug.isStarted = true;
		doStart();
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void onStop() {
		log.d("onStop()");

		// isPaused is cleared too, so a later start does not begin in the paused state.
		isStarted = false;
		isPaused = false;
		debug.isStarted = false;
		doStop();
	}

	@Override
	public void onUnbind() {
		log.d("onUnbind()");

		isStarted = false;
		isPaused = false;
		// The Parameters object shared with the call is dropped, so later setter changes no longer
		// reach it.
		parameters = new Call.Parameters();
		debug.teardown();
		call = null;
		sink = null;
		camera = null;
		previewSize = null;
		previewSizeRaw = null;
		
		// sender handler and flush all messages prepared for send actions
		if (senderHandler != null) {
			senderHandler.removeCallbacksAndMessages(null);
			senderHandler.buffer = null;
			senderHandler = null;
		}

		if (senderHandlerThread != null) {
			senderHandlerThread.quit();
			senderHandlerThread = null;
		}

		postRequestLayout();
	}

	/**
	 * Get scale type.
	 *
	 * @return the scale type
	 */
	public ScaleType getScaleType() {
		return scaleType;
	}

	/**
	 * Sets scale type.
	 *
	 * @param scaleType the scale type
	 */
	public void setScaleType(ScaleType scaleType) {
		if (log.d)
			log.d("setScaleType(%s)", scaleType);

		this.scaleType = scaleType;
		updateScaling();
	}

	/**
	 * Enable or disable the debug view
	 *
	 * @param isEnabled true for enabling debug view, otherwise disabling it
	 */
	public void setDebugEnabled(boolean isEnabled) {
		if (log.d)
			log.d("setDebugEnabled(%b) %s", isEnabled, who);

		debug.isEnabled = isEnabled;
	}

	/**
	 * Checks if the debug view is enabled.
	 *
	 * @return if enabled <code>true</code>, otherwise <code>false</code>
	 */
	public boolean isDebugEnabled() {
		return debug.isEnabled;
	}

	/**
	 * Requests layout and measure updates.
	 */
	private void postRequestLayout() {
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		log.d("onAttachedToWindow()");
		super.onAttachedToWindow();

		display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	@Override
	protected void onDetachedFromWindow() {
		log.d("onDetachedFromWindow()");
		super.onDetachedFromWindow();

		display = null;
	}

	/**
	 * Sets on camera callback.
	 *
	 * @param cameraCallback the camera callback
	 */
	public void setOnCameraCallback(OnCameraCallback cameraCallback) {
		this.cameraCallback = cameraCallback;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		updateScaling();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until a preview size is known, default measuring applies. After that, the view is
		// measured against the oriented preview size.
		if (previewSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			ViewUtils.Dimension dim = ViewUtils.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec, previewSize.width, previewSize.height);
			setMeasuredDimension(dim.width, dim.height);
		}
	}

	private void updateScaling() {
		src.right = getWidth();
		src.bottom = getHeight();
		// Without a preview size, the preview is taken as the view's own size.
		float prewidth = previewSize == null ? src.right : previewSize.width;
		float preheight = previewSize == null ? src.bottom : previewSize.height;
		ViewUtils.applyScalingTo(scaleType, dst, prewidth, preheight, src.right, src.bottom);
		// This maps the full view rect onto the rect chosen for the scale type. The result is
		// applied as the TextureView transform.
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
		setTransform(matrix);
	}

	/**
	 * Part of {@link TextureView.SurfaceTextureListener}; starts the camera once the surface is available
	 * and the producer is started.
	 *
	 * @param surface the surface
	 * @param width   the width
	 * @param height  the height
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (log.d)
			log.d("onSurfaceTextureAvailable(%d, %d)", width, height);

		// The camera cannot start without a surface. A start requested earlier by onStart is
		// carried out here.
		isSurfaceAvailable = true;
		if (isStarted && !isCapturing)
			doStart();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (log.d)
			log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		log.d("onSurfaceTextureDestroyed()");

		// The camera is stopped before the surface goes away. Returning true lets the TextureView
		// release the SurfaceTexture itself.
		isSurfaceAvailable = false;
		if (isStarted && isCapturing)
			doStop();

		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Receives the frames set up with {@link Camera#setPreviewCallbackWithBuffer(Camera.PreviewCallback)} and
	 * hands them to the sender handler.
	 *
	 * @param data   the data
	 * @param camera the camera
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// A local copy is taken because onUnbind may clear the field concurrently. Frames arriving
		// while unbound are dropped and are not returned to the camera.
		SenderHandler handler = senderHandler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(SenderHandler.SEND, data));
	}

	private void doStart() {
		log.d("doStart()");

		if (isStarted && isSurfaceAvailable && !isCapturing) {

			// start capturing video data...
			isCapturing = true;

			// check the required permissions
			Preconditions.enforcePermissions(log, getContext(), Rtcc.class.getSimpleName(), PERMISSIONS);

			// initialize camera logic
			Camera camera;

			try {
				camera = CameraUtils.initCamera(parameters, display);
			} catch (RuntimeException e) {
				camera = null;
				log.e("Unable to init Camera", e);
			}

			// initCamera failures are reduced to null here, so either way nothing is held and the
			// view stays idle.
			if (camera == null) {
				isCapturing = false;
				log.e("Invalid Camera");
				return;
			}

			Camera.Size preview = camera.getParameters().getPreviewSize();

			try {
				camera.setPreviewTexture(getSurfaceTexture());
				camera.addCallbackBuffer(CameraUtils.createYuvBuffer(preview.width, preview.height));
				camera.setPreviewCallbackWithBuffer(this);
				camera.startPreview();
			} catch (Exception e) {
				// in case of exception we release the camera and failed...
				e.printStackTrace();
				// this.camera is not yet assigned on this path, so releasing here is the only
				// release. doStop will not see this camera.
				camera.release();
				isCapturing = false;
				return;
			}

			// The camera is published only after its preview has started, so the other methods see
			// either null or a running camera.
			this.camera = camera;
			this.previewSizeRaw = preview;

			// calculate internal preview correction for camera and display position
			this.internalCorrection = CameraUtils.getInternalPreviewCorrection(parameters.cameraSource(), display);

			// orient the preview size from the camera orientation and the display rotation
			int displayRotation = display.getRotation();
			// Only the parity of the sensor orientation matters. The raw size is kept when sensor
			// and display are both upright or both sideways, and swapped otherwise. For example,
			// 640x480 at orientation 90 on a ROTATION_0 display becomes 480x640.
			int previewAngle = parameters.cameraSource().orientation % 180;
			if (previewAngle == 0 && (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180)
					|| previewAngle == 90 && (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270)) {
				previewSize = new Size(preview.width, preview.height);
			} else {
				previewSize = new Size(preview.height, preview.width);
			}

			// update debugging view
			debug.updateSize(previewSize.width, previewSize.height);

			// start capturing and update the view
			post(new Runnable() {
				@Override
				public void run() {
					// update scaling on ui thread
					updateScaling();

					// request layout to update the stream view
					requestLayout();

					// dispatch onCameraStart event
					if (cameraCallback != null)
						cameraCallback.onCameraStart();
				}
			});
		}
	}

	/**
	 * Do stop.
	 */
	private void doStop() {
		log.d("doStop()");

		// stop capturing video
		if (isCapturing) {

			// clean up handler messages, queue and stuff
			if (senderHandler != null)
				senderHandler.reset();

			if (camera != null) {
				// The field is cleared before the camera is released so the sender thread and the
				// feature setters stop seeing it; the lock waits for a buffer the sender is handing
				// back. The callback is removed before stopPreview so no further frames are delivered.
				Camera cam = camera;
				synchronized (this) {
					camera = null;
				}
				cam.setPreviewCallbackWithBuffer(null);
				cam.stopPreview();
				cam.release();
			}

			isCapturing = false;
			isPaused = false;
			previewSize = null;
			previewSizeRaw = null;
			post(new Runnable() {
				@Override
				public void run() {
					// request layout to clear view
					requestLayout();

					// dispatch onCameraStop event
					if (cameraCallback != null)
						cameraCallback.onCameraStop();
				}
			});
		}
	}

	/**
	 * Try to restart the <code>doStop()</code> and <code>doStart()</code>
	 */
	private void doRestart() {
		log.d("doRestart()");

		doStop();
		doStart();
	}

	/**
	 * Only restarts media capture action, if capture action are already active.
	 */
	private void restartOnlyIfAlreadyStarted() {
		// A restart happens only while a capture is running. Otherwise the new value stays in
		// parameters and is used by the next doStart.
		if (isStarted && isCapturing)
			doRestart();
	}

	/**
	 * Is paused.
	 *
	 * @return the boolean
	 */
	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Pauses the current video preview.
	 */
	public void pause() {
		log.d("pause()");

		// Pausing requires an active capture. The sender keeps feeding the sink with the last
		// frame, so the remote side still receives video.
		if (isCapturing && senderHandler != null && camera != null) {
			isPaused = true;
			camera.stopPreview();

			// keep sending the last frame while paused
			senderHandler.sendEmptyMessage(SenderHandler.SEND_PAUSED);

			if (cameraCallback != null)
				cameraCallback.onCameraPause();
		}
	}

	/**
	 * Resumes the current video preview.
	 */
	public void resume() {
		if (log.d)
			log.d("resume()");

		final Camera camera = this.camera;
		final SenderHandler senderHandler = this.senderHandler;
		// Local copies are used so the checks and the calls act on the same objects. Removing all
		// messages ends the SEND_PAUSED loop before the preview restarts.
		if (isCapturing && senderHandler != null && camera != null) {
			isPaused = false;
			senderHandler.removeCallbacksAndMessages(null);

			try {
				// The preview restarts with the array last held by the sender as its callback
				// buffer.
				camera.addCallbackBuffer(senderHandler.buffer);
				camera.setPreviewCallbackWithBuffer(this);
				camera.startPreview();

				if (cameraCallback != null)
					cameraCallback.onCameraResume();
			} catch (Exception e) {
				// On failure the camera is released and the field cleared, so the feature setters
				// stop seeing it.
				this.camera = null;
				camera.release();
				e.printStackTrace();
				isCapturing = false;
			}

		}
	}

	/**
	 * Sets source.
	 *
	 * @param source the source
	 */
	public void setSource(VideoModule.CameraSource source) {
		log.d("setSource(%s)", source);

		// A new source needs the camera reopened, so an active capture is restarted.
		parameters.cameraSource(source);
		restartOnlyIfAlreadyStarted();
	}

	/**
	 * Gets source.
	 *
	 * @return the source
	 */
	public VideoModule.CameraSource getSource() {
		return parameters.cameraSource();
	}

	/**
	 * Sets profile.
	 *
	 * @param profile the profile
	 */
	public void setProfile(VideoModule.Profile profile) {
		if (log.d)
			log.d("setProfile(%s)", profile);

		// A new profile applies only when the camera is reopened, so an active capture is
		// restarted.
		parameters.videoProfile(profile);
		restartOnlyIfAlreadyStarted();
	}

	/**
	 * Gets profile.
	 *
	 * @return the profile
	 */
	public VideoModule.Profile getProfile() {
		return parameters.videoProfile();
	}

	/**
	 * Sets framerate.
	 *
	 * @param framerate the framerate
	 */
	public void setFramerate(int framerate) {
		if (log.d)
			log.d("setFramerate(%d)", framerate);

		// The value is stored for the next start and also applied to the current camera. The other
		// feature setters below follow the same rule.
		parameters.videoFramerate(framerate);
		CameraUtils.setPreviewFps(camera, framerate);
	}

	/**
	 * Gets framerate.
	 *
	 * @return the framerate
	 */
	public int getFramerate() {
		return parameters.videoFramerate();
	}

	/**
	 * Sets flash enabled.
	 *
	 * @param enabled the enabled
	 */
	public void setFlashEnabled(boolean enabled) {
		if (log.d)
			log.d("setFlashEnabled(%b)", enabled);

		parameters.cameraFlash(enabled);
		CameraUtils.setFlashEnabled(camera, enabled);
	}

	/**
	 * Is flash enabled.
	 *
	 * @return the boolean
	 */
	public boolean isFlashEnabled() {
		return CameraUtils.isFlashEnabled(camera);
	}

	/**
	 * Is flash available.
	 *
	 * @return the boolean
	 */
	public boolean isFlashAvailable() {
		return CameraUtils.isFlashAvailable(camera);
	}

	/**
	 * Sets auto focus enabled.
	 *
	 * @param enabled the enabled
	 */
	public void setAutoFocusEnabled(boolean enabled) {
		if (log.d)
			log.d("setAutoFocusEnabled(%b)", enabled);

		parameters.cameraAutofocus(enabled);
		CameraUtils.setAutoFocusEnabled(camera, enabled);
	}

	/**
	 * Is autofocus enabled.
	 *
	 * @return the boolean
	 */
	public boolean isAutofocusEnabled() {
		return CameraUtils.isAutoFocusEnabled(camera);
	}

	/**
	 * Is autofocus available.
	 *
	 * @return the boolean
	 */
	public boolean isAutofocusAvailable() {
		return CameraUtils.isAutofocusAvailable(camera);
	}

	/**
	 * Sets stabilization enabled.
	 *
	 * @param enabled the enabled
	 */
	public void setStabilizationEnabled(boolean enabled) {
		if (log.d)
			log.d("setStabilizationEnabled(%b)", enabled);

		parameters.cameraStabilization(enabled);
		CameraUtils.setStabilizationEnabled(camera, enabled);
	}

	/**
	 * Is stabilization enabled.
	 *
	 * @return the boolean
	 */
	public boolean isStabilizationEnabled() {
		return CameraUtils.isStabilizationEnabled(camera);
	}

	/**
	 * Is stabilization available.
	 *
	 * @return the boolean
	 */
	public boolean isStabilizationAvailable() {
		return CameraUtils.isStabilizationAvailable(camera);
	}

	/**
	 * Sets color effect.
	 *
	 * @param effect the effect
	 */
	public void setColorEffect(String effect) {
		if (log.d)
			log.d("setEffect(%s)", effect);

		parameters.cameraEffect(effect);
		CameraUtils.setEffect(camera, effect);
	}

	/**
	 * Gets color effect.
	 *
	 * @return the color effect
	 */
	public String getColorEffect() {
		return CameraUtils.getEffect(camera);
	}

	/**
	 * Is color effect available.
	 *
	 * @param effect the effect
	 * @return the boolean
	 */
	public boolean isColorEffectAvailable(String effect) {
		return CameraUtils.isEffectAvailable(camera, effect);
	}

	/**
	 * Sets zoom.
	 *
	 * @param zoom the zoom
	 */
	public void setZoom(float zoom) {
		if (log.d)
			log.d("setZoom(%f)", zoom);

		parameters.cameraZoom(zoom);
		CameraUtils.setZoom(camera, zoom);
	}

	/**
	 * Gets zoom.
	 *
	 * @return the zoom
	 */
	public float getZoom() {
		return CameraUtils.getZoom(camera);
	}

	/**
	 * Is zoom available.
	 *
	 * @return the boolean
	 */
	public boolean isZoomAvailable() {
		return CameraUtils.isZoomAvailable(camera);
	}

	/**
	 * Dump string.
	 *
	 * @return the string
	 */
	public String dump() {
		return CameraUtils.dump(camera);
	}

	/**
	 * Used to manage camera start, stop, pause and resume events.
	 */
	public interface OnCameraCallback {

		/**
		 * On camera start.
		 */
		void onCameraStart();

		/**
		 * On camera stop.
		 */
		void onCameraStop();

		/**
		 * On camera pause.
		 */
		void onCameraPause();

		/**
		 * On camera resume.
		 */
		void onCameraResume();
	}

	/**
	 * Internal data class for size of the Video module preview stream size.
	 */
	private static final class Size {
		/**
		 * This is the preview size already oriented for the display, not the raw camera size.
		 */
		public final int width, height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && (this == obj || (obj instanceof Size && ((Size) obj).width == width && ((Size) obj).height == height));
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}

		@Override
		public int hashCode() {
			// Rotating width by 16 bits keeps swapped sizes apart: 640x480 gives 0x02800000 ^
			// 0x1E0 = 0x028001E0, while 480x640 gives 0x01E00000 ^ 0x280 = 0x01E00280.
			return (width << 16 | width >>> 16) ^ height;
		}
	}

	/**
	 * Message handler implementation for forwarding camera preview frames to video sink in an separate thread.
	 */
	private class SenderHandler extends Handler {

		/**
		 * Message codes.
		 */
		public static final int START = 0x1, STOP = 0x2, PAUSE = 0x3, SEND = 0x4, SEND_PAUSED = 0x5;

		/**
		 * The last frame buffer
		 */
		private byte[] buffer;

		/**
		 * Instantiates a new SenderHandler
		 *
		 * @param looper the looper
		 */
		public SenderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START:
					VideoProducerCameraView.this.doStart();
					break;

				case STOP:
					VideoProducerCameraView.this.doStop();
					break;

				// This message code is accepted and ignored.
				case PAUSE:
					break;

				// The camera gets a single callback buffer in doStart, so every SEND must hand its
				// array back in the finally block, even when the frame is skipped or push throws.
				// Otherwise preview callbacks stop.
				case SEND:
					final Sink.Video sink = VideoProducerCameraView.this.sink;
					final Camera.Size preview = VideoProducerCameraView.this.previewSizeRaw;
					try {
						if (VideoProducerCameraView.this.isStarted && !VideoProducerCameraView.this.isPaused && sink != null && preview != null) {
							buffer = (byte[]) msg.obj;
							debug.hit();
							debug.log(log);
							sink.push(buffer, preview.width, preview.height, internalCorrection);
						}
					} catch (Exception e) {
						log.e(e.getMessage());
					} finally {
						// add buffer to camera recycle, under the lock doStop takes to clear the camera
						synchronized (VideoProducerCameraView.this) {
							Camera cam = VideoProducerCameraView.this.camera;
							if (cam != null)
								cam.addCallbackBuffer((byte[]) msg.obj);
						}
					}
					break;

				case SEND_PAUSED:
					final Sink.Video sinkpause = VideoProducerCameraView.this.sink;
					final Camera.Size previewpause = VideoProducerCameraView.this.previewSizeRaw;
					// While paused, the last pushed frame is resent every 1000 / framerate ms,
					// truncated to a long. At 15 fps that is 66 ms. A framerate of 0 gives a float
					// Infinity, which the cast turns into Long.MAX_VALUE. The loop ends once
					// isPaused or isStarted is cleared, or when resume() or reset() removes the
					// pending message.
					if (VideoProducerCameraView.this.isStarted && VideoProducerCameraView.this.isPaused && buffer != null && sinkpause != null && previewpause != null) {
						try {
							sinkpause.push(buffer, previewpause.width, previewpause.height, internalCorrection);
						} catch (Exception e) {
							log.e(e.getMessage());
						}

						// perform send paused again with delay in 1000 / FRAMERATE;
						sendEmptyMessageDelayed(SEND_PAUSED, (long) ((1000.0f / parameters.videoFramerate())));
					}
					break;

				default:
					super.handleMessage(msg);
					break;
			}
		}

		/**
		 * Reset.
		 */
		public void reset() {
			// This is called from doStop on the calling thread. It drops every queued frame and
			// the paused-resend loop.
			removeCallbacksAndMessages(null);
			senderHandler.buffer = null;
		}
	}
}
