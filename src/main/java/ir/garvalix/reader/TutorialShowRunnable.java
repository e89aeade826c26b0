package ir.garvalix.reader;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Defers showBody with fixed arguments. The index is frozen at construction, while place is a
 * shared array, so writes through it are seen by every holder.
 */
public final class TutorialShowRunnable implements Runnable {
    public final SectionTutorial tutorial;
    public final TextView title;
    public final SectionTutorial.Topic start;
    public final int[] place;
    public final TextView lead, foot;
    public final int index;
    public final Button back, next;
    public final ScrollView scroll;
    public final View marker;
    public final SectionTutorial.Spotlight spotlight;
    public final Dialog dialog;

    public TutorialShowRunnable(SectionTutorial tutorial, TextView title, SectionTutorial.Topic start, int[] place, TextView lead, TextView foot, int index, Button back, Button next, ScrollView scroll, View marker, SectionTutorial.Spotlight spotlight, Dialog dialog) { this.tutorial = tutorial; this.title = title; this.start = start; this.place = place; this.lead = lead; this.foot = foot; this.index = index; this.back = back; this.next = next; this.scroll = scroll; this.marker = marker; this.spotlight = spotlight; this.dialog = dialog; }
    @Override public void run() { tutorial.showBody(title, start, place, lead, foot, index, back, next, scroll, marker, spotlight, dialog); }
}
