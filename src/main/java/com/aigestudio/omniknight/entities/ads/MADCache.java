/*
 * Holds one ad cache row, the position key, ad id and raw data string, that DaoADCache stores and
 * reads back.
 */
package com.aigestudio.omniknight.entities.ads;

/**
 * 广告缓存
 */
public final class MADCache {
    /** 广告位置 */
    public String pos;
    /** 广告ID */
    public String tid;
    /** 广告数据 */
    public String data;

    public MADCache(String pos, String tid, String data) {
        this.pos = pos;
        this.tid = tid;
        this.data = data;
    }
}
