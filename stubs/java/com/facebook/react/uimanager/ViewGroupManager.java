// Stand-in for React Native's host side (see README): its bridge needs device-only native libraries.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

/** A view manager whose views hold children. */
public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {
}
