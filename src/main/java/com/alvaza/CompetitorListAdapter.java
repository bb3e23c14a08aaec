/*
 * Turns the competitor list into rows built from the competitor_row layout, one per competitor,
 * for the list screen. The activity hands in its list at construction and later replaces it
 * through setCompetitors, which checks for the main thread and redraws. Each row shows name, cid
 * and category, on a gray background for inactive competitors and black otherwise.
 */
package com.alvaza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.model.Competitor;
import com.alvaza.util.ThreadPreconditions;

import java.util.Collections;
import java.util.List;

public class CompetitorListAdapter extends BaseAdapter implements View.OnClickListener {

	protected final CompetitorDataSource db;
	private final Context context;
	private List<Competitor> competitors = Collections.emptyList();
	private int colorInActive;
	private int colorBasic;

	// constructors
	public CompetitorListAdapter(Context context, CompetitorDataSource db, List<Competitor> competitors) {
		this.context = context;
		this.db = db;
		this.competitors = competitors;
		this.colorBasic = Color.parseColor("black");
		this.colorInActive = Color.parseColor("gray");
	}

	static class ViewHolder {
		public TextView name;
		public TextView category;
		public TextView cid;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		// A row is inflated only when the ListView offers no recycled view. Its three text views
		// are stored in a ViewHolder tag, so later calls skip the lookups.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.competitor_row, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.cid = (TextView) view.findViewById(R.id.cid);
			viewHolder.category = (TextView) view.findViewById(R.id.category);
			view.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		if(!competitors.isEmpty()) {
			holder.name.setText(competitors.get(position).getName());
			holder.cid.setText(competitors.get(position).getCid());
			holder.category.setText(competitors.get(position).getCategory());
			// Both colors are set explicitly because a recycled view keeps the background of the
			// competitor it showed before.
			if (!competitors.get(position).isActive()) {
				view.setBackgroundColor(colorInActive);
			} else {
				view.setBackgroundColor(colorBasic);
			}
		}
		// A long press on the row opens CompetitorActivity with only the cid text as an extra,
		// read back from the holder tag.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ViewHolder vHolder = (ViewHolder) v.getTag();
				Intent competitor = new Intent(v.getContext(), CompetitorActivity.class);
				competitor.putExtra("cid", vHolder.cid.getText());
				v.getContext().startActivity(competitor);
				return true;
			}
		});
		return view;
	}

	@Override
	public int getCount() {
		return competitors.size();
	}

	@Override
	public Object getItem(int position) {
		return competitors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the ids change whenever the list is replaced or
		// reordered.
		return position;
	}

	/**
	 * Swaps the backing list and redraws. It checks that it runs on the main thread, which the
	 * activity ensures by calling it inside runOnUiThread.
	 */
	public void setCompetitors(List<Competitor> competitors) {
		ThreadPreconditions.checkOnMainThread();
		this.competitors = competitors;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}

}
