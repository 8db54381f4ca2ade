/*
 * Robolectric tests of ADView and the ADInsertTT dialog: how an ad is loaded (a url, html or an
 * image), reported, counted down and closed, and where a tap leads depending on hrefType, display
 * type, deep link and the confirm flag. Each test starts from Stub.omni, and ad() builds an ad
 * whose report urls point at Stub's server so that awaitRequest can see them. The shared listener
 * records tick values and whether onADShown ran. Started activities and services are read from
 * ShadowApplication's queues, which are consumed in order, so each assert reads the next intent.
 */
package com.aigestudio.omniknight.views;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aigestudio.omniknight.Area;
import com.aigestudio.omniknight.R;
import com.aigestudio.omniknight.Stub;
import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDL;
import com.aigestudio.omniknight.services.ADDLService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Every onADTick value in order; JUnit creates a new instance for each test, so each test
     * starts with an empty list.
     */
    private final List<Integer> ticks = new ArrayList<>();
    private boolean shown;

    @Before
    public void setUp() throws Exception {
        Stub.omni(Area.IN);
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private static MADAll ad(String type) {
        MADAll ad = new MADAll();
        ad.type = type;
        // With "0" a download starts without a confirm dialog; the tests that set "1" get the
        // dialog.
        ad.confirm = "0";
        // 3000 ms, the countdown that the tests run out by advancing the main looper three
        // seconds.
        ad.duration = 3000;
        ad.close = MADAll.CLOSE_RIGHT;
        ad.url = Stub.url("/page.html");
        ad.href = Stub.url("/landing.html");
        ad.images = new String[]{Stub.url("/ad.png")};
        ad.rpShow = new String[]{Stub.url("/report?show")};
        ad.rpClick = new String[]{Stub.url("/report?click")};
        ad.rpDLStart = new String[]{Stub.url("/report?dl")};
        ad.rpDLFinish = new String[]{Stub.url("/report?finish")};
        ad.rpInstall = new String[]{Stub.url("/report?install")};
        ad.rpActivate = new String[]{Stub.url("/report?activate")};
        return ad;
    }

    private final ADViewListener listener = new ADViewListener() {
        @Override
        public void onADTick(int tick) {
            ticks.add(tick);
        }

        @Override
        public void onADShown() {
            shown = true;
        }
    };

    private ADView adView() {
        ADView view = new ADView(app);
        view.setADViewListener(listener);
        return view;
    }

    private static void tap(View view, float x, float y) {
        // A down followed by an up at the same point, both dispatched, so the view sees a full
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void assertBrowserOpened(String url) {
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private MADDL assertDownloadStarted(String url) {
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(ADDLService.class.getName(), intent.getComponent().getClassName());
        // The url and the MADDL travel to the service as intent extras under its keys.
        assertEquals(url, intent.getStringExtra("D54012286FECE209"));
        return (MADDL) intent.getSerializableExtra("4BD667A2267524C5");
    }

    @Test
    public void adViewShowsAUrlHtmlOrAnImage() throws Exception {
        ADView view = adView();
        MADAll banner = ad("banner");
        // With ratioHeight 0.3, an exact width of 1000 measures to a height of 300.
        banner.ratioHeight = 0.3;
        view.show("pos", banner);
        assertEquals(banner.url, shadowOf(view).getLastLoadedUrl());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        assertEquals(300, view.getMeasuredHeight());

        MADAll splash = ad("splash");
        // URL-encoded HTML given as the url is expected to be decoded and loaded as data.
        splash.url = URLEncoder.encode("<html><body>ad</body></html>", "UTF-8");
        view.show("pos", splash);
        assertEquals("<html><body>ad</body></html>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        ADView image = adView();
        image.show("pos", ad("bb"));
        // An image ad loads HTML that refers to a file, and only after a background step, so the
        // test waits for loadDataWithBaseURL.
        Stub.await(() -> shadowOf(image).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("file:"));
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        // For the image ad, a width of 1000 gives a height of 500.
        assertEquals(500, image.getMeasuredHeight());
    }

    @Test
    public void aFinishedPageIsReportedAndCountsDown() {
        ADView view = adView();
        view.setCloseAuto(true);
        view.show("pos", ad("banner"));
        // With auto close on, the view stays hidden until onPageFinished, which shows it, calls
        // onADShown and sends the show report.
        assertEquals(View.GONE, view.getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, Stub.url("/page.html"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(shown);
        Stub.awaitRequest("/report?show");
        // Three seconds of main-looper time run out the 3000 ms countdown: a tick of 2 along the
        // way, a last tick of 0, and the view hidden again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ticks.contains(2));
        assertEquals(Integer.valueOf(0), ticks.get(ticks.size() - 1));
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void aTapOnTheCloseRegionClosesTheAd() {
        ADView view = adView();
        view.setCloseShown(true);
        view.show("pos", ad("banner"));
        shadowOf(view).getWebViewClient().onPageFinished(view, Stub.url("/page.html"));
        // What a WebView's layout tells it on a device; Robolectric's WebView takes no size
        view.onSizeChanged(1000, 300, 0, 0);
        // (990,10) is the top-right corner, where CLOSE_RIGHT puts the close region; the tap hides
        // the view and opens nothing.
        tap(view, 990, 10);
        assertEquals(View.GONE, view.getVisibility());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void aTapJumpsByHrefType() {
        ADView view = adView();
        MADAll ad = ad("banner");
        view.show("pos", ad);
        // The ad object is read at tap time, so changing hrefType after show changes what each tap
        // does.
        ad.hrefType = MADAll.HREF_TYPE_BROWSER;
        tap(view, 10, 10);
        assertBrowserOpened(ad.href);
        Stub.awaitRequest("/report?click");

        // DL_DM starts the download service with href as the url.
        ad.hrefType = MADAll.HREF_TYPE_DL_DM;
        tap(view, 10, 10);
        assertDownloadStarted(ad.href);

        ad.hrefType = MADAll.HREF_TYPE_DEEP_LINK;
        ad.dpLink = "omni://open";
        tap(view, 10, 10);
        // No app takes the deep link, so the browser opens the href
        assertBrowserOpened(ad.href);

        // For DL_DM_GDT the href is a JSON answer fetched first, so the test waits for the
        // service; its download url is used, and clickid=c1 is added to the start report.
        ad.hrefType = MADAll.HREF_TYPE_DL_DM_GDT;
        ad.href = Stub.url("/gdt.json");
        tap(view, 10, 10);
        Stub.await(() -> shadowApp.peekNextStartedService() != null);
        MADDL dl = assertDownloadStarted(Stub.url("/app.apk"));
        assertEquals(Stub.url("/report?dl&clickid=c1"), dl.rpDLStart[0]);
    }

    @Test
    public void aTapOnAnImageAdOpensTheDeepLinkOrByDisplayType() {
        ADView view = adView();
        MADAll ad = ad("bb");
        ad.dpLink = "omni://open";
        view.show("pos", ad);
        tap(view, 10, 10);
        // For an image ad the deep link takes precedence, sent as an ACTION_VIEW intent.
        assertBrowserOpened("omni://open");

        ad.dpLink = "";
        // With no deep link, DISPLAY_RICH_WEB opens ad.url, not href.
        ad.display = MADAll.DISPLAY_RICH_WEB;
        tap(view, 10, 10);
        assertBrowserOpened(ad.url);

        ad.display = MADAll.DISPLAY_RICH_APP;
        // DISPLAY_RICH_APP with confirm "1" shows a dialog first; the download starts only after
        // the positive button is clicked and the main looper idles.
        ad.confirm = "1";
        tap(view, 10, 10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowApp.peekNextStartedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertDownloadStarted(ad.url);
    }

    @Test
    public void insertDialogShowsAnImageAdAndOpensItOnATap() {
        ADInsertTT dialog = new ADInsertTT(app);
        dialog.setADViewListener(listener);
        int[] clicks = {0};
        dialog.setOnADClickListener(() -> clicks[0]++);
        MADAll ad = ad("bb");
        ad.display = MADAll.DISPLAY_GDT_ROLL_WEB;
        dialog.show("pos", ad);
        Stub.await(dialog::isShowing);
        ImageView image = dialog.findViewById(R.id.insert_tt_image_iv);
        int width = dialog.getWindow().getAttributes().width;
        // The image's height is set to half the dialog window's width.
        assertEquals(width / 2, image.getLayoutParams().height);
        Stub.awaitRequest("/report?show");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Three seconds of main-looper time bring the countdown down to a tick of 0.
        assertTrue(ticks.contains(0));

        tap(image, 10, 10);
        // DISPLAY_GDT_ROLL_WEB opens ad.url, reports the click and counts one click on the
        // listener.
        assertBrowserOpened(ad.url);
        Stub.awaitRequest("/report?click");
        assertEquals(1, clicks[0]);

        // A deep link on the ad is opened in place of ad.url.
        ad.dpLink = "omni://open";
        tap(image, 10, 10);
        assertBrowserOpened("omni://open");

        ad.dpLink = "";
        // DISPLAY_GDT_ROLL_APP starts a download of ad.url.
        ad.display = MADAll.DISPLAY_GDT_ROLL_APP;
        tap(image, 10, 10);
        assertDownloadStarted(ad.url);

        // With confirm "1" the click is heard on the install dialog's positive button only
        ad.confirm = "1";
        int before = clicks[0];
        tap(image, 10, 10);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(before, clicks[0]);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, clicks[0]);
        assertDownloadStarted(ad.url);

        // Closing with the close button must not count as a click.
        dialog.findViewById(R.id.insert_tt_close_iv).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, clicks[0]);
    }

    @Test
    public void insertDialogCountsDownOnlyWhileShown() {
        ADInsertTT dialog = new ADInsertTT(app);
        dialog.setADViewListener(listener);
        // With auto close on, the dialog is closed once three seconds have run.
        dialog.setCloseAuto(true);
        dialog.show("pos", ad("bb"));
        Stub.await(dialog::isShowing);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());

        // Closed before the end, it counts down no more
        dialog.show("pos", ad("bb"));
        Stub.await(dialog::isShowing);
        dialog.findViewById(R.id.insert_tt_close_iv).performClick();
        // ticks is cleared only after the dialog is closed, so an empty list shows the countdown
        // stopped with the dialog.
        ticks.clear();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ticks.isEmpty());
    }
}
