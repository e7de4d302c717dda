package com.ralderia.screenshot;

/**
 * 屏幕截图接口
 *
 */
public interface ScreenshotListener {
    // 当屏幕截图时触发
    void onScreenshot(String filePath);
}
