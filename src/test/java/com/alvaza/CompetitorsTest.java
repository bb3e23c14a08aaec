/*
 * Robolectric tests that work the competitor, class and division screens the way a user would:
 * typing into fields, picking spinner entries, clicking menu items, answering dialogs and
 * long-pressing rows. Each test then checks the data sources, the list adapters or the next
 * started activity. The competitor data source is a shared instance that is wiped before every
 * test. The helpers idle the main looper after clicks so that posted work has run before anything
 * is asserted.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alvaza.db.CategoryDataSource;
import com.alvaza.db.CompetitorDataSource;
import com.alvaza.db.DivisionDataSource;
import com.alvaza.model.Competitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Competitors, classes and divisions, driven through their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitorsTest {

    /**
     * The singleton data source, read directly to check what the screens saved.
     */
    private CompetitorDataSource data;

    @Before
    public void clearData() {
        data = CompetitorDataSource.getInstance(RuntimeEnvironment.getApplication());
        // Every test starts with no competitors, classes or divisions, so rows left by one test
        // cannot affect another.
        data.deleteAllCompetitorData();
    }

    private CompetitorDataListActivity openDataList() {
        // Reaches the data list through the splash screen's button and the intent that button
        // starts, following the real navigation.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.button1).performClick();
        return Robolectric.buildActivity(CompetitorDataListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private static ListView page(CompetitorDataListActivity list, int position) {
        // Pager position 0 holds competitors, 1 classes and 2 divisions, as the tests below use
        // them.
        return list.mSectionsPagerAdapter.getRegisteredFragment(position).listView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the latest dialog's text field and presses OK. */
    private static void answer(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        // The latest alert dialog's custom view is expected to be a single EditText.
        pressOk();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the OK handler, such as list refreshes,
        // runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row as the list shows it. */
    private static View row(ListView list, int position) {
        // Lays out pending list changes first; the ListView has children only for visible rows, so
        // the adapter position is offset by the first visible one.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static Menu optionsMenu(android.app.Activity activity) {
        // Builds the menu by calling the activity's own callbacks, so the enabled states reflect
        // the data at the moment of the call.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Intent nextStarted() {
        // Reads from the application shadow, so the intent is found whichever activity started it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listShowsEveryCompetitorWithInactiveGreyedAndSeedsClassesAndDivisions() {
        // Opening the list on an empty database is expected to seed three classes and two
        // divisions, in this order.
        openDataList();
        assertEquals(Arrays.asList("Optimist", "Laser", "420"), CategoryDataSource.getInstance(RuntimeEnvironment.getApplication()).getNames());
        assertEquals(Arrays.asList("Junior", "Senior"), DivisionDataSource.getInstance(RuntimeEnvironment.getApplication()).getNames());

        data.createCompetitor("Ann", "7", "Laser", null, true);
        data.createCompetitor("Bob", "9", "Laser", null, false);
        // A second list is built so that it loads the two competitors added after the first one
        // opened.
        ListView list = page(openDataList(), 0);
        assertEquals(2, list.getAdapter().getCount());
        // Bob was created with false as the last argument, and his row at position 1 is expected
        // to have a grey background.
        View inactive = list.getAdapter().getView(1, null, list);
        assertEquals("Bob", text(inactive, R.id.name));
        assertEquals(Color.GRAY, ((ColorDrawable) inactive.getBackground()).getColor());
    }

    @Test
    public void addCompetitorFromTheMenuSavesItsClassAndDivisions() {
        CompetitorDataListActivity list = openDataList();
        shadowOf(list).clickMenuItem(R.id.action_add_competitor);
        CompetitorActivity form = Robolectric.buildActivity(CompetitorActivity.class, nextStarted()).setup().get();
        ((EditText) form.findViewById(R.id.name)).setText("Ann");
        ((EditText) form.findViewById(R.id.cid)).setText("DEN 12");
        ((Spinner) form.findViewById(R.id.category)).setSelection(1);
        form.findViewById(R.id.division).performClick();
        // Items 0 and 1 of the division dialog are Junior and Senior.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pressOk();
        form.findViewById(R.id.ok).performClick();

        Competitor saved = data.getCompetitorByCid("DEN 12");
        assertEquals("Ann", saved.getName());
        assertEquals("Laser", saved.getCategory());
        assertEquals(Arrays.asList("Junior", "Senior"), saved.getDivisions());
        assertTrue(saved.isActive());
        // Saving a new competitor is expected to return to the data list.
        assertEquals(CompetitorDataListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSailNumberUsedInTheSameClassIsRefusedAndInAnotherClassWarned() {
        data.createCompetitor("Ann", "12", "Laser", null);
        data.createCategory("Optimist");
        data.createDivision("Junior");
        // The form is built without an intent, so it starts empty; the classes come from Ann's
        // record and createCategory.
        CompetitorActivity form = Robolectric.buildActivity(CompetitorActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.name)).setText("Bob");
        ((EditText) form.findViewById(R.id.cid)).setText("12");
        form.findViewById(R.id.ok).performClick();

        // With the default class, the test expects the within-class refusal as an alert, and no
        // second row is stored.
        assertEquals(form.getString(R.string.error_message_competitor_notunique_within_class),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, data.getAllCompetitors().size());

        ((Spinner) form.findViewById(R.id.category)).setSelection(1);
        form.findViewById(R.id.division).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pressOk();
        form.findViewById(R.id.ok).performClick();
        // In another class the same sail number is only warned about with a toast, and the
        // competitor is still saved.
        assertEquals(form.getString(R.string.error_message_competitor_notunique), ShadowToast.getTextOfLatestToast());
        for (Competitor sailor : data.getAllCompetitors()) {
            // Only Bob carries the Junior division, so saving Bob left Ann's divisions unchanged.
            assertEquals(sailor.getName().equals("Bob"), data.getCompetitorById("" + sailor.getId()).getDivisions().contains("Junior"));
        }
    }

    @Test
    public void longPressEditsTheCompetitor() {
        data.createCompetitor("Ann", "12", "Laser", new String[] { "Junior" });
        ListView list = page(openDataList(), 0);
        // A long press on the first row opens the edit form for that competitor.
        row(list, 0).performLongClick();
        CompetitorActivity form = Robolectric.buildActivity(CompetitorActivity.class, nextStarted()).setup().get();
        assertEquals("Ann", ((EditText) form.findViewById(R.id.name)).getText().toString());
        ((EditText) form.findViewById(R.id.name)).setText("Anna");
        ((Switch) form.findViewById(R.id.active)).setChecked(false);
        shadowOf(form).clickMenuItem(R.id.action_save);

        Competitor saved = data.getCompetitorByCid("12");
        assertEquals("Anna", saved.getName());
        assertFalse(saved.isActive());
        // Divisions that were not touched in the form are kept on save.
        assertEquals(Arrays.asList("Junior"), saved.getDivisions());
    }

    @Test
    public void deleteFromTheCompetitorScreen() {
        data.createCompetitor("Ann", "12", "Laser", null);
        // The cid extra picks the competitor by sail number.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CompetitorActivity.class).putExtra("cid", "12");
        CompetitorActivity form = Robolectric.buildActivity(CompetitorActivity.class, edit).setup().get();
        shadowOf(form).clickMenuItem(R.id.action_delete);

        assertTrue(data.getAllCompetitors().isEmpty());
        assertTrue(form.isFinishing());
    }

    @Test
    public void batchCreatesNumberedCompetitorsAndRefusesAnEndNotAboveTheStart() {
        CompetitorDataListActivity list = openDataList();
        shadowOf(list).clickMenuItem(R.id.action_create_batch);
        Dialog batch = ShadowDialog.getLatestDialog();
        ((NumberPicker) batch.findViewById(R.id.numberPicker1)).setValue(12);
        ((NumberPicker) batch.findViewById(R.id.numberPicker2)).setValue(12);
        // With start and end both 12, the batch is refused with a toast and nothing is created.
        batch.findViewById(R.id.dialog_ok).performClick();
        assertEquals(list.getString(R.string.error_message_competitor_batch_number), ShadowToast.getTextOfLatestToast());
        assertTrue(data.getAllCompetitors().isEmpty());

        ((NumberPicker) batch.findViewById(R.id.numberPicker2)).setValue(15);
        // The same dialog stays open and is reused: 12 to 15 inclusive gives 15 - 12 + 1 = 4
        // competitors.
        batch.findViewById(R.id.dialog_ok).performClick();
        List<Competitor> created = data.getAllCompetitors();
        assertEquals(4, created.size());
        assertEquals("12", created.get(0).getCid());
        // Batch competitors are expected in Optimist, the first seeded class.
        assertEquals("Optimist", created.get(0).getCategory());
        // The competitor page refreshes without the list being rebuilt.
        assertEquals(4, page(list, 0).getAdapter().getCount());
    }

    @Test
    public void classesPageAddsAndRenames() {
        CompetitorDataListActivity list = openDataList();
        shadowOf(list).clickMenuItem(R.id.action_add_category);
        answer("Finn");
        ListView classes = page(list, 1);
        // Three seeded classes plus Finn give four rows; Finn is row 3.
        assertEquals(4, classes.getAdapter().getCount());

        row(classes, 3).performLongClick();
        answer("Finn Dinghy");
        assertTrue(CategoryDataSource.getInstance(list).getNames().contains("Finn Dinghy"));
        assertEquals("Finn Dinghy", text(classes.getAdapter().getView(3, null, classes), R.id.name));
    }

    @Test
    public void divisionsPageAddsAndRenames() {
        CompetitorDataListActivity list = openDataList();
        // The division add item is clicked only after page 2 is current and the pager has settled.
        list.mViewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.action_add_division);
        answer("Master");
        ListView divisions = page(list, 2);
        assertEquals(3, divisions.getAdapter().getCount());

        row(divisions, 0).performLongClick();
        answer("Youth");
        // Renaming keeps the division's place in the order.
        assertEquals(Arrays.asList("Youth", "Senior", "Master"), DivisionDataSource.getInstance(list).getNames());
        assertEquals("Youth", text(divisions.getAdapter().getView(0, null, divisions), R.id.name));
    }

    @Test
    public void classScreenAddsRenamesAndGoesUp() {
        // Built without the splash screen, yet the seeded classes are expected, since Finn makes
        // the fourth.
        CompetitorListActivity competitors = Robolectric.buildActivity(CompetitorListActivity.class).setup().get();
        shadowOf(competitors).clickMenuItem(R.id.action_categories);
        CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class, nextStarted()).setup().get();
        ListView classes = (ListView) screen.findViewById(R.id.listview);
        screen.findViewById(R.id.add).performClick();
        answer("Finn");
        assertEquals(4, classes.getAdapter().getCount());
        row(classes, 0).performLongClick();
        answer("Opti");
        // Row 0, Optimist, is renamed in place; Finn stays last.
        assertEquals(Arrays.asList("Opti", "Laser", "420", "Finn"), CategoryDataSource.getInstance(screen).getNames());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(CompetitorListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void divisionScreenAddsFromItsMenuAndRenames() {
        DivisionListActivity screen = Robolectric.buildActivity(DivisionListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DivisionListActivity.class)).setup().get();
        // The item is taken from a menu built by the activity itself and passed straight to
        // onOptionsItemSelected.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.action_add_division));
        answer("Master");
        ListView divisions = (ListView) screen.findViewById(R.id.listview);
        // Row 2 is Master, added just before.
        row(divisions, 2).performLongClick();
        answer("Veteran");
        assertEquals(Arrays.asList("Junior", "Senior", "Veteran"), DivisionDataSource.getInstance(screen).getNames());
        // The division adapter's items are the plain names.
        assertEquals("Veteran", divisions.getAdapter().getItem(2));
    }

    @Test
    public void clearCompetitorsAfterConfirmation() {
        data.createCompetitor("Ann", "1", "Laser", null);
        CompetitorDataListActivity list = openDataList();
        shadowOf(list).clickMenuItem(R.id.action_clear_competitors);
        // Clearing needs the confirmation dialog to be accepted.
        pressOk();

        assertTrue(data.getAllCompetitors().isEmpty());
        assertEquals(0, page(list, 0).getAdapter().getCount());
    }

    @Test
    public void activeListAndItsClearMenu() {
        data.createCompetitor("Ann", "1", "Laser", null, true);
        data.createCompetitor("Bob", "2", "Laser", null, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).clickMenuItem(R.id.action_competitors);
        ActivityController<CompetitorListActivity> controller = Robolectric.buildActivity(CompetitorListActivity.class, nextStarted()).setup();
        CompetitorListActivity screen = controller.get();
        // Only active competitors are listed, so Bob is left out and the count is 1.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
        screen.findViewById(R.id.add).performClick();
        assertEquals(CompetitorActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Cat is added while the screen is stopped, then the screen is restarted, to check that
        // the list reloads when the screen comes back.
        controller.pause().stop();
        data.createCompetitor("Cat", "3", "Laser", null, true);
        controller.restart().start().resume();
        assertEquals(2, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.action_clear_competitors).isEnabled());
        // Clearing classes is disabled while competitors exist.
        assertFalse(menu.findItem(R.id.action_clear_categories).isEnabled());

        shadowOf(screen).clickMenuItem(R.id.action_clear_competitors);
        pressOk();
        menu = optionsMenu(screen);
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
        // Once no competitors are left, clearing classes is enabled again.
        assertTrue(menu.findItem(R.id.action_clear_categories).isEnabled());
    }

    @Test
    public void upReturnsToEachParent() {
        // Each pair lists a screen and the screen that Up is expected to start.
        Class<?>[][] screens = {
                { CompetitorDataListActivity.class, SplashActivity.class },
                { CompetitorActivity.class, CompetitorDataListActivity.class },
                { DivisionListActivity.class, CompetitorListActivity.class } };
        for (Class<?>[] screen : screens) {
            // The cast is unchecked because the table's element type is Class<?>.
            @SuppressWarnings("unchecked")
            android.app.Activity activity = Robolectric.buildActivity((Class<android.app.Activity>) screen[0]).setup().get();
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertEquals(screen[1].getName(), nextStarted().getComponent().getClassName());
        }
    }
}
