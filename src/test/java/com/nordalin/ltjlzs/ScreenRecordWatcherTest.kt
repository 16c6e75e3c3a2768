package com.nordalin.ltjlzs

import android.media.AudioManager
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenRecordWatcherTest {
  private val context = RuntimeEnvironment.getApplication()
  private val watcher = ScreenRecordWatcher.instance

  @Before
  fun start() {
    watcher.start(context)
  }

  @After
  fun stop() {
    watcher.stop()
  }

  @Test
  fun secondaryDisplaysOfRecordersCount() {
    assertFalse(watcher.hasRecordingDisplay())
    val hdmi = ShadowDisplayManager.addDisplay("", "HDMI")
    assertFalse(watcher.hasRecordingDisplay())
    ShadowDisplayManager.removeDisplay(hdmi)
    ShadowDisplayManager.addDisplay("", "Screen Recorder")
    assertTrue(watcher.hasRecordingDisplay())
  }

  @Test
  fun windowTitlesRecorderPackagesAndSystemUiTextsCount() {
    val service = Robolectric.setupService(AutoExportAccessibilityService::class.java)
    ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    fun window(title: String, pkg: String, text: String = ""): AccessibilityWindowInfo {
      val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg; this.text = text }
      return AccessibilityWindowInfo.obtain().also {
        it.setTitle(title)
        shadowOf(it).setRoot(root)
      }
    }
    val shadow = shadowOf(service)
    shadow.setWindows(listOf(window("Chat", "com.example.chat", "正在录屏")))
    assertFalse(watcher.hasRecordingWindow())
    shadow.setWindows(listOf(window("Screen Recording", "com.example.chat")))
    assertTrue(watcher.hasRecordingWindow())
    shadow.setWindows(listOf(window("", "com.miui.screenrecorder")))
    assertTrue(watcher.hasRecordingWindow())
    shadow.setWindows(listOf(window("", "com.android.systemui", "停止录制")))
    assertTrue(watcher.hasRecordingWindow())
    shadow.setWindows(listOf(window("", "com.android.systemui", "停止录屏 已保存")))
    assertFalse(watcher.hasRecordingWindow())
  }

  @Test
  fun recordingSettingsCountInAnyTable() {
    val resolver = context.contentResolver
    assertFalse(watcher.hasRecordingSetting())
    Settings.System.putString(resolver, "screenrecord_status", "0")
    assertFalse(watcher.hasRecordingSetting())
    Settings.System.putString(resolver, "screenrecord_status", "TRUE")
    assertTrue(watcher.hasRecordingSetting())
    Settings.System.putString(resolver, "screenrecord_status", "0")
    Settings.Global.putString(resolver, "is_screen_recording", "on")
    assertTrue(watcher.hasRecordingSetting())
  }

  @Test
  fun recordersAudioCounts() {
    val audio = shadowOf(context.getSystemService(AudioManager::class.java))
    fun record(source: Int, pkg: String) =
      audio.setActiveRecordingConfigurations(
        listOf(audio.createActiveRecordingConfiguration(1, source, pkg)), false
      )
    record(1, "com.example.voice")
    assertFalse(watcher.isAudioRecording())
    record(1, "com.vivo.screenrecorder")
    assertTrue(watcher.isAudioRecording())
    record(8, "com.example.voice")
    assertTrue(watcher.isAudioRecording())
  }

  @Test
  fun twoHitsArmASourceAndTwoMissesEndTheWatch() {
    val resolver = context.contentResolver
    Settings.Global.putString(resolver, "screen_record_status", "1")
    assertFalse(watcher.hasRecordingEnded())
    Settings.Global.putString(resolver, "screen_record_status", "0")
    assertFalse(watcher.hasRecordingEnded())
    assertFalse(watcher.hasRecordingEnded())

    Settings.Global.putString(resolver, "screen_record_status", "1")
    assertFalse(watcher.hasRecordingEnded())
    assertFalse(watcher.hasRecordingEnded())
    assertTrue(ScreenRecordWatcher.settingsArmed)
    Settings.Global.putString(resolver, "screen_record_status", "0")
    assertFalse(watcher.hasRecordingEnded())
    assertTrue(watcher.hasRecordingEnded())
    assertEquals(2, ScreenRecordWatcher.settingsMisses)
  }
}
