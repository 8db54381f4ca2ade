/*
 * Shows an interstitial advert of type "bb" as a dialog that appears only after its first image
 * has loaded. On load, show sizes the image and window to the screen width minus 60dp, reports the
 * show, restarts a countdown and then calls Dialog.show(). A touch listener built on the sibling
 * OnClickListener turns a tap into a click that may rewrite the advert's URLs with the touch
 * points, reports the click, and then opens a deep link or falls back to handleAdClick.
 * handleAdClick opens a browser or calls startDownload, optionally behind a confirmation dialog,
 * and startDownload either resolves a direct link asynchronously or starts ADDLService at once.
 * closeAuto and closeClick are read when the countdown ends and when a tap lands, so setting them
 * any time before those moments takes effect.
 */
package com.aigestudio.omniknight.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 插屏广告对话框<br/>
 * Insert advert dialog
 */
@SuppressWarnings("unused")
public final class ADInsertTT extends Dialog {
    /**
     * Receives each countdown second and a final 0; it may stay null.
     */
    private ADViewListener adListener;
    /**
     * Notified on a tap, or only after the install button when the advert's confirm is "1".
     */
    private OnADClickListener clickListener;

    /**
     * Replaced on every successful image load and kept so that a later load or dismiss can cancel
     * it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set to wrap content and made visible on load; its isShown() decides whether the auto close
     * fires.
     */
    private RelativeLayout rootLayout;
    private ImageView imageView;

    private boolean closeShown;
    /**
     * When true, the dialog dismisses itself once the countdown finishes, provided the root layout
     * is still on screen.
     */
    private boolean closeAuto;
    /**
     * When true, a tap closes the dialog; with confirm "1" the close waits for the install button
     * instead.
     */
    private boolean closeClick;

    public ADInsertTT(Context context) {
        super(context, R.style.DiaBase);

        setContentView(R.layout.ac_insert_tt);

        rootLayout = findViewById(R.id.insert_tt_root_rl);

        imageView = findViewById(R.id.insert_tt_image_iv);

        ImageView close = findViewById(R.id.insert_tt_close_iv);
        // The close button dismisses the dialog, which also cancels the countdown, and then drops
        // the image.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                clearImage();
            }
        });

        // The window starts at wrap content; onLoadingComplete later resizes it to the scaled
        // image.
        if (null != getWindow()) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Swaps in a transparent color so the image view no longer holds the advert bitmap.
     */
    private void clearImage() {
        imageView.setImageResource(android.R.color.transparent);
    }

    public void setIntentMiddle(Intent intent) {
    }

    public void setADViewListener(ADViewListener listener) {
        this.adListener = listener;
    }

    public void setOnADClickListener(OnADClickListener listener) {
        this.clickListener = listener;
    }

    public void setCloseShown(boolean shown) {
        this.closeShown = shown;
    }

    public void setCloseAuto(boolean auto) {
        this.closeAuto = auto;
    }

    public void setCloseClick(boolean click) {
        this.closeClick = click;
    }

    /**
     * 打开广告页<br/>Display advert
     *
     * @param id     advertising position ID
     * @param advert advert
     */
    public void show(String id, MADAll advert) {
        // Passes a null slot, which then reaches MADDL as null on the download paths.
        show(id, null, advert);
    }

    /**
     * advert and advert.type must be non-null. Nothing is shown if the type is not "bb" or there
     * are no images, and only onLoadingComplete is overridden, so a failed load leaves the dialog
     * hidden.
     */
    public void show(final String adKey, final String adSlot,
                     final MADAll advert) {
        if (Omni.LOG) Log.i("OMNI", "Ready to display advert via bb: " + advert);
        // Clears the previous advert's image before any early return.
        clearImage();
        if (!advert.type.equals("bb")) {
            if (Omni.LOG) Log.e("OMNI", "UnSupport ad type.");
            return;
        }
        if (null == advert.images || 0 == advert.images.length) {
            if (Omni.LOG) Log.e("OMNI", "Can not find image resource!");
            return;
        }
        // Only the first image is used; any others are ignored.
        ImageLoader.getInstance().loadImage(advert.images[0], new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (Omni.LOG) Log.i("OMNI", "Fetch advert bitmap success: " + loadedImage);
                rootLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootLayout.setVisibility(View.VISIBLE);

                // Scales the height to keep the aspect ratio at the available width; 1.0f forces
                // float division. For example, a 600x300 image, a 1080 px screen and 60dp = 180 px
                // give a width of 900 and a height of 0.5 * 900 = 450.
                imageView.getLayoutParams().height = (int) (1.0f *
                        loadedImage.getHeight() / loadedImage.getWidth() *
                        (DevUtil.getScreenSize(getContext())[0] - DevUtil.dp2px(getContext(), 60)));

                // The window takes the same available width, and its height follows the computed
                // image height.
                if (null != getWindow()) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.width =
                            DevUtil.getScreenSize(getContext())[0] - DevUtil.dp2px(getContext(), 60);
                    attributes.height = imageView.getLayoutParams().height;
                }
                imageView.setImageBitmap(loadedImage);
                // 上报广告展示链接
                // Report display advert url
                Omni.getInstance().reportAdvert(advert.rpShow, adKey, ADRPBehavior.SHOW);

                // An earlier advert's countdown stops here
                if (null != countDownTimer) countDownTimer.cancel();
                // advert.duration is taken as milliseconds, with one tick per second; for example,
                // 5000 gives ticks near 4, 3, 2, 1 and then onFinish.
                countDownTimer = new CountDownTimer(advert.duration, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so 4999 ms left reports 4.
                        int tick = (int) (millisUntilFinished / 1000);
                        if (Omni.LOG) Log.i("OMNI", "Count down time: " + tick);
                        if (null != adListener) {
                            adListener.onADTick(tick);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (Omni.LOG) Log.i("OMNI", "Count down finish.");
                        if (null != adListener) {
                            // Reports 0 explicitly because onTick is not guaranteed to receive a
                            // final zero.
                            adListener.onADTick(0);
                        }
                        // release countDownTimer
                        countDownTimer.cancel();
                        // The auto close applies only while the root layout is still shown.
                        if (closeAuto) {
                            if (rootLayout.isShown()) {
                                dismiss();
                                clearImage();
                            }
                        }
                    }
                };
                countDownTimer.start();

                // Qualified name: inside this Dialog a bare OnClickListener means DialogInterface.OnClickListener
                imageView.setOnTouchListener(new com.aigestudio.omniknight.views.OnClickListener() {
                    @Override
                    protected void onClick(View v) {
                        // With confirm "1", the click notification is deferred to the install
                        // button in handleAdClick; advert.confirm must be non-null.
                        if (null != clickListener && !advert.confirm.equals("1"))
                            clickListener.onADClicked();
                        // Appends the view-local down and up points to advert.url; this rewritten
                        // url is what startDownload later fetches on the mosaic path.
                        if (advert.sbFMMosaic) {
                            if (Omni.LOG)
                                Log.i("OMNI", "Current ad url need to add click point at the " +
                                        "end.");
                            advert.url = Omni.formatUrlMosaic(new String[]{advert.url},
                                    getPointD(), getPointU())[0];
                        }
                        // Substitutes the touch points into every report URL; this can apply
                        // together with the mosaic rewrite above.
                        if (advert.sbFMReplace) {
                            if (Omni.LOG)
                                Log.i("OMNI", "Current ad url need to replace click point.");
                            advert.rpClick =
                                    Omni.formatUrlReplace(advert.rpClick, getPointD(), getPointU());
                            advert.rpDLStart = Omni.formatUrlReplace(advert.rpDLStart,
                                    getPointD(), getPointU());
                            advert.rpDLFinish = Omni.formatUrlReplace(advert.rpDLFinish,
                                    getPointD(), getPointU());
                            advert.rpInstall = Omni.formatUrlReplace(advert.rpInstall,
                                    getPointD(), getPointU());
                            advert.rpActivate = Omni.formatUrlReplace(advert.rpActivate,
                                    getPointD(), getPointU());
                        }
                        // 上报广告点击链接
                        // Report click advert url
                        Omni.getInstance().reportAdvert(advert.rpClick, adKey,
                                ADRPBehavior.CLICK);
                        // A deep link is tried first, with NEW_TASK so that the start works from a
                        // non-activity context; any exception, such as no matching activity, falls
                        // back to the normal handling.
                        if (!TextUtils.isEmpty(advert.dpLink)) {
                            if (Omni.LOG) Log.i("OMNI", "Current ad url is a deep link.");
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(advert.dpLink));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                if (Omni.LOG)
                                    Log.e("OMNI", "Open deep link fail and try to normal open!");
                                handleAdClick(adKey, adSlot, advert);
                            }
                        } else {
                            if (Omni.LOG) Log.i("OMNI", "Current ad url is a normal link.");
                            handleAdClick(adKey, adSlot, advert);
                        }
                        // The confirm "1" case is left open here because the install dialog closes
                        // it.
                        if (closeClick && !advert.confirm.equals("1")) {
                            dismiss();
                            clearImage();
                        }
                    }
                });
                // Called only here, so the dialog appears once the bitmap is ready and sized.
                show();
            }
        });
    }

    /**
     * A null display or url does nothing. Web display types open a browser, app types download,
     * and any other value is ignored.
     */
    private void handleAdClick(final String adKey, final String adSlot,
                               final MADAll advert) {
        if (null == advert.display) {
            if (Omni.LOG) Log.e("OMNI", "Can not obtain advert show type!");
            return;
        }
        if (null == advert.url) {
            if (Omni.LOG) Log.e("OMNI", "The target url of current advert is null!");
            return;
        }
        switch (advert.display) {
            case "bb_banner_web":
            case "gdt_screen_web":
            case "gdt_roll_web":
                if (Omni.LOG) Log.i("OMNI", "Current advert display type is web.");
                // 调起浏览器，打开网页链接
                // Open the url in a browser
                SysUtil.openBrowser(getContext(), advert.url);
                break;
            case "bb_banner_app":
            case "gdt_screen_app":
            case "gdt_roll_app":
                if (Omni.LOG) Log.i("OMNI", "Current advert display type is app.");
                // 调起下载服务，下载应用
                // Start the download service to download the app
                if (advert.confirm.equals("1")) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("温馨提示")
                            .setMessage("当前使用" + (SysUtil.isWifiConnect(getContext()) ? "WI-FI" :
                                    "移动") + "网络，开始安装应用？")
                            .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != clickListener) clickListener.onADClicked();
                                    startDownload(adKey, adSlot, advert);
                                    if (closeClick) {
                                        dismiss();
                                        clearImage();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearImage();
                                }
                            })
                            .show();
                    return;
                }
                startDownload(adKey, adSlot, advert);
                break;
            default:
                break;
        }
    }

    /**
     * On the mosaic path, advert.url is fetched to obtain MADDLTX, and on success the report URLs
     * are rewritten with cid before downloading dltx.dlUrl. A failure or a null cid only logs, and
     * no download starts.
     */
    private void startDownload(final String adKey, final String adSlot, final MADAll advert) {
        if (advert.sbFMMosaic) {
            // 马赛克广告数据格式需要异步获取直接下载链接
            // The data format of mosaic advertising data needs to
            // obtain the direct download link asynchronously.
            if (Omni.LOG) Log.i("OMNI", "Current advert display type is app from GDT.");
            Omni.getInstance().fetchMADDLTX(advert.url, new Callback<MADDLTX>() {
                @Override
                public void onFinish(boolean success, MADDLTX dltx,
                                     int code, Object obj) {
                    // The && short-circuit stops dltx from being read when the fetch failed.
                    if (success && null != dltx.cid) {
                        // 存在 @cid 字段时上报链接也需要进一步重写
                        // When @cid exists the report links need rewriting further
                        advert.rpDLStart =
                                Omni.formatUrlGDT(advert.rpDLStart, dltx.cid);
                        advert.rpDLFinish =
                                Omni.formatUrlGDT(advert.rpDLFinish, dltx.cid);
                        advert.rpInstall =
                                Omni.formatUrlGDT(advert.rpInstall, dltx.cid);
                        advert.rpActivate =
                                Omni.formatUrlGDT(advert.rpActivate, dltx.cid);
                        // MADDL bundles the key, the slot and the advert with its rewritten report
                        // URLs for the service.
                        ADDLService.start(getContext(), dltx.dlUrl,
                                new MADDL(adKey, adSlot, advert));
                        return;
                    }
                    if (Omni.LOG) Log.e("OMNI", "Fetch GDT advert failed!");
                }
            });
        } else {
            if (Omni.LOG) Log.i("OMNI", "Current advert display type is app from NON-GDT.");
            // Outside the mosaic path, advert.url itself is the download link.
            ADDLService.start(getContext(), advert.url, new MADDL(adKey, adSlot, advert));
        }
    }

    @Override
    public void dismiss() {
        // Cancelling here stops onFinish and its auto close from firing after any close path,
        // since all of them call dismiss().
        if (null != countDownTimer) countDownTimer.cancel();
        super.dismiss();
    }
}
