/*
 * Holds the source of one transfer and a per-instance id. Subclasses either run the transfer
 * straight to a String or build a typed Transfer for it.
 */
package com.aigestudio.pandora;

import com.aigestudio.core.utils.SecureUtil;

import java.util.UUID;

/**
 * ┌───────────────────────────────────────────────────────────────────────────────┐ <br>
 * │ 数据传送的超类
 * └───────────────────────────────────────────────────────────────────────────┘
 */
abstract class BaseTransferable<Source> {
    final Source source;
    final String id;

    BaseTransferable(Source source) {
        this.source = source;
        // The id is derived from a fresh random UUID, so each new instance gets a different id.
        this.id = SecureUtil.md5(UUID.randomUUID().toString(), false, true);
    }

    public abstract String done();

    public abstract <Target> Transfer<Target> as(Class<Target> clz);
}
