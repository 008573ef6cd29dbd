/*
 * Hosts an AmplitudeProgressView in React Native and, when JS sends the "create" command, puts a
 * ProgressBarFragment into the container view whose id comes with the command. The width and
 * height style props are kept in manager fields. A Choreographer loop reads those fields on every
 * frame to measure and lay out the container at exactly that size, so a later style change takes
 * effect on the next frame. The "progress" prop is passed straight to the view, which posts it as
 * an event.
 */
package com.tordevel

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.annotations.ReactPropGroup

class AmplitudeProgressBarManager(var reactContext: ReactApplicationContext) : ViewGroupManager<AmplitudeProgressView>(){

  /**
   * Exposed to JS as "create"; receiveCommand turns the command string into an integer and
   * compares it with this value.
   */
  val COMMAND_CREATE = 1
  /**
   * These are held on the manager, not on each view, so every view this manager creates is laid
   * out with the most recently set width and height. Both start at 0, which gives a zero-size
   * layout until they are set.
   */
  private var propWidth = 0
  private var propHeight = 0

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(reactContext: ThemedReactContext): AmplitudeProgressView {
    return AmplitudeProgressView(reactContext);
  }

  override fun getCommandsMap(): MutableMap<String, Int>? {
    return MapBuilder.of("create", COMMAND_CREATE)
  }

  override fun receiveCommand(
      root: AmplitudeProgressView,
      commandId: String,
      args: ReadableArray?
  ) {
    super.receiveCommand(root, commandId, args)
    // The first command argument must be the container's view id; a null args array throws here.
    val reactNativeViewId = args!!.getInt(0)

    // A command string that is not a number throws NumberFormatException, and any number other
    // than 1 is ignored. For example, "1" leads to createFragment(root, id).
    when (commandId.toInt()) {
      COMMAND_CREATE -> createFragment(root, reactNativeViewId)
    }
  }

  @ReactProp(name = "progress")
  fun setProgress(view: AmplitudeProgressView, value: Float) {
    view.postProgressEvent(value)
  }

  @ReactPropGroup(names = ["width", "height"], customType = "Style")
  fun setStyle(view: AmplitudeProgressView?, index: Int, value: Int) {
    if (index == 0) {
      propWidth = value
    }

    if (index == 1) {
      propHeight = value
    }
  }

  fun createFragment(root: AmplitudeProgressView, reactNativeViewId: Int) {
    // findViewById searches root and its descendants; if no view has this id, or it is not a
    // ViewGroup, the cast throws.
    val parentView = root.findViewById<View>(reactNativeViewId) as ViewGroup
    // The frame loop starts before the fragment transaction, so the container already has a size
    // each frame while the fragment is added.
    setupLayout(parentView)
    val fragment =
        ProgressBarFragment()
    // The current activity must exist and be a FragmentActivity; otherwise the cast or the !!
    // below throws.
    val activity = reactContext.currentActivity as FragmentActivity?
    // place the fragment into the container view, tagged with the view id
    activity!!.supportFragmentManager.beginTransaction().replace(reactNativeViewId, fragment, reactNativeViewId.toString()).commit()
  }

  fun setupLayout(view: View) {
    // re-layout the container on every frame while it is attached
    Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        manuallyLayoutChildren(view)
        view.viewTreeObserver.dispatchOnGlobalLayout()
        // Re-posting from inside doFrame keeps this callback running on every later frame. A
        // detached view ends the loop, and attaching it again starts it anew.
        if (view.isAttachedToWindow) {
          Choreographer.getInstance().postFrameCallback(this)
        } else {
          val callback = this
          view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
              v.removeOnAttachStateChangeListener(this)
              Choreographer.getInstance().postFrameCallback(callback)
            }

            override fun onViewDetachedFromWindow(v: View) {}
          })
        }
      }
    })
  }

  fun manuallyLayoutChildren(view: View) {

    // Measuring with EXACTLY forces the container to the prop size, and it is placed at the
    // parent's origin. For example, width 300 and height 80 lead to layout(0, 0, 300, 80).
    val width = propWidth
    val height = propHeight
    view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, width, height)
  }


  companion object {
    const val REACT_CLASS = "RNProgressBar"
    private val TAG = AmplitudeProgressBarManager::class.java.simpleName
  }
}
