/*
 * Plays the app host's part. The constructor registers a device-event emitter that appends every
 * send to events, then builds the module and manager through ElloSpeechPackage. setParameters and
 * setTargets turn Java values into bridge maps and arrays and return a Result that completes when
 * the module settles the promise. createProgressBar repeats the UI manager's steps and then steps
 * frames, so callers must have paused ShadowChoreographer first. await polls events until enough
 * have arrived; a copy-on-write list lets it stream over events while other threads add to them.
 */
package com.tordevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does a React Native app host's part for the tests and the host example: builds the package's
 * module and view manager as the host does, and records each event the module sends to JS.
 */
final class Host {
    /**
     * One send to JS: its event name and payload.
     */
    record Sent(String name, ReadableMap data) {
    }

    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final List<Sent> events = new CopyOnWriteArrayList<>();
    final ElloSpeechModule module;
    final AmplitudeProgressBarManager manager;

    Host() {
        // Registered before the module exists, so every send from the start is recorded. The cast
        // assumes each payload is a ReadableMap.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Sent(name, (ReadableMap) data)));
        ElloSpeechPackage reactPackage = new ElloSpeechPackage();
        // The casts rely on each list holding exactly one item of the expected type, as
        // ElloSpeechPackageTest checks.
        module = (ElloSpeechModule) reactPackage.createNativeModules(context).get(0);
        manager = (AmplitudeProgressBarManager) reactPackage.createViewManagers(context).get(0);
    }

    /** JS's setParameters({modelName, threshold, singleWordFstWeight}). */
    Result setParameters(String modelName, double threshold, double singleWordFstWeight) throws Exception {
        WritableMap parameters = Arguments.createMap();
        parameters.putString("modelName", modelName);
        parameters.putDouble("threshold", threshold);
        parameters.putDouble("singleWordFstWeight", singleWordFstWeight);
        // Handed to the module as its Promise. The future may complete later, so callers choose
        // between get(), which blocks, and getNow.
        Result result = new Result();
        module.setParameters(parameters, result);
        return result;
    }

    /** JS's setTargets(original, extra). */
    Result setTargets(List<String> original, List<String> extra) {
        Result result = new Result();
        module.setTargets(array(original), array(extra), result);
        return result;
    }

    /**
     * Keeps the list's order; an empty list gives an empty array.
     */
    private static WritableArray array(List<String> words) {
        WritableArray array = Arguments.createArray();
        words.forEach(array::pushString);
        return array;
    }

    /** Makes an RNProgressBar view, sizes it and sends it the create command, as React Native's UI manager does. */
    AmplitudeProgressView createProgressBar(FragmentActivity activity, int viewId, int width, int height) {
        AmplitudeProgressView root = manager.createViewInstance(new ThemedReactContext(activity));
        root.setId(viewId);
        // React Native's own views lay out no children: the manager does
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            }
        };
        parent.addView(root);
        activity.setContentView(parent);
        // Index 0 carries the width and index 1 the height.
        manager.setStyle(root, 0, width);
        manager.setStyle(root, 1, height);
        WritableArray args = Arguments.createArray();
        args.pushInt(viewId);
        // The command is looked up by name and sent as the string form of its id, with the view id
        // as its only argument. That id later tags the fragment that fragmentView finds.
        manager.receiveCommand(root, String.valueOf(manager.getCommandsMap().get("create")), args);
        // With the choreographer paused, these frames are what let the layout and the fragment's
        // placement take effect.
        frames(50);
        return root;
    }

    /** The view of the fragment that the create command placed in the view viewId. */
    static AmplitudeProgressView fragmentView(FragmentActivity activity, int viewId) {
        // Fails with a NullPointerException when no fragment carries the tag
        // String.valueOf(viewId).
        return (AmplitudeProgressView) activity.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(viewId)).getView();
    }

    /** Steps the frames of millis ms, with ShadowChoreographer paused. */
    static void frames(int millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // Steps whole frames until millis is reached or passed: with a 16 ms frame, 50 ms takes
        // four frames, at 0, 16, 32 and 48.
        for (long passed = 0; passed < millis; passed += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    /** The events sent under name, waiting up to 5 s for at least count of them. */
    List<Sent> await(String name, int count) throws InterruptedException {
        // Checks every 10 ms, for about 5 s at most. After that it returns whatever has arrived,
        // even fewer than count, so callers check the size themselves.
        for (int waited = 0; named(name).size() < count && waited < 5000; waited += 10) {
            Thread.sleep(10);
        }
        return named(name);
    }

    List<Sent> named(String name) {
        // Gives a new list each call, in the order the events were sent.
        return events.stream().filter(sent -> sent.name().equals(name)).toList();
    }

    /** A JS promise: done once the module settles it. */
    static final class Result extends CompletableFuture<Object> implements Promise {
        @Override
        public void resolve(Object value) {
            complete(value);
        }

        @Override
        public void reject(Throwable throwable) {
            completeExceptionally(throwable);
        }
    }
}
