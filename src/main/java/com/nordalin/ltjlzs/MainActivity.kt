/*
 * Hosts the Flutter UI and answers three method channels: device identity, package queries and
 * export sharing on the main channel; accessibility, overlay and screen-capture control on the
 * second; and opening WeChat customer-service chats on the third. Device identifiers are gathered
 * on a delay and pushed to Flutter through deviceIdentityResult calls rather than returned as call
 * results. A finished recording reaches the activity through the companion's
 * notifyRecordingFinished, which writes the screenshot folder to SharedPreferences and forwards it
 * to the live instance. The folder is sent to Flutter only while the activity is resumed, and
 * onResume retries delivery until RecordingResultCallback clears the stored value. The static
 * instance, set in onCreate and cleared in onDestroy, is the only link from companion code to the
 * activity.
 */
package com.nordalin.ltjlzs

import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
  /**
   * Matched in onActivityResult to recognise the reply to requestScreenCapture.
   */
  private val screenCaptureRequestCode = 1001
  private val mainChannelName = "com.nordalin.ltjlzs/main"
  private val accessibilityChannelName = "app/accessibility_service"
  private val wechatChannelName = "app/wechat_service"
  private lateinit var channel: MethodChannel
  private var imei = ""
  private var androidId = ""
  private var pseudoId = ""
  private var guid = ""
  /**
   * Public so that DeviceIdCallback can write the OAID or the error text before calling
   * sendDeviceIdentity.
   */
  var oaid = ""
  var deviceError = ""
  /**
   * Folder still waiting to be delivered to Flutter; RecordingResultCallback sets it to null once
   * Flutter accepts it.
   */
  var screenshotDirPath: String? = null
  /**
   * Gates delivery of a finished recording: invokeMethod is only attempted between onResume and
   * onPause.
   */
  private var resumed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 设置实例，以便服务可以回调
    instance = this
    // 初始化悬浮按钮管理器
    OverlayButtonManager.init(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    // 只有当 instance 是当前 activity 时才清空
    if (instance == this) {
      // Skipping the check would let an older activity's onDestroy, if it runs after a newer
      // activity's onCreate, erase the newer reference.
      instance = null
    }
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    // After a process restart the field starts empty, so the folder saved by
    // savePendingScreenshotDir is restored from preferences.
    if (screenshotDirPath.isNullOrEmpty()) {
      screenshotDirPath = getPendingScreenshotDir(this)
    }
    dispatchPendingRecordingDelayed()
  }

  override fun onPause() {
    resumed = false
    super.onPause()
  }

  /**
   * Uses the in-memory folder, falls back to the stored one, and does nothing when neither exists.
   * The 500 ms task re-checks resumed and the channel at run time, so a pause within that window
   * skips delivery while the stored folder waits for the next resume.
   */
  private fun dispatchPendingRecordingDelayed() {
    val dirPath = (screenshotDirPath ?: getPendingScreenshotDir(this)) ?: return
    screenshotDirPath = dirPath
    // With no window or decor view, nothing is posted and delivery waits for a later resume.
    window?.decorView?.postDelayed({
      dispatchPendingRecording(dirPath)
    }, 500)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // sendDeviceIdentity uses this field without checking it, so it must run only after this
    // assignment; dispatchPendingRecording checks isInitialized itself.
    channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, mainChannelName)

    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "getDeviceIdentity" -> {
          try {
            // A non-boolean argument counts as false. Identity values reach Flutter through
            // deviceIdentityResult calls, not through this result, which is answered at once.
            val forceRefresh = call.arguments as? Boolean ?: false
            // Unless a refresh is forced, values already cached are sent at once; a fresh lookup
            // still follows and sends again when it completes.
            if (!forceRefresh && oaid.isNotEmpty()) {
              sendDeviceIdentity()
            }
            result.success("")
            DeviceIdentifier.register(application)
            // The identifiers are read one second later on the main thread; only the OAID arrives
            // asynchronously, through DeviceIdCallback.
            Handler(Looper.getMainLooper()).postDelayed({
              try {
                imei = DeviceIdentifier.getIMEI(this)
                androidId = DeviceIdentifier.getAndroidID(this)
                pseudoId = DeviceIdentifier.getPseudoID()
                guid = DeviceIdentifier.getGUID(this)
                DeviceID.getOAID(this, DeviceIdCallback(this))
              } catch (e: Exception) {
                e.printStackTrace()
                deviceError = e.toString()
                sendDeviceIdentity()
              }
            }, 1000)
          } catch (e: Exception) {
            e.printStackTrace()
            deviceError = e.toString()
            sendDeviceIdentity()
          }
        }
        "sdcardPath" -> {
          result.success(Environment.getExternalStorageDirectory().path)
        }
        "isApplicationInstall" -> {
          val packageName = call.arguments as? String ?: ""
          result.success(isAppInstalled(packageName))
        }
        "openApplication" -> {
          val packageName = call.arguments as? String ?: ""
          result.success(openApplication(packageName))
        }
        "getScreenshotBaseDir" -> {
          result.success(getScreenshotBaseDir(this).absolutePath)
        }
        "shareExportFiles" -> {
          // Expects a map such as {"paths": [...]}; a missing map or list becomes empty and
          // non-string entries are dropped. An empty result makes shareExportedFiles throw, which
          // is reported as share_failed.
          val paths = (call.arguments as? Map<*, *>)?.get("paths") as? List<*>
            ?: emptyList<Any?>()
          val filePaths = paths
            .mapNotNull { it as? String }
          try {
            shareExportedFiles(filePaths)
            result.success(true)
          } catch (e: Exception) {
            Log.e(TAG, "shareExportFiles failed: ${e.message}")
            result.error("share_failed", e.message, null)
          }
        }
      }
    }

    // 无障碍服务相关的 Method Channel
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      accessibilityChannelName
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "checkAccessibilityEnabled" -> {
          result.success(isAccessibilityEnabled())
        }
        "openAccessibilitySettings" -> {
          openAccessibilitySettings()
          result.success(null)
        }
        "showOverlay" -> {
          OverlayButtonManager.showOverlayButton()
          result.success(null)
        }
        "hideOverlay" -> {
          // 自动停止
          if (OverlayButtonManager.isSmoothMode) {
            // Smooth-scroll authorization is revoked before the overlay is hidden, so an
            // auto-export in progress is stopped with it.
            AutoExportAccessibilityService.authorizeSmoothScroll(false)
          }
          OverlayButtonManager.hideOverlayButton()
          result.success(null)
        }
        "checkOverlayPermission" -> {
          result.success(Settings.canDrawOverlays(this))
        }
        "requestOverlayPermission" -> {
          val intent =
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
          // NEW_TASK is set on each settings or external intent this activity starts here.
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          startActivity(intent)
          result.success(null)
        }
        "showSmoothOverlay" -> {
          // Without VIP status no overlay is shown and Flutter receives the vip_required error
          // code.
          if (AutoExportAccessibilityService.isVip) {
            OverlayButtonManager.showOverlayButton("smooth")
            result.success(null)
          } else {
            result.error("vip_required", "自动录屏需要会员", null)
          }
        }
        "authorizeSmoothScroll" -> {
          val authorized = call.arguments as? Boolean ?: false
          AutoExportAccessibilityService.authorizeSmoothScroll(authorized)
          result.success(null)
        }
        "requestScreenCapture" -> {
          // Answered at once; whether capture was granted is handled later in onActivityResult,
          // not reported through this result.
          requestScreenCapture()
          result.success(null)
        }
        else -> {
          result.notImplemented()
        }
      }
    }

    // 微信服务相关的 Method Channel
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, wechatChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "openCustomerServiceChat" -> {
            val corpId = call.argument<String>("corpId") ?: ""
            val url = call.argument<String>("url") ?: ""
            val success = openWechatCustomerService(corpId, url)
            result.success(success)
          }
          "isWechatInstalled" -> {
            result.success(isWechatInstalled())
          }
          else -> {
            result.notImplemented()
          }
        }
      }
  }

  /** 将 app 带回前台（使用前台服务方式） */
  private fun bringAppToFront() {
    // Tries a foreground service first; only if starting it throws does it launch the package's
    // own launch intent with NEW_TASK and CLEAR_TOP. A null launch intent or a second failure only
    // logs.
    try {
      // 使用前台服务方式将 app 带回前台
      val serviceIntent = Intent(this, ForegroundService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent)
      } else {
        startService(serviceIntent)
      }
      Log.d(TAG, "已启动前台服务来将 app 带回前台")
    } catch (e: Exception) {
      Log.e(TAG, "启动前台服务失败: ${e.message}")
      // 如果服务启动失败，尝试使用 Intent 启动
      try {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.let {
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          startActivity(it)
          Log.d(TAG, "已通过 Intent 将 app 带回前台")
        }
      } catch (e2: Exception) {
        Log.e(TAG, "将 app 带回前台失败: ${e2.message}")
      }
    }
  }

  /**
   * The folder is persisted first so that it survives even if the activity is not resumed. When
   * resumed it is delivered directly; otherwise the app is brought forward and onResume then
   * delivers the stored folder.
   */
  private fun onRecordingFinished(dirPath: String) {
    screenshotDirPath = dirPath
    savePendingScreenshotDir(this, dirPath)
    if (resumed) {
      dispatchPendingRecordingDelayed()
    } else {
      bringAppToFront()
    }
  }

  private fun dispatchPendingRecording(dirPath: String) {
    // Returning early keeps the stored folder, so the next onResume tries again.
    if (!resumed || !::channel.isInitialized) {
      return
    }
    val args = mapOf("screenshotDirPath" to dirPath)
    try {
      // The callback clears the pending folder only when Flutter replies true; errors or any other
      // reply leave it for a retry.
      channel.invokeMethod(
        "onRecordingFinished",
        args,
        RecordingResultCallback(this, dirPath)
      )
    } catch (e: Exception) {
      Log.e(TAG, "dispatchPendingRecording failed: ${e.message}")
    }
  }

  /** 将设备标识信息发送给 Flutter */
  fun sendDeviceIdentity() {
    // The identifier fields hold whatever has been gathered so far, possibly empty strings; brand,
    // manufacturer and model are always read from Build.
    channel.invokeMethod(
      "deviceIdentityResult",
      mapOf(
        "imei" to imei,
        "androidID" to androidId,
        "pseudoID" to pseudoId,
        "guid" to guid,
        "oaid" to oaid,
        "deviceError" to deviceError,
        "brand" to Build.BRAND,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL
      )
    )
  }

  companion object {
    private const val TAG = "MainActivity"
    private const val PREFS_NAME = "recording_pending"
    private const val KEY_SCREENSHOT_DIR = "screenshot_dir"
    /**
     * Static reference that companion methods use to reach the live activity; null when none
     * exists.
     */
    private var instance: MainActivity? = null

    /**
     * Gets the process Application through reflection on ActivityThread.currentApplication so it
     * works without a context; any reflection failure yields null.
     */
    @Suppress("PrivateApi")
    private fun currentApplication(): Application? {
      return try {
        val activityThread = Class.forName("android.app.ActivityThread")
        activityThread.getMethod("currentApplication")
          .invoke(null) as? Application
      } catch (e: Exception) {
        Log.e(TAG, "无法获取 Application context: ${e.message}")
        null
      }
    }

    /** 启动前台服务 */
    private fun startForegroundServiceSafely(application: Application?) {
      // A null application means no service is started.
      application?.let {
        try {
          val serviceIntent = Intent(it, ForegroundService::class.java)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            it.startForegroundService(serviceIntent)
          } else {
            it.startService(serviceIntent)
          }
        } catch (e: Exception) {
          Log.e(TAG, "启动前台服务失败: ${e.message}")
        }
      }
    }

    /** 从 native 层调用：通知 MainActivity 录制完成 */
    fun notifyRecordingFinished(screenshotDirPath: String) {
      Log.d(TAG, "notifyRecordingFinishedFromNative: $screenshotDirPath")

      val app: Application? = currentApplication()
      if (app != null) {
        savePendingScreenshotDir(app, screenshotDirPath)
      }

      // 优先使用单例获取 MainActivity 实例
      val activity = instance

      if (activity == null) {
        Log.e(TAG, "MainActivity instance is null, launching app")
        startForegroundServiceSafely(app)
        return
      }

      activity.onRecordingFinished(screenshotDirPath)
    }

    /** 保存待投递的截图目录，供 resume 或唤起后投递 */
    fun savePendingScreenshotDir(context: Context, dirPath: String) {
      // apply writes asynchronously; the in-memory preference value is updated immediately.
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_SCREENSHOT_DIR, dirPath)
        .apply()
    }

    /** The folder that holds each export's screenshot folder. */
    fun getScreenshotBaseDir(context: Context): File {
      // getExternalFilesDir returns null when external storage is unavailable; internal files are
      // used then.
      val picturesDir =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
      // For example, with external storage available the result is the app's external files
      // Pictures directory plus "screenshot"; otherwise filesDir plus "screenshot".
      return File(picturesDir, "screenshot")
    }

    /**
     * Null when nothing is pending, either never saved or cleared after Flutter accepted it.
     */
    fun getPendingScreenshotDir(context: Context): String? =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_SCREENSHOT_DIR, null)

    fun clearPendingRecording(context: Context) {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(KEY_SCREENSHOT_DIR)
        .apply()
    }
  }

  /** 请求屏幕录制权限 */
  private fun requestScreenCapture() {
    val projectionManager =
      getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val intent = projectionManager.createScreenCaptureIntent()
    // The outcome comes back through onActivityResult with screenCaptureRequestCode.
    startActivityForResult(intent, screenCaptureRequestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == screenCaptureRequestCode) {
      // If the user cancels or no data is returned, no callback is set and no service is started.
      if (resultCode == RESULT_OK && data != null) {
        // 设置回调，使用真正的 MediaProjection
        ScreenCaptureService.setPendingCallback {
          // 在主线程中处理
          Handler(Looper.getMainLooper()).post {
            val projectionManager =
              getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The projection is built from the resultCode and data captured from this result, and
            // the same instance is handed to both services; if it is null, neither service gets
            // one.
            val mediaProjection = projectionManager.getMediaProjection(resultCode, data)

            if (mediaProjection != null) {
              // 保存到 ScreenCaptureService
              ScreenCaptureService.setMediaProjection(mediaProjection)
              
              // 设置给 AutoExportAccessibilityService
              AutoExportAccessibilityService.setMediaProjection(mediaProjection)
            }
          }
        }

        // 启动屏幕录制服务
        val serviceIntent = Intent(this, ScreenCaptureService::class.java)
        // From Android O onward a service started from the app must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(serviceIntent)
        } else {
          startService(serviceIntent)
        }
      }
    }
  }

  /** 检查无障碍服务是否已启用 */
  private fun isAccessibilityEnabled(): Boolean {
    val accessibilityEnabled =
      Settings.Secure.getString(this.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?: return false
    val serviceName = ComponentName(this, AutoExportAccessibilityService::class.java)
    // The setting is one string listing every enabled service; a substring match on this service's
    // flattened component name decides the answer.
    return accessibilityEnabled.contains(serviceName.flattenToString())
  }

  /** 打开无障碍设置页面 */
  private fun openAccessibilitySettings() {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
  }

  /** 查找微信相关的包名（处理多个微信的情况） */
  private fun findWechatPackages(): MutableList<String> {
    // First checks a fixed list of package names; only if none is installed does it scan launcher
    // activities. In the scan, a package whose name contains both "tencent" and "mm" (such as
    // com.tencent.mm) is added once for each of its launcher activities, so duplicates are
    // possible.
    val packageNames = mutableListOf<String>()

    // 尝试查找微信包名
    val possiblePackageNames =
      arrayOf(
        "com.tencent.mm",
        "com.tencent.mm.xxx",
        "com.tencent.mm.x86",
        "com.tencent.mm.x64",
        "com.tencent.mm.clone",
        "com.tencent.mm.dual",
        "com.tencent.mm.work",
        "com.tencent.wework",
        "com.tencent.mm.multi"
      )

    for (packageName in possiblePackageNames) {
      try {
        // Throws NameNotFoundException for an absent package, which skips that name.
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        packageNames.add(packageName)
        Log.d(TAG, "找到微信包: $packageName")
      } catch (e: PackageManager.NameNotFoundException) {
        // 包名不存在，继续查找下一个
        continue
      }
    }

    // 如果通过包名没找到，尝试通过 Intent 查询
    if (packageNames.isEmpty()) {
      try {
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }

        val resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)

        for (resolveInfo in resolveInfos) {
          val packageName = resolveInfo.activityInfo.packageName
          // 检查是否是微信相关的包名（包含 tencent 和 mm）
          if (packageName.contains("tencent") && packageName.contains("mm")) {
            packageNames.add(packageName)
            Log.d(TAG, "通过 Intent 查询找到微信包: $packageName")
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "查询微信包名失败: ${e.message}")
      }
    }

    Log.d(TAG, "找到的微信包名列表: $packageNames")
    return packageNames
  }

  /**
   * 打开微信客服聊天
   * @param corpId 企业ID（未使用）
   * @param url 微信聊天链接
   * @return 是否成功
   */
  private fun openWechatCustomerService(corpId: String, url: String): Boolean {
    // corpId does not affect the result. The url is opened with ACTION_VIEW, limited to each found
    // package in turn, and the first startActivity that does not throw returns true.
    val packageNames = findWechatPackages()

    if (packageNames.isEmpty()) {
      Log.e(TAG, "没有找到已安装的微信")
      return false
    }

    for (packageName in packageNames) {
      try {
        // 直接使用 url 作为 schema
        val intent =
          Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
        startActivity(intent)
        Log.d(TAG, "成功通过包名 $packageName 唤起微信客服")
        return true
      } catch (e: Exception) {
        Log.e(TAG, "尝试通过包名 $packageName 唤起微信客服失败: ${e.message}")
        continue
      }
    }

    Log.e(TAG, "所有微信包名都无法唤起客服")
    return false
  }

  /** 检查微信是否已安装 */
  private fun isWechatInstalled(): Boolean {
    // Runs the full two-pass search each time, including its logging.
    return findWechatPackages().isNotEmpty()
  }

  /** 检查应用是否已安装 */
  private fun isAppInstalled(packageName: String): Boolean {
    return try {
      packageManager.getPackageInfo(packageName, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  /** 打开应用 */
  private fun openApplication(packageName: String): Boolean {
    return try {
      val intent = packageManager.getLaunchIntentForPackage(packageName)
      // With no launch intent, the market page for the package is opened and false is still
      // returned; any exception, such as no handler for the market link, also gives false.
      if (intent != null) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        true
      } else {
        // 如果无法通过 launch intent 打开，尝试通过应用市场
        val playStoreIntent =
          Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
          }
        startActivity(playStoreIntent)
        false
      }
    } catch (e: Exception) {
      false
    }
  }

  /**
   * 将第一个存在的文件复制到缓存目录，通过 FileProvider 以 PDF 形式分享给第三方应用
   */
  private fun shareExportedFiles(paths: List<String>) {
    // Only the first existing file is shared: for paths [a.pdf missing, b.pdf present], b.pdf is
    // copied. If none exist it throws, and the caller turns that into share_failed.
    val files = paths.map { File(it) }
    val first = files.firstOrNull { it.exists() } ?: throw IllegalStateException("没有可分享的文件")
    // The folder is wiped on each call, so it holds only the latest copy.
    val transDir = File(cacheDir, "export_share").apply {
      if (exists()) deleteRecursively()
      mkdirs()
    }
    val shareFile = File(transDir, first.name)
    first.copyTo(shareFile, overwrite = true)
    // The authority must match a FileProvider whose configured paths cover the cache folder;
    // otherwise getUriForFile throws.
    val uri: Uri = FileProvider.getUriForFile(
      this,
      "${packageName}.export.fileprovider",
      shareFile,
    )
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      // The MIME type is always PDF, whatever the file's extension.
      type = "application/pdf"
      putExtra(Intent.EXTRA_STREAM, uri)
      clipData = ClipData.newUri(contentResolver, shareFile.name, uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val resInfoList = packageManager.queryIntentActivities(
      shareIntent,
      PackageManager.MATCH_DEFAULT_ONLY,
    )
    // Read access is also granted explicitly to every app that can receive the intent, in addition
    // to the flag on the intent.
    for (resolveInfo in resInfoList) {
      grantUriPermission(
        resolveInfo.activityInfo.packageName,
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION,
      )
    }

    // The clip data and read flag are copied onto the chooser intent so the grant reaches the app
    // the user picks.
    val chooser = Intent.createChooser(shareIntent, "分享 PDF").apply {
      clipData = shareIntent.clipData
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(chooser)
  }
}
