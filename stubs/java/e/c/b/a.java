// Stand-in for the remote logger's client (see README), under the names BugfenderLogger calls: the
// service can't be reached here, so each line goes to android.util.Log at its level instead.
package e.c.b;

import android.content.Context;
import android.util.Log;

public final class a {
    private static final String TAG = "RemoteLogger";

    private a() {
    }

    /** Starts the client for the app with the given key. */
    public static void o(Context context, String appKey, boolean debug) {
        Log.i(TAG, "started for " + context.getPackageName() + (debug ? " in debug mode" : ""));
    }

    /** Logs a debug line. */
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    /** Logs a line at the given level, with where it comes from. */
    public static void u(int line, String method, String file, b_2 level, String tag, String message) {
        Log.println(priority(level), tag, file + ":" + line + " " + method + ": " + message);
    }

    private static int priority(b_2 level) {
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
