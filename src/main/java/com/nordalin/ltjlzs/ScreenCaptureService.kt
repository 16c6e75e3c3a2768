/*
 * Enters the foreground, typed as media projection from Android Q, and then runs once the callback
 * that MainActivity queued with setPendingCallback. The callback and the projection sit in the
 * companion. This lets the callback be set before the service starts and read in onStartCommand,
 * while the projection is held there as long as capture goes on.
 */
package com.nordalin.ltjlzs

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder

/**
 * 屏幕录制前台服务。Android 只在媒体投影类型的前台服务运行后才交出 MediaProjection，
 * 所以 MainActivity 把取投影的回调交给这里，在进入前台后执行。
 */
class ScreenCaptureService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = foregroundNotification(this, getString(R.string.capture_notification))
    // The typed three-argument startForeground exists from Q; earlier releases take the plain
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // The callback belongs to one consent, so it runs once.
    val callback = pendingCallback
    // Cleared before invoking, so a second start only refreshes the notification and does not run
    // the callback again.
    pendingCallback = null
    callback?.invoke()
    // Not restarted by the system, since a restart would carry no callback.
    return START_NOT_STICKY
  }

  companion object {
    private const val NOTIFICATION_ID = 1
    private var pendingCallback: (() -> Unit)? = null
    /** Kept while capture goes on. */
    private var projection: MediaProjection? = null

    fun setPendingCallback(callback: () -> Unit) {
      pendingCallback = callback
    }

    fun setMediaProjection(mediaProjection: MediaProjection) {
      projection = mediaProjection
    }
  }
}
