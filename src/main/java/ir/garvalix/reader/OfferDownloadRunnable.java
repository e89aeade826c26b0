package ir.garvalix.reader;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Defers offerPlaybackDownloadBody with the captured arguments. The activity and dialog stay
 * referenced for as long as this object is held.
 */
public final class OfferDownloadRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog d;
    public final QuranData.Verse verse;
    public final ArrayList okText;
    public final List run;
    public final Runnable done;

    public OfferDownloadRunnable(MainActivity activity, Dialog d, QuranData.Verse verse, ArrayList okText, List run, Runnable done) { this.activity = activity; this.d = d; this.verse = verse; this.okText = okText; this.run = run; this.done = done; }
    @Override public void run() { activity.offerPlaybackDownloadBody(d, verse, okText, run, done); }
}
