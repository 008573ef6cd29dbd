/*
 * Draws a progress bar from stacked images: a full-width track, a fill whose width follows
 * progress, and an amplitude marker group that slides along the track and stretches vertically
 * with the microphone level. Amplitude samples from ElloSpeech are turned into log values, and
 * progress values from the prop are also posted on the default EventBus. Both come back to this
 * view's main-thread subscribers, which only receive events after registerEventBus has been
 * called. Each progress update animates the fill width and the marker offset together over 500 ms.
 */
package com.tordevel

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.log10
import com.tordevel.ElloSpeech.INSTANCE as ElloSpeech

class AmplitudeProgressView(context: Context) : FrameLayout(context) {

  /**
   * These sizes are pixel values passed straight to LayoutParams.
   */
  private val progressHeight = 16
  private val backgroundHeight = 32
  private val minWidth = 40
  var progressBar: ImageView
  var progressBarBackground: ImageView
  var amplitudeView: FrameLayout

  init {

    // Children are added in drawing order, so the fill, added after the marker group, draws over
    // it and over the track.
    progressBarBackground = ImageView(context)
    progressBarBackground.setImageResource(ResourceIds.progressBackgroundDrawable)
    var params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, backgroundHeight).apply {
      gravity = Gravity.CENTER_VERTICAL
    }
    progressBarBackground.layoutParams = params
    addView(progressBarBackground)

    amplitudeView = FrameLayout(context)
    params = LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      setMargins(8,0,0,0)
      gravity = Gravity.CENTER_VERTICAL
    }
    amplitudeView.layoutParams = params
    addView(amplitudeView)

    progressBar = ImageView(context)
    progressBar.setImageResource(ResourceIds.progressDrawable)
    params = LayoutParams(minWidth, progressHeight).apply {
      setMargins(8,0,0,0)
      gravity = Gravity.CENTER_VERTICAL
    }
    progressBar.layoutParams = params
    addView(progressBar)

    var imageView = ImageView(context)
    imageView.setImageResource(ResourceIds.amplitudeBackgroundDrawable)
    params = LayoutParams(minWidth, backgroundHeight).apply {
      gravity = Gravity.CENTER
    }
    imageView.layoutParams = params
    amplitudeView.addView(imageView)

    imageView = ImageView(context)
    imageView.setImageResource(ResourceIds.amplitudeDrawable)
    params = LayoutParams(minWidth, progressHeight).apply {
      gravity = Gravity.CENTER
    }
    imageView.layoutParams = params
    amplitudeView.addView(imageView)
    
    // Each amplitude sample from the engine goes through AmplitudeCallback, which posts an
    // AmplitudeValue on the bus.
    ElloSpeech.registerAmplitudeCallback(AmplitudeCallback())
  }

  /**
   * Events go through the default bus, so every registered instance receives every progress and
   * amplitude event, including ones posted by other instances.
   */
  fun registerEventBus() {
    EventBus.getDefault().register(this)
  }

  fun unregisterEventBus() {
    EventBus.getDefault().unregister(this)
  }

  fun postProgressEvent(progress: Float) {
    EventBus.getDefault().post(FloatValue(progress))
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onAmplitudeEvent(event: AmplitudeValue?) {

    // A null event throws here. Half the amplitude is used as the vertical scale, with a floor of
    // 1: amplitude 3 gives 1.5, and 1.6 gives 0.8, which is raised to 1.
    val amplitude = event?.amplitude!!
    val scale = if ((amplitude / 2) > 1) (amplitude / 2) else 1f

    // Each sample makes a 100 ms stretch, and the end action snaps the scale back to 1, so the
    // marker pulses instead of holding its height.
    amplitudeView.animate()
      .scaleY(scale)
      .setDuration(100)
      .withEndAction { resetAmplitudeScale(this) }

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onProgressEvent(event: FloatValue?) {
    val progress = event?.value
    // This is the track's current pixel width. Before the first layout it is 0, so the fill goes
    // to minWidth and the offset to 0.
    val barWidth = progressBarBackground.width.toFloat()

    // The marker offset is the fill length minus minWidth, never below 0. For example, with
    // progress 0.5 and barWidth 400 the offset is 160 and the fill is 200; with progress 0.05 it
    // is 20 - 40 < 0, so the offset is 0 and the fill is 40.
    val translateX =
      if (((progress!! * barWidth) - minWidth) >= 0) (progress * barWidth) - minWidth else 0f
    val translateXAnimator =
      ObjectAnimator.ofFloat(amplitudeView, "translationX", translateX)
    translateXAnimator.duration = 500
    translateXAnimator.interpolator = DecelerateInterpolator()

    val newWidth =
      if ((progress * barWidth).toInt() > minWidth) (barWidth * progress).toInt() else minWidth
    // The animation starts from the fill's current measured width, so an update that arrives
    // during an animation continues from where the fill is now.
    val widthAnimator = ValueAnimator.ofInt(
      progressBar.width,
      newWidth
    )

    widthAnimator.duration = 500
    widthAnimator.interpolator = DecelerateInterpolator()
    widthAnimator.addUpdateListener {
      updateProgressWidth(this, it)
    }

    AnimatorSet().apply {
      playTogether(translateXAnimator, widthAnimator)
      start()
    }
  }

  companion object {
    private val TAG = AmplitudeProgressView::class.simpleName

    /**
     * Setting layoutParams again requests a new layout, which is what applies each animated width.
     */
    private fun updateProgressWidth(view: AmplitudeProgressView, animator: ValueAnimator) {
      val params = view.progressBar.layoutParams as LayoutParams
      params.width = animator.animatedValue as Int
      view.progressBar.layoutParams = params
    }

    private fun resetAmplitudeScale(view: AmplitudeProgressView) {
      view.amplitudeView.scaleY = 1.0f
    }
  }

  /**
   * Each sample is multiplied by 100000 and then log10 is taken. For example, 0.001 becomes 100
   * and then 2.0. A sample of 0 gives negative infinity, and negative samples give NaN;
   * onAmplitudeEvent turns both into a scale of 1.
   */
  private inner class AmplitudeCallback internal constructor() : Function1<Float, Unit> {
    private var logAmplitude = 0.0
    private var scaledAmplitude = 0f
    override fun invoke(amp: Float) {
      scaledAmplitude = amp * 100000
      logAmplitude = log10(scaledAmplitude.toDouble())
      EventBus.getDefault().post(AmplitudeValue(logAmplitude.toFloat()))
    }
  }
}
