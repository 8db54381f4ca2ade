/*
 * Static helpers for device facts: converting between dp and pixels with the display density, and
 * reading the Wi-Fi MAC address, the Settings.Secure ANDROID_ID value and the default display
 * size. The MAC address and the screen size array are kept in static fields, so later calls return
 * the stored values whatever Context is passed.
 */
package com.aigestudio.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

public final class DevUtil {
    /**
     * Once set, the same array is handed back to every caller, so writing into a returned array
     * changes what later calls see.
     */
    private static int[] screenSize;
    private static String mac = null;

    public static int dp2px(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dp(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 25 px at density 1.5 gives 16.67 + 0.5, cast to 17
        // dp.
        return (int) (px / scale + 0.5f);
    }

    @SuppressLint("HardwareIds")
    public static String getMACAddress(Context context) {
        // Without the permission, or when getConnectionInfo returns null, mac stays null and the
        // next call tries again.
        if (mac == null) {
            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final String permission = "android.permission.ACCESS_WIFI_STATE";
            final int perm = context.checkCallingOrSelfPermission(permission);

            if (perm == PackageManager.PERMISSION_GRANTED) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    mac = wifiInfo.getMacAddress();
                }
            }
        }
        return mac;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int[] getScreenSize(Context context) {
        if (null != screenSize)
            return screenSize;
        screenSize = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm)
            return new int[]{-1, -1};
        Display display = wm.getDefaultDisplay();
        if (null == display)
            return new int[]{-1, -1};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            //  Api 13起改用Point保存屏幕尺寸
            Point point = new Point();
            display.getSize(point);
            screenSize[0] = point.x;
            screenSize[1] = point.y;
        } else {
            screenSize[0] = display.getWidth();
            screenSize[1] = display.getHeight();
        }
        return screenSize;
    }
}
