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

/**
 * Implements a singleton design pattern to ensure only one datasource
 * is ever instantiated.
 */
public class DivisionDataSource implements Serializable {

    /**
     * Class serializable id
     */
    private static final long serialVersionUID = 1L;

    /**
     * Attached database helper class
     */
    private SQLiteHelper dbHelper;

    /**
     * Attached database to read and write to
     */
    private SQLiteDatabase database;

    /**
     * Columns to select from division table
     */
    private String[] divisionColumns = {
            SQLiteHelper.COLUMN_ID,
            SQLiteHelper.COLUMN_NAME
    };

    /**
     * Context used to create the database helper
     */
    private static Context appContext;

    /**
     * Sorting to use for sql queries
     */
    String sortBy = SQLiteHelper.COLUMN_NAME+" ASC";

    /**
     * Private constructor to prevent instantiation
     */
    private DivisionDataSource() {
        // appContext is static and is read here, so getInstance must store a context before the
        // holder class is first touched; if no context was stored, the helper gets a null context.
        if (dbHelper==null)
            dbHelper = new SQLiteHelper(appContext);
        // The fields are always null at this point because this is the constructor. The database
        // is opened writable once, when the singleton is built.
        if (database == null)
            database = dbHelper.getWritableDatabase();
    }

    /**
     * Retrieve the singleton instance for this class in a
     * thread-safe way.
     *
     * @return DivisionDataSource
     */
    public static DivisionDataSource getInstance(Context mycontext) {
        // Only the context passed on the very first call reaches the constructor. Later calls
        // overwrite the static field, but the instance and its helper are already built and keep
        // the first context.
        appContext = mycontext;
        // The holder class is loaded lazily on first access, and the JVM guarantees its static
        // initializer runs exactly once, so no locking is needed here.
        return DivisionDataSourceSingletonHolder.INSTANCE;
    }

    /**
     * Ensures the singleton instance is retrieved in a thread-safe way.
     */
    private static class DivisionDataSourceSingletonHolder {
        public static final DivisionDataSource INSTANCE = new DivisionDataSource();
    }

    /**
     * Prevent singleton from being thrown out if class is serialized
     *
     * @return the singleton instance.
     */
    protected Object readResolve(Context mycontext) {
        // The static context is overwritten before delegating, so any later helper construction
        // would see this context.
        appContext = mycontext;
        return DivisionDataSource.getInstance(mycontext);
    }

    /**
     * Create/open a writable database
     * @throws SQLException
     */
    public void open() throws SQLException {
        // This reopens through the same helper after close(). It replaces the cached handle, which
        // other methods use directly without checking whether it is open.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the database
     */
    public void close() {
        // This closes the helper's database. Queries made through the cached handle afterwards
        // fail until open() is called again.
        dbHelper.close();
    }

    /**
     * Add a new division.
     * @param name Division name
     * @return the id of the division or 0 if an error occurs
     */
    public int createDivision(String name) {

        // The lookup result decides between insert and update. A lookup error returns 0 and
        // not-found returns -1; both are below 1, so both take the insert path.
        int oldDivisionId = getDivisionId(name);
        int newDivisionType = 0;
        Log.d(this.getClass().getName(),"Division being created '" + name + "' id "+oldDivisionId);

        try {
            ContentValues values  = new ContentValues();
            values.put(SQLiteHelper.COLUMN_NAME, name);
            // When the name already exists, the row is updated with the same name and its existing
            // id is returned, so calling this twice never creates a duplicate row.
            if (oldDivisionId<1) {
                long insertId = database.insert(SQLiteHelper.TABLE_DIVISIONS, null,values);
                // The id is read back by name rather than taken from insertId. If the insert
                // failed without throwing, the lookup yields -1, which is what gets returned.
                newDivisionType = getDivisionId(name);
                Log.d(this.getClass().getName(),"Division created '" + name + "' row " + insertId + " id " + newDivisionType);
            } else {
                String[] whereArgs = new String[]{oldDivisionId+""};
                database.update(SQLiteHelper.TABLE_DIVISIONS,values,SQLiteHelper.COLUMN_ID+"=?",whereArgs);
                newDivisionType = oldDivisionId;
                Log.d(this.getClass().getName(),"Division updated '" + name + "' id " + newDivisionType);
            }
        } catch (SQLiteConstraintException e) {
            Log.w(this.getClass().getName(), "Division '" + name + "' is not unique");
            newDivisionType = 0;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage());
            newDivisionType = 0;
        }

        return newDivisionType;

    }

    /**
     * Retrieves the id of the division with the matching name
     * @param name Name of the division to search for.
     * @return The id of the division, -1 if not found or 0 if an error occurs
     */
    public int getDivisionId(String name) {

        Cursor cursor;
        String[] whereArgs = new String[]{
                name
        };
        // Return codes: a positive row id when found, -1 when no row matches, and 0 on
        // SQLException. Callers must treat both 0 and -1 as "no usable id".
        int rowid = 0;

        try {
            cursor = database.query(SQLiteHelper.TABLE_DIVISIONS, divisionColumns, SQLiteHelper.COLUMN_NAME+"=?", whereArgs, null, null, null);

            Log.d("getDivision", "Search for '" + name + "' found " + cursor.getCount());

            if (cursor.getCount() > 0) {
                Log.d("getDivision", "Returning id ");
                cursor.moveToFirst();
                // Column 0 is COLUMN_ID because of the order in divisionColumns. If several rows
                // share the name, only the first row returned is used.
                rowid = cursor.getInt(0);
            } else {
                rowid = -1;
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), e.getMessage());
            return 0;
        }

        return rowid;

    }

    /**
     * Removes a division from the database
     * @param rowid Database id of the division to delete
     * @return true if success and false if not
     */
    public boolean deleteDivision(int rowid) {

        boolean success = false;

        try {
            Log.i(this.getClass().getName(), "Deleting category with id " + rowid);
            // The id is an int and is concatenated into the where clause. No bind arguments are
            // used.
            database.delete(SQLiteHelper.TABLE_DIVISIONS, SQLiteHelper.COLUMN_ID + " = " + rowid, null);
            // The number of deleted rows is ignored, so the result is true even when no row
            // matched the id.
            success = true;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getStackTrace().toString());
            success = false;
        }

        return success;

    }

    /**
     * Fetch the current class names
     * @return the names of all class entries
     */
    public ArrayList<String> getNames() {
        ArrayList<String> classes = new ArrayList<String>();
        Cursor cursor;

        try {
            // No order clause is given, so sortBy does not apply and rows come back in the order
            // SQLite chooses.
            cursor = database.query(SQLiteHelper.TABLE_DIVISIONS, divisionColumns, null, null, null, null, null);
            if (cursor.getCount()>0) {
                for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {

                    // Index 1 is COLUMN_NAME because of the order in divisionColumns.
                    classes.add(cursor.getString(1));

                }
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), e.getStackTrace().toString());
        }
        // The result is never null. It is empty when the table has no rows or when the query
        // throws.
        return classes;
    }

    /**
     * Rename a division or class
     * @param oldName Name of the class to rename
     * @param newName New name of the class
     */
    public void renameDivision(String oldName, String newName) {
        int divisionId = getDivisionId(oldName);

        try {
            ContentValues values  = new ContentValues();
            values.put(SQLiteHelper.COLUMN_NAME, newName);
            // Both -1 (not found) and 0 (lookup error) skip the update, and only a warning is
            // logged.
            if (divisionId>0) {
                String[] whereArgs = new String[]{
                        divisionId+""
                };
                database.update(SQLiteHelper.TABLE_DIVISIONS, values, SQLiteHelper.COLUMN_ID+"=?", whereArgs);
                Log.d(this.getClass().getName(),"Division updated '" + oldName + "' id "+divisionId+" to "+newName);
            } else {
                Log.w(this.getClass().getName(),"Division not found '" + oldName + "' id "+divisionId);
            }
        } catch (SQLiteConstraintException e) {
            Log.w(this.getClass().getName(),e.getMessage());
        } catch (Exception e) {
            Log.e(this.getClass().getName(),e.getMessage());
        }
    }

}
