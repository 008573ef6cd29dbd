/*
 * Wraps a WritableMap payload for one view and sends it to JavaScript as a "topLoadingError"
 * event. dispatch passes the view tag given at construction and the stored map to
 * RCTEventEmitter.receiveEvent.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class LoadingErrorEvent extends Event<LoadingErrorEvent> {
    public static final Companion Companion = new Companion();
    private final WritableMap eventData;

    public LoadingErrorEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return "topLoadingError";
    }

    /**
     * Each loading error is delivered on its own rather than merged with a queued one, which
     * leaves the fixed key of 0 unused.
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
