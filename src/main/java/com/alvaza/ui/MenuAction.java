/*
 * Runs the actions of the competitor list's options menu as static helpers. These cover adding
 * categories and divisions, batch-creating numbered competitors, importing competitors from CSV,
 * erasing data, choosing race categories, and sharing results by upload or email. Most actions
 * build an AlertDialog on the calling Activity and do their database work later, in button
 * callbacks, through singleton data sources. They then refresh the pager's registered fragments:
 * page 0 holds competitors, page 1 categories and page 2 divisions. The CSV import browser and the
 * plain file selector share one static current directory, which every tap moves and which keeps
 * its value between calls, while upload and email export do their file work on an AsyncTask and
 * report back on the UI thread.
 */
package com.alvaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvaza.CompetitorActivity;
import com.alvaza.CompetitorDataListActivity;
import com.alvaza.R;
import com.alvaza.RacePositionTouchActivity;
import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.DivisionDataSource;
import com.alvaza.io.CsvImport;
import com.alvaza.io.FtpUploader;
import com.alvaza.io.ShareResult;
import com.alvaza.model.Competitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This implements code for running actions from the Options menuLayout.
 * <p>
 * TODO: Replace 'Toast' text messages with proper dialogue. Done?
 */
public final class MenuAction extends Activity {
	
	/**
	 * Current directory of both file browsers; static, so it is shared by fileDialog and
	 * fileSelector and keeps its value for later calls, set lazily to the device data directory on
	 * first use.
	 */
	private static File mPath;
	/**
	 * Matched with contains, not endsWith, so a name such as "list.csv.old" also passes the filter
	 * in getFileList.
	 */
	private static final String FTYPE = ".csv";
	
	/**
	 * Create category like e.g. Beach Cat or Catamaran.
	 *
	 * @param activity  the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 */
	public static void addCategory(final Activity activity, final CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter){
		// Everything below only builds the dialog; the category is stored later in the OK
		// callback, so this method returns as soon as the dialog is shown.
		final CategoryDataSource datasource = CategoryDataSource.getInstance(activity);
		// Setup the alertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.label_category));

		// Set EditText view to get category user input
		final EditText input = new EditText(activity);
		// Asks the keyboard to capitalize the start of each sentence, so a typed name begins upper
		// case.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only null is rejected here; an empty field still passes and its text goes to
				// createCategory as an empty string.
				if (input.getText() != null) {
					datasource.createCategory(input.getText().toString());

					/* Update data source adapter */
					CompetitorDataListActivity.DataListFragment dlf = (CompetitorDataListActivity.DataListFragment) pagerAdapter.getRegisteredFragment(1);
					// Page 1 is taken to be the category list; its backing list is refilled from
					// the database so it mirrors all stored names, including the new one. The cast
					// depends on the pager keeping that page order.
					dlf.list.clear();
					dlf.list.addAll(datasource.getNames());
					dlf.categoryAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// The negative button only cancels, so nothing is written unless OK is pressed.
		builder.show();
	}

	/**
	 * Start activity for setting up an individual competitor.
	 * @param activity  the activity that is calling this
	 */
	public static void addCompetitor(Activity activity) {
		activity.startActivity(new Intent(activity, CompetitorActivity.class));
	}

	/**
	 * Create division like e.g. Fleet A, a subset of a class fleet.
	 * @param activity  the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 */
	public static void addDivision(final Activity activity, final CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter){
		// Same flow as addCategory, but against the division table and the pager's division page.
		final DivisionDataSource datasource = DivisionDataSource.getInstance(activity);
		// Setup the alertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.label_division));

		// Set EditText view to get division user input
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (input.getText() != null) {
					datasource.createDivision(input.getText().toString());

					// Page 2 is taken to be the division list; it is cleared and refilled from the
					// database, then its adapter is notified.
					CompetitorDataListActivity.DataListFragment dlf = (CompetitorDataListActivity.DataListFragment) pagerAdapter.getRegisteredFragment(2);
					dlf.list.clear();
					dlf.list.addAll(datasource.getNames());
					dlf.divisionAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Dialog for creating competitor list of sequential numbers e.g. 1 - 50.
	 *
	 * @param activity   the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 */
	public static void batchCreateCompetitors(Activity activity, CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter) {
		// The BatchDialog constructor builds and shows the dialog itself, and its listeners hold
		// the references they need, so no reference is kept here.
		new BatchDialog(activity, pagerAdapter);
	}

	/**
	 * Import a list of competitors in a given well-defined comma separated value (CSV) format.
	 *
	 * @param activity   the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 */
	public static void importCompetitors(final Activity activity, final CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter) {
		// Starts the CSV import by showing the file browser at the shared current directory; the
		// import itself runs when a readable file is tapped.
		fileDialog(activity, pagerAdapter);
	}
	
	/**
	 * Cmd for deleting all categories.
	 * 
	 * @param activity  the activity that is calling this
	 */
	public static void deleteCategories(final Activity activity){
		// Confirmation dialogue before deleting categories
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.info_title_confirm));
		builder.setMessage(activity.getResources().getString(R.string.info_message_category_confirm_erase_all));

		// Not cancelable, so the back key and taps outside do not close it; the user must pick OK
		// or Cancel.
		builder.setCancelable(false);
		// Delete on OK
		builder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CategoryDataSource datasource = CategoryDataSource.getInstance(activity);
				// Each category name is turned back into its id with one lookup per name before it
				// is deleted.
				for (String s : datasource.getNames()) {
					datasource.deleteCategory(datasource.getCategoryId(s));
				}
			}
		});

		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Cmd for erasing entire competitor list.
	 * 
	 * @param activity  the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 */
	public static void deleteCompetitors(final Activity activity, final CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter) {

		// The application context is passed to the singleton, so the data source does not depend
		// on this activity's lifetime.
		final CompetitorDataSource datasource = CompetitorDataSource.getInstance(activity.getApplicationContext());
		// Setup the alertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.info_title_confirm));
		builder.setMessage(activity.getResources().getString(R.string.info_message_competitor_confirm_erase_all));

		builder.setCancelable(false);
		builder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				datasource.deleteAllCompetitorData();
				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.info_message_competitor_status_erase_all), Toast.LENGTH_SHORT).show();
				// pagerAdapter may be null when this runs from a screen without the list pager;
				// the data is erased either way, and only the displayed list refresh is skipped.
				if (pagerAdapter != null) {
					// After the erase this reload gives the competitor page whatever remains in
					// the database, and notifyDataSetChanged makes the pager redraw.
					List<Competitor> competitors = datasource.getAllCompetitors();
					CompetitorDataListActivity.DataListFragment clf = (CompetitorDataListActivity.DataListFragment) pagerAdapter.getRegisteredFragment(0);
					clf.competitorAdapter.setCompetitors(competitors);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		// Show the alertDialog to the user and wait for response.
		alertDialog.show();
	}
	
	/**
	 * Opens the filesystem on the current device and allows the user to select a file for upload into the competitor list.
	 *
	 * @param activity  the activity that is calling this
	 * @param pagerAdapter  SectionsPagerAdapter that updates list content
	 *
	 * TODO file dialogue must list '.csv*' ext and the ability to insert '.cvs' file name.
	 */
	protected static Dialog fileDialog(final Activity activity, final CompetitorDataListActivity.SectionsPagerAdapter pagerAdapter) {
		// The first call starts at the device data directory; later calls resume wherever the last
		// tap left mPath.
		if (mPath == null) {
			mPath = new File(Environment.getDataDirectory() + "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(mPath.getPath());

		// Captured as final so the click callback maps the tapped index back to the same names the
		// dialog shows.
		final String[] mFileList = getFileList(mPath);
		builder.setItems(mFileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String fileChosen = mFileList[which];
				// ".." steps up one level; at the root getParentFile is null, so mPath stays put.
				if (fileChosen.equals("..")) {
					mPath = mPath.getParentFile() != null ? mPath.getParentFile() : mPath;
				}
				else {
					// java.io.File normalizes the doubled and trailing separators, so "/data" with
					// "x.csv" becomes "/data/x.csv".
					mPath = new File(mPath + "//" + fileChosen + "//");
				}
				// A tap on a list item already closes this dialog, so opening a fresh browser for
				// the new directory works like navigating into it; its returned dialog is
				// discarded.
				if (mPath.isDirectory()) {
					fileDialog(activity, pagerAdapter);
				}
				if (mPath.isFile()) {
					// Only a readable file starts an import; an unreadable one leaves mPath on the
					// file and shows nothing.
					if (mPath.canRead()) {
						dialog.dismiss();
						Log.d(this.getClass().getSimpleName(), mPath + "(" + mPath.getAbsolutePath() + ")");
						try {
							final CompetitorDataSource datasource = CompetitorDataSource.getInstance(activity);

							// The import reads from the absolute path of the tapped file, which
							// also stays in mPath, so the next browser opens on a file rather than
							// a directory.
							CsvImport inFile = new CsvImport(mPath.getAbsolutePath());
							// The delimiter check comes first; a file that fails it shows one
							// toast and no rows are read.
							if (!inFile.validateFormat()) {
								Toast.makeText(activity, activity.getResources().getString(R.string.info_message_import_competitors_wrong_delimiter), Toast.LENGTH_LONG).show();
							} else { // File format validated
								// Check headers for required fields
								int i = 0;
								// checkHeaders fills the headers map that the four checks below
								// read. i serves as a flag, so each missing required column shows
								// its own toast instead of stopping at the first.
								inFile.checkHeaders();
								if (!inFile.headers.containsKey("name")) {
									Toast.makeText(activity, activity.getResources().getString(R.string.info_message_import_competitors_missing_header_name), Toast.LENGTH_LONG).show();
									i = -1;
								}
								if (!inFile.headers.containsKey("id")) {
									Toast.makeText(activity, activity.getResources().getString(R.string.info_message_import_competitors_missing_header_id), Toast.LENGTH_LONG).show();
									i = -1;
								}
								if (!inFile.headers.containsKey("class")) {
									Toast.makeText(activity, activity.getResources().getString(R.string.info_message_import_competitors_missing_header_class), Toast.LENGTH_LONG).show();
									i = -1;
								}
								if (!inFile.headers.containsKey("division")) {
									Toast.makeText(activity, activity.getResources().getString(R.string.info_message_import_competitors_missing_header_division), Toast.LENGTH_LONG).show();
									i = -1;
								}
								// Rows are imported only when all four columns name, id, class and
								// division are present.
								if (i >= 0) {
									// Loop CSV file and import competitors
									int rows = 0, intExists = 0, intImported = 0, intChange = 0;
									// read advances one data row at a time and returns false at
									// the end; getValue then looks up a column of that row by its
									// header name.
									while (inFile.read()) {
										String name = inFile.getValue("name");
										String id = inFile.getValue("id");
										String category = inFile.getValue("class");
										String division = inFile.getValue("division");
										// An empty array, not null, is passed when the division
										// cell is missing or empty.
										String[] div = new String[]{};
										// Quotes are removed, then the text is split on a comma
										// followed by whitespace: "\"Fleet A, Fleet B\"" gives
										// ["Fleet A", "Fleet B"], while "A,B" without a space
										// stays one entry "A,B".
										if (division != null && !division.isEmpty()) {
											String div1 = division.replaceAll("\"", "");
											div = div1.split("\\,\\s");
										}
										Log.d(this.getClass().getSimpleName(), "Importing: " + name + " (" + id + ") " + category + " div: " + Arrays.asList(div));
										// The result of createCompetitor is tallied into three
										// counters. Any result other than -1, 0 or 1 is counted
										// only in rows.
										switch (datasource.createCompetitor(name, id, category, div)) {
											case -1:
												intChange++;
												break;
											case 0:
												intExists++;
												break;
											case 1:
												intImported++;
										}
										// With rows, the status below shows the single resource
										// message only when at least one row was read and every
										// row returned -1. Otherwise it joins the counts in the
										// order -1, 1, 0: five rows returning -1, -1, 1, 0, 0 give
										// "2 … 1 … 2 …".
										rows++;
									}
									// User feedback
									String status = (rows > 0 && rows == intChange ?
											activity.getResources().getString(R.string.info_message_import_competitors_status_ok) :
											intChange +
											" " +
											activity.getResources().getString(R.string.info_message_import_competitors_status_iok) +
											intImported +
											" " +
											activity.getResources().getString(R.string.info_message_import_competitors_status_iexist) +
											intExists +
											" " +
											activity.getResources().getString(R.string.info_message_import_competitors_status_ierr));

									// Update UI
									if (pagerAdapter != null) {
										// The competitor page is reloaded from the database rather
										// than patched, so rows changed or skipped by the import
										// show in their stored state.
										List<Competitor> competitors = datasource.getAllCompetitors();
										CompetitorDataListActivity.DataListFragment clf = (CompetitorDataListActivity.DataListFragment) pagerAdapter.getRegisteredFragment(0);
										clf.competitorAdapter.setCompetitors(competitors);
										pagerAdapter.notifyDataSetChanged();
									}
									// The summary toast is shown whether or not a pager was
									// supplied.
									Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
								}
							}
							// The reader is closed after every path that reaches here without an
							// exception, including the failed-format and missing-header paths.
							inFile.close();
						} catch (FileNotFoundException e) {
						}
					}
				}
			}
		});

		builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Only the top-level dialog is returned; browsers opened by directory taps are created
		// inside the callback and not returned to the caller.
		AlertDialog dialog = builder.show();
		return dialog;
	}
	
	/**
	 * Opens the filesystem on the current device and allows the user to select a file.
	 *
	 * @param a   the activity that is calling this
	 *
	 * TODO phase out! ...Open Android's file manager instead.
	 */
	public static File fileSelector(final Activity a, View view) {
		// Shares mPath with fileDialog, so browsing in either one moves where the other starts.
		if (mPath == null) {
			mPath = new File(Environment.getDataDirectory() + "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(mPath.getPath());

		// Built by the same getFileList as the import browser, so the same ".." entry and ".csv"
		// filter apply.
		final String[] mFileList = getFileList(mPath);
		builder.setItems(mFileList,	new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 String fileChosen = mFileList[which];
								 if (fileChosen.equals("..")) {
									 mPath = mPath.getParentFile() != null ? mPath.getParentFile() : mPath;
								 } else {
									 mPath = new File(mPath + "//" + fileChosen + "//");
								 }
								 // A directory tap only moves mPath and opens no new listing, so
								 // the next call starts inside that directory.
								 if (mPath.isDirectory()) {
								 }
								 if (mPath.isFile()) {
									 if (mPath.canRead()) {
										 dialog.dismiss();
										 Log.d(this.getClass().getSimpleName(), mPath + "(" + mPath.getAbsolutePath() + ")");
									 }
								 }
							 }
						 });

		builder.setNegativeButton(a.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// show does not block, so the method continues at once, before the user taps anything.
		builder.show();
		// The value returned is mPath as it stood when the listing was built; taps made later
		// change only the shared static field.
		return mPath;
	}

	public static void shareByUpload(final Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A SecurityException from the connectivity query is swallowed, and the upload goes ahead
		// without the connection check.
		try {
			// getActiveNetworkInfo returns null when there is no default network, so both null and
			// a not-connected state show the connection dialog and end the method.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// An active data connection is required
			if (!(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
				dialogDataConnectionDisabled(activity);
				return;
			}
		} catch (SecurityException e) {
			/* In case something is wrong, let's at least try... */
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Custom FTP settings are checked only when this preference is on; the default is false.
		boolean userDefined = sharedPrefs.getBoolean("userDefinedFtp", false);
		// Check if custom FTP settings are valid
		if (userDefined) {
			// FtpUploader is built here only to validate the stored settings: an empty status
			// means complete, and any other text is shown in the incomplete-settings dialog,
			// stopping the upload.
			final FtpUploader f = new FtpUploader(sharedPrefs);
			if (!f.status.equalsIgnoreCase("")) {
				dialogCustomFtpNotComplete(activity, f.status);
				return;
			}
		}

		// The task's fields are shared across its phases: onPreExecute and onPostExecute run on
		// the UI thread and doInBackground on a worker, and AsyncTask makes values written in the
		// background visible to onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog pd;
			// Created on the calling thread when the task object is built, before onPreExecute
			// runs.
			ShareResult share = new ShareResult(activity.getResources(), activity);
			int shareStatus;

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(activity.getResources().getString(R.string.info_message_uploading));
				// Not cancelable and indeterminate, so the spinner stays until onPostExecute
				// dismisses it.
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The returned status code picks the result message in onPostExecute.
					shareStatus = share.uploadFile();
				} catch (IOException e) {
					// An IOException maps to code 0, which then goes through the same message
					// lookup as any other code.
					shareStatus = 0; // undefined
					Log.w(this.getClass().getSimpleName(), "Warning: " + e.getMessage() + " - upload status is " + shareStatus);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pd != null) {
					pd.dismiss();
				}
				// ShareResult's own message is used first; an empty or missing one falls back to
				// text carrying the numeric code.
				String statusMsg = share.statusMsg;
				// If status message is undefined, fall back to a message with the status code.
				if (statusMsg == null || statusMsg.equals("")) {
					statusMsg = "Status message not defined. \nStatus code is " + shareStatus;
				}
				String pkg = activity.getPackageName();
				// A string resource named after the code replaces the message when one exists:
				// code 0 looks up info_message_upload_status_0, and getIdentifier returns 0 when
				// no such resource exists, so the earlier message stays.
				try {
					// Prefer a localized message for the status code, if one exists
					int resId = activity.getResources().getIdentifier("info_message_upload_status_" + shareStatus, "string", pkg);
					if (resId > 0) {
						statusMsg = activity.getResources().getString(resId);
					}
				} catch(Resources.NotFoundException e) {
					Log.w(this.getClass().getSimpleName(), e.getStackTrace() + "");
				}
				Toast.makeText(activity, statusMsg + "", Toast.LENGTH_LONG).show();
			}
		}.execute((Void[]) null);
	}

	public static void shareByEmail(final Activity activity) {

		// The result file is written off the UI thread; the address prompt is shown only after
		// that has finished.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog pd;
			ShareResult share = new ShareResult(activity.getResources(), activity);

			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(activity);
				pd.setMessage(activity.getResources().getString(R.string.info_message_email));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Errors inside createFile are not reported here; onPostExecute runs and shows the
				// prompt either way.
				share.createFile();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pd != null) {
					pd.dismiss();
				}
				// Setup the alertDialog
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.dialog_email));
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
				// The stored "email" preference pre-fills the recipient, with an empty field when
				// none is stored.
				String emailAddress = sharedPrefs.getString("email", "");

				// Set an EditText view to get user input
				final EditText input = new EditText(activity);
				// Asks for an email-address keyboard layout.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				input.setText(emailAddress);
				builder.setView(input);

				// Set up the 'ok' button
				builder.setPositiveButton(activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (input.getText() != null) {
							String recipient = input.getText().toString();
							// The subject is the event name followed by the localized status
							// label, for example "Regatta Status" when the event is named
							// "Regatta".
							String subject = share.getEventName() + " " + activity.getResources().getString(R.string.action_menu_status);
							String text = activity.getResources().getString(R.string.info_message_email_body1) +
							              " " +
							              share.getEventName() +
							              activity.getResources().getString(R.string.info_message_email_body2) +
							              " " +
							              activity.getResources().getString(R.string.app_name) +
							              activity.getResources().getString(R.string.info_message_email_body3);

							Log.d(this.getClass().getSimpleName(), "Subject: " + subject);
							Log.d(this.getClass().getSimpleName(), "Msg: " + text);
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							try {
								// Copy internal file to external dir for read access
								share.copyToExternal();
								// The external copy is attached as a file Uri. Existence is
								// checked first, so a copy that did not appear shows a toast
								// instead of sending an empty attachment.
								File fileLocation = new File(share.getExternalFileName());
								if (fileLocation.exists()) {
									Log.d(this.getClass().getSimpleName(), "File name: " + fileLocation.getName() + " is open " + fileLocation.canRead());
									emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(fileLocation));
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
									activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.dialog_email)));
								} else {
									Toast.makeText(activity, "Result file could not be found on external store", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								// Any failure from copying through to starting the chooser is
								// logged and reported with one generic toast.
								e.printStackTrace();
								Toast.makeText(activity, "Your email has failed...", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		}.execute((Void[]) null);
	}

	/* List readable directories and files whose name contains the file type */
	static String[] getFileList(File path) {
		// Builds the browser's entries: ".." first when the path has a parent, then readable
		// directories and readable names containing ".csv", in the order File.list returns them.
		List<String> r = new ArrayList<String>();
		if (path.exists()) {
			// Add 'parent directory' shortcut
			if (path.getParentFile() != null) {
				// Omitted at the root, where getParentFile is null.
				r.add("..");
			}

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean ok = sel.canRead();
					if (!ok) {
						return false;
					}
					// Directories pass whatever their name, so the user can descend into them;
					// files pass only if the name contains the extension.
					ok = filename.contains(FTYPE) || sel.isDirectory();
					return ok;
				}
			};

			// list returns null when the path is not a directory or cannot be read; that case
			// falls through to the fallback below.
			String[] fList = path.list(filter);
			if (fList != null) {
				for (String aFList : fList) {
					r.add(aFList);
				}
				String[] f = new String[]{};
				// The zero-length array only tells toArray the element type; a new array of the
				// right size is returned.
				return r.toArray(f);
			}
		}
		// A missing or unlistable path still yields "..", so the dialog always offers a way back
		// up.
		return new String[]{ ".." };
	}
	
	/**
	 * Check if user has selected categories to include.
	 * @param a  the activity that is calling this
	 */
	public static void dialogPreparePosisionActivity(final Activity a) {
		final CompetitorDataSource datasource = CompetitorDataSource.getInstance(a);
		// Active categories are those the data source reports from the stored competitors.
		final List<String> categoryList = datasource.getActiveCategories();
		// With zero or one active category there is nothing to choose, so the race screen opens
		// directly with no "categories" extra.
		if (categoryList.isEmpty() || categoryList.size() == 1) {
			a.startActivity(new Intent(a, RacePositionTouchActivity.class));
		} else {
			// Setup the alertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setTitle(a.getResources().getString(R.string.info_message_race_start_choose_categories));
			builder.setCancelable(false);
			final CharSequence[] items = categoryList.toArray(new CharSequence[categoryList.size()]);
			// Every box starts checked, so pressing OK at once selects all categories.
			final boolean[] checkedItems = new boolean[categoryList.size()];
			Arrays.fill(checkedItems, true);
			// AlertDialog writes each toggle back into checkedItems, so this listener can stay
			// empty and the OK handler reads the array.
			builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
			});

			builder.setPositiveButton(a.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//...don't allow 'none'
					ArrayList<String> selectedCategories = new ArrayList<String>();
					boolean someSelected = false;
					// Collects the names of checked boxes in list order; items and checkedItems
					// share the same indices.
					for (int i = 0; i < checkedItems.length; i++) {
						if (checkedItems[i]) {
							someSelected = true;
							selectedCategories.add(items[i].toString());
						}
					}
					// With nothing checked, OK just closes the dialog and no race screen opens.
					if (someSelected) {
						Intent raceIntent = new Intent(a, RacePositionTouchActivity.class);
						// The race screen gets the chosen names under the "categories" extra key.
						raceIntent.putStringArrayListExtra("categories", selectedCategories);

						a.startActivity(raceIntent);
					}
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Show an alert dialogue if data connectivity is not enabled.
	 *
	 * @param a  the activity that is calling this
	 */
	private static void dialogDataConnectionDisabled(final Activity a) {
		// Setup the alertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(a.getResources().getString(R.string.info_message_data_connection_disabled));
		builder.setMessage(a.getResources().getString(R.string.info_message_data_connection_disabled_message));
		// Both buttons only close this notice; nothing else happens on either.
		builder.setCancelable(false);
		builder.setPositiveButton(a.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setNegativeButton(a.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * If custom FTP settings are defined but not complete,
	 * show an alert dialogue.
	 *
	 * @param a  the activity that is calling this
	 * @param message  the alert message predefined by FtpUploader class
	 */
	private static void dialogCustomFtpNotComplete(final Activity a, final String message) {
		// Setup the alertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(a.getResources().getString(R.string.info_message_data_connection_incomplete));
		// The FtpUploader status text is appended directly to the localized lead-in message.
		builder.setMessage(a.getResources().getString(R.string.info_message_data_connection_incomplete_message) + message);
		builder.setCancelable(false);
		builder.setPositiveButton(a.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setNegativeButton(a.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog for creating a run of numbered competitors in one category. The constructor builds
	 * and shows it, and the field listener below handles both buttons.
	 */
	static class BatchDialog implements View.OnClickListener {
		/**
		 * The dialog the constructor builds; the OK and Cancel handlers close it through this
		 * field.
		 */
		Dialog dialog;
		/**
		 * Category chooser, filled by the constructor from stored categories or the default list.
		 */
		Spinner category;
		protected Activity activity;
		protected CompetitorDataListActivity.SectionsPagerAdapter adapter;
		/**
		 * Singleton competitor store, used both to list categories and to create competitors.
		 */
		CompetitorDataSource datasource;
		/**
		 * np1 is the first number and np2 the last; both are read when OK is pressed.
		 */
		NumberPicker np1, np2;

		/**
		 * Field initializers run before the constructor body, so this listener exists when the
		 * constructor attaches it to the buttons.
		 */
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.dialog_ok:
						// An empty category name is rejected with a toast before any competitor is
						// created.
						if (String.valueOf(category.getSelectedItem()).isEmpty()) {
							Toast.makeText(activity, activity.getResources().getString(R.string.error_message_competitor_batch_category), Toast.LENGTH_LONG).show();
						} else {
							// The start must be strictly below the end; equal values are rejected
							// with a toast, the same as a reversed range.
							if (np1.getValue() < np2.getValue()) {
								// The range is inclusive: 1 to 30 creates 30 competitors with ids
								// "1" through "30", an empty name, the chosen category and no
								// divisions.
								for (int i = np1.getValue(); i <= np2.getValue(); i++) {
									/**
									 * Batch create has no support for names.
									 * Name is empty -- true, it is a hack...
									 */
									datasource.createCompetitor("", "" + i, String.valueOf(category.getSelectedItem()), null);
								}
								// The dialog closes only on a successful batch, so an error toast
								// leaves it open for correction.
								dialog.dismiss();
								if (adapter != null) {
									List<Competitor> competitors = datasource.getAllCompetitors();
									CompetitorDataListActivity.DataListFragment clf = (CompetitorDataListActivity.DataListFragment) adapter.getRegisteredFragment(0);
									clf.competitorAdapter.setCompetitors(competitors);
									adapter.notifyDataSetChanged();
								}
								// The confirmation reports the range and category as entered, not
								// how many rows the database accepted.
								Toast.makeText(activity.getApplicationContext(), "From " + np1.getValue() + " to " + np2.getValue() + " with " + category.getSelectedItem(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, activity.getResources().getString(R.string.error_message_competitor_batch_number), Toast.LENGTH_LONG).show();
							}
						}
						break;
					case R.id.dialog_cancel:
						dialog.cancel();
						break;
				}
			}
		};

		/**
		 * This interface method is empty; the buttons use the onClickListener field instead.
		 */
		@Override
		public void onClick(View v) {
		}

		public BatchDialog(final Activity a, final CompetitorDataListActivity.SectionsPagerAdapter apdr) {

			activity = a;
			adapter = apdr;
			// The data source is fetched before the category lookup further down, which needs it.
			datasource = CompetitorDataSource.getInstance(a);
			dialog = new Dialog(a);
			dialog.setContentView(R.layout.competitor_create_batch);
			dialog.setTitle(a.getResources().getString(R.string.action_competitors_create_from_batch));
			np1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
			// Start values run from 1 to 1000, beginning at 1; no wrapping, so scrolling stops at
			// the ends.
			np1.setMinValue(1);
			np1.setMaxValue(1000);
			np1.setValue(1);
			np1.setWrapSelectorWheel(false);
			np2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
			// End values run from 10 to 1000, beginning at 30; an end below 10 cannot be picked.
			np2.setMinValue(10);
			np2.setMaxValue(1000);
			np2.setValue(30);
			np2.setWrapSelectorWheel(false);
			((Button) dialog.findViewById(R.id.dialog_ok)).setOnClickListener(onClickListener);
			((Button) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(onClickListener);
			category = (Spinner) dialog.findViewById(R.id.category);

			// Read from the data source, not the category page, so categories exist even when the
			// list screen has not loaded them.
			List<String> categories = datasource.getCategories();
			/**
			 * Check if default categories are already created
			 */
			if (categories.isEmpty()) {
				/* Create default categories from resource arrays */
				String[] defaultArrayList = a.getResources().getStringArray(R.array.categories_default);
				// With no categories stored, each default name is both saved to the database and
				// appended to the spinner's list, so they appear at once.
				for (int i = 0; i < defaultArrayList.length; i++) {
					datasource.createCategory(defaultArrayList[i]);
					categories.add(defaultArrayList[i]);
				}
			}

			// The spinner's adapter is backed by the same list, so any defaults added above are
			// included.
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, categories);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			category.setAdapter(spinnerAdapter);

			// Shown directly, so the caller need not keep the instance.
			dialog.show();
		}
	}
}
