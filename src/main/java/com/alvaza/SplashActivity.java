/*
 * Start screen: its buttons and options menu lead to competitor lists, the starting signal, status
 * reports, settings, CSV import and export, sharing and series deletion. Status reports go through
 * calculateScores, which may first run scoredata.updateSerieScores on a background thread behind a
 * progress dialog, then start the chosen report activity. The fields pd, share and shareStatus are
 * shared between UI callbacks and AsyncTask callbacks, and onDestroy dismisses whatever dialog pd
 * still holds. Most actions first check whether any series exist, using a non-null result from
 * getSerieNames(false, false), and otherwise show an information dialog instead of acting.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.io.ShareResult;
import com.alvaza.ui.AdjustAction;
import com.alvaza.ui.MenuAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Start screen with buttons and a menu leading to the main features.
 */
public class SplashActivity extends Activity {	
	
	/**
	 * Single progress dialog shared by calculateScores and shareByUpload; each task's onPreExecute
	 * replaces it, so only the most recently created dialog is referenced here and dismissed in
	 * onDestroy.
	 */
	private ProgressDialog pd;	
	/**
	 * Set to this activity in onCreate; anonymous listeners and AsyncTask callbacks use it to
	 * build dialogs and intents, where a bare "this" would refer to the anonymous object.
	 */
	private Context context;
	/**
	 * Obtained once in onCreate and reused by the button handlers and menu actions below.
	 */
	private ScoreDataSource scoredata;
	/**
	 * Created in onCreate and replaced before each CSV export; onPrepareOptionsMenu dereferences
	 * it, which works because onCreate runs before the menu is prepared.
	 */
	private ShareResult share;

	/**
	 * Written on the worker thread in shareByUpload and read in its onPostExecute; AsyncTask runs
	 * onPostExecute after doInBackground returns, so the value read is the one just written.
	 */
	private int shareStatus;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_main);
        
        // Create context
        context = this;
        // Kept for the life of the activity and used for the series checks, score updates and
        // deletions below.
        scoredata = ScoreDataSource.getInstance(context);

        // Create share
        share = new ShareResult(getResources(), this);        
    }
    
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.splash, menu);
       return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
       // Hides every menu item that needs file access when external storage cannot be written to,
       // so the user never reaches upload, email, export or import in that state.
       if (!share.isExternalStorageWritable()) {
           disableMenuItem(menu.findItem(R.id.action_upload));
           disableMenuItem(menu.findItem(R.id.action_email));
           disableMenuItem(menu.findItem(R.id.action_export));
           disableMenuItem(menu.findItem(R.id.action_import));           
       }

       PackageManager pm = getPackageManager();
       pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

       return true;
   }

   /**
    * Hides the item rather than greying it out; each id passed in must exist in the splash menu
    * resource, since a null item would throw here.
    */
   private void disableMenuItem(MenuItem m) {
       m.setVisible(false);
   }
   
   /***********************************************************************************
    * Event handling for splash buttons
    **********************************************************************************/
   
   // Competitors
	public void onClick1(View view) {
		// Opens the competitor data list with no checks or extras.
		Intent intent = new Intent(this, CompetitorDataListActivity.class);
		startActivity(intent);
	}	
	
	// StartingSignal		
   public void onClick2(View view) {		
    	// The starting signal needs at least one active competitor; with zero the user gets an
    	// explanatory dialog instead of the preparation dialog.
    	if (CompetitorDataSource.getInstance(this).countActiveCompetitors() > 0) {
    		MenuAction.dialogPreparePosisionActivity(this);
    	} else {
    		messageNoCompetitors();
    	}
	}
    
	
	// Status with position recording
	public void onClick3(View view) {
		// A null array means no series have been recorded; note that a non-null but empty array
		// would still pass and open the report.
		if (scoredata.getSerieNames(false, false) != null) {
			calculateScores(StatusActivity.class);
		} else {
			messageNoRaceStatus();
		}
	}
	
   // Status overall 
  public void onClick4(View view) {
		if (scoredata.getSerieNames(false, false) != null) {
			calculateScores(StatusCategoryActivity.class);			
		} else {
			messageNoRaceStatus();
		}
  	}
  
  // Status divisions 
  public void onClick5(View view) {
		if (scoredata.getSerieNames(false, false) != null) {
			calculateScores(StatusCategoryDivisionActivity.class);			
		} else {
			messageNoRaceStatus();
		}
	}
	
	

	/**
	 * Starts AsyncTask of updating score database before starting status reports
    * Depends on user settings
    * @param activity
    */
	private void calculateScores(final Class<?> activity) {
		// Read on every call, so a change made in settings applies to the next report opened.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to true when the key is absent, so scores are recalculated unless the user
		// turns it off; SettingsActivity also writes true each time it is opened.
		if (prefs.getBoolean("recalculate_results", true)) {
        	// Recalculation runs in doInBackground on a worker thread while onPreExecute and
        	// onPostExecute run on the UI thread, so the dialog can show and the next activity can
        	// start safely.
        	new AsyncTask<Void, Void, Void>() {

        		@Override
        		protected void onPreExecute() {
        			// Progress dialog
        			pd = new ProgressDialog(context);
        	    	pd.setMessage(getResources().getString(R.string.info_message_recalculating));
        	    	// Not cancelable, so the user cannot leave the dialog and open another report
        	    	// before the update finishes and the target activity starts.
        	    	pd.setCancelable(false);
        	    	pd.setIndeterminate(true);
        	    	pd.show();    		
        		}

    			@Override
    			protected Void doInBackground(Void... params) {
                scoredata.updateSerieScores();
    	        return null;
    			}

    			@Override
    			protected void onPostExecute(Void result) {
    				if (pd != null) {
    					pd.dismiss();
    				}
    				// A null class means only the recalculation is wanted; no activity is started
    				// in that case.
    				if (activity != null) {
    					Intent intent = new Intent(context, activity);
    					startActivity(intent);
    				}
    			}

    		}.execute((Void[]) null);
        } else {
        	// Start next activity immediately
        	if (activity != null) {
				Intent intent1 = new Intent(context, activity);
				startActivity(intent1);
        	}
        }
	
	}

   
   /**
    * Dismisses the shared dialog when the activity is destroyed while a task is still showing it.
    */
   @Override
   protected void onDestroy() {
   	if (pd != null) {
   		pd.dismiss();				
   	}
   	super.onDestroy();
   }
   
   
   
   /***********************************************************************************
	 * Event handling for parameter menu
	 ***********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    	
   	// Computed once per menu selection and read by the upload, email, adjust, export and
   	// single-series delete cases.
   	boolean hasResults = false;
    	if (scoredata.getSerieNames(false, false) != null) {
    		hasResults = true;
    	}
    		
    	switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the action bar; navigate up to the parent activity.
				NavUtils.navigateUpFromSameTask(this);
				return true;					
    		case R.id.action_settings:
    			// Go to settings activity
    			startActivity(new Intent(this, SettingsActivity.class));
    			return false;
    		case R.id.action_help:
    			// Go to help activity
    			startActivity(new Intent(this, HelpListActivity.class));
				// Breaks instead of returning, so this case also falls through to the superclass
				// handler at the end.
				break;				
    		case R.id.action_clear_competitors:
    			MenuAction.deleteCompetitors(this, null);
    			return false;
				case R.id.action_positions:
			  	// Go to position recording
			  	startActivity(new Intent(this, RacePositionTouchActivity.class));
					return false;					 
    		case R.id.action_upload:
    			if (hasResults) {
    				MenuAction.shareByUpload(this);
    			} else {
    				messageNoRaces();
    			}
    			return false;

    		case R.id.action_import:
    			startActivity(new Intent(this, CsvImportActivity.class));
    			return false;
    			
    		case R.id.action_email:
    			if (hasResults) {
    				MenuAction.shareByEmail(this);
    			} else {
    				messageNoRaces();
    			}
    			return false;
    			
    		case R.id.action_competitors:
    			// Go to competitor list
    			startActivity(new Intent(this, CompetitorListActivity.class));
    			return false;
				case R.id.action_status:
					calculateScores(StatusActivity.class);
					return false;

    		case R.id.action_adjust:
    			if (hasResults) {
        			new AdjustAction().doAdjust(this);
                }  else {
                  messageNoRaces();
		        }	
    			return false;    			
    		case R.id.action_export:
    			if (hasResults) {
        			// New share result object
        			share = new ShareResult(this.getResources(), this);
        			// The export result is mapped to a toast: 1 is success, -1 a save failure and
        			// -2 a missing download folder; any other code shows nothing.
        			int exportStatus = share.exportCsvFile();
        			switch(exportStatus) {
        				case (1) :
        					Toast.makeText(this, getResources().getString(R.string.info_message_csv_export),Toast.LENGTH_LONG).show();
        				break;

        				case (-1) :
        					Toast.makeText(this, "Error saving file in downloads (status " + exportStatus +")",Toast.LENGTH_LONG).show();
        				break;
        			
        				case (-2) :
        					Toast.makeText(this, "Error getting download folder (status " + exportStatus +")",Toast.LENGTH_LONG).show();
        				break;
        			}
                }  else {
                  messageNoRaces();
		      }	
    			return false;
    			
    		case R.id.action_clear_serie_this:
    			if (hasResults) {
        			dialogDeleteSingleSerie().show();
                }  else {
                  messageNoRaces();
		        }	
    			return false; 
    			
			// Erasing every series needs explicit confirmation; the dialog cannot be dismissed by
			// back or outside taps, only by OK or Cancel.
			case R.id.action_clear_serie_all:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(getResources().getString(R.string.info_title_confirm));
				builder1.setMessage(getResources().getString(R.string.info_message_serie_confirm_erase_all));
				builder1.setCancelable(false);
				builder1.setPositiveButton(
					getResources().getString(R.string.button_ok),
 			            new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int id) {
 								scoredata.deleteAllSeries();
 								Toast.makeText(SplashActivity.this, getResources().getString(R.string.info_message_serie_status_erase_all), Toast.LENGTH_SHORT).show();
 							}
 			            });
 		            builder1.setNegativeButton(
 		            	getResources().getString(R.string.button_cancel),
 		                new DialogInterface.OnClickListener() {
 		                    public void onClick(final DialogInterface dialog, int id) {
 		                        dialog.cancel();
 		                    }
 		                });
    				builder1.show();
    			return false;    			
    		default:
    			break;   			
		}
    	return super.onOptionsItemSelected(item);
    }
    
    
   /***********************************************************************************
	 * 	Common messages
	 ***********************************************************************************/
	private void messageNoRaces() {
		// Shown when a menu action needs recorded races and none exist.
		messageCancelAction(R.string.info_message_race_no_races);
	}
    
	private void messageNoRaceStatus() {
		messageCancelAction(R.string.info_message_race_status_no_races);
	}
    
	private void messageNoCompetitors() {
		messageCancelAction(R.string.info_message_race_start_no_competitors);
	}
   
	/**
	 * Shared helper that shows an information dialog with a single OK button for the given string
	 * resource id.
	 */
	private void messageCancelAction (int info_message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.info_title_info));
		builder.setMessage(getResources().getString(info_message));
		builder.setCancelable(false);
		builder.setPositiveButton(
            getResources().getString(R.string.button_ok),
	            new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
	            });
   
       builder.show();
	}   
	
   
   /***********************************************************************************
    * Show dialog with a list of series
    **********************************************************************************/
   private Dialog dialogDeleteSingleSerie() { 	
   	
   	// Builds a single-choice list of series names, skipping null and empty entries, and deletes
   	// the chosen series only after OK is pressed.
   	final ScoreDataSource ds = ScoreDataSource.getInstance(this);
		String[] serieList = ds.getSerieNames(false, false);   	 
   	List<CharSequence> list = new ArrayList<CharSequence>();
   	final ArrayList<String> nameList = new ArrayList<String>();		
   	AlertDialog.Builder builder = new AlertDialog.Builder(this);;
   	
		if (serieList != null)	{
			for (int i = 0; i < serieList.length; i++) {
				if (serieList[i] != null && !serieList[i].isEmpty()) {
					list.add(serieList[i]);
				}
			}
		}
        // Convert to array:
        final CharSequence[] series = list.toArray(new CharSequence[list.size()]);
        builder.setTitle(getResources().getString(R.string.action_serie_erase_this))
          .setSingleChoiceItems(series, -1, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int item) {
              	// Clearing before adding keeps nameList at one entry, the last tapped name,
              	// however often the selection changes.
              	if (!nameList.isEmpty()) {
              		nameList.clear();
              	}
              	nameList.add(series[item].toString());   
              }
        	})
          .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {                
              	String serieSelected = "";
              	if (!nameList.isEmpty()) {
              		// With OK pressed before any tap, nameList is empty and nothing is deleted.
              		serieSelected = nameList.get( nameList.size()-1 ) ; 
	               	Log.d(SplashActivity.class.getSimpleName(), "" + serieSelected);
		  				//Get selected serie id
		  				int serie_id = ds.getSerieId(serieSelected);
		  				// Only a positive id is treated as a found series; other values skip
		  				// deletion silently.
		  				if (serie_id > 0) { 		
		  					Log.d(SplashActivity.class.getSimpleName(), "Deleting serie id: " + serie_id);
		  					// The confirmation toast appears only when deleteSerie reports
		  					// success.
		  					if (ds.deleteSerie(serie_id)) {
		  						Toast.makeText(SplashActivity.this, getResources().getString(R.string.info_message_serie_deletepre) + " " + serieSelected +
		  						" " + getResources().getString(R.string.info_message_serie_deletepost), Toast.LENGTH_SHORT).show(); // Serie deleted from database
		  					}
		  				}
              	}
              }
          })
          .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {                   
      				public void onClick(DialogInterface dialog, int which) {
      					// Does nothing...
              }
          });
        return builder.create();    	    
    }

   
    /***********************************************************************************
     * Show dialog with a list of series
     **********************************************************************************/
    private Dialog dialogSelectSerie4Sms() { 	
   	
    	// Same single-choice pattern as the delete dialog, but the chosen series name is passed to
    	// sendSmsBySIntent.
    	ScoreDataSource ds = ScoreDataSource.getInstance(this);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String[] serieList;
    	// With isOverallEnabled true the overall series are included in the list; SettingsActivity
    	// writes false to this key each time it is opened.
    	if (prefs.getBoolean("isOverallEnabled", false)) {
    		serieList = ds.getSerieNames(true, true);
    	} else {
    		serieList = ds.getSerieNames(true, false);
    	}
    	
	   	List<CharSequence> list = new ArrayList<CharSequence>();
	   	final ArrayList<String> nameList = new ArrayList<String>();		
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);;
	   	
			if (serieList != null)	{
				for (int i = 0; i < serieList.length; i++) {
					if (serieList[i] != null && !serieList[i].isEmpty()) {
						list.add(serieList[i]);
					}
				}
			}
	        // Convert to array:
	        final CharSequence[] series = list.toArray(new CharSequence[list.size()]);
	        builder.setTitle(getResources().getString(R.string.dialog_select))
	          .setSingleChoiceItems(series, -1, new DialogInterface.OnClickListener() {
	              public void onClick(final DialogInterface dialog, final int item) {
	              	if (!nameList.isEmpty()) {
	              		nameList.clear();
	              	}
	              	nameList.add(series[item].toString());   
	              }
	        	})
	          .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {                
	              	String serieSelected = "";
	              	if (!nameList.isEmpty()) {
	              		serieSelected = nameList.get( nameList.size()-1 ) ; 
		               	Log.d(SplashActivity.class.getSimpleName(), "" + serieSelected);	               	
		               	sendSmsBySIntent(serieSelected);		               	
	              	}
	              }
	          })
	          .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {                   
	      				public void onClick(DialogInterface dialog, int which) {
	      					// Does nothing...
	              }
	          });
	        return builder.create();    	    
	    }

    
   /***********************************************************************************
    * Upload result list
    **********************************************************************************/
   private void shareByUpload() {

		// Uploads the result file behind a non-cancelable progress dialog, then reports the
		// outcome as a toast.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// Progress dialog     				
        		pd = new ProgressDialog(context);
            	pd.setMessage(getResources().getString(R.string.info_message_uploading));
            	pd.setCancelable(false);
            	pd.setIndeterminate(true);
            	pd.show();   		
			}
   
           @Override
           protected Void doInBackground(Void... params) {
                   try {                          	
                      	// The status from uploadFile is stored in the field so onPostExecute can
                      	// read it on the UI thread; an IOException is recorded as status 0.
                      	shareStatus = share.uploadFile();                      	                          	
                      } catch (IOException e) {
                          shareStatus = 0;
                          Log.w(this.getClass().getSimpleName(), "Warning: " + e.getMessage() + " - upload status is " + shareStatus);
                      }
                      return null;
           }

           @Override
           protected void onPostExecute(Void result) {
				if (pd != null) {
					pd.dismiss();
				}
               
      		// Show progress - change share status to appropriate string
      		int stringId = getResources().getIdentifier( "info_message_upload_status_" + shareStatus, "string", getPackageName());
      		if (stringId > 0) {
      			Toast.makeText(SplashActivity.this, ""+ getResources().getString(stringId) ,Toast.LENGTH_LONG).show();
               } else {
               	Toast.makeText(SplashActivity.this, "Status message not defined. \nStatus code is " + shareStatus,Toast.LENGTH_LONG).show();               	
               }    		
           }

		}.execute((Void[]) null);
	}
    

    /**
     * Open in Messaging...
     * @param serieName 
     */
    public void sendSmsBySIntent(String serieName) {
    	
    	// Builds the message text from the series results and addresses it through an smsto URI,
    	// taking the number from the smsNumber preference, or an empty string when unset.
    	StringBuffer smsBody = share.getSmsMessage(serieName);
    	
    	Uri uri = Uri.parse("smsto:"+PreferenceManager.getDefaultSharedPreferences(this).getString("smsNumber", ""));

    	// ACTION_SENDTO with an smsto URI goes to a messaging app, with the text passed in the
    	// sms_body extra.
    	Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
    	intent.putExtra("sms_body", smsBody.toString());

    	try {
    	    // If starting the intent throws, for example when no app handles it, the user gets a
    	    // toast instead of a crash.
    	    startActivity(intent);
    	} catch (Exception e) {
    	    Toast.makeText(this, "Your sms has failed...",
    	            Toast.LENGTH_LONG).show();
    	    e.printStackTrace();
    	}
    }    
 
    
    /**
     * Open in Messaging...
     * @param phoneNumber 
     * @param serieName 
     */
    public void sendSmsByVIntent(String phoneNumber, String serieName) {
    	
    	StringBuffer smsBody = share.getSmsMessage(serieName);
    	
    	// Unlike sendSmsBySIntent, this passes the number in an address extra and selects the
    	// messaging app by MIME type instead of by URI scheme.
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setType("vnd.android-dir/mms-sms");
    	intent.putExtra("address", phoneNumber);
    	intent.putExtra("sms_body",smsBody.toString());

    	try {
    	    startActivity(intent);
    	} catch (Exception e) {
    	    Toast.makeText(this, "Your sms has failed...",
    	            Toast.LENGTH_LONG).show();
    	    e.printStackTrace();
    	}
    }

    /**
     * Deletes all competitors
     */ 
	private void deleteAllCompetitors() {
		// Removes every competitor without asking, then confirms with a short toast.
		CompetitorDataSource ds = CompetitorDataSource.getInstance(this);
		ds.deleteAllCompetitors();
		Toast.makeText(this, getResources().getString(R.string.info_message_competitor_status_erase_all), Toast.LENGTH_SHORT).show();
	}
    
}
