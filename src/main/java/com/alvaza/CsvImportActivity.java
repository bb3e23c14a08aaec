/*
 * Lets the user pick a CSV file, map its header columns to competitor name, cid, category and an
 * optional division, and bulk-create competitors through CompetitorDataSource. Picking a file sets
 * filePath and then the file name label. A TextWatcher on that label builds a CsvImport, checks
 * its format and refills one header list shared by all four spinners, where "-" at index 0 means
 * unmapped. doImport checks the mapping, stores each chosen header's column index in the CsvImport
 * and reads every row. It then shows a count summary in a dialog whose OK button navigates up to
 * CompetitorDataListActivity.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvaza.db.CompetitorDataSource;
import com.alvaza.io.CsvImport;
import com.alvaza.ui.FileDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvImportActivity extends Activity  {

    private ArrayAdapter<String> headerDataAdapter;
    private CsvImport csvImport;
    private TextView fileName;
    private Spinner colCid;
    private Spinner colName;
    private Spinner colCategory;
    private Spinner colDivision;

    private AlertDialog.Builder alert;
    private CompetitorDataSource datasource;

    private String filePath;

    /**
     * Backing list of headerDataAdapter and so of all four spinners; the "-" entry at index 0
     * shifts every CSV header one place down.
     */
    List<String> headerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csv_import);

        datasource = CompetitorDataSource.getInstance(this);
        filePath = "";
        fileName = (TextView) findViewById(R.id.file);
        colName = (Spinner) findViewById(R.id.name);
        colCid = (Spinner) findViewById(R.id.cid);
        colCategory = (Spinner) findViewById(R.id.category);
        colDivision = (Spinner) findViewById(R.id.division);


        // Holds only "-" until a file is read, so each spinner has a selectable item from the
        // start.
        headerList = new ArrayList<String>();
        headerList.add("-");
        headerDataAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, headerList);
        headerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        colName.setAdapter(headerDataAdapter);
        colCid.setAdapter(headerDataAdapter);
        colCategory.setAdapter(headerDataAdapter);
        colDivision.setAdapter(headerDataAdapter);

        // One builder serves the mandatory and uniqueness error dialogs; each error creates its
        // own dialog from it and sets the message there.
        alert = new AlertDialog.Builder(CsvImportActivity.this);
        // The null listener means OK only closes the dialog.
        alert.setPositiveButton(getResources().getString(R.string.button_ok), null);

        // The watcher fires when selectFile sets the label text, which makes the label change the
        // trigger for reading the file.
        fileName.addTextChangedListener(new TextWatcher () {

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(getClass().getSimpleName(), "afterTestChanged " + filePath);
                // filePath starts as "" rather than null, so this check alone does not keep an
                // unpicked path out of CsvImport.
                if (filePath != null) {
                    try {
                        csvImport = new CsvImport(filePath);
                        // On a bad format only a toast is shown; the spinners keep the headers of
                        // any earlier file.
                        if (!csvImport.validateFormat()) {
                            Context context = getApplication().getApplicationContext();
                            CharSequence text = context.getResources().getString(R.string.info_message_import_competitors_wrong_delimiter);
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(CsvImportActivity.this, text, duration);
                            toast.show();
                        } else {
                            // Get Header and setup spinners/mappings
                            String[] headers = csvImport.getHeaders();

                            if (headers != null) {

                                // Cleared in place because headerDataAdapter holds this very list
                                // object; assigning a new list would leave the spinners on the old
                                // one.
                                headerList.clear();
                                // Spinner select optional
                                headerList.add("-");
                                headerList.addAll(Arrays.asList(headers));

                                Log.d(getClass().getSimpleName(), "headers: " + headerList.toString());

                                // Every spinner is reset to "-", so no earlier selection carries
                                // over into the new file's columns.
                                colName.setSelection(0);
                                colCid.setSelection(0);
                                colCategory.setSelection(0);
                                colDivision.setSelection(0);

                                headerDataAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }
        });
    }

    /**
     * Has the public void (View) form that a layout's android:onClick attribute can bind to, like
     * doImport.
     */
    public void selectFile(View view) {
        FileDialog fileDialog = new FileDialog(this);
        fileDialog.setOnFileListener(new FileDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(File selectedFile, String[] parentPaths, String[] parentFiles) {
                Log.d(getClass().getSimpleName(), "selected file " + selectedFile.toString());
                // filePath must be set before setText, because setText runs the TextWatcher at
                // once and that watcher reads filePath.
                filePath = selectedFile.getAbsolutePath();
                fileName.setText(selectedFile.getName());
            }
        });

        fileDialog.showDialog();
    }

    public void doImport(View view) {
        // String.valueOf turns a missing selection into the text "null" instead of throwing.
        String valueName = String.valueOf(colName.getSelectedItem());
        String valueCid = String.valueOf(colCid.getSelectedItem());
        String valueCategory = String.valueOf(colCategory.getSelectedItem());
        String valueDivision = String.valueOf(colDivision.getSelectedItem());

        Log.d(getClass().getSimpleName(), valueName + " " + valueCid + " " + valueCategory + " " + valueDivision);

        // Name, cid and category must each be mapped; division may stay at "-".
        if (valueName != "-"
                && valueCid != "-"
                && valueCategory != "-") {

            // The order matters: column indexes are written into csvImport before rows are read,
            // since reading looks values up by header name.
            if (validateInputDiversity(valueName, valueCid, valueCategory, valueDivision)) {
                setHeaders(valueName, valueCid, valueCategory, valueDivision);
                CharSequence resultMsg = importCsvFileData(valueName, valueCid, valueCategory, valueDivision);
                dialogOkSubAction(getResources().getString(R.string.dialog_status), resultMsg, this);
            } else {
                Log.d(getClass().getSimpleName(), "Colums not diffrent");

                AlertDialog dialog = alert.create();
                dialog.setMessage(getResources().getString(R.string.error_message_import_unique));
                dialog.show();
            }
        } else {
            Log.d(getClass().getSimpleName(), "Mandatory fill out");

            AlertDialog dialog = alert.create();
            dialog.setMessage(getResources().getString(R.string.error_message_import_mandatory));
            dialog.show();
        }
    }

    /**
     * Rejects the mapping if any two of the four chosen headers match ignoring case, so "Name" for
     * name and "NAME" for cid fails. Division takes part even when it is "-", which can match none
     * of the three mandatory choices once they are set.
     */
    private boolean validateInputDiversity(String name, String cid, String category, String division) {
        if (name.equalsIgnoreCase(cid)
                || name.equalsIgnoreCase(category)
                || name.equalsIgnoreCase(division)) {
            return false;
        } else if (cid.equalsIgnoreCase(category)
                || cid.equalsIgnoreCase(division)) {
            return false;
        } else if (category.equalsIgnoreCase(division)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Subtracts one to undo the "-" offset: for headers id, name, cat the list is "-", id, name,
     * cat, so choosing "name" gives indexOf 2 and column 1. An unmapped division stores "-" with
     * index -1.
     */
    private void setHeaders(String valueName, String valueCid, String valueCategory, String valueDivision) {
        csvImport.headers.put(valueName, headerList.indexOf(valueName) - 1);
        csvImport.headers.put(valueCid, headerList.indexOf(valueCid) - 1);
        csvImport.headers.put(valueCategory, headerList.indexOf(valueCategory) - 1);
        csvImport.headers.put(valueDivision, headerList.indexOf(valueDivision) - 1);
    }

    /**
     * Reads rows until csvImport.read() returns false and creates one competitor per row. Each
     * returned status feeds a counter, and the counters become the summary text.
     */
    private CharSequence importCsvFileData(String valueName, String valueCid, String valueCategory, String valueDivision) {
        int status;
        int statusErrors = 0;
        int statusSuccess = 0;
        int statusExist = 0;
        int statusTotal = 0;


        // Import csv values
        while (csvImport.read()) {
            // Get import values
            String name = csvImport.getValue(valueName);
            // The cid is stored upper-case, so "ab12" in the file becomes "AB12".
            String cid = csvImport.getValue(valueCid).toUpperCase();
            String category = csvImport.getValue(valueCategory);

            String division = "";

            // An unmapped division yields an empty string, which leaves values as an empty array
            // below.
            if (valueDivision.equalsIgnoreCase("-")) {
                division = "";
            } else {
                division = csvImport.getValue(valueDivision);
            }

            String[] values = {};

            // Quotes are stripped and the text is split on a comma followed by whitespace, so
            // "U12, U14" gives two divisions; "U12,U14" without a space stays one.
            if (division != null && !division.isEmpty()) {
                division = division.replaceAll("\"", "");
                values = division.split("\\,\\s");
            }

            Log.d(getClass().getSimpleName(), "Importing: " + name + " (" + cid + ") " + category + " div: " + Arrays.asList(values));

            // The division names go to createCompetitor along with the row's other fields, and its
            // integer result picks the counter below.
            status = datasource.createCompetitor(name, cid, category, values);
            Log.d(getClass().getSimpleName(), "Importing status: " + status);

            // createCompetitor returns -1 if it was created, 0 for an error and 1 if it was created
            // with a cid also used in another class; any other value only adds to the total.
            switch (status) {
                case -1:
                    statusErrors += 1;
                    break;

                case 0:
                    statusExist += 1;
                    break;

                case 1:
                    statusSuccess += 1;
                    break;
            }
            // Every row counts toward the total, including rows whose status matches no case.
            statusTotal += 1;
        }

        // This message is chosen only when every row gave -1; a file with no rows gets the counts.
        if (statusTotal > 0 && statusTotal == statusErrors) {

            return getResources().getString(R.string.info_message_import_competitors_status_ok);
        } else {
            // Builds the summary as the error count followed by each label string with the next
            // count after it.
            return    statusErrors +
                    " " + getResources().getString(R.string.info_message_import_competitors_status_iok) + statusSuccess +
                    " " + getResources().getString(R.string.info_message_import_competitors_status_iexist) + statusExist +
                    " " + getResources().getString(R.string.info_message_import_competitors_status_ierr);
        }
    }

    /**
     * Shows the import result. Its only way out is OK, which returns to CompetitorDataListActivity
     * through activity.
     */
    private void dialogOkSubAction(CharSequence title, CharSequence message,
                                      final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setMessage(message);
        // Not cancelable, so back or an outside touch cannot skip the navigation in the OK
        // handler.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent parent = new Intent(activity, CompetitorDataListActivity.class);
                        // navigateUpTo goes up to the given parent intent instead of returning to
                        // whatever screen came before.
                        NavUtils.navigateUpTo(activity, parent);
                    }
                });
        builder.show();
    }

}
