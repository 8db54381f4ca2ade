/*
 * Stand-in for the downloader library that ADDLService uses; not that library. Written from its
 * caller only: it downloads a url over HTTP into a folder. See the README.
 */
package cn.aigestudio.downloader.bizs;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DLManager {
    private static volatile DLManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DLManager() {
    }

    public static DLManager getInstance(Context context) {
        if (null == instance) synchronized (DLManager.class) {
            if (null == instance) instance = new DLManager();
        }
        return instance;
    }

    /**
     * Downloads url on a thread of its own into dir, made when missing, under the last segment of
     * the url's path. The listener hears of it on the main thread.
     */
    public void dlStart(final String url, final String dir, final SimpleDListener listener) {
        new Thread("DLManager") {
            @Override
            public void run() {
                download(url, dir, listener);
            }
        }.start();
    }

    private void download(String url, String dir, final SimpleDListener listener) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            final int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                post(listener, code, "Response code " + code + " for " + url);
                return;
            }
            final String realUrl = con.getURL().toString();
            String name = Uri.parse(realUrl).getLastPathSegment();
            final String fileName = TextUtils.isEmpty(name) ? "download" : name;
            final int length = con.getContentLength();
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can not make " + dir);
            final File file = new File(folder, fileName);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(fileName, realUrl, length);
                }
            });
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len, total = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    total += len;
                    final int progress = total;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(progress);
                        }
                    });
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(file);
                }
            });
        } catch (IOException e) {
            post(listener, -1, e.getMessage());
        } finally {
            if (null != con) con.disconnect();
        }
    }

    private void post(final SimpleDListener listener, final int code, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, error);
            }
        });
    }
}
