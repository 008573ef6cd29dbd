/*
 * Plays one clip at a time through a single MediaPlayer, which the constructor binds to a given
 * audio session with speech content attributes. playFile and playBundledAudio reset the player,
 * set the source and install listeners that report false on completion and true on error. The
 * blocking prepare then runs on a one-thread executor while the caller waits on a latch, after
 * which the player starts. The started flag and the last callback are shared with resume and stop,
 * which act only after a successful play call.
 */
package com.tordevel;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioPlayer {
    private final ReactApplicationContext reactContext;
    private final BugfenderLogger logger;
    private final MediaPlayer mediaPlayer;
    private final ExecutorService executor;
    /**
     * Set only once start() has been reached and cleared on completion, error or stop; resume and
     * stop do nothing while it is false.
     */
    private boolean started;
    /**
     * The callback from the latest play call; stop reuses it to report false when it ends a clip
     * early.
     */
    private Function1<? super Boolean, Unit> onCompletionOrError;

    public static final Companion Companion = new Companion();
    private static final String TAG = AudioPlayer.class.getSimpleName();

    // Constructor
    public AudioPlayer(ReactApplicationContext reactContext, int audioSessionId) {
        this.reactContext = reactContext;
        this.logger = new BugfenderLogger(TAG);

        this.mediaPlayer = new MediaPlayer();

        // The single worker thread runs each prepare, so overlapping play calls are prepared one
        // after another in submission order.
        this.executor = Executors.newSingleThreadExecutor();

        this.mediaPlayer.setAudioSessionId(audioSessionId);
        this.mediaPlayer.setAudioAttributes(
            new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        );
    }

    // Function to pause the currently playing player
    public final void pause() {
        // Only pauses while the player is playing, so a call when idle, already paused or finished
        // leaves it untouched.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }

    // Function to play an audio file
    public final void playFile(String filename, final Function1<? super Boolean, Unit> onCompletionOrError) throws IOException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array lets the executor lambda hand back an IOException, because locals
        // captured by a lambda must be effectively final.
        final IOException[] failure = new IOException[1];
        this.onCompletionOrError = onCompletionOrError;

        try {
            // reset returns the player to idle, which lets a new data source be set even while a
            // previous clip is playing or paused.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(filename);

            // Listeners are replaced on every play call, so only the newest callback hears about
            // completion; false there means the clip finished normally.
            mediaPlayer.setOnCompletionListener(mp -> {
                onCompletionOrError.invoke(Boolean.FALSE);
                started = false;
            });

            // Reports true to the callback and releases the latch if a wait is still in progress.
            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not also called.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                onCompletionOrError.invoke(Boolean.TRUE);

                if (latch.getCount() > 0L) {
                    latch.countDown();
                }

                started = false;
                BugfenderLogger.errorWithDefaults(
                        logger,
                        "playBundledAudio: error playing audio",
                        null, null, null, 14, null
                );

                return true;
            });

            // prepare blocks, so it runs on the executor while this thread waits on the latch. A
            // failed prepare is handed back and thrown here.
            executor.execute(() -> {
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    failure[0] = e;
                }
                latch.countDown();
            });

            latch.await(); // Wait until prepared or failed
            if (failure[0] != null) {
                throw failure[0];
            }
            mediaPlayer.start();
            started = true;
        } catch(Exception ex) {
            if (latch.getCount() > 0L) {
                latch.countDown();
            }
            throw ex;
        }
    }

    // Function to play bundled audio
    public final void playBundledAudio(String filename, final Function1<? super Boolean, Unit> onCompletionOrError) throws IOException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final IOException[] failure = new IOException[1];
        this.onCompletionOrError = onCompletionOrError;
        AssetFileDescriptor fileDescriptor = null;

        try {
            // Example: filename "ding.mp3" opens asset "audio/ding.mp3". The offset and length
            // then select that asset's bytes within a descriptor that may span a larger file.
            fileDescriptor = reactContext.getResources().getAssets().openFd("audio/" + filename);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());

            mediaPlayer.setOnCompletionListener(mp -> {
                onCompletionOrError.invoke(Boolean.FALSE);
                started = false;
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                onCompletionOrError.invoke(Boolean.TRUE);

                if (latch.getCount() > 0L) {
                    latch.countDown();
                }

                started = false;
                BugfenderLogger.errorWithDefaults(logger, "playBundledAudio: error playing audio", null, null, null, 14, null);
                return true;
            });

            // As in playFile, the caller blocks on the latch until prepare finishes, fails, or the
            // error listener releases it.
            executor.execute(() -> {
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    failure[0] = e;
                }
                latch.countDown();
            });

            latch.await(); // Wait until prepared or failed
            if (failure[0] != null) {
                throw failure[0];
            }
            mediaPlayer.start();
            started = true;
        } catch(Exception ex) {
            if (latch.getCount() > 0L) {
                latch.countDown();
            }
            throw ex;
        } finally {
            // Runs on success and failure alike and closes the asset descriptor whenever openFd
            // returned one.
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        }
    }

    // Function to resume the currently paused player
    public final void resume() {
        // started is cleared on completion, error or stop, so resume does not restart an ended clip.
        if (this.started) {
            this.mediaPlayer.start();
        }
    }

    // Function to set the volume for the media player
    public final void setVolume(float volumeL, float volumeR) {
        // Left and right gains go straight to MediaPlayer, which expects values from 0.0 for
        // silence to 1.0 for full volume.
        this.mediaPlayer.setVolume(volumeL, volumeR);
    }

    // Function to stop the playing or paused clip; its callback gets false, as on completion
    public final void stop() {
        // started is only true after a play call has stored a callback, so the invoke below always
        // has one. The reset returns the player to idle, and resume stays inert until the next
        // play call.
        if (this.started) {
            this.mediaPlayer.getDuration();
            this.mediaPlayer.reset();
            started = false;
            onCompletionOrError.invoke(Boolean.FALSE);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
