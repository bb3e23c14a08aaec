/*
 * Binds grouped competitor positions to an ExpandableListView: each sparse array entry is a
 * checkable header, and each CompetitorPosition under it is a row with rank, name, cid, status and
 * score. Inflated rows keep their child views in a ViewHolder tag and are rebound in full on
 * reuse. A tap on a row whose status is non-empty and not "OK" shows a modal dialog whose message
 * resource is chosen by that status.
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

public class StatusCategoryAdapter extends BaseExpandableListAdapter {

	public Activity activity;
	private final SparseArray<CompetitorPositionGroup> groups;
	public LayoutInflater inflater;
	private String statusNoRace;
	/**
	 * Parsed once; deducted scores get colorDeduct, all other scores colorNormal.
	 */
	private int colorNormal = Color.parseColor("#C0C0C0");
	private int colorDeduct = Color.parseColor("#C0C0C0");
	
	public StatusCategoryAdapter(Activity act, SparseArray<CompetitorPositionGroup> groups) {
		activity = act;
		this.groups = groups;
		inflater = act.getLayoutInflater();
		Resources res = activity.getResources();
		// Resolved by name when the adapter is built, so a missing "status_no_race" string makes
		// getIdentifier return 0 and getString throw in the constructor.
		statusNoRace = activity.getString(res.getIdentifier("status_no_race", "string", activity.getPackageName()));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Lookup is by key, so groups must be keyed 0 to size()-1; an absent key makes
		// SparseArray.get return null.
		return groups.get(groupPosition).competitorPosition.get(childPosition);

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final CompetitorPosition cp = (CompetitorPosition) getChild(groupPosition, childPosition);
		ViewHolder holder;

		// Only newly inflated rows search for their child views; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.status_row, null);
			holder = new ViewHolder();
			holder.rank = (TextView) convertView.findViewById(R.id.rank);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.cid = (TextView) convertView.findViewById(R.id.cid);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.score = (TextView) convertView.findViewById(R.id.score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All fields are rewritten on each bind since a reused row still carries the previous
		// competitor's values.
		holder.rank.setText(""+cp.getRank());
		holder.name.setText(cp.getName());
		holder.cid.setText(cp.getCid());
		// Score "0" wins over status: such a row shows the no-race text whatever its status, even
		// "OK".
		if (cp.getPositionScore().equals("0")){
			holder.status.setText(statusNoRace);
		} else if ("OK".equalsIgnoreCase(cp.getStatus())){
			holder.status.setText("");
		} else {
			holder.status.setText(cp.getStatus());
		}
		holder.score.setText(""+cp.getPositionScore());
		if (cp.getDeduct()){
			// Deducted scores appear in parentheses, e.g. score "7" is shown as "(7)".
			holder.score.setText("("+cp.getPositionScore()+")");
			holder.score.setTextColor(colorDeduct);
		} else {
			holder.score.setTextColor(colorNormal);
		}
		// Replaced on each bind, so the captured cp always belongs to the competitor this row
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String status = cp.getStatus();
				// Null, empty and "OK" statuses do nothing; every other status goes to the dialog.
				if (status!=null && !status.isEmpty() && !status.equalsIgnoreCase("OK")){
					Log.d(StatusCategoryAdapter.class.getSimpleName(), "Status: "+status);
					dialogTieScore(status);
				}
			}
		});
		
		return convertView;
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
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.status_category, null);
		}
		CompetitorPositionGroup group = (CompetitorPositionGroup) getGroup(groupPosition);
		CheckedTextView ctv = (CheckedTextView) convertView;
		ctv.setText(group.groupName);
		// Checked state follows expansion, so the header mark tells whether its rows are open.
		ctv.setChecked(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable; taps are handled by the row's own click listener.
		return false;
	}

	static class ViewHolder {
		public TextView rank;
		public TextView name;
		public TextView cid;
		public TextView status;
		public TextView score;
	}

	
	// Shows the explanation text for a status; statuses without a message resource are ignored.
	private void dialogTieScore(String status){
		AlertDialog.Builder dialogTieCollision = new AlertDialog.Builder(activity);
		Resources res = activity.getResources();
		dialogTieCollision.setTitle(res.getString(R.string.info_message_header));
		try{
			// The resource name is "info_message_" plus the status as given, e.g. "ABC" gives
			// info_message_ABC; when no such string exists, getIdentifier returns 0, getString
			// throws Resources.NotFoundException, and the catch returns before the dialog is
			// shown.
			dialogTieCollision.setMessage(res.getString(res.getIdentifier("info_message_"+status, "string", activity.getPackageName())));
			// Cannot be cancelled by back or outside taps, so the OK button is the only way to
			// close it.
			dialogTieCollision.setCancelable(false);
			dialogTieCollision.setPositiveButton(res.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			
			dialogTieCollision.show();
		}catch(Exception e){
			return;
		}
	}	
}
