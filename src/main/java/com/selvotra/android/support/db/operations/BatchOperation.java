package com.selvotra.android.support.db.operations;

import android.content.ContentValues;

/**
 * One write of a batch that DBUtil.applyBatch runs in a single transaction.
 */
public class BatchOperation {

	/**
	 * DBUtil.applyBatch runs only these two types; an operation with any other type is skipped.
	 */
	public static final int INSERT = 1;
	public static final int DELETE = 3;

	private String table;
	private int type;
	private ContentValues values;
	private String where;
	private String[] whereArgs;

	/**
	 * @param type INSERT (1) adds values as a row; DELETE (3) removes the rows matching where, or
	 *            every row when where is null
	 */
	public BatchOperation(String table, int type, ContentValues values, String where, String[] whereArgs) {
		// INSERT uses only values; DELETE uses only where and whereArgs.
		this.table = table;
		this.type = type;
		this.values = values;
		this.where = where;
		this.whereArgs = whereArgs;
	}

	public String getTable() {
		return table;
	}

	public int getType() {
		return type;
	}

	public ContentValues getValues() {
		return values;
	}

	public String getWhere() {
		return where;
	}

	public String[] getWhereArgs() {
		return whereArgs;
	}
}
