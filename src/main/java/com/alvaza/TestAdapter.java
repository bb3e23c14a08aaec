/*
 * Fills an expandable list with categories as groups and their child strings as rows. Categories
 * are read from a SparseArray by key, so category N must sit under key N for each position. Each
 * row reuses the status row layout but sets only its name field, and tapping a row shows that text
 * in a short toast.
 */
package com.alvaza;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvaza.model.Category;

public class TestAdapter extends BaseExpandableListAdapter {
	private final SparseArray<Category> categories;
    public LayoutInflater inflater;
    public Activity activity;
    
    public TestAdapter(Activity act, SparseArray<Category> categories) {
        activity = act;
        this.categories = categories;
        inflater = act.getLayoutInflater();

    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The child index picks from the category's children list, whose items are cast to String
        // when building the row.
        return categories.get(groupPosition).children.get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View resultView = convertView;
        // Final so the click listener below can show the text of the row it was bound with.
        final String children = (String) getChild(groupPosition, childPosition);

        if (resultView == null) {
            resultView = inflater.inflate(R.layout.status_row, null);
       }
       
       TextView text = (TextView) resultView.findViewById(R.id.name);
       text.setText(children);
       
       // register the onClick listener
       resultView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Toast.makeText(activity, children, Toast.LENGTH_SHORT).show();
           }
       });
       return resultView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).children.size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);        
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	Category group = (Category) getGroup(groupPosition);
        View resultView = convertView;

        if (convertView==null) {
            resultView = inflater.inflate(R.layout.status_category, null);
       }
       // The group layout's root is assumed to be a CheckedTextView, checked while its group is
       // expanded.
       CheckedTextView checkedTextView = (CheckedTextView) resultView;
       checkedTextView.setText(group.name);
       checkedTextView.setChecked(isExpanded);
        
        return resultView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }
}
