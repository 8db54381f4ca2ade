/*
 * Fetches adverts, a news tab list, news pages, an operating config string and a news token over
 * HTTP through the Pandora request builder, and sends report requests. Each public fetch queues
 * its work on the inherited executor and ends by passing either parsed data or an Error code to
 * the caller's Callback through notifyData or notifyCode. Advert requests go through loadAdvert,
 * which first tries a response cached per ad position and, when a ucAid is given, stores fresh
 * responses back. News and tab requests first call fetchVSToken, which reads a stored token
 * response or requests one with retries, and they treat a purely numeric reply as an error code.
 */
package com.aigestudio.omniknight;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADCache;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.entities.visions.MVSNews;
import com.aigestudio.omniknight.entities.visions.MVSTab;
import com.aigestudio.omniknight.entities.visions.MVSToken;
import com.aigestudio.pandora.Pandora;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The executor, baseInfo, deviceInfo, extraInfo and apiUrl used below are not declared here and
 * come from AdRequestBase; extraInfo is sent as the User-Agent header on every request in this
 * class except the follow-up request in reportVS.
 */
final class RemoteFetcher extends AdRequestBase implements RemoteApi {
    RemoteFetcher(Context context) {
        super(context);
    }

    /**
     * Returns the advert, from the cache or freshly fetched, after it went to the callback.
     * Failures return null.
     */
    private MADAll loadAdvert(String adPos, String ggAid, String ucAid, Map<String, String> ucSdkParams, Callback<MADAll> callback) {
        // The cache is read only when a ucAid is given; a null ucAid always goes to the network
        // and never writes the cache either.
        if (null != ucAid) {
            MADCache cache = Omni.getInstance().findADCache(adPos);
            // A cached entry whose data fails to parse or parses to null falls through to the
            // network request below instead of reporting an error.
            if (null != cache && null != cache.data) {
                if (Omni.LOG) Log.i("OMNI", "Get advert data from cache: " + cache.data);
                MADAll ma;
                try {
                    ma = parseAd(cache.data);
                    if (Omni.LOG) Log.i("OMNI", "Parse advert data from cache: " + ma);
                    if (null != ma) {
                        notifyData(callback, ma);
                        return ma;
                    }
                } catch (Exception e) {
                    if (Omni.LOG)
                        Log.e("OMNI", "Parse cache data from cache with error: " + e.getMessage());
                }
            }
        }

        // The advert address is resolved from the "cp" entry of baseInfo and the current
        // Omni.area; a null or empty result means no address could be found.
        String url = UrlResolver.getAdvUrl(baseInfo.get("cp"), Omni.area);
        MADAll ma;
        if (TextUtils.isEmpty(url)) {
            if (Omni.LOG) Log.e("OMNI", "Fetch basic address failed!");
            notifyCode(callback, Error.ERROR_FETCH_ADDRESS);
            ma = null;
        } else {
            if (Omni.LOG) Log.i("OMNI", "Basic address is: " + url);
            // putAll changes the shared baseInfo map itself, so these extra parameters are also
            // sent by later requests in this class that add baseInfo, such as fetchOperate.
            if (null != ucSdkParams) baseInfo.putAll(ucSdkParams);
            // done() hands back the reply text directly, so this call waits for the server, which
            // is why loadAdvert runs inside executor tasks; a null reply is treated as a server
            // failure.
            String resp = Pandora.obtain().transfer(url).addParam("gg_aid", ggAid)
                    .addParam("ad_pos", adPos).addParams(baseInfo)
                    .addProperty("User-Agent", extraInfo).as(String.class).done();
            if (Omni.LOG) Log.i("OMNI", "Obtain advert json from server: " + resp);

            if (null == resp) {
                notifyCode(callback, Error.ERROR_SERVER_RESPONSE);
                ma = null;
            } else {
                try {
                    ma = parseAd(resp);
                    if (Omni.LOG) Log.i("OMNI", "Parse advert data from server: " + ma);
                    // The catch below also covers exceptions thrown by parseAd, so a malformed
                    // reply and a null result both end as ERROR_PARSE_JSON.
                    if (null == ma) {
                        notifyCode(callback, Error.ERROR_PARSE_JSON);
                    } else {
                        // The raw server text, not the parsed advert, is cached under adPos
                        // together with ucAid, matching how the cache branch above parses
                        // cache.data again on each read.
                        if (null != ucAid) Omni.getInstance().addADCache(adPos, ucAid, resp);
                        notifyData(callback, ma);
                    }
                } catch (Exception e) {
                    if (Omni.LOG)
                        Log.e("OMNI", "Parse cache data from server with error: " + e.getMessage());
                    ma = null;
                    notifyCode(callback, Error.ERROR_PARSE_JSON);
                }
            }
        }
        // Returns null on every failure path, after the callback has already been given the error
        // code.
        return ma;
    }

    /**
     * Turns a JSON token reply into an MVSToken; a missing or empty token, or the literal text
     * "null", gives null, and so does a reply that is not JSON or lacks a "type" field, since
     * getString throws JSONException there. Example: {"token":"null","type":"x"} yields null.
     */
    private MVSToken parseToken(String result) {
        MVSToken token;
        try {
            JSONObject json = new JSONObject(result);
            String t = json.optString("token");
            token = TextUtils.isEmpty(t) || t.equals("null") ? null : new MVSToken(t, json.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
            token = null;
        }
        return token;
    }

    @Override
    public void fetchMADAll(final String adPos, final String aid, final String ucAid, final Map<String, String> ucSdkParams, final Callback<MADAll> callback) {
        // The work runs on the executor and the advert returned by loadAdvert is dropped; the
        // caller learns the result only through the callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadAdvert(adPos, aid, ucAid, ucSdkParams, callback);
            }
        });
    }

    @Override
    public void fetchMADDLTX(final String url, final Callback<MADDLTX> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike loadAdvert, the given url is requested as is, with no extra parameters
                // and no cache.
                String resp = Pandora.obtain().transfer(url)
                        .addProperty("User-Agent", extraInfo).as(String.class).done();
                if (Omni.LOG) Log.i("OMNI", "Obtain GDT download data from server: " + resp);
                if (null == resp) {
                    notifyCode(callback, Error.ERROR_SERVER_RESPONSE);
                } else {
                    try {
                        MADDLTX dltx = parseDltx(resp);
                        // parseDltx is inherited; a null result and any exception it throws both
                        // report ERROR_PARSE_JSON.
                        if (null == dltx) {
                            notifyCode(callback, Error.ERROR_PARSE_JSON);
                        } else {
                            notifyData(callback, dltx);
                        }
                    } catch (Exception e) {
                        if (Omni.LOG)
                            Log.e("OMNI", "Parse cache data from server with error: " + e.getMessage());
                        notifyCode(callback, Error.ERROR_PARSE_JSON);
                    }
                }
            }
        });
    }

    @Override
    public void fetchOperate(final Callback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the index address for the same "cp" value and area, and adds the fixed
                // parameter prcs=yt2 ahead of baseInfo.
                String url = UrlResolver.getIndexUrl(baseInfo.get("cp"), Omni.area);
                if (TextUtils.isEmpty(url)) {
                    if (Omni.LOG) Log.e("OMNI", "Fetch basic address failed!");
                    notifyCode(callback, Error.ERROR_FETCH_ADDRESS);
                } else {
                    if (Omni.LOG) Log.i("OMNI", "Basic address is: " + url);
                    String resp = Pandora.obtain().transfer(url)
                            .addParam("prcs", "yt2")
                            .addParams(baseInfo)
                            .addProperty("User-Agent", extraInfo)
                            .as(String.class).done();
                    if (Omni.LOG) Log.i("OMNI", "Obtain advert json from server: " + resp);
                    if (null == resp) {
                        notifyCode(callback, Error.ERROR_SERVER_RESPONSE);
                    } else {
                        try {
                            // The reply is parsed only to check that it is a JSON object; the
                            // callback receives json.toString(), the re-serialized object rather
                            // than the original text.
                            JSONObject json = new JSONObject(resp);
                            notifyData(callback, json.toString());
                        } catch (JSONException e) {
                            if (Omni.LOG)
                                Log.e("OMNI", "Parse cache data from server with error: " + e.getMessage());
                            notifyCode(callback, Error.ERROR_PARSE_JSON);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void fetchVSNews(final String cid, final String aid, final int page, final boolean withIcon, final Callback<List<MVSNews>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The token step runs on this executor thread and may sleep between retries, so a
                // missing token can delay the news request by several seconds.
                MVSToken token = fetchVSToken();
                if (Omni.LOG)
                    Log.i("OMNI", "获取全视野新闻列表数据前先得到的Token为：" + token);
                // A null token stops here with ERROR_TOKEN, and no news request is made.
                if (null == token) {
                    notifyCode(callback, Error.ERROR_TOKEN);
                } else {
                    // Paging state for the channel comes from PreferenceStore: ad_index, plus
                    // min_behot_time and max_behot_time from the recorded and first-seen times
                    // stored under the same cid.
                    String result = Pandora.obtain().transfer(apiUrl + "get_list.php").addParams(deviceInfo)
                            .addParam("token", token.token).addParam("type", token.type)
                            .addParam("chanel_id", cid).addParam("page", String.valueOf(page))
                            .addParam("ad_index", String.valueOf(PreferenceStore.getInstance().getInt(cid)))
                            .addParam("min_behot_time", String.valueOf(PreferenceStore.getInstance().getRecordedTime(cid)))
                            .addParam("max_behot_time", String.valueOf(PreferenceStore.getInstance().getFirstSeenTime(cid)))
                            .addProperty("User-Agent", extraInfo)
                            .done();
                    if (Omni.LOG)
                        Log.i("OMNI", "获取全视野新闻列表数据为：" + result);
                    if (null == result) {
                        notifyCode(callback, Error.ERROR_SERVER_RESPONSE);
                        return;
                    }

                    // Example: a reply of 1002 parses as an integer and is passed on unchanged as
                    // the error code, and nothing else runs; only text that is not a whole number
                    // reaches the JSON parsing below.
                    try {
                        // A plain number in the response is an error code
                        notifyCode(callback, Integer.valueOf(result));
                    } catch (NumberFormatException ignored) {
                        try {
                            List<MVSNews> news = new ArrayList<>();
                            JSONObject json = new JSONObject(result);
                            // offer and ad_index are read once for the page and copied into every
                            // article item; the icon item gets only the index.
                            String offer = json.optString("offer");
                            int index = json.optInt("ad_index");
                            // The icon row is added as the first item only for page 0 with
                            // withIcon set, and it is added even when "category" is absent, with
                            // an empty icon list.
                            if (page == 0 && withIcon) {
                                MVSNews iconItem = new MVSNews();
                                iconItem.adIndex = index;
                                List<MVSNews.Icon> icons = new ArrayList<>();
                                JSONArray iconArray = json.optJSONArray("category");
                                if (null != iconArray) {
                                    for (int i = 0; i < iconArray.length(); i++) {
                                        MVSNews.Icon icon = new MVSNews.Icon();
                                        JSONObject iconObj = iconArray.optJSONObject(i);
                                        icon.icon = iconObj.optString("icon");
                                        icon.name = iconObj.optString("name");
                                        icon.url = iconObj.optString("url");
                                        // Each icon's source is taken from Omni.REPORT_ICON_SOURCE
                                        // at the icon's position in the category array.
                                        icon.source = Omni.REPORT_ICON_SOURCE[i];
                                        icons.add(icon);
                                    }
                                }
                                iconItem.type = MVSNews.TYPE_NEWS_ICON;
                                iconItem.icons = icons;
                                news.add(iconItem);
                            }
                            // getJSONArray throws when "articles" is missing or not an array, so
                            // such a reply reports ERROR_PARSE_JSON and the icon item built above
                            // is discarded.
                            JSONArray array = json.getJSONArray("articles");
                            for (int i = 0; i < array.length(); i++) {
                                MVSNews ms = new MVSNews();
                                ms.offer = offer;
                                ms.adIndex = index;
                                JSONObject jo = array.optJSONObject(i);
                                // images stays unset when "imgUrl" is absent; getString on an
                                // entry can throw, which ends the whole page with
                                // ERROR_PARSE_JSON.
                                JSONArray urls = jo.optJSONArray("imgUrl");
                                if (null != urls) {
                                    List<String> imgUrl = new ArrayList<>();
                                    for (int j = 0; j < urls.length(); j++) {
                                        imgUrl.add(urls.getString(j));
                                    }
                                    ms.images = imgUrl;
                                }
                                ms.title = jo.optString("title");
                                ms.source = jo.optString("source");
                                ms.time = jo.optString("pubtime");
                                ms.nid = jo.optString("news_id");
                                ms.cid = jo.optString("chanel_id");
                                ms.type = jo.optInt("type");
                                // Only items of type TYPE_NEWS_ADVERT_NORMAL load an advert, and
                                // they do it on this thread, so each such item adds a network
                                // round trip unless its ad position is already cached.
                                switch (ms.type) {
                                    case MVSNews.TYPE_NEWS_ADVERT_NORMAL:
                                        ms.adPos = jo.optString("ad_pos");
                                        // cid fills the ucAid argument, so the advert cache is
                                        // read and written for these items; no callback is passed,
                                        // and the advert is kept on the item instead, or null when
                                        // loading failed.
                                        ms.adAll = loadAdvert(ms.adPos, aid, cid, null, null);
                                        break;
                                }
                                ms.url = jo.optString("url");
                                ms.adUCMark = jo.optString("op_mark");
                                ms.adUCMarkColor = jo.optInt("op_mark_icolor");
                                ms.adUCDLUrl = jo.optString("app_download_url");
                                ms.adUCDLDesc = jo.optString("app_download_desc");
                                ms.adUCRPShow = jo.optString("show_impression_url");
                                // Report data is filled only for the "uc" and "360" offers; any
                                // other offer, including the empty string optString gives when
                                // "offer" is missing, leaves both report fields null.
                                JSONObject reportJson = jo.optJSONObject("report_data");
                                if (null != reportJson) {
                                    MVSNews.ReportUC reportUC = null;
                                    MVSNews.Report360 report360 = null;
                                    switch (offer) {
                                        case "uc":
                                            // For "uc" a single Log entry is built from
                                            // report_data and wrapped in a one-element list.
                                            MVSNews.ReportUC.Log log = new MVSNews.ReportUC.Log();
                                            log.ac = reportJson.optInt("ac");
                                            log.aid = reportJson.optString("aid");
                                            log.recoid = reportJson.optString("recoid");
                                            log.cid = reportJson.optInt("cid");
                                            log.item_type = reportJson.optInt("item_type");
                                            log.app = reportJson.optString("app");
                                            List<MVSNews.ReportUC.Log> listLog = new ArrayList<>();
                                            listLog.add(log);
                                            reportUC = new MVSNews.ReportUC(listLog);
                                            break;
                                        case "360":
                                            report360 = new MVSNews.Report360();
                                            report360.uid = reportJson.optString("uid");
                                            report360.url = reportJson.optString("url");
                                            report360.sign = reportJson.optString("sign");
                                            report360.version = reportJson.optString("version");
                                            report360.device = reportJson.optString("device");
                                            report360.channel = reportJson.optString("channel");
                                            report360.a = reportJson.optString("a");
                                            report360.c = reportJson.optString("c");
                                            report360.source = reportJson.optString("source");
                                            report360.sid = reportJson.optString("sid");
                                            report360.scene = reportJson.optInt("scene");
                                            report360.func = reportJson.optString("func");
                                            report360.s = reportJson.optString("s");
                                            report360.act = reportJson.optString("act");
                                            report360.style = reportJson.optInt("style");
                                            break;
                                    }
                                    // Both fields are assigned even when null, so an item carries
                                    // at most one of the two report objects.
                                    ms.mReportUC = reportUC;
                                    ms.mReport360 = report360;
                                }
                                news.add(ms);
                            }
                            // The list is delivered only after every article parsed; one JSON
                            // error drops the whole page.
                            notifyData(callback, news);
                        } catch (JSONException jeo) {
                            notifyCode(callback, Error.ERROR_PARSE_JSON);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void fetchVSTabs(final Callback<List<MVSTab>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same token step as fetchVSNews, so a failed token fetch reports ERROR_TOKEN
                // without requesting tabs.
                MVSToken token = fetchVSToken();
                if (Omni.LOG)
                    Log.i("OMNI", "获取全视野标签列表数据前先得到的Token为：" + token);
                if (null == token) {
                    notifyCode(callback, Error.ERROR_TOKEN);
                } else {
                    String result = Pandora.obtain().transfer(apiUrl + "get_category.php")
                            .addParams(deviceInfo).addParam("token", token.token)
                            .addParam("type", token.type)
                            .addProperty("User-Agent", extraInfo).done();
                    if (Omni.LOG)
                        Log.i("OMNI", "获取全视野标签列表数据为：" + result);
                    if (null == result) {
                        notifyCode(callback, Error.ERROR_SERVER_RESPONSE);
                        return;
                    }
                    try {
                        // A plain number in the response is an error code
                        notifyCode(callback, Integer.valueOf(result));
                    } catch (NumberFormatException ignored) {
                        try {
                            // Each entry of "list" becomes an MVSTab from its chanel_id and
                            // c_name; optString gives empty strings for missing fields, while a
                            // missing "list" reports ERROR_PARSE_JSON.
                            JSONArray array = new JSONObject(result).getJSONArray("list");
                            List<MVSTab> tabs = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                tabs.add(new MVSTab(json.optString("chanel_id"), json.optString("c_name")));
                            }
                            if (Omni.LOG) Log.i("OMNI", "解析全视野标签列表数据长度为：" + tabs.size());
                            notifyData(callback, tabs);
                        } catch (JSONException jeo) {
                            notifyCode(callback, Error.ERROR_PARSE_JSON);
                        }
                    }
                }
            }
        });
    }

    /**
     * Get the key for News API
     *
     * @return Token instance
     */
    @Override
    public MVSToken fetchVSToken() {
        // What is stored is the raw server response, not just the token, so it is parsed again
        // on every call.
        String result = PreferenceStore.getInstance().getVSToken();
        if (Omni.LOG) Log.i("OMNI", "从缓存中获取到的全视野Token为：" + result);
        MVSToken token;
        if (null != result) {
            token = parseToken(result);
            if (Omni.LOG) Log.i("OMNI", "从缓存中解析到的全视野Token为：" + token);
            if (null != token) return token;
        }

        // The loop runs only while result is null, that is, when nothing was stored. A stored
        // token that fails to parse makes no request and is parsed once more below.
        int c = 1, retry = 3;
        // Example with nothing stored: if the first request returns text, the loop stops after one
        // request and one 3-second sleep; if all three return null, the method spends about 9
        // seconds sleeping and returns null.
        while (null == result && c <= retry) {
            result = Pandora.obtain().transfer(apiUrl + "get_msg.php").addParams(deviceInfo)
                    .addProperty("User-Agent", extraInfo).done();
            if (Omni.LOG) Log.i("OMNI", "第" + c + "次去拿Token数据");
            c++;
            // The sleep also follows a successful request and blocks the calling thread, so a
            // caller outside the executor waits too.
            SystemClock.sleep(3000);
        }

        if (Omni.LOG) Log.i("OMNI", "从服务器中获取到的全视野Token为：" + result);
        // The result here is either a fresh reply or the stored one that failed to parse above.
        if (null != result) {
            try {
                // A numeric reply is an error code: no token is returned and nothing is stored.
                Integer.valueOf(result);
                token = null;
            } catch (NumberFormatException nfe) {
                token = parseToken(result);
                if (Omni.LOG) Log.i("OMNI", "从服务器中解析到的全视野Token为：" + token);
                if (null != token) {
                    // The whole reply text is stored only when it parses to a token, so the next
                    // call reads and parses it from the store without a request.
                    PreferenceStore.getInstance().setVSToken(result);
                }
            }
        } else {
            token = null;
        }
        return token;
    }

    /**
     * The reply is read and discarded, and no failure is passed back to the caller.
     */
    @Override
    public void reportAdvert(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Pandora.obtain().transfer(url).addProperty("User-Agent", extraInfo).as(String.class).done();
            }
        });
    }

    @Override
    public void reportVS(final String source, final String act, final String channel, final int t, final String customKey, final String customValue) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the parameters that are set are sent: channel when non-null, t when
                // non-zero, and the custom pair only when both key and value are non-null.
                // Example: reportVS("a", "b", null, 0, null, null) sends just source and act along
                // with deviceInfo.
                Map<String, String> params = new HashMap<>();
                params.put("source", source);
                params.put("act", act);
                if (null != channel) params.put("channel", channel);
                if (0 != t) params.put("t", String.valueOf(t));
                if (null != customKey && null != customValue) params.put(customKey, customValue);
                String result = Pandora.obtain().transfer(apiUrl + "new_log.php")
                        .addParams(deviceInfo).addParams(params).addProperty("User-Agent", extraInfo).done();
                // No answer leaves nothing to follow
                if (null == result) return;
                // A numeric reply ends the report; any other reply is read as JSON whose "url"
                // field, when non-empty, is requested once more and its answer ignored.
                try {
                    Integer.valueOf(result);
                } catch (NumberFormatException ignored) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String target = json.optString("url");
                        if (TextUtils.isEmpty(target))
                            Log.e("DB_CH", "Can not obtain report url from response result!");
                        else
                            Pandora.obtain().transfer(target).done();
                    } catch (JSONException e) {
                        Log.e("DB_CH", "Report with json parse error: " + e.getMessage());
                    }
                }
            }
        });
    }
}
