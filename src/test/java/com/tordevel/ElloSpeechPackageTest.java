/*
 * Checks that the package yields exactly one native module, named ElloSpeech, and one view
 * manager, named RNProgressBar. It also checks that a second call builds new instances instead of
 * returning the earlier ones. Host supplies the application context.
 */
package com.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElloSpeechPackageTest {
    @Test
    public void givesOneNewModuleAndOneNewManagerOnEachCall() {
        Host host = new Host();
        ElloSpeechPackage reactPackage = new ElloSpeechPackage();

        List<NativeModule> modules = reactPackage.createNativeModules(host.context);
        List<ViewManager<?, ?>> managers = reactPackage.createViewManagers(host.context);

        assertEquals(1, modules.size());
        assertEquals("ElloSpeech", modules.get(0).getName());
        assertEquals(1, managers.size());
        assertEquals("RNProgressBar", managers.get(0).getName());
        // Each create call is compared with the first call's result, so a package that cached its
        // lists would fail here.
        assertNotSame(modules.get(0), reactPackage.createNativeModules(host.context).get(0));
        assertNotSame(managers.get(0), reactPackage.createViewManagers(host.context).get(0));
        // Runs anything posted to the main looper while the module and managers were built, before
        // the test ends.
        ShadowLooper.idleMainLooper();
    }
}
