/*
 * Opens legacy android.hardware.Camera instances, configures them for video calls, and reads or
 * changes their settings. initCamera finds a camera source from Call.Parameters and opens it. It
 * sets the display orientation, then passes one Camera.Parameters copy through a fixed chain of
 * helpers (preview size, frame rate, picture size, focus, flash, stabilization, effect, zoom) and
 * applies it with a single setParameters call. The public per-setting getters and setters each
 * fetch a fresh Parameters copy through getParameters; setters change it and write it back,
 * printing any failure. The private Parameters helpers accept null and skip options the device
 * does not list as supported.
 */
package net.midanex.sdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.util.Utils;

public final class CameraUtils {

  /**
   * Camera logger; its d flag gates the costlier debug-string building in the find helpers so that
   * work is skipped when debug logging is off.
   */
  private static final Logger log = Logger.CAMERA;

  /**
   * Focus modes tried in this order when autofocus is enabled; the first one the device supports
   * is applied, so continuous-picture wins over continuous-video when both are listed.
   */
  private static final String[] FOCUS_MODE_ON = new String[]{
      Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
      Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO,
      Camera.Parameters.FOCUS_MODE_FIXED};
  /**
   * Order of modes tried when autofocus is disabled: auto first, then fixed.
   */
  private static final String[] FOCUS_MODE_OFF = new String[]{Camera.Parameters.FOCUS_MODE_AUTO,
      Camera.Parameters.FOCUS_MODE_FIXED};

  /**
   * Upper bound on picture width times height, in pixels; findBestPictureSize drops any supported
   * picture size whose area exceeds it.
   */
  private static final int MAX_PICTURE_RESOLUTION_ALLOWED = 1555200;

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private CameraUtils() {
  }

  /**
   * Each check method asks Utils.hasSystemFeature about a device feature constant, without opening
   * a camera.
   */
  public static boolean checkCamera(Context context) {
    return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
  }

  public static boolean checkFront(Context context) {
    return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FRONT);
  }

  public static boolean checkFlash(Context context) {
    return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
  }

  public static boolean checkAutoFocus(Context context) {
    return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_AUTOFOCUS);
  }

  /**
   * Create a Camera instance
   *
   * @param cameraParams - Camera parameters
   * @param display - Current UI display
   * @return an initialized Camera instance or null if no camera source is available.
   * @throws RuntimeException if the camera cannot be opened
   */
  public static Camera initCamera(final Call.Parameters cameraParams, final Display display)
      throws RuntimeException {
    Camera camera = null;
    // When the params name no source, the first available one is chosen and written back into
    // cameraParams, so later reads of cameraSource() see it; with no source at all the method
    // returns null and opens nothing.
    final VideoModule.CameraSource camSource = extractCameraSource(cameraParams);
    if (camSource != null) {
      // Camera.open throws RuntimeException when the camera cannot be connected, and that
      // exception reaches the caller.
      camera = Camera.open(camSource.id);
      // Orientation is set on the camera directly rather than through Parameters, so it stays in
      // effect even if the later setParameters call is rejected.
      setPreviewOrientation(camera, camSource, display);
      // One Parameters copy gathers every change below and is applied once; if reading it fails
      // getParameters returns null, and each helper then does nothing.
      final Camera.Parameters params = getParameters(camera);
      setPreviewProfile(params, cameraParams.videoProfile());
      setPreviewFps(params, cameraParams.videoFramerate());
      // Must run after setPreviewProfile, because the picture size is chosen to match the aspect
      // ratio of the preview size already stored in params.
      setPictureProfile(params);
      setAutoFocusEnabled(params, cameraParams.cameraAutofocus());
      setFlashEnabled(params, cameraParams.cameraFlash());
      setStabilizationEnabled(params, cameraParams.cameraStabilization());
      setEffect(params, cameraParams.cameraEffect());
      setZoom(params, cameraParams.cameraZoom());
      // A rejected combination is ignored, so the camera is still returned open, keeping its
      // earlier parameters.
      try {
        camera.setParameters(params);
      } catch (RuntimeException ignore) {
      }
    }
    return camera;
  }

  private static VideoModule.CameraSource extractCameraSource(
      final Call.Parameters cameraParams) {
    VideoModule.CameraSource camSource = cameraParams.cameraSource();
    if (camSource == null) {
      camSource = VideoModule.CameraSource.getFirstAvailable();
      if (camSource == null) {
        return null;
      } else {
        cameraParams.cameraSource(camSource);
      }
    }
    return camSource;
  }


  /**
   * Creates a byte array to be used as a camera frame buffer
   *
   * @param videoProfileWidth width
   * @param videoProfileHeight height
   * @return a byte array buffer for storing YUV frame
   */
  public static byte[] createYuvBuffer(final int videoProfileWidth, final int videoProfileHeight) {
    // Sizes the buffer as width times height times the bitsPerPixel value that PixelFormat reports
    // for NV21.
    final PixelFormat pixelFormat = new PixelFormat();
    PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
    return new byte[(videoProfileWidth * videoProfileHeight) * pixelFormat.bitsPerPixel];
  }

  public static int getInternalPreviewCorrection(final VideoModule.CameraSource cameraSource,
      final Display display) {
    // Result stays in 0..359 and is 0 when either argument is null; a front camera with
    // orientation 270 on a ROTATION_90 display gives (90 + 270) % 360 = 0, and a back camera with
    // orientation 90 at ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
    int ret = 0;
    if (cameraSource != null && display != null) {
      final int displayRotation = displayRotationToDegree(display.getRotation());
      if (cameraSource.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        ret = (displayRotation + cameraSource.orientation) % 360;
      } else {
        ret = (cameraSource.orientation - displayRotation + 360) % 360;
      }
    }
    return ret;
  }

  /**
   * Get the preview orientation based on the display rotation
   *
   * @param cameraSource - CameraSource
   * @param display - Current UI display
   * @return preview orientation
   */
  private static int getDisplayPreviewCorrection(final VideoModule.CameraSource cameraSource,
      final Display display) {
    // The back-camera formula matches getInternalPreviewCorrection, but the front-camera sum is
    // negated for the mirrored front preview; a front camera with orientation 270 at ROTATION_0
    // gives (360 - 270) % 360 = 90.
    int ret = 0;
    final int displayRotation = displayRotationToDegree(display.getRotation());
    if (cameraSource.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      ret = (360 - (displayRotation + cameraSource.orientation) % 360) % 360;
    } else {
      ret = (cameraSource.orientation - displayRotation + 360) % 360;
    }
    return ret;
  }

  /**
   * Maps Surface.ROTATION_* constants to degrees; any other value is treated as 0.
   */
  private static int displayRotationToDegree(int displayRotation) {
    final int degrees;
    switch (displayRotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      default:
        degrees = 0;
    }
    return degrees;
  }

  /**
   * Set the preview orientation based on correction value
   *
   * @param camera - Camera to set parameters
   * @param camSource - Src like front and back
   * @param display - Current UI display
   */
  private static void setPreviewOrientation(final Camera camera,
      final VideoModule.CameraSource camSource,
      Display display) {
    if (camera != null) {
      // Camera.setDisplayOrientation accepts only 0, 90, 180 or 270, and both correction formulas
      // stay in that set for orientations that are multiples of 90.
      final int correction = getDisplayPreviewCorrection(camSource, display);
      camera.setDisplayOrientation(correction);
    }
  }

  /**
   * Extract the preview size
   *
   * @param params - Camera parameters
   * @param profile - Preview profile
   */
  private static void setPreviewProfile(final Camera.Parameters params,
      final VideoModule.Profile profile) {
    log.d("setPreviewProfile(%s: [%d,%d])", profile.name(), profile.high,
        profile.low);
    // profile.high is passed as the requested width and profile.low as the requested height.
    if (params != null) {
      final List<Camera.Size> supported = params.getSupportedPreviewSizes();
      final Camera.Size size = findBestPreviewSize(profile.high, profile.low, supported);
      if (size != null) {
        params.setPreviewSize(size.width, size.height);
      } else {
        // if no best size is found, fall back to the default video profile
        params.setPreviewSize(Call.Parameters.DEFAULT_VIDEO_PROFILE.high,
            Call.Parameters.DEFAULT_VIDEO_PROFILE.low);
      }
      // Reads back the size actually stored, which setPictureProfile later uses for its aspect
      // ratio.
      final Camera.Size previewSize = params.getPreviewSize();
      log.d("setPreviewProfile() -> %dx%d", previewSize.width, previewSize.height);
    }
  }

  //sets a photo profile that matches the aspect ratio of the preview size
  private static void setPictureProfile(final Camera.Parameters params) {
    if (params != null) {
      // Relies on setPreviewProfile having already chosen the preview size; that size's aspect
      // ratio drives the picture size choice.
      final Camera.Size previewSize = params.getPreviewSize();
      log.d("setPictureProfile([%d,%d])", previewSize.width, previewSize.height);
      final List<Camera.Size> supported = params.getSupportedPictureSizes();
      final Camera.Size size = findBestPictureSize(previewSize, supported);
      if (size != null) {
        params.setPictureSize(size.width, size.height);
      } else {
        // if no best size is found, fall back to the default video profile
        params.setPictureSize(Call.Parameters.DEFAULT_VIDEO_PROFILE.high,
            Call.Parameters.DEFAULT_VIDEO_PROFILE.low);
      }
      final Camera.Size pictureSize = params.getPictureSize();
      log.d("setPictureProfile() -> %dx%d %f", pictureSize.width,
          pictureSize.height, (float) pictureSize.width / pictureSize.height);
    }
  }

  /**
   * Get the best preview size for the requested dimensions.
   *
   * @return - a valid size or null of none found
   */
  private static Camera.Size findBestPreviewSize(final int width, final int height,
      final List<Camera.Size> supported) {
    Camera.Size ret = null;
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (final Camera.Size size : supported) {
        sb.append(size.width).append('x').append(size.height).append(' ');
      }
      log.d("findBestPreviewSize(%d, %d, [%s])", width, height, sb.toString());
    }
    // A size matching both requested dimensions, in either orientation, is returned at once, so
    // 720x1280 satisfies a 1280x720 request; otherwise any size sharing only the width or only the
    // height becomes a candidate.
    HashSet<Camera.Size> candidates = new HashSet<Camera.Size>();
    for (int i = 0; i < supported.size(); i += 1) {
      final Camera.Size next = supported.get(i);
      if ((width == next.width && height == next.height) || (width == next.height
          && height == next.width)) {
        return next;
      } else if (next.width == width || next.height == height) {
        candidates.add(next);
      }
    }
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (final Camera.Size size : candidates) {
        sb.append(size.width).append('x').append(size.height).append(' ');
      }
      log.d("findBestPreviewSize() -> candidates: [%s]", sb.toString());
    }
    if (ret == null && !candidates.isEmpty()) {
      // pick the candidate closest in area
      final int area = width * height;
      int minAreaDifference = Integer.MAX_VALUE;
      for (final Camera.Size size : candidates) {
        final int areaDifference = Math.abs(area - (size.width * size.height));
        if (areaDifference < minAreaDifference) {
          minAreaDifference = areaDifference;
          ret = size;
        }
      }
    }
    log.d("findBestPreviewSize() -> " + ((ret != null) ? ret.width + "x" + ret.height : null));
    return ret;
  }

  /**
   * Get the best picture size for the aspect ratio of the preview size.
   *
   * @return - a valid size or null of none found
   */
  private static Camera.Size findBestPictureSize(final Camera.Size previewSize,
      final List<Camera.Size> supported) {
    Camera.Size ret = null;
    // Aspect is compared with exact float equality, so only sizes whose width/height quotient
    // rounds to the same float qualify; 1600x900 and 1280x720 both give 16/9.
    final float aspect = (float) previewSize.width / previewSize.height;
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (final Camera.Size size : supported) {
        sb.append(size.width).append('x').append(size.height);
        sb.append('@').append(String.format(Locale.US, "%.2f", (float) size.width / size.height))
            .append(' ');
      }
      log.d("findBestPictureSize(%d:%d@%f, [%s])", previewSize.width,
          previewSize.height, aspect, sb.toString());
    }
    HashSet<Camera.Size> candidates = new HashSet<Camera.Size>();
    for (int i = 0; i < supported.size(); i += 1) {
      final Camera.Size next = supported.get(i);
      final float nextAspect = (float) next.width / next.height;
      final int nextArea = next.width * next.height;
      // Both conditions must hold: the same aspect ratio and an area within
      // MAX_PICTURE_RESOLUTION_ALLOWED.
      if (aspect == nextAspect && nextArea <= MAX_PICTURE_RESOLUTION_ALLOWED) {
        candidates.add(next);
      }
    }
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (final Camera.Size size : candidates) {
        sb.append(size.width).append('x').append(size.height).append(' ');
      }
      log.d("findBestPictureSize() -> candidates: [%s]", sb.toString());
    }
    // Keeps the largest area among candidates; for a 1280x720 preview with 1920x1080 (2073600,
    // over the cap), 1600x900 (1440000) and 1280x720 supported, 1600x900 is chosen; no candidate
    // gives null and the caller falls back.
    for (final Camera.Size size : candidates) {
      final int area = size.width * size.height;
      if (ret == null || area > (ret.width * ret.height)) {
        ret = size;
      }
    }
    log.d(
        "findBestPictureSize() -> " + ((ret != null) ? ret.width + "x" + ret.height : null));
    return ret;
  }

  private static void setPreviewFps(final Camera.Parameters params, final int desiredFps) {
    log.d("setPreviewFps(%d)", desiredFps);
    if (params != null) {
      final List<int[]> supported = params.getSupportedPreviewFpsRange();
      final int[] fps = findBestPreviewFps(desiredFps, supported);
      // When no range fits, the camera's previous fps range is left unchanged.
      if (fps != null) {
        params.setPreviewFpsRange(fps[0], fps[1]);
      }
      final int[] fpsSet = new int[2];
      params.getPreviewFpsRange(fpsSet);
      log.d("setPreviewFps() -> %d:%d", fpsSet[0], fpsSet[1]);
    }
  }

  private static int[] findBestPreviewFps(final int desiredFps, final List<int[]> supported) {
    // Camera fps ranges are expressed as frames per second times 1000, so a desired 30 becomes
    // 30000.
    final int min = desiredFps * 1000;
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (int[] range : supported) {
        sb.append(range[0]).append('-').append(range[1]).append(' ');
      }
      log.d("findBestPreviewFps(%d, %s)", min, sb.toString());
    }
    HashSet<int[]> candidates = new HashSet<int[]>();
    int[] ret = null;
    for (int i = 0; i < supported.size(); i += 1) {
      final int[] next = supported.get(i);
      // An exact [min, min] range is returned at once; other ranges qualify only if they start at
      // min and go higher, and ranges with any other lower bound are ignored.
      if (next[0] == min && next[1] == min) {
        return next;
      } else if (next[0] == min && next[1] > min) {
        candidates.add(next);
      }
    }
    if (log.d) {
      final StringBuilder sb = new StringBuilder();
      for (final int[] fps : candidates) {
        sb.append(fps[0]).append('x').append(fps[1]).append(' ');
      }
      log.d("findBestPreviewFps() -> candidates: [%s]", sb.toString());
    }
    if (ret == null && !candidates.isEmpty()) {
      // pick the candidate with the lowest max fps
      int minMaxFps = Integer.MAX_VALUE;
      // Keeps the candidate with the lowest upper bound; for a desired 30 with [30000, 60000] and
      // [30000, 45000], [30000, 45000] is chosen.
      for (final int[] next : candidates) {
        if (next[1] < minMaxFps) {
          minMaxFps = next[1];
          ret = next;
        }
      }
    }
    log.d("findBestPreviewFps() -> " + ((ret != null) ? ret[0] + ":" + ret[1] : null));
    return ret;
  }

  public static boolean isFlashAvailable(final Camera camera) {
    // Public queries read a fresh Parameters copy and report false, null or 0 when the camera or
    // its parameters are unavailable.
    return camera != null && isFlashAvailable(getParameters(camera));
  }

  private static boolean isFlashAvailable(final Camera.Parameters params) {
    boolean ret = false;
    if (params != null) {
      final List<String> flashModes = params.getSupportedFlashModes();
      // Flash counts as available only when torch mode is listed, since enabling flash here means
      // torch; a null mode list is treated as empty.
      ret = nonNullList(flashModes).contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    return ret;
  }

  public static boolean isAutofocusAvailable(final Camera camera) {
    return camera != null && isAutofocusAvailable(getParameters(camera));
  }

  private static boolean isAutofocusAvailable(final Camera.Parameters params) {
    boolean ret = false;
    if (params != null) {
      final List<String> autofocusModes = params.getSupportedFocusModes();
      // Autofocus availability is judged by continuous-video mode alone, not by the other modes in
      // FOCUS_MODE_ON.
      ret = nonNullList(autofocusModes).contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }
    return ret;
  }

  public static boolean isFocusModeAvailable(final Camera camera, final String focusMode) {
    return camera != null && isFocusModeAvailable(getParameters(camera), focusMode);
  }

  private static boolean isFocusModeAvailable(final Camera.Parameters params,
      final String focusMode) {
    boolean ret = false;
    if (params != null) {
      final List<String> supported = params.getSupportedFocusModes();
      ret = nonNullList(supported).contains(focusMode);
    }
    return ret;
  }

  public static boolean isEffectAvailable(final Camera camera, final String effect) {
    return camera != null && isEffectAvailable(getParameters(camera), effect);
  }

  private static boolean isEffectAvailable(final Camera.Parameters params, final String effect) {
    boolean ret = false;
    if (params != null) {
      final List<String> effects = params.getSupportedColorEffects();
      ret = nonNullList(effects).contains(effect);
    }
    return ret;
  }

  public static boolean isZoomAvailable(final Camera camera) {
    return camera != null && isZoomAvailable(getParameters(camera));
  }

  private static boolean isZoomAvailable(final Camera.Parameters params) {
    return (params != null) && params.isZoomSupported();
  }

  public static boolean isStabilizationAvailable(final Camera camera) {
    return camera != null && isStabilizationAvailable(getParameters(camera));
  }

  private static boolean isStabilizationAvailable(final Camera.Parameters params) {
    // The video stabilization API exists from ICE_CREAM_SANDWICH_MR1 on; on older releases this
    // returns false before params is touched.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (params
        != null) && params.isVideoStabilizationSupported();
  }

  public static boolean isFlashEnabled(final Camera camera) {
    return (camera != null) && isFlashEnabled(getParameters(camera));
  }

  private static boolean isFlashEnabled(final Camera.Parameters params) {
    return (params != null) && Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
  }

  public static boolean isAutoFocusEnabled(final Camera camera) {
    return (camera != null) && isAutoFocusEnabled(getParameters(camera));
  }

  public static boolean isStabilizationEnabled(final Camera camera) {
    return (camera != null) && isStabilizationEnabled(getParameters(camera));
  }

  private static boolean isAutoFocusEnabled(final Camera.Parameters params) {
    // True only when the current mode is continuous-video; continuous-picture, auto and fixed all
    // report false.
    return (params != null) && Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(
        params.getFocusMode());
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private static boolean isStabilizationEnabled(final Camera.Parameters params) {
    // isStabilizationAvailable checks the API level before getVideoStabilization is called.
    return (params != null) && isStabilizationAvailable(params) && params.getVideoStabilization();
  }

  public static String getEffect(final Camera camera) {
    return (camera == null) ? null : getEffect(getParameters(camera));
  }

  private static String getEffect(final Camera.Parameters params) {
    return (params != null) ? params.getColorEffect() : null;
  }

  public static float getZoom(final Camera camera) {
    return (camera == null) ? 0 : getZoom(getParameters(camera));
  }

  private static float getZoom(final Camera.Parameters params) {
    float ret = 0;
    if (params != null) {
      final int maxZoom = params.getMaxZoom();
      final float zoom = params.getZoom();
      // Returns zoom as a fraction of maxZoom, so 15 of 30 gives 0.5; a maxZoom of 0 yields 0 and
      // avoids division by zero.
      ret = (maxZoom == 0) ? 0 : zoom / maxZoom;
    }
    return ret;
  }

  public static void setPreviewFps(final Camera camera, final int desiredFps) {
    if (camera != null) {
      // Each public setter reads a fresh copy, changes one setting and writes it back; a rejected
      // write is printed and dropped, so the camera keeps its old setting.
      final Camera.Parameters params = getParameters(camera);
      setPreviewFps(params, desiredFps);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setFlashEnabled(final Camera camera, final boolean enable) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setFlashEnabled(params, enable);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setAutoFocusEnabled(final Camera camera, final boolean enable) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setAutoFocusEnabled(params, enable);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setFocusMode(final Camera camera, final String focusMode) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setFocusMode(params, focusMode);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setStabilizationEnabled(final Camera camera, final boolean enable) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setStabilizationEnabled(params, enable);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setEffect(final Camera camera, final String effect) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setEffect(params, effect);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void setZoom(final Camera camera, final float zoom) {
    if (camera != null) {
      final Camera.Parameters params = getParameters(camera);
      setZoom(params, zoom);
      try {
        camera.setParameters(params);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private static void setFlashEnabled(final Camera.Parameters params, final boolean enable) {
    if (isFlashAvailable(params)) {
      // Enabling switches to torch mode, which keeps the light on continuously; disabling switches
      // the flash off.
      params.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }
  }

  private static void setAutoFocusEnabled(final Camera.Parameters params, final boolean enable) {
    // Picks the preference list; the chosen mode is the first entry the device supports.
    setFocusMode(params, enable ? FOCUS_MODE_ON : FOCUS_MODE_OFF);
  }

  private static void setFocusMode(final Camera.Parameters params,
      final String[] focusModePreferences) {
    if (params != null) {
      final List<String> supported = nonNullList(params.getSupportedFocusModes());
      if (log.d) {
        log.d("supported focus modes: " +
            Arrays.toString(supported.toArray()) +
            " " + params.getFocusMode());
        log.d("setFocusMode() -> " + Arrays.toString(focusModePreferences));
      }
      // The first supported mode in list order wins; if none is supported, the current focus mode
      // is left as it is.
      for (final String mode : focusModePreferences) {
        if (supported.contains(mode)) {
          params.setFocusMode(mode);
          log.d("setFocusMode() <- " + mode);
          return;
        }
      }
      log.d("setFocusMode() <- failed");
    }
  }

  private static void setFocusMode(final Camera.Parameters params, final String focusMode) {
    // Applies the single mode only if the device lists it as supported, otherwise logs and leaves
    // the mode unchanged.
    if (isFocusModeAvailable(params, focusMode)) {
      params.setFocusMode(focusMode);
      log.d("setFocusMode() -> " + focusMode);
    } else {
      log.d("setFocusMode() -> " + focusMode + " not available");
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private static void setStabilizationEnabled(final Camera.Parameters params,
      final boolean enable) {
    // Same API-level and support guard as isStabilizationAvailable, so the call is skipped on
    // older releases or unsupported devices.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (params != null)
        && params.isVideoStabilizationSupported()) {
      params.setVideoStabilization(enable);
    }
  }

  private static void setEffect(final Camera.Parameters params, final String effect) {
    // Effects the device does not list are ignored without error.
    if (isEffectAvailable(params, effect)) {
      params.setColorEffect(effect);
    }
  }

  private static void setZoom(final Camera.Parameters params, final float zoom) {
    if (isZoomAvailable(params)) {
      // Scales the fraction to a zoom step and truncates it: 0.5 with max 30 gives 15, and 0.33
      // gives 9.
      params.setZoom((int) ((params.getMaxZoom()) * zoom));
    }
  }

  private static Camera.Parameters getParameters(final Camera camera) {
    // Returns null instead of throwing when the camera refuses to report parameters, so every
    // caller depends on a null check.
    Camera.Parameters ret = null;
    if (camera != null) {
      try {
        ret = camera.getParameters();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  public static String dump(final Camera camera) {
    final Camera.Parameters params = getParameters(camera);
    // flatten joins key=value pairs with semicolons; replacing them with newlines puts one setting
    // per line, and the result is null when parameters cannot be read.
    return (params == null) ? null : params.flatten().replace(";", "\n");
  }

  private static List<String> nonNullList(final List<String> list) {
    // Turns a null supported-mode list into an empty one so contains() can always be called.
    return (list == null) ? Collections.<String>emptyList() : list;
  }

}
