// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Holds the JS module that receives device events. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Sends an event by name to the JS listeners of DeviceEventEmitter. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
