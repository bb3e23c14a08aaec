/*
 * Runs a live race: it lists the active competitor positions, filtered to the "categories" extra
 * when one is given, and lets the race officer register finishers by swiping rows in
 * RacePositionTouchAdapter. The adapter and its status dialog write time and status into the same
 * CompetitorPosition array this activity holds. The action_end menu item then turns that array
 * into a new serie in ScoreDataSource, with one score per competitor. When the "race_times"
 * preference is on, a start dialog sets timeStart. Back, Up and action_cancel all leave without
 * writing anything.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.ScoreStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RacePositionTouchActivity extends ListActivity {

    private RacePositionTouchAdapter adapter;
    /**
     * Same array instance that is handed to the adapter, so every swipe registered in the list is
     * visible here when the race is ended.
     */
    private CompetitorPosition[] competitors;
    private CompetitorDataSource datasource;
    /**
     * timeStart stays 0 unless the start dialog is confirmed. timeFinish is only computed in the
     * action_end branch.
     */
    private long timeStart, timeFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeStart = 0l;

        Log.d(getLocalClassName(), "onCreate being called");
        datasource = CompetitorDataSource.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> categories = extras.getStringArrayList("categories");
            Log.d(getClass().getSimpleName(), "categories are  " + categories);
            // An empty list is treated like a missing one, so the fallback below loads every
            // active competitor instead of showing an empty race.
            if (categories != null && !categories.isEmpty() && categories.size() > 0) {
                competitors = datasource.getActiveCompetitorPositionsAsArray(categories);
            }
        }

        if (competitors == null) {
            // If no categories were passed, show all
            competitors = datasource.getActiveCompetitorPositionsAsArray();
        }

        adapter = new RacePositionTouchAdapter(this, competitors);
        setListAdapter(adapter);

        getListView();

        // Ask and set the starttime for the race
        boolean askForTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("race_times", false);
        if (askForTime) {
            // The dialog cannot be cancelled, so the officer must press its button, and that press
            // stamps the start time. With the preference off, the serie is stored with a start
            // time of 0.
            dialogStartRaceTimer(this);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(getLocalClassName(), "onBackPressed being called");
        // Back does not finish directly; only the dialog's OK button finishes, and no scores are
        // written on that path.
        dialogOkCancelSubAction(R.string.info_title_confirm,
                R.string.info_message_race_status_cancel, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(getLocalClassName(), "onPause being called");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(getLocalClassName(), "onPostCreate being called");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(getLocalClassName(), "onRestoreInstanceState being called");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(getLocalClassName(), "onSaveInstanceState being called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(getLocalClassName(), "onStop being called");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(getLocalClassName(), "onStart being called");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.race_position, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                dialogOkCancelSubAction(R.string.info_title_confirm,
                        R.string.info_message_race_status_cancel, this);
                return true;
            }
            case R.id.action_cancel: {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.info_message_race_status_cancel),
                        Toast.LENGTH_SHORT).show();
                // Finishes without creating a serie, so all swipes registered in this session are
                // discarded.
                finish();
                return true;
            }
            case R.id.action_end: {
                // One clock reading is used both as the starting value for timeFinish and as the
                // time stored for every competitor without a registered finish.
                long timeRun = System.currentTimeMillis();
                timeFinish = timeRun;
                ScoreDataSource score = ScoreDataSource.getInstance(this);

                String serie = getResources().getString(
                        R.string.title_race_serie_prefix);
                // Finds the first free serie name: with the prefix "Race" and "Race 1" and "Race
                // 2" already present, getSerieId returns non-zero for both and index ends at 3.
                int index = 1;
                while (score.getSerieId(serie + " " + index) != 0) {
                    index++;
                }

                // The returned id is passed as a string to every createScore call below and to
                // setSerieTimeStamps.
                int sid = score.createSerie(serie + " " + index, true, true);

                // The adapter and the status dialog write every swipe and code into this array.
                for (int i = 0; i < competitors.length; i++) {
                    CompetitorPosition c = competitors[i];
                    long time = c.getTime();
                    // A positive time means the adapter recorded a left swipe for this row. A
                    // right swipe or a status-code choice sets the time to 0.
                    if (time > 0) {
                        // Keeps the earliest registered finish. Example: times 1000 and 1200 with
                        // timeRun 5000 give timeFinish 1000. With no finishers, timeFinish stays
                        // at timeRun.
                        if (timeFinish > time)
                            timeFinish = time;
                        Log.d(getLocalClassName(), c.getName() + " finished: "
                                + time);
                        score.createScore(sid + "", c.getId() + "", time, 0f,
                                ScoreStatus.OK.name());
                    } else {
                        // Competitor is not following the course
                        if (c.getStatus().equals(""))
                            c.setStatus(ScoreStatus.DNF.name());
                        // Competitors whose status was never set by the status dialog are stored
                        // as DNF. Codes chosen in that dialog are stored unchanged.
                        score.createScore(sid + "", c.getId() + "", timeRun, 0f,
                                c.getStatus());
                        Log.d(getLocalClassName(), c.getName() + " status "
                                + c.getStatus() + ": " + timeRun);
                    }
                }

                // The serie's start is 0 when no start dialog was shown, so the dates logged below
                // then start at the epoch.
                score.setSerieTimeStamps(sid + "", timeStart, timeFinish);

                SimpleDateFormat full = new SimpleDateFormat("dd. MMM yyyy HH:mm:ss");
                SimpleDateFormat date = new SimpleDateFormat("dd. MMM yyyy");
                SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
                Date dS = new Date(timeStart);
                Date dF = new Date(timeFinish);

                // Dates are compared as text so that a race within one calendar day is logged with
                // the date only once.
                if (date.format(dS).equalsIgnoreCase(date.format(dF)))
                    Log.d(getLocalClassName(), date.format(dS)
                            + ": Race started " + time.format(dS) + " ("
                            + timeStart + ") finished " + time.format(dF)
                            + " (" + timeFinish + ")");
                else
                    Log.d(getLocalClassName(), "Race started " + full.format(dS)
                            + " (" + timeStart + ") finished "
                            + full.format(dF) + " (" + timeFinish + ")");

                Toast.makeText(this, getResources().getString(R.string.info_message_race_status_end), Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }
            case R.id.action_help: {
                Toast.makeText(this, getResources().getString(R.string.help_register_content), Toast.LENGTH_LONG).show();
                return true;
            }
            default: {
                return true;
            }
        }
    }

    protected void onDragListener(DragEvent event) {
    }

    /**
     * Called from the start dialog's button listener, not during onCreate itself.
     */
    protected void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    /**
     * Confirmation dialog used by Back and Up. OK finishes the activity, Cancel only closes the
     * dialog, and setCancelable(false) stops a tap outside from closing it.
     */
    private void dialogOkCancelSubAction(int r_title, int r_message,
                                         final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(r_title));
        builder.setMessage(getResources().getString(r_message));

        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        finish();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    private void dialogStartRaceTimer(
            final RacePositionTouchActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_timer_title));
        builder.setMessage(getResources().getString(R.string.dialog_timer_message));

        builder.setCancelable(false);

        builder.setPositiveButton(
                getResources().getString(R.string.dialog_timer_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The timestamp is taken when the button is pressed, not when the dialog
                        // is shown.
                        activity.setTimeStart(System.currentTimeMillis());
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
