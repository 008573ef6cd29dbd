/*
 * Wraps a WritableMap payload for one view and sends it to JavaScript as a "topMessage" event
 * through RCTEventEmitter.receiveEvent. The name is kept in one constant, so the names returned by
 * getEventName and used by dispatch cannot drift apart.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class MessageEvent extends Event<MessageEvent> {
    public static final Companion Companion = new Companion();
    private static final String EVENT_NAME = "topMessage";
    private final WritableMap eventData;

    public MessageEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Every message is delivered on its own, none merged into a later one, so the key of 0 is
     * unused.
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
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, eventData);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
