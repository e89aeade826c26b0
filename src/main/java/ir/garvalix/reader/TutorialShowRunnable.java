/*
 * Wraps a call to SectionTutorial.showBody as a Runnable, holding the receiver and all twelve
 * arguments in final fields so the same call can be queued or replayed later against the same
 * views, topic, overlay and dialog.
 */
package ir.garvalix.reader;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Defers showBody with fixed arguments. The index is frozen at construction, while step is a
 * shared array, so writes through it are seen by every holder.
 */
public final class TutorialShowRunnable implements Runnable {
    public final SectionTutorial tutorial;
    public final TextView title;
    public final SectionTutorial.Topic topic;
    public final int[] step;
    public final TextView body, progressText;
    public final int index;
    public final Button previous, next;
    public final ScrollView card;
    public final View sourceRoot;
    public final SectionTutorial.Spotlight overlay;
    public final Dialog dialog;

    public TutorialShowRunnable(SectionTutorial tutorial, TextView title, SectionTutorial.Topic topic, int[] step, TextView body, TextView progressText, int index, Button previous, Button next, ScrollView card, View sourceRoot, SectionTutorial.Spotlight overlay, Dialog dialog) { this.tutorial = tutorial; this.title = title; this.topic = topic; this.step = step; this.body = body; this.progressText = progressText; this.index = index; this.previous = previous; this.next = next; this.card = card; this.sourceRoot = sourceRoot; this.overlay = overlay; this.dialog = dialog; }
    /**
     * run adds no logic of its own and passes the fields in constructor order. So several
     * instances built with different index values can share one step array and one set of views,
     * each showing its own position when run.
     */
    @Override public void run() { tutorial.showBody(title, topic, step, body, progressText, index, previous, next, card, sourceRoot, overlay, dialog); }
}
