/*
 * Wraps a WritableMap payload for one view and sends it to JavaScript as a "topHttpError" event.
 * dispatch calls RCTEventEmitter.receiveEvent with the view tag passed to the constructor and the
 * stored map.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class HttpErrorEvent extends Event<HttpErrorEvent> {
    public static final Companion Companion = new Companion();
    private final WritableMap eventData;

    public HttpErrorEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return "topHttpError";
    }

    /**
     * Returning false makes React Native deliver every queued error event instead of merging them,
     * so the coalescing key of 0 has no effect.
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
