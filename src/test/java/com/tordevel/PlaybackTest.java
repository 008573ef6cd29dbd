/*
 * Drives playback through the module, using Robolectric's media player and audio manager shadows.
 * setUp makes every clip last DURATION ms and makes BROKEN fail 1 ms in. It keeps the newest
 * MediaPlayer in player, then builds Host. Tests step the paused main looper with idle to reach
 * clip ends and errors, then read each Result with getNow along with the focus requests. tearDown
 * shuts the engine down, clears the mic property and idles past a clip so nothing carries into the
 * next test.
 */
package com.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** Jobs 6 to 9: playing a file and a bundled clip, pause, resume and stop, and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final int DURATION = 100;
    private static final String CLIP = "/sdcard/page.wav";
    private static final String BROKEN = "/sdcard/broken.wav";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private MediaPlayer player;
    private ShadowAudioManager focus;

    @Before
    public void setUp() {
        // as the device would: every clip plays for DURATION ms, and BROKEN fails 1 ms in
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(DURATION, 0);
            // Compared as a DataSource so that a path matches however it reached the player.
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        // Each new player replaces the last, so player is always the most recently created one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        host = new Host();
        focus = shadowOf(host.module.getAudioManager());
        // Using player straight after Host relies on building the module having created one.
        // EMULATE makes calls in a wrong state act as on a device instead of being silently
        // accepted.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    @After
    public void tearDown() {
        ElloSpeech.INSTANCE.shutdown();
        System.clearProperty("ellospeech.mic");
        idle(DURATION + 1);
    }

    @Test
    public void playAudioPathPausesRecognitionUntilTheClipEnds() throws Exception {
        File mic = folder.newFile("mic.txt");
        System.setProperty("ellospeech.mic", mic.getPath());
        host.setParameters("vm_small", 0.5, 1);
        host.setTargets(List.of("the"), List.of());
        host.module.start();
        // Whatever focus request was last made before playback, which may be none.
        Object initialFocus = focus.getLastAudioFocusRequest();

        Host.Result result = new Host.Result();
        host.module.playAudioPath(CLIP, result);
        assertNotSame(initialFocus, focus.getLastAudioFocusRequest());
        assertTrue(player.isPlaying());
        // Written while the clip plays. The 200 ms sleep gives the engine time to read the word,
        // yet no event may appear while recognition is paused.
        Files.writeString(mic.toPath(), "the 0.01\n");
        Thread.sleep(200);
        assertTrue(host.named("speechEvent").isEmpty());

        // Once the clip ends, the promise resolves true and focus is abandoned. The word written
        // during playback is then heard, and it gives exactly one event.
        idle(DURATION + 1);
        assertEquals(true, result.getNow(null));
        assertNotNull(focus.getLastAbandonedAudioFocusRequest());
        assertEquals(1, host.await("speechEvent", 1).size());
    }

    @Test
    public void aPlayerErrorRejectsThePromise() {
        Host.Result result = new Host.Result();
        host.module.playAudioPath(BROKEN, result);
        // The error scheduled at 1 ms fires within this idle and rejects the promise.
        idle(DURATION + 1);
        assertEquals("Error playing audio", rejection(result).getMessage());
        assertNotNull(focus.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void playBundledAudioPlaysAnAssetAndRejectsAMissingOne() {
        Host.Result result = new Host.Result();
        host.module.playBundledAudio("silence.wav", result);
        assertTrue(player.isPlaying());
        idle(DURATION + 1);
        assertEquals(true, result.getNow(null));

        Host.Result missing = new Host.Result();
        host.module.playBundledAudio("missing.wav", missing);
        // The rejection names the asset path, with bundled clips looked up under audio/.
        assertTrue(rejection(missing).getMessage().contains("audio/missing.wav"));
    }

    @Test(timeout = 5000)
    @Config(shadows = UndecodingMediaPlayer.class)
    public void aClipThatFailsToOpenOrDecodeRejectsThePromise() {
        IOException unnamed = new IOException();
        // setDataSource for CLIP now throws unnamed. assertSame shows that the very same exception
        // object reaches reject.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CLIP), unnamed);
        assertSame(unnamed, rejection(play()));

        Host.Result file = new Host.Result();
        // Here the source opens but prepare fails, so the rejection carries FAILURE's text
        // unchanged. The bundled clip goes the same way.
        host.module.playAudioPath(BROKEN, file);
        assertEquals(UndecodingMediaPlayer.FAILURE, rejection(file).getMessage());
        Host.Result clip = new Host.Result();
        host.module.playBundledAudio("silence.wav", clip);
        assertEquals(UndecodingMediaPlayer.FAILURE, rejection(clip).getMessage());
    }

    @Test
    public void pauseResumeAndStopControlTheClip() {
        Host.Result first = play();
        // A paused clip doesn't advance, so idling past its length leaves the promise unsettled.
        host.module.pauseAudio();
        assertFalse(player.isPlaying());
        idle(DURATION + 1);
        assertFalse(first.isDone());
        Object pausedFocus = focus.getLastAudioFocusRequest();
        host.module.resumeAudio();
        // Resuming makes a new focus request object.
        assertNotSame(pausedFocus, focus.getLastAudioFocusRequest());
        assertTrue(player.isPlaying());

        // Pausing didn't abandon focus; stopping does.
        assertNull(focus.getLastAbandonedAudioFocusRequest());
        host.module.stopAudio();
        assertNotNull(focus.getLastAbandonedAudioFocusRequest());
        // Stop returns the player to IDLE and resolves the pending promise true.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
        assertEquals(true, first.getNow(null));

        Host.Result second = play();
        idle(DURATION + 1);
        assertEquals(true, second.getNow(null));
        host.module.resumeAudio(); // an ended clip is not started again
        assertFalse(player.isPlaying());
    }

    @Test
    public void refusedOrLostFocusPausesPlaybackAndTellsJs() {
        // When focus is refused, playback pauses and one interruptEvent is sent with
        // interruptPause true.
        focus.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play();
        assertEquals(1, host.named("interruptEvent").size());
        assertTrue(host.named("interruptEvent").get(0).data().getBoolean("interruptPause"));

        // A later full loss pauses the player and sends a second interruptEvent.
        host.module.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        assertEquals(2, host.named("interruptEvent").size());
    }

    @Test
    public void focusGainSetsTheStreamsVolumeFractionAndATransientLossHalfOfIt() {
        // With the stream's maximum of 15, a volume of 6 gives 6 / 15 = 0.4 on gain. A transient
        // loss halves that to 0.2.
        host.module.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        host.module.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 1e-6f);
        host.module.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0.2f, shadowOf(player).getRightVolume(), 1e-6f);
    }

    private Host.Result play() {
        Host.Result result = new Host.Result();
        host.module.playAudioPath(CLIP, result);
        return result;
    }

    /**
     * getNow wraps a rejection in a CompletionException, and getCause unwraps it. AssertionError
     * is an Error, not an Exception, so it escapes the catch when the promise wasn't rejected.
     */
    private static Throwable rejection(Host.Result result) {
        try {
            result.getNow(null);
            throw new AssertionError("not rejected");
        } catch (Exception e) {
            return e.getCause();
        }
    }

    /** A device that decodes no clip: prepare fails as it does on a file it can't read. */
    @Implements(MediaPlayer.class)
    public static class UndecodingMediaPlayer extends ShadowMediaPlayer {
        /**
         * The rejection must carry this text unchanged.
         */
        static final String FAILURE = "Prepare failed.: status=0x1";

        @Implementation
        @Override
        protected void prepare() {
            // The type argument RuntimeException lets a checked IOException be thrown from a
            // method that doesn't declare it.
            PlaybackTest.<RuntimeException>raise(new IOException(FAILURE));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown exactly as given.
        throw (T) thrown;
    }

    private static void idle(int millis) {
        // Advances the main looper's clock by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
