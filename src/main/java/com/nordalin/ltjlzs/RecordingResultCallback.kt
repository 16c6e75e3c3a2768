/*
 * Receives Flutter's reply to onRecordingFinished. Only a reply of exactly true clears the pending
 * folder, both in memory and in preferences, so any other reply or an error leaves it to be
 * retried on the next resume.
 */
package com.nordalin.ltjlzs

import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * 传递录制的路径
 */
class RecordingResultCallback(
  private val activity: MainActivity,
  private val path: String
) : MethodChannel.Result {
  override fun success(result: Any?) {
    if (result == true) {
      activity.screenshotDirPath = null
      MainActivity.clearPendingRecording(activity)
      Log.d("MainActivity", "录制结果已交给 Flutter: $path")
    }
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    Log.e("MainActivity", "录制结果投递失败: $errorMessage")
  }

  override fun notImplemented() {}
}
