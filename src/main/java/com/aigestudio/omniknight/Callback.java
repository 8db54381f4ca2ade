package com.aigestudio.omniknight;

/**
 * 请求回调
 *
 * @param <T> 目标数据类型
 */
public interface Callback<T> {
    /**
     * 请求结束
     *
     * @param success    是否成功
     * @param data       目标数据
     * @param error      错误码
     * @param attachment 回调附加
     */
    void onFinish(boolean success, T data, int error, Object attachment);
}
