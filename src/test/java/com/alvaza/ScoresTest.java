/*
 * Checks race scoring and the result screens over races stored by the Races helper, reading what
 * each screen shows through its adapters and dialogs. Before each test AsyncTask work is set to
 * run inline, competitors are cleared and a fresh SplashActivity is built; most screens are opened
 * by clicking one of its buttons and building the activity from the intent it started. The
 * expected rows, written as rank, name, score and status, encode the rules: each sailor's worst
 * race is discarded from the total and shown in brackets, ties carry the deciding rule A8_1 or
 * A8_2, and each class or division is ranked on its own.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.ScoreDataSource;
import com.alvaza.model.CompetitorPosition;
import com.alvaza.model.CompetitorPositionGroup;
import com.alvaza.model.ScoreStatusList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scoring recorded races and the result screens that show them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

    /**
     * Singleton used to clear, create and deactivate sailors.
     */
    private CompetitorDataSource data;
    /**
     * Used to recompute scores and read series and positions back.
     */
    private ScoreDataSource scores;
    /**
     * Built fresh before each test; serves as the Context for Races and as the launcher of the
     * result screens.
     */
    private SplashActivity splash;

    @Before
    public void clearData() {
        // Runs every AsyncTask on the calling thread, so screens that load in the background hold
        // their data once setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        data = CompetitorDataSource.getInstance(RuntimeEnvironment.getApplication());
        data.deleteAllCompetitorData();
        scores = ScoreDataSource.getInstance(RuntimeEnvironment.getApplication());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private <T extends Activity> T open(int button, Class<T> screen) {
        // Idling after the click runs any start the button posted; if nothing was started, next is
        // null and the class check throws.
        splash.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The adapter of a pager page, shown first. */
    private static BaseExpandableListAdapter page(FragmentActivity activity, int position) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager);
        // Selecting the page before looking it up makes the pager create its fragment.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, which is
        // how the chosen page's fragment is found.
        View root = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
        return (BaseExpandableListAdapter) ((android.widget.ExpandableListView) root.findViewById(R.id.listView)).getExpandableListAdapter();
    }

    /** Each row of a group as shown: rank, name, score and status. */
    private static List<String> rows(BaseExpandableListAdapter adapter, int group) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            // Each child view is built afresh with no view to reuse and no parent.
            View row = adapter.getChildView(group, i, false, null, null);
            // The four texts are joined with spaces and trimmed, so a row with an empty status
            // reads "3 Cat 9".
            rows.add((text(row, R.id.rank) + " " + text(row, R.id.name) + " " + text(row, R.id.score) + " " + text(row, R.id.status)).trim());
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks a list dialog item by its label rather than its index.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> raceRanks(String race) {
        // Scores are recomputed first so changes made through the data sources or dialogs are
        // included; rows come in the order getSeriePositionsByCategory returns them.
        scores.updateSerieScores();
        List<String> ranks = new ArrayList<String>();
        for (CompetitorPosition p : scores.getSeriePositionsByCategory("" + scores.getSerieId(race))) {
            ranks.add(p.getRank() + " " + p.getName() + " " + p.getPositionScore() + " " + p.getStatus());
        }
        return ranks;
    }

    @Test
    public void resultsBySerieRankTheTotalWithDiscardsAndTheTieRule() {
        Races.sailFour(splash);
        StatusActivity status = open(R.id.button3, StatusActivity.class);
        // Five pages: the serie total and one per race, with Race 1 the last.
        assertEquals(5, status.mSectionsPagerAdapter.getCount());
        BaseExpandableListAdapter total = page(status, 0);
        assertEquals(Arrays.asList("1 Bob 4 A8_2", "2 Ann 4 A8_2", "3 Cat 9"), rows(total, 0));
        assertEquals("Race 1", status.mSectionsPagerAdapter.getPageTitle(4));
        List<String> race1 = rows(page(status, 4), 0);
        assertEquals("1 Ann 1", race1.get(0));
        // Cat's DNF counts as 4 (three sailors plus one) and is bracketed as her discard.
        assertEquals("3 Cat (4) DNF", race1.get(2));

        // Clicking a tied row must explain the tie rule that decided it.
        total.getChildView(0, 0, false, null, null).performClick();
        assertEquals(status.getString(R.string.info_message_A8_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachClassIsScoredOnItsOwnAndAnInactiveSailorKeepsHisScore() {
        data.createCompetitor("Ann", "1", "Laser", null);
        data.createCompetitor("Bob", "2", "Laser", null);
        data.createCompetitor("Cid", "3", "Optimist", null);
        Races.record(splash, 1, "1000", "2000", "2000");
        List<String> ranks = Arrays.asList("1 Ann 1 OK", "2 Bob 2 OK", "1 Cid 1 OK");
        assertEquals(ranks, raceRanks("Race 1"));

        long ann = data.getCompetitorByCid("1").getId();
        data.updateCompetitorStatus(ann, false);
        // The recalculation with Ann inactive is run but not checked; turning her back on must
        // restore the earlier ranks.
        raceRanks("Race 1");
        data.updateCompetitorStatus(ann, true);
        assertEquals(ranks, raceRanks("Race 1"));
    }

    @Test
    public void aTieOfThreeIsRankedOneByOneByBothRules() {
        data.createCompetitor("Ada", "1", "Optimist", new String[] { "Junior" });
        data.createCompetitor("Bea", "2", "Optimist", new String[] { "Junior" });
        data.createCompetitor("Cid", "3", "Optimist", new String[] { "Junior" });
        Races.record(splash, 1, "1000", "2000", "3000");
        Races.record(splash, 2, "3000", "2000", "1000");
        StatusActivity status = open(R.id.button3, StatusActivity.class);
        assertEquals(Arrays.asList("1 Cid 4 A8_2", "2 Ada 4 A8_2", "3 Bea 4 A8_1"), rows(page(status, 0), 0));
    }

    @Test
    public void theOverallPageIsRanked() {
        Races.sailFour(splash);
        // With isOverallEnabled on, page 1 must be the overall ranking; with one class it matches
        // the total.
        PreferenceManager.getDefaultSharedPreferences(splash).edit().putBoolean("isOverallEnabled", true).commit();
        StatusActivity status = open(R.id.button3, StatusActivity.class);
        assertEquals(status.getString(R.string.label_overall), status.mSectionsPagerAdapter.getPageTitle(1));
        assertEquals(Arrays.asList("1 Bob 4 A8_2", "2 Ann 4 A8_2", "3 Cat 9"), rows(page(status, 1), 0));
    }

    @Test
    public void resultsByClassShowEachRaceAndTheTotal() {
        Races.sailFour(splash);
        StatusCategoryActivity status = open(R.id.button4, StatusCategoryActivity.class);
        assertEquals("Laser", status.mSectionsPagerAdapter.getPageTitle(0));
        BaseExpandableListAdapter page = page(status, 0);
        assertEquals(5, page.getGroupCount());
        assertEquals("Race 4", ((CompetitorPositionGroup) page.getGroup(3)).groupName);
        assertEquals(Arrays.asList("1 Bob 1", "2 Ann 2", "3 Cat 3"), rows(page, 3));
        assertEquals(status.getString(R.string.label_serietotal), ((CompetitorPositionGroup) page.getGroup(4)).groupName);
    }

    @Test
    public void resultsByDivisionRankWithinEachDivision() {
        Races.sailFour(splash);
        StatusCategoryDivisionActivity status = open(R.id.button5, StatusCategoryDivisionActivity.class);
        BaseExpandableListAdapter page = page(status, 0);
        assertEquals("Junior", ((CompetitorPositionGroup) page.getGroup(0)).groupName);
        assertEquals(Arrays.asList("1 Ann 4 A8_2", "2 Cat 9"), rows(page, 0));
        assertEquals(Arrays.asList("1 Bob 4 A8_2"), rows(page, 1));
    }

    @Test
    public void racePagesMoveACompetitorToAChosenRank() {
        Races.sailFour(splash);
        // Scores are computed before the screen opens so its pages have positions to show.
        scores.updateSerieScores();
        RaceStatusSerieActivity status = Robolectric.buildActivity(RaceStatusSerieActivity.class,
                new Intent(splash, RaceStatusSerieActivity.class)).setup().get();
        ((android.support.v4.view.ViewPager) status.findViewById(R.id.pager)).setCurrentItem(4);
        shadowOf(status).clickMenuItem(R.id.action_adjust);
        choose("3 - Cat");
        choose("1");

        assertEquals(SplashActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("1 Cat 1 OK", "2 Ann 2 OK", "3 Bob 3 OK"), raceRanks("Race 1"));
    }

    @Test
    public void adjustFromTheResultScreenPreselectsTheOwnRankAndMovesTheOthers() {
        Races.sailFour(splash);
        StatusActivity status = open(R.id.button3, StatusActivity.class);
        status.mViewPager.setCurrentItem(1);
        shadowOf(status).clickMenuItem(R.id.action_adjust);
        // Opening the adjust dialog must leave the pager unchanged.
        assertEquals(5, status.mSectionsPagerAdapter.getCount());
        assertEquals(status.getString(R.string.label_serietotal), status.mSectionsPagerAdapter.getPageTitle(0));

        Dialog adjust = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) adjust.findViewById(R.id.competitor)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the second competitor must preselect that sailor's own rank, 2, in the rank
        // spinner.
        assertEquals("2", ((Spinner) adjust.findViewById(R.id.rank)).getSelectedItem());

        ((Spinner) adjust.findViewById(R.id.competitor)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) adjust.findViewById(R.id.radio_status)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) adjust.findViewById(R.id.status)).setSelection(ScoreStatusList.getShownScoreCodes().indexOf("ZFP"));
        shadowOf(Looper.getMainLooper()).idle();
        // With the status option chosen, the subsequent switch must be hidden; choosing the rank
        // option must show it again.
        assertEquals(View.GONE, adjust.findViewById(R.id.subsequent_line).getVisibility());
        ((RadioButton) adjust.findViewById(R.id.radio_rank)).setChecked(true);
        assertEquals(View.VISIBLE, adjust.findViewById(R.id.subsequent_line).getVisibility());
        ((Spinner) adjust.findViewById(R.id.rank)).setSelection(0);
        ((Switch) adjust.findViewById(R.id.subsequent)).setChecked(true);
        adjust.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The ZFP pick is left behind once the rank option is chosen: Cat moves to rank 1 with the
        // others shifted down, all OK.
        assertEquals(Arrays.asList("1 Cat 1 OK", "2 Bob 2 OK", "3 Ann 3 OK"), raceRanks("Race 4"));
    }

    @Test
    public void adjustFromTheMenuGivesRedressWithAScore() {
        Races.sailFour(splash);
        shadowOf(splash).clickMenuItem(R.id.action_adjust);
        choose("Race 2");
        pressOk();
        Dialog adjust = ShadowDialog.getLatestDialog();
        // The adjust dialog must list all three sailors of the chosen race.
        assertEquals(3, ((Spinner) adjust.findViewById(R.id.competitor)).getCount());
        ((RadioButton) adjust.findViewById(R.id.radio_status)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner code = (Spinner) adjust.findViewById(R.id.status);
        // The code is chosen before the competitor; the score text is set last, just before OK.
        code.setSelection(ScoreStatusList.getShownScoreCodes().indexOf("RDG"));
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) adjust.findViewById(R.id.competitor)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) adjust.findViewById(R.id.score)).setText("1.5");
        adjust.findViewById(R.id.ok).performClick();

        assertEquals(Arrays.asList("1 Bob 1 OK", "2 Cat 1.5 RDG", "3 Ann 2 OK"), raceRanks("Race 2"));
    }

    @Test
    public void deleteOneSerieThenAll() {
        Races.sailFour(splash);
        shadowOf(splash).clickMenuItem(R.id.action_clear_serie_this);
        choose("Race 2");
        pressOk();
        assertEquals("Deleted Race 2 and its scores", ShadowToast.getTextOfLatestToast());
        assertEquals(0, scores.getSerieId("Race 2"));
        assertEquals(3, scores.getSerieNames(false, false).length);

        StatusActivity status = open(R.id.button3, StatusActivity.class);
        // Clearing all series from the status screen must leave getSerieNames returning null.
        shadowOf(status).clickMenuItem(R.id.action_clear_serie_all);
        assertNull(scores.getSerieNames(false, false));
        assertEquals(splash.getString(R.string.info_message_serie_status_erase_all), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutRacesTheButtonsAndMenuExplain() {
        int[] buttons = { R.id.button3, R.id.button4, R.id.button5 };
        for (int button : buttons) {
            splash.findViewById(button).performClick();
            assertEquals(splash.getString(R.string.info_message_race_status_no_races),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        shadowOf(splash).clickMenuItem(R.id.action_adjust);
        assertEquals(splash.getString(R.string.info_message_race_no_races),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The screen finishes and hands over to the main menu. */
    private static void givesWayToTheMenu(Activity screen) {
        // The screen must be finishing and must have started SplashActivity.
        assertTrue(screen.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultScreensWithNothingToShowGiveWayToTheMenu() {
        data.createCompetitor("Ann", "1", "Laser", new String[] { "Junior" });
        data.createCompetitor("Bob", "2", "Laser", new String[] { "Junior" });
        Races.record(splash, 1, "1000", "2000");
        givesWayToTheMenu(open(R.id.button5, StatusCategoryDivisionActivity.class));
        for (CompetitorPosition sailor : data.getActiveCompetitorPositionsAsArray()) {
            data.updateCompetitorStatus(sailor.getId(), false);
        }
        givesWayToTheMenu(open(R.id.button4, StatusCategoryActivity.class));
        givesWayToTheMenu(open(R.id.button5, StatusCategoryDivisionActivity.class));
        shadowOf(splash).clickMenuItem(R.id.action_adjust);
        Dialog adjust = ShadowDialog.getLatestDialog();
        adjust.findViewById(R.id.ok).performClick();
        // With no sailor to adjust, pressing OK must still close the dialog.
        assertFalse(adjust.isShowing());

        scores.deleteAllSeries();
        // With every serie deleted, both status screens built directly must give way to the menu.
        givesWayToTheMenu(Robolectric.buildActivity(StatusActivity.class).setup().get());
        givesWayToTheMenu(Robolectric.buildActivity(RaceStatusSerieActivity.class).setup().get());
    }
}
