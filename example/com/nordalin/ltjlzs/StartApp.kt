/*
 * Starts MainActivity under Robolectric and plays the Dart side through DartSide, printing every
 * reply instead of asserting it. The channel calls go out in list order. The main looper is then
 * idled so posted work can run. A finished recording is announced for the cache "shots" folder,
 * and the looper idles again before everything the app sent to Dart is printed.
 */
package com.nordalin.ltjlzs

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric, as the manifest names it, and plays the Dart side:
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${activity.application.javaClass.simpleName} and ${activity.javaClass.simpleName}")
    // DartSide has to exist before the first call, because its main-channel handler is what
    // records the app's own calls into received.
    val dart = DartSide(activity)
    // Each Triple is channel, method and arguments, e.g. a map with a "paths" list for
    // shareExportFiles and true for getDeviceIdentity.
    val calls = listOf(
      Triple(DartSide.MAIN, "sdcardPath", null),
      Triple(DartSide.MAIN, "getScreenshotBaseDir", null),
      Triple(DartSide.MAIN, "isApplicationInstall", "com.tencent.mm"),
      Triple(DartSide.MAIN, "shareExportFiles", mapOf("paths" to listOf("/none.pdf"))),
      Triple(DartSide.ACCESSIBILITY, "checkAccessibilityEnabled", null),
      Triple(DartSide.ACCESSIBILITY, "showSmoothOverlay", null),
      Triple(DartSide.WECHAT, "isWechatInstalled", null),
      Triple(DartSide.MAIN, "getDeviceIdentity", true),
    )
    for ((channel, method, arguments) in calls) {
      println("$channel $method($arguments) -> ${dart.call(channel, method, arguments)}")
    }
    // Some answers, such as deviceIdentityResult, reach Dart from posted work, so the looper runs
    // before they are read.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    // The recording result is also delivered through posted work, which the second idle lets run.
    MainActivity.notifyRecordingFinished(File(activity.cacheDir, "shots").path)
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    for (call in dart.received) {
      println("Dart received ${call.method}: ${call.arguments}")
    }
  }
}
