/*
 * Checks under Robolectric how MainActivity answers the Dart channels and how a finished recording
 * reaches Dart. Each test gets a fresh resumed activity with a DartSide attached. It also gets the
 * application's shadow, which records started activities and services. Results the app posts
 * rather than returns are seen only after idling the main looper. The recording tests cover a
 * resumed activity, redelivery on resume after a false reply, and the ForegroundService path when
 * no activity is resumed.
 */
package com.nordalin.ltjlzs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup() runs create, start, resume and visible, so the activity begins resumed.
   */
  private val controller: ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val dart = DartSide(activity)
  private val app = shadowOf(activity.application)

  /**
   * Installing makes the package found by lookups. launcher also registers a launcher activity, so
   * a launch intent for the package resolves, which the openApplication assertions rely on.
   */
  private fun install(packageName: String, launcher: Boolean = false) {
    val packageManager = shadowOf(activity.packageManager)
    packageManager.installPackage(PackageInfo().also { it.packageName = packageName })
    if (launcher) {
      val info = ResolveInfo().apply {
        activityInfo = ActivityInfo().also { it.packageName = packageName; it.name = "$packageName.Main" }
      }
      val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
      packageManager.addResolveInfoForIntent(intent, info)
    }
  }

  @Test
  fun manifestStartsMyApplication() {
    assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
  }

  @Test
  fun getDeviceIdentitySendsEachOutcomeToDart() {
    // The call itself answers "" at once; the identity arrives later as a separate
    // deviceIdentityResult call.
    assertEquals("", dart.call(DartSide.MAIN, "getDeviceIdentity", true).value)
    assertTrue(dart.received.isEmpty())
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val identity = dart.received.single { it.method == "deviceIdentityResult" }.arguments as Map<*, *>
    val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    // When ANDROID_ID is null the app sends "" instead.
    assertEquals(androidId ?: "", identity["androidID"])
    assertNotEquals("", identity["pseudoID"])
    assertNotEquals("", identity["guid"])
    // No OAID comes back here, so oaid stays empty and deviceError mentions OAID.
    assertEquals("", identity["oaid"])
    assertTrue(identity["deviceError"].toString().contains("OAID"))
    assertEquals(android.os.Build.MODEL, identity["model"])
  }

  @Test
  fun storagePaths() {
    assertEquals(
      Environment.getExternalStorageDirectory().path,
      dart.call(DartSide.MAIN, "sdcardPath").value
    )
    // The same base folder that each export uses as the parent of its timestamped folder.
    val expected = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot")
    assertEquals(expected.absolutePath, dart.call(DartSide.MAIN, "getScreenshotBaseDir").value)
  }

  @Test
  fun installedApplicationsAreFoundAndOpened() {
    install("com.example.chat", launcher = true)
    assertEquals(true, dart.call(DartSide.MAIN, "isApplicationInstall", "com.example.chat").value)
    assertEquals(false, dart.call(DartSide.MAIN, "isApplicationInstall", "com.example.none").value)

    assertEquals(true, dart.call(DartSide.MAIN, "openApplication", "com.example.chat").value)
    assertEquals("com.example.chat", app.nextStartedActivity.component?.packageName)
    // For an unknown package the reply is false and a market details URI for that package is
    // opened.
    assertEquals(false, dart.call(DartSide.MAIN, "openApplication", "com.example.none").value)
    assertEquals(Uri.parse("market://details?id=com.example.none"), app.nextStartedActivity.data)
  }

  @Test
  fun shareExportFilesSharesACopyOfTheFirstExistingFile() {
    // The first path does not exist, so the share has to skip it and use the next existing file.
    val pdf = File(activity.filesDir, "chat.pdf").apply { writeText("%PDF-1.4 chat") }
    val missing = File(activity.filesDir, "gone.pdf").path
    val reply = dart.call(DartSide.MAIN, "shareExportFiles", mapOf("paths" to listOf(missing, pdf.path)))
    assertEquals(true, reply.value)

    val chooser = app.nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals("application/pdf", send.type)
    @Suppress("DEPRECATION")
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    // The file goes out through the app's FileProvider authority, from a copy in
    // cache/export_share.
    assertEquals("com.nordalin.ltjlzs.export.fileprovider", uri.authority)
    val shared = activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
    assertEquals("%PDF-1.4 chat", shared)
    assertTrue(File(activity.cacheDir, "export_share/chat.pdf").exists())
  }

  @Test
  fun shareExportFilesWithoutAnExistingFileFails() {
    val reply = dart.call(DartSide.MAIN, "shareExportFiles", mapOf("paths" to listOf("/none.pdf")))
    assertEquals("share_failed", reply.errorCode)
    // null arguments also end in share_failed.
    assertEquals("share_failed", dart.call(DartSide.MAIN, "shareExportFiles", null).errorCode)
  }

  @Test
  fun finishedRecordingReachesDartAndATrueReplyClearsIt() {
    MainActivity.notifyRecordingFinished("/shots/1")
    // Delivery is posted, so nothing reaches Dart before the looper runs.
    assertTrue(dart.received.isEmpty())
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    val call = dart.received.single()
    assertEquals("onRecordingFinished", call.method)
    assertEquals(mapOf("screenshotDirPath" to "/shots/1"), call.arguments)
    // A true reply clears both the stored pending folder and the activity's field.
    assertNull(MainActivity.getPendingScreenshotDir(activity))
    assertNull(activity.screenshotDirPath)
  }

  @Test
  fun recordingNotConfirmedIsDeliveredAgainOnResume() {
    dart.recordingReply = false
    MainActivity.notifyRecordingFinished("/shots/2")
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    // After a false reply the path stays stored. The next resume sends it again, so Dart sees it
    // twice.
    assertEquals("/shots/2", MainActivity.getPendingScreenshotDir(activity))

    dart.recordingReply = true
    controller.pause().resume()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertEquals(2, dart.received.count { it.method == "onRecordingFinished" })
    assertNull(MainActivity.getPendingScreenshotDir(activity))
  }

  @Test
  fun recordingWithoutAResumedActivityBringsTheAppToTheFront() {
    // A paused activity is not resumed, so the app starts ForegroundService instead of calling
    // Dart.
    controller.pause()
    MainActivity.notifyRecordingFinished("/shots/3")
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertTrue(dart.received.isEmpty())
    val service = app.nextStartedService
    assertEquals(ForegroundService::class.java.name, service.component?.className)

    // startCommand(0, 1) runs onStartCommand with flags 0 and startId 1, which launches
    // MainActivity.
    Robolectric.buildService(ForegroundService::class.java, service).create().startCommand(0, 1)
    assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
    controller.resume()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertEquals(mapOf("screenshotDirPath" to "/shots/3"), dart.received.single().arguments)
  }

  @Test
  fun recordingWithNoActivityWaitsForTheNextOne() {
    // With the activity destroyed, the path must wait until a new activity resumes.
    controller.pause().stop().destroy()
    MainActivity.notifyRecordingFinished("/shots/4")
    assertEquals(ForegroundService::class.java.name, app.nextStartedService.component?.className)

    // DartSide is attached between create and resume, so its handler is in place before delivery.
    val next = Robolectric.buildActivity(MainActivity::class.java).create()
    val nextDart = DartSide(next.get())
    next.start().resume().visible()
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertEquals(mapOf("screenshotDirPath" to "/shots/4"), nextDart.received.single().arguments)
  }

  @Test
  fun accessibilityServiceSettings() {
    assertEquals(false, dart.call(DartSide.ACCESSIBILITY, "checkAccessibilityEnabled").value)
    val component = ComponentName(activity, AutoExportAccessibilityService::class.java)
    // The check looks for the service's flattened component name in
    // ENABLED_ACCESSIBILITY_SERVICES.
    Settings.Secure.putString(
      activity.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      component.flattenToString()
    )
    assertEquals(true, dart.call(DartSide.ACCESSIBILITY, "checkAccessibilityEnabled").value)

    dart.call(DartSide.ACCESSIBILITY, "openAccessibilitySettings")
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, app.nextStartedActivity.action)
  }

  @Test
  fun overlayPermission() {
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, dart.call(DartSide.ACCESSIBILITY, "checkOverlayPermission").value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, dart.call(DartSide.ACCESSIBILITY, "checkOverlayPermission").value)

    dart.call(DartSide.ACCESSIBILITY, "requestOverlayPermission")
    val intent = app.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
    // The settings screen opens for this app's own package.
    assertEquals(Uri.parse("package:com.nordalin.ltjlzs"), intent.data)
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    // Methods a channel does not know answer notImplemented on both channels.
    assertTrue(dart.call(DartSide.ACCESSIBILITY, "unknown").notImplemented)
    assertTrue(dart.call(DartSide.WECHAT, "unknown").notImplemented)
  }

  @Test
  fun wechatCustomerServiceOpensInTheInstalledWechat() {
    val url = "https://work.weixin.qq.com/kfid/kf1"
    assertEquals(false, dart.call(DartSide.WECHAT, "isWechatInstalled").value)
    assertEquals(false, dart.call(DartSide.WECHAT, "openCustomerServiceChat", mapOf("url" to url)).value)

    install("com.tencent.mm")
    assertEquals(true, dart.call(DartSide.WECHAT, "isWechatInstalled").value)
    // corpId is passed along, but only the url is asserted: opened with ACTION_VIEW and limited to
    // the installed package.
    val reply = dart.call(DartSide.WECHAT, "openCustomerServiceChat", mapOf("corpId" to "c", "url" to url))
    assertEquals(true, reply.value)
    val intent = app.nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse(url), intent.data)
    assertEquals("com.tencent.mm", intent.`package`)
  }
}
