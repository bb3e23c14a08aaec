/*
 * Creates or edits one competitor: name, cid, one category, any number of divisions and an active
 * flag. onCreate fills the category spinner and the division multi-spinner from
 * CompetitorDataSource, storing the default categories first if none exist. If the intent extras
 * carry a positive "id", or otherwise a "cid", that competitor is loaded into the fields and the
 * create flag is cleared. Without a loaded competitor the delete button is disabled. Saving reads
 * the fields and calls create or update depending on that flag, then maps the integer result to
 * navigation, a toast or a dialog. Menu items route to save, delete, the category screen or up
 * navigation.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.model.Competitor;
import com.alvaza.ui.MultiSpinner;

import java.util.Arrays;
import java.util.List;

public class CompetitorActivity extends Activity {
		
	private EditText name;
	
	private EditText cid;
	
	private Spinner category;
	
	private MultiSpinner division;
	
	private Switch active;
		
	private CompetitorDataSource datasource;
	
	/**
	 * Null in create mode; when loaded, its id is what update and delete act on.
	 */
	private Competitor competitor;
	
	/**
	 * True until onCreate loads a competitor; chooses between create and update in actionSave and
	 * decides whether delete stays enabled.
	 */
	private boolean create;
	
	/**
	 * Builder made once in onCreate and reused by actionSave and actionDelete to create dialogs.
	 */
	private AlertDialog.Builder alert;
	
	/**
	 * Backs the category spinner, so an index into it equals a spinner position.
	 */
	List<String> clist;
	
	List<String> dlist;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.competitor);
		
		datasource = CompetitorDataSource.getInstance(this);
		
		create = true;
		
		name = (EditText)findViewById(R.id.name);
		
		cid = (EditText)findViewById(R.id.cid);
		
		category = (Spinner)findViewById(R.id.category);
		
		division = (MultiSpinner)findViewById(R.id.division);
		
		active = (Switch)findViewById(R.id.active);
			
		clist = datasource.getCategories();
		
		// Seeds defaults the same way as the category list screen, storing each one and appending
		// it to the spinner's list.
		if (clist.isEmpty()) {
			
			String[] defaultCategories = getResources().getStringArray(R.array.categories_default);
			
			for (int i = 0; i < defaultCategories.length; i++) {
				
				datasource.createCategory(defaultCategories[i]);
				
				clist.add(defaultCategories[i]);
				
			}
			
		}
		
		dlist = datasource.getDivisions();
				
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, clist);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(categoryAdapter);
								
		ArrayAdapter<String> divisionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dlist);
		divisionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The listener does nothing; the chosen divisions are read from getSelectedItem when
		// saving.
		division.setItems(dlist, "", new MultiSpinner.MultiSpinnerListener() {

			@Override
			public void onItemsSelected(boolean[] selected) {
				
			}
			
		});
		

		alert = new AlertDialog.Builder(this);
						
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			// Bundle.getLong returns 0 when "id" is absent, which falls through to the cid lookup.
			long id = extras.getLong("id");
			
			Log.d(this.getClass().getSimpleName(), "Id is " + id);
			
			if (id > 0) {				
				competitor = datasource.getCompetitorById("" + id);
			} else {
				String cid = extras.getString("cid");
				Log.d(this.getClass().getSimpleName(), "Cid is " + cid);
				if (cid != null) {
					competitor = datasource.getCompetitorByCid(cid);
				}
			}
						
			if (competitor != null) {
				
				Log.d(this.getClass().getSimpleName(), "Name is " + competitor.getName());
				
				name.setText(competitor.getName());
				
				cid.setText(competitor.getCid());
				
				// The category is selected by its index in clist; a category not in the list
				// leaves the spinner on its first item.
				if (clist.contains(competitor.getCategory())) {
					this.category.setSelection(clist.indexOf(competitor.getCategory()));
				}
				
				// Divisions are applied only when the competitor has at least one.
				if (competitor.getDivisions().isEmpty() == false) {
					this.division.setSelected(competitor.getDivisions());
				}
				
				active.setChecked(competitor.isActive());
				
				create = false;
			}
			
		} 	
		
		// With nothing loaded there is nothing to delete, so the button is disabled.
		if (create) {
		
			Button delete = (Button)findViewById(R.id.delete);
			
			delete.setEnabled(false);
			
		}				
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.competitor, menu);
		return true;
	}
	
	public void onClickOk(View v) {
		actionSave();
	}
	
	public void onClickDelete(View v) {
		actionDelete();
	}
	
	public void onClickCancel(View v) {
		
		Intent intent = new Intent(this, CompetitorListActivity.class);
		
		startActivity(intent);
		
	}
	
	private void actionSave() {
		
		String name = this.name.getEditableText().toString();
		
		String cid = this.cid.getEditableText().toString();
		
		String def = getString(R.string.category_default);
		
		// String.valueOf turns an empty selection into the text "null" rather than throwing.
		String clazz = String.valueOf(this.category.getSelectedItem());
		
		boolean active = this.active.isChecked();
		
		Log.d(this.getClass().getSimpleName(), "Divisions string: " + this.division.getSelectedItem());
		
		// Splits the multi-spinner's selected text on a comma followed by whitespace; for example
		// "Junior, Senior" becomes ["Junior", "Senior"].
		String[] divisions = String.valueOf(this.division.getSelectedItem()).split("\\,\\s");
		
		
		// Filled by createCompetitor or updateCompetitor; the branches below give each code its
		// meaning.
		int result = -1;
		
		if (create) {
			
			Log.d(this.getClass().getSimpleName(), "Creating competitor. Name: " + name + ", cid: " + cid + ", category: " + clazz + ", division(s): " + Arrays.asList(divisions));
			
			result = datasource.createCompetitor(name, cid, clazz, divisions, active);
			
		} else {
			
			Log.d(this.getClass().getSimpleName(), "Updating competitor. Name: " + name + ", cid: " + cid + ", category: " + clazz + ", division(s): " + Arrays.asList(divisions) + " isActive: " + active);
			
			result = datasource.updateCompetitor(competitor.getId(), name, cid, clazz, divisions, active);
			
		}
			
		// Code -1 is taken as success and opens CompetitorDataListActivity; 1 also opens it, after
		// a short toast that the cid is used in another category; 2 shows a dialog and stays here;
		// any other value shows a long toast and stays here.
		if (result == -1) {
			
			Log.d(this.getClass().getSimpleName(), "Creation/update is OK (" + result + ")");
			
			Intent intent = new Intent(this, CompetitorDataListActivity.class);
			
			startActivity(intent);
		
		} else if (result == 1) {
			
			Log.d(this.getClass().getSimpleName(), "Creation/update is OK. Cid is used in another category. (" + result + ")");
			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_message_competitor_notunique), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(this, CompetitorDataListActivity.class);
			
			startActivity(intent);
						
		} else if (result == 2) {
			
			Log.d(this.getClass().getSimpleName(), "Creation failed. Cid is not unique. (" + result + ")");
			
			// The dialog for code 2 is built from this fresh builder, with a title, a message
			// about uniqueness within the category and an OK button that only closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
						
			AlertDialog alert = this.alert.create();
			
			builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			});
			
			
			
			builder.setTitle(getResources().getString(R.string.error_title_competitor_notunique));
			
			builder.setMessage(getResources().getString(R.string.error_message_competitor_notunique_within_class));
																			
			builder.setCancelable(true);
			
			builder.show();
						
			
		} else {
			
			Log.d(this.getClass().getSimpleName(), "Creation/update failed (" + result + ")");
			
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_message_competitor_save_failed), Toast.LENGTH_LONG).show();
			
		}
				
	}
	
	private void actionDelete() {
		
		// Up navigation is requested before the delete runs; the dialog below is shown only when
		// deleteCompetitor returns false.
		NavUtils.navigateUpFromSameTask(this);
		
		if (competitor != null) {						
						
			AlertDialog alert = this.alert.create();	
			
			// Built from a prefix string, the competitor's name and a suffix string, separated by
			// spaces.
			String message = getResources().getString(R.string.info_message_competitor_deletepre) + " " + competitor.getName() + " " + getResources().getString(R.string.info_message_competitor_deletepost);
			
			if (datasource.deleteCompetitor(competitor.getId())) {
		
				alert.setMessage(message);
			
			} else {
				
				alert.setMessage(getResources().getString(R.string.error_message_competitor_faildelete));
				
				alert.show();
				
			}			
			
		}
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		// Handle item selection
		switch (item.getItemId()) {
		// Save, delete and categories return false after acting; home returns true.
		case R.id.action_save:
			
			actionSave();
			
			return false;
		
		case R.id.action_delete:
			
			actionDelete();
			
			return false;
		
		case R.id.action_categories:
			//Show categories, go to CategoryListActivity
			Intent intent = new Intent(this, CategoryListActivity.class);
			
			startActivity(intent);
			
			return false;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		
		return false;
	}
	
	

	
}
