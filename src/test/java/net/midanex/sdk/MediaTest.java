/*
 * Checks the media of active calls: audio start, mute and routing against the engine's text dump,
 * camera and screenshare frames reaching consumer views, and call statistics and quality. Engine
 * state is read through engineDump, and waitUntil polls because the effects arrive on other
 * threads. show attaches views to a Robolectric activity so they can be laid out and measured. A
 * consumer view's measured size then serves as proof that a frame of a given size reached it.
 */
package net.midanex.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.internal.view.ScreenshareConsumerView;
import net.midanex.sdk.internal.view.ScreenshareProducerView;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import static com.zalvaza.niva.AppTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio, video, screenshare and stats of an active call. */
public class MediaTest extends SdkTest {

    /**
     * Reads the bytes between the buffer's position and limit and decodes them as ASCII, so
     * callers can search the dump with contains.
     */
    private String engineDump() {
        final ByteBuffer dump = rtcc.stats().dump();
        final byte[] bytes = new byte[dump.remaining()];
        dump.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** Shows the views in an activity, as the app's layouts do. */
    private void show(View... views) {
        // setupActivity takes the activity through creation, so the added views get a window and
        // can be measured.
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final LinearLayout layout = new LinearLayout(activity);
        for (View view : views) {
            layout.addView(view);
        }
        activity.setContentView(layout);
    }

    @Test
    public void audioStartsOnTheEngineAndIsMutedAndRouted() throws Exception {
        final Call call = activeCall("doctor", new Call.Parameters());
        // Waits until the engine dump reports audio as started.
        waitUntil(() -> engineDump().contains("audio=started 16000/320"));

        // another app takes the audio focus for a while: both sides are muted, then restored
        // (the unmute, queued behind the start, is seen once the focus has been requested)
        call.audio().muteRecorder(false);
        // Waiting for the first AudioEvent makes sure focus has been requested before its listener
        // is taken from the shadow AudioManager.
        waitUntil(() -> events(AudioEvent.class).size() == 1);
        final AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(rtcc.context().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss adds two AudioEvents, for three in all, and the dump then shows both
        // sides muted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitUntil(() -> events(AudioEvent.class).size() == 3);
        assertTrue(engineDump().contains("muted=1/1"));
        // Regaining focus adds two more events, for five, and the dump shows both sides unmuted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil(() -> events(AudioEvent.class).size() == 5);
        assertTrue(engineDump().contains("muted=0/0"));

        call.audio().muteRecorder(true);
        call.audio().mutePlayer(true);
        // The two explicit mutes bring the count to seven.
        waitUntil(() -> events(AudioEvent.class).size() == 7);
        assertTrue(last(AudioEvent.class).isRecorderMuted() && last(AudioEvent.class).isPlayerMuted());
        assertTrue(engineDump().contains("muted=1/1"));

        call.audio().route(AudioModule.AudioRoute.HEADSET);
        // The route event is read at once, without waiting.
        assertEquals(AudioModule.AudioRoute.HEADSET, last(AudioRouteEvent.class).route());

        call.hangup();
        waitUntil(() -> engineDump().contains("audio=stopped"));
    }

    @Test
    public void cameraFramesReachTheConsumerViewAtTheEngineProfile() throws Exception {
        // The shadow camera gets a front camera at index 0 with orientation 270, and the same
        // values build the call's CameraSource.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        final VideoProducerCameraView producer = new VideoProducerCameraView(app);
        final VideoConsumerView consumer = new VideoConsumerView(app);
        show(producer, consumer);

        final Call call = activeCall("doctor", new Call.Parameters()
                .cameraSource(new VideoModule.CameraSource(0, info.facing, info.orientation)));
        // Here the engine's profile is VGA, and video is both sent and received.
        assertEquals(VideoModule.Profile.VGA, last(VideoProfileEvent.class).profile());
        assertTrue(last(VideoEvent.class).isSending() && last(VideoEvent.class).isReceiving());

        // as the app binds them when the call is active
        call.participant().videoConsumer(consumer);
        call.video().producer(producer);
        assertTrue(consumer.isStarted() && producer.isStarted());
        // the TextureView's surface needs a GPU, so it is handed over here; then a preview frame
        producer.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        producer.onPreviewFrame(new byte[1280 * 720 * 3 / 2], null);

        // Polls until the consumer has a frame size. Measure specs of 0 are UNSPECIFIED, so the
        // view reports its natural size.
        waitUntil(() -> {
            consumer.measure(0, 0);
            return consumer.getMeasuredWidth() > 0;
        });
        final Call.Stats stats = call.stats();
        // The consumer is sized to the outgoing width and height that the call stats report.
        assertEquals(stats.videoWidthOut, consumer.getMeasuredWidth());
        assertEquals(stats.videoHeightOut, consumer.getMeasuredHeight());

        call.hangup();
        // Hangup stops both views that were bound to the call.
        assertFalse(consumer.isStarted());
        assertFalse(producer.isStarted());
    }

    @Test
    public void screenshareGoesFromTheProducerViewToTheConsumerViewWithThePointer() throws Exception {
        final Call call = activeCall("doctor", new Call.Parameters());
        final ScreenshareConsumerView consumer = new ScreenshareConsumerView(app);
        final ScreenshareProducerView producer = new ScreenshareProducerView(app);
        // The producer has a fixed layout size of 80x60, and the consumer is expected to take that
        // size from the shared frames.
        producer.setLayoutParams(new LinearLayout.LayoutParams(80, 60));
        final float[] pointer = new float[3];
        final ScreenshareModule.PointerReceiver receiver = (x, y, flag) -> {
            pointer[0] = x;
            pointer[1] = y;
            pointer[2] = flag;
        };
        call.screenshare().consumer(consumer);
        call.screenshare().producer(producer);
        call.screenshare().pointerReceiver(receiver);

        call.screenshare().start();
        assertTrue(last(ScreenshareEvent.class).isSending() && last(ScreenshareEvent.class).isReceiving());
        // the share started before the views were laid out: the capture is tried again later
        show(producer, consumer);
        // Advancing the main looper by one second runs the delayed capture retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> {
            consumer.measure(0, 0);
            return consumer.getMeasuredWidth() == 80;
        });
        assertEquals(60, consumer.getMeasuredHeight());

        call.screenshare().sendPointer(0.5f, 0.25f, 1);
        // The pointer sent on this call reaches the registered receiver with the same x, y and
        // flag.
        assertArrayEquals(new float[]{0.5f, 0.25f, 1}, pointer, 0f);
        assertSame(receiver, call.screenshare().pointerReceiver());

        call.screenshare().stop();
        assertFalse(last(ScreenshareEvent.class).isSending());
        // Stopping the share stops both views.
        assertFalse(consumer.isStarted() || producer.isStarted());
    }

    @Test
    public void aNewScreenshareFrameSizeIsDrawnInAViewOfFixedSize() throws Exception {
        final ScreenshareConsumerView consumer = new ScreenshareConsumerView(app);
        consumer.setLayoutParams(new LinearLayout.LayoutParams(40, 30));
        show(consumer);
        // the first frame, then a frame of another size
        for (int width : new int[]{64, 32}) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(consumer).clearWasInvalidated();
            consumer.onFrame(Frame.create(0, width, 48));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(consumer).wasInvalidated());
        }
    }

    @Test
    public void statsAndQualityComeFromWhatWasSent() throws Exception {
        final Call call = activeCall("doctor", new Call.Parameters());
        final Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        final AtomicBoolean pushed = new AtomicBoolean();
        // The push runs on another thread and is joined, so pushed holds its result before it is
        // checked.
        final Thread sender = new Thread(() -> pushed.set(call.videoSink.push(frame)));
        sender.start();
        sender.join();
        assertTrue(pushed.get());
        // The pushed frame comes back as incoming video, so the test waits until its width shows
        // in the stats.
        waitUntil(() -> call.stats().videoWidthIn == 64);

        final Call.Stats stats = call.stats();
        assertEquals(64, stats.videoWidthOut);
        assertEquals(48, stats.videoHeightOut);
        assertEquals(48, stats.videoHeightIn);
        assertTrue(stats.videoRateOut > 0 && stats.videoIpThroughputOut > 0);
        assertEquals(0, stats.videoPacketLossIn);
        final Call.QualityIndicator quality = call.qualityIndicator();
        // With no loss, both local and remote quality read 5.
        assertEquals(5, quality.local);
        assertEquals(5, quality.remote);
        assertFalse(rtcc.stats().dumpHistory().entries().isEmpty());
        assertTrue(engineDump().contains("videoSent=1 "));
        assertTrue(rtcc.stats().networkLatency() >= 0);
        // The platform name begins with the JVM's os.name property.
        assertTrue(rtcc.stats().realTimePlatformName().startsWith(System.getProperty("os.name")));
    }
}
