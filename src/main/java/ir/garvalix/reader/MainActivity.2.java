/*
 * Builds every screen of the app in code and rebuilds the whole window through build() whenever
 * the screen changes. build() first saves the outgoing screen's view state and Mushaf viewport
 * under that screen's key. It then clears every field that points at the old views and creates a
 * header, a download bar, a body and a navigation bar. Next it fills the body with the builder for
 * the current tab, and afterwards restores saved state and may show a first-use tutorial. The
 * small view helpers read the theme colors that colors() sets, so colors() must run before them.
 * Settings and bookmarks are persisted together by save().
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends Activity {
    /**
     * Bookmark keys. save() writes a fresh copy of this set, so later edits here never change the
     * set handed to the preferences editor.
     */
    private final HashSet<String> bookmarks = new HashSet<String>();
    /**
     * Dialogs that are currently open, registered through track() and removed when dismissed. The
     * tutorial posted by build() only appears while this list is empty.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    private final ArrayList<View> verseCards = new ArrayList<View>();
    private SharedPreferences prefs;
    private QuranData data;
    private StudyNotes studyNotes;
    /**
     * Chooses which builder build() runs: 6 is home or the chapter list, 0 the reader, 1 the verse
     * index, 2 search, 3 library, 5 review, and any other value settings. The initial value of 6
     * makes the first build show home.
     */
    private int tab = 6;
    private int rangeStart = 0, rangeEnd = 0;
    private boolean dark = false, showTranslation = true;
    private boolean animated = true, visualReview;
    private boolean destroyed = false;
    /**
     * Starts at -1, so the very first build counts as a tab change and, when animation is on,
     * plays the entry animation.
     */
    private int lastBuiltTab = -1;
    /**
     * Saved view state, one bundle per screen key. screenViewports holds the Mushaf viewport under
     * the same keys.
     */
    private Bundle screenViews = new Bundle();
    private Bundle screenViewports = new Bundle();
    /**
     * One-shot overrides that the next build() uses instead of the saved bundles. Both are cleared
     * during that build, so they never apply twice.
     */
    private Bundle pendingViews, pendingViewport;
    /**
     * Key of the screen currently on display. It is null before the first build, so nothing is
     * captured on that call.
     */
    private String renderedScreen;
    private Bundle pendingSearchViews;
    private SectionTutorial tutorial;
    /**
     * Theme colors, assigned only in colors(). They remain zero until that method first runs.
     */
    private int accent, bg, card, highlight, ink, line, muted;
    private LinearLayout body;
    private LinearLayout root;
    private boolean bookChapterList;
    private View bottomBar;
    private TextView fullscreenExit;
    private boolean juzMode;
    private TextView mushafDownloadStatus;
    private MushafView mushafView;
    private boolean openedMushafFromNavigation;
    private TextView pageLabel;
    private ProgressBar playbackDownloadBar;
    private LinearLayout readerAudioPanel;
    private LinearLayout readerContent;
    private TextView readerPlayButton;
    private ScrollView readerScroll;
    private TextView readerSpeedButton;
    private String returnBookVerse;
    private boolean returnToReview;
    private SeekBar seek;
    private boolean showMushafCover;
    private TextView subtitle;
    private int verseChapterList;
    private boolean fullPage = false;
    private boolean pageFocused = false;
    private int page = 1;
    private int currentId = 1;
    private int reciter = 0;
    private int translation = 0;
    private int fontSize = 24;
    private int translationSize = 17;
    private int repeat = 1;
    private int mode = 0;
    private boolean seeking = false;
    private boolean turning = false;
    private float speed = 1.0f;

    /**
     * Chooses the tutorial topic from the tab. Home skips the tutorial while the chapter list is
     * shown, and the reader skips it during visual review. A tab value outside 0–6 returns without
     * showing anything.
     */
    private void showFirstUseTutorial() {
        SectionTutorial.Topic topic;
        if (tab == 6) {
            if (bookChapterList) return;
            topic = SectionTutorial.Topic.HOME;
        } else if (tab == 0) {
            if (visualReview) return;
            topic = SectionTutorial.Topic.QURAN;
        } else if (tab == 1) {
            topic = SectionTutorial.Topic.VERSES;
        } else if (tab == 2) {
            topic = SectionTutorial.Topic.SEARCH;
        } else if (tab == 3) {
            topic = SectionTutorial.Topic.LIBRARY;
        } else if (tab == 4) {
            topic = SectionTutorial.Topic.SETTINGS;
        } else if (tab == 5) {
            topic = SectionTutorial.Topic.PRACTICE;
        } else return;
        tutorial.show(topic, dark);
    }

    /**
     * Each color takes its dark or light variant from the dark flag. The status bar color is the
     * same in both modes, while the navigation bar follows the card color.
     */
    private void colors() {
        bg = UiStyle.backdrop(dark);
        card = dark ? -14667470 : 0xffffffff;
        ink = dark ? -1182738 : -15193307;
        muted = dark ? -5390147 : -11311772;
        accent = dark ? -6367288 : -15578049;
        line = dark ? -12955567 : -1648181;
        highlight = dark ? -13347502 : -2102042;
        getWindow().setStatusBarColor(-15717843);
        getWindow().setNavigationBarColor(card);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private GradientDrawable shape(int color, float radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private GradientDrawable bordered(int color, int border, float radius) { GradientDrawable d = shape(color, radius); d.setStroke(dp(1), border); return d; }
    /**
     * Both containers use right-to-left layout direction, so the first child added appears on the
     * right.
     */
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return l; }
    /**
     * Right gravity and first-strong-RTL text direction take their direction from the first strong
     * character and fall back to right-to-left when the text has none. Sizes are in sp, and the
     * extra line spacing is 3dp.
     */
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setTypeface(UiStyle.uiFont(this, false)); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); t.setLineSpacing(dp(3f), 1.10f); return t; }
    private TextView bold(String s, int sp, int color) { TextView t = text(s, sp, color); t.setTypeface(UiStyle.uiFont(this, true)); return t; }
    private void pad(View v, int h, int vv) { v.setPadding(dp(h), dp(vv), dp(h), dp(vv)); }
    /**
     * The minimum height of 48dp keeps the button a comfortable touch target. The label is drawn
     * in accent, so this helper depends on colors() having run.
     */
    private TextView action(String s, Runnable r) { TextView t = bold(s, 13, accent); t.setGravity(Gravity.CENTER); pad(t, 8, 9); t.setMinHeight(dp(48)); t.setBackground(BookDesign.button(this, false, dark)); t.setOnClickListener(v -> r.run()); UiMotion.touch(t); return t; }
    /**
     * A zero width with weight 1 makes all siblings added this way share the row equally, each
     * with 3dp margins.
     */
    private void weighted(LinearLayout parent, View v) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(3), dp(3), dp(3), dp(3)); parent.addView(v, p); }
    /**
     * A 1px-wide empty view used only as vertical spacing of h dp.
     */
    private void gap(LinearLayout l, int h) { l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h))); }
    private void divider(LinearLayout l) { View v = new View(this); v.setBackgroundColor(line); l.addView(v, new LinearLayout.LayoutParams(-1, dp(1))); }
    /**
     * Maps the tab to a panel background variant: search 1, settings 2, practice 3, verses 4, and
     * everything else 0. box() and bookTile() both use it.
     */
    private int panelVariant() {
        if (tab == 2) return 1;
        if (tab == 4) return 2;
        if (tab == 5) return 3;
        if (tab == 1) return 4;
        return 0;
    }
    private LinearLayout box() { LinearLayout l = column(); pad(l, 24, 22); l.setBackground(BookDesign.panel(this, false, dark, panelVariant())); l.setElevation(dp(6)); return l; }
    private void addBox(LinearLayout parent, View b) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(16); parent.addView(b, p); }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
    private AlertDialog.Builder alert() { return new AlertDialog.Builder(this, dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert); }

    /**
     * Registers the dialog and sets a dismiss listener that removes it again, replacing any
     * dismiss listener set earlier. The same instance is returned so the call can wrap creation
     * inline.
     */
    private <T extends Dialog> T track(T dialog) {
        dialogs.add(dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(dialog));
        return dialog;
    }

    /**
     * Writes every persisted setting in a single editor transaction. apply() commits it
     * asynchronously.
     */
    private void save() {
        prefs.edit()
                .putInt("rangeStart", rangeStart).putInt("rangeEnd", rangeEnd)
                .putInt("page", page).putInt("verse", currentId)
                .putInt("reciter", reciter).putInt("translation", translation)
                .putInt("font", fontSize).putInt("translationSize", translationSize)
                .putBoolean("dark", dark).putBoolean("showTranslation", showTranslation)
                .putBoolean("animated", animated)
                .putInt("repeat", repeat).putInt("mode", mode).putFloat("speed", speed)
                .putStringSet("bookmarks", new HashSet<String>(bookmarks)).apply();
    }

    /**
     * Capturing happens before the view fields are nulled, because the capture needs the previous
     * body and Mushaf view.
     */
    private void build() {
        if (renderedScreen != null && body != null) {
            screenViews.putBundle(renderedScreen, ScreenViews.capture(body));
        }
        // The viewport is stored under the old screen key, and only when the previous build
        // created a Mushaf view.
        if (mushafView != null && renderedScreen != null) {
            screenViewports.putBundle(renderedScreen, mushafView.captureViewport());
        }
        // colors() must run first because every view helper below reads the theme fields.
        colors();
        // Dropping references to the previous layout stops later code from touching detached
        // views. Nulling mushafView also means the viewport restore further down only sees a view
        // this build created.
        verseCards.clear();
        readerScroll = null;
        readerContent = null;
        mushafView = null;
        mushafDownloadStatus = null;
        readerAudioPanel = null;
        readerSpeedButton = null;
        readerPlayButton = null;
        seek = null;
        seeking = false;
        pageLabel = null;
        turning = false;
        root = column();
        root.setBackgroundColor(bg);
        bottomBar = null;
        LinearLayout header = UiStyle.toolbar(this, "رمز آیه", dark, this::onBackPressed);
        // Relies on the toolbar's child order: child 1 serves as the subtitle and child 0 as the
        // back control.
        subtitle = (TextView) header.getChildAt(1);
        // On the reader, the back label says where back will go: to the code screen when
        // returnBookVerse is set, to memorization practice when returnToReview is set, and
        // otherwise a plain back.
        header.getChildAt(0).setContentDescription(
                tab == 0 && returnBookVerse != null
                        ? "بازگشت به رمز"
                        : (tab == 0 && returnToReview
                        ? "بازگشت به تمرین حفظ"
                        : "بازگشت"));
        header.addView(fullscreenExit = UiStyle.navigationIcon(this,
                "⤢", "خروج از تمام\u200cصفحه", dark, this::exitFullscreen),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The tab is read when the button is tapped: the reader opens its own options, and every
        // other screen opens the general menu.
        header.addView(UiStyle.navigationIcon(this,
                        "⋮", tab == 0 ? "گزینه\u200cهای مصحف" : "منو", dark,
                        () -> { if (tab == 0) readerOptions(); else menu(); }),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        // A thin, 2dp-high horizontal bar that shows audio download progress across the full
        // width.
        playbackDownloadBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        playbackDownloadBar.setProgressTintList(ColorStateList.valueOf(accent));
        playbackDownloadBar.setContentDescription("پیشرفت دانلود صوت");
        root.addView(playbackDownloadBar,
                new LinearLayout.LayoutParams(-1, dp(2)));
        updatePlaybackDownloadBar();
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Centers content at no more than 960dp wide. For example, at density 1 on a 1440px screen
        // the margin is (1440 − 960) / 2 = 240px per side; any screen narrower than 960dp gets 0.
        int margin = Math.max(0, (getResources().getDisplayMetrics().widthPixels - dp(960)) / 2);
        body.setPadding(margin, 0, margin, 0);
        if (tab == 6) {
            if (bookChapterList) bookChapters();
            else bookHome();
        }
        else if (tab == 0) reader();
        else if (tab == 1) {
            if (verseChapterList != 0) renderChapterVerses(verseChapterList);
            else if (juzMode) juzIndex();
            else index();
        }
        else if (tab == 2) search();
        else if (tab == 3) library();
        else if (tab == 5) review();
        else settings();
        // Any navigation-bar choice first drops the Mushaf cover flag and then hands the chosen
        // tab to navigateRoot().
        LinearLayout nav = AppNavigation.bar(this, dark, tab, next -> {
            showMushafCover = false;
            if (0 != 0) {
                openedMushafFromNavigation = true;
            }
            navigateRoot(next);
        });
        root.addView(nav);
        bottomBar = nav;
        setContentView(root);
        // Restore runs after the builder has added its views. A pending bundle takes precedence
        // over the one saved for this key.
        renderedScreen = screenKey();
        Bundle views = pendingViews != null ? pendingViews : screenViews.getBundle(renderedScreen);
        pendingViews = null;
        ScreenViews.restore(body, views);
        // The search screen keeps the restored bundle in pendingSearchViews as well.
        if (tab == 2) pendingSearchViews = views;
        if (mushafView != null) {
            // The viewport follows the same precedence. pendingViewport is cleared even when no
            // Mushaf view was built, so it cannot carry over to a later screen.
            Bundle viewport = pendingViewport != null ? pendingViewport : screenViewports.getBundle(renderedScreen);
            if (viewport != null) mushafView.restoreViewport(viewport);
        }
        pendingViewport = null;
        // Rebuilding the same tab, for example after a setting changes, does not replay the entry
        // animation.
        if (animated && lastBuiltTab != tab) UiMotion.enter(body);
        lastBuiltTab = tab;
        updateReaderChrome();
        // The root is captured here so the posted check can tell whether a later build has
        // replaced the layout before the tutorial runs.
        View builtRoot = root;
        // Only show the tutorial while this layout is still current and no dialog is open.
        builtRoot.post(() -> {
            if (root == builtRoot && !destroyed && dialogs.isEmpty()) showFirstUseTutorial();
        });
    }

    /**
     * Wraps a padded column in a scroll view that fills the body. The horizontal padding, in dp,
     * is half of the width beyond 760dp, with width capped at 960dp and a minimum of 16. For
     * example, at density 2 a 1920px screen gives (1920 − 1520) / 4 = 100dp per side, while a
     * 1080px screen gives a negative value and therefore 16.
     */
    private LinearLayout scrollingBody() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout l = column();
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(960));
        pad(l, Math.max(16, (width - dp(760)) / dp(2)), 16);
        scroll.addView(l);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        return l;
    }

    private TextView bookButton(String label, boolean gold, Runnable action) {
        TextView button = action(label, action);
        BookDesign.styleButton(button, gold, dark);
        return button;
    }

    private void bookDivider(LinearLayout parent, boolean gold) {
        parent.addView(new BookDesign.Divider(this, gold),
                new LinearLayout.LayoutParams(-1, dp(32)));
    }

    private TextView bookCentered(String value, int sp, int color, boolean bold) {
        TextView text = bold ? bold(value, sp, color) : text(value, sp, color);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * The kinds "intro" and "key" get the gold palette and every other kind gets the second one.
     * The icon is sizeDp square and centered in the badge.
     */
    private FrameLayout iconBadge(String kind, int sizeDp) {
        boolean gold = "intro".equals(kind) || "key".equals(kind);
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(UiStyle.surface(this,
                gold ? (dark ? -11387599 : -727598)
                        : (dark ? -13808823 : -1839384),
                0,
                14));
        int color = gold
                ? (dark ? -1063531 : -8104909)
                : (dark ? -4398376 : -14458798);
        badge.addView(new UiStyle.Icon(this, kind, color),
                new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER));
        return badge;
    }

    /**
     * Places a 40dp badge holding a 21dp icon beside a title that takes the remaining width
     * through weight, then adds a 10dp gap below.
     */
    private void sectionTitle(LinearLayout parent, String title, String icon) {
        LinearLayout row = row();
        row.addView(iconBadge(icon, 21), new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView text = bold(title, 18, ink);
        text.setPadding(dp(12), 0, dp(12), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        gap(parent, 10);
    }

    /**
     * A ripple drawn over the tab's panel background. The content description joins the title and
     * description so a screen reader announces both. The tile and its title label each run the
     * same action when tapped.
     */
    private LinearLayout bookTile(String icon, String title,
                                  String description, Runnable action) {
        LinearLayout tile = column();
        pad(tile, 16, 16);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x25d4b572),
                BookDesign.panel(this, false, dark, panelVariant()), null));
        tile.setMinimumHeight(dp(138));
        tile.setElevation(dp(4));
        tile.setOnClickListener(v -> action.run());
        tile.setContentDescription(title + "؛ " + description);
        tile.setFocusable(true);
        UiMotion.touch(tile);
        tile.addView(iconBadge(icon, 27), new LinearLayout.LayoutParams(dp(48), dp(48)));
        gap(tile, 9);
        TextView label = bookCentered(title, 16,
                dark ? -2844 : -15381693, true);
        label.setOnClickListener(v -> action.run());
        tile.addView(label);
        gap(tile, 4);
        TextView note = bookCentered(description, 11, muted, false);
        tile.addView(note);
        return tile;
    }

    /**
     * Side padding comes from screenWidthDp, capped at 960: 20dp plus half of anything beyond
     * 600dp. For example, 800dp gives 20 + 100 = 120dp, and 600dp or less gives 20dp. Tapping the
     * cover opens study at 0 without the flag.
     */
    private void bookHome() {
        bookChapterList = false;
        HomeDesign design = new HomeDesign(this, dark);
        subtitle.setText("رمز آیه");
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(design.background);
        // This local variable shadows the page field, which keeps the current Mushaf page number.
        LinearLayout page = design.column();
        page.addView(design.homeCover(() -> openStudy(0, false)),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = design.column();
        int availableDp = Math.min(getResources().getConfiguration().screenWidthDp, 960);
        int side = dp(20 + Math.max(0, (availableDp - 600) / 2));
        content.setPadding(side, 0, side, dp(32));
        content.addView(design.sectionHeader("کتاب"));
        gap(content, 8);
        content.addView(design.ornateAction("فهرست کتاب", () -> startActivity(new Intent(this, BookIndexActivity.class))));
        gap(content, 10);
        content.addView(design.ornateAction("رمزهای پرکاربرد", () -> startActivity(new Intent(this, BookIndexActivity.class).putExtra("popular", true))));
        gap(content, 24);
        content.addView(design.sectionHeader("یادگیری"));
        gap(content, 8);
        content.addView(design.ornateAction("تمرین حفظ", () -> navigateTab(5)));
        page.addView(content);
        scroll.addView(page);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * A chapter picker that offers both an autocomplete field and a filtered list. Both ways of
     * choosing end in bookChapter(), which opens the book index for that chapter.
     */
    private void bookChapters() {
        bookChapterList = true;
        subtitle.setText("فهرست سوره\u200cها · رمز آیه");
        body.removeAllViews();
        AutoCompleteTextView filter = new AutoCompleteTextView(this);
        filter.setHint("جست\u200cوجو و پیشنهاد نام سوره…");
        UiStyle.input(filter, dark);
        // With a threshold of 1, name suggestions appear after the first typed character.
        filter.setThreshold(1);
        body.addView(filter, new LinearLayout.LayoutParams(-1, dp(56)));
        ArrayList<String> names = new ArrayList<String>();
        for (QuranData.Chapter chapter : data.chapters) names.add(chapter.name);
        filter.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, names));
        ListView list = list(body);
        ArrayList<String> labels = new ArrayList<String>();
        // Kept in step with labels, index for index, so a list tap can map its position straight
        // to a chapter id.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, labels) {
            @Override public View getView(int index, View recycled, ViewGroup parent) {
                TextView row = (TextView) super.getView(index, recycled, parent);
                row.setTextColor(ink);
                row.setTextDirection(View.TEXT_DIRECTION_RTL);
                row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                row.setMinHeight(dp(56));
                return row;
            }
        };
        list.setAdapter(adapter);
        // Rebuilds the list from all chapters. The typed text has its digits converted and is then
        // normalized. A chapter matches when its key contains the key of the text, or when its id
        // written in digits equals the text. Chapters with no completed notes get a suffix saying
        // no code has been recorded.
        Runnable refresh = () -> {
            String needle = QuranData.normalize(QuranData.digits(filter.getText().toString()));
            labels.clear();
            ids.clear();
            for (QuranData.Chapter chapter : data.chapters) {
                if (QuranData.chapterKey(chapter.name).contains(QuranData.chapterKey(needle))
                        || Integer.toString(chapter.id).equals(needle)) {
                    ids.add(chapter.id);
                    String suffix = studyNotes.complete.forChapter(chapter.id).isEmpty()
                            ? " · رمزی ثبت نشده است" : "";
                    labels.add(num(chapter.id) + "  " + chapter.name + suffix);
                }
            }
            adapter.notifyDataSetChanged();
        };
        // Runs once so the list is filled before anything is typed, and again on every text
        // change.
        refresh.run();
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Looks up the chapter whose name exactly equals the field's text and opens the first
        // match. If no name matches, nothing happens.
        filter.setOnItemClickListener((parent, view, index, id) -> {
            for (QuranData.Chapter chapter : data.chapters) {
                if (chapter.name.equals(filter.getText().toString())) {
                    bookChapter(chapter.id); break;
                }
            }
        });
        list.setOnItemClickListener((parent, view, index, id) -> bookChapter(ids.get(index)));
    }

    private void bookChapter(int chapter) {
        startActivity(new Intent(this, BookIndexActivity.class).putExtra("chapter", chapter));
    }

    /**
     * Clears both fullscreen flags and rebuilds the whole window, so the header and navigation bar
     * are created again in their normal state.
     */
    private void exitFullscreen() {
        fullPage = false;
        pageFocused = false;
        build();
    }
}
