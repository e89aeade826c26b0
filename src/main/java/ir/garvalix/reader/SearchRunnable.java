package ir.garvalix.reader;

import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Defers searchBody. The views themselves are passed rather than their contents, so the query and
 * spinner selections are read when run executes. The results list is the same instance the adapter
 * was given.
 */
public final class SearchRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText q;
    public final Spinner scopeSpinner, sortSpinner;
    public final ArrayList base;
    public final ArrayList results;
    public final BaseAdapter adapter;
    public final TextView count;
    public final ListView searchList;

    public SearchRunnable(MainActivity activity, EditText q, Spinner scopeSpinner, Spinner sortSpinner, ArrayList base, ArrayList results, BaseAdapter adapter, TextView count, ListView searchList) { this.activity = activity; this.q = q; this.scopeSpinner = scopeSpinner; this.sortSpinner = sortSpinner; this.base = base; this.results = results; this.adapter = adapter; this.count = count; this.searchList = searchList; }
    @Override public void run() { activity.searchBody(q, scopeSpinner, sortSpinner, base, results, adapter, count, searchList); }
}
