/*
 * Reads and writes competitor rows in SQLite through one shared instance. Its static fields hold
 * the context and the category, division and competitor–division sources that it delegates to.
 * getInstance must run before first use, because the constructor builds its SQLiteHelper from that
 * static context. Queries join each competitor to its category name, and some also LEFT JOIN the
 * relation and division tables, so one competitor can span several rows that cursorToCompetitor
 * and addDivisions fold back together. Create and update check for cid clashes with isCidUsed,
 * rebuild division relations and set the recalculate_results preference; most lists sort cid
 * numerically first, then as text.
 */
package com.alvaza.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvaza.db.sql.SQLiteHelper;
import com.alvaza.model.Competitor;
import com.alvaza.model.CompetitorPosition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CompetitorDataSource implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by the singleton and replaced on every getInstance call; the constructor and
	 * setRecalculationFlag read it.
	 */
	private static Context appContext;
	private static CategoryDataSource categoryDatasource;
	private static DivisionDataSource divisionDatasource;
	private static CompetitorDivisionDataSource competitorDivisionDatasource;

	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Column set for the isCidUsed queries, where only the row count of the result is used.
	 */
	private String[] allColumns = { 
			"_id", "name",
			"cid", "catid" };
	
	String orderBy = "catid" + " ASC, " + "name" + " ASC"; 
	String groupBy = "catid";
	
	/**
	 * Fixes the index order the mappers read: 0 competitor id, 1 competitor name, 2 cid, 3
	 * category name.
	 */
	private String colums = "competitors" + "." + "_id"
	        + "," + "competitors"
	        + "." + "name"
	        + "," + "competitors"
	        + "." + "cid"
	        + "," + "categories"
	        + "." + "name";
	
	/**
	 * Adds the division name as column 4, which addDivisions reads; the LEFT JOINs make it null
	 * for a competitor with no relation.
	 */
	private String allColums = colums + "," + "divisions" + "." + "name";
	
	private String joinCategories = " INNER JOIN " + "categories"
	        + " ON " + "competitors" + "." + "catid"
	        + "=" + "categories" + "." + "_id";
	
	/**
	 * LEFT JOINs keep competitors without a division as one row with NULL division columns, while
	 * a competitor in n divisions yields n rows.
	 */
	private String joinDivisions = " LEFT JOIN " + "competitors_divisions"
	        + " ON " + "competitors" + "." + "_id"
	        + "=" + "competitors_divisions" + "." + "cid"
	        + " LEFT JOIN " + "divisions"
	        + " ON " + "competitors_divisions" + "." + "divid"
	        + "=" + "divisions" + "." + "_id";
	
	/**
	 * Yields one row per division of the competitor, all with the same _id, so cursorToCompetitor
	 * can fold them into one object.
	 */
	private String competitorIdQuery = "SELECT " + allColums + " FROM " + "competitors"
	        + joinCategories + joinDivisions
	        + " WHERE " + "competitors" + "." + "_id" + "=?";
	
	private String competitorCidQuery = "SELECT " + allColums + " FROM " + "competitors"
	        + joinCategories + joinDivisions
	        + " WHERE " + "competitors" + "." + "cid" + "=?";
	
	private String competitorIsActiveQuery = "SELECT " + "competitors" + "." + "_id"
	        + "," + "competitors" + "." + "isactive" // Column Names
			+ " FROM " + "competitors"
			+ " WHERE " + "competitors" + "." + "_id" + "=?";
	
	/**
	 * Multiplying cid by 1 sorts numerically, with the text value as tie-break; e.g. cids "10",
	 * "2", "A" come out as "A" (text counts as 0), "2", "10".
	 */
	private String competitorListQuery = "SELECT " + allColums // Column Names
			+ " FROM " + "competitors"
			+ joinCategories + joinDivisions
			+ " WHERE " + "competitors" + "." + "isactive" + "=1"
	        + " ORDER BY " + "competitors"
	        + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";
	
	private String competitorListActiveQuery = "SELECT " + "competitors" + "." + "_id"
	        + "," + "competitors" + "." + "name"
	        + "," + "competitors" + "." + "cid"
	        + "," + "categories" + "." + "name" // Column Names
	        + " FROM " + "competitors"
	        + joinCategories
	        + " WHERE " + "competitors" + "." + "isactive" + "=1"
	        + " ORDER BY " + "competitors"
	        + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";

	/**
	 * Includes inactive competitors with their isactive value; active rows (1) come first because
	 * that column sorts descending.
	 */
	private String competitorListAllQuery = "SELECT " + "competitors" + "." + "_id"
	        + "," + "competitors" + "." + "name"
            + "," + "competitors" + "." + "cid"
            + "," + "competitors" + "." + "isactive"
            + "," + "categories" + "." + "name" // Column Names
	        + " FROM " + "competitors"
	        + joinCategories
	        + " ORDER BY " + "competitors" + "." + "isactive" + " DESC" // Sort
	        + ", " + "competitors" + "." + "cid" + "*1 ASC" // Sort
	        + ", " + "competitors" + "." + "cid" + " ASC"; // Sort
	
	private String competitorListPositionQuery = "SELECT " + colums // Column Names
			+ " FROM " + "competitors"
			+ joinCategories
			+ " WHERE " + "competitors" + "." + "isactive" + "=1"
			+ " ORDER BY " + "competitors"
            + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";
	
	private String competitorListPositionCategoryQuery = "SELECT " + colums // Column Names
	        + " FROM " + "competitors"
	        + joinCategories
	        + " WHERE " + "competitors" + "." + "isactive" + "=1" 
	        + " AND " + "categories" + "." + "name" + " IN (?) "
	        + " ORDER BY " + "competitors"
	        + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";
	

	/**
	 * Distinct division names of active competitors in one category id; the NOT NULL test drops
	 * the NULL row the LEFT JOIN gives competitors without divisions.
	 */
	private String competitorCategoryDivisionQuery = "SELECT DISTINCT " + "divisions" + "." + "name" // Columns
	        + " FROM " + "competitors"
	        + joinCategories
	        + joinDivisions
	        + " WHERE " + "competitors" + "." + "isactive" + "=1" // Competitor is active
	        + " AND " + "competitors" + "." + "catid" + "=?" // Category
	        + " AND " + "divisions" + "." + "name" + " IS NOT NULL ";// Not NULL
	
	/**
	 * A category appears only if at least one active competitor uses it, through the INNER JOIN
	 * and the isactive filter.
	 */
	private String competitorCategoriesQuery = "SELECT DISTINCT " + "categories" + "." + "name" // Columns
			+ " FROM " + "competitors" 
			+ joinCategories
			+ " WHERE " + "competitors" + "." + "isactive" + "=1" // Competitor is active
			+ " ORDER BY " + "categories" + "." + "name" // Sort
			+ " ASC"; // Sort
	
	/**
	 * Lazy Holder
	 */
	private static class CompetitorDataSourceSingletonHolder {
		/**
		 * Built on first access to the holder, which is the first getInstance call; the JVM runs
		 * this initialisation once, even across threads.
		 */
		public static final CompetitorDataSource INSTANCE = new CompetitorDataSource();
	}
	
	/**
	 * Runs once and reads the static appContext, so getInstance must already have set it; it opens
	 * a writable database right away.
	 */
	private CompetitorDataSource() {
		if(dbHelper == null) {
			dbHelper = new SQLiteHelper(appContext); 
		}
		if(database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Each call replaces the static context and the three delegate sources, then returns the same
	 * instance; only the first call's context reaches the helper.
	 */
	public static CompetitorDataSource getInstance(Context appContext) {
		CompetitorDataSource.appContext = appContext;
		categoryDatasource = CategoryDataSource.getInstance(appContext);
		divisionDatasource = DivisionDataSource.getInstance(appContext);
		competitorDivisionDatasource = CompetitorDivisionDataSource.getInstance(appContext);
		return CompetitorDataSourceSingletonHolder.INSTANCE;
		
	}

	protected Object readResolve(Context appContext) {
		CompetitorDataSource.appContext = appContext;
		return getInstance(appContext);
	}
	
	/**
	 * Fetches a writable handle from the helper again, for use after close().
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Counts the active competitors
	 */
	public int countActiveCompetitors() {
	    // COUNT(*) always yields exactly one row, 0 when nothing is active, so column 0 can be
	    // read straight after moveToFirst.
	    String[] args = {};
	    Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + "competitors" + " WHERE " + "competitors" + "." + "isactive" + " = 1", args);
	    cursor.moveToFirst();
	    int active = cursor.getInt(0);
	    cursor.close();
	    return active;
	}
	
	public int createCompetitor(String name, String cid, String category, String[] divisions) {
		return createCompetitor(name, cid, category, divisions, true);
	}
	
	/**
	 * Creates competitor with category and division as parameter
	 * @param name
	 * @param cid
	 * @param category
	 * @param divisions
	 */
	public int createCompetitor(String name, String cid, String category, String[] divisions, boolean isActive) {
	    // Result codes: -1 created, 1 created although the cid exists in another category, 2 not
	    // created because the cid exists in this category, 0 on an exception.
	    int created = -1;
		try {
			int categoryId = categoryDatasource.getCategoryId(category);
			
			Log.d("createCompetitor", "CategoryId is " + categoryId);
			
			
			// An id below 1 is treated as unknown, and the category is created to obtain an id.
			if(categoryId < 1 ) {
				categoryId = categoryDatasource.createCategory(category);
			}
			
			// Check for unique cid
			
			if(isCidUsed(0l, cid) ) {
				// With 0 as the id to exclude, every row whose _id is not 0 is checked. A match
				// here is only a warning, and insertion still goes ahead.
				created = 1;
			}
			
			// Same cid in the same category is refused; this early return also skips setting the
			// recalculation flag at the end.
			if(isCidUsed(0l, cid, categoryId)) {
				return 2;
			}
			
			//unique
			
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("cid", cid);
			values.put("catid", categoryId);
			values.put("isactive", isActive ? 1 : 0);
			
			// insert returns the new row id, or -1 on failure; with -1 the lookup below finds no
			// row, getLong throws, and the catch turns the result into 0.
			long catId = database.insert("competitors", null, values);
									
			Log.d("createCompetitor", "Competitor created: " + name + ", " + cid + ", " + category + " (id: " + categoryId + ") active: " + (isActive ? 1 : 0));
			// The new row is read back by its row id to get its _id for the division relations.
			Competitor competitor = getCompetitorById("" + catId);
			catId = competitor.getId();
			
			// null means no divisions. The entries "" and " " are skipped, unknown names are
			// created, and a relation is made only for an id above -1.
			if(divisions != null) {
			for(String divisionName : divisions) {
				if(!divisionName.equals("") && !divisionName.equals(" ")) {
					int divisionId = divisionDatasource.getDivisionId(divisionName);
					if(divisionId < 0) {
						divisionId = divisionDatasource.createDivision(divisionName);
					}
					if(divisionId > -1) {
						competitorDivisionDatasource.createRelation(""+catId, ""+divisionId);
					}
				}
			}
			}
			
			
			Log.d("createCompetitor", "Competitor created: " + name + ", " + cid + " category: " + category + " (id: " + categoryId + ") div:" + (divisions != null? Arrays.asList(divisions).toString():"-") + " active: " + (isActive ? 1 : 0));
		} catch (SQLiteConstraintException e) {
		    // Both catch branches report 0 but still fall through to setting the recalculation
		    // flag.
		    created = 0;
			Log.w(getClass().getName(), "Cid '" + cid + "' is not unique");
		} catch (Exception e) {
		    created = 0;
			Log.e(getClass().getName(), e.getMessage() + "\n" + e.getStackTrace());
		}
		setRecalculationFlag(true);
		return created;
	}
	
	/**
	 * The id is bound as a string; divisions come from the joined rows, and a second query reads
	 * the active flag.
	 */
	public Competitor getCompetitorById(String id) {
		String[] args = {id};
		Competitor competitor = cursorToCompetitor(database.rawQuery(competitorIdQuery, args));
		setCompetitorIsActive(competitor.getId(), competitor);
		return competitor;
	}
	
	/**
	 * Works like getCompetitorById but matches on cid; only the competitor of the first row is
	 * built, with divisions taken from the following rows that share its _id.
	 */
	public Competitor getCompetitorByCid(String cid) {
		String[] args = {cid};
		Competitor competitor = cursorToCompetitor(database.rawQuery(competitorCidQuery, args));
		setCompetitorIsActive(competitor.getId(), competitor);
		return competitor;
	}

	/**
	 * The flag is set only when exactly one row matches; otherwise the Competitor keeps the value
	 * it already had.
	 */
	private void setCompetitorIsActive(long id, Competitor competitor) {
		String[] args = {""+id};
		Cursor cursor = database.rawQuery(competitorIsActiveQuery, args);
		Log.d("SQL", competitorCidQuery);
		if(cursor.getCount() == 1) {
			cursor.moveToFirst();
			competitor.setActive(cursor.getInt(1));
		}
		cursor.close();
		
	}
	
	public ArrayList<String> getCategories(){
		return categoryDatasource.getNames();
	}
	
	/**
	 * @param categoryName
	 */
	public void createCategory(String categoryName) {
		categoryDatasource.createCategory(categoryName);
	}

	public ArrayList<String> getDivisions() {
		return divisionDatasource.getNames();
	}
	
	public ArrayList<String> getActiveCategories() {
        ArrayList<String> categories = new ArrayList<String>();
        String[] args = {};
		
		try {
			Cursor cursor = database.rawQuery(competitorCategoriesQuery, args);
			// An empty result leaves the list empty; on SQLException an empty or partial list is
			// returned.
			if(cursor.getCount() > 0 ) {
            cursor.moveToFirst();
           
           while (!cursor.isAfterLast()) {
           	categories.add(cursor.getString(0));
           	cursor.moveToNext();
           }
           
			}
            cursor.close();
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getStackTrace().toString());
        }

        return categories;
	}
	
	/**
	 * @param categoryId
	 * @return
	 */
	public ArrayList<String> getActiveDivisionsByCategory(int categoryId) {
	    ArrayList<String> divisions = new ArrayList<String>();
	    // The category id is bound as a string for catid=?.
	    String[] args = { "" + categoryId };
		
		try {
			Cursor cursor = database.rawQuery(competitorCategoryDivisionQuery, args);
			if(cursor.getCount() > 0 ) {
            cursor.moveToFirst();
           
           while (!cursor.isAfterLast()) {
        	   divisions.add(cursor.getString(0));
           	cursor.moveToNext();
           }
           
			}
			cursor.close();
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getStackTrace().toString());
        }

        return divisions;
	}
	
	public void createDivision(String divisionName) {
		divisionDatasource.createDivision(divisionName);
	}
	
	/**
	 * Deletes competitor by given id
	 * @param id
	 */
	public boolean deleteCompetitor(long id) {
	    // Reports true unless delete throws, so an id with no row still gives true. Only the
	    // competitors table is touched here, and the id is concatenated into the where clause.
	    boolean deleted = true;
	    try {
	    	Log.i(getClass().getName(), "Deletion competitor with id "+id);
	    	database.delete("competitors", "_id" + " = " + id, null);
	    } catch (Exception e) {
	        deleted = false;
	        Log.e(getClass().getName(), e.getStackTrace().toString());
	    }
        // Set whether or not the deletion succeeded.
        setRecalculationFlag(true);
		return deleted;
	}
	
	/**
	 * No division join here, so each active competitor gives exactly one row, in cid order.
	 */
	public List<Competitor> getActiveCompetitors() {
		String[] args = {};
		List<Competitor> competitors = new ArrayList<Competitor>();
		Log.d("getActiveCompetitors", "SQL: "+competitorListActiveQuery);
		Cursor cursor = database.rawQuery(
				competitorListActiveQuery,
				args);
		Log.d("getActiveCompetitors", "Cursor: "+cursor.getCount() );
		// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
		// the list stays empty.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Competitor competitor = new Competitor();
			cursor.getLong(0);
			competitor.setId(cursor.getLong(0));
			competitor.setName(cursor.getString(1));
			competitor.setCid(cursor.getString(2));
			competitor.setCategory(cursor.getString(3));
			
			competitors.add(competitor);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return competitors;
	}
	
	/**
	 * Lists every competitor, active or not; isactive is read from column 3, which moves the
	 * category name to column 4.
	 */
	public List<Competitor> getAllCompetitors() {
        String[] args = {};
        List<Competitor> competitors = new ArrayList<Competitor>();

        Log.d("getAllCompetitors", "SQL: "+competitorListAllQuery);
        Cursor cursor = database.rawQuery(
                competitorListAllQuery,
                args);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Competitor competitor = new Competitor();
            competitor.setId(cursor.getLong(0));
            competitor.setName(cursor.getString(1));
            competitor.setCid(cursor.getString(2));
            competitor.setActive(cursor.getInt(3));
            competitor.setCategory(cursor.getString(4));

            competitors.add(competitor);
            cursor.moveToNext();
        }

        cursor.close();

        return competitors;
    }

	/**
	 * The relation table is LEFT JOINed with no filter on its columns, so competitors without any
	 * division are kept too.
	 */
	public List<Competitor> getCompetingCompetitors() {
		String[] args = {};
		List<Competitor> competitors = new ArrayList<Competitor>();

		// Joins the relation table but no division columns; DISTINCT lists a competitor with
		// several divisions once.
		String query = "SELECT DISTINCT " + colums // Column Names
				+ " FROM " + "competitors"
				+ joinCategories
				+ " LEFT JOIN " + "competitors_divisions" 
				+ " ON " + "competitors" + "." + "_id"
				+ "=" + "competitors_divisions" + "." + "cid"
				+ " WHERE " + "competitors" + "." + "isactive" + "=1"
		        + " ORDER BY " + "competitors"
		        + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";
		Log.d("getCompetingCompetitors", "SQL: " + query );
		Cursor cursor = database.rawQuery(
		        query,
				args);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Competitor competitor = new Competitor();
			competitor.setId(cursor.getLong(0));
			competitor.setName(cursor.getString(1));
			competitor.setCid(cursor.getString(2));
			competitor.setCategory(cursor.getString(3));

			competitors.add(competitor);
			cursor.moveToNext();
		}

		cursor.close();

		return competitors;
	}

	/**
	 * The array is sized from the cursor count before reading, one slot per active competitor in
	 * cid order.
	 */
	public CompetitorPosition[] getActiveCompetitorPositionsAsArray() {
	    String[] args = {};
		Cursor cursor = database.rawQuery(competitorListPositionQuery, args);
		
		CompetitorPosition[] competitorPositionsArray = new CompetitorPosition[cursor.getCount()];
		
		cursor.moveToFirst();
		int i = 0;
		while (!cursor.isAfterLast()) {
			CompetitorPosition competitor = new CompetitorPosition();
			competitor.setId(cursor.getLong(0));
			competitor.setName(cursor.getString(1));
			competitor.setCid(cursor.getString(2));
			competitor.setCategory(cursor.getString(3));
			
			competitorPositionsArray[i] = competitor;
			
			cursor.moveToNext();
			i++;
		}
		cursor.close();
		
		return competitorPositionsArray;
	}
	
	public CompetitorPosition[] getActiveCompetitorPositionsAsArray(List<String> categories) {
	    // Builds one ? per category, e.g. ["A","B"] gives "IN (?, ?)" with args {"A","B"}, so
	    // names are bound rather than spliced into SQL.
	    String cat = "";
	    String[] args = new String[categories.size()];
	    int n = 0;
		for(String category : categories) {
		    if(cat.length() > 0 ) {
		        cat += ", ";
		    }
		    cat += "?";
		    // String.valueOf turns a null entry into the text "null".
		    args[n++] = String.valueOf(category);
		}
		String query = "SELECT "
		        + "competitors" + "." + "_id"
                + "," + "competitors" + "." + "name"
                + "," + "competitors" + "." + "cid"
                + "," + "categories" + "." + "name"
		        + " FROM " + "competitors"
		        + joinCategories
		        + " WHERE " + "categories" + "." + "name"
		                + " IN (" + cat + ")" 
		                + " AND " + "competitors" + "." + "isactive" + " = 1" 
		        + " ORDER BY " + "competitors"
                + "." + "cid" + "*1 ASC, " + "competitors" + "." + "cid" + " " + "ASC";
		
		Cursor cursor = database.rawQuery(query, args);
		
		CompetitorPosition[] competitorPositionsArray = new CompetitorPosition[cursor.getCount()];
		
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            CompetitorPosition competitor = new CompetitorPosition();
            competitor.setId(cursor.getLong(0));
            competitor.setName(cursor.getString(1));
            competitor.setCid(cursor.getString(2));
            competitor.setCategory(cursor.getString(3));
            
            competitorPositionsArray[i] = competitor;
            
            cursor.moveToNext();
            i++;
        }
        
        cursor.close();
        
        return competitorPositionsArray;
    }

	/**
	 * Copies the list from getActiveCompetitors into an array of the same size and order.
	 */
	public Competitor[] getActiveCompetitorsAsArray() {
		List<Competitor> competitors = getActiveCompetitors();
		Competitor[] competitorsArray = new Competitor[competitors.size()];

		int i = 0;
		for (Iterator<Competitor> iterator = competitors.iterator(); iterator
				.hasNext(); i++) {
			Competitor competitor = iterator.next();
			competitorsArray[i] = competitor;
		}
		
		return competitorsArray;
	}
	
	/**
	 * Returns an open cursor that the caller must close; because divisions are LEFT JOINed, a
	 * competitor in several divisions appears on several rows.
	 */
	public Cursor getActiveCompetitorsCursor() {
	    String[] args = {};
	    Log.d("ActiveCompetitorsCursor", allColumns.toString());
		return database.rawQuery(competitorListQuery, args);
	}
	
	/**
	 * Expects at least one row. It reads the first row's base columns, lets addDivisions walk
	 * forward through rows of the same _id, then closes the cursor.
	 */
	private Competitor cursorToCompetitor(Cursor cursor) {
		cursor.moveToFirst();

		Competitor competitor = new Competitor();
		long id = cursor.getLong(0);
		competitor.setId(id);
		competitor.setName(cursor.getString(1));
		competitor.setCid(cursor.getString(2));
		competitor.setCategory(cursor.getString(3));
		
		List<String> divisions = addDivisions(cursor, competitor.getId());
		
		competitor.setDivisions(divisions);
		cursor.close();
		
		return competitor;
	}

	/**
	 * Collects the division names of the consecutive rows that belong to the given competitor id
	 * @param cursor
	 * @param id
	 * @return
	 */
	private List<String> addDivisions(Cursor cursor, long id) {
		List<String> divisions = new ArrayList<String>();

		// Loops while rows remain and the row's _id equals id; the update reads the next row's
		// _id, or 0 past the end. E.g. rows (5,"U12"), (5,"Girls"), (7,…) collect both names and
		// stop at 7; a competitor with no division has one NULL row and gets an empty list.
		for(long i = id; !cursor.isAfterLast() && id == i;
	            i = !cursor.isAfterLast() ? cursor.getLong(0) : 0) {
	        if(cursor.getString(4) != null && !"".equals(cursor.getString(4))) {
	            divisions.add(cursor.getString(4));
	        }
	        cursor.moveToNext();
	    }		
		return divisions;
	}
	
	/**
	 * Sets the active flag of a competitor
	 * @param id
	 * @param active
	 * @return -1 if one row was updated, otherwise the number of updated rows
	 */
	private int updateCompetitor(long id, boolean active) {
		String[] strId = {""+id};
		ContentValues values = new ContentValues();
		values.put("isactive", active ? 1 : 0);
		// Zero rows means no competitor has this id, and that count is returned as 0.
		int rowsAffected = database.update("competitors", values, "_id" + "=?", strId);
		setRecalculationFlag(true);
        if(rowsAffected == 1) {
            return -1;
        }
        return rowsAffected;
	}
	
	/**
	 * Codes: -1 updated, 1 updated though a competitor in another category has the cid, 2 refused
	 * because one in the same category has it, 0 no row had this id. The competitor's own id is
	 * excluded from both checks, so keeping its cid is no clash.
	 */
	private int updateCompetitor(long id, String name, String cid, String category) {
	    String[] args = {""+id};
        // As in creation, an unknown category is created.
        int categoryId = categoryDatasource.getCategoryId(category);
        if(categoryId < 1) categoryId = categoryDatasource.createCategory(category);
        int message = -1;

        if(isCidUsed(id, cid)) {
            message = 1;
        }
        
        if(isCidUsed(id, cid, categoryId)) {
            return 2;
        }

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("cid", cid);
		values.put("catid", categoryId);
		
		int rowsAffected = database.update("competitors", values, "_id" + "=?", args);
		setRecalculationFlag(true);
		// A missing row overrides an earlier 1.
		if(rowsAffected == 0) {
		    message = 0;
		}
		return message;
	}
	
	/**
	 * Same codes and checks as the four-argument update, and it also writes isactive.
	 */
	private int updateCompetitor(long id, String name, String cid, String category, boolean active) {
        String[] args = {""+id};
        int categoryId = categoryDatasource.getCategoryId(category);
        if(categoryId < 1) categoryId = categoryDatasource.createCategory(category);
        int message = -1;

        if(isCidUsed(id, cid)) {
            message = 1;
        }
        
        if(isCidUsed(id, cid, categoryId)) {
            return 2;
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("cid", cid);
        values.put("catid", categoryId);
        values.put("isactive", active ? 1 : 0);
        
        int rowsAffected = database.update("competitors", values, "_id" + "=?", args);
        setRecalculationFlag(true);
        if(rowsAffected == 0) {
            message = 0;
        }
        return message;
    }
	
	public int updateCompetitor(long id, String name, String cid, String category, String[] divisions) {
	    int result = updateCompetitor(id, name, cid, category);
	    // The relations are rebuilt only when the update above did not return 2 or 0. A null array
	    // fails at the loop.
	    if(result == 2 || result == 0) return result;
	    // Every relation of the competitor is removed before re-adding, so the array replaces its
	    // divisions instead of adding to them; entries here go to the lookup without a blank
	    // check.
	    competitorDivisionDatasource.deleteRelations("" + id);
	    for(String division : divisions) {
    	    int divisionId = divisionDatasource.getDivisionId(division);
            if(divisionId < 0) {
                divisionId = divisionDatasource.createDivision(division);
            }
            Log.d(CompetitorDataSource.class.getSimpleName(), "Division name: " + division + " id: " + divisionId);
            if(divisionId > -1) {
            	competitorDivisionDatasource.createRelation(""+id, ""+divisionId);
            }
	    }
		return result;
	}
	
	public int updateCompetitor(long id, String name, String cid, String category, String[] divisions, boolean isActive) {
        int result = updateCompetitor(id, name, cid, category, isActive);
        if(result == 2 || result == 0) return result;
        competitorDivisionDatasource.deleteRelations("" + id);
        for(String division : divisions) {
        	// Only the empty string is skipped; a single space is looked up and created as a
        	// division name.
        	if(!division.equalsIgnoreCase("")) {
        		int divisionId = divisionDatasource.getDivisionId(division);
        		if(divisionId < 0) {
        			divisionId = divisionDatasource.createDivision(division);
        		}
        		Log.d(CompetitorDataSource.class.getSimpleName(), "Division name: " + division + " id: " + divisionId);
        		if(divisionId > -1) {
        			competitorDivisionDatasource.createRelation(""+id, ""+divisionId);
        		}
        	}
        }
        return result;
    }
	
	/**
	 * @param id
	 * @param active
	 * @return
	 */
	public int updateCompetitorStatus(long id, boolean active) {
		return updateCompetitor(id, active);
	}

	public void deleteAllCompetitors() {
		dbHelper.deleteCompetitorData(database);
	}
	
	public void deleteAllCompetitorData() {
	    dbHelper.deleteAllCompetitorData(database);
	}

    /**
     * Writes recalculate_results to the default SharedPreferences; commit writes synchronously on
     * the calling thread. This relies on the static appContext that getInstance sets.
     */
    private void setRecalculationFlag(boolean recalculate) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editPrefs = defaultSharedPreferences.edit();
        editPrefs.putBoolean("recalculate_results", recalculate);
        editPrefs.commit();
    }

    /**
     * @param id
     * @param cid
     * @return
     */
    private boolean isCidUsed(long id, String cid) {
        // True if any competitor other than id already has this cid, in any category. E.g.
        // competitor 3 has cid "7": updating competitor 5 to "7" matches row 3 and gives true,
        // while re-saving competitor 3 with "7" excludes itself and gives false.
        boolean idIsUsed = Boolean.TRUE;
        String[] args = { "" + id, cid };
        Cursor cursor = database.query( 
                "competitors",
                allColumns,
                "_id" + "!=? AND " + "cid" + "=?",
                args,
                null, null, null);
        Log.d("isCidUsed", "Checking cid ... found " + cursor.getCount());
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            cursor.close();
        } else {
            idIsUsed = Boolean.FALSE;
            cursor.close();
        }
        return idIsUsed;
    }

    /**
     * @param id
     * @param cid
     * @param categoryId
     * @return
     */
    private boolean isCidUsed(long id, String cid, int categoryId) {
        boolean categoryIsUsed = Boolean.TRUE;
        // Same test narrowed to the given catid; true here makes create and update return 2.
        String[] args = { "" + id, cid, "" + categoryId };
        Cursor cursor = database.query( 
                "competitors",
                allColumns,
                "_id" + "!=? AND " + "cid" + "=? AND " + "catid" + "=?",
                args,
                null, null, null);
        Log.d("isCidUsed", "Checking cid ... found " + cursor.getCount());
        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            cursor.close();
        } else {
            categoryIsUsed = Boolean.FALSE;
            cursor.close();
        }
        return categoryIsUsed;
    }
	

}
