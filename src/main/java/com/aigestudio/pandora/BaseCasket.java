/*
 * Adapts the callback interface so a subclass only handles the outcome: the three progress
 * callbacks do nothing, and success and error both end in onFinish.
 */
package com.aigestudio.pandora;

public abstract class BaseCasket<Target> implements Casket<Target> {
    /**
     * 结束事件统一回调
     *
     * @param success 是否成功
     * @param result  运输结果实体
     * @param errCode 错误码
     */
    public abstract void onFinish(boolean success, Target result, int errCode);

    @Override
    public void onPrepare(String key, String path) {
        // Blank
    }

    @Override
    public void onStart(String key, long total) {
        // Blank
    }

    @Override
    public void onProgress(long current, long total) {
        // Blank
    }

    @Override
    public void onSuccess(Target result) {
        // Success always reports errCode -1, and error always reports a null result.
        onFinish(true, result, -1);
    }

    @Override
    public void onError(int code, String msg) {
        onFinish(false, null, code);
    }
}
