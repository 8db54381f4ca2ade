/*
 * Lazy process-wide singleton that only creates a new HTTPTransferable for each url passed to
 * transfer.
 */
package com.aigestudio.pandora;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐<br>
 * │ 数据传送生产者<br>
 * │ 单例模式 只为获取真实数据传送生产者<br>
 * │ 数据传送生产者支持各种类型传输
 * └───────────────────────────────────────────────────────────────────────────────┘
 */
public final class TransferableGenerator {
    private volatile static TransferableGenerator instance;

    private TransferableGenerator() {
        // No instances.
    }

    static TransferableGenerator getInstance() {
        // The volatile field makes the fully built instance visible to other threads, and the
        // second check inside the lock keeps two threads from both creating one.
        if (instance == null) {
            synchronized (TransferableGenerator.class) {
                if (instance == null) {
                    instance = new TransferableGenerator();
                }
            }
        }
        return instance;
    }

    public HTTPTransferable transfer(String url) {
        return new HTTPTransferable(url);
    }
}
