/*
 * Manages screen sharing for one call: start and stop send control commands to the call's native
 * interface, while native callbacks report the actual sending and receiving state through
 * updateSendingStatus and updateReceivingStatus. Those callbacks flip the two AtomicBoolean flags,
 * start or stop the weakly held producer or consumer, drive the frame fetcher, and post a
 * ScreenshareEvent. Pointer positions travel both ways, out through sendPointer and in through
 * handlePointer to a PointerReceiver. After teardown the listeners are unbound and most commands
 * and callbacks are ignored.
 */
package net.midanex.sdk;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

public class ScreenshareModule {

  private static final Logger log = Logger.SCREEN_SHARE;
  private final Rtcc rtcc;
  private final Call call;
  private final Native nativeInterface;
  private final FrameFetcher frameFetcher;
  private final AtomicBoolean isSending = new AtomicBoolean(false);
  private final AtomicBoolean isReceiving = new AtomicBoolean(false);
  private boolean isTeardown;

  /**
   * Listeners are held weakly, so the caller must keep its own reference; once collected,
   * callbacks skip it and the getters return null.
   */
  private WeakReference<ScreenshareProducer> producerReference = new WeakReference<>(null);
  private WeakReference<ScreenshareConsumer> consumerReference = new WeakReference<>(null);
  private WeakReference<PointerReceiver> pointerReceiverReference = new WeakReference<>(null);

  ScreenshareModule(Rtcc rtcc, Call call, Native nativeInterface, FrameFetcher frameFetcher) {
    this.rtcc = rtcc;
    this.call = call;
    this.nativeInterface = nativeInterface;
    this.frameFetcher = frameFetcher;
  }

  synchronized void updateSendingStatus(boolean running) {
    // compareAndSet(!running, running) succeeds only on a real change: with isSending false, a
    // call with true flips it and fires onStart plus one event, and a second true fails the swap
    // and does nothing.
    if (!isTeardown && isSending.compareAndSet(!running, running)) {
      final ScreenshareProducer producer = producerReference.get();
      if (producer != null) {
        if (running) {
          producer.onStart();
        } else {
          producer.onStop();
        }
      }
      rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
    }
  }

  synchronized void updateReceivingStatus(boolean running) {
    if (!isTeardown && isReceiving.compareAndSet(!running, running)) {
      if (running) {
        // The frame fetcher follows the receiving state whether or not a consumer is bound.
        frameFetcher.startShare();
      } else {
        frameFetcher.stopShare();
      }
      final ScreenshareConsumer consumer = consumerReference.get();
      if (consumer != null) {
        if (running) {
          consumer.onStart();
        } else {
          consumer.onStop();
          call.frameFetcher.screenshareFrameCache.teardown();
        }
      }
      rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
    }
  }

  public void start() {
    log.d("start()");
    if (ensureNotTeardown()
        && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
      // These checks only log; the STARTSHARE command is sent in every case once the status checks
      // pass.
      if (isReceiving.get()) {
        log.i("Call must not be [receiving] screenshare");
      }
      if (isSending.get()) {
        log.i("Call is already [sending] screenshare");
      }
      call.nativeInterface.control(Call.Control.STARTSHARE, call.id);
    }
  }

  public void stop() {
    log.d("stop()");
    if (ensureNotTeardown()
        && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
      if (!isSending.get()) {
        log.i("Call must be [sending] screenshare");
      }
      call.nativeInterface.control(Call.Control.STOPSHARE, call.id);
    }
  }

  public boolean isReceiving() {
    return isReceiving.get();
  }

  public boolean isSending() {
    return isSending.get();
  }

  public synchronized void producer(ScreenshareProducer producer) {
    if (log.d) {
      log.d("producer(%s)", String.valueOf(producer));
    }
    // Rebinding the same instance does nothing. Otherwise the old producer is stopped if started
    // and unbound first, and passing null just releases it. The lock keeps a status update from
    // running between the isSending check and the new reference.
    if (ensureNotTeardown() && producerReference.get() != producer) {
      teardownProducer();
      if (producer != null) {
        // A new producer gets the call's share sink and, if sending is already under way, onStart
        // right away so it matches the current state.
        producer.onBind(call, call.screenshareSink);
        if (isSending.get()) {
          producer.onStart();
        }
        producerReference = new WeakReference<>(producer);
      }
    }
  }

  public ScreenshareProducer producer() {
    return producerReference.get();
  }

  public void releaseProducer() {
    log.d("releaseProducer()");
    teardownProducer();
  }

  public synchronized void consumer(ScreenshareConsumer consumer) {
    if (log.d) {
      log.d("consumer(%s)", String.valueOf(consumer));
    }
    if (ensureNotTeardown() && consumerReference.get() != consumer) {
      teardownConsumer();
      if (consumer != null) {
        consumer.onBind(call);
        // A consumer bound mid-share is started and handed the cached last frame, if any, instead
        // of waiting for the next one.
        if (isReceiving.get()) {
          consumer.onStart();
          final Frame frame = call.frameFetcher.screenshareFrameCache.lastFrame();
          if (frame != null) {
            consumer.onFrame(frame);
          }
        }
        consumerReference = new WeakReference<>(consumer);
      }
    }
  }

  public ScreenshareConsumer consumer() {
    return consumerReference.get();
  }

  public void releaseConsumer() {
    log.d("releaseConsumer()");
    teardownConsumer();
  }

  public void pointerReceiver(PointerReceiver receiver) {
    log.d("pointerReceiver(%s)", String.valueOf(receiver));
    // Unlike producer and consumer, this setter is not blocked by teardown and makes no bind or
    // unbind calls.
    pointerReceiverReference = new WeakReference<>(receiver);
  }

  public PointerReceiver pointerReceiver() {
    return pointerReceiverReference.get();
  }

  public void releasePointerReceiver() {
    log.d("releasePointerReceiver()");
    pointerReceiverReference.clear();
  }

  void handlePointer(float x, float y, int flag) {
    // Pointer events are dropped after teardown or when no receiver is set or it has been
    // collected.
    if (!isTeardown) {
      final PointerReceiver pointerReceiver = pointerReceiverReference.get();
      if (pointerReceiver != null) {
        pointerReceiver.onPointer(x, y, flag);
      }
    }
  }

  public void sendPointer(float x, float y, int flag) {
    if (log.d) {
      log.d("sendPointer(x=%f, y=%f, flag=%d)", x, y, flag);
    }
    // Out-of-range values are logged as errors and not sent rather than thrown, and only the first
    // failing check is reported. For example x = -1 passes as absent, while x = 1.5 or flag = 16
    // is rejected.
    if (ensureNotTeardown()
        && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)) {
      // -1 marks a coordinate as absent
      if (x != -1.0F && (x > 1 || x < 0)) {
        log.e("[x] must be in the range [-1 | 0 -> 1] but was " + x);
      } else if (y != -1.0F && (y > 1 || y < 0)) {
        log.e("[y] must be in the range [-1 | 0 -> 1] but was " + y);
      } else if (flag > 15 || flag < 0) {
        log.e("[flag] must be in the range [0 -> 15] but was " + flag);
      } else {
        nativeInterface.sendPointer(x, y, flag);
      }
    }
  }

  private boolean ensureNotTeardown() {
    if (isTeardown) {
      log.i("ScreenshareModule must not be [teardown]");
      return false;
    }
    return true;
  }

  void teardown() {
    // The flag is set before the listeners are unbound, so later setter calls and commands are
    // refused and cannot bind new ones.
    isTeardown = true;
    teardownConsumer();
    teardownProducer();
  }

  /**
   * Stops the consumer only if it reports being started, then unbinds it and drops the reference;
   * nothing happens when none is bound or it has been collected.
   */
  private void teardownConsumer() {
    final ScreenshareConsumer consumer = consumerReference.get();
    if (consumer != null) {
      if (consumer.isStarted()) {
        consumer.onStop();
      }
      consumer.onUnbind();
      consumerReference.clear();
    }
  }

  /**
   * Same sequence for the producer: onStop if started, onUnbind, then clear.
   */
  private void teardownProducer() {
    final ScreenshareProducer producer = producerReference.get();
    if (producer != null) {
      if (producer.isStarted()) {
        producer.onStop();
      }
      producer.onUnbind();
      producerReference.clear();
    }
  }

  public interface PointerReceiver {

    void onPointer(float x, float y, int flag);
  }

  /**
   * JNI is the default implementation, passing pointer data to Jni unchanged.
   */
  interface Native {

    Native JNI = new Native() {
      @Override
      public void sendPointer(float x, float y, int flag) {
        Jni.nSendSharePointer(x, y, flag);
      }
    };

    void sendPointer(float x, float y, int flag);
  }
}
