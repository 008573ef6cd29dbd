// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

/** A module that JS reaches under its name. */
public interface NativeModule {
    String getName();
}
