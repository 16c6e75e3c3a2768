/*
 * Brings MainActivity back to the front from a started service. onStartCommand enters the
 * foreground with a shared notification, launches the activity, then leaves the foreground and
 * stops itself in the same call. The activity delivers the pending recording result once it
 * resumes. foregroundNotification gives ForegroundService and ScreenCaptureService one
 * low-importance channel.
 */
package com.nordalin.ltjlzs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** 前台服务：把 MainActivity 带回前台，随即停止；MainActivity 在 onResume 中投递录制结果 */
class ForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A service started with startForegroundService must enter the foreground, even briefly.
    startForeground(NOTIFICATION_ID, foregroundNotification(this, null))
    val activityIntent = Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    startActivity(activityIntent)
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Passing startId stops the service only if no later start has arrived.
    stopSelf(startId)
    // Not restarted by the system if the process is killed.
    return START_NOT_STICKY
  }

  companion object {
    private const val NOTIFICATION_ID = 2
  }
}

private const val NOTIFICATION_CHANNEL_ID = "foreground"

/** 前台服务的通知，ForegroundService 与 ScreenCaptureService 共用一个通知渠道 */
internal fun foregroundNotification(context: Context, text: String?): Notification {
  // Channels exist only from Android O. Creating one with an existing id makes no duplicate, so
  // this can run on every start.
  val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        context.getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW
      )
    )
    Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
  } else {
    @Suppress("DEPRECATION")
    Notification.Builder(context)
  }
  // text may be null, as ForegroundService passes, leaving only the title.
  return builder
    .setSmallIcon(android.R.drawable.ic_menu_camera)
    .setContentTitle(context.getString(R.string.app_name))
    .setContentText(text)
    .build()
}
