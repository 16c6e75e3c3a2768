/*
 * Keeps at most one floating button over other apps and sends its taps to the connected
 * accessibility service. init stores the application context and must come first; before it,
 * showOverlayButton returns without doing anything. Each show removes the previous button and
 * picks export or smooth styling. A tap then calls toggleExport or startSmoothScroll according to
 * that mode. The button and isSmoothMode are process-wide state.
 */
package com.nordalin.ltjlzs

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button

/** 悬浮按钮管理：在其他应用上方显示按钮，点击交给无障碍服务 */
object OverlayButtonManager {
  private const val TAG = "OverlayButtonManager"
  /**
   * The application context, so the object holds no activity.
   */
  private var appContext: Context? = null
  private var button: Button? = null

  /** True while the button shown is the smooth-scroll one. */
  var isSmoothMode = false
    private set

  fun init(context: Context) {
    appContext = context.applicationContext
  }

  /** mode "smooth" shows the smooth-scroll button; any other mode the export button. */
  fun showOverlayButton(mode: String = "normal") {
    val context = appContext ?: return
    // Removing first keeps a single button even when show is called twice or the mode changes.
    hideOverlayButton()
    // Any other string, e.g. "normal" or "", gives export mode.
    isSmoothMode = mode == "smooth"
    val view = Button(context).apply {
      setText(if (isSmoothMode) R.string.overlay_button_smooth else R.string.overlay_button_export)
      setTextColor(context.getColor(R.color.overlay_button_text))
      setBackgroundColor(
        context.getColor(
          if (isSmoothMode) R.color.overlay_button_smooth else R.color.overlay_button_export
        )
      )
      setOnClickListener { onTap() }
    }
    // TYPE_APPLICATION_OVERLAY is required from Android O; older releases take TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }
    // FLAG_NOT_FOCUSABLE leaves key input and touches outside the button to the app beneath.
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
    button = view
  }

  fun hideOverlayButton() {
    val view = button ?: return
    button = null
    // Resetting here keeps isSmoothMode false whenever no button is shown.
    isSmoothMode = false
    (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
  }

  private fun onTap() {
    val service = AutoExportAccessibilityService.instance
    if (service == null) {
      Log.w(TAG, "accessibility service not connected")
      return
    }
    // The mode is read at tap time, from the button currently shown.
    if (isSmoothMode) service.startSmoothScroll() else service.toggleExport()
  }
}
