/*
 * Builds ad requests on top of a shared thread pool and turns JSON responses into ad objects. The
 * constructor gathers device, app and network values into the maps and strings that subclasses
 * send. Parsed results and error codes reach callers through notifyData and notifyCode, which post
 * the callback to the main looper. Every instance method is synchronized on the request object, so
 * parsing and dispatch on one instance never overlap.
 */
package com.aigestudio.omniknight;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aigestudio.core.utils.AppUtil;
import com.aigestudio.core.utils.DevUtil;
import com.aigestudio.core.utils.SysUtil;
import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDLTX;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求基类<br/>
 * 主要负责管理线程池和初始化请求参数
 */
abstract class AdRequestBase {
    /*线程池参数声明*/
    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * The pool size follows the core count: with 4 cores there are 5 core threads and at most 11
     * threads.
     */
    private final static int corePoolSize = cpuCount + 1;
    private final static int maxPoolSize = corePoolSize * 2 + 1;
    /**
     * Tasks wait in this bounded queue of 64 once all core threads are busy; extra threads up to
     * maxPoolSize start only when it is full.
     */
    private final static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(64);
    private final static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named by a rising counter ("1", "2", ...), shared by every thread this
            // pool creates.
            return new Thread(runnable, counter.getAndIncrement() + "");
        }
    };
    private final static RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            try {
                // When the queue is full and all threads are running, put blocks the submitting
                // thread until a slot frees, so no task is dropped; an interrupt while waiting
                // drops the task after printing the trace.
                executor.getQueue().put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker finished the
     * request.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 初始化线程池
     */
    final static ExecutorService executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1,
            TimeUnit.SECONDS, workQueue, threadFactory, rejectedHandler);

    /*基础参数*/
    final Map<String, String> baseInfo;
    final Map<String, String> deviceInfo = new HashMap<>();
    final String extraInfo;
    final String apiUrl;

    AdRequestBase(Context context) {
        // DeviceParams supplies the starting base map, which is then added to here with key,
        // package and area values.
        baseInfo = DeviceParams.getBaseParams(context);
        baseInfo.put("", DeviceParams.getDeviceKey(context));
        baseInfo.put("", context.getPackageName());
        baseInfo.put("", Omni.area == Area.IN ? "" : "");
        int[] res = DevUtil.getScreenSize(context);
        deviceInfo.put("res", res[0] + "" + res[1]);
        deviceInfo.put("", "android");
        deviceInfo.put("", Build.VERSION.RELEASE);
        deviceInfo.put("dev", Build.MODEL);
        // The current time in milliseconds at construction, so each request object carries its own
        // value.
        deviceInfo.put("random", String.valueOf(System.currentTimeMillis()));
        deviceInfo.put("uid", PreferenceStore.getInstance().getUUID());
        deviceInfo.put("", PreferenceStore.getInstance().getAID());
        deviceInfo.put("pkg", context.getPackageName());
        deviceInfo.put("", AppUtil.getVersionName(context));
        deviceInfo.put("", String.valueOf(AppUtil.getVersionCode(context)));
        deviceInfo.put("", AppUtil.getMetaData(context, "UMENG_CHANNEL"));
        deviceInfo.put("", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("pkg", context.getPackageName());
        deviceInfo.put("mac", PreferenceStore.getInstance().getMAC());
        // Locale.toString marks a script with "#", e.g. "zh_CN_#Hans"; removing it gives
        // "zh_CN_Hans".
        String lang = Locale.getDefault().toString().replace("#", "");
        try {
            URLEncoder.encode(lang, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        deviceInfo.put("lang", lang);
        deviceInfo.put("sim", SysUtil.getSimOperatorName(context));
        deviceInfo.put("imei", SysUtil.getSimIMEI(context));
        deviceInfo.put("net", SysUtil.getNetWorkType(context));
        // The endpoint depends on the global Omni.area; UrlResolver.server swaps in the
        // omni.server system property's host and port when that property is set.
        if (Omni.area == Area.OS) {
            apiUrl = UrlResolver.server("http://172.18.0.35:8088/newsapis/trunk/branches/rome/html/rome_jgz_api/");
        } else {
            apiUrl = UrlResolver.server("http://172.18.0.35:8088/newsapis/trunk/html/jgz_api/");
        }
        extraInfo = DeviceParams.getExtraParams(context);
    }

    /**
     * A null callback is ignored; otherwise onFinish is queued on the main thread and runs after
     * this method returns.
     */
    private synchronized <T> void postCallback(final Callback<T> callback, final boolean success,
                                               final T data, final int code, final Object cookie) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(success, data, code, cookie);
                }
            });
        }
    }

    /**
     * Failure path: success is false and data is null, with the caller's code passed through.
     */
    private synchronized <T> void dispatchCode(Callback<T> callback, int code, Object cookie) {
        postCallback(callback, false, null, code, cookie);
    }

    /**
     * Success path: the code is fixed at -1, so callers tell results apart by the success flag.
     */
    private synchronized <T> void dispatchData(Callback<T> callback, T data, Object cookie) {
        postCallback(callback, true, data, -1, cookie);
    }

    private synchronized String[] parseStringArray(JSONArray array) {
        String[] stringArray = null;
        // Returns null for both a missing and an empty array, never a zero-length array; elements
        // are read with optString.
        if (array != null && array.length() != 0) {
            stringArray = new String[array.length()];
            for (int i = 0; i < stringArray.length; i++)
                stringArray[i] = array.optString(i);
        }
        return stringArray;
    }

    /**
     * 解析广告有效数据
     *
     * @param content 广告数据字符串
     * @return 解析后的广告
     * @throws JSONException 解析异常
     */
    synchronized MADAll parseAd(String content) throws JSONException {
        MADAll ad = null;

        // Malformed content throws JSONException to the caller; a missing node only logs and leads
        // to a null result.
        JSONObject data = new JSONObject(content).optJSONObject("");
        if (data == null) {
            if (Omni.LOG) Log.e("", "Can not find data node cnf!");
        } else {
            JSONObject cnf = data.optJSONObject("dgfly");
            if (cnf == null) {
                if (Omni.LOG) Log.e("", "Can not find data node dgfly!");
            } else {
                String type = cnf.optString("adtype");
                if (type == null) {
                    if (Omni.LOG) Log.e("", "Parse json data without ad type!");
                } else {
                    // Fields absent from the JSON take defaults: duration 10000, install 2,
                    // confirm "0", close 1, the boolean flags false.
                    ad = new MADAll();
                    ad.type = type;
                    ad.duration = cnf.optInt("", 10000);
                    ad.dpLink = cnf.optString("");
                    ad.sbFMMosaic = cnf.optBoolean("", false);
                    ad.sbFMReplace = cnf.optBoolean("", false);
                    ad.install = cnf.optInt("", 2);
                    ad.confirm = cnf.optString("", "0");
                    ad.rpShow = parseStringArray(cnf.optJSONArray(""));
                    ad.rpClick = parseStringArray(cnf.optJSONArray(""));
                    ad.rpDLStart = parseStringArray(cnf.optJSONArray(""));
                    ad.rpDLFinish = parseStringArray(cnf.optJSONArray(""));
                    ad.rpInstall = parseStringArray(cnf.optJSONArray(""));
                    ad.rpActivate = parseStringArray(cnf.optJSONArray(""));
                    ad.vsb = cnf.optBoolean("", false);
                    ad.close = cnf.optInt("", 1);
                    ad.browser = cnf.optBoolean("in_broser", false);
                    // Only "splash", "banner" and "bb" yield an ad; optString gives "" for a
                    // missing adtype, which lands in the default branch.
                    switch (ad.type) {
                        case "splash":
                        case "banner":
                            ad.url = cnf.optString("url");
                            ad.hrefType = cnf.optInt("hrefType");
                            ad.href = cnf.optString("href");
                            ad.source = cnf.optString("");
                            // Without ratio fields an image ad gets a width ratio of 1 and a
                            // height ratio of 0.3.
                            ad.ratioWidth = cnf.optDouble("h_ratio", 1);
                            ad.ratioHeight = cnf.optDouble("ratio", 0.3);
                            ad.dest = cnf.optString("dest_key");
                            ad.offsetY = cnf.optString("");
                            ad.override = cnf.optBoolean("rmsol");
                            ad.si = cnf.optBoolean("");
                            break;
                        case "bb":
                            // For "bb" the url comes from the download link rather than an image
                            // url, and images is null when ad_img is missing or empty.
                            ad.url = cnf.optString("down_url");
                            ad.title = cnf.optString("name");
                            ad.display = cnf.optString("show_type");
                            ad.icon = cnf.optString("icon_img");
                            ad.images = parseStringArray(cnf.optJSONArray("ad_img"));
                            ad.desc = cnf.optString("desc");
                            ad.width = cnf.optInt("");
                            ad.height = cnf.optInt("");
                            ad.rpCustom = parseStringArray(cnf.optJSONArray(""));
                            ad.dlSign = cnf.optBoolean("dlSign");
                            ad.logo = cnf.optBoolean("logo");
                            break;
                        default:
                            if (Omni.LOG) Log.e("DB_FORTUNE", "Parse json data with unknown show type!");
                            // Returns null even though an MADAll was already built, so callers see
                            // an unknown type the same as a missing node.
                            return null;
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Reports a failure code with no cookie; see dispatchCode.
     */
    synchronized <T> void notifyCode(Callback<T> callback, int code) {
        dispatchCode(callback, code, null);
    }

    /**
     * Reports parsed data with no cookie; see dispatchData.
     */
    synchronized <T> void notifyData(Callback<T> callback, T data) {
        dispatchData(callback, data, null);
    }

    synchronized MADDLTX parseDltx(String content) throws JSONException {
        MADDLTX ad = null;
        // Reads the click id and download link from the "data" node; null when that node is
        // missing, and malformed content throws.
        JSONObject data = new JSONObject(content).optJSONObject("data");
        if (data == null) {
            if (Omni.LOG) Log.e("", "Can not find data node data!");
        } else {
            ad = new MADDLTX();
            ad.cid = data.optString("clickid");
            ad.dlUrl = data.optString("dstlink");
        }
        return ad;
    }
}
