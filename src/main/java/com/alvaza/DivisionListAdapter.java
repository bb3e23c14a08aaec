/*
 * Adapts a list of division names to category_row rows and lets a long press rename a division in
 * place. The same list goes to ArrayAdapter and is kept in the divisions field, which getView
 * reads and the rename dialog updates along with the database. addDivision opens a separate dialog
 * that only creates a division in DivisionDataSource. updateDivisionList replaces the field list.
 */
package com.alvaza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alvaza.db.DivisionDataSource;

import java.util.List;

public class DivisionListAdapter extends ArrayAdapter<String> implements View.OnClickListener  {
    private final Context context;
    /**
     * Starts as the same list passed to the ArrayAdapter constructor; getView reads from this
     * field, not from the superclass.
     */
    private List<String> divisions;
    protected final DivisionDataSource db;

    @Override
    public void onClick(View view) {

    }

    /**
     * Caches the row's name TextView in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView name;
    }

    public DivisionListAdapter(Context ctx, DivisionDataSource datasource, List<String> values) {
        // The ArrayAdapter superclass keeps values as its own item list, so getCount and add work
        // on that list.
        super(ctx, R.layout.category_row, values);
        this.context = ctx;
        this.db = datasource;
        this.divisions = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder built once.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_row, parent, false);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) convertView.getTag();

        // The listener set below captures this position, so each bind gives the row a listener for
        // the entry it now shows.
        viewHolder.name.setText(divisions.get(position));

        // EDIT Division
        // Show dialog -> get value -> check on changes -> update
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // get the specific holder for this list view so we can edit its text
                final ViewHolder holder = (ViewHolder) view.getTag();

                // The dialog is built from the row view's context, while the strings come from the
                // adapter's context.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                Resources resources = context.getResources();
                builder.setTitle(resources.getString(R.string.label_division));

                final EditText input = new EditText(view.getContext());

                // Pre-filled with the name now shown in the row, so OK without edits changes
                // nothing.
                input.setText(holder.name.getText());
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                builder.setView(input);

                // OK clicked
                builder.setPositiveButton(resources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The old name is read from the row at OK time, and the database rename is
                        // keyed on that text.
                        String oldval = holder.name.getText().toString();

                        // Nothing is written when the text is unchanged, which avoids a rename
                        // from a name to itself.
                        if ((input.getText() != null) && !oldval.equals(input.getText().toString())) {
                            holder.name.setText(input.getText());
                            Log.d("dialogInterface", "Division holder updated ");

                            // Row text, database and list are all updated, so the name stays the
                            // same after the row is rebound.
                            db.renameDivision(oldval,
                                    input.getText().toString());
                            divisions.set(position, input.getText().toString());
                            Log.d("dialogInterface", "DB Division renamed ");
                        }
                    }
                });

                // Cancel clicked
                builder.setNegativeButton(resources.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                builder.show();

                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });
        return convertView;
    }

    /**
     * Only creates the division in DivisionDataSource; the adapter's lists and the shown rows stay
     * as they were.
     */
    public boolean addDivision() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Kategori");

// Set up the input
        final EditText input = new EditText(this.context);

// Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (input.getText() != null) {
                    db.createDivision(input.getText().toString());
                    Log.d("dialogInterface", "Db Division created ");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();
        // Returns true once the dialog is shown, before the user has chosen anything.
        return true;
    }

    /**
     * Replaces the list that getView and the rename dialog read; it does not change the superclass
     * list or call notifyDataSetChanged.
     */
    public void updateDivisionList(List<String> values) {
        this.divisions = values;
    }
}
