// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

/** The context views are made in. */
public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(Context base) {
        // Takes only a base context, where React Native's constructor also takes the
        // ReactApplicationContext.
        super(base);
    }
}
