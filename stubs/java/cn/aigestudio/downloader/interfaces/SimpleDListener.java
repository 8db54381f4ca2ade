/*
 * Stand-in for the downloader library's listener that ADDLService overrides; not that library.
 * Written from its caller only. See the README.
 */
package cn.aigestudio.downloader.interfaces;

import java.io.File;

/**
 * Hears of one download, on the main thread. Every method does nothing until overridden.
 */
public class SimpleDListener {
    /**
     * @param fileLength the length the server gives, or -1 when it gives none
     */
    public void onStart(String fileName, String realUrl, int fileLength) {
    }

    /**
     * @param progress the bytes written so far
     */
    public void onProgress(int progress) {
    }

    public void onFinish(File file) {
    }

    /**
     * @param code the HTTP status, or -1 when the transfer itself failed
     */
    public void onError(int code, String error) {
    }
}
