/*
 * Presents competitor result positions in an expandable list, one group per division and one row
 * per competitor. Groups come from a SparseArray that is read by key, so group N must be stored
 * under key N for every N from 0 to size minus 1. Each row shows rank, name, cid, a status text
 * and the score. Tapping a row whose status is not OK opens a dialog whose message is looked up by
 * that status.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.CompetitorPositionGroup;

public class StatusCategoryDivisionAdapter extends BaseExpandableListAdapter {
	private final SparseArray<CompetitorPositionGroup> groups;
    public LayoutInflater inflater;
    public Activity activity;
    
    // Color
    private int colorNormal = Color.parseColor("#C0C0C0");
    private int colorDeduct = Color.parseColor("#C0C0C0");
    private String statusNoRace;

    public StatusCategoryDivisionAdapter(Activity act, SparseArray<CompetitorPositionGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        // Resolves the string resource named "status_no_race" by name once, so every row with a
        // zero score reuses the same text.
        statusNoRace = activity.getString(activity.getResources().getIdentifier("status_"+"no_race", "string", activity.getPackageName()));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group and child positions are used directly as the SparseArray key and list index.
        return groups.get(groupPosition).competitorPosition.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View resultView = convertView;
    	// The row's data is read before the view is reused, because the click listener below
    	// captures this object.
    	final CompetitorPosition cp = (CompetitorPosition) getChild(groupPosition, childPosition);
    	ViewHolder holder;
        
        // Only inflate a new view if necessary
        if (resultView == null) {
            resultView = inflater.inflate(R.layout.status_row, null);
        	// Using view holder pattern to improve performance
        	holder = new ViewHolder();
        	holder.rank = (TextView)resultView.findViewById(R.id.rank);
        	holder.name = (TextView)resultView.findViewById(R.id.name);
        	holder.cid = (TextView)resultView.findViewById(R.id.cid);
        	holder.status = (TextView)resultView.findViewById(R.id.status);
        	holder.score = (TextView)resultView.findViewById(R.id.score);
        	resultView.setTag(holder);
        } else {
        	// View already defined, get the holder back and simply change the text
            holder = (ViewHolder) resultView.getTag();
        }
        // Assign the text
    	holder.rank.setText("" + cp.getRank());
    	holder.name.setText(cp.getName());
    	holder.cid.setText(cp.getCid());
    	// A position score of "0" shows the no-race text instead of the status; otherwise an OK
    	// status, in any case, shows as blank.
    	if(cp.getPositionScore().equals("0")) {
    		holder.status.setText(statusNoRace);
    	} else {
    		if(!"OK".equalsIgnoreCase(cp.getStatus())) {
    			holder.status.setText(cp.getStatus());
    		} else {
    			holder.status.setText("");
    		}
    	}
    	holder.score.setText("" + cp.getPositionScore());
    	// Deducted scores get parentheses, so a score of 12 reads "(12)".
    	if(cp.getDeduct()) {
    		holder.score.setText("(" +  cp.getPositionScore() + ")");
    		holder.score.setTextColor(colorDeduct);
    	} else {
    		holder.score.setTextColor(colorNormal);
    	}
    	// register the onClick listener
        resultView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String status = cp.getStatus();
                // Blank, null and OK statuses open nothing; any other status, for example "DNF",
                // opens the dialog.
                if (status != null && !status.isEmpty() && !status.equalsIgnoreCase("OK")) {
                         Log.d(StatusCategoryDivisionAdapter.class.getSimpleName(), "Status: " + status);
                        dialogTieScore(status);
                }
            }
        });
        
        return resultView;
    }
    
    /*
     * A ViewHolder design pattern to be used to maintain references to sub views. The goal is to reduce calls to findViewById.
     */ 
    static class ViewHolder {
        public TextView rank;
        public TextView name;
        public TextView cid;
        public TextView status;
        public TextView score;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).competitorPosition.size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);        
    }

    @Override
    public int getGroupCount() {
        return groups.size();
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
        // Ids are constant zero, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	CompetitorPositionGroup group = (CompetitorPositionGroup) getGroup(groupPosition);
        View resultView = convertView;

        if (convertView==null) {
            resultView = inflater.inflate(R.layout.status_category, null);
       }
       // The inflated group layout is used as a CheckedTextView, and its check state follows
       // whether the group is expanded.
       CheckedTextView checkedTextView = (CheckedTextView) resultView;
       checkedTextView.setText(group.groupName);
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
    
    private void dialogTieScore(String status) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	Resources resources = activity.getResources();

    	builder.setTitle(resources.getString(R.string.info_message_header));
    	try {
			// Looks up the string named "info_message_" plus the status; getIdentifier returns 0
			// when no such string exists, getString then throws, and the catch means no dialog is
			// shown.
			int id = resources.getIdentifier("info_message_"+status, "string", activity.getPackageName());
			builder.setMessage(resources.getString(id));

	    	// The dialog cannot be cancelled by back or outside touches, so it closes only through
	    	// the OK button.
	    	builder.setCancelable(false);
	    	builder.setPositiveButton(resources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	});

	    	builder.show();
		} catch (Exception e) {
		}
    }
}
