/*
 * Loads the study notes asset into lessons and per-page highlight rectangles. It then answers
 * which notes lie at a verse, a book page, a point or a height, tints marked page areas red, makes
 * verse text tappable, and shows notes in a paged dialog. The constructor fills marks, first from
 * the asset's highlight boxes (skipping verses the complete book covers), then from the complete
 * book's marks after every chapter is loaded. Positive ids are 1-based lesson numbers. Negative
 * ids come from complete-book verses and open the book index instead of the dialog.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Study notes, their page and verse highlights, and the note dialog. */
final class StudyNotes {
    /**
     * Colour for marked page areas and highlighted verse text.
     */
    static final int RED = 0xffd32f2f;
    /**
     * One highlighted rectangle on a book page, in the 1260-wide source space that paint scales
     * from, tied to the id a tap on it returns.
     */
    static final class Mark {
        final int lesson;
        final int word;
        final RectF rect;
        Mark(int lesson, int word, RectF rect) { this.lesson = lesson; this.word = word; this.rect = rect; }
    }

    final JSONArray lessons;
    final JSONArray highlights;
    final CompleteBook complete;
    /**
     * Maps a book page number to every Mark on it; a page with no marks has no key, which at and
     * paint treat as nothing to do.
     */
    final Map<Integer, ArrayList<Mark>> marks = new HashMap<>();
    /**
     * Note dialogs currently open, so close can dismiss them; each one removes itself when
     * dismissed.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();

    StudyNotes(Context context) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("study/notes.json")) {
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB chunks until read returns -1, so the whole file is in
            // memory before it is parsed as UTF-8.
            for (int length; (length = input.read(buffer)) != -1; ) bytes.write(buffer, 0, length);
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        lessons = root.getJSONArray("lessons");
        highlights = root.getJSONArray("highlights");
        complete = CompleteBook.get(context);
        QuranData text = QuranData.get(context);
        // Every highlight goes through remapSourceHighlight in a first pass, before any of its
        // boxes are read in the loop below.
        for (int i = 0; i < highlights.length(); i++) text.remapSourceHighlight(highlights.getJSONObject(i));
        for (int i = 0; i < highlights.length(); i++) {
            JSONObject mark = highlights.getJSONObject(i);
            JSONArray boxes = mark.getJSONArray("boxes");
            // Verses covered by the complete book are skipped here; their marks are taken from
            // complete.marks further down instead.
            if (complete.verses.containsKey(mark.optString("verse"))) continue;
            for (int box = 0; box < boxes.length(); box++) {
                JSONObject value = boxes.getJSONObject(box);
                int page = value.getInt("page");
                JSONArray position = value.getJSONArray("rect");
                // Lists are created lazily per page, so one page collects boxes from many
                // highlights.
                if (!marks.containsKey(page)) marks.put(page, new ArrayList<>());
                marks.get(page).add(new Mark(mark.getInt("lesson"), value.getInt("word"), new RectF(
                    (float) position.getDouble(0), (float) position.getDouble(1),
                    (float) position.getDouble(2), (float) position.getDouble(3))));
            }
        }
        // Load every chapter so the complete book's marks are available.
        for (int surah = 1; surah <= 114; surah++) complete.forChapter(surah);
        // Each complete-book mark is an array: 0 page, 1 word, 2 to 5 left, top, right and bottom,
        // and 6 the id stored as the Mark's lesson.
        for (int i = 0; i < complete.marks.length(); i++) {
            JSONArray value = complete.marks.getJSONArray(i);
            int page = value.getInt(0);
            if (!marks.containsKey(page)) marks.put(page, new ArrayList<>());
            marks.get(page).add(new Mark(value.getInt(6), value.getInt(1), new RectF(
                value.getInt(2), value.getInt(3), value.getInt(4), value.getInt(5))));
        }
    }

    /**
     * Ids are 1-based, so id 1 reads index 0; optJSONObject gives null for an id out of range,
     * including 0 and negatives.
     */
    JSONObject lesson(int id) { return lessons.optJSONObject(id - 1); }

    /**
     * Every lesson id from 1 to the number of lessons, in ascending order.
     */
    ArrayList<Integer> all() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 1; i <= lessons.length(); i++) result.add(i);
        return result;
    }

    ArrayList<Integer> forVerse(String verse) {
        ArrayList<Integer> result = new ArrayList<>();
        // A verse of the complete book maps to a single negative id.
        if (complete.verses.containsKey(verse)) {
            result.add(-complete.verseIds.optInt(verse));
            return result;
        }
        for (int i = 0; i < lessons.length(); i++) {
            JSONArray values = lessons.optJSONObject(i).optJSONArray("verses");
            // The break adds each lesson at most once even if it lists the verse twice; results
            // come out in ascending id order.
            for (int j = 0; j < values.length(); j++) if (verse.equals(values.optString(j))) {
                result.add(i + 1); break;
            }
        }
        return result;
    }

    ArrayList<Integer> forBookPage(int page) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < lessons.length(); i++) {
            JSONArray pages = lessons.optJSONObject(i).optJSONArray("pages");
            // The page argument is 0-based while stored pages are 1-based, so page 4 matches a
            // stored 5.
            for (int j = 0; j < pages.length(); j++) if (pages.optInt(j) == page + 1) { result.add(i + 1); break; }
        }
        return result;
    }

    /**
     * Picks the single note covering height y on a 0-based book page, or returns an empty list.
     * Lessons are scanned in ascending id order and the last one whose start is at or above y
     * wins, which assumes later notes start lower on the page. A note that began on an earlier
     * page starts at 0. Example: note 3 continues from the previous page and note 4 starts at 400;
     * y 100 yields 3 and y 500 yields 4.
     */
    ArrayList<Integer> atBook(int page, float y) {
        int found = 0;
        for (int lesson : forBookPage(page)) {
            JSONObject value = lesson(lesson);
            float start = value.optJSONArray("pages").optInt(0) == page + 1
                ? (float) value.optDouble("bookStartY") : 0f;
            // A note runs from its start position until the next note's start.
            if (y >= start) found = lesson;
        }
        ArrayList<Integer> result = new ArrayList<>();
        // found stays 0 when y lies above every start, which gives an empty list.
        if (found > 0) result.add(found);
        return result;
    }

    ArrayList<Integer> at(int bookPage, float x, float y) {
        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<Mark> pageMarks = marks.get(bookPage);
        if (pageMarks == null) return result;
        // Collects each lesson whose rectangle contains the point, once, in mark order; the point
        // must be in the same source space as the rectangles.
        for (Mark mark : pageMarks) if (mark.rect.contains(x, y) && !result.contains(mark.lesson)) result.add(mark.lesson);
        return result;
    }

    /** Redraws each marked rectangle of the page bitmap tinted red. */
    void paint(Canvas canvas, Bitmap page, int bookPage, RectF bounds) {
        ArrayList<Mark> pageMarks = marks.get(bookPage);
        if (pageMarks == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each page pixel's alpha but replaces its colour with RED, so ink turns red
        // and transparent areas stay clear.
        paint.setColorFilter(new PorterDuffColorFilter(RED, PorterDuff.Mode.SRC_IN));
        // Draw each distinct rectangle only once.
        HashSet<RectF> drawn = new HashSet<>();
        // RectF compares by its four edges, so marks that share an identical rectangle are tinted
        // once.
        for (Mark mark : pageMarks) if (drawn.add(mark.rect)) {
            RectF source = mark.rect;
            // Source coordinates use a 1260-wide space, and both axes scale by bounds.width() to
            // keep proportions. Example: bounds left 50, width 900 and source left 630 give 50 +
            // 630 / 1260 * 900 = 500.
            RectF target = new RectF(
                bounds.left + source.left / 1260f * bounds.width(),
                bounds.top + source.top / 1260f * bounds.width(),
                bounds.left + source.right / 1260f * bounds.width(),
                bounds.top + source.bottom / 1260f * bounds.width());
            canvas.save();
            canvas.clipRect(target);
            // The whole page is drawn stretched into bounds each time, but the clip keeps the
            // tinted copy inside the target rectangle; restore lifts the clip before the next
            // mark.
            canvas.drawBitmap(page, null, bounds, paint);
            canvas.restore();
        }
    }

    /**
     * Receives the lesson ids under a tapped highlight.
     */
    interface Selection { void selected(ArrayList<Integer> lessons); }

    /**
     * Offsets are stored against the canonical text and converted with VerseText.displayOffset to
     * match the displayed string. Each span holds display start, display end and id, with the id
     * negated for complete-book verses.
     */
    void decorate(TextView view, String verse, String canonical, Selection selection) {
        SpannableString spannable = new SpannableString(VerseText.display(canonical));
        ArrayList<int[]> spans = new ArrayList<>();
        if (complete.verses.containsKey(verse)) {
            ArrayList<JSONObject> values = complete.highlights.get(verse);
            if (values != null) for (JSONObject value : values) {
                spans.add(new int[]{
                    VerseText.displayOffset(canonical, value.optInt("start")),
                    VerseText.displayOffset(canonical, value.optInt("end")),
                    -complete.verseIds.optInt(verse)});
            }
        } else for (int i = 0; i < highlights.length(); i++) {
            JSONObject value = highlights.optJSONObject(i);
            if (verse.equals(value.optString("verse"))) spans.add(new int[]{
                VerseText.displayOffset(canonical, value.optInt("start")),
                VerseText.displayOffset(canonical, value.optInt("end")),
                value.optInt("lesson")});
        }
        // Overlaps are split at every start and end. Example: lesson 1 on 0 to 10 and lesson 2 on
        // 5 to 15 give boundaries 0, 5, 10 and 15, so the segments are 0 to 5 with {1}, 5 to 10
        // with {1, 2} and 10 to 15 with {2}.
        TreeSet<Integer> boundaries = new TreeSet<>();
        for (int[] span : spans) { boundaries.add(span[0]); boundaries.add(span[1]); }
        Integer previous = null;
        for (int current : boundaries) {
            if (previous != null) {
                ArrayList<Integer> lessons = new ArrayList<>();
                // A span counts only if it covers the whole segment; gaps between highlights get
                // no lessons and so no clickable span.
                for (int[] span : spans) if (span[0] <= previous && span[1] >= current && !lessons.contains(span[2])) {
                    lessons.add(span[2]);
                }
                // Each segment's click callback captures its own list of lessons.
                if (!lessons.isEmpty()) spannable.setSpan(new ClickableSpan() {
                    @Override public void onClick(View widget) { selection.selected(lessons); }
                    @Override public void updateDrawState(TextPaint paint) {
                        paint.setColor(RED); paint.setUnderlineText(false);
                    }
                }, previous, current, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            previous = current;
        }
        view.setText(spannable);
        // The listener is set only when there are highlights, and it resolves taps against the
        // text layout itself.
        if (!spans.isEmpty()) view.setOnTouchListener(new View.OnTouchListener() {
            ClickableSpan pressed;
            @Override public boolean onTouch(View widget, MotionEvent event) {
                Layout layout = view.getLayout();
                if (layout == null) return false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Converts the touch into layout coordinates by removing padding and adding
                    // scroll.
                    float x = event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
                    float y = event.getY() - view.getTotalPaddingTop() + view.getScrollY();
                    pressed = null;
                    if (y >= 0 && y < layout.getHeight()) {
                        int line = layout.getLineForVertical((int) y);
                        // Taps beyond either end of a line are ignored; otherwise
                        // getOffsetForHorizontal would snap them to the nearest character.
                        if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                            int offset = layout.getOffsetForHorizontal(line, x);
                            // At a segment boundary the spans on both sides may match; the first
                            // one returned is used.
                            ClickableSpan[] candidates = spannable.getSpans(offset, offset, ClickableSpan.class);
                            if (candidates.length > 0) pressed = candidates[0];
                        }
                    }
                    // Returning false on a miss leaves the gesture to the TextView's own handling.
                    return pressed != null;
                }
                // Once a span is pressed, the rest of the gesture belongs to it.
                if (pressed != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // pressed is cleared before onClick so the callback runs once per gesture.
                        ClickableSpan target = pressed; pressed = null; target.onClick(view);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) pressed = null;
                    return true;
                }
                return false;
            }
        });
    }

    void show(Activity activity, ArrayList<Integer> lessonIds) {
        // Opens on the first id; an empty list passes 0, which the overload ignores anyway.
        show(activity, lessonIds, lessonIds.isEmpty() ? 0 : lessonIds.get(0));
    }

    void show(Activity activity, ArrayList<Integer> lessonIds, int initial) {
        if (lessonIds.isEmpty()) return;
        // Negative ids are verse marks of the complete book; they open the book index.
        for (int lesson : lessonIds) if (lesson < 0) {
            String verse = complete.verseById.get(-lesson);
            if (verse != null) activity.startActivity(new Intent(activity, BookIndexActivity.class)
                .putExtra("verse", verse));
            return;
        }
        // The dark flag from the MainActivity preferences picks both the colours and the dialog
        // theme.
        final boolean dark = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("dark", false);
        LinearLayout shell = new LinearLayout(activity); shell.setOrientation(LinearLayout.VERTICAL);
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final TextView body = new TextView(activity);
        body.setTextSize(19); body.setTextColor(dark ? 0xffedf2e5 : 0xff203b34);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);
        body.setTextIsSelectable(true); body.setPadding(UiStyle.dp(activity, 20), UiStyle.dp(activity, 12),
            UiStyle.dp(activity, 20), UiStyle.dp(activity, 12));
        body.setLineSpacing(10, 1.10f); shell.setBackgroundColor(dark ? 0xff1b302a : 0xfffffdfa);
        final ScrollView scroller = new ScrollView(activity); scroller.addView(body);
        // The scroller takes 34% of screen height in landscape and 52% otherwise, so long notes
        // scroll inside the dialog.
        shell.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Math.round(activity.getResources().getDisplayMetrics().heightPixels * (
                activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? .34f : .52f))));
        // Buttons get null listeners here and real ones in the show listener, because getButton
        // returns null until the dialog is shown. Replacing a button's click listener also stops
        // the automatic dismiss, so only the close button dismisses.
        AlertDialog dialog = new AlertDialog.Builder(activity,
            dark ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
            .setView(shell)
            .setPositiveButton("بستن", null).setNeutralButton("نکتهٔ قبل", null)
            .setNegativeButton("نکتهٔ بعد", null).create();
        // Link from the note to its page in the book.
        final TextView source = new TextView(activity);
        source.setText("مراجعه به همین صفحه در کتاب ↗");
        source.setTextColor(dark ? 0xffb3dfc8 : 0xff1e5a4e);
        source.setBackground(UiStyle.surface(activity, dark ? 0xff263f33 : 0xffeee8d9,
            dark ? 0xff5d6c49 : 0xffdacba8, 10));
        source.setTextSize(17);
        source.setPadding(28, 20, 28, 20); shell.addView(source);
        // A one-element array lets the lambdas change the position; an initial id not in the list
        // falls back to 0, since indexOf gives -1.
        final int[] index = {Math.max(0, lessonIds.indexOf(initial))};
        final Runnable refresh = () -> {
            JSONObject lesson = lesson(lessonIds.get(index[0]));
            dialog.setTitle("نکتهٔ " + lesson.optInt("id") + " · " + lesson.optString("title"));
            boolean purchased = BookBilling.allowedLesson(activity, lesson);
            // Without a purchase only a prompt is shown. The pages array loses its brackets, so
            // [12,13] prints as 12,13.
            body.setText((purchased ? lesson.optString("text")
                : "برای خرید یا بازیابی، مراجعه به کتاب را بزنید.")
                + "\n\nمنبع: کتاب نمونه، صفحه‌های "
                + lesson.optJSONArray("pages").toString().replace("[", "").replace("]", "")
                + "\nبازنویسی خوانای متن کتاب");
            scroller.scrollTo(0, 0);
            // Buttons exist only once the dialog is shown. The first refresh runs before show, and
            // the one in the show listener sets their state.
            if (dialog.isShowing()) {
                // Disable navigation past the first and last note.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(index[0] > 0);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setEnabled(index[0] < lessonIds.size() - 1);
            }
        };
        source.setOnClickListener(v -> {
            JSONObject lesson = lesson(lessonIds.get(index[0]));
            // Pages are stored 1-based while the book activity is given a 0-based page, hence the
            // minus one; noteY carries the note's start height.
            activity.startActivity(new Intent(activity, StudyBookActivity.class)
                .putExtra("page", lesson.optJSONArray("pages").optInt(0) - 1)
                .putExtra("noteY", (float) lesson.optDouble("bookStartY")).putExtra("note", true));
        });
        // Fills the title and text before the dialog is first shown.
        refresh.run();
        dialog.setOnShowListener(loaded -> {
            // Screen width less a 24dp margin, at most 680dp.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels
                - UiStyle.dp(activity, 24), UiStyle.dp(activity, 680));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(nav -> {
                // No bounds check is needed here, because refresh disables each button at its end
                // of the list.
                index[0]--; refresh.run();
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(nav -> {
                index[0]++; refresh.run();
            });
            refresh.run();
        });
        // Registered before show, and the dismiss listener removes it again.
        dialogs.add(dialog); dialog.setOnDismissListener(ended -> dialogs.remove(dialog)); dialog.show();
    }

    void close() {
        // Iterates a copy so the list can change while the dialogs are being dismissed.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
    }
}
