/*
 * Builds and manages a local SQLite database with two tables of text columns. Android calls
 * onCreate on first open to create both tables, and calls onUpgrade when the version rises, which
 * drops and recreates them, losing stored rows.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Valdelix.db";

	/**
	 * Raising this number makes Android run onUpgrade on the next open, wiping both tables.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableUdid(db);
		createTableAdid(db);
	}

	private void createTableUdid(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS valdelixUdid"
				+ " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "udid TEXT"
				+ ")";

		// Errors are logged and swallowed, so onCreate still goes on to create the second table.
		try{
			db.execSQL(sql);
			LogUtils.debug("create database.");
		}catch(Exception e){
			LogUtils.printStackTrace(e);
			LogUtils.debug("failed to create database.");
		}
	}

	private void createTableAdid(SQLiteDatabase db) {

		String sql = "CREATE TABLE IF NOT EXISTS valdelixAdid"
				+ " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "adid_from   TEXT,"
				+ "countrycode TEXT,"
				+ "categoryid  TEXT,"
				+ "adtype      TEXT,"
				+ "registtime  TEXT"
				+ ")";

		try{
			db.execSQL(sql);
			LogUtils.debug("create database.");
		}catch(Exception e){
			LogUtils.printStackTrace(e);
			LogUtils.debug("failed to create database.");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These drops are not wrapped in try, so a failure here reaches the caller.
		db.execSQL("DROP TABLE IF EXISTS valdelixUdid");
		db.execSQL("DROP TABLE IF EXISTS valdelixAdid");
		onCreate(db);
	}

}
