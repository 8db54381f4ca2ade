/*
 * Single entry point for the ad and news client: a lazily created singleton that, after init,
 * forwards fetch and report calls to a RemoteFetcher and keeps ad caches and sent-report records
 * in two DAOs. init must run before any instance method that uses cache, reportDao or api, since
 * those stay null until then. When reportAdvert gets a click id, it sends the URLs once per show
 * and event, checking the report DAO first and recording afterwards. Static helpers rewrite
 * ad-tracking URL arrays in place with a click id or touch coordinates before they are reported.
 */
package com.aigestudio.omniknight;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.aigestudio.omniknight.daos.DaoADCache;
import com.aigestudio.omniknight.daos.DaoADReport;
import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADCache;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.entities.visions.MVSNews;
import com.aigestudio.omniknight.entities.visions.MVSTab;
import com.aigestudio.omniknight.entities.visions.MVSToken;
import com.aigestudio.pandora.Pandora;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统一请求入口
 */
public final class Omni implements RemoteApi {
    public static final String REPORT_SOURCE_AD_UC = "ucad";
    public static final String REPORT_SOURCE_WIFI = "wifi";
    public static final String REPORT_SOURCE_OPEN_APP = "open_app";
    public static final String REPORT_SOURCE_NOTIFY = "tz";
    public static final String REPORT_SOURCE_UNLOCK = "js";
    public static final String REPORT_SOURCE_ICON_VIDEO = "isp";
    public static final String REPORT_SOURCE_ICON_SHOP = "igw";
    public static final String REPORT_SOURCE_ICON_MAIN = "itt";
    public static final String REPORT_SOURCE_ICON_RECRUIT = "izp";
    public static final String REPORT_SOURCE_ICON_SEARCH = "iss";
    public static final String REPORT_SOURCE_ICON_IMAGE = "imt";
    /**
     * Four of the six icon sources; MAIN and SEARCH are not included.
     */
    public static final String REPORT_ICON_SOURCE[] = {
            REPORT_SOURCE_ICON_VIDEO,
            REPORT_SOURCE_ICON_SHOP,
            REPORT_SOURCE_ICON_IMAGE,
            REPORT_SOURCE_ICON_RECRUIT
    };

    public static final String REPORT_ACTION_SHOW = "show";
    public static final String REPORT_ACTION_GET = "get";
    public static final String REPORT_ACTION_CLICK = "click";
    public static final String REPORT_ACTION_DELETE = "del";
    public static final String REPORT_ACTION_REQUEST = "request";
    public static final String REPORT_ACTION_CLOSE = "close";
    public static final String REPORT_ACTION_ICON_MAKE = "make";
    public static final String REPORT_ACTION_OPEN = "open";
    public static final String REPORT_ACTION_PAGE_TIME = "page_time";
    public static final String REPORT_ACTION_CHANNEL_CLICK = "channel_click";
    public static final String REPORT_ACTION_OPEN_TIME = "open_time";
    public static final String REPORT_ACTION_DETAIL_TIME = "news_time";
    public static final String REPORT_ACTION_DETAIL_CLICK = "news_page";
    public static final String REPORT_ACTION_HOME = "home";
    public static final String REPORT_ACTION_CHANNEL_ITEM_CLICK = "list_click";
    public static final String REPORT_ACTION_CHANNEL_TIME = "list_time";
    public static final String REPORT_ACTION_CHANNEL_REFRESH = "list_r";

    /**
     * Package-private and static, so code in this package reads the region chosen by the latest
     * init.
     */
    static Area area;
    /**
     * Declared volatile so the double-checked lock in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile Omni instance;
    private DaoADCache cache;
    private DaoADReport reportDao;
    /**
     * Holds a RemoteFetcher once init has run; every fetch and report method forwards here.
     */
    private RemoteApi api;
    /**
     * Checked before each diagnostic log line in this class; set it through setLog so Pandora
     * logging follows.
     */
    public static boolean LOG = false;

    public static Omni getInstance() {
        if (null == instance) synchronized (Omni.class) {
            if (null == instance) instance = new Omni();
        }
        return instance;
    }

    /**
     * 获取标准UserAgent格式
     *
     * @param ctx 上下文
     * @return 标准User-Agent
     */
    public static String getUserAgent(Context ctx) {
        return DeviceParams.getUserAgent(ctx);
    }

    public static void setLog(boolean on) {
        LOG = on;
        Pandora.setLog(on);
    }

    /**
     * 初始化,地区将通过{@link java.util.Locale#getCountry()}自动获取
     *
     * @param ctx 上下文
     */
    public void init(Context ctx) {
        // A country code of "CN" in any case selects IN; any other value, including an empty one,
        // selects OS.
        String country = ctx.getResources().getConfiguration().locale.getCountry();
        if (LOG)
            Log.i("OMNI", "自动识别到的国家代码为：" + country);
        init(ctx, country.equalsIgnoreCase("cn") ? Area.IN : Area.OS);
    }

    /**
     * 初始化,需手动设置地区
     *
     * @param ctx  上下文
     * @param area 地区
     */
    public void init(Context ctx, Area area) {
        Omni.area = area;
        // Calling init again replaces the DAOs and the fetcher with new ones built on the new
        // Context.
        cache = new DaoADCache(ctx);
        reportDao = new DaoADReport(ctx);
        PreferenceStore.getInstance().init(ctx);
        api = new RemoteFetcher(ctx);
        // ImageLoader is a process-wide singleton, so it is set up only once, on the application
        // Context.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
    }

    /**
     * 上报广告事件
     */
    @Override
    public void reportAdvert(String url) {
        api.reportAdvert(url);
    }

    /**
     * 上报广告事件
     *
     * @param urls 上报地址
     */
    public void reportAdvert(String[] urls, String showID, String event) {
        reportAdvert(urls, showID, null, event);
    }

    /**
     * 上报广告事件
     *
     * @param urls 上报地址
     */
    public void reportAdvert(String[] urls, String showID, String clickidRP, String event) {
        // A null urls array only logs. With no clickidRP, every non-null URL is sent on each call.
        // With one, the pair (showID, event) is checked first, so a repeat is logged and dropped.
        if (null == urls) {
            if (LOG) Log.e("REPORT", getEventName(event) + "事件没有上报地址");
        } else if (null == clickidRP) {
            for (String url : urls) {
                if (null != url) {
                    if (LOG)
                        Log.i("REPORT", "上报" + getEventName(event) + "事件地址：" + url);
                    reportAdvert(url);
                }
            }
        } else {
            if (reportDao.isRPBehavior(showID, event)) {
                if (LOG) Log.w("REPORT", getEventName(event) + "事件已经上报过");
            } else {
                for (String url : urls) {
                    if (null != url) {
                        if (LOG)
                            Log.i("REPORT", "上报" + getEventName(event) + "事件地址：" + url);
                        reportAdvert(url);
                    }
                }
                // Recorded after the URLs are handed to api, so each show and event pair is sent
                // at most once while its record stays in the DAO. clearAllADCache and
                // delTabADCache call reportDao.delAll to remove records.
                reportDao.doRPBehavior(showID, clickidRP, event);
            }
        }
    }

    private String getEventName(String event) {
        String name;
        // A switch on a String throws NullPointerException for null, so a null event fails
        // whenever LOG is on; unknown events map to the default name.
        switch (event) {
            case ADRPBehavior.SHOW:
                name = "展示";
                break;
            case ADRPBehavior.CLICK:
                name = "点击";
                break;
            case ADRPBehavior.CUSTOM:
                name = "自定义";
                break;
            case ADRPBehavior.ACTIVATE:
                name = "激活";
                break;
            case ADRPBehavior.INSTALL:
                name = "安装";
                break;
            case ADRPBehavior.DL_FINISH:
                name = "下载完成";
                break;
            case ADRPBehavior.DL_START:
                name = "下载开始";
                break;
            default:
                name = "未知";
        }
        return name;
    }

    /**
     * 设置视频广告索引位置
     *
     * @param loc   广告位置
     * @param index 索引位置
     */
    public void setVSADIndex(String loc, int index) {
        // The ad location string is used directly as the preference key.
        PreferenceStore.getInstance().putInt(loc, index);
    }

    /**
     * 设置测试服务器
     *
     * @param test 是否是测试服务器 true:是测试服务器 false:是正式服务器
     */
    public void setTestServer(boolean test) {
        PreferenceStore.getInstance().setTestServer(test);
    }

    /**
     * 添加广告缓存
     */
    public synchronized void addADCache(String pos, String tid, String data) {
        cache.insert(pos, new MADCache(pos, tid, data));
    }

    /**
     * 清除所有广告缓存以及动作上报缓存
     */
    public synchronized void clearAllADCache() {
        cache.delAll();
        reportDao.delAll();
    }

    /**
     * 刪除某一tab下的所有缓存
     */
    public synchronized void delTabADCache(String tab) {
        // Works like clearAllADCache, but only for tab.
        cache.delAll(tab);
        reportDao.delAll(tab);
    }

    /**
     * 查找广告缓存
     */
    public synchronized MADCache findADCache(String pos) {
        return cache.query(pos);
    }

    public void fetchMADAll(String adPos, Callback<MADAll> callback) {
        // The single string is passed as adPos, with aid "" and ucAid null.
        fetchMADAll(adPos, "", null, callback);
    }

    /**
     * Passes "" as aid, unlike fetchMADAllCompat, which passes its own aid and a null ucAid.
     */
    public void fetchMADAll(String adPos, String ucAid, Callback<MADAll> callback) {
        fetchMADAll(adPos, "", ucAid, callback);
    }

    /**
     * 拉取信息流广告
     */
    public void fetchMADAll(String adPos, String aid, String ucAid, Callback<MADAll> callback) {
        // No extra parameters: the map handed on is null.
        api.fetchMADAll(adPos, aid, ucAid, null, callback);
    }


    /**
     * 获取广告信息
     *
     * @param adPos
     * @param aid
     * @param ucAid
     * @param key
     * @param value
     * @param callback
     */
    public void fetchMADAll(String adPos, String aid, String ucAid, String key, String value, Callback<MADAll> callback) {
        Map<String, String> map = new HashMap<>();
        // A one-entry map; HashMap accepts a null key or value, and either is passed through
        // unchanged.
        map.put(key, value);
        api.fetchMADAll(adPos, aid, ucAid, map, callback);
    }

    @Override
    public void fetchMADAll(String adPos, String aid, String ucAid, Map<String, String> map, Callback<MADAll> callback) {
        api.fetchMADAll(adPos, aid, ucAid, map, callback);
    }

    public void fetchMADAllCompat(String adPos, String aid, Callback<MADAll> callback) {
        // ucAid is always null here.
        fetchMADAll(adPos, aid, null, callback);
    }

    @Override
    public void fetchMADDLTX(String url, Callback<MADDLTX> callback) {
        api.fetchMADDLTX(url, callback);
    }

    @Override
    public void fetchOperate(Callback<String> callback) {
        api.fetchOperate(callback);
    }

    /**
     * 信息获取
     *
     * @param callback 结果回调
     */
    @Override
    public void fetchVSNews(String tab_id, String aid, int page, boolean withIcon, Callback<List<MVSNews>> callback) {
        api.fetchVSNews(tab_id, aid, page, withIcon, callback);
    }

    /**
     * 信息Tab获取
     *
     * @param callback 结果回调
     */
    @Override
    public void fetchVSTabs(Callback<List<MVSTab>> callback) {
        api.fetchVSTabs(callback);
    }

    /**
     * 获取资讯所需要的token
     *
     * @return token资讯所需要的token
     */
    @Override
    public MVSToken fetchVSToken() {
        // Unlike the other fetches, this returns its result directly on the calling thread instead
        // of through a Callback.
        return api.fetchVSToken();
    }

    /**
     * The reportVS overloads fill in missing arguments with interval 0 and null cache, cat_id and
     * name before reaching the six-argument form.
     */
    public void reportVS(String action, String tab_id) {
        reportVS(action, tab_id, 0);
    }

    public void reportVS(String action, String tab_id, int interval) {
        reportVS(action, tab_id, null, interval);
    }

    public void reportVS(String action, String tab_id, String cache) {
        reportVS(action, tab_id, cache, 0);
    }

    public void reportVS(String action, String tab_id, String cache, int interval) {
        reportVS(action, tab_id, cache, interval, null, null);
    }

    @Override
    public void reportVS(String action, String tab_id, String cache, int interval, String cat_id, String name) {
        api.reportVS(action, tab_id, cache, interval, cat_id, name);
    }

    public static String[] formatUrlGDT(String[] urls, String clickId) {
        // An empty or null clickId returns urls untouched. Otherwise each entry gains "&clickid="
        // plus the id, so "…?a=1" with id "x9" becomes "…?a=1&clickid=x9". The array is changed in
        // place and the same reference is returned; a null urls with a non-empty id throws.
        if (!TextUtils.isEmpty(clickId)) {
            for (int i = 0; i < urls.length; i++) {
                urls[i] = urls[i] + "&clickid=" + clickId;
            }
        }
        return urls;
    }

    public static String[] formatUrlMosaic(String[] urls, PointF down, PointF up) {
        // A null or empty array yields null instead of an empty array.
        if (urls != null && urls.length != 0) {
            // Builds a JSON-like object with the four float coordinates as strings, such as
            // "downX":"10.5". The object is URL-encoded and appended to every URL as the s
            // parameter.
            String coords = "{ \"downX\":\"" + down.x + "\" , \"downY\":\"" + down.y + "\", \"upX\":\"" + up.x
                    + "\", \"upY\":\"" + up.y + "\" }";
            try {
                coords = URLEncoder.encode(coords, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            for (int i = 0; i < urls.length; i++) {
                urls[i] = urls[i] + "&s=" + coords;
            }
        } else {
            urls = null;
        }
        return urls;
    }

    public static String[] formatUrlReplace(String[] urls, PointF down, PointF up) {
        if (urls != null && urls.length != 0) {
            for (int i = 0; i < urls.length; i++) {
                try {
                    Uri uri = Uri.parse(urls[i]);
                    Uri.Builder builder = uri.buildUpon().clearQuery();
                    // getQueryParameterNames gives each name once and getQueryParameter returns
                    // its first value, so a repeated parameter is written back only once.
                    for (String name : uri.getQueryParameterNames()) {
                        String value = uri.getQueryParameter(name);
                        // Replace the coordinate placeholders with format arguments
                        String format = value.replaceAll("SZST_DX", "%1\\$d").replaceAll("SZST_DY", "%2\\$d")
                                .replaceAll("SZST_UX", "%3\\$d").replaceAll("SZST_UY", "%4\\$d");
                        // The replaced text differs only when a placeholder was found. A value
                        // "SZST_DX,SZST_DY" with down at (12.7, 30.2) becomes "%1$d,%2$d" and then
                        // "12,30", since the casts drop the fraction.
                        if (!format.equals(value)) {
                            builder.appendQueryParameter(name,
                                    String.format(format, (int) down.x, (int) down.y, (int) up.x, (int) up.y));
                            continue;
                        }
                        builder.appendQueryParameter(name, value);
                    }
                    urls[i] = builder.build().toString();
                } catch (Exception e1) {
                    // A URL that fails to parse or format, for instance a placeholder value that
                    // also holds a % sequence String.format rejects, is left as it was, and the
                    // loop goes on.
                    e1.printStackTrace();
                }
            }
        } else {
            urls = null;
        }
        return urls;
    }
}
