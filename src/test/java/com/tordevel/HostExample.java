/*
 * Runs as a JUnit test that prints a full session rather than asserting. It reads system
 * properties, writing a mic file of its own when none is named: one line per target word. It
 * counts that file's non-blank lines to know how many speechEvents to wait for. Every clip is set
 * to last CLIP_MILLIS, and frames are stepped by hand. It then sets parameters and targets, runs
 * recognition, plays a file and a bundled clip, and builds a progress bar in a FragmentActivity to
 * report its bar width and bubble offset. Last, it tears down the activity and shuts down
 * ElloSpeech.INSTANCE.
 */
package com.tordevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The host example: does a React Native app host's part under Robolectric, then calls the module
 * and drives the RNProgressBar manager as JS would, printing what comes back. Its input comes from
 * system properties (see README); with none given it uses small defaults of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * played idles one millisecond past this so each clip reaches its end.
     */
    private static final int CLIP_MILLIS = 100;

    @Test
    public void run() throws Exception {
        String model = System.getProperty("model", "vm_small");
        double threshold = Double.parseDouble(System.getProperty("threshold", "0.5"));
        // Trimmed, then split on runs of whitespace: "the cat sat" gives [the, cat, sat].
        List<String> targets = Arrays.asList(System.getProperty("targets", "the cat sat").trim().split("\\s+"));
        if (System.getProperty("ellospeech.mic") == null) {
            File mic = File.createTempFile("mic", ".txt");
            mic.deleteOnExit();
            // For the default targets this writes "the 0.002", "cat 0.002" and "sat 0.002", each
            // on its own line.
            Files.writeString(mic.toPath(), targets.stream().map(word -> word + " 0.002\n").collect(Collectors.joining()));
            System.setProperty("ellospeech.mic", mic.getPath());
        }
        // One speechEvent is expected for each non-blank line.
        long heard = Files.lines(new File(System.getProperty("ellospeech.mic")).toPath())
                .filter(line -> !line.isBlank()).count();

        // the device: every clip plays for CLIP_MILLIS ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(CLIP_MILLIS, 0));
        // Frames now advance only through Host.frames or idleFor, which createProgressBar depends
        // on.
        ShadowChoreographer.setPaused(true);
        Host host = new Host();

        // get() blocks until the promise settles. A rejection throws ExecutionException and ends
        // the run.
        System.out.println("setParameters -> " + host.setParameters(model, threshold, 1).get());
        System.out.println("setTargets " + targets + " -> " + host.setTargets(targets, List.of()).get());
        host.module.start();
        // If fewer events arrive within await's 5 s, only those are printed.
        host.await("speechEvent", (int) heard).forEach(sent -> System.out.println(sent.name() + " " + sent.data()));
        host.module.stop();

        String audio = System.getProperty("audio", "/sdcard/page.wav");
        String clip = System.getProperty("clip", "silence.wav");
        System.out.println("playAudioPath " + audio + " -> " + played(result -> host.module.playAudioPath(audio, result)));
        System.out.println("playBundledAudio " + clip + " -> " + played(result -> host.module.playBundledAudio(clip, result)));
        host.named("interruptEvent").forEach(sent -> System.out.println(sent.name() + " " + sent.data()));

        int width = Integer.parseInt(System.getProperty("width", "300"));
        float progress = Float.parseFloat(System.getProperty("progress", "0.5"));
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Gives the context a current activity before the create command runs.
        host.context.onHostResume(activity.get());
        host.manager.setProgress(host.createProgressBar(activity.get(), 1, width, 50), progress);
        // The same 600 ms of frames that ProgressBarTest steps before it reads the bar.
        Host.frames(600);
        // The reported numbers come from the fragment's view that the create command placed, not
        // from the root view.
        AmplitudeProgressView bar = Host.fragmentView(activity.get(), 1);
        System.out.println("RNProgressBar width " + width + ", progress " + progress + " -> bar "
                + bar.getProgressBar().getWidth() + " px wide, bubble at " + bar.getAmplitudeView().getTranslationX());

        // Frames are stepped after the activity is destroyed so that work it posted runs before
        // the engine is shut down.
        activity.pause().stop().destroy();
        Host.frames(50);
        ElloSpeech.INSTANCE.shutdown();
    }

    /** Plays through the call, as long as the device's clip lasts, and gives how its promise was settled. */
    private static String played(Consumer<Promise> call) {
        Host.Result result = new Host.Result();
        call.accept(result);
        // Idling one millisecond past the clip lets its completion run. A promise still unsettled
        // is reported as "pending".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MILLIS + 1));
        // handle sees the throwable passed to reject and shows its message after "rejected: ".
        return result.handle((value, error) -> error == null ? String.valueOf(value) : "rejected: " + error.getMessage())
                .getNow("pending");
    }
}
