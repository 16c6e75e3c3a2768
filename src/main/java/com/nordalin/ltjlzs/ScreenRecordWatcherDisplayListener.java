package com.nordalin.ltjlzs;

import android.hardware.display.DisplayManager;

/**
 * 显示器增加或移除时立即触发一次录屏检查。
 */
public final class ScreenRecordWatcherDisplayListener implements DisplayManager.DisplayListener {

    @Override
    public void onDisplayAdded(int displayId) {
        if (ScreenRecordWatcher.isActive()) {
            ScreenRecordWatcher.instance.scheduleCheck(0L);
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        if (ScreenRecordWatcher.isActive()) {
            ScreenRecordWatcher.instance.scheduleCheck(0L);
        }
    }
}
