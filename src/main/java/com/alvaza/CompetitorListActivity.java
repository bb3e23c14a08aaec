/*
 * Shows the active competitors from CompetitorDataSource in a list and lets the user open, add,
 * batch-create, clear and import them. onCreate loads the competitors field once and hands that
 * same list to CompetitorListAdapter. Every later data change (clear all, batch create, CSV
 * import) reloads the field from the datasource on the UI thread, passes it to the adapter and
 * calls invalidateOptionsMenu, so onPrepareOptionsMenu can re-enable or dim the clear actions.
 * Tapping a row opens CompetitorActivity with the row's fields, and a rightward swipe opens
 * SplashActivity. fileDialog walks the external storage tree and imports a chosen CSV file row by
 * row into the datasource.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.CompetitorDataSource;
import com.alvaza.io.CsvImport;
import com.alvaza.model.Competitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompetitorListActivity extends Activity {
	/**
	 * Minimum rightward travel, in touch-event x units, between ACTION_DOWN and ACTION_UP for
	 * onTouchEvent to treat the gesture as a swipe.
	 */
	private final int SWIPE_ACCEPTED_DISTANCE = 20;
	CompetitorListAdapter adapter;
	/**
	 * X coordinate recorded on ACTION_DOWN and compared with the ACTION_UP x to measure the swipe.
	 */
	private float lastX;
	/**
	 * Summary text built by the CSV import in fileDialog and shown in a long toast.
	 */
	private CharSequence status;
	/**
	 * Entries shown by the current fileDialog. The click handler indexes this array by the tapped
	 * position, so it must hold exactly the items passed to setItems.
	 */
	private String[] mFileList;
    /**
     * Directory currently browsed by fileDialog. It starts at the external storage root, moves up
     * on "..", and moves down into each entry chosen.
     */
    private File mPath = new File("" + Environment.getExternalStorageDirectory());
	private String mChosenFile;
	private static final String FTYPE = ".csv";
	private CompetitorDataSource datasource;
	/**
	 * Reassigned on each refresh with a fresh query, and the new list is then passed to the
	 * adapter, so both always point at the same list.
	 */
	private List<Competitor> competitors;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.competitor_list);
		datasource = CompetitorDataSource.getInstance(this);
		competitors = datasource.getActiveCompetitors();
		if(competitors.isEmpty()) {
		}
		final ListView listview = (ListView) findViewById(R.id.listview);
		// The adapter receives the same list object this activity holds.
		adapter = new CompetitorListAdapter(this, datasource, competitors);
		listview.setAdapter(adapter);
		// A long press and a plain tap both open CompetitorActivity for the row. Each passes id,
		// name, cid and category as extras, with request code 0; the long press also returns true
		// to consume the event.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				final Competitor item = (Competitor) parent.getItemAtPosition(position);
				final Intent intent = new Intent(view.getContext(), CompetitorActivity.class);
				intent.putExtra("id",item.getId());
				intent.putExtra("name",item.getName());
				intent.putExtra("cid",item.getCid());
				intent.putExtra("category",item.getCategory());
				startActivityForResult(intent,0);
				return true;
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final Competitor item = (Competitor) parent.getItemAtPosition(position);
				final Intent intent = new Intent(view.getContext(), CompetitorActivity.class);
				intent.putExtra("id",item.getId());
				intent.putExtra("name",item.getName());
				intent.putExtra("cid",item.getCid());
				intent.putExtra("category",item.getCategory());
				startActivityForResult(intent,0);
			}
		});
	}

	public void onTouchListener() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the competitors, since the add and edit screens may have changed them.
		competitors = datasource.getActiveCompetitors();
		adapter.setCompetitors(competitors);
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
		Log.d(getClass().getSimpleName(), "Resuming .... ");
	}
	
	public void onClickAdd(View v) {
		Intent i = new Intent(this, CompetitorActivity.class);
		startActivity(i);
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		switch (touchevent.getAction()) {
		// when user first touches the screen we get the x coordinate
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Example: a touch down at x=100 and up at x=125 gives 25 > 20, so SplashActivity
			// opens. A leftward or shorter move just ends the gesture and returns true.
			float currentX = touchevent.getX();

			// Handling left to right screen swap.
			if (currentX - lastX > SWIPE_ACCEPTED_DISTANCE) {
				Intent i = new Intent(this, SplashActivity.class);
				startActivity(i);
				return false;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			break;
		// Any other action is reported as not consumed.
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitemAC = menu.findItem(R.id.action_clear_competitors);
		MenuItem menuitemCC = menu.findItem(R.id.action_clear_categories);
		// Exactly one clear action is enabled at a time. Clearing competitors is enabled when the
		// list has entries, and clearing categories only when it is empty. The disabled icon is
		// dimmed to alpha 130 out of 255.
		if (competitors.isEmpty()) {
			menuitemAC.setEnabled(false);
			menuitemAC.getIcon().setAlpha(130);
			menuitemCC.setEnabled(true);
			menuitemCC.getIcon().setAlpha(255);
		} else {
			menuitemAC.setEnabled(true);
			menuitemAC.getIcon().setAlpha(255);
			menuitemCC.setEnabled(false);
			menuitemCC.getIcon().setAlpha(130);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.competitor_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Every branch returns false, even after acting on the selection.
		case R.id.action_create_batch:
			new BatchDialog(this);
			return false;
		case R.id.action_clear_competitors:
			AlertDialog.Builder clearC = new AlertDialog.Builder(this);
			clearC.setTitle(getResources().getString(R.string.info_title_confirm));
			clearC.setMessage(getResources().getString(R.string.info_message_competitor_confirm_erase_all));
			// The dialog is not cancelable, so only the OK or Cancel button closes it.
			clearC.setCancelable(false);
			clearC.setPositiveButton(getResources().getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Deletes in the datasource first, then reloads the now empty list and
					// refreshes the menu, so the two clear actions swap their enabled state.
					deleteAllCompetitors();
					CompetitorListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							competitors = datasource.getActiveCompetitors();
							adapter.setCompetitors(competitors);
							adapter.notifyDataSetChanged();
							invalidateOptionsMenu();
						}
					});
				}
			});
			clearC.setNegativeButton(getResources().getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertClearC = clearC.create();
			alertClearC.show();
			return false;
		case R.id.action_clear_categories:
			AlertDialog.Builder clearD = new AlertDialog.Builder(this);
			clearD.setTitle(getResources().getString(R.string.info_title_confirm));
			clearD.setMessage(getResources().getString(R.string.info_message_category_confirm_erase_all));
			clearD.setCancelable(false);
			clearD.setPositiveButton(getResources().getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Each category is looked up by name to get its id before it is deleted. The
					// competitor list and the menu are not refreshed here.
					CategoryDataSource db = CategoryDataSource.getInstance(CompetitorListActivity.this);
					for(String name : db.getNames()) {
						db.deleteCategory(db.getCategoryId(name));
					}
				}
			});
			clearD.setNegativeButton(getResources().getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertClearD = clearD.create();
			alertClearD.show();
			return false;
		case R.id.action_create_file:
			return false;  
		case R.id.action_import:
			Intent i = new Intent(this, CsvImportActivity.class);
			startActivity(i);
			return false;  
		case R.id.action_add_competitor:
			Intent addcompetitor = new Intent(this, CompetitorActivity.class);
			startActivity(addcompetitor);
			return false;
		case R.id.action_categories:
			Intent addcategory = new Intent(this, CategoryListActivity.class);
			startActivity(addcategory);
			return false;
		default:
			return false;
		}
	}

	/**
	 * Removes every competitor through the datasource and confirms with a short toast. The caller
	 * must reload the list afterwards, as the OK handler does.
	 */
	private void deleteAllCompetitors() {
		datasource.deleteAllCompetitors();
		Toast.makeText(CompetitorListActivity.this, getResources().getString(R.string.info_message_competitor_status_erase_all), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dialog for creating numbered competitors in one go from a start number, an end number and a
	 * category. It shows itself as soon as it is constructed.
	 */
	class BatchDialog implements View.OnClickListener {
		Dialog dialog;
		NumberPicker np1, np2;
		Spinner categoryspinner;
		
		public BatchDialog(Context context) {
			dialog = new Dialog(context);
			dialog.setContentView(R.layout.competitor_create_batch);
			dialog.setTitle(getResources().getString(R.string.action_competitors_create_from_batch));
			// first
			np1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
			// The start picker ranges from 1 to 1000 and the end picker from 10 to 1000,
			// defaulting to 1 and 30. Wrapping is off, so scrolling stops at the limits.
			np1.setMinValue(1);
			np1.setMaxValue(1000);
			np1.setValue(1);
			np1.setWrapSelectorWheel(false);
			// second
			np2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
			np2.setMinValue(10);
			np2.setMaxValue(1000);
			np2.setValue(30);
			np2.setWrapSelectorWheel(false);
			// OK button
			((Button) dialog.findViewById(R.id.dialog_ok)).setOnClickListener(onClickListener);
			// Cancel button
			((Button) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(onClickListener);
			// category
			categoryspinner = (Spinner) dialog.findViewById(R.id.category);
			// With no categories stored, the default category array is written to the datasource
			// and added to this list, so the spinner always has entries.
			List<String> categories = datasource.getCategories();
			if(categories.isEmpty()) {
				String[] basicCategories = getResources().getStringArray(R.array.categories_default);
				for(int i=0; i<basicCategories.length; i++) {
					datasource.createCategory(basicCategories[i]);
					categories.add(basicCategories[i]);
				}
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, categories);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        categoryspinner.setAdapter(dataAdapter);
			dialog.show();
		}
		@Override
		public void onClick(View v) {}

		/**
		 * A field initializer runs before the constructor body, so this listener is already set
		 * when the constructor attaches it to the OK and Cancel buttons.
		 */
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_ok:
					// Rejects an empty category, and any range where the start is not below the
					// end. Each case shows a toast and leaves the dialog open.
					if(String.valueOf(categoryspinner.getSelectedItem()).isEmpty()) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_message_competitor_batch_category), Toast.LENGTH_LONG).show();
						break;
					} else if(np1.getValue() >= np2.getValue()){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_message_competitor_batch_number), Toast.LENGTH_LONG).show();
						break;
					}
					// Creates one competitor per number with both ends included, an empty name and
					// the number as cid. For 1 to 30 that gives 30 competitors with cids "1" to
					// "30".
					for(int i=np1.getValue(); i<=np2.getValue(); i++) {
						datasource.createCompetitor("", ""+i, String.valueOf(categoryspinner.getSelectedItem()), null);
					}
					dialog.dismiss();
					CompetitorListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							competitors = datasource.getActiveCompetitors();
							adapter.setCompetitors(competitors);
							adapter.notifyDataSetChanged();
							invalidateOptionsMenu();
						}
					});
					Toast.makeText(getApplicationContext(), "From "+np1.getValue()+" to "+np2.getValue()+" with "+categoryspinner.getSelectedItem(), Toast.LENGTH_SHORT).show();
					break;
				case R.id.dialog_cancel:
					dialog.cancel();
					break;
				}
			}
		};
	}
	
	/**
	 * Lists a directory's entries for fileDialog, starting with ".." whenever a parent exists.
	 * Only readable entries are kept, and of those only directories and names containing ".csv"
	 * anywhere, so "x.csv.bak" also passes. A missing or unlistable directory yields just "..".
	 */
	private String[] getFileList(File path) {
		List<String> r = new ArrayList<String>();
		if (path.exists()) {
			if(path.getParentFile() != null)
				r.add("..");
			String[] list = path.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					if (!file.canRead())
						return false;
					else
						return (filename.contains(FTYPE) || file.isDirectory());
				}
			});
			if (list != null) {
				for(String file : list) {
					r.add(file);
				}
				return r.toArray(new String[] {});
			} else
				return new String[] { ".." };

		} else
			return new String[] { ".." };
	}
	
	/**
	 * Shows one level of the file browser. Picking a directory opens a new dialog for it by
	 * calling this method again, and picking a readable file imports it as CSV.
	 */
	protected Dialog fileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(mPath.getPath());
		mFileList = getFileList(mPath);
		builder.setItems(mFileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mChosenFile = mFileList[which];
				// ".." moves to the parent; any other entry is appended to the current path.
				if (mChosenFile.equals(".."))
					mPath = mPath.getParentFile() != null ? mPath.getParentFile() : mPath;
				else
					mPath = new File(mPath + "//" + mChosenFile + "//");
				if (mPath.isDirectory())
					fileDialog();
				if (mPath.isFile() && mPath.canRead()) {
					dialog.dismiss();
					Log.d(this.getClass().getSimpleName(), mPath + "(" + mPath.getAbsolutePath() + ")");
					try {
						CsvImport csv = new CsvImport(mPath.getAbsolutePath());
						if(!csv.validateFormat()) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_message_import_competitors_wrong_delimiter), Toast.LENGTH_LONG).show();
						} else {
							csv.checkHeaders();
							// The four required headers (name, id, class, division) are each
							// checked separately, so the user sees one toast per missing column.
							// Nothing is imported unless all four are present.
							boolean isOK = true;
							if(!csv.headers.containsKey("name")) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_message_import_competitors_missing_header_name), Toast.LENGTH_LONG).show();
								isOK = false;
							}
							if(!csv.headers.containsKey("id")) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_message_import_competitors_missing_header_id), Toast.LENGTH_LONG).show();
								isOK = false;
							}
							if(!csv.headers.containsKey("class")) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_message_import_competitors_missing_header_class), Toast.LENGTH_LONG).show();
								isOK = false;
							}
							if(!csv.headers.containsKey("division")) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_message_import_competitors_missing_header_division), Toast.LENGTH_LONG).show();
								isOK = false;
							}
							if(isOK) {
								int importSize = 0;
								int importSuccess = 0;
								int importExist = 0;
								int importError = 0;
								String name, cid, category, divisionValue;
								String[] division;
								while(csv.read()) {
									name = csv.getValue("name");
									cid = csv.getValue("id");
									category = csv.getValue("class");
									divisionValue = csv.getValue("division");
									// A missing or empty division gives an empty array. Otherwise
									// quotes are removed and the value is split on a comma
									// followed by whitespace, so "A, B" in quotes becomes ["A",
									// "B"].
									if(divisionValue == null || divisionValue.isEmpty()) {
										division = new String[]{};
									} else {
										division = divisionValue.replaceAll("\"", "").split("\\,\\s");
									}
									Log.d(this.getClass().getSimpleName(), "Importing: " + name + " (" + cid + ") " + category + " div: " + Arrays.asList(division));
									int r = datasource.createCompetitor(name, cid, category, division);
									// Each result adds to its own counter: -1 (created) to
									// importError, 0 (failed) to importExist and 1 (created, the
									// cid is also in another class) to importSuccess.
									switch(r) {
									case -1:
										importError++;
										break;
									case 0:
										importExist++;
										break;
									case 1:
										importSuccess++;
										break;
									}
									importSize++;
								}
								status = "";
								// The status_ok message is chosen when every row returned -1;
								// a file with no data rows gets the counters. Otherwise the three
								// counters are joined with the status strings.
								if(importSize > 0 && importSize == importError) {
									status = getResources().getString(R.string.info_message_import_competitors_status_ok);
								} else {
									status = importError + " " + 
											 getResources().getString(R.string.info_message_import_competitors_status_iok) + 
											 importSuccess + " " +
											 getResources().getString(R.string.info_message_import_competitors_status_iexist) + 
											 importExist + " " +
											 getResources().getString(R.string.info_message_import_competitors_status_ierr);
								}
								// UI thread
								CompetitorListActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										competitors = datasource.getActiveCompetitors();
										adapter.setCompetitors(competitors);
										adapter.notifyDataSetChanged();
										invalidateOptionsMenu();
									}
								});
								// Message
								Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
							}
						}
						csv.close();
					} catch (FileNotFoundException e) { }
				}
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		// builder.show() both displays the dialog and returns it.
		return builder.show();
	}

}
