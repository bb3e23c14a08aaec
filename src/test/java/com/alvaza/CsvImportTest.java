/*
 * Robolectric tests for importing competitors from a CSV file. Each test writes a file into a
 * folder of the emulated external storage and picks it through the file dialog. It then maps
 * columns to the name, sail number, class and division spinners and starts the import. The
 * assertions check the stored competitors, the status or error dialogs, the toasts and the screen
 * started afterwards.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.model.Competitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Importing competitors from a CSV file picked with the file dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvImportTest {

    private CompetitorDataSource data;

    @Before
    public void clearData() {
        data = CompetitorDataSource.getInstance(RuntimeEnvironment.getApplication());
        // Every test starts with no stored competitors.
        data.deleteAllCompetitorData();
    }

    /** Writes the file into a folder of the external storage and picks it in the file dialog. */
    private CsvImportActivity pick(String name, String content) throws IOException {
        // The file dialog opens at the external storage root, so the file is placed one folder
        // down and reached by choosing "regatta", then the file name.
        File folder = new File(Environment.getExternalStorageDirectory(), "regatta");
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, name));
        writer.write(content);
        writer.close();
        CsvImportActivity screen = Robolectric.buildActivity(CsvImportActivity.class).setup().get();
        // Opens the file dialog; choose then clicks through its folder and file lists.
        screen.findViewById(R.id.fileSelector).performClick();
        choose("regatta");
        choose(name);
        return screen;
    }

    private static void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Looks up the item by its label, since folder order in the dialog is not fixed here; the
        // looper is idled so that the next dialog or the file load has run.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(CsvImportActivity screen, int... columns) {
        // The spinners are filled in this order; trailing ones are left at position 0 when fewer
        // columns are given.
        int[] spinners = { R.id.name, R.id.cid, R.id.category, R.id.division };
        for (int i = 0; i < columns.length; i++) {
            ((Spinner) screen.findViewById(spinners[i])).setSelection(columns[i]);
        }
    }

    @Test
    public void importsTheChosenColumnsAndReturnsToTheList() throws IOException {
        // The quoted field keeps its comma, so Ann's divisions arrive as one field, "Junior,
        // Senior".
        CsvImportActivity screen = pick("crew.csv", "Helm,Sail,Class,Fleet\nAnn,dk 1,Laser,\"Junior, Senior\"\nBob,dk 2,Optimist,Junior\n");
        assertEquals("crew.csv", ((TextView) screen.findViewById(R.id.file)).getText().toString());
        // Spinner position 0 comes before the columns, so the second header column, Sail, is item
        // 2; select(1, 2, 3, 4) therefore maps Helm, Sail, Class and Fleet.
        assertEquals("Sail", ((Spinner) screen.findViewById(R.id.cid)).getAdapter().getItem(2));
        select(screen, 1, 2, 3, 4);
        screen.findViewById(R.id.doImport).performClick();
        AlertDialog counts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.info_message_import_competitors_status_ok), shadowOf(counts).getMessage().toString());
        counts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CompetitorDataListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The sail number is stored upper-cased, so "dk 1" is found as "DK 1".
        Competitor ann = data.getCompetitorByCid("DK 1");
        assertEquals("Ann", ann.getName());
        assertEquals("Laser", ann.getCategory());
        // The quoted division field is split into two divisions.
        assertEquals(Arrays.asList("Junior", "Senior"), ann.getDivisions());
        assertEquals("Optimist", data.getCompetitorByCid("DK 2").getCategory());
    }

    @Test
    public void importsASemicolonFile() throws IOException {
        CsvImportActivity screen = pick("crew.csv", "name;id;class\nAnn;7;Laser\nBob;8;Laser\n");
        select(screen, 1, 2, 3);
        screen.findViewById(R.id.doImport).performClick();

        assertEquals("Ann", data.getCompetitorByCid("7").getName());
        assertEquals("Laser", data.getCompetitorByCid("8").getCategory());

        // A file with only a header row imports nothing; the status message counts zero in each
        // group.
        screen = pick("none.csv", "name;id;class\n");
        select(screen, 1, 2, 3);
        screen.findViewById(R.id.doImport).performClick();
        assertEquals("0 imported, 0 with a sail number also in another class, 0 failed",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refusesAFileWithoutDelimiterAndAnIncompleteChoice() throws IOException {
        CsvImportActivity screen = pick("crew.csv", "name id class\nAnn 7 Laser\n");
        assertEquals(screen.getString(R.string.info_message_import_competitors_wrong_delimiter), ShadowToast.getTextOfLatestToast());
        // Without a delimiter, no columns are offered, leaving only the item before them.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.name)).getAdapter().getCount());
        screen.findViewById(R.id.doImport).performClick();

        // Importing with no columns chosen is refused with the mandatory-field alert.
        assertEquals(screen.getString(R.string.error_message_import_mandatory),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(data.getAllCompetitors().isEmpty());
    }

    @Test
    public void refusesTheSameColumnTwice() throws IOException {
        CsvImportActivity screen = pick("crew.csv", "name,id,class\nAnn,7,Laser\n");
        // The sail number and class spinners both pick column 2, so the import is refused and
        // nothing is stored.
        select(screen, 1, 2, 2);
        screen.findViewById(R.id.doImport).performClick();

        assertEquals(screen.getString(R.string.error_message_import_unique),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(data.getAllCompetitors().isEmpty());
    }
}
