/*
 * Wraps a WritableMap payload for one view and sends it to JavaScript as a "topRenderProcessGone"
 * event. dispatch hands the constructor's view tag and the stored map to
 * RCTEventEmitter.receiveEvent.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class RenderProcessGoneEvent extends Event<RenderProcessGoneEvent> {
    public static final Companion Companion = new Companion();
    private final WritableMap eventData;

    public RenderProcessGoneEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return "topRenderProcessGone";
    }

    /**
     * Not coalesced, so every such event queued for a view is delivered, and the key of 0 has no
     * effect.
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
