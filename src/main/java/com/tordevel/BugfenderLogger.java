/*
 * Formats messages with a severity prefix and the instance's component name, then passes them to
 * the Bugfender SDK, taking line, method and file from explicit arguments or from the current
 * thread's stack. The static init posts SDK initialisation to the main looper, so it runs later on
 * the main thread. A one-argument log call goes through the matching WithDefaults method, then the
 * four-argument overload, then logWithLevel, then Bugfender.log.
 */
package com.tordevel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bugfender.sdk.Bugfender;

public final class BugfenderLogger {

    private static final String TAG = "BugfenderLogger";
    private static final String ALTERNATE_BUGFENDER_KEY = "YOUR_ALTERNATE_BUGFENDER_APP_KEY";
    private static final String BUGFENDER_KEY = "YOUR_BUGFENDER_APP_KEY";

    /**
     * Stays empty unless the one-argument constructor is used, which gives messages a "(): "
     * prefix.
     */
    private String componentName = "";

    public BugfenderLogger() {
    }

    public BugfenderLogger(String componentName) {
        this();
        this.componentName = componentName;
    }

    public static final String getBugfenderKey() {
        return BUGFENDER_KEY;
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * The constant's toString(), e.g. "ERROR", is sent to Bugfender.log as the level text
     * alongside the SDK's own level.
     */
    public enum LogLevel {
        DEBUG,
        INFO,
        ERROR,
        WARNING
    }

    private void logWithLevel(Integer lineNumber,
                              String methodName,
                              com.bugfender.sdk.LogLevel level,
                              String fileName,
                              String logLevel,
                              String message) {
        String formattedMessage = formatMessage(level, message);
        // A null line number is sent as 0, and a null method or file name becomes the text "null"
        // through String.valueOf.
        Bugfender.log(lineNumber != null ? lineNumber : 0,
                String.valueOf(methodName),
                String.valueOf(fileName),
                level, logLevel, formattedMessage);
    }

    private String formatMessage(com.bugfender.sdk.LogLevel level, String message) {
        String levelPrefix = "";
        // Only Error and Warning get a prefix; other levels fall through with none. With
        // componentName "Net", level Error and message "timeout", the result is "Error: (Net):
        // timeout " with a trailing space.
        switch (level) {
            case Error: {
                levelPrefix = "Error: ";
                break;
            }
            case Warning: {
                levelPrefix = "Warning: ";
                break;
            }
        }
        return levelPrefix + "(" + componentName + "): " + message + " ";
    }

    public static final BugfenderInitializer companion = new BugfenderInitializer();

    public static final void init(Context context) {
        companion.scheduleInit(context);
    }

    public static final class BugfenderInitializer {
        private BugfenderInitializer() {
        }

        public void scheduleInit(final Context context) {
            // The key is read when the task is scheduled, not when it runs.
            String bugfenderKey = getBugfenderKey();
            Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            // Posting defers initialisation to a later main-loop pass even when called on the main
            // thread, so log calls made right after init may reach Bugfender before Bugfender.init
            // has run.
            mainLooperHandler.post(() -> initBugfender(context, bugfenderKey));
        }

        private static void initBugfender(Context context, String bugfenderKey) {
            Bugfender.init(context, bugfenderKey, false);
            Bugfender.d(getTag(), "INITIALISING BUGFENDER release");
        }
    }

    public final void debug(String message, Integer lineNumber, String methodName, String fileName) {
        logWithLevel(lineNumber, methodName, com.bugfender.sdk.LogLevel.Debug, fileName, LogLevel.DEBUG.toString(), message);
    }

    public final void debug(String message) {
        // Mask 14 is 2|4|8, so line, method and file all come from the stack and the null
        // arguments are ignored.
        debugWithDefaults(this, message, null, null, null, 14, null);
    }

    public final void error(String message) {
        errorWithDefaults(this, message, null, null, null, 14, null);
    }

    public final void error(String message, Integer lineNumber, String methodName, String fileName) {
        logWithLevel(lineNumber, methodName, com.bugfender.sdk.LogLevel.Error, fileName, LogLevel.ERROR.toString(), message);
    }

    public final void info(String message) {
        infoWithDefaults(this, message, null, null, null, 14, null);
    }

    public final void info(String message, Integer lineNumber, String methodName, String fileName) {
        logWithLevel(lineNumber, methodName, com.bugfender.sdk.LogLevel.Info, fileName, LogLevel.INFO.toString(), message);
    }

    // Bits 2, 4 and 8 of mask make line number, method name and file name fall back to the calling stack frame.
    public static void debugWithDefaults(BugfenderLogger logger, String message, Integer lineNumber,
                                         String methodName, String fileName, int mask, Object marker) {
        // Index 3 counts frames from the top of the stack, so it names the intended caller only
        // while the call depth from that caller to here stays the same; adding a wrapper shifts
        // the reported frame. The stack is captured once for each of the three values.
        logger.debug(message,
                (mask & 2) != 0 ? Integer.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber()) : lineNumber,
                (mask & 4) != 0 ? Thread.currentThread().getStackTrace()[3].getMethodName() : methodName,
                (mask & 8) != 0 ? Thread.currentThread().getStackTrace()[3].getFileName() : fileName);
    }

    public static void errorWithDefaults(BugfenderLogger logger, String message, Integer lineNumber,
                                         String methodName, String fileName, int mask, Object marker) {
        logger.error(message,
                (mask & 2) != 0 ? Integer.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber()) : lineNumber,
                (mask & 4) != 0 ? Thread.currentThread().getStackTrace()[3].getMethodName() : methodName,
                (mask & 8) != 0 ? Thread.currentThread().getStackTrace()[3].getFileName() : fileName);
    }

    /**
     * Same mask bits and frame index as debugWithDefaults, ending at the SDK Info level.
     */
    public static void infoWithDefaults(BugfenderLogger logger, String message, Integer lineNumber,
                                        String methodName, String fileName, int mask, Object marker) {
        logger.info(message,
                (mask & 2) != 0 ? Integer.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber()) : lineNumber,
                (mask & 4) != 0 ? Thread.currentThread().getStackTrace()[3].getMethodName() : methodName,
                (mask & 8) != 0 ? Thread.currentThread().getStackTrace()[3].getFileName() : fileName);
    }
}
