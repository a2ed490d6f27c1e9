package net.midanex.sdk.util;

import android.content.res.Resources;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

@SuppressWarnings("unused")
public class ViewUtils {
    
    public static class Dimension {
        public final int width;
        public final int height;
        
        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
    
    /**
     * width and height give the content's natural size, and their ratio is kept where the spec
     * allows. Both must be non-zero for that ratio to mean anything.
     */
    public static Dimension getMeasuredDimension(int widthMeasureSpec, int heightMeasureSpec, float width, float height) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);
        
        Dimension dimension;
        
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // use exact dimensions
            dimension = new Dimension(wSize, hSize);
        } else if (wMode == MeasureSpec.EXACTLY) {
            // use exact width, adjust height
            int h = Math.round(wSize * height / width);
            // Clamping here can break the aspect ratio. For content 640x480 at an exact width of
            // 300, h becomes 225, and an AT_MOST height of 200 cuts it to 200.
            if (hMode == MeasureSpec.AT_MOST) {
                h = Math.min(hSize, h);
            }
            dimension = new Dimension(wSize, h);
            
        } else if (hMode == MeasureSpec.EXACTLY) {
            // use exact height, adjust width
            int w = Math.round(hSize * width / height);
            if (wMode == MeasureSpec.AT_MOST) {
                w = Math.min(wSize, w);
            }
            dimension = new Dimension(w, hSize);
            
        } else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            // try to fit maximum available space
            float factorW = wSize / width;
            float factorH = hSize / height;
            float factor = Math.min(factorW, factorH);
            int w = Math.round(width * factor);
            int h = Math.round(height * factor);
            dimension = new Dimension(w, h);
            
        } else {
            // don't know anything, use suggested dimensions
            dimension = new Dimension((int) width, (int) height);
        }
        return dimension;
    }
    
    /**
     * Apply the specified scaling to source content and store the result, represented as a rectangle in the
     * {@code target} parameter. Note that the {@code target} rectangle may extend beyond the bounds of the
     * {@code containerWidth / containerHeight} in the case of cropping.
     *
     * @param scaleType
     * @param target        The resulting scaled content in the target view.
     * @param contentWidth
     * @param contentHeight
     * @param containerWidth
     * @param containerHeight
     */
    public static void applyScalingTo(ScaleType scaleType,
                                      RectF target,
                                      final float contentWidth,
                                      final float contentHeight,
                                      final float containerWidth,
                                      final float containerHeight) {
        // With any zero size there is no scale to compute, so the target becomes empty.
        if (contentWidth == 0 || contentHeight == 0 || containerWidth == 0 || containerHeight == 0) {
            target.setEmpty();
            return;
        }
        
        switch (scaleType) {
        case FIT:
        case CROP: {
            
            float factorW = containerWidth / contentWidth;
            float factorH = containerHeight / contentHeight;
            // FIT uses the smaller factor, so all content shows with bands. CROP uses the larger
            // one and overflows. For 640x480 in 300x300, FIT gives left 0, top 38, right 300,
            // bottom 263, and CROP gives left -50, right 350.
            float factor = scaleType == ScaleType.FIT ? Math.min(factorW, factorH) : Math.max(factorW, factorH);
            
            float croppedWidth = contentWidth * factor;
            float croppedHeight = contentHeight * factor;
            
            // The target is centered in the container view.
            // The left may be negative which indicates the left
            // boundary is outside the container view bounds.
            target.left = Math.round((containerWidth - croppedWidth) * 0.5);
            target.top = Math.round((containerHeight - croppedHeight) * 0.5);
            target.right = Math.round((containerWidth + croppedWidth) * 0.5);
            target.bottom = Math.round((containerHeight + croppedHeight) * 0.5);
        }
        break;
        case FILL: {
            // FILL stretches to the container and ignores the aspect ratio.
            target.left = 0;
            target.top = 0;
            target.right = containerWidth;
            target.bottom = containerHeight;
        }
        break;
        }
    }
    
    /**
     * Find the normalized x/y (range 0 to 1) of a point in view coordinates.
     *
     * @param outPoint
     * @param containerTouchX
     * @param containerTouchY
     * @param target
     */
    public static void remapLocalCoordinates(float[] outPoint, float containerTouchX, float containerTouchY, RectF target) {
        if (outPoint == null || outPoint.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        
        float width = target.width();
        float height = target.height();
        
        // (-1, -1) marks an empty target, since valid results are never negative.
        if (width == 0 || height == 0) {
            outPoint[0] = outPoint[1] = -1f;
        } else {
            // the position of the touch point in local target coordinates
            float targetX = containerTouchX - target.left;
            float targetY = containerTouchY - target.top;
            // Touches outside the target, such as in FIT bands, clamp to its nearest edge. With
            // target left -50 and width 400, a touch at x 150 maps to 0.5.
            outPoint[0] = Math.max(0f, Math.min(1f, targetX / width));
            outPoint[1] = Math.max(0f, Math.min(1f, targetY / height));
        }
    }
    
    /**
     * Find the point in view coordinates of a normalized x,y (range 0 to 1).
     *
     * @param outPoint
     * @param x
     * @param y
     * @param target
     */
    public static void remapRemoteCoordinates(float[] outPoint, float x, float y, RectF target) {
        if (outPoint == null || outPoint.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        
        // This is the inverse of remapLocalCoordinates, without clamping. With a CROP target the
        // point may fall outside the container.
        outPoint[0] = target.left + target.width() * x;
        outPoint[1] = target.top + target.height() * y;
    }
    
    public static void remapRemoteCoordinates(float[] outPoint, float x, float y, int width, int height) {
        if (outPoint == null || outPoint.length < 2) {
            throw new IllegalArgumentException("coordinates must be an array of two floats");
        }
        
        // Maps over a full view whose origin is (0, 0).
        outPoint[0] = width * x;
        outPoint[1] = height * y;
    }
    
    public static String whoami(View v) {
        int id = v.getId();
        String name = v.getClass().getName() + "@" + Integer.toHexString(v.hashCode());
        if (id != View.NO_ID) {
            Resources r = v.getResources();
            try {
                String pkgname;
                // the top byte of a resource id identifies its package
                switch (id & 0xff000000) {
                // Short labels for app and framework ids, which skip the package-name lookup.
                case 0x7f000000:
                    pkgname = "app";
                    break;
                case 0x01000000:
                    pkgname = "android";
                    break;
                default:
                    pkgname = r.getResourcePackageName(id);
                    break;
                }
                String typename = r.getResourceTypeName(id);
                String entryname = r.getResourceEntryName(id);
                name = pkgname + ":" + typename + "/" + entryname;
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return name;
    }
    
    /**
     * Pass the full getAction() value to see the pointer index. A masked action always shows index
     * 0.
     */
    public static String motionEventActionToString(int action) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            return "ACTION_DOWN";
        case MotionEvent.ACTION_UP:
            return "ACTION_UP";
        case MotionEvent.ACTION_CANCEL:
            return "ACTION_CANCEL";
        case MotionEvent.ACTION_OUTSIDE:
            return "ACTION_OUTSIDE";
        case MotionEvent.ACTION_MOVE:
            return "ACTION_MOVE";
        case MotionEvent.ACTION_HOVER_ENTER:
            return "ACTION_HOVER_ENTER";
        case MotionEvent.ACTION_HOVER_EXIT:
            return "ACTION_HOVER_EXIT";
        case MotionEvent.ACTION_HOVER_MOVE:
            return "ACTION_HOVER_MOVE";
        case MotionEvent.ACTION_SCROLL:
            return "ACTION_SCROLL";
        }
        // Pointer actions carry the pointer index in their upper bits, so they miss the first
        // switch and are decoded here.
        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            return "ACTION_POINTER_DOWN(" + index + ")";
        case MotionEvent.ACTION_POINTER_UP:
            return "ACTION_POINTER_UP(" + index + ")";
        default:
            return Integer.toString(action);
        }
    }
    
    public static String measureSpecModeToString(int mode) {
        switch (mode) {
        case MeasureSpec.AT_MOST:
            return "AT_MOST";
        case MeasureSpec.EXACTLY:
            return "EXACTLY";
        case MeasureSpec.UNSPECIFIED:
            return "UNSPECIFIED";
        default:
            return Integer.toString(mode);
        }
    }
}
