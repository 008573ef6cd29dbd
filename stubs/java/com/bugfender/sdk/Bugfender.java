// Stand-in for the Bugfender remote logger's client (see README): the service can't be reached here, and
// the only version Maven Central serves has no Info level, so each line goes to android.util.Log instead.
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

public final class Bugfender {
    private static final String TAG = "RemoteLogger";

    private Bugfender() {
    }

    /** Starts the client for the app with the given key. */
    public static void init(Context context, String appKey, boolean debug) {
        // The app key goes unused here, while the real Bugfender client uses it to start sending
        // logs to its service.
        Log.i(TAG, "started for " + context.getPackageName() + (debug ? " in debug mode" : ""));
    }

    /** Logs a debug line. */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /** Logs a line at the given level, with where it comes from. */
    public static void log(int line, String method, String file, LogLevel level, String tag, String message) {
        Log.println(priority(level), tag, file + ":" + line + " " + method + ": " + message);
    }

    private static int priority(LogLevel level) {
        switch (level) {
            case Info:
                return Log.INFO;
            case Error:
                return Log.ERROR;
            case Warning:
                return Log.WARN;
            default:
                return Log.DEBUG;
        }
    }
}
