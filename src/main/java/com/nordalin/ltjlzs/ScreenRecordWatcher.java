package com.nordalin.ltjlzs;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 监听屏幕录制是否已停止。
 */
public final class ScreenRecordWatcher {

    public static final List<String> recordingSettingKeys;
    public static final Set<String> recorderPackages;
    public static final List<String> recordingTexts;
    public static boolean displayArmed;
    public static int displayHits;
    public static int displayMisses;
    public static DisplayManager.DisplayListener displayListener;
    public static boolean audioArmed;
    public static int audioHits;
    public static int audioMisses;
    public static boolean clientPackageFailed;
    public static boolean settingsArmed;
    public static int settingsHits;
    public static int settingsMisses;
    public static boolean windowArmed;
    public static int windowHits;
    public static int windowMisses;
    public static boolean active;
    public static Context appContext;
    public static boolean reflectionFailed;
    public static final ScreenRecordWatcher instance;
    public static final Handler mainHandler;
    public static final Runnable scanRunnable;

    public final boolean isRunning() {
        return active;
    }

    /**
     * Calling start while already running does nothing, so counters are not reset mid-session.
     */
    public final void start(Context context) {
        if (active) return;
        active = true;
        // Only the application context is kept in this static field, so no shorter-lived context
        // is held by it.
        appContext = context.getApplicationContext();
        // Every source starts unarmed with zero counts, so hits left over from an earlier session
        // cannot arm a source or end this one.
        displayHits = 0;
        windowHits = 0;
        settingsHits = 0;
        audioHits = 0;
        displayMisses = 0;
        windowMisses = 0;
        settingsMisses = 0;
        audioMisses = 0;
        displayArmed = false;
        windowArmed = false;
        settingsArmed = false;
        audioArmed = false;
        clientPackageFailed = false;
        reflectionFailed = false;
        // The listener is registered before the first check is posted. With a delay of zero, that
        // check still runs on a later main-loop turn, not inside start.
        this.registerDisplayListener();
        this.scheduleCheck(0L);
        Log.d("ScreenRecordWatcher", "start");
    }

    public final void stop() {
        if (!active) return;
        // Clearing active first makes any check or display callback that is already queued return
        // without doing anything.
        active = false;
        mainHandler.removeCallbacks(scanRunnable);
        // This must run before appContext is cleared, because unregisterDisplayListener reads
        // appContext to find the DisplayManager.
        this.unregisterDisplayListener();
        appContext = null;
        Log.d("ScreenRecordWatcher", "stop");
    }

    public final void registerDisplayListener() {
        Context context = appContext;
        if (context != null) {
            DisplayManager displayManager = context.getSystemService(DisplayManager.class);
            if (displayManager != null) {
                displayListener = new ScreenRecordWatcherDisplayListener();
                displayManager.registerDisplayListener(displayListener, mainHandler);
            }
        }
    }

    public final void unregisterDisplayListener() {
        Context context = appContext;
        DisplayManager.DisplayListener listener = displayListener;
        displayListener = null;
        if (context != null && listener != null) {
            DisplayManager displayManager = context.getSystemService(DisplayManager.class);
            if (displayManager != null) displayManager.unregisterDisplayListener(listener);
        }
    }

    /**
     * Only queues a check while running, so a late caller cannot restart polling after stop.
     */
    public final void rescheduleIfActive() {
        if (active) this.scheduleCheck(0L);
    }

    public final void scheduleCheck(long delayMs) {
        // Removing first keeps at most one scan pending, so bursts of display events collapse into
        // a single check.
        mainHandler.removeCallbacks(scanRunnable);
        mainHandler.postDelayed(scanRunnable, delayMs);
    }

    public final void checkRecording() {
        if (!active) return;
        // True once some armed source has missed twice in a row.
        boolean stopped = this.hasRecordingEnded();
        if (!stopped) {
            // Polls every 600 ms while recording is still believed to be on.
            this.scheduleCheck(600L);
        } else {
            Log.d("ScreenRecordWatcher", "screen recording ended, stop smooth scroll");
            // Stopping first clears active, so smooth-scroll shutdown cannot trigger another
            // check.
            this.stop();
            AutoExportAccessibilityService.Companion.stopSmoothScroll();
        }
    }

    /**
     * 汇总各检测来源，返回录屏是否已结束。
     */
    public final boolean hasRecordingEnded() {
        boolean display = this.hasRecordingDisplay();
        boolean window = this.hasRecordingWindow();
        boolean settings = this.hasRecordingSetting();
        boolean audio = this.isAudioRecording();
        Track displayTrack = this.computeTrack(display, displayHits, displayMisses, displayArmed);
        displayHits = displayTrack.getHits();
        displayMisses = displayTrack.getMisses();
        displayArmed = displayTrack.getArmed();
        Track windowTrack = this.computeTrack(window, windowHits, windowMisses, windowArmed);
        windowHits = windowTrack.getHits();
        windowMisses = windowTrack.getMisses();
        windowArmed = windowTrack.getArmed();
        Track settingsTrack = this.computeTrack(settings, settingsHits, settingsMisses, settingsArmed);
        settingsHits = settingsTrack.getHits();
        settingsMisses = settingsTrack.getMisses();
        settingsArmed = settingsTrack.getArmed();
        Track audioTrack = this.computeTrack(audio, audioHits, audioMisses, audioArmed);
        audioHits = audioTrack.getHits();
        audioMisses = audioTrack.getMisses();
        audioArmed = audioTrack.getArmed();
        // Only logs once some source is armed, to keep idle polls quiet.
        if (displayArmed || windowArmed || settingsArmed || audioArmed) {
            Log.d("ScreenRecordWatcher", "display=" + display + " window=" + window + " settings=" + settings + " audio=" + audio);
        }
        return displayTrack.getStopped() || windowTrack.getStopped() || settingsTrack.getStopped() || audioTrack.getStopped();
    }

    public final boolean hasRecordingDisplay() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        if (displayManager == null) {
            return false;
        }
        Display[] displays = displayManager.getDisplays();

        for (Display display : displays) {
            // The default display is always skipped.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                String name = display.getName();
                String lowerName = null;
                if (name != null) {
                    lowerName = name.toLowerCase(Locale.ROOT);
                }

                if (lowerName == null) {
                    lowerName = "";
                }

                // A secondary display with a null or empty name counts as a recording display too.
                if (lowerName.length() == 0 || lowerName.contains("record") || lowerName.contains("capture") || lowerName.contains("mirror") || lowerName.contains("screen")) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean hasRecordingWindow() {
        AccessibilityService service = AutoExportAccessibilityService.Companion.getInstance();
        if (service == null) {
            return false;
        }
        List<AccessibilityWindowInfo> windows = null;
        try {
            windows = service.getWindows();
        } catch (Exception e) {
            // 读取窗口失败时视为没有窗口
        }
        if (windows == null) {
            return false;
        }

        for (AccessibilityWindowInfo windowInfo : windows) {
            // The title is checked first, so a matching window returns before its node tree is
            // fetched.
            String title = this.windowTitle(windowInfo);
            if (this.containsRecordingText(title)) {
                return true;
            }
            AccessibilityNodeInfo root = null;
            try {
                root = windowInfo.getRoot();
            } catch (Exception e) {
                // 无法获取根节点时跳过该窗口
            }
            if (root == null) {
                continue;
            }
            try {
                CharSequence packageName = root.getPackageName();
                String pkg = packageName != null ? packageName.toString() : null;
                if (pkg == null) {
                    pkg = "";
                }
                if (this.isRecorderPackage(pkg)) {
                    return true;
                }
                // System UI is never a recorder package, so only its node tree is searched for
                // recording text. Other packages' windows are skipped.
                if (!pkg.equals("com.android.systemui")) {
                    continue;
                }
                // The budget array is shared across the whole recursion, so at most 160 nodes of
                // this window are visited.
                if (!this.searchNodeForText(root, 0, new int[]{160})) {
                    continue;
                }
            } finally {
                // Runs on every path through the try, including both continues and the true result
                // that follows.
                root.recycle();
            }
            return true;
        }
        return false;
    }

    /**
     * Texts saying the recording was saved or finished do not count, so a completion notice never
     * reads as active recording.
     */
    public final boolean containsRecordingText(String text) {
        if (text.length() == 0) {
            return false;
        }
        // 已保存/已完成的提示不算正在录屏
        if (!text.contains("已保存") && !text.contains("已完成") && !text.contains("保存成功")) {
            if (recordingTexts.isEmpty()) {
                return false;
            }
            for (String recordingText : recordingTexts) {
                if (StringsKt.contains(text, recordingText, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在节点树中查找录屏提示文字，限制递归深度和节点数量。
     */
    public final boolean searchNodeForText(AccessibilityNodeInfo node, int depth, int[] budget) {
        if (depth <= 8) {
            int remaining = budget[0];
            if (remaining > 0) {
                budget[0] = remaining - 1;
                StringBuilder builder = new StringBuilder();
                CharSequence text = node.getText();
                // Text and content description are joined with a space, so a phrase split across
                // the two fields can match.
                builder.append(text == null ? "" : text).append(' ');
                CharSequence description = node.getContentDescription();
                builder.append(description != null ? description : "");
                if (this.containsRecordingText(builder.toString())) {
                    return true;
                }
                int childCount = node.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) {
                        boolean found;
                        try {
                            found = this.searchNodeForText(child, depth + 1, budget);
                        } catch (Throwable e) {
                            // The child is recycled on the exception path as well, before
                            // rethrowing.
                            child.recycle();
                            throw e;
                        }
                        if (found) {
                            child.recycle();
                            return true;
                        }
                        child.recycle();
                    }
                }
            }
        }
        return false;
    }

    public final String windowTitle(AccessibilityWindowInfo window) {
        CharSequence title = window.getTitle();
        String result = title != null ? title.toString() : null;
        return result == null ? "" : result;
    }

    public final boolean hasRecordingSetting() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }

        // Each key is read from the System, Secure and Global tables. A failed read counts as no
        // value for that table, so one unreadable table does not hide the others.
        for (String key : recordingSettingKeys) {
            String[] values = new String[3];
            String systemValue;
            try {
                systemValue = Settings.System.getString(resolver, key);
            } catch (Throwable e) {
                systemValue = null;
            }
            values[0] = systemValue;
            String secureValue;
            try {
                secureValue = Settings.Secure.getString(resolver, key);
            } catch (Throwable e) {
                secureValue = null;
            }
            values[1] = secureValue;
            String globalValue;
            try {
                globalValue = Settings.Global.getString(resolver, key);
            } catch (Throwable e) {
                globalValue = null;
            }
            values[2] = globalValue;
            List<String> settings = CollectionsKt.listOfNotNull(values);
            if (settings.isEmpty()) {
                continue;
            }
            for (String setting : settings) {
                // A value of "1", "true" or "on" in any table marks recording as on.
                if (setting.equals("1") || setting.equalsIgnoreCase("true") || setting.equals("on")) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isAudioRecording() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        if (audioManager == null) {
            return false;
        }

        List<AudioRecordingConfiguration> configurations;
        try {
            configurations = audioManager.getActiveRecordingConfigurations();
        } catch (Exception e) {
            // Any failure to read the active recordings counts as no recording.
            return false;
        }

        if (configurations != null && configurations.isEmpty()) {
            return false;
        }
        for (AudioRecordingConfiguration config : configurations) {
            if (this.isRecorderAudio(config)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isRecorderAudio(AudioRecordingConfiguration config) {
        // The package is read by reflection. Once that lookup has failed, it returns null for the
        // rest of the session.
        String packageName = this.invokeStringMethod(config, "getClientPackageName");
        if (packageName != null && this.isRecorderPackage(packageName)) {
            return true;
        } else {
            // Reached when the package is unknown or is not a recorder. A client audio source of
            // REMOTE_SUBMIX still counts as recorder audio.
            return this.invokeIntMethod(config, "getClientAudioSource") == MediaRecorder.AudioSource.REMOTE_SUBMIX;
        }
    }

    public final boolean isRecorderPackage(String packageName) {
        if (packageName.length() == 0) {
            return false;
        } else {
            // System UI is excluded here even though it can show recording controls. It is handled
            // by the text search in hasRecordingWindow.
            return packageName.equals("com.android.systemui") ? false : (recorderPackages.contains(packageName) || packageName.contains("screenrecord") || packageName.contains("smartshot") || packageName.contains("screenrecorder"));
        }
    }

    public final int invokeIntMethod(Object target, String methodName) {
        // After one reflection failure, every later call returns -1 until start resets the flag.
        if (reflectionFailed) {
            return -1;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            Integer value = result instanceof Integer ? (Integer) result : null;
            if (value != null) {
                return value;
            }
            // A non-Integer result gives -1 but does not set the failure flag.
            return -1;
        } catch (Exception e) {
            reflectionFailed = true;
            return -1;
        }
    }

    public final String invokeStringMethod(Object target, String methodName) {
        if (clientPackageFailed) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            if (result instanceof String) {
                return (String) result;
            }
            return null;
        } catch (Exception e) {
            clientPackageFailed = true;
            return null;
        }
    }

    /**
     * 连续两次命中才进入监视状态，之后连续两次未命中即判定录屏结束。
     */
    public final Track computeTrack(boolean detected, int hits, int misses, boolean armed) {
        if (detected) {
            int newHits = hits + 1;
            boolean newArmed = armed || newHits >= 2;
            return new Track(newHits, 0, newArmed, false);
        }
        if (!armed) {
            return new Track(0, 0, false, false);
        }
        int newMisses = misses + 1;
        return new Track(hits, newMisses, true, newMisses >= 2);
    }

    static {
        instance = new ScreenRecordWatcher();
        // Checks and display callbacks are posted to this main-looper handler, so those scans run
        // on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        scanRunnable = () -> runCheck();
        recordingSettingKeys = Arrays.asList("screen_record_status", "screenrecord_status", "screen_record_state", "screenrecord_is_running", "vivo_screen_record_status", "vivo_screenrecord_status", "screenrecorder_status", "is_screen_recording", "miui_screen_record_status", "oplus_screen_record_status", "coloros_screen_record_status", "huawei_screen_record_status", "honor_screen_record_status");
        recorderPackages = new HashSet<>(Arrays.asList("com.vivo.smartshot", "com.vivo.screenrecorder", "com.iqoo.screenrecorder", "com.huawei.screenrecorder", "com.hihonor.screenrecorder", "com.coloros.screenrecorder", "com.oplus.screenrecorder", "com.oneplus.screenrecord", "com.miui.screenrecorder", "com.xiaomi.screenrecorder", "com.samsung.android.app.smartcapture", "com.meizu.media.screenrecord", "com.transsion.screenrecorder", "com.zui.screenrecorder"));
        recordingTexts = Arrays.asList("正在录屏", "正在录制", "录屏中", "停止录屏", "结束录屏", "停止录制", "结束录制", "screen recording", "stop recording", "screen recorder");
    }

    public static final boolean isActive() {
        return active;
    }

    public static final void runCheck() {
        instance.checkRecording();
    }

    /**
     * Immutable result of one computeTrack step, copied back into the static counters of the
     * matching source.
     */
    public static final class Track {
        public final int hits;
        public final int misses;
        public final boolean armed;
        public final boolean stopped;

        public Track(int hits, int misses, boolean armed, boolean stopped) {
            this.hits = hits;
            this.misses = misses;
            this.armed = armed;
            this.stopped = stopped;
        }

        public final boolean getArmed() {
            return this.armed;
        }

        public final int getHits() {
            return this.hits;
        }

        public final int getMisses() {
            return this.misses;
        }

        public final boolean getStopped() {
            return this.stopped;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Track)) {
                return false;
            }
            Track track = (Track) other;
            if (hits != track.hits) {
                return false;
            }
            if (misses != track.misses) {
                return false;
            }
            if (armed != track.armed) {
                return false;
            }
            return stopped == track.stopped;
        }

        @Override
        public int hashCode() {
            return ((Integer.hashCode(hits) * 31 + Integer.hashCode(misses)) * 31 + Boolean.hashCode(armed)) * 31
                    + Boolean.hashCode(stopped);
        }

        @Override
        public String toString() {
            return "Track(hits=" + hits + ", misses=" + misses + ", armed=" + armed + ", stopped=" + stopped + ")";
        }
    }
}
