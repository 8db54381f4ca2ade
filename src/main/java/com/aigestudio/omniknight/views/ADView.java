/*
 * Shows an advert described by MADAll inside a WebView and handles taps on it. For "banner" and
 * "splash" it loads the decoded url or HTML; for "bb" it downloads the first image and wraps it in
 * a generated HTML page. When a page finishes, the view becomes visible, the show is reported, and
 * an optional countdown ends in clear(). A tap is first tested against the close region, then the
 * tracking urls are rewritten with touch points, and the type decides between performJump and
 * openDeepLink. Those open a browser or deep link, arm overrideLoading for the next matching
 * navigation, or start ADDLService downloads, sometimes after a confirmation dialog. show() must
 * succeed before any tap or page-finish callback, because both read advert and slotId.
 */
package com.aigestudio.omniknight.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aigestudio.core.utils.DevUtil;
import com.aigestudio.core.utils.SysUtil;
import com.aigestudio.omniknight.ADRPBehavior;
import com.aigestudio.omniknight.Callback;
import com.aigestudio.omniknight.Omni;
import com.aigestudio.omniknight.R;
import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDL;
import com.aigestudio.omniknight.entities.ads.MADDLTX;
import com.aigestudio.omniknight.services.ADDLService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class ADView extends WebView {
    /**
     * Both listeners are optional: every call site checks them for null before use.
     */
    private ADViewListener listener;
    private OnADClickListener clickListener;
    /**
     * Stays null until a show() call reaches its end; unsupported types and empty urls return
     * before it is assigned.
     */
    private MADAll advert;
    private String slotId, subSlotId;

    /**
     * Zero lets onMeasure take the height from the parent spec; any other value makes height =
     * width * ratio.
     */
    private double heightRatio;

    /**
     * The same instance is passed to setLayoutParams, so changing height here changes the view's
     * own params: 0 after clear(), MATCH_PARENT for splash and bb.
     */
    private final ViewGroup.LayoutParams layoutParams;
    private final Bitmap closeIcon;
    private final int closeMargin;

    /**
     * Built only in onSizeChanged, and only when closeShown was true at that size change; the
     * touch handler reads it to detect a close tap.
     */
    private Region closeRegion;

    /**
     * Set by the non-typed branch of performJump and consumed by shouldOverrideUrlLoading, which
     * links a tap to the navigation the page starts next.
     */
    private final AtomicBoolean overrideLoading = new AtomicBoolean(false);

    /**
     * Created anew on each page finish when closeAuto is set, and cancelled by taps and by
     * clear().
     */
    private CountDownTimer countDownTimer;

    /**
     * closeShown controls drawing the close icon and the close-tap test; show() forces it off for
     * "splash".
     */
    private boolean closeShown;

    /**
     * closeAuto starts the duration countdown after a page loads; closeClick clears the view after
     * a handled click unless confirm is "1".
     */
    private boolean closeAuto;

    private boolean closeClick;

    public ADView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public ADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // Starts hidden with zero height; onPageFinished is what makes the view visible.
        clear();

        // 16dp margin and a 24dp square icon, converted to pixels once for onDraw and
        // onSizeChanged.
        closeMargin = DevUtil.dp2px(context, 16);
        closeIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_close),
                DevUtil.dp2px(context, 24), DevUtil.dp2px(context, 24), false);

        // The package's own touch-based click listener, not View.OnClickListener
        setOnTouchListener(new com.aigestudio.omniknight.views.OnClickListener() {
            @Override
            protected void onClick(View v) {
                // The close test uses the finger-up point, so a tap that lifts inside the corner
                // region closes the ad and skips all click handling.
                if (closeShown)
                    switch (advert.close) {
                        case MADAll.CLOSE_NONE:
                            break;
                        case MADAll.CLOSE_RIGHT:
                        case MADAll.CLOSE_LEFT:
                            if (closeRegion.contains((int) getPointU().x, (int) getPointU().y)) {
                                clear();
                                return;
                            }
                            break;
                    }
                // Stops any running auto-close countdown so the view is not cleared while the
                // click is being handled.
                if (countDownTimer != null) countDownTimer.cancel();
                if (null != clickListener) {
                    // When confirm is "1", onADClicked is held back until the user presses the
                    // dialog's positive button.
                    if (!advert.confirm.equals("1")) clickListener.onADClicked();
                }
                // Mosaic and replace can both apply; the replace step then works on the href the
                // mosaic step already produced, using the same down and up points.
                if (advert.sbFMMosaic) {
                    if (Omni.LOG) Log.i("OMNI", "Current ad url need to add click point at the end.");
                    advert.href = Omni.formatUrlMosaic(new String[]{advert.href}, getPointD(), getPointU())[0];
                }
                if (advert.sbFMReplace) {
                    if (Omni.LOG) Log.i("OMNI", "Current ad url need to replace click point.");
                    advert.href = Omni.formatUrlReplace(new String[]{advert.href}, getPointD(), getPointU())[0];
                    // Replace also rewrites every download and install tracking list, so later
                    // reports carry this tap's coordinates.
                    advert.rpClick = Omni.formatUrlReplace(advert.rpClick, getPointD(), getPointU());
                    advert.rpDLStart = Omni.formatUrlReplace(advert.rpDLStart, getPointD(), getPointU());
                    advert.rpDLFinish = Omni.formatUrlReplace(advert.rpDLFinish, getPointD(), getPointU());
                    advert.rpInstall = Omni.formatUrlReplace(advert.rpInstall, getPointD(), getPointU());
                    advert.rpActivate = Omni.formatUrlReplace(advert.rpActivate, getPointD(), getPointU());
                }
                // Types other than these three keys do nothing further after the urls are
                // rewritten.
                switch (advert.type) {
                    case "banner":
                    case "splash":
                        performJump();
                        break;
                    case "bb":
                        openDeepLink();
                        break;
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (Omni.LOG) Log.i("OMNI", "Web load finish with url: " + url);
                // The view stays GONE until the first page finish after clear().
                setVisibility(VISIBLE);
                if (closeAuto) {
                    if (null != countDownTimer) countDownTimer.cancel();
                    // advert.duration is in milliseconds with a one-second tick; onTick gets whole
                    // seconds rounded down, e.g. 4500 ms left gives 4.
                    countDownTimer = new CountDownTimer(advert.duration, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int tick = (int) (millisUntilFinished / 1000);
                            if (Omni.LOG) Log.i("OMNI", "Count down time: " + tick);
                            if (null != listener) listener.onADTick(tick);
                        }

                        @Override
                        public void onFinish() {
                            if (Omni.LOG) Log.i("OMNI", "Count down finish.");
                            // Listeners always see a final tick of 0 before the view is cleared.
                            if (null != listener) listener.onADTick(0);
                            countDownTimer.cancel();
                            clear();
                        }
                    };
                    countDownTimer.start();
                }
                // Runs on every onPageFinished call, so each finished load is reported as a show.
                Omni.getInstance().reportAdvert(advert.rpShow, slotId, ADRPBehavior.SHOW);
                if (null != listener) listener.onADShown();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (Omni.LOG) Log.i("OMNI", "Url with override Loading.");
                // Only navigations after an armed tap are intercepted, and advert.dest must match
                // the whole url because matches() is used.
                if (overrideLoading.get()) {
                    if (advert.dest != null && url != null && Pattern.compile(advert.dest).matcher(url).matches()) {
                        if (Omni.LOG) Log.i("OMNI", "Need override Load.");
                        overrideLoading.set(false);
                        String lowerUrl = url.toLowerCase(Locale.US);
                        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                            if (Omni.LOG) Log.i("OMNI", "Need override Load with normal.");
                            overrideLoading.set(false);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SysUtil.openBrowser(getContext(), url);
                                    Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                                }
                            }, 150L);
                        } else {
                            if (Omni.LOG) Log.i("OMNI", "Need override Load with DeepLink.");
                            // Any other scheme is started as an activity only if at least one
                            // activity resolves it; otherwise nothing opens.
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            List<ResolveInfo> rs = getContext().getPackageManager().queryIntentActivities(in, 0);
                            if (null != rs && !rs.isEmpty()) getContext().startActivity(in);
                        }
                        // advert.override decides whether the WebView itself still loads the
                        // matched url.
                        return advert.override;
                    }
                }
                // Any other non-empty url is kept from loading inside the view
                return !TextUtils.isEmpty(url) || url != null && url.contains("about:blank");
            }
        });

        // JavaScript stays enabled because the advert pages are arbitrary HTML loaded by show().
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUserAgentString(Omni.getUserAgent(mContext));
        getSettings().setDefaultTextEncodingName("utf-8");
        // TEXT_AUTOSIZING is only available from KitKat on, so older devices fall back to NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        else getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Used for "bb" ads. A non-empty dpLink is started directly, and the click is reported before
     * startActivity.
     */
    private void openDeepLink() {
        if (!TextUtils.isEmpty(advert.dpLink)) {
            if (Omni.LOG) Log.i("DB_FORTUNE", "Current ad url is a deep link.");
            try {
                Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.dpLink));
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(in);
            } catch (Exception e) {
                if (Omni.LOG) Log.e("DB_FORTUNE", "Open deep link fail and try to normal open!");
                openByDisplayType(advert);
            }
        } else {
            if (Omni.LOG) Log.i("DB_FORTUNE", "Current ad url is a normal link.");
            openByDisplayType(advert);
        }
        // openByDisplayType sets confirm to "0" on its web paths, so those paths always reach this
        // clear when closeClick is on.
        if (closeClick && !advert.confirm.equals("1")) clear();
    }

    /**
     * Splits display values into web types, which open ad.url in a browser, and app types, which
     * download. Unknown values, or a null display or url, do nothing.
     */
    private void openByDisplayType(final MADAll ad) {
        if (null == ad.display) {
            if (Omni.LOG) Log.e("DB_FORTUNE", "Can not obtain advert show type!");
            return;
        }

        if (null == ad.url) {
            if (Omni.LOG) Log.e("DB_FORTUNE", "The target url of current advert is null!");
            return;
        }

        switch (ad.display) {
            case "table":
            case "table_web":
            case "bb_banner":
            case "bb_banner_web":
            case "gdt_screen_web":
            case "gdt_roll_web":
                if (Omni.LOG) Log.i("DB_FORTUNE", "Current advert display type is web.");
                Omni.getInstance().reportAdvert(ad.rpClick, slotId, ADRPBehavior.CLICK);
                // Resets confirm so the closeClick check in openDeepLink clears the view after the
                // browser opens.
                ad.confirm = "0";
                SysUtil.openBrowser(mContext, ad.url);
                break;
            case "bb_banner_app":
            case "table_app":
            case "gdt_screen_app":
            case "gdt_roll_app":
                if (Omni.LOG) Log.i("DB_FORTUNE", "Current advert display type is app.");
                // Confirm "1" shows a dialog naming the current network (Wi-Fi or mobile). The
                // positive button notifies the click listener and downloads; the negative one
                // sends a 0 tick and clears the view.
                if (ad.confirm.equals("1")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("当前使用" + (SysUtil.isWifiConnect(mContext) ? "WI-FI" : "移动") + "网络，开始安装应用？")
                            .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != clickListener) clickListener.onADClicked();
                                    downloadAdvertApp(ad);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != listener) listener.onADTick(0);
                                    clear();
                                }
                            })
                            .show();
                } else {
                    downloadAdvertApp(ad);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The typed path runs only with a non-empty href and a non-zero hrefType. Each hrefType test
     * is separate, and each reports the click before acting.
     */
    private void performJump() {
        if (!TextUtils.isEmpty(advert.href) && advert.hrefType != 0) {
            if (Omni.LOG) Log.i("OMNI", "Perform via GDT JUMP.");
            // Plain download: ADDLService gets href directly together with both slot ids.
            if (advert.hrefType == MADAll.HREF_TYPE_DL_DM) {
                if (Omni.LOG) Log.i("OMNI", "Url is normal download link.");
                Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                ADDLService.start(getContext(), advert.href, new MADDL(slotId, subSlotId, advert));
            }
            if (advert.hrefType == MADAll.HREF_TYPE_BROWSER) {
                if (Omni.LOG) Log.i("OMNI", "Url is browser download link.");
                Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                if (!TextUtils.isEmpty(advert.href)) SysUtil.openBrowser(getContext(), advert.href);
            }
            if (advert.hrefType == MADAll.HREF_TYPE_DL_DM_GDT) {
                if (Omni.LOG) Log.i("OMNI", "Url is GDT download link.");
                Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                // Same confirmation flow as the app types in openByDisplayType, but the download
                // goes through downloadGdtApp.
                if (advert.confirm.equals("1")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("当前使用" + (SysUtil.isWifiConnect(mContext) ? "WI-FI" : "移动") + "网络，开始安装应用？")
                            .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != clickListener) clickListener.onADClicked();
                                    downloadGdtApp();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != listener) listener.onADTick(0);
                                    clear();
                                }
                            })
                            .show();
                } else
                    downloadGdtApp();
            }
            // Deep link: if no activity resolves dpLink, the browser opens href instead; otherwise
            // the activity starts.
            if (advert.hrefType == MADAll.HREF_TYPE_DEEP_LINK) {
                if (Omni.LOG) Log.i("OMNI", "Url is deep link.");
                Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.dpLink));
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                List<ResolveInfo> rs = getContext().getPackageManager().queryIntentActivities(in, 0);
                if (null == rs || rs.isEmpty()) {
                    if (Omni.LOG) Log.i("OMNI", "Start deep link success.");
                    SysUtil.openBrowser(getContext(), advert.href);
                } else {
                    if (Omni.LOG) Log.i("OMNI", "Start deep link fail with browser.");
                    getContext().startActivity(in);
                }
            }
        } else {
            // Without a usable href, the click is reported now and the page's own navigation from
            // this tap is caught in shouldOverrideUrlLoading.
            if (Omni.LOG) Log.i("OMNI", "Perform via NON-GDT JUMP.");
            Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
            overrideLoading.set(true);
        }
        // With confirm "1", clearing is left to the dialog's negative button.
        if (closeClick && !advert.confirm.equals("1")) clear();
    }

    /**
     * The parameter hides the advert field. The click is reported first, and sbFMMosaic decides
     * whether ad.url is a lookup for the real download link or the download itself.
     */
    private void downloadAdvertApp(final MADAll advert) {
        Omni.getInstance().reportAdvert(advert.rpClick, slotId, ADRPBehavior.CLICK);
        if (advert.sbFMMosaic) {
            if (Omni.LOG) Log.i("DB_FORTUNE", "Current advert display type is app from GDT.");
            Omni.getInstance().fetchMADDLTX(advert.url, new Callback<MADDLTX>() {
                @Override
                public void onFinish(boolean success, MADDLTX maddltx, int code, Object msg) {
                    handleResult(success, maddltx, code, msg);
                }

                public void handleResult(boolean success, MADDLTX data, int code, Object msg) {
                    // A success without a cid only logs. On a good result, each tracking list is
                    // formatted with the cid before the download starts, so the download reports
                    // carry it.
                    if (success && data.cid != null) {
                        advert.rpDLStart = Omni.formatUrlGDT(advert.rpDLStart, data.cid);
                        advert.rpDLFinish = Omni.formatUrlGDT(advert.rpDLFinish, data.cid);
                        advert.rpInstall = Omni.formatUrlGDT(advert.rpInstall, data.cid);
                        advert.rpActivate = Omni.formatUrlGDT(advert.rpActivate, data.cid);
                        ADDLService.start(mContext, data.dlUrl, new MADDL(slotId, advert));
                    } else {
                        if (Omni.LOG) Log.e("DB_FORTUNE", "Fetch GDT advert failed!");
                    }
                }
            });
        } else {
            if (Omni.LOG) Log.i("DB_FORTUNE", "Current advert display type is app from NON-GDT.");
            ADDLService.start(mContext, advert.url, new MADDL(slotId, advert));
        }
    }

    /**
     * Reads the advert field; a null href makes this a silent no-op. A failed lookup starts
     * nothing.
     */
    private void downloadGdtApp() {
        if (advert.href != null) {
            Omni.getInstance().fetchMADDLTX(advert.href, new Callback<MADDLTX>() {
                @Override
                public void onFinish(boolean success, MADDLTX maddltx, int code, Object msg) {
                    handleResult(success, maddltx, code, msg);
                }

                public void handleResult(boolean success, MADDLTX data, int code, Object msg) {
                    if (success) {
                        if (Omni.LOG) Log.i("OMNI", "Fetch real GDT download link: " + data.dlUrl);
                        advert.rpDLStart = Omni.formatUrlGDT(advert.rpDLStart, data.cid);
                        advert.rpDLFinish = Omni.formatUrlGDT(advert.rpDLFinish, data.cid);
                        advert.rpInstall = Omni.formatUrlGDT(advert.rpInstall, data.cid);
                        advert.rpActivate = Omni.formatUrlGDT(advert.rpActivate, data.cid);
                        // Unlike downloadAdvertApp, this keeps subSlotId in the MADDL it passes
                        // on.
                        ADDLService.start(getContext(), data.dlUrl, new MADDL(slotId, subSlotId, advert));
                    }
                }
            });
        }
    }

    /**
     * Called from the constructor, show(), a close tap, countdown finish, a dialog's negative
     * button and post-click handling. It leaves the view hidden, zero-height and with no countdown
     * running.
     */
    public void clear() {
        stopLoading();
        clearCache(true);
        clearHistory();
        setVisibility(GONE);
        layoutParams.height = 0;
        if (null != countDownTimer) countDownTimer.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (closeShown) {
            // Any close value other than CLOSE_NONE or CLOSE_LEFT draws at the top right, 16dp in
            // from the edges; the icon is square, so its height works as its width.
            switch (advert.close) {
                case MADAll.CLOSE_NONE:
                    break;
                default:
                    canvas.drawBitmap(closeIcon, getWidth() - (closeMargin + closeIcon.getHeight()),
                            closeMargin, null);
                    break;
                case MADAll.CLOSE_LEFT:
                    canvas.drawBitmap(closeIcon, closeMargin, closeMargin, null);
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // super.onMeasure is not called. Example: width 1080 px with heightRatio 0.15 gives a
        // height of 162 px; a ratio of 0 keeps the spec's height.
        int height = heightRatio == 0 ? MeasureSpec.getSize(heightMeasureSpec) : (int) (width * heightRatio);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (closeShown) {
            // The hit area is the icon plus a margin on both sides: 56dp square, larger than the
            // drawn icon. At 2x density on a 1080 px wide view, the right region spans x 968 to
            // 1080 and y 0 to 112.
            int closeRegionLen = closeMargin * 2 + closeIcon.getHeight();
            switch (advert.close) {
                case MADAll.CLOSE_NONE:
                    break;
                default:
                    closeRegion = new Region(w - closeRegionLen, 0, w, closeRegionLen);
                    break;
                case MADAll.CLOSE_LEFT:
                    closeRegion = new Region(0, 0, closeRegionLen, closeRegionLen);
                    break;
            }
        }
    }

    /**
     * Its body is empty.
     */
    public void setIntentMiddle(Intent in) {
    }

    public void setOnADClickListener(OnADClickListener l) {
        clickListener = l;
    }

    public void setADViewListener(ADViewListener l) {
        listener = l;
    }

    public void setCloseAuto(boolean auto) {
        closeAuto = auto;
    }

    public void setCloseClick(boolean click) {
        closeClick = click;
    }

    public void setCloseShown(boolean shown) {
        closeShown = shown;
    }

    /**
     * Same as the three-argument form with a null subSlotId.
     */
    public void show(String slotId, MADAll ad) {
        show(slotId, null, ad);
    }

    public void show(final String slotId, final String subSlotId, final MADAll ad) {
        if (Omni.LOG) Log.i("OMNI", "Ready to display advert via web: " + ad);
        // Clearing first hides the previous ad until the new page finishes.
        clear();
        switch (ad.type) {
            case "banner":
            case "splash":
                String url;
                try {
                    url = URLDecoder.decode(ad.url, "utf8");
                    if (Omni.LOG) Log.i("OMNI", "Decode url from config: " + url);
                    if (!TextUtils.isEmpty(url)) {
                        if (ad.type.equals("banner")) {
                            // Only banners take a height ratio; splash switches off the close icon
                            // and fills its parent.
                            heightRatio = ad.ratioHeight;
                        } else {
                            closeShown = false;
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            loadUrl(url);
                        } else {
                            loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
                        }
                    } else {
                        // Returning here keeps the previous advert and slot ids, even though the
                        // view was just cleared.
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case "bb":
                // Only images[0] is used. Loading is asynchronous, so the fields below are
                // assigned before the image arrives.
                if (null != ad.images && ad.images.length != 0) {
                    ImageLoader.getInstance().loadImage(ad.images[0], new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (Omni.LOG) Log.i("OMNI", "Advert type bb load image success: " + loadedImage);
                            FileOutputStream fos = null;
                            if (null != loadedImage) {
                                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                // A landscape image sets the ratio, e.g. 600x300 gives 0.5;
                                // portrait or square images set 0, so the parent's height is used.
                                if (loadedImage.getWidth() > loadedImage.getHeight())
                                    heightRatio = loadedImage.getHeight() * 1.0 / loadedImage.getWidth();
                                else heightRatio = 0;
                                // A random UUID name in the external cache holds the image for the
                                // page; an existing file that cannot be deleted aborts the load.
                                File f = new File(getContext().getExternalCacheDir(), UUID.randomUUID().toString());
                                if (f.exists() && !f.delete()) {
                                    if (Omni.LOG) Log.e("OMNI", "Delete exists cache file failed in: " + f.getAbsolutePath());
                                    return;
                                }
                                try {
                                    fos = new FileOutputStream(f);
                                    // Stored as JPEG at quality 100, then flushed before the page
                                    // references the file.
                                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    // Both templates stretch the image over the whole view behind
                                    // a dummy link; with sbFMMosaic, two extra corner images are
                                    // added.
                                    String html = ad.sbFMMosaic ? "<!DOCTYPE HTML><html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0'></head><style>body{margin:0! important ;}body { font: normal 100% Helvetica, Arial, sans-serif;margin: 0;padding: 0 ;background:#cccccc;}*{ padding:0; margin:0;}img{ display:block;}</style><body><div id='gdt3' style='position:absolute; width:100%; height:100%; z-index:-1'><a href='javascript:;'><img src='PLACEHOLDER' height='100%' width='100%'></a></div><div style='position: absolute;left: 0px;bottom: 0px;'><img src='http://assets.example/ad.png'></div><div style='position: absolute;right: 0px;bottom: 0px;'><img src='http://assets.example/logo50x40.png'></div></body></html>"
                                            : "<!DOCTYPE HTML><html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0'></head><style>body{margin:0! important ;}body { font: normal 100% Helvetica, Arial, sans-serif;margin: 0;padding: 0 ;background:#cccccc;}*{ padding:0; margin:0;}img{ display:block;}</style><body><div id='gdt3' style='position:absolute; width:100%; height:100%; z-index:-1'><a href='javascript:;'><img src='PLACEHOLDER' height='100%' width='100%'></a></div></body></html>";
                                    loadDataWithBaseURL("file:///android_asset/",
                                            html.replace("PLACEHOLDER", Uri.fromFile(f).toString()),
                                            "text/html", "utf-8", null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (null != fos) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (Omni.LOG) Log.e("OMNI", "Advert type bb load empty image!");
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (Omni.LOG) Log.e("OMNI", "Advert type bb load image failed!");
                        }
                    });
                } else {
                    if (Omni.LOG) Log.e("OMNI", "Advert type bb has not image resource!");
                    return;
                }
                break;
            // Unsupported types return before the fields are stored, so the earlier advert stays
            // in place.
            default:
                if (Omni.LOG) Log.e("OMNI", "Advert type " + ad.type + " can not perform by ADView!");
                return;
        }
        // Assigned after loading has started; the touch and page-finish handlers that read these
        // fields run later.
        this.slotId = slotId;
        this.subSlotId = subSlotId;
        advert = ad;
    }
}
