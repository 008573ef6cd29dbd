// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

/** Marks an interface whose calls go to JS. */
public interface JavaScriptModule {
}
