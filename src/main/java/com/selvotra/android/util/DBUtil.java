package com.selvotra.android.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvotra.android.support.db.operations.BatchOperation;
import com.selvotra.android.support.db.operations.QueryOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs batches and queries on the local cache; values always go to SQLite as parameters.
 */
public class DBUtil {

	/**
	 * Runs the operations in one transaction: all of them take effect or none.
	 */
	public static void applyBatch(SQLiteDatabase db, List<BatchOperation> operations) {
		db.beginTransaction();
		try {
			for (BatchOperation o : operations) {
				if (o.getType() == BatchOperation.INSERT) {
					// A failed insert throws SQLException. The transaction then ends without being
					// marked successful, and the whole batch rolls back.
					db.insertOrThrow(o.getTable(), null, o.getValues());
				} else if (o.getType() == BatchOperation.DELETE) {
					// A null where deletes every row of the table.
					db.delete(o.getTable(), o.getWhere(), o.getWhereArgs());
				}
			}
			// Must stay the last step in try. Any exception before it leaves the transaction
			// unmarked.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each row as ContentValues of its column texts.
	 */
	public static List<ContentValues> getList(SQLiteDatabase db, QueryOperation o) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		Cursor cursor = query(db, o);
		try {
			while (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// getString turns each column into text, and SQL NULL stays null. With
					// duplicate column names, the later column wins.
					cv.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(cv);
			}
		} finally {
			// Closed even when reading a row throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * Each row as a mutable map of its column texts, so callers can add their own keys.
	 */
	public static List<Map<String, String>> getListMap(SQLiteDatabase db, QueryOperation o) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (ContentValues cv : getList(db, o)) {
			// A HashMap, so it can be changed and keeps no column order.
			Map<String, String> map = new HashMap<String, String>();
			for (String key : cv.keySet()) {
				map.put(key, cv.getAsString(key));
			}
			list.add(map);
		}
		return list;
	}

	private static Cursor query(SQLiteDatabase db, QueryOperation o) {
		// No ordering is given, so rows come back in whatever order SQLite returns them.
		return db.query(o.getTable(), o.getColumns(), o.getWhere(), o.getWhereArgs(), null, null, null);
	}
}
