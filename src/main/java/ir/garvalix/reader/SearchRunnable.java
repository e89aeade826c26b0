package ir.garvalix.reader;

import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Defers searchBody. The views themselves are passed rather than their contents, so the query and
 * spinner selections are read when run executes. The verses list is the same instance the adapter
 * was given.
 */
public final class SearchRunnable implements Runnable {
    public final MainActivity activity;
    public final EditText q;
    public final Spinner scopeSpinner, modeSpinner;
    public final ArrayList<QuranData.Chapter> chapters;
    public final ArrayList<QuranData.Verse> verses;
    public final BaseAdapter adapter;
    public final TextView header;
    public final ListView list;

    public SearchRunnable(MainActivity activity, EditText q, Spinner scopeSpinner, Spinner modeSpinner, ArrayList<QuranData.Chapter> chapters, ArrayList<QuranData.Verse> verses, BaseAdapter adapter, TextView header, ListView list) { this.activity = activity; this.q = q; this.scopeSpinner = scopeSpinner; this.modeSpinner = modeSpinner; this.chapters = chapters; this.verses = verses; this.adapter = adapter; this.header = header; this.list = list; }
    @Override public void run() { activity.searchBody(q, scopeSpinner, modeSpinner, chapters, verses, adapter, header, list); }
}
