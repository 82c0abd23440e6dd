package com.RALRIRIO.readforme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. BOOKMARK keeps the reading position of each file. The callers hand in SQL
 * fragments, which are joined into whole statements here.
 */
public class Bdd extends SQLiteOpenHelper {

	public Bdd(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE BOOKMARK (id INTEGER PRIMARY KEY AUTOINCREMENT, extension TEXT, fullPath TEXT, "
				+ "indexPage INTEGER, PageEnCours INTEGER, derniere_lecture TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the matching rows, one String per field, or an empty array when none match.
	 */
	public String[][] Select(String fields, String table, String where, String groupBy, String orderBy) {
		String sql = "SELECT " + fields + " FROM " + table;
		if (!where.equals(""))   sql += " WHERE " + where;
		if (!groupBy.equals("")) sql += " GROUP BY " + groupBy;
		if (!orderBy.equals("")) sql += " ORDER BY " + orderBy;

		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		String[][] rows = new String[cursor.getCount()][cursor.getColumnCount()];
		for (int r = 0; cursor.moveToNext(); r++) {
			for (int f = 0; f < rows[r].length; f++) {
				rows[r][f] = cursor.getString(f);
			}
		}
		cursor.close();
		return rows;
	}

	public void Update(String table, String set, String where) {
		getWritableDatabase().execSQL("UPDATE " + table + " SET " + set + " WHERE " + where);
	}

	public void Insert(String table, String fields, String values) {
		getWritableDatabase().execSQL("INSERT INTO " + table + " (" + fields + ") VALUES (" + values + ")");
	}
}
