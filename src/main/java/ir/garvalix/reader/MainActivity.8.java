/*
 * MainActivity holds the reader's settings sheets, reusable Persian controls and the entry points
 * for audio playback. Each chooser updates a preference field, then calls save() and build() so
 * the stored state and the screen stay in step. A play request goes through toggle() or
 * setPlaybackMode() into offerPlaybackDownload(). That method calls hasAudio() to check the cached
 * files, then either calls startVerse() at once or offers a page, surah or verse download that
 * ends by calling startVerse(). stop() is the one shared halt path: it bumps playbackRequest,
 * stops the AudioController and refreshes the reader controls, and most mode or reciter changes
 * call it first.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {
    // ── Data and services ────────────────────────────────────────────────────
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Verse, page and chapter lookups used by the range, download and playback code below.
     */
    private QuranData data;
    /**
     * Player wrapper that answers isPlaying/isPreparing/hasPlayer and maps a verse id plus an
     * edition to a cached file.
     */
    private AudioController audio;

    // ── Preferences and state ────────────────────────────────────────────────
    private int page = 1;
    /**
     * Global verse id of the verse the reader is on; playback and range choices start from it.
     */
    private int currentId = 1;

    /**
     * Index into AudioController.NAMES and AudioController.EDITIONS, so it must stay within both
     * arrays.
     */
    private int reciter = 0;
    /**
     * Index into QuranData.TRANSLATIONS; setPlaybackMode forces it to 0 whenever a non-zero
     * playback mode is chosen.
     */
    private int translation = 0;
    /**
     * Times each verse is repeated, limited to 1 through 10 by the number dialog in audioOptions.
     */
    private int repeat = 1;
    /**
     * Reset to 0 whenever repeat changes, so a new repeat count starts from the beginning.
     */
    private int round = 0;
    /**
     * Index into PlaybackMode.OPTIONS; 0 is the only mode that leaves the translation choice free.
     */
    private int mode = 0;
    /**
     * Global verse id where the repeat range starts; 0 means no range, and audioOptions tests
     * rangeStart > 0 to show it as active.
     */
    private int rangeStart = 0;
    /**
     * Inclusive global verse id where the repeat range ends; it is set together with rangeStart
     * and cleared to 0 with it.
     */
    private int rangeEnd = 0;
    /**
     * Incremented by every stop(), so its value changes each time playback is halted.
     */
    private int playbackRequest;
    /**
     * Mode of the playback currently running, which setPlaybackMode compares with the selected
     * mode to decide whether a restart is needed.
     */
    private PlaybackMode activePlaybackMode = PlaybackMode.QURAN;
    private boolean dark = false;
    private boolean showTranslation = true;
    private boolean singleVerse = false;
    /**
     * Playback rate shown in the audio settings sheet as a multiplier, for example 1.0×.
     */
    private float speed = 1.0F;
    /**
     * Uptime in milliseconds when sleepTask is due to run; 0 means no sleep timer is pending.
     */
    private long sleepAt = 0L;

    /**
     * Theme colors used when building controls, switch tints and the download dialog.
     */
    private int accent, ink, muted, line, highlight;

    /**
     * When true, toggle() starts a verse directly without the download offer, and setPlaybackMode
     * never treats audio as active.
     */
    private boolean visualReview;

    private interface NumberAction { void set(int value); }
    private interface Toggle { void change(boolean value); }

    /**
     * Builds one guide card with a heading, two icon steps joined by an arrow, a description and
     * an action button, then adds it to content.
     */
    private void addGuideCard(LinearLayout content, String title, String firstIcon,
            String firstTitle, String secondIcon, String secondTitle, String description,
            String actionText, AlertDialog guide, Runnable action) {
        LinearLayout card = box();
        TextView heading = bold(title, 18, ink);
        // setAccessibilityHeading only exists from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        card.addView(heading);
        gap(card, 10);
        LinearLayout steps = row();
        steps.addView(guideStep(firstIcon, firstTitle),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = bookCentered("\u2190", 22, accent, false);
        // The arrow only joins the two steps visually, so screen readers are told to skip it.
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The arrow takes a fixed 26dp, and both steps have weight 1, so they split the rest of
        // the row equally.
        steps.addView(arrow, new LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.WRAP_CONTENT));
        steps.addView(guideStep(secondIcon, secondTitle),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(steps);
        gap(card, 10);
        card.addView(text(description, 15, ink));
        gap(card, 10);
        card.addView(action(actionText, () -> {
            // The guide is dismissed before the action runs, so a dialog that the action opens is
            // not left underneath the guide.
            guide.dismiss();
            action.run();
        }));
        addBox(content, card);
    }

    private LinearLayout guideStep(String icon, String title) {
        LinearLayout step = column();
        step.setGravity(Gravity.CENTER);
        step.addView(iconBadge(icon, 26), new LinearLayout.LayoutParams(dp(46), dp(46)));
        gap(step, 4);
        step.addView(bookCentered(title, 12, ink, true));
        return step;
    }
    // ── Symbols ──────────────────────────────────────────────────────────────

    /** Compact key to the glyphs in canonical Uthmani text. */
    private void quranSymbols() {
        // The body is selectable and placed in a ScrollView, so long text scrolls inside the
        // dialog and can be copied.
        TextView body = text("\u0645\u062a\u0646 \u0639\u062b\u0645\u0627\u0646\u06cc \u0627\u0632 \u0646\u0633\u062e\u0647\u0654 \u0645\u0631\u062c\u0639 \u062a\u0646\u0632\u06cc\u0644\u060c \u0628\u062f\u0648\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u062d\u0631\u0648\u0641 \u0648 \u0627\u0639\u0631\u0627\u0628\u060c \u0628\u0627 \u0642\u0644\u0645 \u0639\u062b\u0645\u0627\u0646\u06cc \u062d\u0641\u0635 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.\n\u0645\u0646\u0628\u0639: https://tanzil.net\n\n\u0645\u06cc\u0645 \u06a9\u0648\u0686\u06a9 \u0627\u0632 \u0639\u0644\u0627\u0626\u0645 \u0642\u0631\u0622\u0646\u06cc \u0627\u0633\u062a \u0648 \u062d\u0631\u0641 \u0627\u0636\u0627\u0641\u0647 \u06cc\u0627 \u062e\u0637\u0627\u06cc \u0645\u062a\u0646 \u0646\u06cc\u0633\u062a. \u0628\u0633\u062a\u0647 \u0628\u0647 \u0634\u06a9\u0644 \u0648 \u0645\u062d\u0644 \u0622\u0646\u060c \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0646\u0634\u0627\u0646\u0647\u0654 \u062a\u062c\u0648\u06cc\u062f\u060c \u0645\u0627\u0646\u0646\u062f \u0627\u0642\u0644\u0627\u0628 \u0646\u0648\u0646 \u06cc\u0627 \u062a\u0646\u0648\u06cc\u0646\u060c \u06cc\u0627 \u0627\u0632 \u0639\u0644\u0627\u0626\u0645 \u0648\u0642\u0641 \u0628\u0627\u0634\u062f.\n\n\u0627\u0639\u0631\u0627\u0628 \u0648 \u0639\u0644\u0627\u0626\u0645 \u0647\u0645\u0631\u0627\u0647 \u0645\u062a\u0646 \u0627\u0635\u0644\u06cc \u062d\u0641\u0638 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f. \u0628\u0631\u0627\u06cc \u062e\u0648\u0627\u0646\u0627\u06cc\u06cc \u0628\u06cc\u0634\u062a\u0631\u060c \u0627\u0646\u062f\u0627\u0632\u0647\u0654 \u0645\u062a\u0646 \u0631\u0627 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0641\u0632\u0627\u06cc\u0634 \u062f\u0647\u06cc\u062f.",
                17, ink);
        pad(body, 22, 18); body.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this); scroll.addView(body);
        // A positive button with a null listener only dismisses the dialog; the shown dialog is
        // passed to track() like the other dialogs here.
        track(alert().setTitle("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u062e\u0637 \u0648 \u0639\u0644\u0627\u0626\u0645 \u0642\u0631\u0622\u0646").setView(scroll)
                .setPositiveButton("\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645", null).show());
    }

    // ── Reusable Persian controls ────────────────────────────────────────────

    private void switchRow(LinearLayout parent, String label, boolean value, Toggle change) {
        Switch control = new Switch(this);
        control.setTypeface(UiStyle.uiFont(this, false));
        control.setText(label); control.setTextColor(ink); control.setTextSize(15);
        control.setChecked(value); control.setMinHeight(dp(48)); pad(control, 0, 8);
        // ColorStateList picks the first matching entry, so the checked state comes first and the
        // empty state set catches every other case.
        int[][] states = { new int[]{android.R.attr.state_checked}, new int[0] };
        control.setThumbTintList(new ColorStateList(states, new int[]{accent, dark ? 0xff9aadaa : 0xff798985}));
        control.setTrackTintList(new ColorStateList(states, new int[]{highlight, line}));
        parent.addView(control);
        // The listener is attached after setChecked, so setting the initial value does not fire
        // the callback.
        control.setOnCheckedChangeListener((view, checked) -> change.change(checked));
    }

    /**
     * A SeekBar counts from 0, so the range is shifted by min. For min 1, max 10 and value 3, the
     * bar gets max 9 and progress 2, and a drag to progress 5 reports 6.
     */
    private void slider(LinearLayout parent, String label, int value, int min, int max, NumberAction changed) {
        TextView caption = text(label + "  " + num(value), 14, muted);
        parent.addView(caption);
        SeekBar bar = new SeekBar(this); bar.setMinimumHeight(dp(48)); bar.setContentDescription(label);
        bar.setMax(max - min); bar.setProgress(value - min);
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setThumbTintList(ColorStateList.valueOf(accent));
        parent.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // Changes from code, such as the initial setProgress, are ignored, so only user
                // drags update the caption and call the callback.
                if (!byUser) return; caption.setText(label + "  " + num(min + progress)); changed.set(min + progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    // Only the first translation has audio; choosing another one switches playback back to Arabic recitation.
    private void chooseTranslation() {
        // The labels are cloned so that adding the tag to the first label does not change the
        // shared TRANSLATIONS array.
        String[] labels = QuranData.TRANSLATIONS.clone();
        labels[0] = labels[0] + " \u00b7 \u062f\u0627\u0631\u0627\u06cc \u0635\u0648\u062a";
        sheet("\u062a\u0631\u062c\u0645\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc", labels, which -> {
            if (which != 0 && mode != 0) {
                stop(); mode = 0;
                toast("\u062a\u0631\u062c\u0645\u0647\u0654 \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0645\u062a\u0646\u06cc \u0627\u0633\u062a\u061b \u067e\u062e\u0634 \u0631\u0648\u06cc \u062a\u0644\u0627\u0648\u062a \u0639\u0631\u0628\u06cc \u0642\u0631\u0627\u0631 \u06af\u0631\u0641\u062a");
            }
            // The choice is stored and the screen rebuilt in every case, including after the mode
            // was reset to 0 above.
            translation = which; save(); build();
        });
    }

    private void chooseReciter() {
        sheet("\u0627\u0646\u062a\u062e\u0627\u0628 \u0642\u0627\u0631\u06cc", AudioController.NAMES, which -> {
            // Playback is stopped before the reciter index changes, so no audio from the previous
            // reciter keeps playing.
            stop(); reciter = which; save(); build();
        });
    }

    /**
     * Throws if mode is outside the OPTIONS array, so mode must only be set from a sheet index
     * over that array.
     */
    private PlaybackMode playbackMode() { return PlaybackMode.OPTIONS[mode]; }

    private void choosePlaybackMode(boolean fromReader) {
        sheet("\u062d\u0627\u0644\u062a \u067e\u062e\u0634",
                Arrays.stream(PlaybackMode.OPTIONS).map(option -> option.label)
                        .toArray(String[]::new),
                which -> setPlaybackMode(which, fromReader));
    }

    /**
     * Switches the playback mode. If audio was running from the player, it restarts the current
     * verse in the new mode through offerPlaybackDownload.
     */
    private void setPlaybackMode(int selection, boolean fromPlayer) {
        // Counts as active only when the call comes from the player outside visual review and the
        // audio is playing or preparing; audioOptions passes false, so it never restarts.
        boolean wasActive = fromPlayer && !visualReview
                && (audio.isPlaying() || audio.isPreparing());
        // The same selection is a no-op, unless audio is active in a different mode than the
        // selected one; then it falls through and restarts.
        if (selection == mode && (!wasActive || activePlaybackMode == playbackMode())) return;
        // singleVerse is read before stop(), so the restart keeps the single-verse setting it had.
        boolean wasSingleVerse = singleVerse; stop(); mode = selection;
        // Every non-zero mode uses translation 0 and turns the translation display on.
        if (selection != 0) {
            translation = 0; showTranslation = true;
            toast("\u062a\u0631\u062c\u0645\u0647\u0654 \u06af\u0648\u06cc\u0627: \u0641\u0648\u0644\u0627\u062f\u0648\u0646\u062f \u0628\u0627 \u0635\u062f\u0627\u06cc \u0647\u062f\u0627\u06cc\u062a\u200c\u0641\u0631");
        }
        save(); build();
        // Only a restart of active audio calls offerPlaybackDownload, using the current verse and
        // page with the new mode.
        if (wasActive) offerPlaybackDownload(data.verse(currentId), page, playbackMode(), wasSingleVerse);
    }

    private void audioOptions() {
        sheet("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u062e\u0634", new String[]{
                "\u0642\u0627\u0631\u06cc: " + AudioController.NAMES[reciter],
                "\u062d\u0627\u0644\u062a: " + playbackMode().label,
                "\u062a\u06a9\u0631\u0627\u0631 \u0647\u0631 \u0622\u06cc\u0647: " + num(repeat) + " \u0628\u0627\u0631",
                "\u0633\u0631\u0639\u062a: " + speed + "\u00d7",
                "\u062a\u0627\u06cc\u0645\u0631 \u062a\u0648\u0642\u0641" + (sleepAt > 0 ? " \u00b7 \u0641\u0639\u0627\u0644" : ""),
                "\u062f\u0627\u0646\u0644\u0648\u062f \u0635\u0648\u062a \u0635\u0641\u062d\u0647 \u06cc\u0627 \u0633\u0648\u0631\u0647",
                "\u0645\u062d\u062f\u0648\u062f\u0647\u0654 \u062d\u0641\u0638 \u0648 \u062a\u06a9\u0631\u0627\u0631" + (rangeStart > 0 ? " \u00b7 \u0641\u0639\u0627\u0644" : ""),
                "\u062a\u0648\u0642\u0641 \u067e\u062e\u0634"}, which -> {
            // Sheet rows map by index: 0 reciter, 1 mode, 2 repeat, 3 speed, 4 sleep timer, 5
            // downloads, 6 range, 7 stop.
            if (which == 0) chooseReciter();
            if (which == 1) choosePlaybackMode(false);
            if (which == 2) numberDialog("\u062a\u06a9\u0631\u0627\u0631 \u0647\u0631 \u0622\u06cc\u0647", 1, 10, repeat,
                    value -> { repeat = value; round = 0; save(); });
            if (which == 3) chooseSpeed();
            if (which == 4) sheet("\u062a\u0648\u0642\u0641 \u062e\u0648\u062f\u06a9\u0627\u0631 \u067e\u062e\u0634", new String[]{
                    "\u06f1\u06f5 \u062f\u0642\u06cc\u0642\u0647", "\u06f3\u06f0 \u062f\u0642\u06cc\u0642\u0647", "\u06f6\u06f0 \u062f\u0642\u06cc\u0642\u0647", "\u0644\u063a\u0648 \u062a\u0627\u06cc\u0645\u0631"}, option -> {
                // Any pending sleepTask is removed first, so only one timer can ever be queued.
                // Option 3 clears it, and options 0 to 2 add 900000, 1800000 or 3600000 ms, which
                // is 15, 30 or 60 minutes.
                ui.removeCallbacks(sleepTask); long at = option == 3 ? 0
                        : SystemClock.uptimeMillis() + new long[]{900000, 1800000, 3600000}[option];
                // postAtTime takes an uptimeMillis time, which matches how the deadline is
                // computed above.
                sleepAt = at; if (at > 0) ui.postAtTime(sleepTask, sleepAt);
                toast(option == 3 ? "\u062a\u0627\u06cc\u0645\u0631 \u0644\u063a\u0648 \u0634\u062f" : "\u062a\u0627\u06cc\u0645\u0631 \u062a\u0648\u0642\u0641 \u0641\u0639\u0627\u0644 \u0634\u062f");
            });
            if (which == 5) downloads();
            if (which == 6) chooseRange();
            if (which == 7) stop();
        });
    }

    private void chooseRange() {
        // Surah numbers start at 1, so the chapter list is read at surah - 1.
        QuranData.Chapter chapter = data.chapters.get(data.verse(currentId).surah - 1);
        sheet("\u0645\u062d\u062f\u0648\u062f\u0647\u0654 \u062a\u06a9\u0631\u0627\u0631 \u00b7 " + chapter.name, new String[]{
                "\u062a\u06a9\u0631\u0627\u0631 \u06a9\u0644 \u0627\u06cc\u0646 \u0633\u0648\u0631\u0647",
                "\u0627\u0646\u062a\u062e\u0627\u0628 \u0622\u06cc\u0647\u0654 \u0622\u063a\u0627\u0632 \u0648 \u067e\u0627\u06cc\u0627\u0646",
                "\u062e\u0627\u0645\u0648\u0634 \u06a9\u0631\u062f\u0646 \u062a\u06a9\u0631\u0627\u0631 \u0645\u062d\u062f\u0648\u062f\u0647"}, which -> {
            if (which == 0) {
                // The whole surah is covered as an inclusive id range. A chapter starting at id 8
                // with 7 verses gives ids 8 to 14.
                rangeStart = chapter.start; rangeEnd = chapter.start + chapter.count - 1;
                save(); showVerse(rangeStart);
                // Starts playback from the first verse of the range, using the current page and
                // playback mode.
                offerPlaybackDownload(data.verse(rangeStart), page, playbackMode(), false);
            }
            // The end dialog's minimum is the chosen start, so end can never be before start; both
            // values are 1-based verse numbers within the surah.
            if (which == 1) numberDialog("\u0622\u06cc\u0647\u0654 \u0622\u063a\u0627\u0632", 1, chapter.count, 1, start ->
                    numberDialog("\u0622\u06cc\u0647\u0654 \u067e\u0627\u06cc\u0627\u0646", start, chapter.count, chapter.count, end -> {
                // Turns 1-based verse numbers into global ids. Start 3 in a chapter beginning at
                // id 8 gives 8 + 3 - 1 = 10.
                rangeStart = chapter.start + start - 1; rangeEnd = chapter.start + end - 1;
                save(); showVerse(rangeStart);
                offerPlaybackDownload(data.verse(rangeStart), page, playbackMode(), false);
            }));
            // Setting both ends to 0 turns the range off.
            if (which == 2) { rangeStart = 0; rangeEnd = 0; save(); toast("\u062a\u06a9\u0631\u0627\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u062e\u0627\u0645\u0648\u0634 \u0634\u062f"); }
        });
    }

    // ── Playback ─────────────────────────────────────────────────────────────

    private void stop() {
        // The counter changes before the player is stopped, so every stop leaves it with a new
        // value.
        playbackRequest++;
        audio.stop(); markActive(false); updateReaderAudioControls();
    }

    private void toggle() {
        // The order of checks matters: a prepare in progress is stopped, playing audio pauses, a
        // paused player resumes, and only when there is no player does a new start begin.
        if (audio.isPreparing()) stop();
        else if (audio.isPlaying()) audio.pause();
        else if (audio.hasPlayer()) audio.resume();
        else if (visualReview) startVerse(currentId, playbackMode(), false);
        else offerPlaybackDownload(data.verse(currentId), page, playbackMode(), false);
    }

    // Plays at once when the audio is cached; otherwise offers to download the page, surah or verse first.
    private void offerPlaybackDownload(QuranData.Verse verse, int pageNumber,
                                       boolean persian, boolean onlyOne) {
        // Boolean form of the method: true selects TRANSLATION and false selects QURAN.
        offerPlaybackDownload(verse, pageNumber, persian ? PlaybackMode.TRANSLATION : PlaybackMode.QURAN,
                onlyOne);
    }

    private void offerPlaybackDownload(QuranData.Verse verse, int pageNumber,
                                       PlaybackMode playback, boolean onlyOne) {
        // Lists every edition the mode needs, built from the reciter's edition and a fixed
        // translation edition id; all of them must be cached for the verse to play.
        List<String> editions = playback.editions(
                AudioController.EDITIONS[reciter], "fa.hedayatfarfooladvand");
        List<QuranData.Verse> selected = Collections.singletonList(verse);
        Runnable run = () -> startVerse(verse.id, playback, onlyOne);
        // If every needed file for this one verse is already cached, it plays at once and no
        // dialog is shown.
        if (hasAudio(selected, editions)) { run.run(); return; }

        // The page list is copied. If the verse is not on that page, for example a range start on
        // another page, it is added so the page download still covers it.
        ArrayList<QuranData.Verse> pageVerses = new ArrayList<>(data.page(pageNumber));
        if (pageVerses.stream().noneMatch(item -> item.id == verse.id)) pageVerses.add(verse);
        ArrayList<QuranData.Verse> surahVerses = data.chapter(verse.surah);
        // The dialog theme follows the dark flag, and the dialog is passed to track().
        Dialog dialog = track(new Dialog(this, dark
                ? android.R.style.Theme_Material_Dialog_NoActionBar
                : android.R.style.Theme_Material_Light_Dialog_NoActionBar));
        HomeDesign design = new HomeDesign(this, dark);
        LinearLayout panel = column(); pad(panel, 18, 18);
        sectionTitle(panel, "\u062f\u0627\u0646\u0644\u0648\u062f \u0635\u0648\u062a", "audio");
        panel.addView(text("\u0628\u0631\u0627\u06cc \u067e\u062e\u0634 \u0628\u062f\u0648\u0646 \u0645\u06a9\u062b \u0635\u0648\u062a \u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0645\u06cc\u0634\u0648\u062f \u0635\u0648\u062a \u06a9\u0644 \u0635\u0641\u062d\u0647 \u0648 \u0628\u0627 \u0633\u0648\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0648\u062f.",
                14, muted));
        gap(panel, 14);
        panel.addView(design.quickAction("read", "\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u06cc\u0646 \u0635\u0641\u062d\u0647 \u0648 \u067e\u062e\u0634", "\u0635\u0641\u062d\u0647\u0654 "
                + num(pageNumber) + " \u00b7 " + num(pageVerses.size()) + " \u0622\u06cc\u0647", () -> {
            // The page and surah options run the shared runnable, so they keep the caller's
            // onlyOne value.
            dialog.dismiss(); downloadForPlayback(verse, pageVerses, editions, run);
        }));
        gap(panel, 8);
        panel.addView(design.quickAction("index", "\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u06cc\u0646 \u0633\u0648\u0631\u0647 \u0648 \u067e\u062e\u0634",
                chapterName(verse.surah) + " \u00b7 " + num(surahVerses.size()) + " \u0622\u06cc\u0647", () -> {
            dialog.dismiss(); downloadForPlayback(verse, surahVerses, editions, run);
        }));
        gap(panel, 8);
        panel.addView(design.quickAction("audio", "\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u06cc\u0646 \u0622\u06cc\u0647 \u0648 \u067e\u062e\u0634",
                "\u0622\u06cc\u0647\u0654 " + num(verse.ayah) + " \u00b7 " + chapterName(verse.surah), () -> {
            // The single-verse option always plays with onlyOne set to true, whatever the caller
            // asked for.
            dialog.dismiss(); downloadForPlayback(verse, selected, editions,
                    () -> startVerse(verse.id, playback, true));
        }));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(UiStyle.surface(this, UiStyle.backdrop(dark), line, 22));
        scroll.setClipToOutline(true); scroll.addView(panel);
        dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the rounded surface of the ScrollView show as the
        // dialog's shape.
        Window window = dialog.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.5f);
        dialog.show();
        // The width is the screen width minus 32dp, capped at 420dp; a 360dp-wide screen gives
        // 328dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(420));
        int maxHeight = getResources().getDisplayMetrics().heightPixels - dp(64);
        // The panel is measured at that width with no height limit, and the window height is its
        // natural height capped at the screen height minus 64dp. The ScrollView scrolls anything
        // taller.
        panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.setLayout(width, Math.min(maxHeight, panel.getMeasuredHeight()));
    }

    /**
     * Returns false as soon as any verse lacks a cached file in any edition. An empty verse or
     * edition list returns true.
     */
    private boolean hasAudio(List<QuranData.Verse> verses, List<String> editions) {
        for (String edition : editions) for (QuranData.Verse verse : verses)
            if (!audio.file(verse.id, edition).isFile()) return false;
        return true;
    }

}
