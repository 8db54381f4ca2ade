/*
 * Declares the network calls for adverts, news tabs, news items, tokens and reports. Most results
 * come back through a Callback.
 */
package com.aigestudio.omniknight;

import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.entities.visions.MVSNews;
import com.aigestudio.omniknight.entities.visions.MVSTab;
import com.aigestudio.omniknight.entities.visions.MVSToken;

import java.util.List;
import java.util.Map;

interface RemoteApi {
    void fetchMADAll(String adPos, String aid, String ucAid, Map<String, String> ucSdkParams, Callback<MADAll> callback);

    void fetchMADDLTX(String url, Callback<MADDLTX> callback);

    /**
     * Takes no callback and returns nothing, so the caller never sees whether the report reached
     * the server.
     */
    void reportAdvert(String url);

    /**
     * Unlike the other fetches, this one returns its result directly instead of through a
     * Callback.
     */
    MVSToken fetchVSToken();

    void fetchVSTabs(Callback<List<MVSTab>> callback);

    void fetchVSNews(String cid, String aid, int page, boolean withIcon, Callback<List<MVSNews>> callback);

    void reportVS(String source, String act, String channel, int t, String customKey, String customValue);

    void fetchOperate(Callback<String> callback);
}
