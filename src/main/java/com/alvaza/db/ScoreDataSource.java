/*
 * Keeps race scores and series in SQLite and turns them into places, points, deduction flags and
 * series totals for display and export. updateSerieScores runs the recalculation while the shared
 * preference flag is set. For each race series it adds DNF rows for active competitors with no
 * score, gives places and points from finish times per category, then reranks by points.
 * setSerieScoreTotal then sums each competitor's race points, less deductions, into two extra
 * series: one ranked per category, one across all categories. createSerie, deleteSerie and the
 * three ...Adjusted setters raise the flag. The single instance comes from getInstance, which must
 * get a Context before first use because the constructor reads resources and creates both total
 * series.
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
import android.util.SparseArray;

import com.alvaza.R;
import com.alvaza.db.sql.SQLiteHelper;
import com.alvaza.model.Competitor;
import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.CompetitorPositionGroup;
import com.alvaza.model.CompetitorResult;
import com.alvaza.model.Deductions;
import com.alvaza.model.ScoreStatus;
import com.alvaza.model.ScoreStatusList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one database handle and the ids of the two total series; many queries pass those ids as
 * the excluded pair in NOT IN (?,?), so race-only results leave the totals out.
 */
public class ScoreDataSource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Writable handle fetched in the constructor and again by open(); every query and update in
	 * this class goes through it.
	 */
	private SQLiteDatabase database;						// Database
	private SQLiteHelper dbHelper;							// The SQL helper
	/**
	 * Id of the series row holding each competitor's summed total, ranked within category; set by
	 * the constructor and looked up again at the start of setSerieScoreTotal.
	 */
	private int serieTotalId;								// SerieTotal id in database
	/**
	 * Id of the series row holding the same totals ranked across all categories; getTieScores and
	 * getResultPositionsByCategoryDivision(int, int) read this field directly instead of looking
	 * the id up.
	 */
	private int serieAllId;									// SerieAll id in database
	/**
	 * Static so the holder class can build the instance after getInstance stores it; each
	 * getInstance call replaces it, and string resources, preferences and the competitor source
	 * are all reached through it.
	 */
	private static Context appContext;

    /**
     * Column order matters: index 0 is read as the id, 1 as the name, and 4 and 5 as the start and
     * finish times.
     */
    private String[] serieColumns = { 
    		"_id", "name",
    		"started", "finished",
    		"timestart", "timefinish"};

    
  /**
   * Used by getScoreId, which reads only index 0, the row id.
   */
  private String[] scoreColumnsUpdate = { "_id",
  		"status",
  		"time",
  		"score"};
  
  String sortBy = "time ASC";

    /**
     * Index order read by setResultDetails: 1 score, 2 rank, 4 status, 5 deduct.
     */
    private String scoreColumns = "scores._id, "
    		+ "scores.score, "
  			+ "scores.rank, "
  			+ "scores.time, "
  			+ "scores.status, "
  			+ "scores.deduct, "
  			+ "scores.cid, "
  			+ "scores.sid";
    
    /**
     * Index order shared by most queries below: 0 score row id, 1 time, 2 rank, 3 score, 4 status,
     * 5 competitor name, 6 competitor cid, 7 category name, 8 deduct, 9 scores.cid (the
     * competitor's _id).
     */
    private String scoreColumnsStatus = "scores._id, "
    		+ "scores.time, "
    		+ "scores.rank, "
    		+ "scores.score, "
    		+ "scores.status, "
    		+ "competitors.name, "
    		+ "competitors.cid, "
    		+ "categories.name, "
    		+ "scores.deduct, "
    		+ "scores.cid";

    /**
     * Appended as column 10 in the by-division query, after the ten status columns.
     */
    private String scoreColumnsDivision = "divisions.name";
    
    /**
     * The LEFT JOINs give one row for each division a competitor belongs to, and a row with NULL
     * division fields when it has none.
     */
    private String joinDivisions = " LEFT JOIN competitors_divisions ON "
    				+ "competitors._id=competitors_divisions.cid" + 
    				" LEFT JOIN divisions ON " + "competitors_divisions.divid" + "=" + "divisions._id";

/**
 * Rows of one series and one category name by ascending time; getHasCategoryRaced only counts them
 * and reads their status.
 */
private String queryCategoryTime = "SELECT " + scoreColumnsStatus + 
    		" FROM scores" +
    		" INNER JOIN competitors" + 
    			" ON scores.cid=competitors._id" +
    		" INNER JOIN categories" + 
    			" ON categories._id=competitors.catid" +
    			" WHERE scores.sid=?" +
    					" AND categories.name=?" +
    					" AND competitors.isactive=1" +
    					" ORDER BY scores.time ASC";
 
	/**
	 * Time of the active competitor holding a given rank in a series and category; getTimeForRank
	 * reads only the first row if several share that rank.
	 */
	private String queryGetTimeForRank = "SELECT scores.time" + 
			" FROM scores" +
    		" INNER JOIN competitors" + 
    			" ON scores.cid=competitors._id" +
    		" INNER JOIN categories" + 
    			" ON categories._id=competitors.catid" +
    			" WHERE scores.sid=?" +
    				" AND categories.name=?" +
    				" AND scores.rank=?" +
    				" AND competitors.isactive=1";

	 /**
	  * Lowest points first within each category, the order setRank walks to hand out ranks and
	  * find ties.
	  */
	 private String queryRank = "SELECT " + scoreColumnsStatus + 
	 		" FROM scores" +
			" INNER JOIN competitors" + 
	 			" ON scores.cid=competitors._id" +
	 		" INNER JOIN categories" + 
	 			" ON categories._id=competitors.catid" +
	 			" WHERE scores.sid=?" +
	 					" AND competitors.isactive=1" +
	 					" ORDER BY categories.name ASC, " +
	 					"scores.score ASC";

	 /**
	  * Every race series except the two totals; ordering on category, competitor cid, then series
	  * id keeps each competitor's rows together for getPositionsByCompetitor.
	  */
	 private String queryRankExport = "SELECT " + scoreColumnsStatus + 
		 		" FROM scores" +
				" INNER JOIN competitors" + 
		 			" ON scores.cid=competitors._id" +
		 		" INNER JOIN categories" + 
		 			" ON categories._id=competitors.catid" +
		 			" WHERE scores.sid NOT IN (?,?)" +
		 					" AND competitors.isactive=1" +
		 					" ORDER BY categories.name ASC, " +
		 					"competitors.cid ASC, " +
		 					"scores.sid ASC";
	 
	/**
	 * Same columns as queryRank but ordered by points alone, so setRank ranks all categories
	 * together for the overall series.
	 */
	private String queryRankOverall = "SELECT " + scoreColumnsStatus + 
	 		" FROM scores" +
			" INNER JOIN competitors" + 
	 			" ON scores.cid=competitors._id" +
	 		" INNER JOIN categories" + 
	 			" ON categories._id=competitors.catid" +
	 			" WHERE scores.sid=?" +
	 					" AND competitors.isactive=1" +
	 					" ORDER BY scores.score ASC";
	 
	 /**
	  * Race scores of one competitor's _id in series order, leaving out the two total series and
	  * zero scores; setResultDetails reads columns by the scoreColumns order.
	  */
	 private String queryResultDetails = "SELECT " + scoreColumns + 
	 		" FROM scores" +
	 		" WHERE scores.cid=?" +
	 		" AND scores.sid NOT IN (?,?)" +
	 		" AND scores.score != 0 " +
	 		" ORDER BY scores.sid ASC";
	 
	 /**
	  * Active competitors with no score row at all in the given series, with their category name
	  * for the DNF score lookup in sanitize.
	  */
	 private String querySanitize = "SELECT competitors._id, " +
			 "categories.name" +
	 			" FROM competitors" +
	 			" INNER JOIN categories" + 
		 			" ON categories._id=competitors.catid" +
	 			" WHERE competitors.isactive=1 AND competitors._id" + 
	 						" NOT IN (" +
	 			 			" SELECT scores.cid" +
	 			 			" FROM scores" +
	 			 			" WHERE competitors._id=scores.cid" +
	 			 			" AND scores.sid=?" +
							")";
	 
	 /**
	  * Rows with status RDG are left out, so setSerieScoreByTimeCategory neither rewrites their
	  * score and rank nor gives them a place.
	  */
	 private String queryScoreCalculate = "SELECT " + scoreColumnsStatus + 
				" FROM scores" +
				" INNER JOIN competitors" + 
				 	" ON scores.cid=competitors._id" +
				 " INNER JOIN categories" + 
			 		" ON categories._id=competitors.catid" +
				 	" WHERE scores.sid=?" +
				 			" AND scores.status != \"RDG\"" +
			 			 	" AND competitors.isactive=1" +
				 			" ORDER BY categories.name ASC, " +
				 							"scores.time ASC";
	 
	 /**
	  * Ordered by category, then points ascending, for setSerieRankByScoreCategory to turn points
	  * into places.
	  */
	 private String queryRankCalculate = "SELECT " + scoreColumnsStatus +
			 " FROM scores" + 
			 " INNER JOIN competitors" + 
				 " ON scores.cid=competitors._id" +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
					" WHERE scores.sid=?" +
							" AND competitors.isactive=1" +
							" ORDER BY categories.name ASC, " +
						 					"scores.score ASC";
	 
	 /**
	  * Total-series rows of one category id with a nonzero total, in stored rank order; arguments
	  * are the series id, then the category id.
	  */
	 private String queryResultStatus4Category = "SELECT " + scoreColumnsStatus +
			 " FROM scores" + 
			 " INNER JOIN competitors" + 
				 " ON scores.cid=competitors._id" +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
					" WHERE scores.sid=?" +
							" AND scores.score != 0 " +
							" AND competitors.catid=?" +
							" AND competitors.isactive=1" +
							" ORDER BY scores.rank ASC";
	 
	 /**
	  * As queryResultStatus4Category but restricted to one division id, given as the third
	  * argument.
	  */
	 private String queryResultStatus4CategoryDivision = "SELECT " + scoreColumnsStatus +
			 " FROM scores" + 
			 " INNER JOIN competitors" + 
				 " ON scores.cid=competitors._id" +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
				joinDivisions +
						" WHERE scores.sid=?" +
							" AND scores.score != 0 " +
							" AND competitors.catid=?" +
							" AND competitors.isactive=1" +
							" AND divisions._id=?" +
							" ORDER BY scores.rank ASC";
	 
	 /**
	  * Leaves out rank 0 and score 0 rows, so unranked or empty entries never reach the
	  * per-category listings.
	  */
	 private String queryScoreStatus = "SELECT " + scoreColumnsStatus +
			" FROM scores" + 
			" INNER JOIN competitors" + 
				" ON scores.cid=competitors._id" +
			" INNER JOIN categories" + 
				" ON categories._id=competitors.catid" +
					" WHERE scores.sid=?" +
						" AND scores.rank >0" +
						" AND scores.score!=0" +
						" AND competitors.isactive=1" +
						" ORDER BY categories.name ASC, " +
								"scores.rank ASC";
	 
	 /**
	  * Argument order differs from the others: category id first, then series id; competitors
	  * without a division are dropped by the IS NOT NULL test.
	  */
	 private String queryScoreStatusByDivision  = "SELECT " + scoreColumnsStatus + ", " + 
			 								scoreColumnsDivision + 
				" FROM scores" + 
				" INNER JOIN competitors" + 
					" ON scores.cid=competitors._id" +
					joinDivisions +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
					" WHERE competitors.catid=?" +
								" AND competitors.isactive=1" +
								" AND scores.sid=?" +
								" AND scores.score != 0 " +
								" AND divisions.name IS NOT NULL " + 
							" ORDER BY divisions._id ASC," +
										"scores.rank ASC";
	 
	 /**
	  * No rank or score filter, unlike queryScoreStatus, so the overall listing includes rank 0
	  * rows.
	  */
	 private String queryScoreStatusOverall = "SELECT " + scoreColumnsStatus +
			" FROM scores" + 
			" INNER JOIN competitors" + 
				" ON scores.cid=competitors._id" +
			" INNER JOIN categories" + 
				" ON categories._id=competitors.catid" +
					" WHERE competitors.isactive=1" +
						" AND scores.sid=?" +
						" ORDER BY scores.rank ASC";
	 
	 /**
	  * Adds series.name as column 10 and leaves out both total series; groups are built per series
	  * in series id order.
	  */
	 private String queryCategoryStatus = "SELECT " + scoreColumnsStatus + ", " + 
			  	"series.name" + 
				" FROM scores" + 
				" INNER JOIN competitors" + 
					" ON scores.cid=competitors._id" +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
				" INNER JOIN series" + 
					" ON scores.sid=series._id" +
					" WHERE competitors.isactive =1" +
						" AND competitors.catid =?" +
						" AND scores.rank >0" +
						" AND scores.sid NOT IN (?,?)" +
						" ORDER BY series._id ASC," +	
									" scores.rank ASC";
	 
	 /**
	  * Same shape as queryCategoryStatus but for a single series id, used for the total series
	  * after the race series.
	  */
	 private String queryCategoryStatusTotal = "SELECT " + scoreColumnsStatus + ", " + 
	 			"series.name" +
				" FROM scores" + 
				" INNER JOIN competitors" + 
					" ON scores.cid=competitors._id" +
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
				" INNER JOIN series" + 
					" ON scores.sid=series._id" +
					" WHERE competitors.isactive=1" +
						" AND competitors.catid=?" +
						" AND scores.rank >0" +
						" AND scores.sid =?" +
						" ORDER BY series._id ASC," +	
									" scores.rank ASC";

	 /**
	  * Names of series in which the category has a nonzero score; this one does not filter on
	  * active competitors.
	  */
	 private String querySerieNames = "SELECT DISTINCT series.name" + 
			" FROM scores" + 
			" INNER JOIN competitors" + 
				" ON scores.cid=competitors._id" +
			" INNER JOIN categories" + 
				" ON categories._id=competitors.catid" +
			" INNER JOIN series" + 
				" ON scores.sid=series._id" +
				" WHERE competitors.catid=?" +
						" AND scores.score != 0 " +
						" ORDER BY series._id ASC";
	 
	 /**
	  * Highest points first, so the first rows read in setSerieScoreTotal are the worst results,
	  * the ones considered for deduction.
	  */
	 private String queryScoreTotal = "SELECT " +
	 		"scores._id, " + 
			"scores.score, " +
			"scores.status" +
		" FROM scores" + 
		" WHERE scores.cid=?" +
			" AND scores.sid NOT IN (?,?)" +
			" AND scores.score != 0 " +
			" AND scores.rank != 0 " +
			" ORDER BY scores.score DESC";

	 /**
	  * Tie rule one input: a competitor's non-deducted race scores, best first, compared position
	  * by position in isTieScoreWinnerByRule.
	  */
	 private String queryScoreTieRuleOne = "SELECT " +
		 		"scores.score" +
			" FROM scores" + 
			" WHERE scores.cid=?" +
				" AND scores.sid NOT IN (?,?)" +
				" AND scores.score != 0 " +
				" AND scores.deduct=0" +
				" ORDER BY scores.score ASC";

	 /**
	  * Tie rule two input: all nonzero race scores, latest series first, including deducted ones.
	  */
	 private String queryScoreTieRuleTwo = "SELECT " +
		 		"scores.score" +
			" FROM scores" + 
			" WHERE scores.cid=?" +
				" AND scores.sid NOT IN (?,?)" +
				" AND scores.score != 0 " +
				" ORDER BY scores.sid DESC";

	 /**
	  * Distinct category names that have at least one active competitor, alphabetical.
	  */
	 private String queryCategoriesActive = "SELECT DISTINCT categories.name" + 
				" FROM competitors" + 
				" INNER JOIN categories" + 
					" ON categories._id=competitors.catid" +
							" WHERE competitors.isactive=1" +
							" ORDER BY categories.name ASC";
	 
    /**
     * Sets up a new Score Data Source object or re-use old
     */
    
    private ScoreDataSource() {
		// Runs once, from the holder class on the first getInstance call; appContext must already
		// be set because the helper and the total series names both come from it.
		if (dbHelper == null)
			this.dbHelper = new SQLiteHelper(appContext);
		if (database == null)
			this.database = dbHelper.getWritableDatabase();
		
		// Creating the total series here goes through createSerie, which for existing rows resets
		// their start and finish times to 0 and raises the recalculation flag each time the
		// instance is built.
		doSerieByCategoryTotal(); 									// Create the Serie/Category Totals
		doSerieOverallTotal(); 										// Create Serie Overall Total
	}
    
	private void doSerieByCategoryTotal() {
    	// The name comes from a string resource; getSerieNames filters rows by the same resource
    	// strings, so both must use one label.
    	String totalString = appContext.getString(R.string.label_serietotal);
    	serieTotalId = createSerie(totalString, true, true);
    }

	private void doSerieOverallTotal() {
    	String allString = appContext.getString(R.string.label_overall);

    	serieAllId = createSerie(allString, true, true);
	}
	
	private int evaluateTieScoreWinner (String testWinner, String testLooser) {
	/*
	 * 		Compares the race scores of two competitors with equal total score.
	 * 		Returns the result of tie rule one plus 12 (11, 13 or 31),
	 * 		or, if rule one leaves the tie, the result of tie rule two plus 22 (21, 22, 23 or 41).
	 */	
		String queryA = queryScoreTieRuleOne;
		String queryB = queryScoreTieRuleTwo;
		// Rule one compares the ascending non-deducted scores: [1,2,4] against [1,3,3] first
		// differs at the second entry, 2 < 3, giving -1 and so 11.
		int doReturn = isTieScoreWinnerByRule (testWinner, testLooser, queryA);
		
		if (doReturn==0) {
			// Rule two only runs when rule one found no difference; equal lists give 0 + 22 = 22,
			// too few or unequal counts give 19 + 22 = 41.
			doReturn = isTieScoreWinnerByRule (testWinner, testLooser, queryB) + 22;
		} else {
			doReturn = doReturn + 12;
		} 
			
		return doReturn;
	}

	/**
	 * Feeds each race result of the competitor into theResult through setResult, in series order;
	 * theResult.getId() must hold the competitor's _id, because the query matches it against
	 * scores.cid.
	 */
	private void setResultDetails	(CompetitorResult theResult, int seriesID, int totalsID) {
			// Set details
		String queryToUse = queryResultDetails;
		String[] args = {""+theResult.getId(), ""+seriesID, ""+totalsID};
		try {
			Cursor cursor = database.rawQuery(queryToUse, args);
			// isLast() followed by moveToNext() walks the rows from the first to the last, the
			// same loop shape used throughout this class.
			while (!cursor.isLast()) {
				cursor.moveToNext();
				theResult.setResult(cursor.getString(4),cursor.getFloat(1),cursor.getInt(2), (cursor.getInt(5) > 0));
			}
			Log.d(ScoreDataSource.class.getSimpleName(), "Result details for " + theResult.getCid() + " are " + theResult.getScore().toString());
			cursor.close();
		} 
		catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
			e.printStackTrace();
		}
	}
 	
	/**
	 * Decides whether a category's results in a series come from racing: false for no rows, true
	 * for a single row, and with two or more rows true only if some status has doMaxScore() false.
	 */
	private boolean getHasCategoryRaced(String sid, String cat) {
		boolean doReturn = false;
    	String[] args = {sid, cat};
    	try {
    		Cursor cursor = database.rawQuery(queryCategoryTime, args);
    		Log.d(ScoreDataSource.class.getSimpleName(), "Category " + cat + " has " + cursor.getCount() + " racers (sid " + sid + ")");
    		if (cursor.getCount() > 0) {
    			// A lone entrant counts as having raced whatever its status.
    			if (cursor.getCount() == 1) {
    				doReturn = true;
    			}
    			else {
    				while (!cursor.isLast()) {
    					cursor.moveToNext();
    	        	 	ScoreStatus status4test = ScoreStatus.valueOf(cursor.getString(4)); 
    	        	 	if (status4test.doMaxScore()) continue;
    	        	 	doReturn = true;
    	        	 	break;
    	        	 }
    			}
    		}		
			cursor.close();
    	}
    	catch (SQLException e) {
    		Log.e(ScoreDataSource.class.getSimpleName(), e.getMessage());
    		// On a query error the category is treated as raced so its rows still get places.
    		doReturn = true; 
    	}
		return doReturn;
	}
	
	/**
	 * Row id of the score for one series and competitor, or 0 when there is none; createScore uses
	 * 0 to choose insert over update.
	 */
	protected long getScoreId(String sid, String cid) {
		long scoreId = 0;

		String[] args = {sid, cid};
		Cursor cursor = database.query("scores", scoreColumnsUpdate, 
				"sid=? AND cid=?", args, 
				null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				scoreId = cursor.getLong(0);
			}
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
		cursor.close();
		return scoreId;
	}

	/**
	 * Collects one competitor's scores from a tie-rule query as ints, so fractional points are cut
	 * off before comparison; the two total series are always excluded.
	 */
	private ArrayList<Integer> getTieScores(String cid, String queryTie) {
		ArrayList<Integer> scores = new ArrayList<Integer>();
		String queryToUse = queryTie;
		String[] args = {cid, serieTotalId+"", serieAllId+""};

		try {
			Cursor cursor = database.rawQuery(queryToUse, args);
			while (!cursor.isLast()) {
				cursor.moveToNext();
				scores.add(cursor.getInt(0));
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(ScoreDataSource.class.getSimpleName(), 	e.getMessage());
		}
		return scores;
	}
    
	/**
	 * Time of the competitor at a rank, or 0 when no row has it; callers treat 0 as missing and
	 * fall back to a 2000 ms gap.
	 */
	private long getTimeForRank(String sid, String cat, int rank) {
		long doReturn = 0;
		
		// Rank 0 stands for the slot before first place, so it is answered without a query.
		if (rank == 0) return doReturn;
		String[] args = {sid, cat, rank+""};
		Cursor cursor = database.rawQuery(queryGetTimeForRank, args);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				doReturn = cursor.getLong(0);
			}
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
		cursor.close();
		return doReturn;
	}

	/**
	 * Returns -1 when testA has the lower score at the first differing position, 1 when higher, 0
	 * when the lists match and 19 when they cannot be compared.
	 */
	private int isTieScoreWinnerByRule (String testA, String testB, String queryRule) {
		ArrayList<Integer> tieA = getTieScores(testA, queryRule);
		ArrayList<Integer> tieB = getTieScores(testB, queryRule);
		Log.d(ScoreDataSource.class.getSimpleName(), "A (test " + testA + " as winner) scores " + tieA.toString());
		Log.d(ScoreDataSource.class.getSimpleName(), "B (test " + testB + " as looser) scores " + tieB.toString());
		// Lists of one score or fewer, or of different lengths, are not compared; for example 3
		// scores against 2 gives 19.
		if ((tieA.size()>1) && (tieA.size() == tieB.size())) {
			for (int i=0;i<tieA.size();i++) {
				if (tieA.get(i).intValue() == tieB.get(i).intValue())
					continue;
				if (tieA.get(i) < tieB.get(i))
					return -1;										// A has the lower score
				if (tieA.get(i) > tieB.get(i))
					return 1;
			}
			return 0;
		}
		return 19;														// Scores cannot be compared
	}

	/**
	 * Clears deduct on every scores row in every series, so setSerieScoreTotal relies on marking
	 * the deducted rows again right after.
	 */
	private void resetScoreDeduction() {
		try {
			ContentValues data;
			data = new ContentValues();
			data.put("deduct",false);						// No deductions initially
			database.update("scores", data, null, null);
		} catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
	}

	/**
	 * Ranks a total series: within each category (or across all for the overall id) lower points
	 * take the better rank, and equal points are ordered with the two tie rules; the deciding
	 * rule's name is stored as the row's status.
	 */
	private void setRank (String sid) {
		String rule1 = appContext.getString(R.string.rule1), rule2 = appContext.getString(R.string.rule2);
		// Start value for the category comparison, so the first row counts as a new category
		// unless a category carries this exact name.
		String lastCategory = "xyz12345678!#\u00a4%&";
		String testQuery = queryRank;
		int incrementalRank = 0;
		float lastScore = 0F;
		String currentID = null, currentCID = null;
		ArrayList<String> tiedIDs = new ArrayList<String>(), tiedCIDs = new ArrayList<String>();	// The run of equal scores, in rank order

		// The overall series uses a query with no category ordering, matching the skipped category
		// reset below.
		if (sid.equalsIgnoreCase(serieAllId + "")) testQuery = queryRankOverall;
		String[] args = {sid};
		try {
			Cursor cursor = database.rawQuery(testQuery, args);
			while (cursor.moveToNext()) {
				// Rank and last score restart at each category, so every category's ranks begin at
				// 1.
				if ((!sid.equalsIgnoreCase(serieAllId + "")) && (!lastCategory.equalsIgnoreCase(cursor.getString(7)))) {			// Not overall and new category
					lastCategory = cursor.getString(7);
					lastScore = 0;
					incrementalRank = 0;
					}
				float newScore = cursor.getFloat(3);
				currentID = cursor.getString(0);

				// Rows with 0 points are skipped: they keep their stored rank and do not change
				// lastScore.
				if (newScore > 0F) {												// Was a valid score updated?
				 	currentCID = cursor.getString(9); 
				 	// Different points start a new tie run: with 3, 5, 5 the 3 gets rank 1 and the
				 	// first 5 rank 2, then opens the run the second 5 joins.
				 	if (newScore != lastScore) {									// No tie: next rank
						incrementalRank++;
						updateScoreRank (currentID, newScore, incrementalRank);
						tiedIDs.clear();
						tiedCIDs.clear();
						tiedIDs.add(currentID);
						tiedCIDs.add(currentCID);
						lastScore = newScore;
						continue;
					}
					// On a tie the current competitor is compared with the tied ones from the top,
					// the placed one passed first, so 13, 22 and 23 favour the current competitor.
					// It goes before the first one it beats, else last; the run keeps consecutive
					// ranks and the two compared last get the rule that decided. Codes 31 and 41
					// mean the scores could not be compared: an empty status for the current one.
					incrementalRank++;
					int place = 0, testRule = 0;
					for (; place < tiedCIDs.size(); place++) {
						testRule = evaluateTieScoreWinner (tiedCIDs.get(place), currentCID);
						Log.d(ScoreDataSource.class.getSimpleName(), "Score in a Tie: " + tiedCIDs.get(place) + " and " + currentCID + " has score " + newScore + " Eval:"+testRule);
						// Without a break, place ends at the run's old size, so the newcomer goes
						// last and testRule keeps the code of the final comparison.
						if (testRule == 13 || testRule == 22 || testRule == 23) break;
					}
					// Codes 11 and 13 give rule1, 21 to 23 give rule2, and 31 or 41 give an empty
					// string.
					String rule = testRule < 20 ? rule1 : (testRule < 30 ? rule2 : "");
					tiedIDs.add(place, currentID);
					tiedCIDs.add(place, currentCID);
					// firstRank is the rank of the run's top entry: a run at ranks 4 and 5 gaining
					// a third member has incrementalRank 6, so 6 + 1 - 3 = 4.
					int firstRank = incrementalRank + 1 - tiedIDs.size();
					for (int i = place + 1; i < tiedIDs.size(); i++)		// The ones beaten move down one rank
						updateScoreRank(tiedIDs.get(i), newScore, firstRank + i);
					// Worked case: A holds rank 3 and B ties; rule one gives 11, so B goes last at
					// rank 4, other is A, and both get rule1 as status.
					int other = (place + 1 < tiedIDs.size()) ? place + 1 : place - 1;
					updateScoreRank(currentID, newScore, firstRank + place, rule);
					if (testRule < 30) updateScoreRank(tiedIDs.get(other), newScore, firstRank + other, rule);
				}
			}
	        cursor.close();
		}
		 catch (SQLException e) {
     		Log.e(ScoreDataSource.class.getSimpleName(), 	e.getMessage());
     	}	
	}

	/**
	 * commit() writes synchronously; updateSerieScores reads this key with a default of true, so
	 * recalculation also runs before the flag was ever written.
	 */
	private void setRecalculationFlag(boolean doRecalc) {
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
		preferences.putBoolean("recalculate_results", doRecalc).commit();		
	}
    
	/**
	 * Overwrites time, score, status and rank of one row by _id and keeps its deduct flag;
	 * createScore passes rank 0, so the row stays unranked until the next recalculation.
	 */
	private boolean updateScore(String id, long time, float score, String status, int rank) {
        try {
        	String[] args = {id};			// Row id of the score to update
            ContentValues localValues;
            localValues = new ContentValues();					// Set content to new ones
            localValues.put("time", time);
            localValues.put("rank", rank);
            localValues.put("score", score);
            localValues.put("status", status);
            database.update(	"scores", 
				localValues,
				"_id=?",
				args);
            return true;
        } catch (SQLException e) {
        	Log.e(this.getClass().getName(), 	e.getMessage());
        	return false;
        }
	}

	/**
	 * Sets the deduct flag of one score row; setSerieScoreTotal calls it for each of the first
	 * rows it considers for deduction.
	 */
	private boolean updateScoreDeduct (String id, boolean status) {
        try {
        	String[] args = {id};			// Row id of the score to update
            ContentValues localValues;
            localValues = new ContentValues();					// Set content to new ones
            localValues.put("deduct", status);
            database.update(	"scores", 
				localValues,
				"_id=?",
				args);
            return true;
        } catch (SQLException e) {
        	Log.e(this.getClass().getName(), 	e.getMessage());
        	return false;
        }
	}

	/**
	 * Changes only score and rank, so time and status stay as entered; used by the time, points
	 * and tie passes alike.
	 */
	private boolean updateScoreRank (String id, float score, int rank) {
        try {
        	String[] args = {id};												// Row id of the score to update
            ContentValues localValues;
            localValues = new ContentValues();										// Set content to new ones
            localValues.put("score", score);							// updated score with new rank
            localValues.put("rank", rank);
            database.update(	"scores", 
            				localValues,
            				"_id=?",
            				args);
            return true;
        } catch (SQLException e) {
        	Log.e(this.getClass().getName(), 	e.getMessage());
        	return false;
        }
	}

	/**
	 * Variant used by setRank to replace the row's status with the tie-break rule name or an empty
	 * string.
	 */
	private boolean updateScoreRank (String id, float score, int rank, String status) {
        try {
        	String[] args = {id};					// Row id of the score to update
            ContentValues localValues;
            localValues = new ContentValues();					// Set content to new ones
            localValues.put("score", score);			// updated score with new rank
            localValues.put("rank", rank);
            localValues.put("status", status);
            database.update(	"scores", 
				localValues,
				"_id=?",
				args);
            return true;
        } catch (SQLException e) {
        	Log.e(this.getClass().getName(), 	e.getMessage());
        	return false;
        }
	}

    /**
     * Closes the database connection
     */
  public void close() {
      // Closes through the helper; the database field still refers to the closed handle until
      // open() fetches a new one.
      dbHelper.close();
  }

    /**
     * Creates a score for a race entity
     */
    public boolean createScore(	String sid, 		// Serie ID
    							String cid, 		// Competitor ID
    							long time, 			// Time for race in milliseconds since 1970
    							float score, 		// The score points
    							String status		// Race score status code, use ScoreStatus object
    		) {
    	// Insert or overwrite keyed on series and competitor; setSerieScoreTotal calls it with
    	// time 0 and an empty status for each total row, so repeated recalculation updates those
    	// rows rather than adding new ones.
    	boolean doReturn = true;
    	long scoreID = getScoreId(sid, cid);		// Get the score id if we are updating a previously registered one
    	if (scoreID == 0) {							// Nope, this score does not exist...; else update it
        	try {
            	ContentValues localValues;
            	localValues = new ContentValues();
            	localValues.put("sid", sid);
            	localValues.put("cid", cid);
            	localValues.put("time", time);
            	localValues.put("score", score);
            	localValues.put("status", status);
            	localValues.put("deduct", false);
            	localValues.put("rank", 0);
            	database.insert("scores", null, localValues);
        	} catch (SQLiteConstraintException e) {
    			Log.w(this.getClass().getName(),e.getMessage());
             	doReturn = false;
        	} catch (Exception e2) {
    			Log.e(this.getClass().getName(), 	e2.getMessage());
    			doReturn = false;
    		}
    	} else {	// Else update was requested
    		doReturn = updateScore("" + scoreID, time, score, status, 0);
    	}
    	return doReturn;
    }

    /**
     * Creates a new serie in the SQLite database based on the title/name provided,
     * or updates the existing serie with that name
     * 
     * @param theSerieName		- Name of the serie
     * @param isStarted			- Started flag
     * @param isFinished		- Finished flag
     * @return int Serie ID is returned, 0 on failure
     */
    public int createSerie(	String theSerieName, 
    						boolean isStarted, 
    						boolean isFinished) {
    	// Looks up by name first, so calling this for an existing name updates that row, which
    	// also resets timestart and timefinish to 0.
    	int serieID = getSerieId(theSerieName);
    	try {
    		ContentValues localValues;
    		localValues = new ContentValues();
        	localValues.put("name", theSerieName);		// Name of the serie
        	localValues.put("started", isStarted);		// Series is started flag
        	localValues.put("finished", isFinished);	// Serie is finish flag
        	localValues.put("timestart", 0);			// Race is not started
        	localValues.put("timefinish", 0);			// Race is not finished
        	if (serieID == 0) {
            	database.insert("series", null, localValues);
            	// Re-reading by name gives the new row's id; it stays 0 if the insert did not add
            	// a row.
            	serieID = getSerieId(theSerieName);
        	} else {
        		String[] args = {serieID+""};
        		database.update("series", localValues, "_id=?", args);
        	}
    	} catch (SQLiteConstraintException e) {
			Log.w(this.getClass().getName(),"Serie '" + theSerieName + "' is not unique");
    		return 0;
    	} catch (Exception e2) {
			Log.e(this.getClass().getName(), 	e2.getStackTrace().toString());
			return 0;
		}
    	// Any series change raises the flag so the next updateSerieScores recalculates all totals.
    	setRecalculationFlag(true);								// Change in Serie, recalculate results
    	return serieID;
    }
    
    /**
     * Writes only the two time columns of one series row and does not raise the recalculation
     * flag; scoring reads times from the scores table, not from series.
     */
    public void setSerieTimeStamps (String sid, long mStart, long mFinish) {
        ContentValues localValues;
        localValues = new ContentValues();
    	localValues.put("timestart", mStart);			// Race start time
    	localValues.put("timefinish", mFinish);		// Race finish time
		String[] args = {sid+""};
        database.update("series", localValues, "_id=?", args);
    }

    /**
     * Deletes complete table rows from Series
     */
	public void deleteAllSeries () {
	    // Delegates to the helper with the shared handle; unlike deleteSerie it does not raise the
	    // recalculation flag.
	    dbHelper.deleteSerieData (database);
	}
	

	 /**
     * Removes a serie and its scores in the SQLite database based on the id provided
     * 
     * @param theSerieId		- Id of the serie
     * @return boolean Success true or false result
     */
	public boolean deleteSerie (int theSerieId) {
    	boolean doReturn = true;
    	try {
        	// Scores are removed before their series row; the int id is placed into the where
        	// clause directly.
        	database.delete("scores", "sid=" + theSerieId, null);
        	database.delete("series", "_id=" + theSerieId, null);
    	} catch (SQLException e) {
    		Log.e(this.getClass().getName(), e.getMessage());
    		doReturn = false;
    	}
    	
    	setRecalculationFlag(true);								// Change in Serie, recalculate results
    	return doReturn;
	}
	

	/**
	 * Returns an array of competitor category names from active competitors
	 * 
	 * @return String[] An array list with category name strings, or null if none
	 */
	public String[] getCategoryNames () {

    	// Returns null rather than an empty array both for no rows and when nothing could be read
    	// after an error.
    	List<String> catList = new ArrayList<String>();
  	    
    	try {
    		Cursor cursor = database.rawQuery(queryCategoriesActive, null);
    		if (cursor.getCount() == 0) {
    			cursor.close();
    			return null;
    		}
        	while (!cursor.isLast()) {
        	 	cursor.moveToNext();
        	 	catList.add(cursor.getString(0));
        	}
			cursor.close();
    	} catch (SQLException e) {
    		Log.e(this.getClass().getName(), e.getMessage());
    	}	
    	
    	if (catList.isEmpty()) return null;
    	return catList.toArray(new String[catList.size()]);
    }

	/**
	 * DNF points are one more than the number of active competitors' score rows in this series and
	 * category: 7 rows give 8.0. Returns 0 after a query error.
	 */
	public float getDNFScore (String sid, String cat) {
		float doReturn = 0F;											// Temp store for the DNF score
    	String[] args = {sid, cat};
    	try {
    		Cursor cursor = 
    				database.rawQuery(	"SELECT scores.sid" +
												" FROM scores" +
												" INNER JOIN competitors ON " + 
													"scores.cid=competitors._id" +
												" INNER JOIN categories ON " + 
													"categories._id=competitors.catid" +
												" WHERE competitors.isactive=1" +
													" AND scores.sid=?" + 
													" AND categories.name=?", args);
			doReturn = cursor.getCount()+1;
			cursor.close();
    	}
        		 catch (SQLException e) {
        Log.e(this.getClass().getName(), e.getStackTrace().toString());
    	}
		return doReturn;
	}

	/**
	 * Highest points among active rows in the series and category whose status is not DNF, read as
	 * an int.
	 */
	public int getScoreMax(String sid, String cat) {
		int doReturn = 0;
    	String[] args = {sid, cat, ScoreStatus.DNF.name()};
    	try {
    		Cursor cursor = 
    				database.rawQuery(	"SELECT MAX(scores.score)" +
												" FROM scores" +
												" INNER JOIN competitors ON " + 
													"scores.cid=competitors._id" +
												" INNER JOIN categories ON " + 
													"categories._id=competitors.catid" +
												" WHERE competitors.isactive=1" +
													" AND scores.sid=?" +
													" AND categories.name=?" +
													" AND scores.status!=?", args);
    		// An aggregate query returns one row even when nothing matches, so this branch runs
    		// and the value read is that of the NULL result.
    		if (cursor.getCount() > 0) {
        		cursor.moveToNext();
        		doReturn = cursor.getInt(0);
    		}
			cursor.close();
    	}
        		 catch (SQLException e) {
        Log.e(this.getClass().getName(), e.getStackTrace().toString());
    	}
		return doReturn;
	}
	

	/**
	 * Time to give a DNF entry: the time of an existing DNF row in the category, else 2000 ms
	 * after the slowest time there.
	 */
	public long getDNFTime (String sid, String cat) {
		long doReturn = 0;												// Temp store for the DNF 
    	String[] args = {sid, cat, ScoreStatus.DNF.toString()};
    	String[] dnfArgs = {sid,cat};
    	try {
    		Cursor cursor = 
    				database.rawQuery(	"SELECT scores.time" +
												" FROM scores" +
												" INNER JOIN competitors ON " + 
													"scores.cid=competitors._id" +
												" INNER JOIN categories ON " + 
													"categories._id=competitors.catid" +
												" WHERE competitors.isactive=1" +
													" AND scores.sid=?" + 
													" AND categories.name=?" + 
													" AND scores.status=?", args);

	        if (cursor.getCount() > 0) {
	    		cursor.moveToFirst();
	    		doReturn = cursor.getLong(0);
	        }
			cursor.close();
			// Also taken when the DNF row found has time 0, since 0 is treated as no time.
			if (doReturn == 0) {	
				cursor = database.rawQuery(	"SELECT MAX(scores.time)" +
												" FROM scores" +
												" INNER JOIN competitors ON " + 
													"scores.cid=competitors._id" +
												" INNER JOIN categories ON " + 
													"categories._id=competitors.catid" +
												" WHERE competitors.isactive=1" +
													" AND scores.sid=?" + 
													" AND categories.name=?", dnfArgs);
		        if (cursor.getCount() > 0) {
		    		cursor.moveToFirst();
		    		// With no DNF row and a slowest time of 95000, the DNF time becomes 97000.
		    		doReturn = cursor.getLong(0) + 2000L;
		        }
				cursor.close();
				}
    	}
        		 catch (SQLException e) {
        Log.e(ScoreDataSource.class.getSimpleName(),e.toString());
    	}
		return doReturn;
	}

    /**
     * Singleton Pattern
     */
    private static class ScoreDataSourceSingletonHolder { 
        /**
         * The holder class is initialised on first access only, so the constructor runs once, with
         * the context stored by the first getInstance call.
         */
        public static final ScoreDataSource INSTANCE = new ScoreDataSource();
    }

    /**
     * Retrieve a singleton to the data source
     * @param theContext current activity
     * @return ScoreDataSource instance
     */
    public static ScoreDataSource getInstance(Context theContext) {
    	// Stored before the holder is touched, so the constructor can read resources from it.
    	ScoreDataSource.appContext = theContext;
        return ScoreDataSourceSingletonHolder.INSTANCE;
    }

    /**
     * Get the serie id for the serie name
     * 
     * @param serieName		- name to match
     * @return int Serie id for this name, 0 if not found
     */
    public int getSerieId(String serieName) {
		int rowId = 0;

        // A null name returns 0 without a query, the same value as a missing series.
        if (serieName==null) return rowId;
        String[] args = {serieName};
		try {
			Cursor cursor = database.query("series", serieColumns, "name=?", args, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				rowId = cursor.getInt(0);
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
			return 0;
		}
        return rowId;
    }

    public String getSerieName (String theSerieId) {
    	String retVal = "";

    	// A null id returns an empty string, as does an id with no row.
    	if (theSerieId==null) return retVal;
        String[] args = {theSerieId};

		try {
			Cursor cursor = database.query("series", serieColumns, "_id=?", args, null, null, null); 
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(1);
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
    	
        return retVal;
    }

    /**
     * Get all serie titles into a String[] array
     * 
     * @param doSetTotal		- flag used for getting a serie total record for all races to the series
     * @param doSetOverall	- flag used for getting an overall serie total for all categories
     * @return String[] with series names, where 'Serie Total' and 'Overall' is always first, if requested
     */
    public String[] getSerieNames(boolean doSetTotal, boolean doSetOverall) {
    	List<String> serieList = new ArrayList<String>();
        String selection = null;
        String[] args = {};
        String[] cols = serieColumns;
        
    	// The two labels are compared ignoring case, so rows named like either total are never
    	// listed as race series.
    	String testName = "", overAll = appContext.getString(R.string.label_overall), serial = appContext.getString(R.string.label_serietotal);
    	
    	try {
    		Cursor cursor = database.query("series", cols, selection, args, null, null, null);
    		if (cursor.getCount() == 0) {
    			cursor.close();
    			return null;
    		}
    		// Requested labels come first, then the real series in reverse of the cursor's row
    		// order.
    		if (doSetTotal) serieList.add(serial);
    		if (doSetOverall) serieList.add(overAll);
    		cursor.moveToLast();
    		do {
        	 	testName = cursor.getString(1);
        	 	// continue inside a do-while still evaluates moveToPrevious, so skipping a total
        	 	// row does not end the walk.
        	 	if ((overAll.equalsIgnoreCase(testName)) || (serial.equalsIgnoreCase(testName))) continue;	 	
        	 	serieList.add(testName);
        	} while (cursor.moveToPrevious());
			cursor.close();
    	} catch (SQLException e) {
    		Log.e(this.getClass().getName(), e.getMessage());
    	}	

    	if (serieList.isEmpty()) return null;
    	return serieList.toArray(new String[serieList.size()]);
    }

    /**
     * Get the titles of the series in which a category has scores
     * 
     * @param theCategoryId	- the category id
     * @param doSetTotal		- flag used for adding the serie total title
     * @param doSetOverall	- flag used for adding the overall title
     * @return String[] with series names, where 'Serie Total' and 'Overall' are last, if requested
     */
    public String[] getSerieNames(int theCategoryId, boolean doSetTotal, boolean doSetOverall) {
    	// Unlike the other overload, requested labels are added after the series found, and null
    	// comes back when the category has no nonzero score.
    	List<String> serieList = new ArrayList<String>();
        String[] args = {theCategoryId+""};
    	String testName = "", overAll = appContext.getString(R.string.label_overall), serial = appContext.getString(R.string.label_serietotal);
    	String testQuery = querySerieNames;

    	try {
    		Cursor cursor = database.rawQuery(testQuery, args);
    		if (cursor.getCount() == 0) {
    			cursor.close();
    			return null;
    		}
    		while (!cursor.isLast()) {
    			cursor.moveToNext();
        	 	testName = cursor.getString(0);
        	 	if ((overAll.equalsIgnoreCase(testName)) || (serial.equalsIgnoreCase(testName))) continue;
        	 	serieList.add(testName);
    		}
			cursor.close();
    		if (doSetTotal) serieList.add(serial);
    		if (doSetOverall) serieList.add(overAll);
    	} catch (SQLException e) {
    		Log.e(this.getClass().getName(), e.getMessage());
    	}	

    	if (serieList.isEmpty()) return null;
    	return serieList.toArray(new String[serieList.size()]);
    }

    public long getSerieStartTime(int theSerieId) {
        String[] args = {theSerieId+""};
        long retVal = 0L;
		try {
			Cursor cursor = database.query("series", serieColumns, "_id=?", args, null, null, null); 
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Index 4 of serieColumns is timestart; 0 when the id has no row.
				retVal = cursor.getLong(4);
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
        return retVal;
    }

    public long getSerieFinishTime(int theSerieId) {
        String[] args = {theSerieId+""};
        long retVal = 0L;
		try {
			Cursor cursor = database.query("series", serieColumns, "_id=?", args, null, null, null); 
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Index 5 of serieColumns is timefinish; 0 when the id has no row.
				retVal = cursor.getLong(5);
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getMessage());
		}
        return retVal;
    }

    /**
     * Sets the context and returns the singleton instance
     */
	protected Object readResolve(Context theContext) {
		ScoreDataSource.appContext = theContext;
	    return getInstance(theContext);
	}
    
	/**
	 * Opens the database connection
	 * 
	 * @throws SQLException if the database cannot be opened
	 */
	public void open() throws SQLException {
	    // Fetches the writable handle again from the helper, for example after close().
	    database = dbHelper.getWritableDatabase();
	}

	
	/**
	 * Competitors without a score in the serie get a DNF score,
	 * based on the number of scores in their category for this serie.
	 * 
	 * @param sid	- SerieID to sanitize scores for...
	 */
	public void sanitize(String sid) {					// Called with sid
	    // Gives every active competitor with no row in this series a DNF row; the score is re-read
	    // per competitor, so with 5 rows present two missing competitors get 6.0 then 7.0.
	    String[] args = {sid+""};
	 	try {
		 	Cursor cursor = database.rawQuery(querySanitize, args);
		 	if (cursor.getCount() > 0) {
			 	long TIME_Finished=0;
			 	float testScoreFloat=0F;
			 	
			 	while (!cursor.isLast()){
			 	 	cursor.moveToNext();
			 	 	// Each DNF row gets the current wall-clock time as its time.
			 	 	TIME_Finished = System.currentTimeMillis();
			 	 	testScoreFloat = getDNFScore(sid,cursor.getString(1));
		         	createScore(sid, cursor.getString(0), 
		         			TIME_Finished, 
		         			testScoreFloat, 
		         			ScoreStatus.DNF.name());
		         }
		 	}
		 	cursor.close();
	 	} catch (SQLException e) {
			Log.e(ScoreDataSource.class.getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Moves a competitor to a place by editing its time so the next time pass orders it there; a
	 * status code instead sets that status with the DNF time, and the update touches every row
	 * matching the series and competitor.
	 */
	public void setRankAdjusted (String sid, String cid, String newRank, String category) {
		String[] args = {sid, cid};
		long testTime = 0L;
		int testRank = 0;
		ContentValues localValues;

		localValues = new ContentValues();
		if (ScoreStatusList.contains(newRank)) {
			testTime = getDNFTime(sid,category);
			localValues.put("time", testTime);
			localValues.put("status", newRank);
			Log.d(ScoreDataSource.class.getSimpleName(),newRank + " time: " + testTime);
		} else {
			// For newRank "3", testRank is 2, so the new time falls between the holders of ranks 2
			// and 3.
			testRank = Integer.parseInt(newRank) -1;							// Select previous score, thus the -1
			Log.d(ScoreDataSource.class.getSimpleName(),"Requested new rank for " + cid + " is: " + newRank + " (sid: " + sid + " cat: " + category + ")");
	
			long timeBefore = getTimeForRank(sid,category,testRank);
			long timeAfter = getTimeForRank(sid,category,testRank+1);

			Log.d(ScoreDataSource.class.getSimpleName(), "Time before: " + timeBefore + " time after: " + timeAfter);
			// Returns before writing and without raising the flag when neither neighbouring rank
			// has a time.
			if ((timeBefore==0) && (timeAfter==0)) {
				Log.e(ScoreDataSource.class.getSimpleName(), 
						"Function setRankAdjusted: Both timeBefore and TimeAfter are zero. New rank (time/position) cannot be set.");
				return;
			} 
			// With ranks 2 and 3 at 100000 and 120000 the result is 110000; for newRank "1" only
			// rank 1's time, say 90000, exists, so 88000 to 90000 gives 89000.
			if (timeBefore==0) timeBefore = (timeAfter - 2000);
			if (timeAfter==0) timeAfter = (timeBefore + 2000);
			testTime = timeBefore + (long)((timeAfter - timeBefore)/2);
			Log.d(ScoreDataSource.class.getSimpleName(),"Time this: " + testTime);
			localValues = new ContentValues();
			localValues.put("time", testTime);
			localValues.put("status", ScoreStatus.OK.name());
		}
		
        try {
			database.update("scores", localValues, "sid=? AND cid=?", args);
			setRecalculationFlag(true);
		} catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getStackTrace().toString());
        } 
	}

	/**
	 * Like setRankAdjusted but keeps the competitor's own time unless doAdjust is true; any status
	 * whose doMaxScore() is true takes the DNF time instead, and unknown status strings become OK.
	 */
	public void setRankStatusAdjusted (String sid, String cid, 
										int currentRank, String newRank, String newStatus,
										String category, boolean doAdjust) {
		String[] args = {sid, cid};
		long testTime = 0L;
		ContentValues localValues;
				
		localValues = new ContentValues();
		ScoreStatus localStatus = ScoreStatus.OK;
		if (ScoreStatusList.contains(newStatus)) 
			localStatus = ScoreStatus.valueOf(newStatus);
		
		if (localStatus.doMaxScore()) {
			testTime = getDNFTime(sid,category);
			localValues.put("time", testTime);
		} else {
			int insertAfterRank = Integer.parseInt(newRank);
			// The current time is read by rank, so currentRank must be the stored rank of this
			// competitor in this series and category.
			testTime = getTimeForRank(sid,category,currentRank);
			if (doAdjust) {		// Adjust times
				long timeBefore = getTimeForRank(sid,category,insertAfterRank-1);
				long timeAfter = getTimeForRank(sid,category,insertAfterRank);
				// Moving down from rank 2 to "3": timeBefore equals the competitor's own time, so
				// the window shifts to ranks 3 and 4 (120000 and 130000), giving 125000, which
				// lands the competitor third once it leaves rank 2.
				if (testTime == timeBefore) {
					timeBefore = timeAfter;
					timeAfter = getTimeForRank(sid,category,insertAfterRank+1);
				}
				Log.d(ScoreDataSource.class.getSimpleName(), "Time before: " + timeBefore + " time after: " + timeAfter);
				if ((timeBefore==0) && (timeAfter==0)) {
					Log.e(ScoreDataSource.class.getSimpleName(), "Function setRankAdjusted: " +
							"Both timeBefore and TimeAfter are zero. New rank (time/position) cannot be set.");
					return;
				} 
				if (timeBefore==0) timeBefore = (timeAfter - 2000);
				if (timeAfter==0) timeAfter = (timeBefore + 2000);
				// Integer division of the gap keeps the midpoint in whole milliseconds.
				testTime = timeBefore + (long)((timeAfter - timeBefore)/2);
			} 
			Log.d(ScoreDataSource.class.getSimpleName(),"Time this: " + testTime);
			localValues.put("time", testTime);
		}

		Log.d(ScoreDataSource.class.getSimpleName(),"Requested new rank for " + cid + " is: " + newRank + " - status " + localStatus.name() + " (sid: " + sid + " cat: " + category + ")");
		localValues.put("status", localStatus.name());

        try {
			database.update("scores", localValues, "sid=? AND cid=?", args);
			setRecalculationFlag(true);
		} catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getStackTrace().toString());
        } 
	}

	/**
	 * Writes points and status directly; category is used only in the log. A later
	 * updateSerieScores rewrites points from times for every row its time pass covers, which
	 * leaves out status RDG.
	 */
	public void setScoreStatusAdjusted (String sid, String cid, 
										float newScore, String newStatus,
										String category) {
		String[] args = {sid, cid};
		ContentValues localValues;
				
		localValues = new ContentValues();
		ScoreStatus localStatus = ScoreStatus.OK;
		if (ScoreStatusList.contains(newStatus)) 
			localStatus = ScoreStatus.valueOf(newStatus);
		
		Log.d(ScoreDataSource.class.getSimpleName(),"Requested new score for " + cid + " is: " + newScore + " - status " + localStatus.name() + " (sid: " + sid + " cat: " + category + ")");
		localValues.put("status", localStatus.name());
		localValues.put("score", newScore);

        try {
			database.update("scores", localValues, "sid=? AND cid=?", args);
			setRecalculationFlag(true);
		} catch (SQLException e) {
			Log.e(this.getClass().getName(), 	e.getStackTrace().toString());
        } 
	}

	/**
	 * Gives places and points from finish times for one series, category by category: each new
	 * distinct time adds one place and one point, equal times share both, and statuses with
	 * doMaxScore() true get the category's DNF points.
	 */
	public void setSerieScoreByTimeCategory(String sid) {
		long testMillis = 0L, lastMillis = 0L;
		float testScore = (float)0;
		String lastCategory = "xyz12345678!#\u00a4%&";
		ScoreStatus lastScoreStatus = ScoreStatus.OK, testScoreStatusObject;
		String[] args = {sid};
		float dnfScore = 0F;
		int currentPlace = 0;
		boolean categoryRaced = true;
		boolean testFirst = true;

	 	try {
	 		Cursor cursor = database.rawQuery(queryScoreCalculate, args);
	 		Log.d(ScoreDataSource.class.getSimpleName(), "Setting scoring for " + cursor.getCount() + " racers");
	 		Log.d(ScoreDataSource.class.getSimpleName(), "SQL: " + queryScoreCalculate);
	 		if (cursor.getCount() > 0) {
				while (!cursor.isLast()){
					cursor.moveToNext();

	   			 	if (!lastCategory.equalsIgnoreCase(cursor.getString(7))) {	 // New category
	   			 		lastCategory = cursor.getString(7);
	   			 		// Checked once per category, together with its DNF points, because the
	   			 		// rows are grouped by category name.
	   			 		categoryRaced = getHasCategoryRaced (sid,lastCategory);
	   			 		Log.d(ScoreDataSource.class.getSimpleName(), "Has category " + lastCategory + " raced: " + categoryRaced);
	   			 		dnfScore = getDNFScore(sid,lastCategory);					// Get correct DNF score for category
	   			 		Log.d(ScoreDataSource.class.getSimpleName(), "DNF for " + lastCategory + " is " + dnfScore);
	   			 		currentPlace = 0;
	   			 		testScore = 0F;
	   			 		lastMillis = 0L;
	   					testFirst = true;
	   			 		}	
					 
					testMillis = cursor.getLong(1);
					testScoreStatusObject = ScoreStatus.valueOf(cursor.getString(4));
					if (categoryRaced) {
						if (!testScoreStatusObject.doMaxScore()) {
   					 		// lastMillis carries over from the previous row of the same category.
   					 		if (lastMillis == testMillis) {		// Same time as previous: same place and score
   					 			if (!lastScoreStatus.isPenalty() && !lastScoreStatus.isRedress() && !testScoreStatusObject.isPenalty()) {
   					 				testScoreStatusObject.isRedress();
   					 			}
   					 		} else {
   					 			currentPlace++;
   					 			testScore += 1F;
   					 		}
   					 		updateScoreRank(cursor.getString(0), testScore, currentPlace);		
						} else {			// Max score statuses share one place
							// The first such row fixes the shared place; after the four finishers
							// above, a DNF takes place 4 and, with 5 rows in the category, 6.0
							// points.
							if (testFirst) {			// Only once per category
								currentPlace++;
								testFirst = false;
							}
							updateScoreRank(cursor.getString(0), dnfScore, currentPlace);
						}
					} else {
						// In a category that did not race, every row gets the DNF points and rank
						// 0, so queries that need rank above 0 leave them out.
						updateScoreRank(cursor.getString(0), dnfScore, 0);
					}

			 	 	lastScoreStatus = testScoreStatusObject;
			 	 	lastMillis = testMillis;
	   	        }
	     	}
			cursor.close();
	    	} catch (SQLException e) {
	 		Log.e(ScoreDataSource.class.getSimpleName(), 	e.getMessage());
		}
	}
	
	/**
	 * Turns points into places per category in ascending order: points 1, 2, 2, 3, 6 become places
	 * 1, 2, 2, 3, 4, since a place is added only when points rise.
	 */
	public void setSerieRankByScoreCategory(String sid) {
		float testScore = (float)0, previousScore = 0F;
		String lastCategory = "xyz12345678!#\u00a4%&";
		String[] args = {sid};
		int currentPlace = 0;
		boolean categoryRaced = true;

	 	try {
	 		Cursor cursor = database.rawQuery(queryRankCalculate, args);
	 		Log.d(ScoreDataSource.class.getSimpleName(), "Setting scoring for " + cursor.getCount() + " racers");
	 		Log.d(ScoreDataSource.class.getSimpleName(), "SQL: " + queryRankCalculate);
	 		if (cursor.getCount() > 0) {
				while (!cursor.isLast()){
					cursor.moveToNext();

	   			 	if (!lastCategory.equalsIgnoreCase(cursor.getString(7))) {	 // New category
	   			 		lastCategory = cursor.getString(7);
	   			 		categoryRaced = getHasCategoryRaced (sid,lastCategory);
	   			 		Log.d(ScoreDataSource.class.getSimpleName(), "Has category " + lastCategory + " raced: " + categoryRaced);
	   			 		float dnfScore = getDNFScore(sid,lastCategory);					// Get correct DNF score for category
	   			 		Log.d(ScoreDataSource.class.getSimpleName(), "DNF for " + lastCategory + " is " + dnfScore);
	   			 		currentPlace = 0;
	   			 		previousScore = 0F;
	   			 		}	
					 
					// valueOf throws on a status code that ScoreStatus does not know, which stops
					// the pass.
					ScoreStatus.valueOf(cursor.getString(4));		// Rejects unknown status codes
					testScore = cursor.getFloat(3);
					if (categoryRaced) {
						if (previousScore < testScore) {		// Add one place on different score
							currentPlace++;
						}	
						// Only rows whose place changed are written back.
						if (currentPlace != cursor.getInt(2))
						updateScoreRank(cursor.getString(0), testScore, currentPlace);	// Update with new rank
					} 

			 	 	previousScore = testScore;
	   	        }
	     	}
			cursor.close();
	    	} catch (SQLException e) {
	 		Log.e(ScoreDataSource.class.getSimpleName(), 	e.getMessage());
		}
	}
	
	/**
	 * Recomputes every active competitor's total over all real races, marks which race scores are
	 * deducted, writes the total into both total series, ranks both and clears the
	 * recalculation flag.
	 */
	public void setSerieScoreTotal() {
		Deductions theDeductions = new Deductions(appContext);
		CompetitorDataSource cds = CompetitorDataSource.getInstance(appContext);
		
		// Both total series are looked up again and created if missing, so the fields are correct
		// before any argument is built from them.
		serieTotalId = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	if (serieTotalId == 0) serieTotalId = createSerie(appContext.getResources().getString(R.string.label_serietotal), true, true);
    	serieAllId = getSerieId(appContext.getResources().getString(R.string.label_overall));
    	if (serieAllId == 0) serieAllId = createSerie(appContext.getResources().getString(R.string.label_overall), true, true);
		resetScoreDeduction();
		
		List<Competitor> clist = cds.getActiveCompetitors();
		// Race results whose status appears in this list are always counted, even when they fall
		// among the rows considered for deduction.
		List<String> isNotDeductible = ScoreStatusList.getNotDeductibleCodes();
		Iterator<Competitor> it = clist.iterator();
		Log.d(ScoreDataSource.class.getSimpleName(), "Serie IDs are " + serieTotalId + " and " + serieAllId + " ");
		while (it.hasNext()) {
			Competitor tempCompetitor = it.next();
			float testScoreFloatTotal = (float)0;

			    		
			String[] args = {""+tempCompetitor.getId(), serieTotalId+"", serieAllId+""};
			try {
				Cursor cursor = database.rawQuery(queryScoreTotal, args);
				int serieCount = cursor.getCount(); 
				// The number of deductions depends only on how many race results the competitor
				// has; getCount covers series with nonzero points and rank.
				int deducted = theDeductions.getDeductions(serieCount);
				if (serieCount > 0) {
					int index = 0;
					while (!cursor.isLast()){
						cursor.moveToNext();
						index++;
						// Race points 6, 3, 2, 1 with one deduction: the 6 is marked deducted and
						// the total is 6; if its status cannot be deducted it counts and the total
						// is 12, and no other result is dropped in its place.
						if (index > deducted) {
							testScoreFloatTotal = testScoreFloatTotal + cursor.getFloat(1);
							continue;
						}
						if (isNotDeductible.contains(cursor.getString(2))) {
							testScoreFloatTotal = testScoreFloatTotal + cursor.getFloat(1);
							updateScoreDeduct(""+cursor.getInt(0), false);
							Log.d(ScoreDataSource.class.getSimpleName(), "Found " + serieCount + " series, " +
									deducted + " deductions for " + tempCompetitor.getCid() +
									", " + serieTotalId + ", " + serieAllId);
							Log.d(ScoreDataSource.class.getSimpleName(), "... this score " + cursor.getInt(1) + " is NOT deductible while its status " + 
									cursor.getString(2));
						} else {
							updateScoreDeduct(""+cursor.getInt(0), true);				// That serie is to be deducted
						}				
					}
				}
				// testScoreFloatTotal now holds the sum of the scores that are not deducted
				// Now set the total score in the {SerieTotal,{SerieAll}}-table for each racer
				createScore("" + serieTotalId, "" + tempCompetitor.getId(), 0, testScoreFloatTotal,"");
				createScore ("" + serieAllId, "" + tempCompetitor.getId(), 0, testScoreFloatTotal,"");
	        	cursor.close();
	     	}
			catch (SQLException e) {
	    		Log.e(ScoreDataSource.class.getSimpleName(), 	e.getMessage());
			}		
		}
		// The serie total is ranked per category, the overall serie across all categories.
		setRank ("" + serieTotalId);
		setRank ("" + serieAllId);
		setRecalculationFlag(false);
	}
	
	/**
	 * Recalculates everything only while the flag is true or unset; setSerieScoreTotal clears it
	 * at the end.
	 */
	public void updateSerieScores () {
		SharedPreferences perfs;
		perfs = PreferenceManager.getDefaultSharedPreferences(appContext);	
		if (perfs.getBoolean("recalculate_results", true)) {
		// Labels are not requested and total rows are filtered out, so only race series are
		// recalculated here.
		String[] theSeries = getSerieNames(false, false);
		String temp = "";
		if (theSeries != null)
			for (int i=0;i<theSeries.length;i++) {
				temp = getSerieId(theSeries[i])+"";
				int testInt = Integer.parseInt(temp);
				// The order matters: DNF rows must exist before the time pass counts rows for DNF
				// points, and the time pass sets the points the rank pass reads.
				if (testInt > 0) {
					sanitize(temp);
					setSerieScoreByTimeCategory(temp);
					setSerieRankByScoreCategory(temp);
				}
			}
		// Runs even when no race series exists, so the total rows and ranks are rebuilt in every
		// case.
		setSerieScoreTotal();
		}
	}
		
    /**
     * Retrieve CompetitorPositions in a SparseArray<CompetitorPositionGroup>.
     * This will place the Competitors in a position order by category.
     *  
     * @param theSerieId		- the SerieId to get positions for
     * @return SparseArray<CompetitorPositionGroup> with CompetitorPositionGroups ordered by category and rank
     */
    public SparseArray<CompetitorPositionGroup> getSeriePositionsByCategory(int theSerieId) {
		// For a race or total series, builds one group per category in category name order; for
		// the overall series, a single group titled with the overall label holds every row.
		getSerieId(appContext.getResources().getString(R.string.label_serietotal));
		int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
		boolean isAll = theSerieId == aid;
		String testQuery = queryScoreStatus;
		if (isAll) testQuery = queryScoreStatusOverall;
		String[] args = {theSerieId+""};
		String lastCategory = "!#"; 
		SparseArray<CompetitorPositionGroup> positions = new SparseArray<CompetitorPositionGroup>();
		CompetitorPositionGroup competitorPositionGroup = null;
		boolean hasData = false;
		int gIndex = 0;

		try {
			Cursor cursor = database.rawQuery(testQuery, args);
			if (cursor.getCount() == 0) { cursor.close(); return positions; }
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorPosition theResult = new CompetitorPosition();
				theResult.setRank(cursor.getInt(2));
				theResult.setPositionScore(cursor.getFloat(3));
				theResult.setStatus(cursor.getString(4));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
 				if (!lastCategory.equalsIgnoreCase(theResult.getCategory())) {
				// A finished category's group is added when the next category starts; the last
				// group is added after the loop.
				if ((!isAll) && (hasData)) {
						positions.append(gIndex, competitorPositionGroup);
						gIndex++;
					}
				
					if (isAll) {
						// Only the first row creates the overall group; later rows see the label
						// as lastCategory and keep adding to that group.
						if ((lastCategory.equals("!#"))) {
							lastCategory = appContext.getResources().getString(R.string.label_overall);
							competitorPositionGroup = new CompetitorPositionGroup(lastCategory);
						}
					} else {
						lastCategory = theResult.getCategory();
						competitorPositionGroup = new CompetitorPositionGroup(lastCategory);
					}
				}			
				competitorPositionGroup.competitorPosition.add(theResult);
				hasData = true;
			}
			if (hasData) {
				positions.append(gIndex, competitorPositionGroup);
				}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
		return positions;
    }

    /**
     * Retrieve CompetitorPositions in a SparseArray<CompetitorPositionGroup>.
     * This will place the Competitors in the group by Competitor result rank.
     *  
     * @return SparseArray<CompetitorPositionGroup> with CompetitorPositionGroups ordered by Competitor id, then rank for each serie
     */
    public SparseArray<CompetitorPositionGroup> getPositionsByCompetitor() {

    	// cid holds the total series id here; it and aid are the two series the export query
    	// excludes.
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
    	String lastCID = "!#"; 
    	String testQuery = queryRankExport;
		String[] args = {cid+"",aid+""};

		SparseArray<CompetitorPositionGroup> positions = new SparseArray<CompetitorPositionGroup>();
		CompetitorPositionGroup competitorPositionGroup = null;
		boolean hasData = false;
		int gIndex = 0;

		try {
			Cursor cursor = database.rawQuery(testQuery, args);
			if (cursor.getCount() == 0) { cursor.close(); return positions; }
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorPosition theResult = new CompetitorPosition();
				theResult.setRank(cursor.getInt(2));
				theResult.setPositionScore(cursor.getFloat(3));
				theResult.setStatus(cursor.getString(4));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
 				// Groups break on the competitor cid in column 6 and are titled with it; rows for
 				// one cid stay together because the query orders by it.
 				if (!lastCID.equalsIgnoreCase(cursor.getString(6))) {
					if (hasData) {
							positions.append(gIndex, competitorPositionGroup);
							gIndex++;
					}
					lastCID = cursor.getString(6);
					competitorPositionGroup = new CompetitorPositionGroup(lastCID);
				}			
				competitorPositionGroup.competitorPosition.add(theResult);
				hasData = true;
			}
			if (hasData) {
				positions.append(gIndex, competitorPositionGroup);
				}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
		return positions;
    }
    
    /**
     * Puts one group per race series first, then the total series group after them, all in one
     * SparseArray.
     */
    public SparseArray<CompetitorPositionGroup> getPositionsCategoryBySerie(int theCategoryId) {

    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
		String[] seriesArgs = {theCategoryId+"",aid+"",cid+""};
		String[] totalArgs = {theCategoryId+"",cid+""};

		SparseArray<CompetitorPositionGroup> positions = new SparseArray<CompetitorPositionGroup>();
		addPositionsBySerie (queryCategoryStatus, seriesArgs, positions);
		addPositionsBySerie (queryCategoryStatusTotal, totalArgs, positions);

		return positions;
    }

	private void addPositionsBySerie(String theSerieQuery,
			String[] seriesArgs,
			SparseArray<CompetitorPositionGroup> positions) {

		int gIndex = 0;		// Group Index in CompetitorPositionGroup
		
    	String lastSerie = "!#";
		// Starting at the current size lets the second call append after the groups added by the
		// first: with 3 groups present, new ones go to 3, 4 and so on.
		if (positions.size()>-1) gIndex = positions.size();

		CompetitorPositionGroup competitorPositionGroup = null;
		boolean hasData = false;

		try {
			Cursor cursor = database.rawQuery(theSerieQuery, seriesArgs);
			if (cursor.getCount() == 0) { cursor.close(); return; }
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorPosition theResult = new CompetitorPosition();
				theResult.setRank(cursor.getInt(2));
				theResult.setPositionScore(cursor.getFloat(3));
				theResult.setStatus(cursor.getString(4));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
 				// Column 10 is the series name, used both to break groups and as their title.
 				if (!lastSerie.equalsIgnoreCase(cursor.getString(10))) {
					if (hasData) {
							positions.append(gIndex, competitorPositionGroup);
							gIndex++;
					}
					lastSerie = cursor.getString(10);
					competitorPositionGroup = new CompetitorPositionGroup(lastSerie);
				}			
				competitorPositionGroup.competitorPosition.add(theResult);
				hasData = true;
			}
			if (hasData) positions.append(gIndex, competitorPositionGroup);
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
	}
    
    /**
     * Builds one result per competitor in the category from the total series, in total rank order;
     * the array's length is the row count.
     */
    public CompetitorResult [] getResultPositionsByCategory(int theCategoryId) {
		
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
    	String testQuery = queryResultStatus4Category;
		String[] args = {cid+"",theCategoryId+""};
		CompetitorResult [] theResults = null;
		
		try {
			Log.d(ScoreDataSource.class.getSimpleName(), "Sid is " + args[0] + " cid is " + args[1]);
			Cursor cursor = database.rawQuery(testQuery, args);
			theResults = new CompetitorResult[cursor.getCount()];
			if (cursor.getCount() == 0) {
				cursor.close();
				return theResults;
			}
			int index = 0;
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorResult theResult = new CompetitorResult (cursor.getInt(2));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				theResult.setId(cursor.getLong(9));
				// Race results are added first through the competitor's _id in column 9; the total
				// follows on the next line.
				setResultDetails(theResult, cid, aid);
				// Adds the total score after the race scores, with its deduct flag from column 8.
				theResult.setResult(cursor.getString(4),cursor.getFloat(3),cursor.getInt(2), (cursor.getInt(8) > 0));
				theResults[index] = theResult;
				index++;
Log.d(ScoreDataSource.class.getSimpleName(),theResult.getCid() + " rank: " + theResult.getRank() + " score:" + cursor.getFloat(3));
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
e.printStackTrace();
		}
		return theResults;
    }
    
    /**
     * Get start and finish results by category
     * 
     * @param theCategoryId			- category id
     * @return CompetitorResult[] Array of ranked competitors by category and rank
     */
    public CompetitorResult[] getStartFinishTimesByCategory(int theCategoryId) {
		
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
    	String testQuery = queryResultStatus4Category;
		String[] args = {cid+"",theCategoryId+""};
		CompetitorResult [] theResults = null;
		
		try {
			Log.d(ScoreDataSource.class.getSimpleName(), "Sid is " + args[0] + " cid is " + args[1]);
			Cursor cursor = database.rawQuery(testQuery, args);
			theResults = new CompetitorResult[cursor.getCount()];
			if (cursor.getCount() == 0) {
				cursor.close();
				return theResults;
			}
			int index = 0;
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorResult theResult = new CompetitorResult (cursor.getInt(2));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				theResult.setId(cursor.getLong(9));
				setResultDetails(theResult, cid, aid);
				theResult.setResult(cursor.getString(4),cursor.getFloat(3),cursor.getInt(2), (cursor.getInt(8) > 0));
				theResults[index] = theResult;
				index++;
Log.d(ScoreDataSource.class.getSimpleName(),theResult.getCid() + " rank: " + theResult.getRank() + " score:" + cursor.getFloat(3));
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
e.printStackTrace();
		}
		return theResults;
    }

    
    /**
     * Same as getResultPositionsByCategory(int) but for competitors in one division; ranks stay
     * the category-wide ranks of the total series.
     */
    public CompetitorResult [] getResultPositionsByCategoryDivision(int theCategoryId, int theDivisionId) {
		
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	String testQuery = queryResultStatus4CategoryDivision;
		String[] args = {cid+"",theCategoryId+"",theDivisionId+""};
		CompetitorResult [] theResults = null;
		
		try {
			Log.d(ScoreDataSource.class.getSimpleName(), "Sid is " + args[0] + " cid is " + args[1] + " did is " + args[2]);
			Log.d(ScoreDataSource.class.getSimpleName(), "q = " + queryResultStatus4CategoryDivision);
			Cursor cursor = database.rawQuery(testQuery, args);
			theResults = new CompetitorResult[cursor.getCount()];
			if (cursor.getCount() == 0) {
				cursor.close();
				return theResults;
			}
			int index = 0;
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorResult theResult = new CompetitorResult (cursor.getInt(2));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				theResult.setId(cursor.getLong(9));
				// Uses the serieAllId field rather than looking the overall id up, so it relies on
				// the constructor or setSerieScoreTotal having set it.
				setResultDetails(theResult, cid, serieAllId);
				theResult.setResult(cursor.getString(4),cursor.getFloat(3),cursor.getInt(2), (cursor.getInt(8) > 0));
				theResults[index] = theResult;
				index++;
Log.d(ScoreDataSource.class.getSimpleName(),theResult.getCid() + " rank: " + theResult.getRank() + " score:" + cursor.getFloat(3));
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
e.printStackTrace();
		}
		return theResults;
    }

    /**
     * Get rank positions by category for the serie total
     * 
     * @param allCompetitorResults	- not used
     * @return CompetitorResult[] Array of ranked competitors by category and rank
     */
    public CompetitorResult[] getResultPositionsByCategory(boolean allCompetitorResults) {
		
    	// Reads the total series for all categories, ordered by category then rank, without
    	// setting a result id before the details are filled.
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
    	String testQuery = queryScoreStatus;
		String[] args = {cid+""};
		CompetitorResult [] theResults = null;
		
		try {
			Log.d(ScoreDataSource.class.getSimpleName(), "Sid is " + args[0]);
			Cursor cursor = database.rawQuery(testQuery, args);
			theResults = new CompetitorResult[cursor.getCount()];
			if (cursor.getCount() == 0) {
				cursor.close();
				return theResults;
			}
			int index = 0;
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorResult theResult = new CompetitorResult (cursor.getInt(2));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				setResultDetails(theResult, cid, aid);
				theResult.setResult(cursor.getString(4),cursor.getFloat(3),cursor.getInt(2), (cursor.getInt(8) > 0));
				theResults[index] = theResult;
				index++;
Log.d(ScoreDataSource.class.getSimpleName(),theResult.getCid() + " rank: " + theResult.getRank() + " score:" + cursor.getFloat(3));
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
		return theResults;
    }

    /**
     * Get rank positions by category By Division
     * 
     * @param theCategoryId			- category id
     * @return SparseArray<CompetitorPositionGroup> with a group per division, ranks counted within the division
     */
    public SparseArray<CompetitorPositionGroup> getResultPositionsByCategoryDivision(int theCategoryId) {

		// Groups are keyed 0, 1, 2 and so on in division id order.
		int gIndex = 0;		// Group Index in CompetitorPositionGroup
		
    	int cid = getSerieId(appContext.getResources().getString(R.string.label_serietotal));
    	String testQuery = queryScoreStatusByDivision;
		String[] args = {theCategoryId+"", cid+""};

		SparseArray<CompetitorPositionGroup> positions = new SparseArray<CompetitorPositionGroup>();
		CompetitorPositionGroup competitorPositionGroup = null;
		boolean hasData = false;
		String lastDivision = "!#"; 

		try {
			Cursor cursor = database.rawQuery(testQuery, args);
			if (cursor.getCount() == 0) { cursor.close(); return positions; }

			int theRank = 0;
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorPosition theResult = new CompetitorPosition();
				theResult.setPositionScore(cursor.getFloat(3));
				theResult.setStatus(cursor.getString(4));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				// A competitor in two divisions appears in both groups, one row per division.
				if (!lastDivision.equalsIgnoreCase(cursor.getString(10))) {
					if (hasData) {
							positions.append(gIndex, competitorPositionGroup);
							gIndex++;
							theRank = 0;
					}
					lastDivision = cursor.getString(10);
					competitorPositionGroup = new CompetitorPositionGroup(lastDivision);
				}			
				// Ranks are recounted within each division: stored category ranks 2, 5 and 7 in
				// one division become 1, 2 and 3.
				theRank++;
				theResult.setRank(theRank);
				competitorPositionGroup.competitorPosition.add(theResult);
				hasData = true;

			}
			if (hasData) positions.append(gIndex, competitorPositionGroup);
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
		return positions;
    }


    /**
     * Get CompetitorPositions for a given serie
     * 
     * @param theSerieId String
     * @return CompetitorPosition[] Array of competitors by rank
     */
	public CompetitorPosition[] getSeriePositionsByCategory(String theSerieId) {
		String testQuery = queryScoreStatus;
		getSerieId(appContext.getResources().getString(R.string.label_serietotal));
		int aid = getSerieId(appContext.getResources().getString(R.string.label_overall));
		// The overall series is recognised by comparing the id string with the looked-up overall
		// id, which selects the query without rank or score filters.
		boolean isOverall = (theSerieId.equalsIgnoreCase(""+aid));
		CompetitorPosition [] theResults = null;
		if (isOverall) testQuery = queryScoreStatusOverall;
		String[] args = {theSerieId};
		int index = 0;
		try {
Log.d(ScoreDataSource.class.getSimpleName(), "Query is " + testQuery + " arg is {" + theSerieId + "}");						
			Cursor cursor = database.rawQuery(testQuery, args);
			theResults = new CompetitorPosition[cursor.getCount()];
Log.d(ScoreDataSource.class.getSimpleName(), "Cursor length:  " + cursor.getCount());			
			if (cursor.getCount() == 0) {
				cursor.close();
				return theResults;
			}
			while (!cursor.isLast()) {
				cursor.moveToNext();
				CompetitorPosition theResult = new CompetitorPosition();
				theResult.setRank(cursor.getInt(2));
				theResult.setPositionScore(cursor.getFloat(3));
				theResult.setStatus(cursor.getString(4));
				theResult.setName(cursor.getString(5));
				theResult.setCid(cursor.getString(6));
				theResult.setCategory(cursor.getString(7));
				theResult.setDeduct(cursor.getInt(8));
				// Column 9 is the competitor's _id, set as the position's id.
				theResult.setId(cursor.getLong(9));
				theResults[index] = theResult;
				index++;
Log.d(ScoreDataSource.class.getSimpleName(),theResult.getCid() + " rank: " + theResult.getRank());
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e(this.getClass().getName(), "SQL exception " + e.getMessage() + " " + e.getCause()+ " " + e.getMessage());
		}
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Exception " + e.getMessage() + " " + e.getCause() + " " + e.getMessage());
		}
		return theResults;
    }
	
}
