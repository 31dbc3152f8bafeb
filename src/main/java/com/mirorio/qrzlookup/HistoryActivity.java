/*
 * Shows the saved lookup history as a list and lets the user pick, delete or clear callsigns. The
 * history lives as one comma-separated string under "history" in the "QRZLookup" shared
 * preferences. loadHistory splits that string into HistoryEntry objects held in a Vector, which
 * backs the HistoryAdapter. Tapping a row hands its callsign back to the calling activity. A row's
 * delete icon removes the entry from the adapter and rewrites the stored string, and the Clear
 * menu action, after confirmation, empties both the preference and the list.
 */
package com.mirorio.qrzlookup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

public class HistoryActivity extends AppCompatActivity {

    private LayoutInflater inflater;
    private ListView listView;
    /**
     * List positions map one-to-one onto indexes here, which the item click handler relies on when
     * it looks up the tapped entry.
     */
    private Vector<HistoryEntry> history;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.this.onBackPressed();
            }
        });

        this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        this.history = new Vector<>();

        this.listView = findViewById(R.id.listHistoryItems);
        this.listView.setClickable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Guards against a position outside the Vector, for example a row tapped after the
                // list has been cleared.
                if(position < history.size()) {

                    HistoryEntry historyEntry = history.elementAt(position);

                    if(historyEntry != null) {

                        // The launching Intent is reused as the result carrier, so the caller
                        // reads the chosen callsign from the RESULT_CALLSIGN extra when it gets
                        // RESULT_OK.
                        getIntent().putExtra("RESULT_CALLSIGN", historyEntry.callsign);
                        setResult(RESULT_OK, getIntent());
                        finish();

                    }
                }
            }
        });

        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The Clear action is added only if history held entries when the menu was built; deleting
        // rows later does not rebuild the menu.
        if(this.history.size() > 0) {

            getMenuInflater().inflate(R.menu.menu_history, menu);

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.actionClear:

                // The size is checked again because the menu can still show Clear after every
                // entry has been deleted.
                if(this.history.size() > 0)
                    this.showClearConfirmation("Are you sure you want to clear history?");

                break;
        }

        return true;
    }

    // Asks for confirmation before clearing the whole lookup history
    private void showClearConfirmation(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // An empty string is exactly what loadHistory treats as no history, so the next
                // launch sets no adapter.
                SharedPreferences settings = getSharedPreferences("QRZLookup", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("history", "");
                editor.apply();

                // The adapter always exists at this point, because Clear is only offered when
                // loadHistory found data and therefore set one.
                history.clear();
                ((HistoryAdapter) listView.getAdapter()).clear();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setTitle(getResources().getString(R.string.stringHistory));
        builder.setMessage(message);
        builder.create().show();
    }

    private void loadHistory() {

        SharedPreferences settings = getSharedPreferences("QRZLookup", MODE_PRIVATE);
        String data = settings.getString("history", "");

        // With no stored data no adapter is set at all, so the list stays empty and
        // listView.getAdapter() returns null.
        if(!data.equals("")) {

            // Tracing "K1ABC,W2XYZ," through split gives ["K1ABC","W2XYZ"], because Java drops
            // trailing empty strings. Empty pieces from ",," are skipped below, and a string with
            // no comma becomes a single entry.
            if(data.contains(",")) {

                String[] entries = data.split(",");

                for (String entry : entries) {

                    if (!entry.equals("")) {

                        HistoryEntry historyEntry = new HistoryEntry(entry);

                        this.history.add(historyEntry);
                    }
                }
            } else {

                HistoryEntry historyEntry = new HistoryEntry(data);

                this.history.add(historyEntry);
            }

            // Both layout ids are passed to the superclass, but getView always inflates
            // item_history itself.
            HistoryAdapter adapter = new HistoryAdapter(this, R.layout.activity_history, R.layout.item_history, history);
            this.listView.setAdapter(adapter);
        }
    }

    /**
     * Caches the two child-view lookups for one row view; the holder is stored as that view's tag
     * so recycled rows skip findViewById.
     */
    private class ViewHolder {

        private View itemView;

        private ImageView deleteView = null;
        private TextView callsignView = null;

        private ViewHolder(View view) {
            this.itemView = view;
        }

        private TextView getCallsignView() {

            if(this.callsignView == null) {

                this.callsignView = itemView.findViewById(R.id.textViewCallsign);
            }

            return this.callsignView;
        }

        private ImageView getDeleteView() {

            if(this.deleteView == null) {

                this.deleteView = itemView.findViewById(R.id.imageViewDelete);

            }

            return this.deleteView;
        }
    }

    private class HistoryEntry {

        private String callsign;

        HistoryEntry(String callsign) {
            this.callsign = callsign;
        }
    }

    private class HistoryAdapter extends ArrayAdapter<HistoryEntry> {

        private HistoryAdapter(Context context, int resource, int textViewResourceId, List<HistoryEntry> objects) {

            super(context, resource, textViewResourceId, objects);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            HistoryEntry entry = getItem(position);

            // A recycled convertView already carries its ViewHolder tag, so one is created only
            // for freshly inflated rows.
            if(convertView == null) {

                convertView = inflater.inflate(R.layout.item_history, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            if (entry != null) {

                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                TextView callsignView = viewHolder.getCallsignView();
                callsignView.setText(entry.callsign);

                // Rows alternate shading by position: even rows get the darker semi-transparent
                // gray, odd rows the lighter one.
                if (position % 2 == 0) {

                    convertView.setBackgroundColor(0x77a5a5a5);

                } else {

                    convertView.setBackgroundColor(0x77e0e0e0);

                }

                ImageView deleteView = viewHolder.getDeleteView();
                // A new listener is set on every bind, so a recycled row's icon acts on the
                // position it currently shows rather than an earlier one.
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        HistoryEntry entry = getItem(position);
                        // Removes the entry from the adapter; the stored string is then rewritten
                        // below so the next loadHistory matches the list.
                        remove(entry);

                        if(entry != null && !entry.callsign.equals("")) {

                            SharedPreferences settings = getSharedPreferences("QRZLookup", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            String data = settings.getString("history", "");

                            if (!data.equals("")) {

                                if(data.contains(",")) {

                                    // The string is rebuilt without the deleted callsign. Deleting
                                    // B from "A,B,C," gives "A,C,", and every duplicate of B is
                                    // dropped too. The trailing comma is harmless because
                                    // loadHistory skips empty pieces.
                                    String[] entries = data.split(",");

                                    String newData = "";

                                    for(String storedCallsign : entries) {

                                        if(!storedCallsign.equals("")) {

                                            if(!storedCallsign.equals(entry.callsign)) {

                                                newData += storedCallsign + ",";
                                            }
                                        }
                                    }

                                    editor.putString("history", newData);
                                } else {

                                    // A string without a comma holds a single entry, and it is
                                    // cleared without comparing it to the deleted callsign.
                                    editor.putString("history", "");

                                }
                            }

                            // apply() writes asynchronously, so the handler returns without
                            // waiting for disk.
                            editor.apply();
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
