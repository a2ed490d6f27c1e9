package net.midanex.sdk.util;

/**
 * How a frame is laid into a view (see {@link ViewUtils#applyScalingTo}).
 */
public enum ScaleType {
    /** the whole frame, aspect kept, centred with bands */
    FIT,
    /** the whole view, aspect kept, centred with the overflow cut off */
    CROP,
    /** stretched to the view */
    FILL
}
