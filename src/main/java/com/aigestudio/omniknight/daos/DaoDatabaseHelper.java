/*
 * Opens the ad database and creates its two tables when it is first made. The first has position,
 * ad id and data text columns and is used by DaoADCache; the second has position, ad id, behavior
 * text and a tinyint flag and is used by DaoADReport.
 */
package com.aigestudio.omniknight.daos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 广告数据库助手
 */
final class DaoDatabaseHelper extends SQLiteOpenHelper {
    /** 数据库版本 */
    private static final int AD_DBV = 1;

    DaoDatabaseHelper(Context context) {
        super(context, "A79BF3C72664B9B87", null, AD_DBV);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE A4830448D0AA08C5F(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CAAB2829A0C0DB26 VARCHAR, F0F1960F91EF142D VARCHAR, F12B19B405067135 VARCHAR)");
        db.execSQL("CREATE TABLE A41E1EA52DB6DB2B0(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "CAAB2829A0C0DB26 VARCHAR, F0F1960F91EF142D VARCHAR, A7D00B3DD60BA9164 VARCHAR, " +
                "A3DE29D73221F8660 TINYINT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS A4830448D0AA08C5F");
        db.execSQL("DROP TABLE IF EXISTS A41E1EA52DB6DB2B0");
        onCreate(db);
    }
}
