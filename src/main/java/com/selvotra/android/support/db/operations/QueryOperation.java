package com.selvotra.android.support.db.operations;

/**
 * A select on one table: the columns to read and an optional where clause with ? arguments.
 */
public class QueryOperation {

	private String table;
	/**
	 * Null columns reads every column of the table.
	 */
	private String[] columns;
	/**
	 * Null selects every row. Each ? takes the next whereArgs entry in order.
	 */
	private String where;
	private String[] whereArgs;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String[] getWhereArgs() {
		return whereArgs;
	}

	public void setWhereArgs(String[] whereArgs) {
		this.whereArgs = whereArgs;
	}
}
