/*
 * Packs the arguments for MainActivity.offerPlaybackDownloadBody so the call can be passed around
 * as a Runnable and made later. Every object is held by reference, so run works on their state at
 * that moment, not at construction.
 */
package ir.garvalix.reader;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public final class OfferDownloadRunnable implements Runnable {
    public final MainActivity activity;
    public final Dialog dialog;
    public final QuranData.Verse verse;
    public final ArrayList<QuranData.Verse> verses;
    public final List<String> editions;
    public final Runnable play;

    public OfferDownloadRunnable(MainActivity activity, Dialog dialog, QuranData.Verse verse, ArrayList<QuranData.Verse> verses, List<String> editions, Runnable play) { this.activity = activity; this.dialog = dialog; this.verse = verse; this.verses = verses; this.editions = editions; this.play = play; }
    @Override public void run() { activity.offerPlaybackDownloadBody(dialog, verse, verses, editions, play); }
}
