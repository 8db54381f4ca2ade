package com.aigestudio.omniknight.daos;

import android.content.Context;

/**
 * 基本DAO
 *
 * @param <K> 数据行键
 * @param <S> 数据行值
 */
abstract class BaseDao<K, S> {
    DaoDatabaseHelper helper;

    /**
     * Each DAO builds its own helper, so separate DAO instances hold separate helpers over the
     * same database file.
     */
    BaseDao(Context context) {
        helper = new DaoDatabaseHelper(context);
    }
}
