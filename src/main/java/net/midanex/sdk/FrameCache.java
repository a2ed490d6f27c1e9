package net.midanex.sdk;

import android.support.annotation.Keep;
import android.util.LruCache;

import net.midanex.sdk.util.Logger;

/**
 * sizeOf is not overridden, so LruCache counts entries: the size passed in is a frame count, not
 * bytes.
 */
@Keep
public class FrameCache extends LruCache<Integer, Frame> {

    /**
     * log id
     */
    private static final Logger log = Logger.CACHE;

    /**
     * the pid or screen id of the last added frame
     */
    private Integer lastKey;

    /**
     * CTOR
     *
     * @param size the number of elements this cache can hold
     */
    public FrameCache(int size) {
        super(size);
    }

    /**
     * aquire a frame from the cache
     *
     * @param key    the screen id or pid of the frame
     * @param width  the width of the required frame
     * @param height the height of the required frame
     * @return the acquired frame (which may have just been created)
     */
    @Keep
    public synchronized Frame acquire(int key, int width, int height) {
        Frame result;
        // map screen id 4096 to pid MAIN_SPEAKER_PID
        if (key == 4096)
            key = Frame.MAIN_SPEAKER_PID;
        // The mapped key is stored, so lastFrame() finds a 4096 frame under -1.
        lastKey = key;

        result = get(lastKey);
        if (result == null) {
            result = Frame.create(lastKey, width, height);
            log.d(result + " created");
            // put may evict the least recently used frame, whose bitmap entryRemoved then
            // recycles.
            put(lastKey, result);
        } else if (result.bitmap.getWidth() != width || result.bitmap.getHeight() != height) {
            // The same Frame object stays cached; only its bitmap is replaced, and the old one is
            // recycled.
            result.resizeBitmap(width, height);
            log.d(result + " resized");
        }
        return result;
    }

    @Override
    protected void entryRemoved(boolean evicted, Integer key, Frame oldValue, Frame newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        if (newValue != null) {
            if (log.d)
                log.d("%s replaced by %s", String.valueOf(oldValue), String.valueOf(newValue));
        } else {
            if (log.d)
                log.d("%s removed", String.valueOf(oldValue));
        }
        // This runs for evictions, explicit removals and replacements alike. Every frame leaving
        // the cache has its bitmap recycled.
        oldValue.bitmap.recycle();
    }

    /**
     * Recycles and empties all cached bitmaps in teardown and resets the
     * key for {@link #lastKey}.
     */
    synchronized void teardown() {
        log.d("teardown()");
        // evictAll calls entryRemoved for each entry, so every cached bitmap is recycled here.
        evictAll();
        lastKey = null;
        log.d(dump());
    }

    /**
     * @return String dump of cache's size
     */
    private synchronized String dump() {
        return this.toString() + " size: " + this.size();
    }

    /**
     * @return the last frame set or {@code null}
     */
    public synchronized Frame lastFrame() {
        // This returns null if the last frame has since been evicted or removed. get also marks
        // that entry most recently used.
        return lastKey != null ? get(lastKey) : null;
    }
}
