package net.midanex.sdk.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers the wrappers EventBus.post sends as message 1 on the looper it was built with.
 */
final class EventHandler extends Handler {

    EventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            ((EventWrapper) msg.obj).invoke();
        }
    }
}
