/*
 * Runs the overlay button, screen-capture consent and both capture modes end to end under
 * Robolectric with native graphics, so bitmaps and PNG files are real. Tests connect
 * AutoExportAccessibilityService by hand and inject a MediaProjection built on a proxy. They find
 * the button through the window-manager shadow and tap it, then idle the main looper to run the
 * posted capture and swipe steps. Companion and OverlayButtonManager state outlives a test, so
 * tearDown hides the button and resets isVip and authorization.
 */
package com.nordalin.ltjlzs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Binder
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayCaptureTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val dart = DartSide(activity)

  @After
  fun tearDown() {
    OverlayButtonManager.hideOverlayButton()
    AutoExportAccessibilityService.isVip = false
    AutoExportAccessibilityService.authorizeSmoothScroll(false)
  }

  private fun overlayButton(): Button? {
    val windowManager = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // The overlay goes through the application's window manager, whose shadow lists the added
    // views; this returns the first Button, or null.
    return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<Button>().firstOrNull()
  }

  private fun connectService(): AutoExportAccessibilityService {
    val service = Robolectric.setupService(AutoExportAccessibilityService::class.java)
    // onServiceConnected sets instance, which the overlay tap looks up; it is protected, hence the
    // reflective call.
    ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    // Lets the shadow accept gestures and record them in gesturesDispatched.
    shadowOf(service).setCanDispatchGestures(true)
    return service
  }

  /** A projection of the phone's screen, which Robolectric's MediaProjectionManager does not give. */
  private fun projection(): MediaProjection {
    // The proxy answers every IMediaProjection call: a new Binder for asBinder, the given flags
    // for applyVirtualDisplayFlags, true for boolean methods, 0 for int methods and null
    // otherwise.
    val impl = Proxy.newProxyInstance(
      IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
    ) { _, method, args ->
      when {
        method.name == "asBinder" -> Binder()
        method.name == "applyVirtualDisplayFlags" -> args[0]
        method.returnType == java.lang.Boolean.TYPE -> true
        method.returnType == Integer.TYPE -> 0
        else -> null
      }
    } as IMediaProjection
    return MediaProjection(activity, impl)
  }

  @Test
  fun showAndHideOverlay() {
    dart.call(DartSide.ACCESSIBILITY, "showOverlay")
    val button = overlayButton()!!
    assertEquals(activity.getString(R.string.overlay_button_export), button.text)
    assertFalse(OverlayButtonManager.isSmoothMode)
    dart.call(DartSide.ACCESSIBILITY, "hideOverlay")
    assertNull(overlayButton())
  }

  @Test
  fun screenCaptureConsentStartsTheCaptureService() {
    dart.call(DartSide.ACCESSIBILITY, "requestScreenCapture")
    val request = shadowOf(activity).nextStartedActivityForResult
    // A cancelled consent starts no service.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
    assertNull(shadowOf(activity.application).peekNextStartedService())

    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    val started = shadowOf(activity.application).nextStartedService
    assertEquals(ScreenCaptureService::class.java.name, started.component?.className)
    // create then startCommand runs onStartCommand, which enters the foreground and runs the
    // queued callback.
    val service = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun tapsExportScreenshotsAndDeliverTheFolder() {
    val service = connectService()
    AutoExportAccessibilityService.setMediaProjection(projection())
    dart.call(DartSide.ACCESSIBILITY, "showOverlay")
    // The first tap starts the export; imageReader is private, so it is read by reflection.
    overlayButton()!!.performClick()

    val reader = ReflectionHelpers.getField<ImageReader>(service, "imageReader")
    // A frame of the phone's screen reaches the reader.
    val canvas = reader.surface.lockCanvas(null)
    reader.surface.unlockCanvasAndPost(canvas)
    // After one second the capture tick saves that frame and dispatches the first swipe.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertEquals(1, shadowOf(service).gesturesDispatched.size)

    overlayButton()!!.performClick()
    // The second tap stops the export; idling lets the folder reach Dart.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    val folder = File((dart.received.single().arguments as Map<*, *>)["screenshotDirPath"] as String)
    val base = dart.call(DartSide.MAIN, "getScreenshotBaseDir").value
    // The export folder is a direct child of the screenshot base.
    assertEquals(base, folder.parent)
    // Robolectric's image reader hands out the frame's size, not what was drawn on it.
    val shot = BitmapFactory.decodeFile(folder.listFiles()!!.single().path)
    assertEquals(activity.resources.displayMetrics.widthPixels, shot.width)
    assertEquals(activity.resources.displayMetrics.heightPixels, shot.height)

    // The consent was used up: without a new one a tap starts nothing.
    overlayButton()!!.performClick()
    // stopExport cleared the projection, so startExport returns before creating a reader.
    assertNull(ReflectionHelpers.getField<ImageReader>(service, "imageReader"))
  }

  @Test
  fun smoothOverlayIsForMembersOnly() {
    // Without membership the channel answers vip_required and shows no button.
    assertEquals("vip_required", dart.call(DartSide.ACCESSIBILITY, "showSmoothOverlay").errorCode)
    assertNull(overlayButton())

    AutoExportAccessibilityService.isVip = true
    assertNull(dart.call(DartSide.ACCESSIBILITY, "showSmoothOverlay").errorCode)
    assertEquals(activity.getString(R.string.overlay_button_smooth), overlayButton()!!.text)
    assertTrue(OverlayButtonManager.isSmoothMode)
  }

  @Test
  fun smoothScrollRunsWhileAuthorizedUntilTheRecordingEnds() {
    val gestures = shadowOf(connectService()).gesturesDispatched
    AutoExportAccessibilityService.isVip = true
    dart.call(DartSide.ACCESSIBILITY, "showSmoothOverlay")
    overlayButton()!!.performClick()
    // Not yet authorized, so the tap returns at once and four seconds of idling dispatch no
    // gesture.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    assertTrue(gestures.isEmpty())

    dart.call(DartSide.ACCESSIBILITY, "authorizeSmoothScroll", true)
    // The watcher follows this Global setting: the test sets "1" while recording and "0" to end
    // it.
    Settings.Global.putString(activity.contentResolver, "screen_record_status", "1")
    overlayButton()!!.performClick()
    assertTrue(ScreenRecordWatcher.isActive())
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    // Each step lasts 2 s, so four seconds give at least two swipes.
    assertTrue(gestures.size >= 2)

    Settings.Global.putString(activity.contentResolver, "screen_record_status", "0")
    // After "0" the watch ends within two seconds and the scrolling stops with it, so the gesture
    // count stays the same afterwards.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    assertFalse(ScreenRecordWatcher.isActive())
    val count = gestures.size
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    assertEquals(count, gestures.size)
  }

  @Test
  fun smoothScrollStopsWhenUnauthorizedOrHidden() {
    val gestures = shadowOf(connectService()).gesturesDispatched
    AutoExportAccessibilityService.isVip = true
    dart.call(DartSide.ACCESSIBILITY, "authorizeSmoothScroll", true)
    dart.call(DartSide.ACCESSIBILITY, "showSmoothOverlay")
    overlayButton()!!.performClick()
    assertTrue(ScreenRecordWatcher.isActive())
    // Revoking stops the watcher at once through stopSmoothScroll.
    dart.call(DartSide.ACCESSIBILITY, "authorizeSmoothScroll", false)
    assertFalse(ScreenRecordWatcher.isActive())
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    val count = gestures.size
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
    assertEquals(count, gestures.size)

    dart.call(DartSide.ACCESSIBILITY, "authorizeSmoothScroll", true)
    overlayButton()!!.performClick()
    assertTrue(ScreenRecordWatcher.isActive())
    // Hiding the overlay also ends the watch, so a smooth run stops with the button.
    dart.call(DartSide.ACCESSIBILITY, "hideOverlay")
    assertFalse(ScreenRecordWatcher.isActive())
    assertNull(overlayButton())
  }
}
