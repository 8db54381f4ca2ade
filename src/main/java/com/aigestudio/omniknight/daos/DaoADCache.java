/*
 * Caches one ad data string per ad position in a table of the database built by DaoDatabaseHelper,
 * and keeps the ad id in a second column so all entries for one ad can be removed at once. Every
 * method gets a writable database from the helper, runs one parameterized statement and closes the
 * database before it returns, so no connection is held between calls.
 */
package com.aigestudio.omniknight.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aigestudio.omniknight.entities.ads.MADCache;

public final class DaoADCache extends BaseDao<String, MADCache> {

	public DaoADCache(Context context) {
		super(context);
	}

	public void delete(String pos) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A4830448D0AA08C5F WHERE CAAB2829A0C0DB26=?", new Object[] { pos });
		database.close();
	}

	public void delAll(String tid) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A4830448D0AA08C5F WHERE F0F1960F91EF142D=?", new Object[] { tid });
		database.close();
	}

	public void delAll() {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A4830448D0AA08C5F");
		database.close();
	}

	/**
	 * No uniqueness is declared on the position column, so calling insert twice for one pos leaves
	 * two rows.
	 */
	public void insert(String pos, MADCache e) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("INSERT INTO A4830448D0AA08C5F(CAAB2829A0C0DB26, F0F1960F91EF142D, F12B19B405067135) VALUES (?, ?, ?)",
				new Object[] { pos, e.tid, e.data });
		database.close();
	}

	/**
	 * Returns null when no row matches pos; otherwise builds a MADCache from the first row only,
	 * using the given pos and columns 0 and 1 as tid and data.
	 */
	public MADCache query(String pos) {
		MADCache cache = null;
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT F0F1960F91EF142D, F12B19B405067135 FROM A4830448D0AA08C5F WHERE CAAB2829A0C0DB26=?",
				new String[] { pos });
		if (null != cursor) {
			if (cursor.moveToFirst())
				cache = new MADCache(pos, cursor.getString(0), cursor.getString(1));
			cursor.close();
		}
		database.close();
		return cache;
	}

	/**
	 * Changes every row with this pos and adds nothing when none exists.
	 */
	public void update(String pos, MADCache e) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("UPDATE A4830448D0AA08C5F SET F0F1960F91EF142D=?, F12B19B405067135=? WHERE CAAB2829A0C0DB26=?",
				new Object[] { e.tid, e.data, pos });
		database.close();
	}
}
