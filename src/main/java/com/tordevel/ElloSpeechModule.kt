/*
 * Exposes the ElloSpeech engine to JavaScript as the "ElloSpeech" native module. It starts, pauses
 * and stops recognition, sets targets and parameters, and forwards per-position target
 * probabilities as "speechEvent" events. It also plays bundled or file audio through AudioPlayer
 * on the same audio session id the recognizer uses, holds audio focus during playback and reports
 * focus loss as "interruptEvent". When no echo canceller is active on that session, recognition is
 * paused for playback and started again when playback completes or fails. Construction sets up the
 * session, the player and the focus request, requests focus and registers the probability
 * callback, all before any JS call.
 */
package com.tordevel

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.IOException
import com.tordevel.ElloSpeech.INSTANCE as ElloSpeech

class ElloSpeechModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    AudioManager.OnAudioFocusChangeListener {
  val audioManager: AudioManager
  private val elloMediaPlayer: AudioPlayer
  /**
   * A single session id shared by the recognizer, the player and the echo canceller, generated
   * once in init.
   */
  private val audioSessionId: Int

  @SuppressLint("NewApi") private var focusRequest: AudioFocusRequest? = null

  private var canUseEchoCanceler = false
    private set
  private var audioEffect: AcousticEchoCanceler? = null
  private var logger: BugfenderLogger

  override fun getName(): String {
    return "ElloSpeech"
  }

  /**
   * Turns each probability array into a JS array of doubles and emits it with the current and
   * finalized positions.
   */
  private inner class ProbabilityCallback internal constructor() :
      Function3<Int, Int, FloatArray, Unit> {
    override fun invoke(
        position: Int,
        finalizedPosition: Int,
        probs: FloatArray
    ) {
      val probsList = Arguments.createArray()
      for (prob in probs) {
        probsList.pushDouble(prob.toDouble())
      }
      val event = Arguments.createMap()
      event.putInt("position", position)
      event.putInt("finalizedPosition", finalizedPosition)
      event.putArray("targetProbs", probsList)

      triggerEventCallback("speechEvent", event)
    }
  }

  /**
   * Holds the JS promise until playback ends; both callback classes forward to
   * onCompletionOrError.
   */
  private inner class CompletionCallback internal constructor(private val promise: Promise) :
      Function1<Boolean, Unit> {
    override fun invoke(hasError: Boolean) {
      onCompletionOrError(promise, hasError)
    }
  }

  private inner class BundledCompletionCallback internal constructor(private val promise: Promise) :
      Function1<Boolean, Unit> {
    override fun invoke(hasError: Boolean) {
      onCompletionOrError(promise, hasError)
    }
  }

  @ReactMethod fun start() {
    ElloSpeech.start(audioSessionId)

    // The canceller is created at most once, because later calls see a non-null audioEffect. If
    // enabling fails, recognition is paused and the disabled effect stays, so canUseAec stays
    // false. If create throws, audioEffect stays null and the next start tries again.
    if (canUseEchoCanceler && audioEffect == null) {
      try {
        audioEffect = AcousticEchoCanceler.create(audioSessionId)
        val status = audioEffect!!.setEnabled(true)
        if (status != AudioEffect.SUCCESS) {
          ElloSpeech.pause()
          logger.error("Failed to enable echo cancellation")
          return
        }
        logger.debug("Successfully enabled echo cancellation")
      } catch (e: Exception) {
        logger.error("Failed to enable echo cancellation. Error: " + e.message)
      }
    } else {
      logger.debug("Echo cancellation not available")
    }
  }

  @ReactMethod fun stop() {
    ElloSpeech.stop()
  }

  @ReactMethod fun pause() {
    ElloSpeech.pause()
  }

  @ReactMethod fun setTargets(originalTargets: ReadableArray, extraTargets: ReadableArray, promise: Promise) {
    // The promise resolves before the targets are set, so JS does not wait for setTargets and gets
    // no report if it fails.
    promise.resolve(true)
    // Original targets come first and extra targets after them. For example, ["a","b"] plus ["c"]
    // gives index 2 → extraTargets[0], which results in ["a","b","c"].
    val combined = Array(originalTargets.size() + extraTargets.size()) { i ->
      if (i < originalTargets.size()) {
        originalTargets.getString(i)
      } else {
        extraTargets.getString(i - originalTargets.size())
      }
    }
    ElloSpeech.setTargets(combined)
  }

  @Throws(IOException::class)
  @ReactMethod fun setParameters(parameters: ReadableMap, promise: Promise) {
    // Any exception from reading the map or from setParams rejects the promise instead of reaching
    // the bridge.
    try {
      val modelName = parameters.getString("modelName")
      val wordFst = parameters.getDouble("singleWordFstWeight")
      val threshold = parameters.getDouble("threshold")
      ElloSpeech.setParams(reactContext, threshold, wordFst, modelName)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod fun setAudioCapturePermission(isEnabled: Boolean) {}

  private fun requestAudioFocus() {
    // Request audio focus for playback, this registers the focus change listener
    val result: Int
    // The O branch relies on focusRequest, which init builds under the same SDK check, so the !!
    // holds once init has run.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      result = audioManager.requestAudioFocus(focusRequest!!)
    } else {
      result = audioManager.requestAudioFocus(this,
              // Use the music stream.
              AudioManager.STREAM_MUSIC,
              // Request permanent focus.
              AudioManager.AUDIOFOCUS_GAIN)
    }

    // Only an outright failure is handled; delayed gain cannot occur because the request does not
    // accept it.
    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      // Unable to gain focus: pause playback
      pauseAudio()
      triggerAudioFocusEvent(INTERRUPT_PAUSE)
    }
  }

  @ReactMethod fun playBundledAudio(filename: String, promise: Promise) {
    try {
      requestAudioFocus()
      elloMediaPlayer.playBundledAudio(filename, BundledCompletionCallback(promise))

      // Recognition is paused only when no active echo canceller is present; onCompletionOrError
      // starts it again under the same test.
      if (!canUseAec()) ElloSpeech.pause()

    } catch (e: Exception) {
      // If playback throws before this point, recognition has not been paused yet, so only the
      // promise is rejected.
      logger.error(e.message.toString())
      promise.reject(e)
    }
  }

  @ReactMethod fun playAudioPath(filename: String, promise: Promise) {
    try {
      requestAudioFocus()
      elloMediaPlayer.playFile(filename, CompletionCallback(promise))

      if (!canUseAec()) ElloSpeech.pause()

    } catch (e: Exception) {
      logger.error(e.message.toString())
      promise.reject(e)
    }
  }

  @ReactMethod fun resumeAudio() {
    requestAudioFocus()
    elloMediaPlayer.resume()
  }

  @ReactMethod fun pauseAudio() {
    elloMediaPlayer.pause()
  }

  @ReactMethod fun stopAudio() {
    abandonAudioFocus()
    elloMediaPlayer.stop()
  }


  private fun canUseAec(): Boolean {
    // Requires the flag, an existing effect, and that the effect is currently enabled.
    return canUseEchoCanceler && audioEffect != null && audioEffect!!.enabled
  }

  private fun onCompletionOrError(promise: Promise, hasError: Boolean) {

    Log.i(TAG, "onCompletionOrError: called")

    // Focus is given up and recognition restarted before the promise settles, so JS sees the
    // result only after the recognizer is running again.
    abandonAudioFocus()

    if (!canUseAec()) ElloSpeech.start(audioSessionId)

    if (hasError) {
      promise.reject(Throwable("Error playing audio"))
    } else {
      promise.resolve(true)
    }
  }

  override fun onAudioFocusChange(focusChange: Int) {
    val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
    // The player volume is the stream level as a fraction of its maximum. For example, 6 of 15
    // gives 0.4, and a transient loss halves it to 0.2. A later gain sets it back to the full
    // fraction.
    val streamVolume = volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    // adjust playback volume according to the focus change
    when (focusChange) {
      AudioManager.AUDIOFOCUS_GAIN -> {
        elloMediaPlayer.setVolume(streamVolume, streamVolume)
        Log.i(TAG, "onAudioFocusChange: AudioManager.AUDIOFOCUS_GAIN")
      }

      AudioManager.AUDIOFOCUS_LOSS -> {
        // A permanent loss tells JS first and then pauses the player; the pending playback promise
        // is left unsettled.
        triggerAudioFocusEvent(INTERRUPT_PAUSE)
        pauseAudio()
        Log.i(TAG, "onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS")
      }

      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        elloMediaPlayer.setVolume(
            streamVolume * 0.5f, streamVolume * 0.5f)
        Log.i(TAG, "onAudioFocusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT")
      }

      else -> {}
    }
  }

  private fun abandonAudioFocus() {
    // abandon audio focus
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioManager.abandonAudioFocusRequest(focusRequest!!)
    } else {
      audioManager.abandonAudioFocus(this)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty.
  }

  @ReactMethod
  fun removeListeners(eventName: Int?) {
    // Intentionally empty.
  }

  private fun triggerAudioFocusEvent(interruptType: String) {
    val params = Arguments.createMap()
    // The payload has one key set to true, for example {interruptPause: true}.
    params.putBoolean(interruptType, true)

    triggerEventCallback("interruptEvent", params)
  }

  private fun triggerEventCallback(eventName: String, params: WritableMap) {
    // Emit errors are caught and logged, so a failure never propagates back into the engine or
    // player callback that emitted the event.
    try {
      val eventEmitter =
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      eventEmitter.emit(eventName, params)
    } catch (e: Exception) {
      logger.error("Event pipeline caught Exception: " + e.message)
    }
  }

  companion object {
    private const val TAG = "ElloSpeechRNWrapper"
    private const val INTERRUPT_PAUSE = "interruptPause"
  }

  init {
    // The logger is created first because later setup steps and all methods report through it.
    logger = BugfenderLogger(TAG)

    audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    if (canUseEchoCanceler) {
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    audioManager.isSpeakerphoneOn = true

    // The session id must exist before the player is built and before start passes it to the
    // engine.
    audioSessionId = audioManager.generateAudioSessionId()

    elloMediaPlayer = AudioPlayer(reactApplicationContext, audioSessionId)

    // build the audio focus request and request focus
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val attributes =
          AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
      // The listener runs on the main looper, so onAudioFocusChange and the player calls it makes
      // happen on the main thread.
      focusRequest =
          AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setAudioAttributes(attributes)
              .setAcceptsDelayedFocusGain(false)
              .setWillPauseWhenDucked(false)
              .setOnAudioFocusChangeListener(this, Handler(Looper.getMainLooper()))
              .build()
    }

    // Focus is requested only after focusRequest is built, because requestAudioFocus dereferences
    // it on O and later.
    requestAudioFocus()

    // register the callback that forwards speech probabilities to JS
    ElloSpeech.setupCallback(reactContext, ProbabilityCallback())
  }


}
