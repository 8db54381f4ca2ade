/*
 * Downloads an advertised APK in a service, shows progress as a notification, opens the system
 * installer when done, then launches the app once installed. start packs the URL and ad into an
 * Intent, and onStartCommand stores the ad in the static pendingAds map under the URL and begins
 * the download. After download the entry is re-keyed by the APK's package name so packageReceiver,
 * registered in onCreate, can match the install broadcast. For isCPN ads, each stage is reported
 * through Omni; the service stops itself when pendingAds empties after an error or an install.
 */
package com.aigestudio.omniknight.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.aigestudio.omniknight.ADRPBehavior;
import com.aigestudio.omniknight.Omni;
import com.aigestudio.omniknight.R;
import com.aigestudio.omniknight.entities.ads.MADDL;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告下载APK服务
 *
 * @see Service
 */
public final class ADDLService extends Service {
    /**
     * Ads awaiting download or install, keyed by URL and later by package name; it is static, so
     * it outlives a single service instance within the process.
     */
    private static final Map<String, MADDL> pendingAds = new HashMap<>();
    /**
     * Resolved once at class load; every download lands in the shared public Downloads directory.
     */
    private static final String downloadDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .getAbsolutePath();

    /**
     * 启动下载服务
     *
     * @param ctx 上下文对象
     * @param url 下载链接
     * @param ad  下载广告
     */
    public static void start(Context ctx, String url, MADDL ad) {
        // These extra keys must match the ones onStartCommand reads; the ad is read back with
        // getSerializableExtra.
        Intent intentDownload = new Intent(ctx, ADDLService.class);
        intentDownload.putExtra("D54012286FECE209", url);
        intentDownload.putExtra("4BD667A2267524C5", ad);
        ctx.startService(intentDownload);

        // Shown as soon as the service is asked to start, before any download has begun.
        Toast.makeText(ctx, "即将开始下载", Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Fuck Fuck Fuck Your Hold Family!");
    }

    private final IntentFilter actionFilter = new IntentFilter();
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Listens for newly added packages; the "package" data scheme is required or the
        // broadcast, whose data is a package URI, would not match.
        actionFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        actionFilter.addDataScheme("package");
        registerReceiver(packageReceiver, actionFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreate.
        unregisterReceiver(packageReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts the service with no intent to
        // redeliver.
        if (intent == null) {
            if (Omni.LOG) Log.e("OMNI", "Can not obtain intent!");
            return START_NOT_STICKY;
        }

        String url = intent.getStringExtra("D54012286FECE209");
        if (Omni.LOG) Log.i("OMNI", "Download will be start with url: " + url);
        // An empty URL returns without storing or downloading anything.
        if (TextUtils.isEmpty(url)) return START_REDELIVER_INTENT;

        MADDL ad = (MADDL) intent.getSerializableExtra("4BD667A2267524C5");
        if (ad != null) {
            if (Omni.LOG) Log.i("OMNI", "Download for adPos: " + ad.adPos);
            // Stored before the download starts so onFinish and onError can find the entry by URL.
            pendingAds.put(url, ad);
            startDownload(url, ad);
        }
        // If the process is killed, the system restarts the service and delivers this intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private void startDownload(final String url, final MADDL ad) {
        // One builder per download: onStart sets its title and onProgress its bar, posted under
        // notification id ad.id.
        final NotificationCompat.Builder nb = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notify);
        // A one-element array lets the listener keep the length from onStart for later onProgress
        // calls, since captured locals must be final.
        final int[] progressMax = new int[1];
        DLManager.getInstance(this).dlStart(url, downloadDir, new SimpleDListener() {
            @Override
            public void onStart(String fileName, String realUrl, int fileLength) {
                if (Omni.LOG) Log.i("OMNI", "Download with name: " + fileName + ", length: " + fileLength);
                if (ad.isCPN) {
                    Omni.getInstance().reportAdvert(ad.rpDLStart, ad.adPos, ad.tab, ADRPBehavior.DL_START);
                }
                nb.setContentTitle(fileName);
                progressMax[0] = fileLength;
            }

            @Override
            public void onProgress(int progress) {
                if (Omni.LOG) Log.i("OMNI", "Download progress: " + progress);
                // With length 2048 and progress 512, the bar shows a quarter full.
                nb.setProgress(progressMax[0], progress, false);
                notificationManager.notify(ad.id, nb.build());
            }

            @Override
            public void onFinish(File file) {
                if (Omni.LOG) Log.i("OMNI", "Download finish with file: " + file);
                notificationManager.cancel(ad.id);
                if (ad.isCPN) {
                    Omni.getInstance().reportAdvert(ad.rpDLFinish, ad.adPos, ad.tab, ADRPBehavior.DL_FINISH);
                }
                PackageManager pkgMgr = getPackageManager();
                // Returns null when the file cannot be parsed as an APK; the entry then stays
                // under its URL key.
                PackageInfo pkgInfo = pkgMgr.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (Omni.LOG) Log.i("OMNI", "Obtain the package info from local file: " + pkgInfo);
                if (pkgInfo != null) {
                    // Re-key the pending ad by package name so the install broadcast can find it
                    MADDL pendingAd = pendingAds.get(url);
                    pendingAds.remove(url);
                    pendingAds.put(pkgInfo.packageName, pendingAd);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(ADDLService.this, getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // NEW_TASK is required because a Service context has no task of its own for
                    // the installer activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
            }

            @Override
            public void onError(int code, String error) {
                if (Omni.LOG)
                    Log.e("OMNI", "Download with code: " + code + ", error: " + error);
                notificationManager.cancel(ad.id);
                // No install follows a failed download; the service stops once no ad waits
                pendingAds.remove(url);
                if (pendingAds.isEmpty()) stopSelf();
            }
        });
    }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Strip the "package:" scheme prefix
                String packageName = intent.getDataString().substring(8);
                if (Omni.LOG) Log.i("OMNI", "Install APK finish with package name: " + packageName);

                // Removing both fetches the ad and drops its entry, so packages this service did
                // not download, or a repeated broadcast, find nothing and return early.
                MADDL ad = pendingAds.remove(packageName);
                if (ad == null) {
                    if (Omni.LOG)
                        Log.e("OMNI", "Can not get the ADMDL from REPORT with package name: " + packageName);
                    return;
                }

                if (ad.isCPN) {
                    Omni.getInstance().reportAdvert(ad.rpInstall, ad.adPos, ad.tab, ADRPBehavior.INSTALL);
                }

                try {
                    // Returns null for a package without a launcher activity; the resulting
                    // exception is caught, and the activation report is then skipped.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);

                    if (ad.isCPN) {
                        Omni.getInstance().reportAdvert(ad.rpActivate, ad.adPos, ad.tab, ADRPBehavior.ACTIVATE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The install was the last step for this ad; the service stops once no ad waits
                if (pendingAds.isEmpty()) stopSelf();
            }
        }
    };
}
