/*
 * Gives access to tables of the database that DatabaseHelper opens, through the content provider
 * calls. Every operation takes its table name from the URI's last path segment, and getContentUri
 * builds URIs of that shape from an appli ID and a table.
 */
package jp.valdelix.sdk.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.valdelix.sdk.common.util.DatabaseHelper;

/**
 * UDID・ADID を他アプリと共有する ContentProvider
 * URI は content://jp.valdelix.sdk.provider.(アプライリンク ID)/(テーブル名)
 */
public class ValdelixProvider extends ContentProvider {

	private DatabaseHelper dbHelper;

	/**
	 * アプライリンク ID のアプリのテーブルの URI を返す
	 */
	public static String getContentUri(String appliId, String table) {
		return "content://jp.valdelix.sdk.provider." + appliId + "/" + table;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Example: a URI ending in /udid queries table udid; grouping and having are not used.
		return dbHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
		// A negative id means the insert failed and null is returned; otherwise the new row id is
		// appended to the URI.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; update below returns the number of rows changed.
		return dbHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
	}
}
