package com.aigestudio.omniknight;

import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.entities.visions.MVSNews;
import com.aigestudio.omniknight.entities.visions.MVSTab;
import com.aigestudio.omniknight.entities.visions.MVSToken;

import java.util.List;
import java.util.Map;

/**
 * Remote calls used by the SDK. Every fetch except fetchVSToken hands its result to a Callback;
 * fetchVSToken returns its token directly to the caller.
 */
interface RemoteApi {
    void fetchMADAll(String domain, String area, String pos, Map<String, String> params, Callback<MADAll> callback);

    void fetchMADDLTX(String area, Callback<MADDLTX> callback);

    void reportAdvert(String api);

    MVSToken fetchVSToken();

    void fetchVSTabs(Callback<List<MVSTab>> callback);

    void fetchVSNews(String id, String area, int page, boolean video, Callback<List<MVSNews>> callback);

    void reportVS(String ouid, String nuid, String api, int time, String video, String humans);

    void fetchOperate(Callback<String> callback);
}
