package net.midanex.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

@Keep
public class Frame {

    /**
     * -1 keys the main-speaker frame; FrameCache maps screen id 4096 to this value.
     */
    @Keep
    public static final int MAIN_SPEAKER_PID = -1;
    /**
     * Video-Source-ID of this frame's source
     */
    public final Integer id;

    /**
     * PID of the participant of this frame's id
     */
    public final int pid;

    /**
     * the bitmap for this frame
     */
    @Keep
    public Bitmap bitmap;

    /**
     * CTOR
     *
     * @param id     screen id or pid
     * @param bitmap the bitmap
     */
    public Frame(Integer id, Bitmap bitmap) {
        this.id = id;
        // The Integer id is unboxed here, so a null id throws NullPointerException. pid always
        // equals id.
        this.pid = id;
        this.bitmap = bitmap;
    }

    /**
     * re-size the holding bitmap
     *
     * @param width  the new width
     * @param height the new height
     */
    @SuppressWarnings("UnusedDeclaration")
    public void resizeBitmap(int width, int height) {
        // The old bitmap is recycled first, so anyone still holding that Bitmap must not draw it
        // afterwards.
        bitmap.recycle();
        bitmap = createBitmap(width, height);
    }

    /**
     * factory for a new frame
     *
     * @param id     the id
     * @param width  the width
     * @param height the height
     * @return the newly created frame
     */
    public static Frame create(Integer id, int width, int height) {
        return new Frame(id, createBitmap(width, height));
    }

    /**
     * create the actual ARGB_8888 bitmap without alpha
     *
     * @param width  width of the resulting bitmap
     * @param height height of the resulting bitmap
     * @return the newly created bitmap
     */
    private static Bitmap createBitmap(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This marks every pixel opaque, so the alpha byte of ARGB_8888 is ignored when drawing.
        result.setHasAlpha(false);
        return result;
    }

    @Override
    public String toString() {
        // This reads the bitmap dimensions, so the bitmap must be non-null and not recycled.
        return "Frame{id=" + id
                + ", pid=" + pid
                + ", bitmap=" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight()
                + "}";
    }
}
