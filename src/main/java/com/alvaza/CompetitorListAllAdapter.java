/*
 * Binds a list of Competitor objects to rows that show name, cid and an active checkbox, and
 * writes checkbox changes back to both the model and CompetitorDataSource. getView inflates or
 * recycles a row and caches its widgets in a ViewHolder. It also stores the row position on the
 * checkbox, so the one shared activeListener can tell which competitor to update. A long press on
 * a row opens CompetitorActivity for that row's cid, and setCompetitors swaps the whole list and
 * asks the list view to redraw.
 */
package com.alvaza;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.model.Competitor;
import com.alvaza.util.ThreadPreconditions;

import java.util.Collections;
import java.util.List;

public class CompetitorListAllAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Caches the row's widgets in the row view's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        public TextView name;
        public TextView cid;
        public CheckBox active;
    }

    private final Context context;
    /**
     * Starts empty so getCount returns 0 rather than failing before a list is set; the constructor
     * replaces it right away.
     */
    private List<Competitor> competitors = Collections.emptyList();
    protected final CompetitorDataSource db;

    public CompetitorListAllAdapter(Context ctx, CompetitorDataSource datasource, List<Competitor> values) {
        this.context = ctx;
        this.db = datasource;
        this.competitors = values;
    }

    /**
     * One listener instance serves every row; it knows nothing of the row except the position that
     * getView stored in the checkbox tag.
     */
    CompoundButton.OnCheckedChangeListener activeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("Checked: ", String.valueOf(isChecked));
            // The tag holds the Integer set in getView, parsed back from its string form.
            Integer position = new Integer("" + buttonView.getTag());

            Log.d("Position tag: ", "" + position);
            if (position != null) {
                if (position >= 0) {
                    // The position indexes whatever list is current, so it is only meaningful for
                    // the list the row was last bound with.
                    Competitor competitor = (Competitor) competitors.get(position);

                    // The in-memory competitor is updated first, so a rebind shows the new state
                    // even before the database write is logged.
                    competitor.setActive(isChecked);
                    Log.d("Competitor", competitor.getId() + " cid " + competitor.getCid());
                    Log.d("Competitor update", db.updateCompetitorStatus(competitor.getId(), isChecked) + "");
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // ViewHolder built once.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.competitor_all, parent, false);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.cid = (TextView) convertView.findViewById(R.id.cid);
            viewHolder.active = (CheckBox) convertView.findViewById(R.id.active);

            // The row's tag holds the ViewHolder; SetActiveLongClickListener reads it back from
            // the same row view.
            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) convertView.getTag();

        if (!competitors.isEmpty()) {
            viewHolder.name.setText(competitors.get(position).getName());
            viewHolder.cid.setText(competitors.get(position).getCid());

            // detach the listener so a recycled row does not update the previous competitor
            viewHolder.active.setOnCheckedChangeListener(null);
            viewHolder.active.setChecked(competitors.get(position).isActive());
            // Set before the listener is reattached, so any later tap reports this row's position
            // rather than the position of the row this view showed before.
            viewHolder.active.setTag(Integer.valueOf(position));
            viewHolder.active.setOnCheckedChangeListener(activeListener);
        }

        // A fresh listener is attached on every bind; it reads the cid from the holder at press
        // time, so recycling does not leave it pointing at an old row.
        convertView.setOnLongClickListener(new SetActiveLongClickListener());

        return convertView;
    }

    class SetActiveLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // v is the row view, whose tag is the ViewHolder stored in getView.
            CompetitorListAllAdapter.ViewHolder entryHolder = (CompetitorListAllAdapter.ViewHolder) v.getTag();

            Intent intent = new Intent(v.getContext(), CompetitorActivity.class);
            // The cid passed to CompetitorActivity is taken from the text now shown in the row,
            // not from the list.
            intent.putExtra("cid", entryHolder.cid.getText());
            v.getContext().startActivity(intent);

            // Returning true marks the long press as consumed.
            return true;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return competitors.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return competitors.get(position);
    }

    @Override
    public void onClick(View view) {

    }

    public void setCompetitors(List<Competitor> competitors) {
        // The check runs before the list is swapped, so notifyDataSetChanged is reached only from
        // the thread that check accepts.
        ThreadPreconditions.checkOnMainThread();
        // The adapter keeps the caller's list object; later edits to it show up only after another
        // notify.
        this.competitors = competitors;
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable when the list changes.
        return position;
    }
}
