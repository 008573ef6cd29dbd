// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

/** Makes the maps and arrays that native code hands to JS. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableArray createArray() {
        // Gives a JavaOnlyArray, where React Native gives a WritableNativeArray.
        return new JavaOnlyArray();
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
