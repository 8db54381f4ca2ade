package com.aigestudio.omniknight;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.aigestudio.core.utils.AppUtil;
import com.aigestudio.core.utils.SecureUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备参数<br/>
 * The device's values that the requests send. The ids come from PreferenceStore, so
 * PreferenceStore.init must have run first.
 */
final class DeviceParams {
    /**
     * 获取标准UserAgent格式
     */
    static String getUserAgent(Context ctx) {
        return WebSettings.getDefaultUserAgent(ctx);
    }

    /**
     * A new map on every call, so a caller may add to it. "cp" is the app's channel.
     */
    static Map<String, String> getBaseParams(Context ctx) {
        Map<String, String> params = new HashMap<>();
        params.put("cp", AppUtil.getMetaData(ctx, "UMENG_CHANNEL"));
        params.put("uid", PreferenceStore.getInstance().getUUID());
        params.put("mac", PreferenceStore.getInstance().getMAC());
        params.put("dev", Build.MODEL);
        params.put("ver", AppUtil.getVersionName(ctx));
        return params;
    }

    /**
     * The ids that identify this device, hashed together.
     */
    static String getDeviceKey(Context ctx) {
        PreferenceStore store = PreferenceStore.getInstance();
        return SecureUtil.md5(store.getUUID() + store.getAID() + store.getMAC(), false, true);
    }

    /**
     * The standard User-Agent followed by the app's package and version.
     */
    static String getExtraParams(Context ctx) {
        return getUserAgent(ctx) + " " + ctx.getPackageName() + "/" + AppUtil.getVersionName(ctx);
    }
}
