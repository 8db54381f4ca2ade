package com.aigestudio.core.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * System services helpers. A service that is absent, or a permission that is not held, gives an
 * empty string, null or false instead of an exception.
 */
public final class SysUtil {
    public static String getSimOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return null == tm ? "" : tm.getSimOperatorName();
    }

    /**
     * Needs READ_PHONE_STATE, and newer systems refuse it to ordinary apps.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getSimIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return null == tm ? "" : tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The type name of the active network, such as "WIFI" or "MOBILE", or "" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return null == info ? "" : info.getTypeName();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return null != info && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return null == cm ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }
}
