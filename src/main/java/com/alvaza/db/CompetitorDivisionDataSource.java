/*
 * Inserts and deletes rows of competitors_divisions, which pair a competitor id (column cid) with
 * a division id (column divid). One lazily created instance opens its own SQLiteHelper from the
 * static context, so getInstance must run before first use. CompetitorDataSource uses it to set a
 * competitor's divisions: it deletes all of that competitor's relations, then creates one relation
 * per division id.
 */
package com.alvaza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvaza.db.sql.SQLiteHelper;

import java.io.Serializable;

public class CompetitorDivisionDataSource implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static Context appContext;
	
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;

	/**
	 * Lazy Holder
	 */
	private static class CompetitorDivisionDataSourceSingletonHolder {
		public static final CompetitorDivisionDataSource INSTANCE = new CompetitorDivisionDataSource();
	}

	/**
	 * Runs once, on first access to the holder, and reads the appContext that getInstance stored.
	 */
	private CompetitorDivisionDataSource() {
		if (dbHelper == null) {
			dbHelper = new SQLiteHelper(appContext);
		}
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}
	
	public static CompetitorDivisionDataSource getInstance(Context appContext) {
		CompetitorDivisionDataSource.appContext = appContext;
		return CompetitorDivisionDataSourceSingletonHolder.INSTANCE;
	}
	
	protected Object readResolve(Context appContext) {
		CompetitorDivisionDataSource.appContext = appContext;
		return getInstance(appContext);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * @param competitorId
	 * @param divisionId
	 * @return
	 */
	public long createRelation(String competitorId, String divisionId) {
		Log.d(getClass().getSimpleName(), "Division relation being created '" + competitorId + "' id " + divisionId);
		// Returns the row id from insert (-1 if insert fails), or 0 when an exception is caught,
		// such as a constraint violation; the callers in CompetitorDataSource ignore the value.
		long relationId = 0;
		try {
			
			ContentValues values = new ContentValues();
			values.put("cid", competitorId);
			values.put("divid", divisionId);
			
			relationId = database.insert("competitors_divisions", null, values);
			
			Log.d(getClass().getSimpleName(), "Competitor division relation created cid '" + competitorId + "' did '" + divisionId + "' row " + relationId);
		} catch (SQLiteConstraintException e) {
			Log.w(getClass().getSimpleName(), "Competitor division relation cid '" + competitorId + "' did '" + divisionId + "' is not unique");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
		return relationId;
	}
	
	/**
	 * Deletes relations of the given competitor id
	 * @param id
	 */
	public boolean deleteRelations(String id) { 
		// Reports true unless delete throws, even when no row matched; the id is bound as a
		// parameter.
		boolean deleted = true;
		try {
		    Log.i(getClass().getSimpleName(), "Deleting division relations for competitor with cid "+id);
			database.delete("competitors_divisions", "cid" + " = ?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			deleted = false;
			Log.e(getClass().getSimpleName(), e.getStackTrace().toString());
		}
		return deleted;
	}
}
