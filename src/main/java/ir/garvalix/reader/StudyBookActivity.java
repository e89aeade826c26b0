/*
 * Shows a study book either as rendered PDF pages or as HTML text sections. onCreate picks the
 * source from intent extras and saved state, openDocument loads it, and build lays out one of
 * three screens: the sample reader, the printed reader for the complete book, or the notes
 * browser. render then draws the current page. The field page is shared by every path and indexes
 * textSections in text mode, or the cover pages followed by the main PDF pages otherwise. Scroll
 * positions are kept per positionKey in readerPositions, and billing decides per page whether
 * content, a locked panel or the paywall appears.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyBookActivity extends Activity {

    /**
     * Asset names under study/ for the cover PDF that precedes the complete book and for the
     * printed index PDF.
     */
    private static final String ORIGINAL_COVER = "cover-persian.pdf";
    private static final String ORIGINAL_INDEX = "index-persian.pdf";
    /**
     * renderer/descriptor and coverRenderer/coverDescriptor are opened as pairs in openDocument
     * and closed together in closeDocumentUnlocked; coverRenderer is non-null only for the main
     * complete book.
     */
    private LinearLayout root; private TextView caption; private BookBilling billing; private StudyBook book; private StudyNotes notes; private SectionTutorial tutorial; private ParcelFileDescriptor descriptor; private PdfRenderer renderer; private ParcelFileDescriptor coverDescriptor; private PdfRenderer coverRenderer; private ScrollView scroll; private HorizontalScrollView horizontal; private ImageView image; private Bitmap bitmap;
    /**
     * page is zero-based over the whole loaded document; codeStart and codeCount confine page to
     * one lesson code's range when codeId is above zero.
     */
    private int page; private int codeId; private int codeStart; private int codeCount; private boolean complete; private boolean originalPdf;
    private boolean index; private boolean note; private int readingPage; private float downX, downY;
    /**
     * textCoverPages counts the leading entries of textSections that are cover and introduction.
     * readingAssets is true only when textSections came from rich-pages.json, whose entries are
     * passed to BookTextStore.readPage instead of being shown as HTML.
     */
    private boolean selectableText; private boolean readingAssets; private int textCoverPages; private JSONArray textSections;
    /**
     * readerPositions maps positionKey strings to captured scroll bundles; renderedPosition is the
     * key of the page on screen and is null between build and the next render.
     */
    private BookTextView bookText; private PrintedPageView printedPage; private Bundle readerPositions = new Bundle(); private String renderedPosition; private Dialog searchDialog;
    private Bundle searchState; private boolean restoreSearch; private Bundle notesListState;
    private boolean notesMode; private String notesQuery = "";
    /**
     * documentLock is passed to PrintedPageView and is held by closeDocument while the renderers
     * are closed.
     */
    private boolean lastOwned; private float zoom = 1; private final Object documentLock = new Object();
    private TextView controlsToggle, hiddenFullscreenExit, hiddenBack; private ScrollView lockedContent; private boolean dark; private int width; private LinearLayout textControls; private View searchContent;
    /**
     * noteY is a fraction of the page image height that render scrolls to when no saved position
     * exists.
     */
    private float noteY; private boolean immersive = true, controlsVisible = true;

    /**
     * Every screen is wrapped with the app navigation in the current theme; fullscreen later finds
     * that navigation again by AppNavigation.TAG.
     */
    @Override public void setContentView(View view) {
        super.setContentView(AppNavigation.wrap(this, view, dark));
    }

    /**
     * Text mode needs the complete book, no original-PDF request, and either the index or the
     * selectable-text flag. For example, complete=true, originalPdf=false, index=false,
     * selectableText=true gives true.
     */
    private boolean textMode() { return complete && !originalPdf && (index || selectableText); }

    /**
     * Joins the mode flags, code and page, for example "true:false:false:0:12", so the same page
     * number in different documents keeps its own scroll position.
     */
    private String positionKey() {
        return complete + ":" + originalPdf + ":" + index + ":" + codeId + ":" + page;
    }

    /**
     * Stores the scroll position of the page currently shown under its position key.
     */
    private void rememberPosition() {
        // Nothing has been rendered since the last build, so there is no position to store.
        if (renderedPosition == null) return;
        // The checks run in this order and the first non-null view supplies the position.
        if (printedPage != null) readerPositions.putBundle(renderedPosition, printedPage.capturePosition());
        else if (bookText != null) readerPositions.putBundle(renderedPosition, bookText.capturePosition());
        else if (scroll != null) {
            // The sample reader stores both scroll axes under "x" and "y", the keys render reads
            // back.
            Bundle state = new Bundle();
            state.putInt("x", horizontal.getScrollX());
            state.putInt("y", scroll.getScrollY());
            readerPositions.putBundle(renderedPosition, state);
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        tutorial = new SectionTutorial(this);
        // Purchase requests go straight to BookPurchaseActivity and finish before any state or
        // document is loaded.
        if (getIntent().getBooleanExtra("purchase", false)
                || getIntent().getBooleanExtra("restorePurchase", false)) {
            BookPurchaseActivity.open(this, getIntent().getBooleanExtra("restorePurchase", false));
            finish(); return;
        }
        // The saved scroll map replaces the empty default only when one was stored.
        if (state != null && state.getBundle("readerPositions") != null) readerPositions = state.getBundle("readerPositions");
        if (state != null) searchState = state.getBundle("searchState");
        if (state != null) restoreSearch = state.getBoolean("searchOpen");
        if (state != null) notesListState = state.getBundle("notesListState");
        codeId = getIntent().getIntExtra("code", 0);
        complete = getIntent().getBooleanExtra("complete", false);
        originalPdf = getIntent().getBooleanExtra("originalPdf", false);
        selectableText = getIntent().getBooleanExtra("selectableText", false);
        // The theme flag comes from the preferences named MainActivity and also sets the system
        // bar colours below.
        dark = getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("dark", false);
        getWindow().setStatusBarColor(dark ? 0xFF10241F : 0xFFF7F6F0);
        getWindow().setNavigationBarColor(dark ? 0xFF10241F : 0xFFF7F6F0);
        // When a purchase completes, the billing callback reopens the document and rebuilds,
        // unless the book has not loaded yet or the notes browser is showing; a failure only shows
        // a toast.
        billing = new BookBilling(this, () -> { if (book != null && !notesMode) { try { openDocument(); build(); } catch (IOException ignored) { Toast.makeText(this, "باز کردن کتاب ممکن نشد", Toast.LENGTH_LONG).show(); } } });
        // Saved state takes precedence over the intent for index, page, note, zoom and noteY.
        index = state == null ? getIntent().getBooleanExtra("index", false) : state.getBoolean("index");
        // A fresh launch uses the "page" extra, which defaults for the complete book to the last
        // page saved under a mode-specific key (textLastIndexPage, physicalTextLastPage or
        // lastPage) and to 0 for the sample; openDocument clamps it later.
        page = state == null ? getIntent().getIntExtra("page", complete ? getPreferences(MODE_PRIVATE).getInt(index ? "textLastIndexPage" : selectableText ? "physicalTextLastPage" : "lastPage", 0) : 0) : state.getInt("page");
        // A fresh code launch sets page to -1 so openDocument moves it to the code's first page:
        // codeStart for the PDF, 0 in text mode.
        if (state == null && codeId > 0) page = -1;
        readingPage = state == null ? getPreferences(MODE_PRIVATE).getInt("physicalTextLastPage", 0) : state.getInt("readingPage", 0);
        note = state == null ? getIntent().getBooleanExtra("note", false) : state.getBoolean("note");
        // Readers opened for a note start at 1.5× zoom.
        zoom = state == null ? (note ? 1.5f : 1f) : state.getFloat("zoom", 1f);
        noteY = state == null ? getIntent().getFloatExtra("noteY", 0f) : state.getFloat("noteY", 0f);
        // Notes mode and the hidden-controls flags come back only from saved state; a fresh launch
        // always starts in the reader with controls shown and immersive on.
        notesMode = state != null && state.getBoolean("notesMode"); notesQuery = state == null ? "" : state.getString("notesQuery", ""); if (state != null) { immersive = state.getBoolean("immersive", true); controlsVisible = state.getBoolean("controlsVisible", true); }
        // book and notes must exist before build. The tutorial is posted so it runs after layout,
        // and only for the main complete reader with no code and no search being restored.
        try { book = new StudyBook(this); notes = new StudyNotes(this); openDocument(); build(); if (complete && !index && codeId == 0 && !restoreSearch) root.post(() -> tutorial.show(SectionTutorial.Topic.BOOK, dark)); }
        catch (Exception ignored) { new AlertDialog.Builder(this).setMessage("باز کردن کتاب ممکن نشد.").setPositiveButton("بستن", (dialog, which) -> finish()).setOnCancelListener(dialog -> finish()).show(); }
        // Search is reopened after build so root and the text-mode fields exist; searchBook itself
        // returns outside text mode.
        if (restoreSearch) searchBook();
    }

    private void openDocument() throws IOException {
        // Closing first lets this run again from the billing callback or onResume without leaving
        // renderers open, and resetting the text fields makes pageCount fall back to the
        // renderers.
        closeDocument(); readingAssets = false; textCoverPages = 0; textSections = null;
        // The text branch returns early without opening any PDF, so renderer stays null in text
        // mode; any failure is rethrown as IOException for the callers' handlers.
        if (textMode()) try {
            CompleteBook source = CompleteBook.get(this);
            // A code becomes one section, a heading plus the lesson HTML; codeStart 0 and
            // codeCount 1 stop move from leaving that single page.
            if (codeId > 0) { textSections = new JSONArray(); textSections.put("<h2>رمز " + CompleteBook.number(codeId) + "</h2>" + source.lessonHtml(codeId)); codeStart = 0; codeCount = 1; }
            else if (index) { textSections = new JSONArray(); textSections.put(source.interactiveIndexHtml()); }
            else try (InputStream input = getAssets().open("study/rich-pages.json"); ByteArrayOutputStream text = new ByteArrayOutputStream()) {
                // Reads the whole asset into memory in 16 KiB chunks before parsing.
                byte[] bytes = new byte[16_384]; for (int count; (count = input.read(bytes)) != -1; ) text.write(bytes, 0, count);
                // The asset is a JSON object holding a "pages" array and a "coverPages" count.
                JSONObject parsed = new JSONObject(text.toString("UTF-8")); textSections = parsed.getJSONArray("pages");
                textCoverPages = parsed.getInt("coverPages"); readingAssets = true;
            }
            // An out-of-range page resets to 0, for example -1 from a code launch or a saved page
            // beyond the section count.
            if (page < 0 || page >= textSections.length()) page = 0; return;
        } catch (Exception exception) { throw new IOException(exception); }
        // Asset choice is checked in order: a code first, then the printed index, then the
        // complete book, and otherwise the sample.
        String resource = codeId > 0 ? "codes.pdf" : index ? ORIGINAL_INDEX : complete ? "complete.pdf" : "book.pdf";
        // PdfRenderer needs a seekable file descriptor, so the asset is copied into the cache
        // directory on every open, overwriting the previous copy.
        File file = new File(getCacheDir(), "study-" + resource);
        try (InputStream input = getAssets().open("study/" + resource); OutputStream output = new FileOutputStream(file)) { byte[] b = new byte[16_384]; int c; while ((c = input.read(b)) != -1) output.write(b, 0, c); }
        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); renderer = new PdfRenderer(descriptor);
        // The cover PDF is prepended only for the main complete book; pageCount and openPage count
        // its pages first.
        if (complete && !index && codeId == 0) {
            File cover = new File(getCacheDir(), "study-cover.pdf");
            try (InputStream input = getAssets().open("study/" + ORIGINAL_COVER); OutputStream output = new FileOutputStream(cover)) { byte[] b = new byte[16_384]; int c; while ((c = input.read(b)) != -1) output.write(b, 0, c); }
            coverDescriptor = ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY); coverRenderer = new PdfRenderer(coverDescriptor);
        }
        // For a code, the catalog gives the code's first page and page count inside codes.pdf; a
        // code missing from the catalog raises JSONException, which is rethrown as IOException.
        if (codeId > 0) try (InputStream input = getAssets().open("study/pdf-catalog.json"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16_384]; int c; while ((c = input.read(b)) != -1) out.write(b, 0, c);
            JSONObject item = new JSONObject(out.toString("UTF-8")).getJSONObject("codes").getJSONObject(Integer.toString(codeId));
            codeStart = item.getInt("start"); codeCount = item.getInt("count");
            // With start 40 and count 3, pages 40–42 are allowed, and any other value, such as -1,
            // becomes 40.
            if (page < codeStart || page >= codeStart + codeCount) page = codeStart;
        } catch (JSONException exception) { throw new IOException(exception); }
        // A final clamp against the total page count.
        if (page < 0 || page >= pageCount()) page = 0;
    }

    /**
     * Uses the section count when text sections are loaded for the complete book; otherwise it
     * adds both renderers' pages, with the cover counting 0 when absent.
     */
    private int pageCount() { return complete && textSections != null ? textSections.length()
            : renderer.getPageCount() + (coverRenderer == null ? 0 : coverRenderer.getPageCount()); }

    /**
     * Maps a combined page to its renderer. With 2 cover pages, page 1 opens cover page 1 and page
     * 5 opens main page 3. The caller must close the returned page, as render does with
     * try-with-resources.
     */
    private PdfRenderer.Page openPage() {
        int cover = coverRenderer == null ? 0 : coverRenderer.getPageCount();
        return page < cover ? coverRenderer.openPage(page) : renderer.openPage(page - cover);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Base style for every button on these screens; readerAction and transparentButton restyle its
     * result.
     */
    private TextView button(String label, Runnable action) {
        TextView text = new TextView(this); text.setTypeface(UiStyle.uiFont(this, true)); text.setText(label); text.setTextColor(dark ? 0xFFBCE2D8 : 0xFF124C3F); text.setTextSize(13); text.setGravity(Gravity.CENTER); text.setPadding(dp(8), dp(9), dp(8), dp(9)); text.setMinHeight(dp(48)); text.setBackground(BookDesign.button(this, false, dark)); text.setOnClickListener(view -> action.run()); UiMotion.touch(text); return text;
    }

    /**
     * Zero width with weight 1 splits the row evenly between the buttons; the row is appended to
     * root, so root must already exist.
     */
    private void row(String[] labels, Runnable[] actions) {
        LinearLayout layout = new LinearLayout(this); layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); layout.setPadding(dp(8), dp(4), dp(8), dp(4));
        for (int i = 0; i < labels.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(3), 0, dp(3), 0); layout.addView(button(labels[i], actions[i]), params);
        }
        root.addView(layout);
    }

    private void build() {
        // Snapshot of ownership that onResume compares against to detect a purchase made
        // elsewhere.
        lastOwned = BookBilling.unlocked(this);
        // The outgoing position is stored before the views are replaced, and the key is cleared so
        // the first render of the new, unscrolled views does not overwrite it.
        rememberPosition(); renderedPosition = null;
        // The complete book always uses the printed reader, even if notesMode is set.
        if (complete) { buildPrintedReader(); return; }
        // Notes mode replaces the reader screen until onBackPressed clears the flag and rebuilds.
        if (notesMode) { notesBrowser(); return; }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(dark ? 0xFF10241F : 0xFFF7F6F0); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setContentView(root);
        root.addView(UiStyle.toolbar(this, originalPdf ? "فهرست کتاب · PDF اصلی" : "کتاب", dark, this::onBackPressed));
        // On the sample reader these buttons switch between text and printed index, open the verse
        // index, or enter the notes browser by setting notesMode and rebuilding.
        if (!originalPdf) row(new String[]{index ? "متن کتاب" : "فهرست چاپی", "آیات دارای نکته", "مرور نکات"}, new Runnable[]{this::switchDocument, () -> { if (complete) startActivity(new Intent(this, BookIndexActivity.class)); else verseIndex(); }, () -> { if (complete) startActivity(new Intent(this, BookIndexActivity.class)); else { notesMode = true; build(); } }});
        // The caption doubles as the button that opens the page-number dialog.
        caption = button("", this::jump); root.addView(caption); caption.setBackground(UiStyle.hero(this, dark)); caption.setTextColor(0xFFF2E5C7); caption.setTextSize(15);
        // The purchase button appears only on the sample reader's main text, and its label
        // reflects current ownership.
        if (!index && !complete) root.addView(button(BookBilling.unlocked(this) ? "دسترسی کامل فعال است · بازیابی خرید" : "دسترسی کامل کتاب · خرید یا بازیابی", this::paywall));
        // On the sample text this button opens the notes for the current page; on the complete
        // book it would save a bookmark under a key that depends on index.
        if (!originalPdf) { TextView mark = button(complete ? "ثبت نشانک این صفحه" : "عبارت قرمز را لمس کنید تا صفحهٔ نکته باز شود", () -> { if (complete) { getPreferences(MODE_PRIVATE).edit().putInt(index ? "indexBookmark" : "bookmark", page).apply(); Toast.makeText(this, "نشانک صفحه ذخیره شد", Toast.LENGTH_SHORT).show(); } else if (!index) showNote(); }); mark.setTextSize(12); root.addView(mark); }
        if (complete && !index) root.addView(button("جلد و آغاز کتاب", () -> {
            page = 0; noteY = 0; render();
        }));
        // The image sits in a horizontal scroll inside a vertical scroll so a zoomed page pans on
        // both axes. The horizontal view is left-to-right so scrollX counts from the left edge,
        // and FIT_XY is used because layoutImage sizes the view to the bitmap's aspect ratio.
        scroll = new ScrollView(this); horizontal = new HorizontalScrollView(this); horizontal.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_XY); image.setContentDescription(index ? "صفحهٔ فهرست چاپی" : "صفحهٔ اصلی کتاب با عبارت‌های قرمز و نکته‌ها"); horizontal.addView(image); scroll.addView(horizontal); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); scroll.setBackgroundColor(dark ? 0xFF263B32 : 0xFFE7DECB); image.setElevation(dp(4));
        image.setOnTouchListener((view, event) -> {
            // The down event is consumed so the matching up event reaches this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); return true; }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - downX, dy = event.getY() - downY;
                if (complete && zoom == 1 && Math.abs(dx) > dp(70) && Math.abs(dx) > Math.abs(dy) * 1.5f) { move(dx > 0 ? 1 : -1); return true; }
                // A tap moving under 8dp on the sample's main page, outside a note launch, is
                // tested in normalised coordinates with a 6dp tolerance; on a hit the note opens
                // at the tap's vertical fraction.
                if (!complete && !index && !note && Math.abs(dx) < dp(8) && Math.abs(dy) < dp(8) && book.redAt(page, event.getX() / image.getWidth(), event.getY() / image.getHeight(), (float) dp(6) / image.getWidth(), (float) dp(6) / image.getHeight())) { image.performClick(); showNote(event.getY() / image.getHeight()); }
                return true;
            }
            return true;
        });
        row(new String[]{"صفحهٔ قبل", "کوچک‌تر", "بزرگ‌تر", "صفحهٔ بعد"}, new Runnable[]{() -> move(-1), () -> resize(-.5f), () -> resize(.5f), () -> move(1)});
        // Page width is capped at 780dp; render and layoutImage size the bitmap from this value.
        width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(780));
        // On short landscape screens, move every control into one scrollable side
        // rail and give the page viewport the remaining width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenHeightDp < 450) {
            // Collects every control except the page viewport so it can move into the side rail.
            ArrayList<View> controls = new ArrayList<>();
            for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) != scroll) controls.add(root.getChildAt(i));
            root.removeAllViews(); root.setOrientation(LinearLayout.HORIZONTAL);
            ScrollView rail = new ScrollView(this); LinearLayout compact = new LinearLayout(this);
            compact.setOrientation(LinearLayout.VERTICAL); rail.addView(compact);
            for (View control : controls) {
                if (control instanceof LinearLayout) {
                    LinearLayout action = (LinearLayout) control; ArrayList<View> actions = new ArrayList<>();
                    for (int j = 0; j < action.getChildCount(); j++) actions.add(action.getChildAt(j));
                    action.removeAllViews(); action.setOrientation(LinearLayout.VERTICAL);
                    // Each button row is regrouped into pairs, so four buttons become two rows of
                    // two and three become a row of two plus one.
                    for (int j = 0; j < actions.size(); j += 2) {
                        LinearLayout pair = new LinearLayout(this); pair.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        for (int k = j; k < Math.min(j + 2, actions.size()); k++) {
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 1);
                            param.setMargins(dp(2), dp(2), dp(2), dp(2)); pair.addView(actions.get(k), param);
                        }
                        action.addView(pair);
                    }
                }
                compact.addView(control, new LinearLayout.LayoutParams(-1, -2));
            }
            // The rail has a fixed 180dp width, the viewport takes the rest, and width is
            // recomputed from the remaining space.
            root.addView(rail, new LinearLayout.LayoutParams(dp(180), -1));
            root.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1)); width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(180), dp(780));
        }
        render();
    }

    /**
     * Starts a fresh reader with the index flag flipped and the complete flag kept; no page is
     * passed, so the new reader starts from its own default.
     */
    private void switchDocument() {
        replaceReader(new Intent(this, StudyBookActivity.class)
                .putExtra("complete", complete).putExtra("index", !index));
    }

    private void replaceReader(Intent intent) {
        // Mode changes replace this screen; onDestroy() closes the open documents.
        startActivity(intent); finish();
    }

    /**
     * In immersive mode this hides the app's bottom navigation and the system bars; otherwise it
     * shows both again.
     */
    private void fullscreen() {
        View bottomNavigation = getWindow().getDecorView().findViewWithTag(AppNavigation.TAG);
        if (bottomNavigation != null) bottomNavigation.setVisibility(immersive ? View.GONE : View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(immersive
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Immersive flags are reapplied each time the complete reader regains window focus.
        super.onWindowFocusChanged(hasFocus); if (hasFocus && complete) fullscreen();
    }

    /**
     * A frame shell holds the reader column plus overlay buttons that stay reachable while the
     * controls are hidden.
     */
    private void buildPrintedReader() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(dark ? 0xFF10241F : 0xFFF7F6F0);
        FrameLayout shell = new FrameLayout(this); setContentView(shell);
        shell.addView(root, new FrameLayout.LayoutParams(-1, -1));

        textControls = new LinearLayout(this); textControls.setOrientation(LinearLayout.VERTICAL);
        root.addView(textControls);
        LinearLayout header = UiStyle.toolbar(this, "رمز آیه", dark, this::onBackPressed);
        // The caption is taken as the toolbar's child at index 1; page jumps are offered only
        // outside a code.
        caption = (TextView) header.getChildAt(1);
        caption.setOnClickListener(view -> { if (codeId == 0) jump(); });
        // Leaving fullscreen rebuilds the whole screen so every view picks up the new flags.
        TextView fullscreenExit = UiStyle.navigationIcon(this, "⤢", "خروج از تمام‌صفحه", dark, () -> {
            immersive = false; controlsVisible = true; build();
        });
        fullscreenExit.setVisibility(immersive ? View.VISIBLE : View.GONE);
        header.addView(fullscreenExit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(UiStyle.navigationIcon(this, "⋮", "گزینه‌های کتاب", dark, this::readerMenu), new LinearLayout.LayoutParams(dp(48), dp(48)));
        textControls.addView(header);
        // The index offers a toggle between the interactive and original-PDF index, restarting at
        // page 0, plus a link to the code and verse index.
        if (index) {
            LinearLayout modes = new LinearLayout(this); modes.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            modes.addView(button(originalPdf ? "فهرست تعاملی" : "PDF اصلی", () -> replaceReader(new Intent(this, StudyBookActivity.class)
                            .putExtra("complete", true).putExtra("index", true)
                            .putExtra("originalPdf", !originalPdf).putExtra("page", 0))),
                    new LinearLayout.LayoutParams(0, -2, 1));
            modes.addView(button("فهرست رمزها و آیات", () -> startActivity(
                            new Intent(this, BookIndexActivity.class))),
                    new LinearLayout.LayoutParams(0, -2, 1));
            textControls.addView(modes);
        } else {
            LinearLayout actions = new LinearLayout(this); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            actions.setBaselineAligned(false); actions.setGravity(Gravity.CENTER_VERTICAL);
            if (textMode()) readerAction(actions, "جست‌وجو در کتاب", this::searchBook);
            // Toggles between text and printed views in a fresh reader, carrying the code and the
            // current page number.
            readerAction(actions, textMode() ? "اصل کتاب" : "نسخهٔ متنی", () -> replaceReader(
                    new Intent(this, StudyBookActivity.class)
                            .putExtra("complete", true).putExtra("selectableText", !textMode())
                            .putExtra("code", codeId).putExtra("page", page)));
            readerAction(actions, BookBilling.unlocked(this) ? "نسخهٔ کامل فعال" : "خرید نسخهٔ کامل",
                    this::paywall).setContentDescription(BookBilling.unlocked(this)
                            ? "نسخهٔ کامل فعال؛ خرید و بازیابی" : "رایگان تا صفحهٔ ۸۹ کتاب؛ خرید نسخهٔ کامل");
            textControls.addView(actions);
        }

        // Releases the previous reader view on a rebuild before creating its replacement.
        if (bookText != null) { bookText.destroy(); bookText = null; }
        if (printedPage != null) { printedPage.close(); printedPage = null; }
        // Text mode gets BookTextView. Otherwise PrintedPageView draws from the renderers,
        // receives documentLock, and reports its zoom back into the zoom field.
        if (textMode()) {
            bookText = new BookTextView(this, dark, this::move);
            root.addView(bookText, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            printedPage = new PrintedPageView(this, documentLock, this::move,
                    value -> zoom = value);
            root.addView(printedPage, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // The locked panel shares the reader's weighted slot and stays hidden until render finds
        // the page unreadable.
        lockedContent = BookOffer.locked(this, dark);
        lockedContent.setVisibility(View.GONE);
        root.addView(lockedContent, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout reading = new LinearLayout(this); reading.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        reading.addView(transparentButton("صفحهٔ قبل", () -> move(-1)),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        // Hiding the controls reveals the overlay toggle and back button; the fullscreen exit
        // appears only while immersive.
        reading.addView(transparentButton("پنهان کردن دکمه‌ها", () -> {
            controlsVisible = false; textControls.setVisibility(View.GONE);
            reading.setVisibility(View.GONE); controlsToggle.setVisibility(View.VISIBLE);
            hiddenFullscreenExit.setVisibility(immersive ? View.VISIBLE : View.GONE);
            hiddenBack.setVisibility(View.VISIBLE);
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        reading.addView(transparentButton("صفحهٔ بعد", () -> move(1)),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(reading);

        controlsToggle = transparentButton("☰", () -> {
            controlsVisible = true; textControls.setVisibility(View.VISIBLE);
            reading.setVisibility(View.VISIBLE); controlsToggle.setVisibility(View.GONE);
            hiddenFullscreenExit.setVisibility(View.GONE); hiddenBack.setVisibility(View.GONE);
        });
        // Initial visibilities follow controlsVisible, so a rebuild or restored state keeps the
        // controls hidden.
        controlsToggle.setVisibility(controlsVisible ? View.GONE : View.VISIBLE);
        controlsToggle.setContentDescription("نمایش دکمه‌های مطالعه");
        shell.addView(controlsToggle, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.LEFT | Gravity.BOTTOM));
        hiddenFullscreenExit = UiStyle.navigationIcon(this, "⤢", "خروج از تمام‌صفحه", dark, () -> {
            immersive = false; controlsVisible = true; build();
        });
        hiddenFullscreenExit.setVisibility(!controlsVisible && immersive ? View.VISIBLE : View.GONE);
        shell.addView(hiddenFullscreenExit, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.LEFT | Gravity.TOP));
        hiddenBack = UiStyle.navigationIcon(this, "→", "بازگشت", dark, this::onBackPressed);
        hiddenBack.setVisibility(controlsVisible ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.RIGHT | Gravity.TOP);
        backParams.rightMargin = dp(8);
        shell.addView(hiddenBack, backParams);
        textControls.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        reading.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        // System UI is applied before the first render of the new views.
        fullscreen();
        render();
    }

    /**
     * Compact variant for the action bar: 52dp high, up to two lines, equal weight.
     */
    private TextView readerAction(LinearLayout parent, String label, Runnable action) {
        TextView view = button(label, action); view.setTextSize(12); view.setMaxLines(2);
        view.setGravity(Gravity.CENTER); view.setPadding(dp(5), dp(8), dp(5), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        parent.addView(view, params); return view;
    }

    /**
     * Keeps the button's behaviour but draws only a ripple over a transparent background.
     */
    private TextView transparentButton(String label, Runnable action) {
        TextView view = button(label, action);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x226B9B79),
                new ColorDrawable(Color.TRANSPARENT), null));
        return view;
    }

    /**
     * Counts cover pages from a separate cache copy, so it works without an open coverRenderer, as
     * in text mode; search uses it to turn a source page into a combined page index.
     */
    private int coverPages() throws IOException {
        File cache = new File(getCacheDir(), "count-cover.pdf");
        try (InputStream input = getAssets().open("study/" + ORIGINAL_COVER); OutputStream output = new FileOutputStream(cache)) {
            byte[] bytes = new byte[16_384]; for (int count; (count = input.read(bytes)) != -1; ) output.write(bytes, 0, count);
        }
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer covers = new PdfRenderer(file)) { return covers.getPageCount(); }
    }

    private void searchBook() {
        // Search reads lesson text, so it exists only in text mode.
        if (!textMode()) return;
        // Only one search dialog is shown at a time.
        if (searchDialog != null && searchDialog.isShowing()) return;
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        searchContent = layout;
        EditText query = new EditText(this); query.setHint("متن یا شمارهٔ رمز…"); UiStyle.input(query, dark); layout.addView(query);
        ListView list = new ListView(this); layout.addView(list, new LinearLayout.LayoutParams(-1, dp(340)));
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> matches = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels); list.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("جست‌وجو در کتاب").setView(layout)
                .setNegativeButton("بستن", null).create();
        searchDialog = dialog;
        // Debounce: each keystroke cancels any pending update and schedules it 250ms later.
        Handler handler = new Handler(); Runnable update = () -> {
            // The query is normalised with the same digit and text functions as the lesson text,
            // so both sides compare in one form.
            String needle = QuranData.normalize(QuranData.digits(query.getText().toString())).trim();
            labels.clear(); matches.clear();
            if (!needle.isEmpty()) try {
                // Ids are sorted so results appear in ascending code order.
                CompleteBook source = CompleteBook.get(this); ArrayList<Integer> ids = new ArrayList<>(source.lessons.keySet()); Collections.sort(ids);
                for (int id : ids) {
                    String text = source.lessons.get(id).optString("text");
                    // A lesson matches if the query equals its code number or appears in its
                    // normalised text; "12" matches code 12 and any lesson containing 12.
                    if (Integer.toString(id).equals(needle) || QuranData.normalize(QuranData.digits(text)).contains(needle)) {
                        // Locked codes still appear and can be opened, but their label replaces
                        // the preview.
                        labels.add("رمز " + CompleteBook.number(id) + " · " + (BookBilling.allowedCode(this, id) ? BookSearchPreview.text(text) : "نیازمند خرید نسخهٔ کامل")); matches.add(id);
                    }
                }
            } catch (Exception ignored) { }
            // The "no results" row has no entry in matches, so the click guard below ignores it.
            if (!needle.isEmpty() && labels.isEmpty()) labels.add("نتیجه‌ای یافت نشد؛ عبارت کوتاه‌تری وارد کنید");
            adapter.notifyDataSetChanged();
        };
        query.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence a, int b, int c, int d) { } public void onTextChanged(CharSequence a, int b, int c, int d) { handler.removeCallbacks(update); handler.postDelayed(update, 250); } public void afterTextChanged(Editable e) { } });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= matches.size()) return;
            try {
                JSONObject source = OriginalBookDocument.code(this, matches.get(position));
                // sourcePage plus the cover count gives the combined page index; sourcePage 30
                // with 2 covers opens page 32.
                int destination = source.getInt("sourcePage") + coverPages();
                // The result opens in a fresh reader that keeps the current text or PDF mode.
                replaceReader(new Intent(this, StudyBookActivity.class).putExtra("complete", true)
                        .putExtra("selectableText", textMode()).putExtra("page", destination));
                dialog.dismiss();
            } catch (Exception ignored) { Toast.makeText(this, "باز کردن صفحهٔ کتاب ممکن نشد", Toast.LENGTH_SHORT).show(); }
        });
        // Dismissal cancels a pending update and drops the state, so a later save does not mark
        // search as open.
        dialog.setOnDismissListener(item -> {
            handler.removeCallbacks(update);
            searchDialog = null; searchState = null;
        });
        dialog.show();
        // Restores the saved query and list, then runs the update at once instead of waiting
        // 250ms; list positions are restored after layout.
        ScreenViews.restore(layout, searchState); handler.removeCallbacks(update); update.run();
        layout.post(() -> ScreenViews.restorePositions(layout, searchState));
    }

    private void readerMenu() {
        // A lesson code keeps its own bookmark in its own document; codeStart is 0 outside a code.
        String bookmark = index ? "indexBookmark" : codeId > 0 ? "bookmark" + codeId : "bookmark";
        // Item positions map to the branches below; position 7, search, exists only in the
        // text-mode list.
        new AlertDialog.Builder(this)
                .setItems(textMode() ? new String[]{"فهرست رمزها و آیات", "بزرگ‌تر", "کوچک‌تر",
                        "ثبت نشانک", "رفتن به نشانک", !immersive ? "تمام‌صفحه" : "خروج از تمام‌صفحه",
                        "آغاز کتاب", "جست‌وجو در کتاب"}
                        : new String[]{"فهرست رمزها و آیات", "بزرگ‌تر", "کوچک‌تر",
                        "ثبت نشانک", "رفتن به نشانک", !immersive ? "تمام‌صفحه" : "خروج از تمام‌صفحه",
                        "آغاز کتاب"}, (dialog, which) -> {
                    if (which == 7) searchBook();
                    if (which == 0) startActivity(new Intent(this, BookIndexActivity.class));
                    // Menu zoom steps by 0.25 in each direction.
                    if (which == 1) resize(0.25f); else if (which == 2) resize(-0.25f);
                    else if (which == 3) {
                        getPreferences(MODE_PRIVATE).edit().putInt(bookmark, page).apply();
                        Toast.makeText(this, "نشانک ذخیره شد", Toast.LENGTH_SHORT).show();
                    } else if (which == 4) {
                        // Without a stored bookmark the code's first page is used, and the result
                        // is clamped to valid pages.
                        page = Math.max(0, Math.min(pageCount() - 1, getPreferences(MODE_PRIVATE).getInt(bookmark, codeStart)));
                        render();
                    } else if (which == 5) {
                        // Toggling immersive rebuilds so the overlay and system bars match.
                        immersive = !immersive; build();
                    } else if (which == 6) { page = codeId > 0 ? codeStart : 0; render(); }
                }).show();
    }

    /**
     * The index and an unlocked book are always readable, codes are checked per code, and cover
     * pages are free. Other pages are checked by their number after the covers: with 3 covers,
     * page 10 checks BookBilling.allowed(7).
     */
    private boolean canReadCurrent() {
        if (index || BookBilling.unlocked(this)) return true;
        if (codeId > 0) return BookBilling.allowedCode(this, codeId);
        if (textMode()) return page < textCoverPages || BookBilling.allowed(this, page - textCoverPages);
        int cover = coverRenderer == null ? 0 : coverRenderer.getPageCount();
        return page < cover || BookBilling.allowed(this, page - cover);
    }

    private void render() {
        // Stores the outgoing position, switches the key, and looks up this page's saved position,
        // which is null on a first visit.
        rememberPosition(); renderedPosition = positionKey();
        Bundle position = readerPositions.getBundle(renderedPosition);
        // An unreadable page hides the reader and shows the locked panel; the sample screen has no
        // locked panel, so it opens the paywall instead.
        if (!canReadCurrent()) {
            caption.setText("رمز آیه · نیازمند خرید نسخهٔ کامل");
            if (bookText != null) bookText.setVisibility(View.GONE);
            if (printedPage != null) printedPage.setVisibility(View.GONE);
            if (image != null) image.setImageDrawable(null);
            if (lockedContent != null) lockedContent.setVisibility(View.VISIBLE);
            else paywall();
            return;
        }
        if (lockedContent != null) lockedContent.setVisibility(View.GONE);
        if (bookText != null) bookText.setVisibility(View.VISIBLE);
        if (printedPage != null) printedPage.setVisibility(View.VISIBLE);
        if (textMode()) {
            bookText.restorePosition(position);
            // Cover pages are numbered as introduction from 1, and the rest count from the first
            // page after the covers. With 4 covers and 200 sections, page 4 reads as page 1 of
            // 196.
            String label = page < textCoverPages
                    ? "جلد و مقدمه · صفحهٔ " + CompleteBook.number(page + 1)
                    : "صفحهٔ " + CompleteBook.number(page - textCoverPages + 1)
                    + " کتاب · از " + CompleteBook.number(pageCount() - textCoverPages) + " صفحه";
            try {
                // Asset entries are resolved through BookTextStore.readPage; code and index
                // sections are HTML and are shown directly.
                if (readingAssets) bookText.showPage(BookTextStore.readPage(this,
                        textSections.optString(page)), zoom, label);
                else bookText.showText(textSections.optString(page), zoom);
            } catch (IOException ignored) {
                // A read failure shows a fallback message in place of the page.
                bookText.showText("<p>بارگذاری متن ممکن نشد؛ نمای اصلی کتاب را باز کنید.</p>", zoom);
            }
            caption.setText(codeId > 0 ? "رمز " + CompleteBook.number(codeId)
                    : index ? "فهرست کتاب"
                    : readingAssets ? "نسخهٔ متنی · " + label : "نسخهٔ متنی");
            // The last text page is saved only outside a code, under the index or text key.
            if (codeId == 0) getPreferences(MODE_PRIVATE).edit()
                    .putInt(index ? "textLastIndexPage" : "physicalTextLastPage", page).apply();
            return;
        }
        if (complete) {
            int covers = coverRenderer == null ? 0 : coverRenderer.getPageCount();
            // Passes the renderer holding this page and the page's index inside it.
            printedPage.setPage(page < covers ? coverRenderer : renderer,
                    page < covers ? page : page - covers, zoom);
            printedPage.restorePosition(position);
            caption.setText(codeId > 0 ? "رمز " + CompleteBook.number(codeId) + " · اصل کتاب"
                    : (index ? "فهرست کتاب · PDF اصلی" : page < covers ? "جلد و مقدمه · اصل کتاب" : "اصل کتاب")
                            + " · " + CompleteBook.number(page + 1) + " / " + CompleteBook.number(pageCount()));
            // lastPage is saved only for the main printed book, not for the index or codes.
            if (!index && codeId == 0) getPreferences(MODE_PRIVATE).edit().putInt("lastPage", page).apply(); return;
        }
        // Sample pages beyond the free range clear and recycle the bitmap and open the paywall.
        if (!complete && !index && !BookBilling.allowed(this, page)) {
            image.setImageDrawable(null);
            if (bitmap != null) { bitmap.recycle(); bitmap = null; }
            caption.setText("صفحهٔ " + (page + 1) + " · نیازمند خرید دسترسی کامل");
            paywall();
            return;
        }
        try (PdfRenderer.Page source = openPage()) {
        // Bitmap width is clamped to 900–1800px and height keeps the page ratio; a 720px width
        // renders a 600×800 page at 900×1200.
        int target = Math.min(1_800, Math.max(900, width));
        Bitmap next = Bitmap.createBitmap(target, Math.round((float) target * source.getHeight() / source.getWidth()), Bitmap.Config.ARGB_8888);
        // The bitmap is filled white first so areas the page leaves unpainted show as paper rather
        // than transparent.
        next.eraseColor(0xFFFFFFFF);
        source.render(next, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The old bitmap is recycled only after the new one is set, so the ImageView never holds a
        // recycled bitmap.
        image.setImageBitmap(next); if (bitmap != null) bitmap.recycle(); bitmap = next; layoutImage();
        caption.setText((index ? "فهرست چاپی" : coverRenderer != null && page < coverRenderer.getPageCount() ? "جلد و مقدمه" : complete ? "رمز آیه" : note ? "نکتهٔ کتاب — متن اصلی" : "کتاب آموزشی — نمونهٔ موجود") + " · صفحهٔ " + CompleteBook.number(page + 1) + " از " + CompleteBook.number(pageCount()));
        if (complete && !index) getPreferences(MODE_PRIVATE).edit().putInt("lastPage", page).apply();
        // noteY is copied for the posted task, which runs after layout once the image has its
        // height.
        float noteTarget = noteY; scroll.post(() -> {
            // A saved scroll position takes precedence over the note target.
            if (position != null) {
                scroll.scrollTo(0, position.getInt("y"));
                horizontal.scrollTo(position.getInt("x"), 0);
                return;
            }
            // The note is placed 4% of the page height below the top; noteY 0.5 on a 2000px image
            // scrolls to 920.
            scroll.scrollTo(0, Math.round(Math.max(0, noteTarget - .04f) * image.getHeight()));
            // Note launches also pan 16% to the right.
            if (note) horizontal.scrollTo(Math.round(image.getWidth() * .16f), 0);
        });
        }
    }

    /**
     * The view is width×zoom wide with the bitmap's ratio; width 900 at zoom 1.5 with a 900×1200
     * bitmap gives 1350×1800.
     */
    private void layoutImage() { if (bitmap != null) image.setLayoutParams(new FrameLayout.LayoutParams(Math.round(width * zoom), Math.round(width * zoom * bitmap.getHeight() / bitmap.getWidth()))); }

    /**
     * Text mode clamps zoom to 1–3 and re-renders, the printed view handles its own zoom, and the
     * sample only relays out the existing bitmap.
     */
    private void resize(float step) {
        if (complete) {
            if (textMode()) { zoom = Math.max(1, Math.min(3, zoom + step)); render(); }
            else if (printedPage != null) printedPage.resize(step);
            return;
        }
        if (bitmap == null) return;
        zoom = Math.max(1, Math.min(3, zoom + step)); layoutImage();
    }

    private void move(int delta) {
        // Inside a code, moves that would leave the code's page range are ignored.
        if (codeId > 0 && (page + delta < codeStart || page + delta >= codeStart + codeCount)) return;
        // Moves past either end are ignored; a successful move clears the note target.
        int next = page + delta; if (next >= 0 && next < pageCount()) { page = next; noteY = 0; render(); }
    }

    /**
     * With asset pages the dialog numbers exclude covers; with 4 covers, entering 1 opens page 4.
     */
    private void jump() {
        int offset = readingAssets ? textCoverPages : 0; int visibleCount = pageCount() - offset;
        EditText value = new EditText(this); UiStyle.input(value, dark);
        value.setInputType(InputType.TYPE_CLASS_NUMBER); value.setHint("۱ تا " + CompleteBook.number(visibleCount));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("شمارهٔ صفحهٔ کتاب").setView(value)
                .setPositiveButton("رفتن", null).setNegativeButton("انصراف", null).create();
        // The neutral button jumps to the bookmark saved under the index or main key, clamped to
        // valid pages.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "نشانک", (ignored, item) -> {
            page = Math.max(0, Math.min(pageCount() - 1, getPreferences(MODE_PRIVATE).getInt(index ? "indexBookmark" : "bookmark", 0))); noteY = 0; render();
        });
        // The positive listener is replaced after show so invalid input keeps the dialog open
        // instead of the default dismiss.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(item -> {
            try {
                // Digits are converted with QuranData.digits before parsing; out-of-range numbers
                // take the same error path as unparsable text.
                int requested = Integer.parseInt(QuranData.digits(value.getText().toString().trim()));
                if (requested < 1 || requested > visibleCount) throw new NumberFormatException();
                page = requested - 1 + offset; noteY = 0; render(); dialog.dismiss();
            } catch (NumberFormatException invalid) { value.setError("شمارهٔ صفحه معتبر نیست"); }
        }));
        dialog.show();
    }

    private void showNote() { notes.show(this, notes.forBookPage(page)); }

    private void paywall() {
        BookPurchaseActivity.open(this, false);
    }

    /**
     * Reopens and rebuilds only when ownership changed since the last build, such as after buying
     * in another screen.
     */
    @Override protected void onResume() {
        super.onResume();
        if (book == null || lastOwned == BookBilling.unlocked(this)) return;
        try { openDocument(); build(); }
        catch (IOException ignored) { Toast.makeText(this, "باز کردن کتاب ممکن نشد", Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for request code 7041 go to the billing helper.
        if (request == 7041) billing.result(result, data);
    }

    private void showNote(float position) { notes.show(this, notes.atBook(page, position)); }

    /**
     * Lists every note filtered by the query, reusing notesQuery so the search text survives
     * recreation.
     */
    private void notesBrowser() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(dark ? 0xFF10241F : 0xFFF7F6F0); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); setContentView(root);
        root.addView(UiStyle.toolbar(this, "مرور نکات", dark, this::onBackPressed)); row(new String[]{"اصل کتاب", "فهرست چاپی"}, new Runnable[]{() -> startActivity(new Intent(this, StudyBookActivity.class)), () -> startActivity(new Intent(this, StudyBookActivity.class).putExtra("index", true))});
        root.addView(button("مرور ۳۵ نکتهٔ کتاب", () -> notes.show(this, notes.all())));
        EditText search = new EditText(this); search.setHint("جست‌وجوی نکته، عنوان یا نشانی آیه"); search.setText(notesQuery); search.setTextColor(dark ? 0xFFEDF2E5 : 0xFF203B34); search.setHintTextColor(dark ? 0xFFA7BDB5 : 0xFF73847C); search.setPadding(dp(16), dp(8), dp(16), dp(8)); search.setBackground(UiStyle.surface(this, dark ? 0xFF1B302A : 0xFFFFFDFA, dark ? 0xFF3E5141 : 0xFFE5DCC9, 10)); UiStyle.input(search, dark); root.addView(search);
        ListView list = new ListView(this); root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // visible holds the filtered note ids, and getItemId returns the id itself.
        ArrayList<Integer> visible = new ArrayList<>(); BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return visible.size(); }
            public Object getItem(int i) { return visible.get(i); }
            public long getItemId(int i) { return visible.get(i); }
            public View getView(int i, View old, ViewGroup parent) {
                JSONObject item = notes.lesson(visible.get(i)); LinearLayout card = new LinearLayout(StudyBookActivity.this); card.setOrientation(LinearLayout.VERTICAL); card.setBackground(BookDesign.panel(StudyBookActivity.this, false, dark, 4)); card.setPadding(dp(24), dp(22), dp(24), dp(22));
                // The title uses the button style but is made inert, so taps reach the list item
                // listener.
                TextView title = button("نکتهٔ " + item.optInt("id") + " · " + item.optString("title"), () -> { }); title.setOnClickListener(null); title.setClickable(false); title.setFocusable(false); title.setGravity(Gravity.RIGHT); card.addView(title);
                // Lessons the user may not read show a placeholder instead of their text.
                TextView text = new TextView(StudyBookActivity.this); text.setText(BookBilling.allowedLesson(StudyBookActivity.this, item) ? item.optString("text") : "بخش پولی کتاب"); text.setTextSize(16); text.setTextColor(dark ? 0xFFEDF2E5 : 0xFF203B34); text.setTextDirection(View.TEXT_DIRECTION_RTL); text.setMaxLines(3); text.setEllipsize(TextUtils.TruncateAt.END); card.addView(text); return card;
            }
        }; list.setDivider(new ColorDrawable(Color.TRANSPARENT)); list.setDividerHeight(dp(8)); list.setPadding(dp(12), dp(8), dp(12), 0); list.setAdapter(adapter);
        // Each note's title, text and verse list form one normalised string to search; an empty
        // query matches every note. The query is also stored into notesQuery for saving.
        Runnable update = () -> {
            String needle = QuranData.normalize(QuranData.digits(notesQuery = search.getText().toString())); visible.clear();
            for (int id : notes.all()) {
                JSONObject item = notes.lesson(id); if (QuranData.normalize(QuranData.digits(item.optString("title") + " " + item.optString("text") + " " + item.optJSONArray("verses"))).contains(needle)) visible.add(id);
            }
            adapter.notifyDataSetChanged();
        };
        update.run(); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence a, int b, int c, int d) { } public void onTextChanged(CharSequence a, int b, int c, int d) { update.run(); } public void afterTextChanged(Editable e) { } });
        // A copy of visible is handed over, so later filtering does not change the list the note
        // viewer pages through.
        list.setOnItemClickListener((parent, view, position, id) -> notes.show(this, new ArrayList<Integer>(visible), visible.get(position)));
        ScreenViews.restore(root, notesListState);
    }

    private void verseIndex() {
        // Sorts "chapter:verse" keys numerically, so "2:3" comes before "2:10"; the TreeSet also
        // drops duplicates. Each key must hold two integers or parsing throws.
        TreeSet<String> sorted = new TreeSet<>((a, b) -> { String[] x = a.split(":"), y = b.split(":"); int i = Integer.compare(Integer.parseInt(x[0]), Integer.parseInt(y[0])); return i == 0 ? Integer.compare(Integer.parseInt(x[1]), Integer.parseInt(y[1])) : i; });
        for (int i = 0; i < book.pages.length(); i++) { JSONArray verses = book.pages.optJSONObject(i).optJSONArray("verses"); for (int j = 0; j < verses.length(); j++) sorted.add(verses.optString(j)); }
        ArrayList<String> all = new ArrayList<>(sorted); ArrayList<String> visible = new ArrayList<>(all);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); EditText search = new EditText(this); search.setHint("نام سوره یا نشانی آیه، مانند ۲:۳"); UiStyle.input(search, dark); layout.addView(search); ListView list = new ListView(this); layout.addView(list, new LinearLayout.LayoutParams(-1, dp(360)));
        // Rows show book.label for each key rather than the raw key.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, visible) { public View getView(int i, View old, ViewGroup parent) { TextView row = (TextView) super.getView(i, old, parent); row.setText(book.label(visible.get(i))); row.setTextDirection(View.TEXT_DIRECTION_RTL); return row; } };
        // Filtering compares the normalised query with each normalised label.
        list.setAdapter(adapter); search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence a, int b, int c, int d) { } public void onTextChanged(CharSequence value, int b, int c, int d) { String needle = QuranData.normalize(QuranData.digits(value.toString())); visible.clear(); for (String item : all) if (QuranData.normalize(book.label(item)).contains(needle)) visible.add(item); adapter.notifyDataSetChanged(); } public void afterTextChanged(Editable e) { } });
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("آیات دارای نکته در نمونهٔ ۲۲ صفحه‌ای").setView(layout).setNegativeButton("بستن", null).create();
        // A verse with no notes keeps the dialog open and shows a toast.
        list.setOnItemClickListener((parent, view, position, id) -> { String verse = visible.get(position); ArrayList<Integer> targets = notes.forVerse(verse); if (!targets.isEmpty()) { dialog.dismiss(); notes.show(this, targets); } else Toast.makeText(this, "متن نکته در نمونه موجود نیست", Toast.LENGTH_SHORT).show(); });
        dialog.show();
    }

    @Override public void onBackPressed() {
        // Back from notes mode returns to the reader and keeps the list state for the next visit.
        if (notesMode) { notesListState = ScreenViews.capture(root); notesMode = false; build(); } else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Search state is saved only while the dialog is showing, which makes onCreate reopen it.
        if (searchDialog != null && searchDialog.isShowing()) { state.putBoolean("searchOpen", true); state.putBundle("searchState", ScreenViews.capture(searchContent)); }
        if (notesMode) state.putBundle("notesListState", ScreenViews.capture(root));
        // The current scroll position is captured before the map is saved.
        rememberPosition(); state.putBundle("readerPositions", readerPositions);
        state.putInt("page", page); state.putInt("readingPage", readingPage); state.putBoolean("index", index); state.putBoolean("note", note);
        state.putFloat("zoom", zoom); state.putFloat("noteY", noteY); state.putBoolean("notesMode", notesMode); state.putString("notesQuery", notesQuery); state.putBoolean("immersive", immersive); state.putBoolean("controlsVisible", controlsVisible);
    }

    private void closeDocument() {
        // The lock makes closing wait for any holder of documentLock, such as the printed page
        // view.
        synchronized (documentLock) { closeDocumentUnlocked(); }
    }

    private void closeDocumentUnlocked() {
        // Each resource is nulled after closing, so repeated calls are harmless.
        if (coverRenderer != null) { coverRenderer.close(); coverRenderer = null; }
        if (coverDescriptor != null) { try { coverDescriptor.close(); } catch (IOException ignored) { } coverDescriptor = null; }
        if (renderer != null) { renderer.close(); renderer = null; }
        if (descriptor != null) { try { descriptor.close(); } catch (IOException ignored) { } descriptor = null; }
    }

    /**
     * Dialogs, views, billing and notes are released and the bitmap recycled before the documents
     * close.
     */
    @Override protected void onDestroy() { tutorial.dismiss(); if (searchDialog != null) searchDialog.dismiss(); if (printedPage != null) printedPage.close(); if (bookText != null) { bookText.destroy(); bookText = null; } if (billing != null) billing.close(); if (notes != null) notes.close(); if (image != null) image.setImageDrawable(null); if (bitmap != null) { bitmap.recycle(); bitmap = null; } closeDocument(); super.onDestroy(); }
}
