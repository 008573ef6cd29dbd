// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

/** An array native code fills for JS. */
public interface WritableArray extends ReadableArray {
    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);
}
