/*
 * Builds each of seven web view event types for view id 7, all sharing one map, and dispatches
 * each through a lambda emitter that records the tag, name and map it receives. It then checks the
 * tag and JS name, that the very same map object came through, and that the event refuses to
 * coalesce.
 */
package com.reactnativecommunity.webview.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 12: each web view event reaches JS under its own name, with its view's id, never coalesced. */
public class WebViewEventsTest {
    @Test
    public void eachEventReachesJsUnderItsNameAndNeverCoalesces() {
        WritableMap data = Arguments.createMap();
        data.putString("url", "https://example.org/");
        // Each key is the JS name its event must dispatch under. Map.of has no fixed iteration
        // order, which doesn't matter because each event is checked on its own.
        Map<String, Event<?>> events = Map.of(
                "topHttpError", new HttpErrorEvent(7, data),
                "topLoadingError", new LoadingErrorEvent(7, data),
                "topLoadingFinish", new LoadingFinishEvent(7, data),
                "topLoadingProgress", new LoadingProgressEvent(7, data),
                "topLoadingStart", new LoadingStartEvent(7, data),
                "topMessage", new MessageEvent(7, data),
                "topRenderProcessGone", new RenderProcessGoneEvent(7, data));

        events.forEach((name, event) -> {
            // A fresh list per event, so indexes 0 to 2 always belong to the event being checked.
            List<Object> received = new ArrayList<>();
            event.dispatch((targetTag, eventName, map) -> received.addAll(List.of(targetTag, eventName, map)));
            assertEquals(name, List.of(7, name), received.subList(0, 2));
            // assertSame rather than assertEquals: the payload must be passed through, not copied.
            assertSame(data, received.get(2));
            assertFalse(name, event.canCoalesce());
        });
    }
}
