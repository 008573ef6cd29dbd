/*
 * Registers with React Native one native module, ElloSpeechModule, and one view manager,
 * AmplitudeProgressBarManager, each constructed with the application context passed in. Both
 * methods return a new fixed-size list from Arrays.asList on every call, so each call builds fresh
 * instances.
 */
package com.tordevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public final class ElloSpeechPackage implements ReactPackage
{
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
    {
        return Arrays.asList(new NativeModule[] {
                new ElloSpeechModule(reactContext)
        });
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new AmplitudeProgressBarManager[] {
                new AmplitudeProgressBarManager(reactContext)
        });
    }
}
