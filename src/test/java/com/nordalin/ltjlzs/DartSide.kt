/*
 * Lets tests act as Flutter's Dart side. call sends a method call into the app on a named channel
 * and returns a Reply that the app fills in. The main-channel handler records every call the app
 * makes and answers it. A Reply read before the app answers prints "no reply".
 */
package com.nordalin.ltjlzs

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of a MainActivity over the stand-in messenger of its engine. */
class DartSide(activity: MainActivity) {
  /**
   * Only the main channel gets a handler, so app calls on other channels are not recorded.
   */
  private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

  /** What the app invoked on the main channel, oldest first. */
  val received = mutableListOf<MethodCall>()

  /** The Dart side's reply to onRecordingFinished. */
  var recordingReply: Any? = true

  init {
    messenger.setDartHandler(MAIN) { call, result ->
      received += call
      // Only onRecordingFinished gets recordingReply; tests set it to false to keep the result
      // pending in the app. Every other call is answered with null.
      result.success(if (call.method == "onRecordingFinished") recordingReply else null)
    }
  }

  fun call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { messenger.callPlatform(channel, method, arguments, it) }

  companion object {
    /**
     * The channel names must match the ones the app registers.
     */
    const val MAIN = "com.nordalin.ltjlzs/main"
    const val ACCESSIBILITY = "app/accessibility_service"
    const val WECHAT = "app/wechat_service"
  }
}

/** One reply from the app, as the Dart side receives it. */
class Reply : MethodChannel.Result {
  var value: Any? = null
  var errorCode: String? = null
  var notImplemented = false
  private var answered = false

  override fun success(result: Any?) {
    value = result
    answered = true
  }

  /**
   * Message and details are dropped; only the code is kept for asserts.
   */
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    this.errorCode = errorCode
    answered = true
  }

  override fun notImplemented() {
    notImplemented = true
    answered = true
  }

  /**
   * Checked in order: unanswered, then error, then notImplemented, then the value, so
   * success(null) prints "null".
   */
  override fun toString() = when {
    !answered -> "no reply"
    errorCode != null -> "error $errorCode"
    notImplemented -> "notImplemented"
    else -> "$value"
  }
}
