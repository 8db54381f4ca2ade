package com.aigestudio.pandora;

/**
 * Listener for one transfer. Target matches the class given to as(Class), because Transfer.into
 * takes a Casket of the same type.
 */
public interface Casket<Target> {
    /**
     * 在传送开始之前回调
     * @param key 缓存标识
     * @param path 缓存路径
     */
    void onPrepare(String key, String path);

    /**
     * 在传送开始之后回调
     * @param key 缓存标识
     * @param total 总大小
     */
    void onStart(String key, long total);

    /**
     * 在传送中间过程之中回调
     * @param current 当前大小
     * @param total 总大小
     */
    void onProgress(long current, long total);

    /**
     * 传送成功
     * @param result 传送最终结果
     */
    void onSuccess(Target result);

    /**
     * 传送失败
     * @param code 错误码
     * @param msg 错误信息
     */
    void onError(int code, String msg);
}
