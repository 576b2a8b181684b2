/*
 * Opens the local cache database with three tables: kinds, cities and areas. Each has an
 * autoincrement _id plus code and name columns; cities add a geo string and areas a parent code.
 * An upgrade drops every non-system table and rebuilds the schema, so cached rows are lost and
 * must be reloaded.
 */
package com.selvotra.android.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class YikaDbHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "yika_cache";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which wipes
	 * and recreates every table.
	 */
	public static final int DB_VERSION = 1;
	
	/**
	 * The DDL text is built from the nested constant classes, so renaming a constant changes the
	 * schema only on a fresh install or after a version bump. "if not exists" lets onCreate run
	 * again from onUpgrade.
	 */
	private final static String[] CREATE_TABLES = {
		"create table if not exists "+Tables.KIND_TABLE+
			" ("+KindTableColumns.ID+" integer primary key autoincrement, "+
			KindTableColumns.CODE+" varchar(32), "+
			KindTableColumns.NAME+" varchar(32))",
	    "create table if not exists "+Tables.CITY_TABLE+
	    	" ("+CityTableColumns.ID+" integer primary key autoincrement, "+
	    	CityTableColumns.CODE+" varchar(32), "+
	    	CityTableColumns.NAME+" varchar(64), "+
	    	CityTableColumns.GEO+" varchar(128))",
	    "create table if not exists "+Tables.AREA_TABLE +
	    	" ("+AreaTableColumns.ID+" integer  primary key autoincrement, "+
	    	AreaTableColumns.CODE+" varchar(32), "+
	    	AreaTableColumns.NAME+" varchar(32), " + 
	    	AreaTableColumns.PARENT+" varchar(32))",
	};
	
	public YikaDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        for (String ddl : CREATE_TABLES) {
            db.execSQL(ddl);
        }
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The query lists every table in the file, including any not in CREATE_TABLES. Those are
        // dropped too and not recreated.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table'",
                        null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Table names come from sqlite_master and are not quoted, so a name needing quotes
                // would make the drop fail. SQLite's own tables (sqlite_sequence) may not be dropped.
                if (!cursor.getString(0).startsWith("sqlite_")) {
                    db.execSQL("DROP TABLE " + cursor.getString(0));
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Recreates the schema after the drops. SQLiteOpenHelper runs onUpgrade inside one
        // transaction, so a failure rolls back the whole upgrade.
        onCreate(db);
    }
    
    /**
     * Holds the shared _id column name, which the three column classes inherit and which each
     * table uses as its key.
     */
    public abstract class TableColumns {
		public static final String ID = "_id";
	}
    
	public final class Tables {
		public static final String KIND_TABLE = "t_kind";
		public static final String CITY_TABLE = "t_city";
		public static final String AREA_TABLE = "t_area";
	}
	
	public final class KindTableColumns extends TableColumns {
		public static final String CODE = "kind_code";
		public static final String NAME = "kind_name";
	}
	
	public final class CityTableColumns extends TableColumns {
		public static final String CODE = "city_code";
		public static final String NAME = "city_name";
		public static final String GEO = "city_geo";
	}
	
	public final class AreaTableColumns extends TableColumns {
		public static final String CODE = "area_code";
		public static final String NAME = "area_name";
		public static final String PARENT = "parent_area";
	}

}
