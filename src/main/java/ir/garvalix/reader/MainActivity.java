/*
 * Shows a loading card while the Quran text, glyphs, mushaf verse data, study book and notes are
 * built on a background thread, then publishes them together on the main thread and builds the
 * screen for the current tab. Navigation is held in plain fields such as tab, page, currentId and
 * many flags. writeScreenState and restoreScreenState copy these to and from a Bundle, screenState
 * adds captured view and viewport state, and remember pushes snapshots onto a capped history.
 * Intent extras for a navigation root, the book chapter list or a book verse are applied only once
 * data exists, and each extra is consumed. Audio runs through AudioController, whose listener
 * refreshes the controls, while a ticker keeps the seek bar aligned.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main reader screen: navigation, screen state and audio playback.
 */
public class MainActivity extends Activity {
    /**
     * Tab identifiers stored in tab and used in screenKey. BOOKS is the default tab when nothing
     * is saved. SETTINGS is accepted by applyNavigationRoot even if it is not in
     * AppNavigation.TABS.
     */
    private static final int BOOKS = 6, READING = 0, CHAPTERS = 1, SEARCH = 2, SETTINGS = 5;

    private SharedPreferences prefs;
    private LinearLayout root, body;
    private TextView subtitle, pageLabel;
    private TextView previousPageButton, nextPageButton;
    private SeekBar seek;
    private LinearLayout readerAudioPanel, readerContent;
    private ScrollView readerScroll;
    private TextView readerPlayButton, readerSpeedButton, displayButton;
    private TextView fullscreenExit;
    private View bottomBar;
    private EditText draftEditor;
    private ListView libraryView;
    private TextView libraryEmpty;
    private Typeface quranFont;
    private QuranData data;
    private MadaniGlyphs madaniGlyphs;
    private MushafVerses mushafVerses;
    private StudyBook studyBook;
    private StudyNotes studyNotes;
    private AudioController audio;
    private MemoryPractice practice;
    private SectionTutorial tutorial;
    /**
     * page and currentId start at 1 only until onCreate reads them from preferences and clamps
     * them. tab starts on BOOKS.
     */
    private int page = 1, currentId = 1, reciter = 0, translation = 0, fontSize = 24, translationSize = 17,
            tab = BOOKS, repeat = 1, round = 0, mode = 0, rangeStart = 0, rangeEnd = 0,
            ink, line, bg, card, accent, muted, highlight;
    private final int gold = Color.rgb(194, 159, 86);
    private int practicePage = 1, practiceHints = 2, revealPage = 0, revealedId = 0;
    private boolean visualReview = false, verseMode = false, fullPage = false, audioExpanded = false,
            pageFocused = false;
    private final ArrayList<View> verseCards = new ArrayList<>();
    private final ArrayList<QuranData.Verse> pageVerses = new ArrayList<>();
    private float downX, downY;
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    private final HashSet<String> bookmarks = new HashSet<>();
    private MushafImages mushafImages;
    private MushafView mushafView;
    private boolean mushafDownloading = false;
    private boolean mushafDownloadFailed = false;
    private int mushafDownloadPercent = 0;
    private TextView mushafDownloadStatus;
    private ProgressBar playbackDownloadBar;
    private int playbackDownloadDone, playbackDownloadTotal, playbackRequest;
    private PlaybackMode activePlaybackMode = PlaybackMode.QURAN;
    private SoundPool pageSounds;
    private int pageSound;
    private boolean pageSoundReady = false;
    private String draftText;
    private int draftVerse;
    private int verseChapterList = 0;
    private boolean juzMode = false;
    private int searchScope = 0, searchMode = 0;
    private boolean libraryNotes = false;
    private boolean returnToReview = false;
    private String returnBookVerse = null;
    private String returnBookAnchor = "";
    private int returnBookChapter = 0;
    private boolean bookChapterList = false;
    private boolean showMushafCover = false;
    private int practiceMode = 0, practiceChapter = 0;
    private boolean openedMushafFromNavigation = false;
    private boolean showTranslation = true, animated = true, dark = false,
            persianPhase = false, singleVerse = false, seeking = false, turning = false;
    private boolean foreground = false, destroyed = false;
    private float speed = 1f;
    private int searchGeneration = 0;
    private String searchQuery = "";
    private int reviewMode = 0;
    private int reviewChapter = 0;
    private String reviewQuery = "";
    private int chapterReturnTab = CHAPTERS;
    private int lastBuiltTab = -1;
    private String renderedScreen;
    /**
     * Snapshots from screenState, oldest first, capped at 100 by remember. navigateRoot clears it,
     * and onCreate restores it from the saved instance state.
     */
    private final ArrayList<Bundle> navigationHistory = new ArrayList<>();
    /**
     * Fallbacks that screenState uses while body or mushafView does not exist yet, so state
     * restored before the UI is built is not lost when it is saved again.
     */
    private Bundle pendingViews, pendingViewport, pendingSearchViews;
    private Bundle screenViews = new Bundle();
    /**
     * Replaced wholesale from saved instance state in onCreate. navigateRoot drops the entry under
     * the new screenKey so the target screen opens without an old viewport.
     */
    private Bundle screenViewports = new Bundle();
    private long sleepAt = 0;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * work runs the one-time data load in onCreate. Being single-threaded, any later tasks on it
     * run strictly after that load.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final ExecutorService mushafDownloads = Executors.newSingleThreadExecutor();
    /**
     * Playback is stopped before sleepAt is reset to 0, and the toast comes last.
     */
    private final Runnable sleepTask = () -> {
        stop();
        sleepAt = 0;
        toast("زمان استراحت رسید؛ پخش متوقف شد");
    };

    // Keeps the seek bar in step with playback while the activity is in the foreground.
    private final Runnable ticker = new Runnable() {
        // Returning on destroyed ends the chain for good. Otherwise the task re-posts itself every
        // 500 ms only while foreground is true, so after the activity leaves the foreground it
        // must be posted again to resume.
        @Override public void run() {
            if (destroyed) return;
            if (audio != null && seek != null && !seeking) {
                // Math.max keeps the bar's max at least 1. For example, a duration of 0 before a
                // player is ready gives a max of 1 instead of an empty range. Values are only
                // written when they differ, and never while the user drags (seeking).
                int total = Math.max(1, audio.duration()), position = audio.position();
                if (seek.getMax() != total) seek.setMax(total);
                if (seek.getProgress() != position) seek.setProgress(position);
            }
            if (foreground) ui.postDelayed(this, 500);
        }
    };

    /**
     * Builds a key for each distinct screen variant. Examples: CHAPTERS with verseChapterList 3
     * and no juz mode gives "1:3:false", BOOKS with the chapter list gives "6:true", READING on
     * page 50 in page mode gives "0:50:false", and SEARCH gives "2:".
     */
    private String screenKey() {
        return tab + ":" + (tab == CHAPTERS ? verseChapterList + ":" + juzMode
                : tab == BOOKS ? Boolean.toString(bookChapterList)
                : tab == READING ? page + ":" + verseMode : "");
    }

    /**
     * Skipped before data loads, because no screen has been built yet. When a 101st entry arrives,
     * index 0 (the oldest) is removed.
     */
    private void remember() {
        if (data != null) {
            navigationHistory.add(screenState());
            if (navigationHistory.size() > 100) navigationHistory.remove(0);
        }
    }

    /**
     * Returns early for the current tab so no duplicate history entry is made. remember runs
     * before tab changes, so the snapshot describes the screen being left. Leaving READING during
     * visual review stops audio and ends the review.
     */
    private void navigateTab(int next) {
        if (next == tab) return;
        remember(); if (visualReview && next != READING) { stop(); visualReview = false; } tab = next;
        searchGeneration++; build();
    }

    /**
     * Unlike navigateTab, this resets nearly all navigation flags and clears the history, so back
     * never crosses a root switch. It also removes the verseDestination extra so it cannot be
     * applied again. Search fields are reset only when the target is SEARCH.
     */
    private void navigateRoot(int next) {
        navigationHistory.clear(); getIntent().removeExtra("verseDestination"); stop();
        visualReview = false; practice = null; returnToReview = false; returnBookVerse = null;
        returnBookAnchor = ""; returnBookChapter = 0; bookChapterList = false; verseChapterList = 0; juzMode = false; verseMode = false; fullPage = false;
        pageFocused = false; audioExpanded = false;
        if (next == SEARCH) {
            searchQuery = ""; searchScope = 0; searchMode = 0;
        }
        // screenKey() is evaluated after tab is set, so it is the target screen's stored viewport
        // that is dropped. The empty pendingViews means no old view state is reused. save() runs
        // before build().
        tab = next; searchGeneration++; pendingViews = new Bundle(); pendingViewport = null; screenViewports.remove(screenKey()); save(); build();
    }

    /**
     * Before data loads, this returns false without removing the extra, so the loader callback in
     * onCreate can apply it later through getIntent(). Once read, the extra is removed even if the
     * value matches no tab. The result is true only when navigateRoot ran.
     */
    private boolean applyNavigationRoot(Intent intent) {
        if (data == null || !intent.hasExtra("navigationRoot")) return false;
        int next = intent.getIntExtra("navigationRoot", BOOKS);
        intent.removeExtra("navigationRoot");
        // Out-of-range requests are ignored.
        if (next == SETTINGS) { navigateRoot(next); return true; }
        for (int id : AppNavigation.TABS) {
            if (next == id) { navigateRoot(next); return true; }
        }
        return false;
    }

    /**
     * page and currentId keep their current values when missing. practicePage defaults to the page
     * restored two lines earlier, so that order matters. practiceHints defaults to 2. The views
     * and viewport bundles are parked in the pending fields for screenState to fall back on.
     */
    private void restoreScreenState(Bundle s) {
        tab = s.getInt("tab", BOOKS); page = s.getInt("page", page); currentId = s.getInt("currentId", currentId);
        verseChapterList = s.getInt("verseChapterList"); chapterReturnTab = s.getInt("chapterReturnTab", CHAPTERS);
        bookChapterList = s.getBoolean("bookChapterList");
        juzMode = s.getBoolean("juzMode");
        searchScope = s.getInt("searchScope"); searchMode = s.getInt("searchMode");
        searchQuery = s.getString("searchQuery", ""); reviewQuery = s.getString("reviewQuery", "");
        reviewMode = s.getInt("reviewMode"); reviewChapter = s.getInt("reviewChapter");
        verseMode = s.getBoolean("verseMode"); fullPage = s.getBoolean("fullPage");
        audioExpanded = s.getBoolean("audioExpanded");
        pageFocused = s.getBoolean("pageFocused"); visualReview = s.getBoolean("visualReview");
        revealPage = s.getInt("revealPage"); revealedId = s.getInt("revealedId");
        practiceMode = s.getInt("practiceMode"); practiceChapter = s.getInt("practiceChapter");
        practicePage = s.getInt("practicePage", page); practiceHints = s.getInt("practiceHints", 2);
        practice = MemoryPractice.restore(s.getBundle("practiceSession"));
        libraryNotes = s.getBoolean("libraryNotes");
        returnToReview = s.getBoolean("returnToReview");
        returnBookVerse = s.getString("returnBookVerse"); returnBookAnchor = s.getString("returnBookAnchor", ""); returnBookChapter = s.getInt("returnBookChapter");
        pendingViews = s.getBundle("views"); pendingViewport = s.getBundle("viewport");
    }

    /**
     * Adds the captured layout state of body and the mushaf viewport to the plain fields. Each
     * reference is read once into a local so the null check and the capture see the same object.
     */
    private Bundle screenState() {
        Bundle s = new Bundle(); writeScreenState(s);
        LinearLayout current = body; s.putBundle("views", current == null ? pendingViews : ScreenViews.capture(current));
        MushafView view = mushafView; s.putBundle("viewport", view == null ? pendingViewport : view.captureViewport());
        return s;
    }

    /**
     * Every key written here must match a key read in restoreScreenState. views and viewport are
     * left to screenState. practiceSession is stored as null when no practice is running.
     */
    private void writeScreenState(Bundle s) {
        s.putInt("tab", tab); s.putInt("page", page); s.putInt("currentId", currentId);
        s.putInt("verseChapterList", verseChapterList); s.putInt("chapterReturnTab", chapterReturnTab);
        s.putBoolean("bookChapterList", bookChapterList);
        s.putBoolean("juzMode", juzMode);
        s.putInt("searchScope", searchScope); s.putInt("searchMode", searchMode);
        s.putString("searchQuery", searchQuery); s.putString("reviewQuery", reviewQuery);
        s.putInt("reviewMode", reviewMode); s.putInt("reviewChapter", reviewChapter);
        s.putBoolean("verseMode", verseMode); s.putBoolean("fullPage", fullPage);
        s.putBoolean("audioExpanded", audioExpanded);
        s.putBoolean("pageFocused", pageFocused); s.putBoolean("visualReview", visualReview);
        s.putInt("revealPage", revealPage); s.putInt("revealedId", revealedId);
        s.putInt("practiceMode", practiceMode); s.putInt("practiceChapter", practiceChapter);
        s.putInt("practicePage", practicePage); s.putInt("practiceHints", practiceHints);
        s.putBundle("practiceSession", practice == null ? null : practice.save());
        s.putBoolean("libraryNotes", libraryNotes); s.putBoolean("returnToReview", returnToReview); s.putString("returnBookVerse", returnBookVerse); s.putString("returnBookAnchor", returnBookAnchor); s.putInt("returnBookChapter", returnBookChapter);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getPreferences(MODE_PRIVATE); mushafImages = new MushafImages(this);
        tutorial = new SectionTutorial(this);
        pageSounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
        // pageSoundReady becomes true only when the load status is 0. If the asset cannot be
        // opened, the IOException is swallowed, pageSound stays 0 and the flag stays false.
        pageSounds.setOnLoadCompleteListener((pool, id, ok) -> pageSoundReady = ok == 0);
        try (AssetFileDescriptor sound = getAssets().openFd("page-turn.wav")) {
            pageSound = pageSounds.load(sound, 1);
        } catch (IOException ignored) { }
        // Preference values are clamped first (for example, a stored 700 becomes 604).
        // restoreScreenState below may overwrite both page and practicePage.
        page = clamp(prefs.getInt("page", 1), 1, 604); practicePage = page;
        currentId = clamp(prefs.getInt("verse", 1), 1, 6236);
        if (b != null) {
            restoreScreenState(b);
            ArrayList<Bundle> saved = b.getParcelableArrayList("navigationHistory");
            if (saved != null) navigationHistory.addAll(saved);
            Bundle views = b.getBundle("screenViews");
            if (views != null) screenViews = views;
            Bundle viewports = b.getBundle("screenViewports");
            if (viewports != null) screenViewports = viewports;
        }
        if (b != null) { draftVerse = b.getInt("draftVerse"); draftText = b.getString("draftText"); }
        // Clamped to the array bounds so an index saved for a longer list cannot go out of range.
        reciter = clamp(prefs.getInt("reciter", 0), 0, AudioController.NAMES.length - 1);
        translation = clamp(prefs.getInt("translation", 0), 0, QuranData.TRANSLATIONS.length - 1);
        // One-time migration of the old default font size to the compact one.
        if (!prefs.getBoolean("compactQuranTextV1", false)) {
            SharedPreferences.Editor migration =
                    prefs.edit().putBoolean("compactQuranTextV1", true);
            // The default of 30 also rewrites an unset font to 24, which matches the normal
            // default. A stored 30 becomes 24, while a stored 28 is kept.
            if (prefs.getInt("font", 30) == 30) migration.putInt("font", 24);
            migration.apply();
        }
        // The clamping runs after the migration so it reads the migrated value.
        fontSize = clamp(prefs.getInt("font", 24), 20, 52);
        translationSize = clamp(prefs.getInt("translationSize", 17), 14, 36);
        dark = prefs.getBoolean("dark", false);
        showTranslation = prefs.getBoolean("showTranslation", true);
        animated = prefs.getBoolean("animated", true);
        repeat = clamp(prefs.getInt("repeat", 1), 1, 10);
        mode = clamp(prefs.getInt("mode", 0), 0, PlaybackMode.OPTIONS.length - 1);
        // Speed is taken only from instance state, never from preferences, so a fresh launch
        // always plays at 1x.
        speed = b == null ? 1f : b.getFloat("playbackSpeed", 1f);
        rangeStart = prefs.getInt("rangeStart", 0); rangeEnd = prefs.getInt("rangeEnd", 0);
        bookmarks.addAll(prefs.getStringSet("bookmarks", new HashSet<>()));
        quranFont = UiStyle.arabicFont(this);

        // The listener ignores callbacks after destroy. It shows the message only when playback
        // has stopped and no player is preparing or present.
        audio = new AudioController(this, new AudioController.Listener() {
            @Override public void state(String text, boolean playing) {
                if (destroyed) return;   // the activity may already be destroyed
                markActive(playing); updateReaderAudioControls();
                if (!playing && !audio.isPreparing() && !audio.hasPlayer()) toast(text);
            }
            @Override public void completed() { completedAudio(); }
        });
        audio.speed(speed);

        // colors() runs first because bg and the panels below depend on the chosen palette.
        colors();
        root = column(); root.setBackgroundColor(bg); root.setGravity(Gravity.CENTER); pad(root, 24, 24); setContentView(root);

        // The loading state stays usable on very small windows by allowing
        // vertical scrolling while keeping it visually centered.
        final ScrollView loadingScroll = new ScrollView(this);
        loadingScroll.setFillViewport(true); loadingScroll.setVerticalScrollBarEnabled(false);
        root.addView(loadingScroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout loadingPage = column(); loadingPage.setGravity(Gravity.CENTER);
        loadingScroll.addView(loadingPage);

        LinearLayout loading = column(); loading.setGravity(Gravity.CENTER); loading.setBackground(BookDesign.panel(this, true, dark));
        loading.setPadding(dp(24), dp(40), dp(24), dp(28));
        // Only a mutable copy of the icon bitmap gets the transparency.
        ImageView logo = new ImageView(this);
        // mutate() gives this ImageView its own drawable state, so the alpha of 232 does not reach
        // other users of the same resource.
        BitmapDrawable logoDrawable =
                (BitmapDrawable) ((BitmapDrawable)
                getDrawable(R.drawable.ramze_book_icon)).mutate();
        logoDrawable.setFilterBitmap(true); logoDrawable.setAlpha(232);
        logo.setImageDrawable(logoDrawable); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A soft radial glow behind the icon.
        GradientDrawable logoGlow = new GradientDrawable();
        logoGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        logoGlow.setGradientRadius(dp(68)); logoGlow.setColors(new int[]{0x24F1CF83, 0x00F1CF83});
        logo.setBackground(logoGlow);
        logo.setPadding(dp(8), dp(8), dp(8), dp(8));
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loading.addView(logo, new LinearLayout.LayoutParams(dp(128), dp(128)));
        gap(loading, 12);
        TextView loadingLabel = text("رمز آیه\nدر حال آماده\u200cسازی کتابخانه…", 20, 0xFFFFF4E4);
        loadingLabel.setGravity(Gravity.CENTER); pad(loadingLabel, 0, 12); loading.addView(loadingLabel);
        bookDivider(loading, true);
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFEDC28E));
        loading.addView(spinner, new LinearLayout.LayoutParams(dp(28), dp(28)));
        // The card is the window width minus 48dp, capped at 440dp. For example, a 360dp-wide
        // window gives a 312dp card.
        loadingPage.addView(loading, new LinearLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(440)), -2));

        // All five objects are built off the main thread and then assigned together in one
        // main-thread task, so other code never sees a partial set. Any exception leaves data null
        // and only changes the loading label, unless the activity is already destroyed.
        work.execute(() -> {
            try {
                QuranData d = QuranData.get(this);
                MadaniGlyphs glyphs = new MadaniGlyphs(this);
                MushafVerses verses = new MushafVerses(this);
                StudyBook book = new StudyBook(this);
                StudyNotes notes = new StudyNotes(this);
                ui.post(() -> {
                    if (destroyed) return;
                    data = d; madaniGlyphs = glyphs; mushafVerses = verses; studyBook = book; studyNotes = notes;
                    // When the saved verse is on neither the saved page nor that page's mushaf
                    // verses, currentId falls back to the first verse of the page. This relies on
                    // the page list being non-empty.
                    if (data.verse(currentId).page != page && !mushafVerses.hasVerse(
                            page, data.verse(currentId).surah, data.verse(currentId).ayah))
                        currentId = data.page(page).get(0).id;
                    // The priority is navigation root, then book chapter list, then book verse.
                    // The first two call build themselves and return, so build() runs once.
                    // applyBookVerse only changes state, so build() follows it.
                    if (applyNavigationRoot(getIntent())) return;
                    if (openBookChapterList(getIntent())) return;
                    applyBookVerse(getIntent());
                    build();
                    // A restored note draft is reopened after the screen exists, so the note UI
                    // sits on top of it.
                    if (draftVerse > 0) { QuranData.Verse v = data.verse(draftVerse); note(v); }
                });
            } catch (Exception e) { ui.post(() -> {
                if (!destroyed) loadingLabel.setText("بارگذاری متن قرآن انجام نشد؛ برنامه را دوباره نصب کنید");
            }); }
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls, such as the one in navigateRoot and the loader
        // callback, see this intent. If data is still loading, its extras stay on it and are
        // applied once the load finishes.
        super.onNewIntent(intent); setIntent(intent);
        if (applyNavigationRoot(intent)) return;
        if (openBookChapterList(intent)) return;
        // Unlike the first two handlers, applyBookVerse does not build, so playback is stopped,
        // state saved and the screen rebuilt here.
        if (data != null && applyBookVerse(intent)) { stop(); save(); build(); }
    }

    private boolean openBookChapterList(Intent intent) {
        if (data == null || !intent.getBooleanExtra("bookChapters", false)) return false;
        // bookVerse is removed too, so a verse jump in the same intent is not applied after the
        // chapter list opens.
        intent.removeExtra("bookChapters"); intent.removeExtra("bookVerse");
        stop(); returnBookVerse = null; returnBookAnchor = ""; returnBookChapter = 0; visualReview = false; returnToReview = false;
        bookChapterList = true; tab = BOOKS; save(); build();
        return true;
    }

    /**
     * The key is looked up with data.search and the first match wins. The extra is consumed even
     * when nothing matches, in which case the reader state is left untouched and false is
     * returned. On success the state is saved, but the caller must build.
     */
    private boolean applyBookVerse(Intent intent) {
        String key = intent.getStringExtra("bookVerse");
        if (key == null || data == null) return false;
        ArrayList<QuranData.Verse> found = data.search(key);
        intent.removeExtra("bookVerse");
        if (found.isEmpty()) return false;
        // Remember which book citation opened the reader.
        returnBookVerse = key;
        // A missing anchor is normalised to "" so the field is never null once a citation is set.
        returnBookAnchor = intent.getStringExtra("bookAnchor");
        if (returnBookAnchor == null) returnBookAnchor = "";
        returnBookChapter = intent.getIntExtra("bookChapter", 0);
        audioExpanded = false;
        currentId = found.get(0).id; page = found.get(0).page;
        tab = READING; verseMode = false; pageFocused = true; visualReview = false; returnToReview = false;
        save(); return true;
    }

    /**
     * Returns min when n is below it and max when n is above it. For example, clamp(0, 1, 604)
     * gives 1. This assumes min is not greater than max.
     */
    private static int clamp(int n, int min, int max) { return Math.max(min, Math.min(max, n)); }
    /**
     * Rounds to the nearest pixel. At a density of 2.75, dp(24) gives 66.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Replaces each ASCII digit with its Extended Arabic-Indic form, so 114 becomes "۱۱۴". A minus
     * sign is left as it is.
     */
    private String num(int value) { return Integer.toString(value).replace('0', '۰').replace('1', '۱').replace('2', '۲').replace('3', '۳').replace('4', '۴').replace('5', '۵').replace('6', '۶').replace('7', '۷').replace('8', '۸').replace('9', '۹'); }
    /**
     * Chapters are 1-based, and data must already be loaded. Chapter 0 gives index -1, which the
     * list rejects.
     */
    private String chapterName(int chapter) { return data.chapters.get(chapter - 1).name; }

}
