/*
 * Wraps a WritableMap payload for one view and sends it to JavaScript as a "topLoadingStart"
 * event. dispatch gives the constructor's view tag and the stored map to
 * RCTEventEmitter.receiveEvent.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class LoadingStartEvent extends Event<LoadingStartEvent> {
    public static final Companion Companion = new Companion();
    private final WritableMap eventData;

    public LoadingStartEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return "topLoadingStart";
    }

    /**
     * Each start event is delivered separately instead of being merged with a pending one, so the
     * coalescing key of 0 is unused.
     */
    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
