/*
 * Binds one stored serie result row per CompetitorPosition: rank, name, cid, category, a status
 * column and the position score. A score of "0" shows "---" as status, any status other than OK is
 * shown as text, and deducted scores are shown in parentheses in a lighter color to mark that they
 * do not count toward the total.
 */
package com.alvaza;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvaza.model.CompetitorPosition;

public class RaceStatusSerieAdapter extends ArrayAdapter<CompetitorPosition> {
    private final Activity context;
    // Colors for text for negative score
    private int colorNormal;
    private int colorDeduct;

    private final CompetitorPosition[] competitors;

    public RaceStatusSerieAdapter(Activity context,
                                  CompetitorPosition[] competitors) {
        super(context, R.layout.registrer_position, competitors);
        this.context = context;
        this.competitors = competitors;

        colorNormal = Color.parseColor("#000000");
        colorDeduct = Color.parseColor("#C0C0C0");
    }

    static class ViewHolder {
        public TextView category;
        public TextView cid;
        public TextView name;
        public TextView rank;
        public TextView score;
        public TextView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled, so every branch below sets both text and color; otherwise a row would
        // keep a previous competitor's deduct styling.
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.serie_status_row, null);
            holder = new ViewHolder();
            holder.rank = (TextView) convertView.findViewById(R.id.rank);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.cid = (TextView) convertView.findViewById(R.id.cid);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.score = (TextView) convertView.findViewById(R.id.score);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CompetitorPosition s = competitors[position];
        holder.rank.setText(s.getRank() + "");
        holder.name.setText(s.getName());
        holder.cid.setText(s.getCid());
        holder.category.setText(s.getCategory());

        // Compared as text, so only the exact string "0" counts as no score.
        if (s.getPositionScore().equals("0")) {
            holder.status.setText("---");
        } else if (!"OK".equalsIgnoreCase(s.getStatus())) {
            holder.status.setText(s.getStatus());
        } else {
            holder.status.setText("");
        }

        holder.score.setText(s.getPositionScore() + "");
        // Deducted score, not counting in total score
        if (s.getDeduct()) {
            holder.score.setText("(" + s.getPositionScore() + ")");
            holder.score.setTextColor(colorDeduct);
        } else {
            holder.score.setTextColor(colorNormal);
        }

        return convertView;
    }
}
