/*
 * Lists the stored category names and lets the user add new ones. On first use, when the data
 * source has no names, it stores the defaults from a string-array resource. The same list object
 * is handed to CategoryListAdapter, which draws the rows and handles renames. New names are
 * entered in a text dialog opened from a button or the action bar. A rightward horizontal swipe on
 * the screen opens the competitor list.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvaza.db.CategoryDataSource;

import java.util.List;

public class CategoryListActivity extends Activity {
	
	private Context context;
	
	private CategoryDataSource datasource;
	
	private CategoryListAdapter adapter;
		
	/**
	 * X position recorded on ACTION_DOWN and compared on ACTION_UP to decide whether the gesture
	 * was a swipe.
	 */
	private float lastX;
	
	/**
	 * Minimum rightward travel, in MotionEvent.getX units, for a release to count as a swipe; the
	 * test is strictly greater, so exactly 20 does not count.
	 */
	private final int SWIPE_ACCEPTED_DISTANCE = 20;
	
	List<String> list;
	
	ListView listView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		context = this;
		
		setContentView(R.layout.category_list);
		
		datasource = CategoryDataSource.getInstance(this);
		
		// This list becomes the adapter's backing list, so the defaults appended below show up
		// without a second query.
		list = datasource.getNames();
		
		// Each default is both stored and appended, so the first launch shows them at once.
		if (list.isEmpty()) {
		
			String[] defaultCategories = getResources().getStringArray(R.array.categories_default);
			
			for (int i = 0; i < defaultCategories.length; i++) {
				
				datasource.createCategory(defaultCategories[i]);
				
				list.add(defaultCategories[i]);
				
			}
			
		}
		
		
		
		listView = (ListView)findViewById(R.id.listview);
				
		adapter = new CategoryListAdapter(this, datasource, list);
		
		listView.setAdapter(adapter);
						
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category_list, menu);
		return true;
	}
	
	public void onClickAdd(View view) {
		
		actionAdd();

	}
	
	private void actionAdd() {
		
		// Makes adapter.add below refresh the ListView by itself.
		adapter.setNotifyOnChange(true);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(getResources().getString(R.string.label_category));
		
		final EditText input = new EditText(context);
		
		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		alert.setView(input);
		
		alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (input.getText() != null) {
					datasource.createCategory(input.getText().toString());
										
					android.util.Log.d("dialogInterface", "Db Category created ");
					
					//To force the updating of the adapter
					list = datasource.getNames();
					// The adapter keeps the list it was built with, so reassigning the field above
					// does not reach it; adapter.add is what puts the new row on screen.
					adapter.add(input.getText().toString());
					adapter.notifyDataSetChanged();
				}										
			}
		});
		
		alert.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
						
		alert.show();
		
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		boolean result = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = currentX;
				result = true;
				break;
			case MotionEvent.ACTION_MOVE:
				result = true;
				break;
			case MotionEvent.ACTION_UP:
				// Example: down at x=100 and up at x=130 gives 30 > 20 and opens
				// CompetitorListActivity; up at x=115, or any leftward move, only consumes the
				// event.
				if (currentX - lastX > SWIPE_ACCEPTED_DISTANCE) {
					Intent intent = new Intent(this, CompetitorListActivity.class);
					startActivity(intent);
					result = false;
				} else {
					result = true;
				}
				break;
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home goes up through NavUtils; the add item opens the same dialog as the add button.
		switch(item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			case R.id.action_add_category:
				actionAdd();
				return false;
		}
		return true;
	}
	
	public void onTouchListener() {
		
	}
	
	
}
