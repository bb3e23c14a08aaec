/*
 * Keeps one shared SQLite handle for reading and changing rows of the categories table, each row
 * being an _id and a name. A holder class builds the single instance when getInstance is first
 * called, using the context that call stored. Name lookups go through getCategoryId, whose result
 * decides whether createCategory inserts or updates and whether renameCategory acts. Most failures
 * are logged and turned into return values instead of being thrown.
 */
package com.alvaza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvaza.db.sql.SQLiteHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryDataSource implements Serializable {
	private static final long serialVersionUID = 1L;
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Static so getInstance can set it before the holder class is loaded. Later calls overwrite
	 * it, but the helper already built keeps the first context.
	 */
	private static Context appContext;
	/**
	 * Readers depend on this order: index 0 is _id and index 1 is name.
	 */
	private String[] categoryColumns = {"_id", "name"};
	String sortBy = "name ASC";
	
	private static class CategoryDataSourceSingletonHolder { 
		public static final CategoryDataSource INSTANCE = new CategoryDataSource();
	}
	
	private CategoryDataSource() {
		if (dbHelper == null) {
			dbHelper = new SQLiteHelper(appContext);
		}
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}
	
	public static CategoryDataSource getInstance(Context ctx) {
		appContext = ctx;
		return CategoryDataSourceSingletonHolder.INSTANCE;
	}
	
	protected Object readResolve(Context ctx) {
		appContext = ctx;
	    return getInstance(ctx);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public int createCategory(String name) {
		long theRow;
		int id = getCategoryId(name);
		Log.d(getClass().getName(), "Category being created '" + name + "' id " + id);
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			// Both -1 (no match) and 0 (lookup error) lead to an insert. The id is then read again
			// by name, so the caller gets the stored _id.
			if (id < 1) {
				theRow = database.insert("categories", null, values);
				id = getCategoryId(name);
				Log.d(getClass().getName(), "Category created '" + name + "' row " + theRow + " id " + id);
			} else {
				String whereArgs[] = {"" + id};
				database.update("categories", values, "_id=?", whereArgs);
				Log.d(getClass().getName(), "Category updated '" + name + "' id " + id);
			}
		} catch (SQLiteConstraintException se) {
			Log.w(getClass().getName(), "Category '" + name + "' is not unique");
			// 0 tells the caller the create failed, the same code getCategoryId uses for errors.
			id = 0;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
			id = 0;
		}
		return id;
	}
	
	public int getCategoryId(String name) {
		int id = 0;
		String whereArgs[] = {name};
		try {
			Cursor cursor = database.query("categories", 
					categoryColumns,
					"name=?", whereArgs, 
					null, null, null);
			Log.w("getCategory", "Search for '" + name + "' found " + cursor.getCount());
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			} else {
				// -1 means no row has this name, while 0 is kept for query errors, so callers can
				// tell the two apart.
				id = -1;
			}
			cursor.close();
		} catch (SQLException se) {
			Log.e(getClass().getName(), se.getMessage());
			id = 0;
		}
		return id;
	}

	public boolean deleteCategory(int id) {
		boolean rowsUpdated = false;
		try {
			Log.i(getClass().getName(), "Deleting category with id " + id);
			database.delete("categories", "_id"
					+ " = " + id, null);
			// True only means no exception was thrown, so a delete that matches no row still
			// returns true.
			rowsUpdated = true;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getStackTrace().toString());
		}
		return rowsUpdated;
	}

	public ArrayList<String> getNames() {
		ArrayList<String> rows = new ArrayList<String>();
		try {
			Cursor cursor = database.query("categories",
					categoryColumns, null, null, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Names come back in whatever order the query yields, since no sort is passed.
					String name = cursor.getString(1);
					rows.add(name);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException se) {
			Log.e(getClass().getName(), se.getStackTrace().toString());
		}
		return rows;
	}
	
	public void renameCategory(String oldName, String name) {
		int categoryId = getCategoryId(oldName);
		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			// Only a positive id leads to an update. -1 and 0 are just logged and leave the table
			// unchanged.
			if (categoryId > 0) {
				String whereArgs[] = {"" + categoryId};
				database.update("categories", values, "_id=?", whereArgs);
				Log.d(getClass().getName(), "Category updated '" + oldName + "' id " + categoryId + " to " + name);
			} else {
				Log.w(getClass().getName(), "Category not found '" + oldName + "' id " + categoryId);
			}
		} catch (SQLiteConstraintException se) {
			Log.w(getClass().getName(), se.getMessage());
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage());
		}		
	}

}
