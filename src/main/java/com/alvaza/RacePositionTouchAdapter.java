/*
 * Shows race competitors as rows and reads horizontal swipes on them as results. A left swipe past
 * the threshold records a finish time and OK status. A right swipe clears the row, and on a row
 * not yet recorded it also opens a dialog to choose a score code. Results are written straight
 * into the CompetitorPosition array shared with the owning activity, which stores it when the race
 * ends. A single instance is the touch listener for every row, so the gesture fields hold the
 * state of one gesture at a time and are reset on each ACTION_DOWN.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.ScoreStatus;
import com.alvaza.model.ScoreStatusList;

import java.util.ArrayList;
import java.util.List;

public class RacePositionTouchAdapter extends ArrayAdapter<CompetitorPosition> implements View.OnTouchListener {

    // --- Settings -----------------------
    private final int SWIPE_ACCEPTED_DISTANCE = 20; // (pixels) distance must be swiped before values are recognized
    // --- Variables that are global across the class (that adapter) ---
    float lastX;
    /**
     * readyForDrop means the current gesture is past the threshold and a release will record it.
     * setStatusCode means that release should also open the score-code dialog.
     */
    boolean readyForDrop = false;
    boolean setStatusCode = false;


    // colors, used in the onTouch-method
    private int colorBasic, colorMarked, colorOk, colorStatusSet, colorUnmarked;
    private final Activity context;
    private final CompetitorPosition[] competitors;

    public RacePositionTouchAdapter(Activity context, CompetitorPosition[] competitors) {
        super(context, R.layout.registrer_position, competitors);
        this.context = context;
        this.competitors = competitors;
        Log.d(this.getClass().getSimpleName(), "Adapter competitors "+competitors.length);

        //-- Read color defaults
        colorBasic = Color.parseColor("black");
        colorMarked = Color.parseColor("green");
        colorOk = Color.rgb(0x75, 0x75, 0x75);
        colorStatusSet = Color.parseColor("gray");
        colorUnmarked = Color.parseColor("red");
    }

    /**
     * Holds the row's text views plus a copy of the row's state. v_pos links a recycled view back
     * to its index in the shared array.
     */
    static class ViewHolder {
        public TextView v_category;
        public TextView v_cid;
        public long v_id;
        public TextView v_name;
        public boolean v_ok;
        public int v_pos;
        public long v_time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.registrer_position, null);
            holder = new ViewHolder();
            holder.v_name = (TextView) convertView.findViewById(R.id.name);
            holder.v_cid = (TextView) convertView.findViewById(R.id.cid);
            holder.v_category = (TextView) convertView.findViewById(R.id.category);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CompetitorPosition s = competitors[position];
        holder.v_name.setText(s.getName());
        holder.v_cid.setText(s.getCid());
        holder.v_category.setText(s.getCategory());
        holder.v_id = s.getId();
        // A row counts as recorded only when its status is OK and its time is positive. Any other
        // row, including one with a chosen score code, is painted colorBasic when it is bound
        // again.
        holder.v_ok = ScoreStatus.OK.name().equalsIgnoreCase(s.getStatus());
        holder.v_time = s.getTime();
        holder.v_pos = position;

        if (holder.v_ok && holder.v_time > 0)
            convertView.setBackgroundColor(colorOk);
        else
            convertView.setBackgroundColor(colorBasic);

        // Set on every bind, because recycled views are reused for other positions and onTouch
        // reads their ViewHolder tag.
        convertView.setOnTouchListener(this);

        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // lastX - x, so the value is positive when the finger moves left. Example: down at 300 and
        // now at 250 gives 50, a left swipe; now at 340 gives -40, a right swipe.
        float dragDistance = lastX - event.getX();

        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // save coordinates and set "flags" we use
                lastX = event.getX();
                readyForDrop = false;
                setStatusCode = false;

                break;
            // Handles up, cancel and every other action that is not a move; only a release records
            // the row. The listed order of the cases does not change how they match.
            default:
                if (readyForDrop && event.getAction() == MotionEvent.ACTION_UP) {
                    handleTouchFinished(v, dragDistance);
                } else if (readyForDrop) {
                    v.setBackgroundColor(((ViewHolder) v.getTag()).v_ok ? colorOk : colorBasic);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Moving left past the threshold also clears setStatusCode, so a gesture that
                // swings right and then left records OK without opening the dialog.
                if (dragDistance > SWIPE_ACCEPTED_DISTANCE) {
                    // really mades no sense to set the same value for "readyForDrop" every time
                    v.setBackgroundColor(colorMarked);
                    readyForDrop = true;
                    setStatusCode = false;
                } else {
                    // The cast holds because getView and this method only ever set plain
                    // background colors on rows.
                    ColorDrawable cd = (ColorDrawable) v.getBackground();
                    int val = cd.getColor();

                    if (-dragDistance > SWIPE_ACCEPTED_DISTANCE) {
                        v.setBackgroundColor(colorUnmarked);
                        readyForDrop = true;
                        // Checked before the repaint takes effect. On the first move past the
                        // threshold val is still the row's own color, so only a row not yet
                        // recorded asks for a code. Later moves see the red color and leave the
                        // flag unchanged.
                        if (colorBasic == val)
                            setStatusCode = true;
                    } else {
                        // When the finger comes back inside the threshold the mark is withdrawn
                        // and the row is repainted as it was recorded.
                        if (readyForDrop) {
                            v.setBackgroundColor(((ViewHolder) v.getTag()).v_ok ? colorOk : colorBasic);
                            readyForDrop = false;
                        }
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Only reached on ACTION_UP while readyForDrop is true, so the else branch below is not
     * reached from the shown call site.
     */
    private void handleTouchFinished(View v, float dragDistance) {

        ViewHolder holder = (ViewHolder) v.getTag();
        // Timestamped at release. A right swipe then replaces the time with 0 so the activity
        // treats the row as unfinished.
        holder.v_time = System.currentTimeMillis();

        if (readyForDrop) {
            if (dragDistance > SWIPE_ACCEPTED_DISTANCE) {
                v.setBackgroundColor(colorOk);
                holder.v_ok = true;
            } else {
                v.setBackgroundColor(colorBasic);
                holder.v_ok = false;
                holder.v_time = 0;
            }

            // Writes straight into the shared array, which the activity reads at the end of the
            // race.
            CompetitorPosition s = competitors[holder.v_pos];
            // A cleared row gets an empty status, which the activity turns into DNF at race end
            // unless the dialog below sets a code.
            s.setStatus(holder.v_ok ? ScoreStatus.OK.name() : "");
            s.setTime(holder.v_time);
            if (setStatusCode) {
                dialogSetScoreStatus(context, s, v);
            }

        } else {
            holder.v_ok = false;
        }
    }

    /**
     * Reads from the view's holder, not the shared array, and returns 0 for any row not marked OK.
     */
    public long getRegistreredTime(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        return (holder.v_ok) ? holder.v_time : 0;
    }

    /**
     * Single-choice dialog of score codes. It can be dismissed without choosing, which leaves the
     * empty status set in handleTouchFinished.
     */
    private void dialogSetScoreStatus(Activity activity,
                                      final CompetitorPosition position, final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(
                R.string.dialog_status));

        List<String> values = new ArrayList<String>();
        for (String v : ScoreStatusList.getMaxScoreCodes())
            values.add(v);

        final CharSequence[] choiceList = values.toArray(new CharSequence[values.size()]);

        builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Choosing a code sets the time to 0 so the activity stores it through its
                // not-finished branch, with this code as the status.
                position.setStatus(choiceList[item].toString());
                position.setTime(0);
                view.setBackgroundColor(colorStatusSet);
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
