/*
 * Builds this reading screen entirely in code, adding views to `body` and drawing them with the
 * colour fields and a helper for each widget. Each user action follows one pattern: change the
 * state fields (`tab`, `currentId`, `page`, `juzMode`, the practice settings), then call `build()`
 * to redraw, and usually `save()` first. The chapter index, the juz index, the chapter verse list,
 * the page picker and the practice setup all live here. Search fields use `watch`, which reruns a
 * filter on every keystroke and refills a list that an adapter wraps directly.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Colour fields passed as ARGB ints to text, input, shape and list helpers; `dark` picks input
     * and panel styling alongside them.
     */
    private int accent;
    private int bg;
    private LinearLayout body;
    private int card;
    private QuranData data;
    private int highlight;
    private int ink;
    /**
     * Set false by `index()` and true by `juzIndex()`; the mode buttons change it before `build()`
     * redraws.
     */
    private boolean juzMode;
    private int line;
    private int muted;
    /**
     * 0 means practice by page; 1 to 114 is a chapter number, so `data.chapters` is read at index
     * `practiceChapter - 1`.
     */
    private int practiceChapter;
    /**
     * Index into `MemoryPractice.NAMES`; modes 1, 2, 3 and 6 also show a count setting on the
     * review screen.
     */
    private int practiceMode;
    private Typeface quranFont;
    /**
     * Cleared by `openBook`, which also sets `returnToReview` when the book is opened from tab 5.
     */
    private String returnBookVerse;
    private boolean returnToReview;
    private TextView subtitle;
    /**
     * Number of the chapter whose verse list tab 1 shows.
     */
    private int verseChapterList;
    /**
     * Kept in 1 to 604 by the picker dialog, and set to a chapter's first page when a chapter is
     * chosen.
     */
    private int practicePage = 1;
    /**
     * Hint or repeat count, limited to 1 to 5 by its dialog; choosing mode 6 resets it to 3.
     */
    private int practiceHints = 2;
    private boolean verseMode = false;
    private boolean pageFocused = false;
    private int page = 1;
    private int currentId = 1;
    private int fontSize = 24;
    private int tab = 6;
    private boolean dark = false;
    /**
     * Tab that opened the chapter verse list; the one-argument `chapterVerses` passes 1.
     */
    private int chapterReturnTab = 1;

    private void chooseMushafPage() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("\u0646\u0627\u0645 \u0633\u0648\u0631\u0647 \u06cc\u0627 \u0634\u0645\u0627\u0631\u0647\u0654 \u0635\u0641\u062d\u0647");
        UiStyle.input(field, dark);
        LinearLayout layout = column();
        layout.addView(field);
        ListView results = new ListView(this);
        layout.addView(results, new LinearLayout.LayoutParams(-1, dp(360.0F)));
        // `targets` and `labels` are filled in the same order, so a clicked row position indexes
        // both lists.
        ArrayList<QuranData.Verse> targets = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        results.setAdapter(adapter);
        // Digits jump to a page number, anything else filters chapters by name
        Runnable refresh = () -> {
            // The query goes through the same `QuranData.chapterKey` as each chapter name below,
            // so the page test and the name match compare text in one form.
            String query = QuranData.chapterKey(field.getText().toString());
            targets.clear();
            labels.clear();
            // A query of digits only is a page number: "12" yields the first verse of
            // `data.page(12)` and a label for page 12.
            if (query.matches("[0-9]+")) {
                // A digit run too long for an int throws `NumberFormatException`; the catch leaves
                // `targets` empty, so the error below is shown.
                try {
                    int number = Integer.parseInt(query);
                    if (number >= 1 && number <= 604) {
                        targets.add((QuranData.Verse) data.page(number).get(0));
                        labels.add("\u0635\u0641\u062d\u0647\u0654 " + num(number));
                    }
                } catch (NumberFormatException e) {}
                // The error shows whenever a numeric query finds no page, whether it is out of 1
                // to 604 or too large to parse, and clears once one matches.
                field.setError(targets.isEmpty()
                        ? "\u0634\u0645\u0627\u0631\u0647\u0654 \u0635\u0641\u062d\u0647 \u0628\u0627\u06cc\u062f \u0628\u06cc\u0646 \u06f1 \u0648 \u06f6\u06f0\u06f4 \u0628\u0627\u0634\u062f"
                        : null);
            } else {
                field.setError(null);
                for (QuranData.Chapter chapter : data.chapters) {
                    if (QuranData.chapterKey(chapter.name).contains(query)) {
                        // A chapter match jumps to the chapter's first verse, and its label also
                        // shows the page where the chapter starts.
                        targets.add(data.verse(chapter.start));
                        labels.add("\u0635\u0641\u062d\u0647\u0654 " + num(chapter.page) + " \u00b7 " + chapter.name);
                    }
                }
            }
            // The adapter wraps `labels` itself, so it must be told after the list is refilled in
            // place.
            adapter.notifyDataSetChanged();
        };
        watch(field, refresh);
        // Runs once up front so the list is filled before the user types anything.
        refresh.run();
        AlertDialog dialog = alert().setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0635\u0641\u062d\u0647")
                .setView(layout).setNegativeButton("\u0628\u0633\u062a\u0646", null).create();
        // Set after `create()` because the handler must dismiss this dialog. Playback stops before
        // `currentId` and `page` move, and the new position is saved before the redraw.
        results.setOnItemClickListener((parent, view, position, id) -> {
            QuranData.Verse verse = targets.get(position);
            dialog.dismiss();
            stop();
            currentId = verse.id;
            page = verse.page;
            save();
            build();
        });
        track(dialog);
        dialog.show();
    }

    /**
     * Chapter index: a practice shortcut, a study shortcut, a chapter/juz switch, a search box and
     * a filtered chapter list.
     */
    private void index() {
        juzMode = false;
        body.addView(action("\u062a\u0645\u0631\u06cc\u0646 \u062d\u0641\u0638 \u00b7 \u0633\u0631\u0622\u06cc\u0647\u200c\u0647\u0627 \u0648 \u062a\u06a9\u0646\u06cc\u06a9\u200c\u0647\u0627\u06cc \u0645\u0631\u0648\u0631",
                () -> navigateTab(5)));
        body.addView(action("\u06a9\u062a\u0627\u0628 \u0622\u0645\u0648\u0632\u0634\u06cc \u0648 \u0641\u0647\u0631\u0633\u062a \u0622\u06cc\u0627\u062a \u062f\u0627\u0631\u0627\u06cc \u0646\u06a9\u062a\u0647",
                () -> openStudy(0, false)));
        subtitle.setText("\u06f1\u06f1\u06f4 \u0633\u0648\u0631\u0647  \u00b7  \u06f3\u06f0 \u062c\u0632\u0621");
        LinearLayout modes = row();
        pad(modes, 18, 8);
        // The chapter button redraws only when leaving juz mode; pressing it in chapter mode does
        // nothing.
        weighted(modes, action("\u0633\u0648\u0631\u0647\u200c\u0647\u0627", () -> {
            if (juzMode) {
                juzMode = false;
                build();
            }
        }));
        weighted(modes, action("\u062c\u0632\u0621\u0647\u0627", () -> {
            juzMode = true;
            build();
        }));
        body.addView(modes);
        EditText search = input("\u0646\u0627\u0645 \u06cc\u0627 \u0634\u0645\u0627\u0631\u0647\u0654 \u0633\u0648\u0631\u0647\u2026");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52.0F));
        params.setMargins(dp(18.0F), 0, dp(18.0F), dp(8.0F));
        body.addView(search, params);
        ListView chapters = list(body);
        // A working copy, so the search can clear and refill it without touching `data.chapters`.
        ArrayList<QuranData.Chapter> entries = new ArrayList<>(data.chapters);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are chapter numbers, not positions.
                return entries.get(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                QuranData.Chapter chapter = entries.get(position);
                LinearLayout item = row();
                item.setBackground(BookDesign.panel(MainActivity.this, false, dark, 4));
                pad(item, 24, 22);
                TextView number = bold(num(chapter.id), 15, accent);
                number.setGravity(Gravity.CENTER);
                number.setBackground(shape(highlight, 12.0F));
                item.addView(number, new LinearLayout.LayoutParams(dp(44.0F), dp(44.0F)));
                LinearLayout details = column();
                pad(details, 14, 0);
                details.addView(bold(chapter.name, 19, ink));
                // Only the exact value "Meccan" gets the first label; any other `place` gets the
                // second.
                details.addView(text(num(chapter.count)
                        + " \u0622\u06cc\u0647  \u2022  "
                        + (chapter.place.equals("Meccan") ? "\u0645\u06a9\u06cc" : "\u0645\u062f\u0646\u06cc")
                        + "  \u2022  \u0635\u0641\u062d\u0647\u0654 " + num(chapter.page), 11, muted));
                weighted(item, details);
                item.addView(text("\u2039", 24, accent));
                return item;
            }
        };
        chapters.setAdapter(adapter);
        // The position is read from the filtered `entries`, so a click opens the chapter actually
        // shown in that row.
        chapters.setOnItemClickListener((parent, view, position, id) -> chapterVerses(entries.get(position).id));
        // Matches by chapter name or by its exact number
        watch(search, () -> {
            entries.clear();
            // A chapter is kept if its name key contains the query key, or if its number equals
            // the query's digits exactly. So "21" keeps chapter 21 by number but not chapters 2 or
            // 1.
            String query = QuranData.normalize(search.getText().toString());
            String digits = QuranData.digits(query);
            for (QuranData.Chapter chapter : data.chapters) {
                if (!QuranData.chapterKey(chapter.name).contains(QuranData.chapterKey(query))
                        && !("" + chapter.id).equals(digits)) {
                    continue;
                }
                entries.add(chapter);
            }
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Clears `body` itself and shows the 30 juz starts. The juz button here does nothing and the
     * chapter button switches back.
     */
    private void juzIndex() {
        juzMode = true;
        body.removeAllViews();
        LinearLayout modes = row();
        pad(modes, 18, 8);
        weighted(modes, action("\u0633\u0648\u0631\u0647\u200c\u0647\u0627", () -> {
            if (juzMode) {
                juzMode = false;
                build();
            }
        }));
        weighted(modes, action("\u062c\u0632\u0621\u0647\u0627", () -> {}));
        body.addView(modes);
        ArrayList<QuranData.Verse> starts = new ArrayList<>();
        // `data.juzStart` is read at indices 1 to 30, so it needs at least 31 entries.
        for (int juz = 1; juz <= 30; juz++) {
            starts.add(data.verse(data.juzStart[juz]));
        }
        ListView juzList = list(body);
        juzList.setAdapter(new VerseAdapter(starts, true, ""));
        juzList.setOnItemClickListener((parent, view, position, id) -> showVerse(starts.get(position).id));
    }

    /**
     * `labels` has 115 entries: row 0 selects practice by page and rows 1 to 114 are chapters.
     * That lets `which` be stored directly as `practiceChapter`.
     */
    private void choosePracticeChapter() {
        String[] labels = new String[115];
        labels[0] = "\u062a\u0645\u0631\u06cc\u0646 \u0628\u0631 \u0627\u0633\u0627\u0633 \u0634\u0645\u0627\u0631\u0647\u0654 \u0635\u0641\u062d\u0647";
        for (int i = 1; i <= 114; i++) {
            labels[i] = num(i) + " \u00b7 " + chapterName(i);
        }
        // Entry 0 means practising by page rather than by chapter
        track(alert()
                .setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0648\u0631\u0647\u0654 \u062a\u0645\u0631\u06cc\u0646")
                .setItems(labels, (dialog, which) -> {
            practiceChapter = which;
            if (which > 0) {
                // Choosing a chapter moves `practicePage` to the chapter's first page. Row 0
                // leaves the current page as it was.
                practicePage = data.chapters.get(which - 1).page;
            }
            build();
        }).show());
    }

    /**
     * Practice setup screen: a panel with mode, page, chapter and start buttons, then a guide with
     * an optional count setting. Each change redraws the screen through `build()`.
     */
    private void review() {
        subtitle.setText("\u062a\u0645\u0631\u06cc\u0646 \u062d\u0641\u0638 \u0642\u0631\u0622\u0646");
        LinearLayout content = scrollingBody();
        LinearLayout panel = column();
        pad(panel, 24, 26);
        panel.setGravity(Gravity.CENTER);
        panel.setBackground(BookDesign.panel(this, true, dark));
        panel.addView(new UiStyle.Icon(this, "read", -1195378), new LinearLayout.LayoutParams(dp(52.0F), dp(52.0F)));
        gap(panel, 12);
        panel.addView(bookCentered("\u062a\u0645\u0631\u06cc\u0646 \u062d\u0641\u0638 \u0642\u0631\u0622\u0646", 25,
                -2844, true));
        gap(panel, 10);
        panel.addView(bookCentered("\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0622\u06cc\u0627\u062a \u062f\u0631 \u062c\u0627\u06cc \u0627\u0635\u0644\u06cc \u0622\u0646\u200c\u0647\u0627 \u0631\u0648\u06cc \u0645\u0635\u062d\u0641",
                14, -2695218, false));
        bookDivider(panel, true);
        panel.addView(bookButton("\u0631\u0648\u0634: " + MemoryPractice.NAMES[practiceMode], true,
                () -> sheet("\u0631\u0648\u0634 \u062a\u0645\u0631\u06cc\u0646", MemoryPractice.NAMES,
                chosen -> {
            practiceMode = chosen;
            // Repetition mode starts with three repeats
            if (chosen == 6) {
                practiceHints = 3;
            }
            build();
        })), new LinearLayout.LayoutParams(-1, -2));
        gap(panel, 12);
        panel.addView(bookButton("\u0627\u0646\u062a\u062e\u0627\u0628 \u0635\u0641\u062d\u0647: " + num(practicePage),
                false,
                () -> numberDialog("\u0634\u0645\u0627\u0631\u0647\u0654 \u0635\u0641\u062d\u0647\u0654 \u062a\u0645\u0631\u06cc\u0646",
                1, 604, practicePage, value -> {
            // Picking a page drops any chosen chapter, so the labels below switch to the page
            // wording.
            practicePage = value;
            practiceChapter = 0;
            build();
        })), new LinearLayout.LayoutParams(-1, -2));
        gap(panel, 8);
        // Both this label and the summary below branch on `practiceChapter == 0`, which is the
        // page-based case.
        String chapterLabel = practiceChapter == 0 ? "\u06cc\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0648\u0631\u0647"
                : "\u0633\u0648\u0631\u0647: " + chapterName(practiceChapter);
        panel.addView(bookButton(chapterLabel, false, () -> choosePracticeChapter()),
                new LinearLayout.LayoutParams(-1, -2));
        gap(panel, 10);
        String summary = practiceChapter == 0
                ? "\u062a\u0645\u0631\u06cc\u0646 \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 " + num(practicePage)
                : "\u062a\u0645\u0631\u06cc\u0646 \u0633\u0648\u0631\u0647\u0654 " + chapterName(practiceChapter);
        panel.addView(bookCentered(summary, 13, -1195378, false));
        gap(panel, 14);
        panel.addView(bookButton("\u0634\u0631\u0648\u0639 \u062a\u0645\u0631\u06cc\u0646 \u0631\u0648\u06cc \u0645\u0635\u062d\u0641",
                true, () -> beginPractice()), new LinearLayout.LayoutParams(-1, -2));
        addBox(content, panel);
        LinearLayout guide = box();
        guide.addView(bold("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u062a\u0645\u0631\u06cc\u0646", 19, ink));
        gap(guide, 8);
        guide.addView(text("\u062f\u0631 \u062d\u0627\u0644\u062a \u0634\u0645\u0627\u0631\u0647\u0654 \u0622\u06cc\u0627\u062a\u060c \u0645\u062a\u0646 \u067e\u0646\u0647\u0627\u0646 \u0627\u0633\u062a. \u062c\u0627\u06cc \u062e\u0627\u0644\u06cc \u0647\u0631 \u0622\u06cc\u0647 \u06cc\u0627 \u0634\u0645\u0627\u0631\u0647\u0654 \u0622\u0646 \u0631\u0627 \u0644\u0645\u0633 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0647\u0645\u0627\u0646 \u0622\u06cc\u0647 \u0622\u0634\u06a9\u0627\u0631 \u0634\u0648\u062f\u061b \u0628\u0627 \u0644\u0645\u0633 \u0628\u0639\u062f\u06cc \u062a\u0644\u0627\u0648\u062a \u0645\u06cc\u200c\u0634\u0648\u062f. \u062f\u0648 \u0636\u0631\u0628\u0647\u0654 \u0633\u0631\u06cc\u0639\u060c \u0622\u06cc\u0647 \u0631\u0627 \u0622\u0634\u06a9\u0627\u0631 \u0648 \u062a\u0644\u0627\u0648\u062a \u0645\u06cc\u200c\u06a9\u0646\u062f. \u0632\u0648\u0645 \u0628\u0627 \u062f\u0648 \u0627\u0646\u06af\u0634\u062a \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a.",
                14, muted));
        gap(guide, 10);
        // The button text uses this snapshot, but the click handler rereads `practiceMode` when it
        // runs.
        int mode = practiceMode;
        // Only these modes take a hint or repeat count
        if (mode == 1 || mode == 2 || mode == 3 || mode == 6) {
            guide.addView(action((mode == 6
                    ? "\u062a\u0639\u062f\u0627\u062f \u062a\u06a9\u0631\u0627\u0631: "
                    : mode == 3
                    ? "\u0631\u0627\u0647\u0646\u0645\u0627 \u062f\u0631 \u0627\u0628\u062a\u062f\u0627 \u0648 \u0627\u0646\u062a\u0647\u0627\u06cc \u0635\u0641\u062d\u0647: "
                    : "\u062a\u0639\u062f\u0627\u062f \u0648\u0627\u0698\u0647\u200c\u0647\u0627\u06cc \u0631\u0627\u0647\u0646\u0645\u0627: ")
                    + num(practiceHints), () -> {
                int current = practiceMode;
                numberDialog(current == 6 ? "\u062a\u0639\u062f\u0627\u062f \u062a\u06a9\u0631\u0627\u0631"
                        : current == 3
                        ? "\u062a\u0639\u062f\u0627\u062f \u0633\u0637\u0631\u0647\u0627\u06cc \u0627\u0628\u062a\u062f\u0627 \u0648 \u0627\u0646\u062a\u0647\u0627\u06cc \u0635\u0641\u062d\u0647"
                        : "\u062a\u0639\u062f\u0627\u062f \u0648\u0627\u0698\u0647\u200c\u0647\u0627\u06cc \u0631\u0627\u0647\u0646\u0645\u0627",
                        1, 5, practiceHints, value -> {
                    practiceHints = value;
                    build();
                });
            }));
        }
        addBox(content, guide);
    }

    /**
     * Opens the page view at verse `id`, after `remember()` has run on the state as it was before
     * any change.
     */
    private void openBook(int id) {
        remember();
        returnBookVerse = null;
        // Must be read before `tab` is set to 0 below; otherwise it would always be false.
        returnToReview = tab == 5;
        verseMode = false;
        pageFocused = true;
        stop();
        currentId = id;
        // The page is derived from the verse, so `page` and `currentId` stay consistent.
        page = data.verse(id).page;
        tab = 0;
        save();
        build();
    }

    /**
     * Shows one verse as selectable text in a scrolling dialog. From there the user can open the
     * book at that verse or open the verse menu.
     */
    private void selectableVerse(QuranData.Verse verse) {
        TextView arabic = text(verse.arabic, fontSize, ink);
        UiStyle.quran(arabic, quranFont);
        arabic.setTextIsSelectable(true);
        pad(arabic, 20, 16);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(arabic);
        track(alert().setTitle(chapterName(verse.surah) + " \u00b7 " + num(verse.ayah)).setView(scroller)
                .setPositiveButton("\u0631\u0641\u062a\u0646 \u0628\u0647 \u0645\u0635\u062d\u0641",
                (dialog, which) -> openBook(verse.id))
                .setNeutralButton("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u0622\u06cc\u0647",
                (dialog, which) -> verseMenu(verse)).setNegativeButton("\u0628\u0633\u062a\u0646", null).show());
    }

    private void chapterVerses(int chapter) {
        // Defaults the return tab to 1.
        chapterVerses(chapter, 1);
    }

    private void chapterVerses(int chapter, int origin) {
        // `remember()` runs before `tab` and the chapter change, so it sees the previous screen.
        remember();
        chapterReturnTab = origin;
        verseChapterList = chapter;
        tab = 1;
        build();
    }

    /**
     * Redraws the verse list for one chapter, with a start-recitation button. Setting
     * `verseChapterList` here keeps it matching what is drawn even when this is called directly.
     */
    private void renderChapterVerses(int chapter) {
        body.removeAllViews();
        subtitle.setText(chapterName(chapter));
        verseChapterList = chapter;
        LinearLayout actions = row();
        pad(actions, 18, 8);
        weighted(actions, action("\u0634\u0631\u0648\u0639 \u062a\u0644\u0627\u0648\u062a", () -> {
            // `data.chapters` is 0-based while chapter numbers start at 1; `start` is the verse id
            // of the chapter's first verse.
            int start = data.chapters.get(chapter - 1).start;
            showVerse(start);
            // Runs after `showVerse`, and passes `page` as it reads after that call.
            offerPlaybackDownload(data.verse(start), page, playbackMode(), false);
        }));
        body.addView(actions);
        ArrayList<QuranData.Verse> verses = data.chapter(chapter);
        ListView verseList = list(body);
        verseList.setAdapter(new VerseAdapter(verses, false, ""));
        verseList.setOnItemClickListener((parent, view, position, id) -> showVerse(verses.get(position).id));
        verseList.setOnItemLongClickListener((parent, view, position, id) -> {
            verseMenu(verses.get(position));
            // Returning true consumes the long press, so the normal click action does not also
            // run.
            return true;
        });
    }

    /**
     * Adds a list that fills the parent's remaining height, through zero height and weight 1. A
     * transparent 8dp divider spaces the rows apart.
     */
    private ListView list(LinearLayout parent) {
        ListView view = new ListView(this);
        view.setDivider(new ColorDrawable(0));
        view.setDividerHeight(dp(8.0F));
        view.setBackgroundColor(bg);
        // Turning clipping off lets rows scroll through the padding instead of being cut at its
        // edge.
        view.setClipToPadding(false);
        view.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(12.0F));
        parent.addView(view, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        return view;
    }

    /**
     * Highlights only the first occurrence: for "abcab" with query "ab", only characters 0 to 2
     * are marked.
     */
    private CharSequence markQuery(String original, String query) {
        SpannableString marked = new SpannableString(original);
        int start = original.indexOf(query);
        // An empty query or a missing match returns the text unmarked.
        if (start >= 0 && !query.isEmpty()) {
            marked.setSpan(new BackgroundColorSpan(highlight), start, start + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return marked;
    }

    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(16.0F);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setHint(hint);
        pad(input, 16, 8);
        input.setBackground(bordered(card, line, 14.0F));
        // Text with no strong-direction character falls back to right-to-left, matching the
        // Persian hints.
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        // Applied last, so the shared input styling can override the settings above.
        UiStyle.input(input, dark);
        return input;
    }

    /**
     * Calls `changed` on every `onTextChanged`, once per edit; the before and after callbacks do
     * nothing.
     */
    private void watch(EditText edit, Runnable changed) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable e) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed.run();
            }
        });
    }
}
