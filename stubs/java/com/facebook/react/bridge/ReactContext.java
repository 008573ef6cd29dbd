// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An Android context that also holds the current activity and the JS modules the host registered. */
public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        JavaScriptModule module = jsModules.get(moduleInterface);
        if (module == null) {
            throw new IllegalStateException("No JS module registered for " + moduleInterface.getName());
        }
        return moduleInterface.cast(module);
    }

    /** The host's side of getJSModule: calls on the module reach whatever the host gives here. */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host calls this when an activity comes to the front. */
    public void onHostResume(Activity activity) {
        // Only the activity is stored; React Native's onHostResume also tells its lifecycle
        // listeners, which this stub lacks.
        currentActivity = activity;
    }
}
