/*
 * Drives RacePositionTouchActivity with real touch events under Robolectric and checks, by
 * querying the scores table directly, which status each sailor ends with. Each test clears the
 * competitors, creates sailors through CompetitorDataSource, opens the race screen from
 * SplashActivity or with a plain intent, and swipes rows through the gesture helpers. In the
 * expected rows a left swipe gives OK, a right swipe on an unmarked row opens the status-code
 * dialog, a right swipe on a finished row clears the finish, and untouched rows end as DNF. Ending
 * the race stores it as a serie named Race 1, then Race 2.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recording a race on RacePositionTouchActivity, as a user swipes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    /**
     * Singleton used to clear and create sailors before each race is opened.
     */
    private CompetitorDataSource data;
    /**
     * Used only for reading back series; its private database field is also read directly by
     * scoreRows.
     */
    private ScoreDataSource scores;

    /**
     * Competitors are wiped before each test so sail numbers 1, 2, 3 and row counts match the
     * expectations; series are not cleared here.
     */
    @Before
    public void clearData() {
        data = CompetitorDataSource.getInstance(RuntimeEnvironment.getApplication());
        data.deleteAllCompetitorData();
        scores = ScoreDataSource.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Pops the next intent started anywhere in the application, or null when none is queued, so it
     * works whichever activity launched the race screen.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static RacePositionTouchActivity race(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the list and any dialog
        // shown on start exist on return.
        return Robolectric.buildActivity(RacePositionTouchActivity.class, intent).setup().get();
    }

    private static View row(RacePositionTouchActivity race, int position) {
        ListView list = race.getListView();
        // Idling first lets the list lay out its children before one is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one; with position 5 and first visible 3, child 2 is returned, and a row off
        // screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger put down on the row and moved sideways by dx before it lifts. */
    private static void swipe(View row, float dx) {
        // The finger goes down at x 200, so dx -60 ends at 140 (a left swipe) and dx 60 at 260 (a
        // right swipe).
        gesture(row, MotionEvent.ACTION_UP, 200 + dx);
    }

    /** A finger that goes down on the row, moves through the given x positions and ends with the action. */
    private static void gesture(View row, int end, float... xs) {
        // All events share one down time, event time and y of 10.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 10, 0));
        for (float x : xs) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        // The closing event repeats the last x, so xs must hold at least one value or indexing it
        // throws.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, end, xs[xs.length - 1], 10, 0));
    }

    /** Swipes right on a fresh row and picks the code in the status dialog. */
    private static void code(View row, String status) {
        // A right swipe of 60 on a row with no finish is what opens the status dialog; the code is
        // then found by its label among the dialog items.
        swipe(row, 60);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(status));
    }

    /** "cid status" of each score row of the serie, by sail number. */
    private List<String> scoreRows(String serie) {
        // Reads the data source's private database field by reflection so the stored rows are
        // checked without going through its getters.
        SQLiteDatabase db = (SQLiteDatabase) ReflectionHelpers.getField(scores, "database");
        // Joins each score to its sailor and serie by id; ordering by cid*1 makes SQLite compare
        // sail numbers as numbers, so 10 sorts after 9 rather than after 1.
        Cursor cursor = db.rawQuery("SELECT competitors.cid, scores.status FROM scores"
                + " JOIN competitors ON scores.cid=competitors._id JOIN series ON scores.sid=series._id"
                + " WHERE series.name=? ORDER BY competitors.cid*1", new String[] { serie });
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void startARaceWithNoOneOneClassOrAChoiceOfClasses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.button2).performClick();
        assertEquals(splash.getString(R.string.info_message_race_start_no_competitors),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted());

        // A single class opens the race directly with its one sailor listed.
        data.createCompetitor("Ann", "1", "Laser", null);
        splash.findViewById(R.id.button2).performClick();
        assertEquals(1, race(nextStarted()).getListAdapter().getCount());

        data.createCompetitor("Bob", "2", "Optimist", null);
        data.createCompetitor("Cid", "3", "420", null);
        splash.findViewById(R.id.button2).performClick();
        // Idling lets the class dialog appear before its items are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking item 0 and then OK must yield the categories Laser and Optimist, a race of two
        // sailors with Ann first, and Cid in 420 left out.
        shadowOf(classes).clickOnItem(0);
        classes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chosen = nextStarted();
        assertEquals(Arrays.asList("Laser", "Optimist"), chosen.getStringArrayListExtra("categories"));
        RacePositionTouchActivity race = race(chosen);
        assertEquals(2, race.getListAdapter().getCount());
        assertEquals("Ann", ((TextView) row(race, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void recordFinishesAndCodesThenEndTheRace() {
        for (int i = 1; i <= 4; i++) {
            data.createCompetitor("Sailor " + i, "" + i, "Laser", null);
        }
        // With race_times on, the race screen must open a timer dialog that cannot be cancelled;
        // confirming it is expected to record the start time checked after the race ends.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("race_times", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).clickMenuItem(R.id.action_positions);
        RacePositionTouchActivity race = race(nextStarted());
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(timer).isCancelable());
        timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 (sail 1) stays untouched; sail 2 finishes; sail 3 finishes and is then swiped
        // right, which must clear the finish; sail 4 gets DNS; untouched and cleared rows both end
        // as DNF.
        swipe(row(race, 1), -60);
        swipe(row(race, 2), -60);
        swipe(row(race, 2), 60);
        code(row(race, 3), "DNS");
        shadowOf(race).clickMenuItem(R.id.action_end);

        // The finish time must not precede the start time recorded when the timer dialog was
        // confirmed.
        assertEquals(Arrays.asList("1 DNF", "2 OK", "3 DNF", "4 DNS"), scoreRows("Race 1"));
        int sid = scores.getSerieId("Race 1");
        assertTrue(scores.getSerieStartTime(sid) > 0);
        assertTrue(scores.getSerieFinishTime(sid) >= scores.getSerieStartTime(sid));
        assertEquals(race.getString(R.string.info_message_race_status_end), ShadowToast.getTextOfLatestToast());
        assertTrue(race.isFinishing());

        // A second race ended at once must still store a row for each of the four sailors, under
        // the next serie name, Race 2.
        RacePositionTouchActivity second = race(new Intent(splash, RacePositionTouchActivity.class));
        shadowOf(second).clickMenuItem(R.id.action_end);
        assertEquals(4, scoreRows("Race 2").size());
    }

    @Test
    public void cancelBackAndHelpSaveNothing() {
        data.createCompetitor("Ann", "1", "Laser", null);
        RacePositionTouchActivity race = race(new Intent(RuntimeEnvironment.getApplication(), RacePositionTouchActivity.class));
        swipe(row(race, 0), -60);

        shadowOf(race).clickMenuItem(R.id.action_help);
        assertEquals(race.getString(R.string.help_register_content), ShadowToast.getTextOfLatestToast());
        race.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(race.getString(R.string.info_message_race_status_cancel), shadowOf(confirm).getMessage().toString());
        // The confirmation is still open, so the screen must not be finishing yet.
        assertFalse(race.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(race.isFinishing());

        RacePositionTouchActivity again = race(new Intent(RuntimeEnvironment.getApplication(), RacePositionTouchActivity.class));
        shadowOf(again).clickMenuItem(R.id.action_cancel);
        assertTrue(again.isFinishing());
        // getSerieNames returns null when no serie exists, so neither way out saved a race.
        assertNull(scores.getSerieNames(false, false));
    }

    @Test
    public void aCodedRowScrolledOutAndBackKeepsItsCode() {
        for (int i = 1; i <= 40; i++) {
            data.createCompetitor("Sailor " + i, "" + i, "Laser", null);
        }
        RacePositionTouchActivity race = race(new Intent(RuntimeEnvironment.getApplication(), RacePositionTouchActivity.class));
        code(row(race, 0), "DNS");
        ListView list = race.getListView();
        list.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the list really scrolled away from the first row.
        assertTrue(list.getFirstVisiblePosition() > 0);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(race).clickMenuItem(R.id.action_end);

        assertEquals("1 DNS", scoreRows("Race 1").get(0));
    }

    @Test
    public void aWithdrawnOrCancelledSwipeRecordsNothingNew() {
        data.createCompetitor("Ann", "1", "Laser", null);
        data.createCompetitor("Bob", "2", "Laser", null);
        // A title extra is passed, yet the serie is still stored as Race 1.
        RacePositionTouchActivity race = race(new Intent(RuntimeEnvironment.getApplication(), RacePositionTouchActivity.class).putExtra("title", "Race"));
        assertEquals(2, race.getListAdapter().getCount());
        swipe(row(race, 0), -60);
        // The background colour shown after a finish, kept to compare once the withdrawn gesture
        // is done.
        int finished = ((ColorDrawable) row(race, 0).getBackground()).getColor();
        gesture(row(race, 0), MotionEvent.ACTION_UP, 260, 200);
        assertEquals(finished, ((ColorDrawable) row(race, 0).getBackground()).getColor());
        gesture(row(race, 1), MotionEvent.ACTION_CANCEL, 140);
        shadowOf(race).clickMenuItem(R.id.action_end);

        assertEquals(Arrays.asList("1 OK", "2 DNF"), scoreRows("Race 1"));
    }
}
