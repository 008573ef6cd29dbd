/*
 * Each test points the system property ellospeech.mic at a fresh temporary file, then builds Host.
 * hear appends "word amplitude" lines to that file, and after start each line heard gives a
 * speechEvent. assertEvent checks the event's position, finalizedPosition and per-target
 * probabilities. logged counts ShadowLog lines to check model setup, resets and errors for calls
 * made before setup. tearDown shuts down ElloSpeech.INSTANCE, clears the property and idles the
 * looper.
 */
package com.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** Jobs 2 to 5: parameters, targets, recognition and amplitude, through the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Part of the error logged when the engine is used without a successful setup.
     */
    private static final String NOT_SET_UP = "before calling setup() successfully";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File mic;
    private Host host;

    @Before
    public void setUp() throws Exception {
        mic = folder.newFile("mic.txt");
        // Set before Host is built and cleared in tearDown.
        System.setProperty("ellospeech.mic", mic.getPath());
        host = new Host();
    }

    @After
    public void tearDown() {
        ElloSpeech.INSTANCE.shutdown();
        System.clearProperty("ellospeech.mic");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setParametersSyncsTheModelSetsUpOnceAndResetsOnlyOnAChange() throws Exception {
        assertEquals(true, host.setParameters("vm_small", 0.5, 1).get());
        // The same path ModelSync.sync produces for vm_small under ello_model.
        assertTrue(new File(host.context.getFilesDir(), "ello_model/vm_small/model.txt").isFile());
        // Repeating identical parameters logs no reset. Changing the threshold from 0.5 to 0.6
        // logs exactly one.
        host.setParameters("vm_small", 0.5, 1);
        assertEquals(0, logged("Resetting native model"));
        host.setParameters("vm_small", 0.6, 1);
        assertEquals(1, logged("Resetting native model"));
        host.module.start();
        assertEquals(0, logged("Unable to set up native speech model") + logged(NOT_SET_UP));
    }

    @Test
    public void anUnknownModelFallsBackToVmSmall() throws Exception {
        assertEquals(true, host.setParameters("no_such_model", 0.5, 1).get());
        // An unknown model still resolves true, after logging the fallback.
        assertEquals(1, logged("Unable to load model named no_such_model. Falling back to vm_small"));
        host.module.start();
        assertEquals(0, logged(NOT_SET_UP));
    }

    @Test
    public void parametersWithoutAThresholdRejectThePromise() throws Exception {
        WritableMap parameters = Arguments.createMap();
        parameters.putString("modelName", "vm_small");
        parameters.putDouble("singleWordFstWeight", 1);
        Host.Result result = new Host.Result();
        host.module.setParameters(parameters, result);
        // A missing threshold rejects the promise instead of throwing.
        assertTrue(result.isCompletedExceptionally());
    }

    @Test
    public void setTargetsHandsOriginalsThenExtrasToTheEngine() throws Exception {
        host.setParameters("vm_small", 0.5, 1);
        // With original ["the"] and extra ["cat"], hearing "cat" fills the second slot: position
        // 0, finalizedPosition 0, probs [0, 1]. So extras follow the originals.
        assertEquals(true, host.setTargets(List.of("the"), List.of("cat")).get());
        hear("cat 0.01");
        host.module.start();
        assertEvent(host.await("speechEvent", 1).get(0), 0, 0, 0, 1);
    }

    @Test
    public void recognitionFollowsTheMicThroughStartPauseAndStop() throws Exception {
        host.setParameters("vm_small", 0.5, 1);
        host.setTargets(List.of("the", "cat"), List.of());
        // "The" matches the target "the" despite its case, giving position 1, finalizedPosition 0
        // and probs [1, 0].
        hear("The 0.01");
        host.module.start();
        assertEvent(host.await("speechEvent", 1).get(0), 1, 0, 1, 0);

        host.module.pause();
        hear("cat 0.01");
        // While paused, the appended "cat" gives no event. The next start then reports position 2,
        // finalizedPosition 1 and probs [0, 1].
        Thread.sleep(200);
        assertEquals(1, host.named("speechEvent").size());
        host.module.start();
        assertEvent(host.await("speechEvent", 2).get(1), 2, 1, 0, 1);

        // after a stop the mic is heard from its start again, from the first target
        host.module.stop();
        host.module.start();
        assertEvent(host.await("speechEvent", 3).get(2), 1, 0, 1, 0);
    }

    @Test
    public void callsBeforeSetupLogAnErrorAndReachNoEngine() throws Exception {
        host.setParameters("vm_small", 0.5, 1);
        // After shutdown, start, pause, stop and setTargets each log the not-set-up error once,
        // giving 4 in all. setTargets still resolves true.
        ElloSpeech.INSTANCE.shutdown();
        hear("the 0.01");
        host.module.start();
        host.module.pause();
        host.module.stop();
        assertEquals(true, host.setTargets(List.of("the"), List.of()).get());
        assertEquals(4, logged(NOT_SET_UP));
        Thread.sleep(200);
        assertTrue(host.named("speechEvent").isEmpty());
    }

    @Test
    public void theEnginesAmplitudePulsesRegisteredViewsNeverBelowOne() throws Exception {
        // Frames are stepped by hand so pulse can sample the bubble frame by frame.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AmplitudeProgressView view = host.manager.createViewInstance(new ThemedReactContext(activity));
        activity.setContentView(view);
        view.registerEventBus();
        host.setParameters("vm_small", 0.5, 1);

        hear("the 0.01"); // log10(0.01 * 100000) = 3: the bubble scales towards 1.5
        assertEquals(1.5f, pulse(view, 1), 0.1f);
        hear("the 0.000001"); // log10(0.1) < 0: the bubble stays at 1
        assertEquals(1f, pulse(view, 2), 0f);
        view.unregisterEventBus();
    }

    /** Hears the next word; gives the bubble's scale farthest from 1 during its pulse, once reset. */
    private float pulse(AmplitudeProgressView view, int count) throws Exception {
        // Starts, waits for the count-th event, then pauses so no further line is read while the
        // bubble animates.
        host.module.start();
        host.await("speechEvent", count);
        host.module.pause();
        float farthest = 1;
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            float scale = view.getAmplitudeView().getScaleY();
            // Keeps whichever scale lies farthest from 1 on either side. After ten frames the
            // scale must be back at exactly 1.
            farthest = Math.abs(scale - 1) > Math.abs(farthest - 1) ? scale : farthest;
        }
        assertEquals(1f, view.getAmplitudeView().getScaleY(), 0f);
        return farthest;
    }

    private void hear(String... lines) throws Exception {
        // Appends, so earlier lines stay, and each line gets its own line separator.
        Files.write(mic.toPath(), List.of(lines), StandardOpenOption.APPEND);
    }

    private static long logged(String text) {
        // Counts across the whole test's log, including lines from earlier calls.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    private static void assertEvent(Host.Sent sent, int position, int finalizedPosition, double... probs) {
        ReadableMap event = sent.data();
        assertEquals(position, event.getInt("position"));
        assertEquals(finalizedPosition, event.getInt("finalizedPosition"));
        ReadableArray targetProbs = event.getArray("targetProbs");
        // The number of probabilities must match the number of targets, and each one must match
        // exactly.
        assertEquals(probs.length, targetProbs.size());
        for (int i = 0; i < probs.length; i++) {
            assertEquals(probs[i], targetProbs.getDouble(i), 0);
        }
    }
}
