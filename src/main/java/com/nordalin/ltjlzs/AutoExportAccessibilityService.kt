/*
 * Drives two capture modes from an accessibility service. In export mode a tap mirrors the screen
 * through a MediaProjection into an ImageReader. Every second captureShot saves the newest frame
 * as a numbered PNG and swipes, until a second tap, the projection stopping or onDestroy runs
 * stopExport. stopExport releases everything and hands the folder to
 * MainActivity.notifyRecordingFinished. In smooth mode startSmoothScroll repeats slow swipes while
 * authorized and starts ScreenRecordWatcher. The projection and the smooth-scroll permission live
 * in the companion, so both must be set before the overlay tap.
 */
package com.nordalin.ltjlzs

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import java.io.File
import java.io.FileOutputStream

/**
 * 无障碍服务：普通模式下截图导出（截屏、向较早的消息滚动、再截屏），
 * 平滑模式下持续缓慢滚动，直到手机自带的录屏结束。
 */
class AutoExportAccessibilityService : AccessibilityService() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Non-null exactly while an export runs; toggleExport and stopExport use it as the running flag.
   */
  private var exportDir: File? = null
  /**
   * Reset on every start and incremented before saving, so the first file of an export is
   * shot_0001.png.
   */
  private var shotCount = 0
  private var imageReader: ImageReader? = null
  /** The newest frame of the capture, not yet saved. */
  private var latestImage: Image? = null
  private var virtualDisplay: VirtualDisplay? = null
  private var projectionCallback: MediaProjection.Callback? = null
  /**
   * Keeps a second tap from queuing a second swipe loop.
   */
  private var smoothScrolling = false
  private val captureRunnable = Runnable { captureShot() }
  private val smoothScrollRunnable = Runnable { smoothScrollStep() }

  override fun onServiceConnected() {
    super.onServiceConnected()
    instance = this
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

  override fun onInterrupt() {}

  override fun onDestroy() {
    stopSmooth()
    stopExport()
    // Clears the shared reference only when it still points at this service, so a newer connected
    // instance is kept.
    if (instance == this) {
      instance = null
    }
    super.onDestroy()
  }

  /** 普通模式点击悬浮按钮：开始截图导出，再点一次停止 */
  fun toggleExport() {
    if (exportDir == null) startExport() else stopExport()
  }

  private fun startExport() {
    val projection = mediaProjection
    if (projection == null) {
      Log.w(TAG, "no MediaProjection: requestScreenCapture first")
      return
    }
    // Each export gets its own folder under the screenshot base, named by
    // System.currentTimeMillis().
    val dir = File(MainActivity.getScreenshotBaseDir(this), System.currentTimeMillis().toString())
    dir.mkdirs()
    val metrics = resources.displayMetrics
    // The reader is sized to the display in pixels and holds at most two images, which is why the
    // listener closes the old frame before keeping the new one.
    val reader = ImageReader.newInstance(
      metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2
    )
    // Android 14 and later refuse the virtual display until a callback is registered.
    val callback = object : MediaProjection.Callback() {
      override fun onStop() {
        stopExport()
      }
    }
    projection.registerCallback(callback, handler)
    // Keeps only the newest frame, so a shot shows the screen after the scroll has settled.
    reader.setOnImageAvailableListener({ source ->
      source.acquireNextImage()?.let { image ->
        latestImage?.close()
        latestImage = image
      }
    }, handler)
    // AUTO_MIRROR makes the virtual display copy the phone's screen into the reader's surface.
    virtualDisplay = projection.createVirtualDisplay(
      "screenshot", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
    )
    imageReader = reader
    projectionCallback = callback
    // exportDir is set after the display exists, so the export counts as running only once setup
    // has succeeded.
    exportDir = dir
    shotCount = 0
    // The first shot comes one SHOT_INTERVAL_MS (1000 ms) after the tap, not at once.
    handler.postDelayed(captureRunnable, SHOT_INTERVAL_MS)
  }

  private fun captureShot() {
    // A tick that fires after stopExport finds no folder and ends the loop without rescheduling.
    val dir = exportDir ?: return
    // latestImage is cleared before saving, so saveImage owns and closes the frame. With no new
    // frame since the last tick nothing is saved, but the swipe and the next tick still happen, so
    // file numbers have no gaps.
    latestImage?.let { image ->
      latestImage = null
      shotCount++
      saveImage(image, File(dir, String.format("shot_%04d.png", shotCount)))
    }
    // A chat opens at its newest message, so a downward swipe brings older ones into view.
    swipe(0.3f, 0.7f, EXPORT_SWIPE_MS)
    handler.postDelayed(captureRunnable, SHOT_INTERVAL_MS)
  }

  private fun saveImage(image: Image, file: File) {
    try {
      val plane = image.planes[0]
      // rowStride can exceed width times pixelStride because of row padding, so the bitmap is as
      // wide as a padded row. For example, rowStride 4352 with pixelStride 4 gives 1088 pixels for
      // a 1080-wide image, and the crop below drops the extra 8 columns.
      val rowPixels = plane.rowStride / plane.pixelStride
      val bitmap = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
      bitmap.copyPixelsFromBuffer(plane.buffer)
      val shot = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
      FileOutputStream(file).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } finally {
      // Closing in finally returns the image to the reader even when encoding or writing fails.
      image.close()
    }
  }

  private fun stopExport() {
    // Returning when no export runs makes a later call from the second tap, onStop or onDestroy do
    // nothing.
    val dir = exportDir ?: return
    exportDir = null
    handler.removeCallbacks(captureRunnable)
    // The display goes first, so no new frame arrives while the pending image and the reader are
    // closed.
    virtualDisplay?.release()
    virtualDisplay = null
    latestImage?.close()
    latestImage = null
    imageReader?.close()
    imageReader = null
    projectionCallback?.let { mediaProjection?.unregisterCallback(it) }
    projectionCallback = null
    // Android 14 and later give one virtual display per consent, so the next export needs a new
    // requestScreenCapture.
    mediaProjection?.stop()
    // The projection is used up here, so the next export waits for a new setMediaProjection.
    mediaProjection = null
    // Reported only after everything is released.
    MainActivity.notifyRecordingFinished(dir.absolutePath)
  }

  /** 平滑模式点击悬浮按钮：已授权时开始平滑滚动，并监听录屏何时结束 */
  fun startSmoothScroll() {
    // Authorization comes from authorizeSmoothScroll; without it a tap only logs.
    if (!smoothScrollAuthorized) {
      Log.w(TAG, "smooth scroll not authorized")
      return
    }
    if (smoothScrolling) return
    smoothScrolling = true
    // The watcher starts before the first swipe; stopSmoothScroll stops both together.
    ScreenRecordWatcher.instance.start(this)
    handler.post(smoothScrollRunnable)
  }

  private fun smoothScrollStep() {
    // Checked on each step, so revoking authorization ends the loop at its next tick.
    if (!smoothScrolling || !smoothScrollAuthorized) return
    // Only 35% to 65% of the height over 2000 ms, so the chat moves slowly.
    swipe(0.35f, 0.65f, SMOOTH_SWIPE_MS)
    // The next swipe is queued after the same 2000 ms the gesture lasts, so the swipes run back to
    // back.
    handler.postDelayed(smoothScrollRunnable, SMOOTH_SWIPE_MS)
  }

  private fun stopSmooth() {
    smoothScrolling = false
    handler.removeCallbacks(smoothScrollRunnable)
  }

  /** Swipes down the middle of the screen, between fractions of its height. */
  private fun swipe(fromY: Float, toY: Float, durationMs: Long) {
    val metrics = resources.displayMetrics
    val x = metrics.widthPixels / 2f
    val path = Path().apply {
      moveTo(x, metrics.heightPixels * fromY)
      lineTo(x, metrics.heightPixels * toY)
    }
    // The stroke starts without delay. No result callback is given, so a cancelled gesture is not
    // noticed.
    val stroke = GestureDescription.StrokeDescription(path, 0, durationMs)
    dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
  }

  companion object {
    private const val TAG = "AutoExportService"
    private const val SHOT_INTERVAL_MS = 1000L
    private const val EXPORT_SWIPE_MS = 300L
    private const val SMOOTH_SWIPE_MS = 2000L

    /** The connected service, or null. */
    var instance: AutoExportAccessibilityService? = null
      private set

    /** 会员检查：应用内没有任何地方设置它 */
    var isVip = false

    /**
     * Lives in the companion so it can be set before the service connects.
     */
    private var smoothScrollAuthorized = false
    /**
     * Set by setMediaProjection, then stopped and cleared by stopExport.
     */
    private var mediaProjection: MediaProjection? = null

    fun authorizeSmoothScroll(authorized: Boolean) {
      smoothScrollAuthorized = authorized
      // Revoking also ends a running scroll and the watch at once.
      if (!authorized) stopSmoothScroll()
    }

    fun setMediaProjection(projection: MediaProjection) {
      mediaProjection = projection
    }

    /** Ends the smooth-scroll gestures and the screen-recording watch. */
    fun stopSmoothScroll() {
      // With no connected service only the watcher is stopped.
      instance?.stopSmooth()
      ScreenRecordWatcher.instance.stop()
    }
  }
}
