/*
 * Keeps report records in the second table of the helper's database: a position or ad key, the ad
 * id, a behavior string and a 0/1 reported flag. Each method opens a writable database, runs one
 * statement and closes it again. doRPBehavior and isRPBehavior work as a pair: the first stores a
 * behavior as already reported, and the second later tests whether that key and behavior have a
 * row whose flag is 1.
 */
package com.aigestudio.omniknight.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aigestudio.omniknight.entities.ads.MADReport;

public final class DaoADReport extends BaseDao<String, MADReport> {

	public DaoADReport(Context context) {
		super(context);
	}

	public void delete(String pos) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A41E1EA52DB6DB2B0 WHERE CAAB2829A0C0DB26=?", new Object[] { pos });
		database.close();
	}

	/**
	 * Removes every row for one ad id, whatever its position, while the no-argument delAll empties
	 * the whole table.
	 */
	public void delAll(String tid) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A41E1EA52DB6DB2B0 WHERE F0F1960F91EF142D=?", new Object[] { tid });
		database.close();
	}

	public void delAll() {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("DELETE FROM A41E1EA52DB6DB2B0");
		database.close();
	}

	/**
	 * 存储一条已上报状态的行为记录
	 */
	public void doRPBehavior(String aid, String tid, String behavior) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("INSERT INTO A41E1EA52DB6DB2B0(CAAB2829A0C0DB26, F0F1960F91EF142D, A7D00B3DD60BA9164, A3DE29D73221F8660)" +
				" VALUES (?, ?, ?, ?)", new Object[] { aid, tid, behavior, 1});
		database.close();
	}

	/**
	 * aid here and pos in insert and query bind to the same key column, so rows written by
	 * doRPBehavior can also be read by query.
	 */
	public boolean isRPBehavior(String aid, String behavior) {
		SQLiteDatabase database = helper.getWritableDatabase();
		boolean isRPBehavior = false;
		Cursor cursor = database.rawQuery("SELECT A3DE29D73221F8660 FROM A41E1EA52DB6DB2B0 WHERE CAAB2829A0C0DB26=? AND A7D00B3DD60BA9164=?",
				new String[] { aid, behavior});
		if (null != cursor) {
			// Only the first matching row is read; with no row the result stays false, so a pair
			// never recorded counts as not reported.
			if (cursor.moveToFirst())
				isRPBehavior = cursor.getInt(0) == 1;
			cursor.close();
		}
		database.close();
		return isRPBehavior;
	}

	public void insert(String pos, MADReport e) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("INSERT INTO A41E1EA52DB6DB2B0(CAAB2829A0C0DB26, F0F1960F91EF142D, A7D00B3DD60BA9164, A3DE29D73221F8660)" +
				" VALUES (?, ?, ?, ?)", new Object[] { pos, e.tid, e.behavior, e.isReport ? 1 : 0});
		database.close();
	}

	/**
	 * Returns null when no row matches pos; the flag in column 2 maps 1 to true and any other
	 * value to false.
	 */
	public MADReport query(String pos) {
		MADReport report = null;
		SQLiteDatabase database = helper.getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT F0F1960F91EF142D, A7D00B3DD60BA9164, A3DE29D73221F8660, A3DE29D73221F8660 FROM A41E1EA52DB6DB2B0 WHERE CAAB2829A0C0DB26=?", new String[] { pos });
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				report = new MADReport();
				report.tid = cursor.getString(0);
				report.behavior = cursor.getString(1);
				report.isReport = cursor.getInt(2) == 1;
			}
			cursor.close();
		}
		database.close();
		return report;
	}

	public void update(String pos, MADReport e) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.execSQL("UPDATE A41E1EA52DB6DB2B0 SET F0F1960F91EF142D=?, A7D00B3DD60BA9164=?, A3DE29D73221F8660=? WHERE CAAB2829A0C0DB26=?",
				new Object[] { e.tid, e.behavior, e.isReport, pos });
		database.close();
	}
}
