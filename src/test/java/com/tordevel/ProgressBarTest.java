/*
 * Each test builds Host and a resumed FragmentActivity, with frames stepped by hand. created sends
 * the create command for VIEW_ID, and fragmentView fetches the view that command placed in the
 * fragment tagged with that id. The tests cover four things: the root taking its style size while
 * progress moves the fragment view's bar and bubble, layout happening only while attached, the
 * least values held before any layout, and EventBus registration following the activity's resume
 * and pause. tearDown destroys the activity and steps frames so posted work runs.
 */
package com.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.uimanager.ThemedReactContext;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;


/** Job 10: the RNProgressBar manager, its create command and ProgressBarFragment. */
@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {
    private static final int VIEW_ID = 42;
    private Host host;
    private ActivityController<FragmentActivity> activity;

    @Before
    public void setUp() {
        // setupLayout lays the container out on every frame: frames are stepped by hand
        ShadowChoreographer.setPaused(true);
        host = new Host();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Gives the React context a current activity before any create command.
        host.context.onHostResume(activity.get());
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
        Host.frames(50);
    }

    @Test
    public void createPlacesAViewThatFollowsProgressAtTheStyleSize() {
        AmplitudeProgressView root = created(300, 50);
        assertEquals(300, root.getWidth());
        assertEquals(50, root.getHeight());

        host.manager.setProgress(root, 0.5f);
        Host.frames(600);
        AmplitudeProgressView view = fragmentView();
        // Half of the 300 px width gives a 150 px bar.
        assertEquals(150, view.getProgressBar().getWidth());
        // The bubble's offset is checked to within half a pixel.
        assertEquals(110f, view.getAmplitudeView().getTranslationX(), 0.5f);
    }

    @Test
    public void theContainerIsLaidOutOnlyWhileAttached() {
        AmplitudeProgressView root = created(300, 50);
        ViewGroup parent = (ViewGroup) root.getParent();
        // The view is detached before the new width is set. It keeps 300 until it is attached
        // again, and after 50 ms of frames it takes 100.
        parent.removeView(root);
        Host.frames(50);
        host.manager.setStyle(root, 0, 100);
        Host.frames(50);
        assertEquals(300, root.getWidth());
        parent.addView(root);
        Host.frames(50);
        assertEquals(100, root.getWidth());
    }

    @Test
    public void progressBeforeAnyLayoutKeepsTheBarAndBubbleAtTheirLeast() {
        // No create command and no layout here. With no fragment lifecycle, registration is done
        // by hand and undone before the asserts.
        AmplitudeProgressView view = host.manager.createViewInstance(new ThemedReactContext(activity.get()));
        view.registerEventBus();
        host.manager.setProgress(view, 0.5f);
        Host.frames(600);
        view.unregisterEventBus();
        // With no layout pass, the bar keeps a width of 40 and the bubble stays at 0 despite the
        // 0.5 progress.
        assertEquals(40, view.getProgressBar().getLayoutParams().width);
        assertEquals(0f, view.getAmplitudeView().getTranslationX(), 0f);
    }

    @Test
    public void theFragmentsViewListensOnlyWhileResumed() {
        created(300, 50);
        AmplitudeProgressView view = fragmentView();
        // The create command's fragment registers the view while resumed, pausing unregisters it,
        // and resuming registers it again.
        assertTrue(EventBus.getDefault().isRegistered(view));
        activity.pause();
        assertFalse(EventBus.getDefault().isRegistered(view));
        activity.resume();
        assertTrue(EventBus.getDefault().isRegistered(view));
    }

    private AmplitudeProgressView created(int width, int height) {
        return host.createProgressBar(activity.get(), VIEW_ID, width, height);
    }

    private AmplitudeProgressView fragmentView() {
        return Host.fragmentView(activity.get(), VIEW_ID);
    }
}
