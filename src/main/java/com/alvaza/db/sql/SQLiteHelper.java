/*
 * Defines the app's SQLite schema as table and column name constants plus CREATE TABLE strings,
 * and uses them to build, migrate and reset the database. SQLiteOpenHelper calls onCreate for a
 * new database file and onUpgrade when the stored version is below DATABASE_VERSION; both run the
 * same create strings, so the schema and the migration target stay in step. The migration steps in
 * onUpgrade are cumulative and version-ordered, and a later step can depend on a column added by
 * an earlier one. The delete methods drop and recreate chosen tables on a database handle passed
 * in by the caller, clearing their rows while keeping the schema.
 */
package com.alvaza.db.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Class implementing a SQLite handler.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Table names shared with the data source classes, which pass them to query, insert, update
     * and delete.
     */
    public static final String TABLE_COMPETITORS = "competitors";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_DIVISIONS = "divisions";
    public static final String TABLE_COMPETITOR_DIVISIONS = "competitors_divisions";
    public static final String TABLE_SERIES = "series";
    public static final String TABLE_SCORES = "scores";

    /**
     * Column names reused across several tables; COLUMN_ID is the autoincrement primary key in all
     * six tables.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CID = "cid";
    public static final String COLUMN_CATEGORY_ID = "catid";
    public static final String COLUMN_DIVISION_ID = "divid";
    public static final String COLUMN_SERIE_ID = "sid";
    public static final String COLUMN_IS_ACTIVE = "isactive";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_RANK =  "rank";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_STARTED = "started";
    public static final String COLUMN_TIME_START = "timestart";
    public static final String COLUMN_FINISHED = "finished";
    public static final String COLUMN_TIME_FINISH = "timefinish";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL = "total";
    public static final String COLUMN_DEDUCT = "deduct";

    /**
     * Holds the same string as COLUMN_CID, so the scores table's competitor reference column is
     * also named "cid".
     */
    public static final String COLUMN_COMPETITOR_CID = "cid";

    /**
     * The version number must match the highest migration step in onUpgrade; raising it without
     * adding a step triggers onUpgrade with nothing to do.
     */
    private static final String DATABASE_NAME = "sailrace.db";
    private static final int DATABASE_VERSION = 26;

    // data base creation happens in onCreate by means of execSql calling the following SQL statements
    // using constants

    // Database creation SQL statement
    public static final String CATEGORY_CREATE = "create table "
            + TABLE_CATEGORIES + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null);";

    // create string
    public static final String DIVISION_CREATE = "create table "
            + TABLE_DIVISIONS + "(" + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null);";

    // create string
    public static final String COMPETITOR_CREATE = "create table "
            + TABLE_COMPETITORS + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_CID + " text not null, "
            + COLUMN_CATEGORY_ID + " integer not null, "
            + COLUMN_IS_ACTIVE + " integer default 1, "
            + "foreign key("+COLUMN_CATEGORY_ID+") "
            + "references "+ TABLE_CATEGORIES +"("+COLUMN_ID+")"
            +");";

    // create string
    public static final String COMPETITOR_DIVISIONS_CREATE = "create table "
            + TABLE_COMPETITOR_DIVISIONS + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CID + " integer not null, "
            + COLUMN_DIVISION_ID + " integer not null, "
            + "foreign key("+COLUMN_CID+") "
            + "references "+ TABLE_COMPETITORS +"("+COLUMN_ID+"), "
            + "foreign key("+COLUMN_DIVISION_ID+") "
            + "references "+ TABLE_DIVISIONS +"("+COLUMN_ID+")"
            +");";

    /**
     * Start and finish times default to 0, which is what rows copied by the version 26 migration
     * receive.
     */
    public static final String SERIE_CREATE = "create table "
            + TABLE_SERIES + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_STARTED + " boolean not null, "
            + COLUMN_FINISHED + " boolean not null, "
            + COLUMN_TIME_START + " long default 0, "
            + COLUMN_TIME_FINISH + " long default 0"
            + ");";

    /**
     * The competitor and series columns are declared as foreign keys to the competitors and series
     * primary keys.
     */
    public static final String SCORE_CREATE = "create table "
            + TABLE_SCORES + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_SCORE + " float not null, "
            + COLUMN_RANK + " integer not null, "
            + COLUMN_TIME + " long not null, "
            + COLUMN_STATUS + " text not null, "
            + COLUMN_DEDUCT + " boolean not null, "
            + COLUMN_COMPETITOR_CID + " integer not null, "
            + COLUMN_SERIE_ID + " integer not null, "
            + "foreign key("+COLUMN_COMPETITOR_CID+") "
            + "references "+ TABLE_COMPETITORS +"("+COLUMN_ID+"), "
            + "foreign key("+COLUMN_SERIE_ID+") "
            + "references "+ TABLE_SERIES +"("+COLUMN_ID+")"
            +");";

    /**
     * Passing a null cursor factory makes queries return the platform's default cursors.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates initial database and tables by calling SQL statements
     * @param database The database to attach to.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The tables are created so that each table named in a foreign key precedes the table that
        // references it. Any failure is only logged, so the tables created before it remain and
        // the rest are skipped.
        try {
            database.execSQL(CATEGORY_CREATE);
            database.execSQL(DIVISION_CREATE);
            database.execSQL(COMPETITOR_CREATE);
            database.execSQL(COMPETITOR_DIVISIONS_CREATE);
            database.execSQL(SERIE_CREATE);
            database.execSQL(SCORE_CREATE);
            Log.d(SQLiteHelper.class.getSimpleName(), "Databases created");
        } catch (Exception e) {
            Log.e(SQLiteHelper.class.getSimpleName(),e.getMessage());
        }
    }

    /**
     * Used to update database when version is changed. Tables are rebuilt
     * step by step depending on the version found on the device.
     * @param db The database to operate on.
     * @param oldVersion Older database version
     * @param newVersion New database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        String tempTable = "_TEMP";
        // Databases older than 18 lack the division tables, so both are created here from the
        // current create strings.
        if (oldVersion<18) {
            // add division table
            try {
                db.execSQL(DIVISION_CREATE);
                db.execSQL(COMPETITOR_DIVISIONS_CREATE);
            } catch (Exception e) {
                Log.e(SQLiteHelper.class.getSimpleName(),"onUpgrade: "+e.getMessage());
            }
        }

        // The isactive column is added here so that the version 25 competitors copy can select it
        // even from databases older than 21.
        if (oldVersion<21) {
            // add is active flag on competitor row
            try {
                db.execSQL("ALTER TABLE " + TABLE_COMPETITORS + " ADD COLUMN " + COLUMN_IS_ACTIVE + " integer default 1");
                Log.d(SQLiteHelper.class.getSimpleName(), "Column added");
            } catch (Exception e) {
                Log.e(SQLiteHelper.class.getSimpleName(), "On update to version " + newVersion + ":\n" +e.getMessage());
            }
        }

        // Each migration block has its own try, so a failure is logged and the later blocks still
        // run. A failure part-way through a block leaves the statements that already ran in
        // effect.
        if (oldVersion<24) {
            // rebuild scores table
            try {
                // rename table
                db.execSQL("ALTER TABLE " + TABLE_SCORES + " RENAME TO " + TABLE_SCORES+tempTable);
                // now create new table
                db.execSQL(SCORE_CREATE);
                // copy data from temp table to concurrent fields in new table (sorting for order of fields)
                String TABLE_FIELDS = COLUMN_ID + ", " +
                        COLUMN_SCORE + ", " +
                        COLUMN_RANK + ", " +
                        COLUMN_TIME + ", " +
                        COLUMN_STATUS + ", " +
                        COLUMN_DEDUCT + ", " +
                        COLUMN_COMPETITOR_CID + ", " +
                        COLUMN_SERIE_ID;
                // Columns are named on both sides of the INSERT ... SELECT, so values land in the
                // right columns whatever order the old table declared them in.
                db.execSQL("INSERT INTO " + TABLE_SCORES + " (" + TABLE_FIELDS + ")" +
                        " SELECT " + TABLE_FIELDS +
                        " FROM " + TABLE_SCORES+tempTable);
                // delete temp table
                db.execSQL("DROP TABLE " + TABLE_SCORES+tempTable);
                Log.d(SQLiteHelper.class.getSimpleName(), "Score table updated");
            } catch (Exception e) {
                Log.e(SQLiteHelper.class.getSimpleName(), "On update to version " + newVersion + ":\n" +e.getMessage());
            }
        }

        // Rebuilds competitors with the same rename, create, copy and drop sequence as the scores
        // step, bringing the table to the current COMPETITOR_CREATE definition.
        if (oldVersion<25) {
            // rebuild competitors table
            try {
                // rename table
                db.execSQL("ALTER TABLE " + TABLE_COMPETITORS + " RENAME TO " + TABLE_COMPETITORS+tempTable);
                db.execSQL(COMPETITOR_CREATE);
                // copy data from temp table to concurrent fields in new table (sorting for order of fields)
                String TABLE_FIELDS = COLUMN_ID + ", " +
                        COLUMN_NAME + ", " +
                        COLUMN_CID + ", " +
                        COLUMN_CATEGORY_ID + ", " +
                        COLUMN_IS_ACTIVE;
                db.execSQL("INSERT INTO " + TABLE_COMPETITORS + " (" + TABLE_FIELDS + ")" +
                        " SELECT " + TABLE_FIELDS +
                        " FROM " + TABLE_COMPETITORS+tempTable);
                // delete temp table
                db.execSQL("DROP TABLE " + TABLE_COMPETITORS+tempTable);
                Log.d(SQLiteHelper.class.getSimpleName(), "Competitors table updated");
            } catch (Exception e) {
                Log.e(SQLiteHelper.class.getSimpleName(), "On update to version " + newVersion + ":\n" +e.getMessage());
            }
        }

        // For example, a database at version 23 runs the 24, 25 and 26 blocks in that order, while
        // one at version 25 runs only this block.
        if (oldVersion<26) {
            // rebuild series table with start and finish times
            try {
                // rename table
                db.execSQL("ALTER TABLE " + TABLE_SERIES + " RENAME TO " + TABLE_SERIES+tempTable);
                Log.d(SQLiteHelper.class.getSimpleName(), "db renamed");
                db.execSQL(SERIE_CREATE);
                Log.d(SQLiteHelper.class.getSimpleName(), "db creaded");
                // copy data from temp table to concurrent fields in new table (sorting for order of fields)
                String TABLE_FIELDS = COLUMN_ID + ", " +
                        COLUMN_NAME + ", " +
                        COLUMN_STARTED + ", " +
                        COLUMN_FINISHED;
                // Only id, name, started and finished are copied, so every migrated series row
                // gets timestart and timefinish of 0 from the column defaults.
                db.execSQL("INSERT INTO " + TABLE_SERIES + " (" + TABLE_FIELDS + ")" +
                        " SELECT " + TABLE_FIELDS +
                        " FROM " + TABLE_SERIES+tempTable);
                Log.d(SQLiteHelper.class.getSimpleName(), "db data copied");
                // delete temp table
                db.execSQL("DROP TABLE " + TABLE_SERIES+tempTable);
                Log.d(SQLiteHelper.class.getSimpleName(), "Series table updated");
            } catch (Exception e) {
                Log.e(SQLiteHelper.class.getSimpleName(), "On update to version " + newVersion + ":\n" +e.getMessage());
                e.fillInStackTrace();
            }
        }

    }

    /**
     * Clears series and scores only; competitors, categories and divisions keep their rows. IF
     * EXISTS lets this run even when a table is missing.
     */
    public void deleteSerieData(SQLiteDatabase database) {

        try {
            Log.d(SQLiteHelper.class.getSimpleName(),"Deleting serie data");
            // Scores is dropped before series because its rows reference series; the tables are
            // then recreated empty from the current create strings.
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SCORES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SERIES);
            database.execSQL(SERIE_CREATE);
            database.execSQL(SCORE_CREATE);
        } catch (Exception e) {
            Log.e(SQLiteHelper.class.getSimpleName(),"SQL deleteSerieData: "+e.getMessage());
        }

    }

    /**
     * Clears competitors, their division links, series and scores, but keeps the category and
     * division tables and their rows.
     */
    public void deleteCompetitorData(SQLiteDatabase database) {

        try {
            Log.w(SQLiteHelper.class.getSimpleName(),"Deleting competitor and serie data");
            // Tables that hold references are dropped before the tables they reference, and the
            // recreation runs in the reverse order.
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SCORES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SERIES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_COMPETITOR_DIVISIONS);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_COMPETITORS);
            database.execSQL(COMPETITOR_CREATE);
            database.execSQL(COMPETITOR_DIVISIONS_CREATE);
            database.execSQL(SERIE_CREATE);
            database.execSQL(SCORE_CREATE);
        } catch (Exception e) {
            Log.e(SQLiteHelper.class.getSimpleName(),e.getMessage());
        }

    }

    /**
     * Drops all six tables and recreates them empty, giving the same schema that onCreate builds.
     */
    public void deleteAllCompetitorData(SQLiteDatabase database) {

        try {
            Log.w(SQLiteHelper.class.getSimpleName(),"Deleting all competitor and serie data");
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SCORES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_SERIES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_COMPETITOR_DIVISIONS);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_COMPETITORS);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_CATEGORIES);
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_DIVISIONS);
            database.execSQL(DIVISION_CREATE);
            database.execSQL(CATEGORY_CREATE);
            database.execSQL(COMPETITOR_CREATE);
            database.execSQL(COMPETITOR_DIVISIONS_CREATE);
            database.execSQL(SERIE_CREATE);
            database.execSQL(SCORE_CREATE);
        } catch (Exception e) {
            Log.e(SQLiteHelper.class.getSimpleName(),e.getMessage());
        }

    }

    /**
     * Checks whether a table has a named column by reading the column names of a query result. The
     * comparison ignores case, and any exception, such as a missing table, is logged and gives
     * false.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean hasColumn = false;
        try {
            Log.d(SQLiteHelper.class.getSimpleName(),"");
            // Passing null columns selects every column, and the limit of "1" keeps the query from
            // reading more than one row.
            Cursor cursor = db.query(tableName, null, null, null, null, null, null, "1");
            for (String name : cursor.getColumnNames()) {
                if (columnName.equalsIgnoreCase(name)) {
                    hasColumn = true;
                    break;
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(SQLiteHelper.class.getSimpleName(), e.getMessage());
        }
        return hasColumn;
    }

    /**
     * Returns the compiled schema version constant, not the version stored in an opened database
     * file.
     */
    public int getVersion() {
        return DATABASE_VERSION;
    }

}
