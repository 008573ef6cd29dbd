/*
 * Gives a single static front to a native speech library. The static block loads two native
 * libraries and only logs a failure. setParams syncs the model files, falling back to vm_small,
 * then either creates the native model and keeps its handle or resets it when the cached model
 * name, threshold or weight changed. setTargets, start, stop, pause and shutdown pass that handle
 * to native code, and skip with a logged error while it is 0. The static cksCallback and
 * amplitudeCallback forward to whichever functions were registered most recently.
 */
package com.tordevel;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class ElloSpeech {
    private static final String TAG = "ElloSpeechJavaWrapper";

    private static BugfenderLogger logger = new BugfenderLogger(TAG);

    static {
        // A load failure is logged rather than thrown, so the class still initializes, and any
        // native method called afterwards throws UnsatisfiedLinkError.
        BugfenderLogger.infoWithDefaults(logger, "Loading Native ElloSpeech Library", null, null, null, 14, null);
        try {
            System.loadLibrary("ellospeech");
            System.loadLibrary("ello-speech-android");
            BugfenderLogger.infoWithDefaults(
                logger,
                "Loaded Native ElloSpeech Library successfully",
                null,
                null,
                null,
                14,
                null
            );
        } catch (UnsatisfiedLinkError e) {
            BugfenderLogger.errorWithDefaults(
                logger,
                "Failed to load Native ElloSpeech Library" + Log.getStackTraceString(e),
                null,
                null,
                null,
                14,
                null
            );
        }
    }

    /**
     * Handle returned by nativeSetupModel. A value of 0 means no setup has succeeded since the last
     * shutdown, and every guarded call is then skipped with a logged error.
     */
    private static long nativePtr = 0;

    // params to be set for setParams
    private static String mModelName;
    /**
     * Cached with mModelName after each successful setParams and compared against the next call's
     * values to decide whether the native model needs a reset.
     */
    private static double mThreshold;
    private static double mSingleWordFSTWeight;

    /**
     * Static, so each call to setupCallback or registerAmplitudeCallback replaces the previous
     * function for the whole process.
     */
    private static Function3<? super Integer, ? super Integer, ? super float[], Unit> cksCallbackFn;
    private static Function1<? super Float, Unit> amplitudeCallbackFn;

    public static final ElloSpeech INSTANCE = new ElloSpeech();

    // this should be treated as a singleton - prevent instantiation
    private ElloSpeech(){
    }

    public final void setTargets(String[] targets)
    {
        // Hands the target strings to the native model, or logs and skips if no model has been set
        // up.
        if(checkNativeInit()) {
            nativeSetTargets(nativePtr, targets);
        }
    }

    public final void setParams(
        Context context,
        double threshold,
        double singleWordFSTWeight,
        String modelName
    ) throws IOException {
        // A null name means vm_small. loadedModelName stays vm_small unless the requested model
        // syncs, so the path and the cache always name the model that was actually fetched.
        final String localModelName = (modelName == null) ? "vm_small" : modelName;
        String loadedModelName = "vm_small";
        String modelPath = null;
        try {
            modelPath = ModelSync.sync(context, localModelName, "ello_model");
            loadedModelName = localModelName;
        } catch(IOException ignored) {
            // Example: a request for vm_large whose sync throws logs this and syncs vm_small
            // instead. If that sync throws too, the IOException leaves the method before any
            // native call or cache update.
            BugfenderLogger.errorWithDefaults(
                    logger,
                    "Unable to load model named " + localModelName + ". Falling back to vm_small",
                    null,
                    null,
                    null,
                    14,
                    null
            );
            modelPath = ModelSync.sync(context, "vm_small", "ello_model");
        }
        // The model directory is the path returned by the sync plus the loaded name, for example
        // the returned path followed by /vm_small.
        modelPath += "/" + loadedModelName;
        try {
            if (nativePtr != 0) {
                // With a live handle, the model is reset only when the name, threshold or weight
                // differs from the cache, so identical values make no native call. The doubles are
                // narrowed to float for the native side.
                if (!loadedModelName.equals(mModelName) ||
                        threshold != mThreshold || singleWordFSTWeight != mSingleWordFSTWeight
                ) {
                    BugfenderLogger.debugWithDefaults(
                            logger,
                            "Resetting native model with updated parameters",
                            null,
                            null,
                            null,
                            14,
                            null
                    );
                    nativeResetParams(
                            nativePtr,
                            modelPath,
                            (float) threshold,
                            (float) singleWordFSTWeight
                    );
                }
            } else {
                // If setup fails, nativePtr stays 0, so the next call retries setup, whatever the
                // params.
                nativePtr = nativeSetupModel(
                        modelPath,
                        (float)threshold,
                        (float)singleWordFSTWeight
                );
            }
        } catch (IOException ex) {
            // Rethrowing skips the cache update below, so the next call still compares against the
            // last parameters that succeeded and tries the native step again.
            BugfenderLogger.errorWithDefaults(
                logger,
                "Unable to set up native speech model because of I/O error",
                null,
                null,
                null,
                14,
                null
            );
            ex.printStackTrace();
            throw ex;
        }

        // finally, once set up or reset, cache all params
        mModelName = loadedModelName;
        mThreshold = threshold;
        mSingleWordFSTWeight = singleWordFSTWeight;
    }

    private boolean checkNativeInit() {
        // Every handle-based public call goes through this check, so with no model set up it logs
        // and returns instead of passing 0 to native code.
        if (nativePtr == 0) {
            BugfenderLogger.errorWithDefaults(
                    logger,
                    "Attempted to perform native operation before calling setup() successfully",
                    null,
                    null,
                    null,
                    14,
                    null
            );
            return false;
        }
        return true;
    }

    /**
     * Passing null makes amplitudeCallback do nothing until a new function is registered.
     */
    public final void registerAmplitudeCallback(Function1<? super Float, Unit> amplitudeCallbackFn ) {
        ElloSpeech.amplitudeCallbackFn = amplitudeCallbackFn;
    }

    public final void setupCallback(
            Context context,
            Function3<? super Integer, ? super Integer, ? super float[], Unit> cksCallbackFn
    ) {
        // Replaces the position callback; passing null turns cksCallback into a no-op.
        ElloSpeech.cksCallbackFn = cksCallbackFn;
    }

    public final void start(int delayTuneThresh) {
        if(checkNativeInit()) {
            // delayTuneThresh goes to the native start unchanged.
            nativeStart(nativePtr, delayTuneThresh);
        }
    }

    public final void stop() {
        if(checkNativeInit()) {
            nativeStop(nativePtr);
        }
    }

    public final void pause() {
        if(checkNativeInit()) {
            nativePause(nativePtr);
        }
    }


    public static final void cksCallback(int position, int finalizedPosition, float[] probs) {
        // The field is read once, so the null check and the call use the same function even if a
        // new one is registered between them.
        Function3<? super Integer, ? super Integer, ? super float[], Unit> callback = cksCallbackFn;
        if (callback != null) {
            callback.invoke(position, finalizedPosition, probs);
        }
    }

    public static final void amplitudeCallback(float amplitude) {
        // The single read keeps the null check and the invoke on the same function.
        Function1<? super Float, Unit> callback = amplitudeCallbackFn;
        if (callback != null) {
            callback.invoke(amplitude);
        }
    }

    public final void shutdown() {
        if(checkNativeInit()) {
            // Clearing the handle makes later calls skip with a logged error. The next setParams
            // then runs a full setup, because the branch taken depends on the handle and not on
            // the cached parameters, which are left in place. A second shutdown only logs.
            nativeCleanup(nativePtr);
            nativePtr = 0;
        }
    }

    /**
     * Each method taking jNativePtr receives the handle that nativeSetupModel returned.
     */
    private native void nativeStart(long jNativePtr, int delayTuneThresh);
    private native void nativeStop(long jNativePtr);
    private native void nativePause(long jNativePtr);
    private native void nativeCleanup(long jNativePtr);
    // the native side may raise an IOException while loading the model
    private native long nativeSetupModel(
        String modelDirPath,
        float threshold,
        float singleWordFSTWeight
    ) throws IOException;
    private native void nativeResetParams(
        long jNativePtr,
        String modelDirPath,
        float threshold,
        float singleWordFSTWeight
    ) throws IOException;

    private native void nativeSetTargets(long jNativePtr, String[] targets);
}
