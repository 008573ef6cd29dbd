// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.bridge;

/** Settles the JS promise of a module method call. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
