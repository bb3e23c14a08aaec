/*
 * Turns category names into category_row views and lets each row be renamed. Each row's TextView
 * is cached in a ViewHolder tag so recycled rows skip findViewById. Every bind attaches a
 * long-click listener that opens a dialog prefilled with the current name. On OK, the dialog
 * writes a changed name to the row, then to the database by its old name, then into the backing
 * list at that row's position. addCategory is a separate creation dialog that writes only to the
 * database.
 */
package com.alvaza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvaza.db.CategoryDataSource;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<String> implements View.OnClickListener{
	
	private final Context context;
	
	/**
	 * Used by both the rename dialog and addCategory to persist changes.
	 */
	protected final CategoryDataSource db;
	
	/**
	 * getView reads names from this field, while ArrayAdapter's count and add() use the list given
	 * to super; both refer to the same object unless updateCategoryList replaces it.
	 */
	private List<String> categories;
	
	/**
	 * Attached to each row view as its tag, so a recycled row reuses the lookup done at inflation.
	 */
	static class ViewHolder {
		public TextView name;
	}
	
	public CategoryListAdapter(Context ctx, CategoryDataSource db, List<String> values) {
		
		super(ctx, R.layout.category_row, values);
		
		this.context = ctx;
		
		this.db = db;
		
		this.categories = values;
		
		this.setNotifyOnChange(true);
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		// Only a fresh row is inflated and tagged; a recycled convertView already carries its
		// holder.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.category_row, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView)rowView.findViewById(R.id.name);
			rowView.setTag(viewHolder);
		}
				
		String text = categories.get(pos);
		
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		holder.name.setText(text);
		
		// The listener is replaced on every bind, so the captured pos always matches the row's
		// current position after recycling.
		rowView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override 
			public boolean onLongClick(View view) {
				
				// The clicked view is the row itself, so its tag is the holder set in getView.
				final ViewHolder holder = (ViewHolder)view.getTag();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
				
				Resources resources = context.getResources();
						
				alert.setTitle(resources.getString(R.string.label_category));
				
				final EditText input = new EditText(view.getContext());
				
				input.setText(holder.name.getText());
				
				input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				
				alert.setView(input);
				
				alert.setPositiveButton(resources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						String oldName = holder.name.getText().toString();
						
						// Nothing is written when the text is unchanged; for example, confirming
						// "Senior" as "Senior" skips the update.
						if (input.getText() != null && oldName.equals(input.getText().toString()) == false) {
							
							holder.name.setText(input.getText());
							
							Log.d("dialogInterface", "Category holder updated ");
							

							// The database row is found by its old name, so this must use the name
							// read before the holder text changed.
							db.renameCategory(oldName, input.getText().toString());
							categories.set(pos, input.getText().toString());
														
							Log.d("dialogInterface", "DB Category renamed ");
							
						}					
					}
				});
				
				alert.setNegativeButton(resources.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
								
				alert.show();
				
				// Returning false leaves the long click unconsumed.
				return false;
				
			}	
						
		});
		
		return rowView;		
	}
	
	/**
	 * Writes the new name only to the database and does not add it to this adapter's list; it
	 * always returns true once the dialog is shown.
	 */
	public boolean addCategory() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Kategori");
		
		final EditText input = new EditText(context);
		
		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		alert.setView(input);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				if (input.getText() != null) {
					db.createCategory(input.getText().toString());
										
					android.util.Log.d("dialogInterface", "Db Category created ");
				}				
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
						
		alert.show();
		
		return true;
		
	}
	
	
	/**
	 * Only swaps the list getView reads; no refresh is triggered here.
	 */
	public void updateCategoryList(List<String> list) {
		this.categories = list;		
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
