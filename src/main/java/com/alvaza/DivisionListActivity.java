/*
 * Lists the division names held by DivisionDataSource. When the store is empty, it first seeds it
 * from the divisions_default string array. New divisions come from a text dialog opened by the add
 * button or the action bar item, and each one is written to the data source and appended to the
 * adapter. Renaming happens inside DivisionListAdapter's rows. A rightward swipe on the activity's
 * own touch area starts CompetitorListActivity.
 */
package com.alvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvaza.db.DivisionDataSource;

import java.util.List;

public class DivisionListActivity extends Activity  {
    List<String> list;
    private DivisionListAdapter adapter;
    private DivisionDataSource datasource;
    private Context context;
    private float lastX;
    /**
     * Measured in pixels, since it is compared with differences of MotionEvent.getX values.
     */
    private final int SWIPE_ACCEPTED_DISTANCE = 20;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.category_list);

        datasource = DivisionDataSource.getInstance(this);

        // This list object is handed to the adapter below, so the seeded defaults added to it are
        // what the first screen shows.
        list = datasource.getNames();

        // Create defaults types
        if (list.isEmpty()) {
            // Each default is written to the store and added to the list in the same pass, so
            // there is no second read from the database.
            String[] dvs = getResources().getStringArray(R.array.divisions_default);

            for (int i = 0; i < dvs.length; i++) {
                datasource.createDivision(dvs[i]);
                list.add(dvs[i]);
            }
        }

        listView = (ListView) findViewById(R.id.listview);
        adapter = new DivisionListAdapter(this, datasource, list);

        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.division_list, menu);
        return true;
    }

    /**
     * Has the public void (View) form that a layout's android:onClick attribute can bind to.
     */
    public void onClickAdd(View view) {
        actionAdd();
    }

    private void actionAdd() {
        // With notify-on-change on, adapter.add already refreshes the list view.
        adapter.setNotifyOnChange(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.label_division));

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (input.getText() != null) {
                    datasource.createDivision(input.getText().toString());
                    Log.d("dialogInterface", "Db Division created ");

                    // The field is reassigned, but the adapter keeps the list it was built with;
                    // the new name reaches the screen only through adapter.add on the next line.
                    list = datasource.getNames();
                    adapter.add(input.getText().toString());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // dx is computed for every event, but it is only meaningful on ACTION_UP, measured from
        // the x saved at the last ACTION_DOWN.
        float currentX = event.getX();
        float dx = currentX - lastX;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press point is saved as the start of a possible swipe.
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // swipe to the right returns to the competitor list
                if (dx > SWIPE_ACCEPTED_DISTANCE) {
                    // Only rightward movement counts: down at 100 and up at 130 gives dx 30, which
                    // is over 20 and starts the activity; a leftward move gives a negative dx and
                    // does nothing.
                    Intent startActivity = new Intent(this, CompetitorListActivity.class);
                    startActivity(startActivity);
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                // Events other than down, up and move are reported as not handled.
                return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_add_division:
                actionAdd();
                // Returns false after opening the add dialog, while unknown items fall through to
                // true.
                return false;
            default:
                return true;
        }
    }

    public void onTouchListener() {
    }
}
