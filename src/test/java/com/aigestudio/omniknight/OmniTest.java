/*
 * Robolectric tests of Omni against the server Stub starts: area choice on init, advert, news and
 * token fetches, reports, the advert cache and the URL helpers. Nearly every test begins with
 * Stub.omni, which clears the server's request log, sets omni.server, calls init on the Omni
 * singleton for one area and turns its test server on. Stub.Result is then passed as the callback,
 * and its await drives the main looper until onFinish runs. Request counts from Stub.requests
 * therefore cover only the current test. Omni, PreferenceStore and the omni.server property are
 * shared, so a change to them stays in place until the next Stub.omni.
 */
package com.aigestudio.omniknight;

import android.graphics.PointF;
import android.webkit.WebSettings;

import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADCache;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.entities.visions.MVSNews;
import com.aigestudio.omniknight.entities.visions.MVSTab;
import com.aigestudio.omniknight.entities.visions.MVSToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OmniTest {
    @Test
    @Config(qualifiers = "zh-rCN")
    public void initTakesTheAreaFromTheLocaleAndKeepsTheDeviceIds() {
        Omni.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(Area.IN, Omni.area);
        String uid = PreferenceStore.getInstance().getUUID();
        assertNotNull(uid);
        // A second init, this time with an explicit area, must keep the stored UUID, so device ids
        // survive re-initialization.
        Omni.getInstance().init(RuntimeEnvironment.getApplication(), Area.OS);
        assertEquals(uid, PreferenceStore.getInstance().getUUID());
        // Omni.getUserAgent is expected to equal the WebView default user agent.
        assertEquals(WebSettings.getDefaultUserAgent(RuntimeEnvironment.getApplication()),
                Omni.getUserAgent(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void initOutsideChinaIsOverseas() {
        // Under Robolectric's default locale, without the zh-rCN qualifier, init without an area
        // chooses Area.OS.
        Omni.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(Area.OS, Omni.area);
    }

    @Test
    public void fetchMADAllParsesTheAdAndCachesItByTheThirdId() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        Stub.Result<MADAll> result = new Stub.Result<>();
        // The two-argument fetch sends ad_pos=banner and parses the answer into MADAll fields; the
        // null lookup below shows it caches nothing.
        omni.fetchMADAll("banner", result);
        MADAll ad = result.await().data;
        assertTrue(result.success);
        assertEquals("banner", ad.type);
        assertEquals(Stub.url("/page.html"), ad.url);
        assertEquals(MADAll.HREF_TYPE_BROWSER, ad.hrefType);
        assertEquals(0.3, ad.ratioHeight, 0);
        assertArrayEquals(new String[]{Stub.url("/report?ad=banner")}, ad.rpShow);
        assertTrue(Stub.requests("/adv/dgfly?").get(0).contains("ad_pos=banner"));
        assertNull(omni.findADCache("banner"));

        // Given a tab id, the answer is cached under the position and records that tab id.
        omni.fetchMADAll("banner", "tab", result = new Stub.Result<>());
        result.await();
        assertEquals("tab", omni.findADCache("banner").tid);
        // Served from the cache when the third id is given: the server is not asked again
        omni.fetchMADAllCompat("banner", "", result = new Stub.Result<>());
        result.await();
        // Four fetches produce three requests in all, so one of the last two calls was answered
        // from the cache.
        omni.fetchMADAll("banner", "", "tab", "k", "v", result = new Stub.Result<>());
        assertEquals("banner", result.await().data.type);
        assertEquals(3, Stub.requests("/adv/dgfly?").size());
    }

    @Test
    public void fetchFailuresReach594OnTheMainThread() throws Exception {
        // A position the server does not have yields a 404, which reaches the callback as error
        // code 594 on the main thread; await checks the thread.
        Omni omni = Stub.omni(Area.IN);
        // Logging is on only for this failure, so that both log tags checked below receive
        // entries.
        Omni.setLog(true);
        Stub.Result<MADAll> result = new Stub.Result<>();
        omni.fetchMADAll("missing", result);
        assertFalse(result.await().success);
        Omni.setLog(false);
        assertEquals(594, result.code);
        assertTrue(ShadowLog.getLogsForTag("PANDORA").stream().anyMatch(log -> log.msg.contains("404")));
        assertFalse(ShadowLog.getLogsForTag("OMNI").isEmpty());

        Stub.Result<MADDLTX> dltx = new Stub.Result<>();
        // A failed MADDLTX fetch reports the same 594 code.
        omni.fetchMADDLTX(Stub.url("/index.json"), dltx);
        assertEquals(594, dltx.await().code);

        // Without the test server the hidden address gives no usable url
        omni.setTestServer(false);
        omni.fetchMADAll("banner", result = new Stub.Result<>());
        assertFalse(result.await().success);
        // A lookup that fails falls back on the last address found
        String url = UrlResolver.getAdvUrl(null, Area.IN);
        assertNotNull(url);
        // .invalid is a reserved top-level domain, so this lookup always fails and the remembered
        // address must come back unchanged.
        assertEquals(url, UrlResolver.getAdvUrl("no-such-host.invalid", Area.IN));
    }

    @Test
    public void overseasFetchesReachTheTestServerRoot() throws Exception {
        Omni omni = Stub.omni(Area.OS);
        Stub.Result<String> operate = new Stub.Result<>();
        omni.fetchOperate(operate);
        // The expected text is built with JSONObject.toString, which writes compact JSON, so the
        // callback's data must match that form rather than the spacing written here.
        assertEquals(new JSONObject("{\"notice\": \"Welcome\", \"interval\": 3600}").toString(), operate.await().data);
        // Overseas requests go to the server root, and the query carries prcs=yt2.
        assertTrue(Stub.requests("/?").get(0).contains("prcs=yt2"));

        Stub.Result<MADAll> ad = new Stub.Result<>();
        omni.fetchMADAll("bb", ad);
        // A bb ad carries image urls and a display type as well as its type.
        assertEquals("bb", ad.await().data.type);
        assertArrayEquals(new String[]{Stub.url("/ad.png")}, ad.data.images);
        assertEquals(MADAll.DISPLAY_RICH_APP, ad.data.display);

        Stub.Result<MADDLTX> dltx = new Stub.Result<>();
        omni.fetchMADDLTX(Stub.url("/gdt.json"), dltx);
        // The MADDLTX answer provides the click id and the download url.
        assertEquals("c1", dltx.await().data.cid);
        assertEquals(Stub.url("/app.apk"), dltx.data.dlUrl);
    }

    @Test
    public void theNewsTokenIsKeptAndReused() throws Exception {
        Omni omni = Stub.omni(Area.OS);
        // The first call fetches a token; the second must return the same token, and the count of
        // one request shows it was kept rather than fetched again.
        MVSToken token = omni.fetchVSToken();
        assertNotNull(token.token);
        assertEquals(token.token, omni.fetchVSToken().token);
        assertEquals(1, Stub.requests("/newsapis/trunk/branches/rome/html/rome_jgz_api/get_msg.php?").size());
    }

    @Test
    public void fetchVSTabsReadsTheListOrTheServersErrorCode() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        Stub.Result<List<MVSTab>> tabs = new Stub.Result<>();
        omni.fetchVSTabs(tabs);
        // Tab 1's list parses into two MVSTab entries with their ids and names.
        assertEquals(2, tabs.await().data.size());
        assertEquals("1", tabs.data.get(0).id);
        assertEquals("Video", tabs.data.get(1).name);

        // A token the server rejects makes the fetch fail with the server's own code, 401, rather
        // than 594.
        PreferenceStore.getInstance().setVSToken("{\"token\":\"forged\",\"type\":\"1\"}");
        omni.fetchVSTabs(tabs = new Stub.Result<>());
        assertFalse(tabs.await().success);
        assertEquals(401, tabs.code);

        // No answer at all
        System.setProperty("omni.server", "127.0.0.1:1");
        // init runs again after the property changes, as Stub.omni does, and port 1 on loopback
        // gives no answer.
        omni.init(RuntimeEnvironment.getApplication(), Area.IN);
        // With a token stored, the unreachable server is left as the cause of the 594 below.
        PreferenceStore.getInstance().setVSToken("{\"token\":\"kept\",\"type\":\"1\"}");
        omni.fetchVSTabs(tabs = new Stub.Result<>());
        assertEquals(594, tabs.await().code);
    }

    @Test
    public void fetchVSNewsBuildsTheIconItemAdvertsAndReports() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        // Index 7 is recorded for tab 1, and the list request is expected to send it as
        // ad_index=7.
        omni.setVSADIndex("1", 7);
        Stub.Result<List<MVSNews>> news = new Stub.Result<>();
        omni.fetchVSNews("1", "id", 0, true, news);
        List<MVSNews> items = news.await().data;
        String query = Stub.requests("/newsapis/trunk/html/jgz_api/get_list.php?").get(0);
        assertTrue(query.contains("ad_index=7"));
        assertTrue(query.contains("uid=" + PreferenceStore.getInstance().getUUID()));
        // The MAC is compared in URL-encoded form because that is how it appears in the recorded
        // query.
        assertTrue(query.contains("mac=" + URLEncoder.encode(PreferenceStore.getInstance().getMAC(), "UTF-8")));

        // Tab 1 becomes three items: an icon row whose first icon has the video icon source, a
        // news item with its report logs and advert index 2, and a normal advert item.
        assertEquals(3, items.size());
        assertEquals(MVSNews.TYPE_NEWS_ICON, items.get(0).type);
        assertEquals(Omni.REPORT_SOURCE_ICON_VIDEO, items.get(0).icons.get(0).source);
        assertEquals("First news", items.get(1).title);
        assertEquals("a1", items.get(1).mReportUC.logs.get(0).aid);
        assertEquals(2, items.get(1).adIndex);
        assertEquals(MVSNews.TYPE_NEWS_ADVERT_NORMAL, items.get(2).type);
        assertEquals("banner", items.get(2).adAll.type);
        // The advert item's MADAll was fetched and cached under the banner position, recording tab
        // 1.
        assertEquals("1", omni.findADCache("banner").tid);

        omni.fetchVSNews("2", "id", 1, true, news = new Stub.Result<>());
        items = news.await().data;
        assertEquals(1, items.size());
        // Tab 2's single item carries a uid and a scene in mReport360.
        assertEquals("u1", items.get(0).mReport360.uid);
        assertEquals(2, items.get(0).mReport360.scene);

        // The tab's advert comes from the cache the next time
        omni.fetchVSNews("1", "id", 1, true, news = new Stub.Result<>());
        assertEquals("banner", news.await().data.get(1).adAll.type);
        // One advert request across both tab 1 fetches: the second got its advert from the cache.
        assertEquals(1, Stub.requests("/adv/dgfly?").size());
        // A list the server does not have
        omni.fetchVSNews("3", "id", 1, true, news = new Stub.Result<>());
        // A tab the server has no list for fails with 594.
        assertEquals(594, news.await().code);
    }

    @Test
    public void reportVSRequestsTheUrlOfItsAnswer() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        // reportVS is expected to send source, act, channel, t and the extra key/value pair to the
        // log endpoint, then request the url its answer names, /report?vs=1.
        omni.reportVS("show", "1", "c", 5, "k", "v");
        Stub.awaitRequest("/report?vs=1");
        String log = Stub.requests("/newsapis/trunk/html/jgz_api/new_log.php?").get(0);
        for (String param : new String[]{"source=show", "act=1", "channel=c", "t=5", "k=v"})
            assertTrue(log.contains(param));
    }

    @Test
    public void reportAdvertWithAClickIdIsReportedOncePerShowAndEvent() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        // A single url is reported directly, with no show id or event.
        omni.reportAdvert(Stub.url("/report?plain"));
        Stub.awaitRequest("/report?plain");

        // The null entry sits beside a real url, and the real one must still be requested.
        String[] urls = {Stub.url("/report?once"), null};
        omni.reportAdvert(urls, "show1", "tab", ADRPBehavior.SHOW);
        Stub.awaitRequest("/report?once");
        // The same show id and event a second time sends nothing; /report?once stays at one
        // request.
        omni.reportAdvert(urls, "show1", "tab", ADRPBehavior.SHOW);
        // A null url array for a click is accepted and requests nothing.
        omni.reportAdvert(null, "show1", "tab", ADRPBehavior.CLICK);
        // A click is a different event for the same show id, so it is reported.
        omni.reportAdvert(new String[]{Stub.url("/report?click")}, "show1", "tab", ADRPBehavior.CLICK);
        Stub.awaitRequest("/report?click");
        // The pause gives a duplicate show report time to arrive, so that counting one really
        // means it was skipped.
        Stub.sleep(300);
        assertEquals(1, Stub.requests("/report?once").size());

        // Deleting the tab's records lets the pair be reported again
        omni.delTabADCache("tab");
        omni.reportAdvert(urls, "show1", "tab", ADRPBehavior.SHOW);
        // Stub.await polls until the second show request arrives.
        Stub.await(() -> Stub.requests("/report?once").size() == 2);
    }

    @Test
    public void theAdCacheKeepsAdsByPositionUntilDeleted() throws Exception {
        Omni omni = Stub.omni(Area.IN);
        omni.addADCache("pos1", "tab1", "data1");
        omni.addADCache("pos2", "tab2", "data2");
        MADCache cache = omni.findADCache("pos1");
        assertEquals("tab1", cache.tid);
        assertEquals("data1", cache.data);
        // Deleting by tab removes only rows with that tab id; clearAllADCache then removes the
        // rest.
        omni.delTabADCache("tab1");
        assertNull(omni.findADCache("pos1"));
        assertNotNull(omni.findADCache("pos2"));
        omni.clearAllADCache();
        assertNull(omni.findADCache("pos2"));
    }

    @Test
    public void urlHelpersAddTheClickIdAndTheTapPoints() {
        // formatUrlGDT appends &clickid=<id> to each url, and an empty click id leaves the urls
        // unchanged.
        assertArrayEquals(new String[]{"http://h/r?a=1&clickid=c"}, Omni.formatUrlGDT(new String[]{"http://h/r?a=1"}, "c"));
        assertArrayEquals(new String[]{"http://h/r?a=1"}, Omni.formatUrlGDT(new String[]{"http://h/r?a=1"}, ""));

        PointF down = new PointF(1.5f, 2), up = new PointF(3, 4.9f);
        // formatUrlMosaic appends s= holding the down and up points as URL-encoded JSON-like text,
        // with floats written to one decimal (2 becomes 2.0); an empty array gives null.
        String mosaic = Omni.formatUrlMosaic(new String[]{"http://h/r?a=1"}, down, up)[0];
        assertEquals("http://h/r?a=1&s=%7B+%22downX%22%3A%221.5%22+%2C+%22downY%22%3A%222.0%22%2C+"
                + "%22upX%22%3A%223.0%22%2C+%22upY%22%3A%224.9%22+%7D", mosaic);
        assertNull(Omni.formatUrlMosaic(new String[0], down, up));

        // SZST_DX and SZST_DY become the down point's x and y, and SZST_UY the up point's y, each
        // cut to an int (1.5 becomes 1, 4.9 becomes 4); %25d is left as it is and a null array
        // gives null.
        String[] replaced = Omni.formatUrlReplace(new String[]{"http://h/r?x=SZST_DX_SZST_DY&y=SZST_UY&z=%25d"}, down, up);
        assertEquals("http://h/r?x=1_2&y=4&z=%25d", replaced[0]);
        assertNull(Omni.formatUrlReplace(null, down, up));
    }
}
