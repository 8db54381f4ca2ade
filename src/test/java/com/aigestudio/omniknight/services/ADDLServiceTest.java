/*
 * Robolectric test of a whole ADDLService run. It downloads an APK from a second StubServer into
 * target/storage/Download, starts the installer with a FileProvider uri, and on a package-added
 * broadcast launches the app and sends the install and activate reports. Robolectric records
 * started services instead of running them, so the test creates and starts the service by hand
 * from the intent that ADDLService.start queued. Stub.await drives the main looper while the
 * download runs. A second start, for a file that is not served, checks that the service also stops
 * itself after a failed download.
 */
package com.aigestudio.omniknight.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.aigestudio.omniknight.Area;
import com.aigestudio.omniknight.Stub;
import com.aigestudio.omniknight.entities.ads.MADAll;
import com.aigestudio.omniknight.entities.ads.MADDL;
import com.aigestudio.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADDLServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsInstallsAndReportsTheApp() throws Exception {
        Stub.omni(Area.IN);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // An APK to download: the library's own, as aapt made it
        Files.copy(Paths.get("target/resources.apk"), folder.getRoot().toPath().resolve("app.apk"));
        // The saved file is deleted first, so the length check below cannot pass on a copy left by
        // an earlier run.
        File saved = new File("target/storage/Download/app.apk");
        saved.delete();
        // A separate server serves the temporary folder, so the APK comes from there while the
        // reports still go to Stub's server.
        StubServer files = new StubServer(0, folder.getRoot().getPath());
        String url = "http://" + files.address() + "/app.apk";
        MADAll ad = new MADAll();
        // Every report url points at Stub's server so that awaitRequest can see it was sent.
        ad.rpDLStart = new String[]{Stub.url("/report?start")};
        ad.rpDLFinish = new String[]{Stub.url("/report?finish")};
        ad.rpInstall = new String[]{Stub.url("/report?install")};
        ad.rpActivate = new String[]{Stub.url("/report?activate")};

        ADDLService.start(app, url, new MADDL("pos", "tab", ad));
        // The queued intent is turned into a created service and started with start id 1.
        ADDLService service = Robolectric.buildService(ADDLService.class, shadowApp.getNextStartedService())
                .create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean[] notified = {false};
        // A notification may appear and be removed during the download, so each poll ORs in
        // whether one exists; the wait ends when the installer activity starts.
        Stub.await(() -> {
            notified[0] |= !shadowOf(notifications).getAllNotifications().isEmpty();
            return shadowApp.peekNextStartedActivity() != null;
        });
        files.stop();
        assertTrue(notified[0]);
        // By the time the installer starts, the download notification is gone.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        Intent installer = shadowApp.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content uri from the library's FileProvider for the saved file,
        // not a file path.
        assertEquals("content://com.aigestudio.omniknight.fileprovider/download/app.apk", installer.getDataString());
        // The saved file must be the same size as the source APK.
        assertEquals(new File(folder.getRoot(), "app.apk").length(), saved.length());
        Stub.awaitRequest("/report?start");
        Stub.awaitRequest("/report?finish");

        // The installed app is reported, launched and reported as activated
        String pkg = app.getPackageName();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A launcher activity is registered for the app's own package, so that the broadcast below
        // has an app to launch.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Idling the main looper delivers the package-added broadcast for that package.
        ShadowLooper.idleMainLooper();
        assertEquals(main, shadowApp.getNextStartedActivity().getComponent());
        Stub.awaitRequest("/report?install");
        Stub.awaitRequest("/report?activate");
        // With no ad left waiting, the service stops; so it does after a failed download
        assertTrue(shadowOf(service).isStoppedBySelf());
        // /missing.apk is not served, so this download fails; this service gets start id 2.
        ADDLService.start(app, Stub.url("/missing.apk"), new MADDL("pos", "tab", ad));
        ADDLService failed = Robolectric.buildService(ADDLService.class, shadowApp.getNextStartedService())
                .create().startCommand(0, 2).get();
        Stub.await(() -> shadowOf(failed).isStoppedBySelf());
    }
}
