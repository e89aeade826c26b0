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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main reader screen: navigation, screen state and audio playback.
 */
public class MainActivity extends Activity {
    /**
     * Tab identifiers stored in tab and used in screenKey. BOOKS is the default tab when nothing
     * is saved. PRACTICE is accepted by applyNavigationRoot even if it is not in
     * AppNavigation.TABS.
     */
    private static final int BOOKS = 6, READING = 0, CHAPTERS = 1, SEARCH = 2, PRACTICE = 5;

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
        if (data == null || !intent.hasExtra(AppNavigation.DESTINATION)) return false;
        int next = intent.getIntExtra(AppNavigation.DESTINATION, BOOKS);
        intent.removeExtra(AppNavigation.DESTINATION);
        // Out-of-range requests are ignored.
        if (next == PRACTICE) { navigateRoot(next); return true; }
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
                (BitmapDrawable) getDrawable(R.drawable.ramze_book_icon).mutate();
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
        TextView loadingLabel = text("رمز آیه\nدر حال آماده\u200cسازی کتابخانه…", 20, BookDesign.CREAM);
        loadingLabel.setGravity(Gravity.CENTER); pad(loadingLabel, 0, 12); loading.addView(loadingLabel);
        bookDivider(loading, true);
        ProgressBar spinner = new ProgressBar(this); spinner.setIndeterminateTintList(ColorStateList.valueOf(BookDesign.GOLD));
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

    /*
     * Builds every screen of the app in code and rebuilds the whole window through build() whenever
     * the screen changes. build() first saves the outgoing screen's view state and Mushaf viewport
     * under that screen's key. It then clears every field that points at the old views and creates a
     * header, a download bar, a body and a navigation bar. Next it fills the body with the builder for
     * the current tab, and afterwards restores saved state and may show a first-use tutorial. The
     * small view helpers read the theme colors that colors() sets, so colors() must run before them.
     * Settings and bookmarks are persisted together by save().
     */

    /**
     * Chooses the tutorial topic from the tab. Home skips the tutorial while the chapter list is
     * shown, and the reader skips it during visual review. A tab value outside 0–6 returns without
     * showing anything.
     */
    private void showFirstUseTutorial() {
        SectionTutorial.Topic topic;
        if (tab == BOOKS) {
            if (bookChapterList) return;
            topic = SectionTutorial.Topic.HOME;
        } else if (tab == READING) {
            if (visualReview) return;
            topic = SectionTutorial.Topic.QURAN;
        } else if (tab == CHAPTERS) {
            topic = SectionTutorial.Topic.VERSES;
        } else if (tab == SEARCH) {
            topic = SectionTutorial.Topic.SEARCH;
        } else if (tab == 3) {
            topic = SectionTutorial.Topic.LIBRARY;
        } else if (tab == 4) {
            topic = SectionTutorial.Topic.SETTINGS;
        } else if (tab == PRACTICE) {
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
        ink = dark ? -1182738 : UiStyle.INK;
        muted = dark ? -5390147 : -11311772;
        accent = dark ? -6367288 : UiStyle.GREEN;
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
        if (tab == SEARCH) return 1;
        if (tab == 4) return 2;
        if (tab == PRACTICE) return 3;
        if (tab == CHAPTERS) return 4;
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
                tab == READING && returnBookVerse != null
                        ? "بازگشت به رمز"
                        : (tab == READING && returnToReview
                        ? "بازگشت به تمرین حفظ"
                        : "بازگشت"));
        header.addView(fullscreenExit = UiStyle.navigationIcon(this,
                "⤢", "خروج از تمام\u200cصفحه", dark, this::exitFullscreen),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The tab is read when the button is tapped: the reader opens its own options, and every
        // other screen opens the general menu.
        header.addView(UiStyle.navigationIcon(this,
                        "⋮", tab == READING ? "گزینه\u200cهای مصحف" : "منو", dark,
                        () -> { if (tab == READING) readerOptions(); else menu(); }),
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
        if (tab == BOOKS) {
            if (bookChapterList) bookChapters();
            else bookHome();
        }
        else if (tab == READING) reader();
        else if (tab == CHAPTERS) {
            if (verseChapterList != 0) renderChapterVerses(verseChapterList);
            else if (juzMode) juzIndex();
            else index();
        }
        else if (tab == SEARCH) search();
        else if (tab == 3) library();
        else if (tab == PRACTICE) review();
        else settings();
        // Any navigation-bar choice first drops the Mushaf cover flag and then hands the chosen
        // tab to navigateRoot().
        LinearLayout nav = AppNavigation.bar(this, dark, tab, next -> {
            showMushafCover = false;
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
        if (tab == SEARCH) pendingSearchViews = views;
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
                dark ? BookDesign.CREAM : BookDesign.EMERALD, true);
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
        content.addView(design.ornateAction("تمرین حفظ", () -> navigateTab(PRACTICE)));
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

    /*
     * Builds the Quran reader screen: either a mushaf page view drawn from page images or a scrolling
     * list of verses with translation, plus page navigation and an audio bar. It also runs a
     * memorization drill that hides the verses on a page and reveals them one tap at a time. Most
     * actions change a few shared fields (page, currentId, tab, verseMode, fullPage, pageFocused,
     * visualReview) and then call build() to recreate the views. Page images load on a background
     * thread and are handed back on the main thread. Each callback checks that its MushafView is still
     * the current one, so a rebuild quietly drops stale results.
     */

    // در حالت تمام‌صفحه یا تک‌صفحهٔ مصحف، نوارها و رابط سیستم پنهان می‌شوند
    private void updateReaderChrome() {
        // && binds tighter than ||, so this reads tab 0 and (fullPage or a focused single page
        // outside verse mode); full-page mode hides the bars even in verse mode.
        boolean immersive = tab == READING && (fullPage || !verseMode && pageFocused);
        if (fullscreenExit != null) fullscreenExit.setVisibility(immersive ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(immersive ? View.GONE : View.VISIBLE);
        // Passing 0 clears every flag, which brings back the status and navigation bars when
        // leaving immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(immersive
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Puts the immersive flags back when the window regains focus; the data check skips this
        // until data has been loaded.
        if (hasFocus && data != null) updateReaderChrome();
    }

    private void readerOptions() {
        // labels and actions are parallel lists, so every label added must be followed by its
        // action before the next label; the sheet runs actions.get(i) for the chosen index i.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (!verseMode && mushafView != null && !pageFocused) {
            labels.add("نمای تک‌صفحه");
            actions.add(() -> {
                mushafView.selectPage(page);
                mushafView.setPageFocused(true);
            });
        }
        // On a focused single page outside verse mode, this entry only resets the view's zoom and
        // does not toggle fullPage; the action checks the view's own focus state, not the field.
        labels.add(pageFocused && !verseMode ? "نمای رحل" : fullPage ? "خروج از تمام‌صفحه" : "تمام‌صفحه");
        actions.add(() -> {
            if (mushafView != null && mushafView.isPageFocused()) mushafView.resetZoom();
            else { fullPage = !fullPage; build(); }
        });
        if (verseMode) {
            labels.add(audioExpanded ? "پنهان کردن صوت" : "کنترل‌های صوت");
            actions.add(() -> { audioExpanded = !audioExpanded; build(); });
        }
        labels.add(verseMode ? "مصحف" : "آیات و ترجمه");
        actions.add(() -> {
            verseMode = !verseMode;
            // Scrolls only after build() has recreated the verse list in verse mode.
            build(); if (verseMode) scrollToCurrent();
        });
        labels.add("بازگشت به اندازهٔ کامل");
        actions.add(() -> { if (mushafView != null) mushafView.resetZoom(); });
        labels.add("این صفحه را خواندم");
        actions.add(() -> { markRead(); toast("مطالعهٔ امروز ثبت شد"); });
        labels.add("امکانات آیهٔ " + num(data.verse(currentId).ayah));
        actions.add(() -> verseMenu(data.verse(currentId)));
        labels.add("تنظیمات");
        actions.add(() -> navigateTab(4));
        labels.add("منوی برنامه");
        actions.add(this::menu);
        if (visualReview) {
            labels.add("نمایش آیهٔ بعد");
            actions.add(this::revealNext);
            labels.add("مرور از ابتدا");
            actions.add(() -> {
                if (practice != null) resetPracticePage();
                else { stop(); revealPage = 0; syncMushaf(false); }
            });
            labels.add("پایان تمرین چشمی");
            actions.add(this::endPractice);
        }
        sheet("صفحهٔ " + num(page), labels.toArray(new String[0]),
                i -> actions.get(i).run());
    }

    private void memorizationTechniques() {
        // The lambda's mode is the chosen index into MemoryPractice.NAMES and shadows the field of
        // the same name; only practiceMode receives it.
        sheet("تکنیک‌های تمرین حفظ", MemoryPractice.NAMES, mode -> {
            stop();
            visualReview = false;
            practiceMode = mode;
            // The practice starts from the page being read now, unless beginPractice later picks a
            // chapter's first page instead.
            practicePage = page;
            tab = PRACTICE;
            build();
        });
    }

    private ArrayList<QuranData.Verse> practiceEntries(int number) {
        // ترتیب صفحهٔ قرآن، یک بار برای هر آیه
        TreeMap<Integer, QuranData.Verse> entries = new TreeMap<>();
        // The TreeMap keyed by verse id drops repeat regions of one verse and sorts by id; for
        // example, ayah 3 of a chapter whose start is 8 maps to id 8 + 3 - 1 = 10.
        ArrayList<MushafVerses.Region> regions = mushafVerses.pages.get(number);
        if (regions != null) for (MushafVerses.Region r : regions) {
            // With no practice running, every region on the page counts; otherwise only chapters
            // the practice allows.
            if (practice == null || practice.allows(r.surah)) {
                QuranData.Verse v = data.verse(data.chapters.get(r.surah - 1).start + r.ayah - 1);
                entries.put(v.id, v);
            }
        }
        return new ArrayList<>(entries.values());
    }

    private int practiceBound(boolean last) {
        // With no chapter chosen, the bounds are the whole book, 1 to 604; otherwise the search
        // starts from the opposite end so that any match moves it.
        if (practice == null || practice.chapter == 0) return last ? 604 : 1;
        int value = last ? 1 : 604;
        // همهٔ بازهٔ صفحه‌های سورهٔ انتخاب‌شده را پوشش می‌دهد (یک سوره چند صفحه است)
        for (Map.Entry<Integer, ArrayList<MushafVerses.Region>> entry
                : mushafVerses.pages.entrySet()) {
            for (MushafVerses.Region r : entry.getValue()) {
                if (r.surah == practice.chapter) {
                    int p = entry.getKey();
                    if (last) value = Math.max(value, p);
                    else value = Math.min(value, p);
                    // One match is enough to count this page, so the rest of its regions are
                    // skipped.
                    break;
                }
            }
        }
        return value;
    }

    private void beginPractice() {
        // remember() and stop() run before any field changes, while they still see the previous
        // reading state.
        remember();
        stop();
        practice = new MemoryPractice(practiceMode, practiceChapter, practiceHints);
        // A chosen chapter starts at its first page; chapter 0 means no chapter, so practicePage
        // is used.
        page = practiceChapter > 0 ? data.chapters.get(practiceChapter - 1).page : practicePage;
        ArrayList<QuranData.Verse> verses = practiceEntries(page);
        if (verses.isEmpty()) { toast("در این صفحه آیه‌ای برای تمرین پیدا نشد"); return; }
        // The first entry in id order becomes the current verse.
        currentId = verses.get(0).id;
        returnBookVerse = null;
        visualReview = true; returnToReview = true;
        // Practice always opens as a focused single mushaf page on tab 0, outside verse mode and
        // with the audio panel collapsed.
        pageFocused = true;
        verseMode = false; audioExpanded = false;
        tab = READING; save(); build();
    }

    /**
     * لمس اول آیهٔ پنهان آن را نمایش می‌دهد؛ لمس دوباره، لمس دوم پیاپی
     * یا تمرین تکرار، آیه را تلاوت می‌کند.
     */
    private void practiceTap(MushafVerses.Region r, boolean deliberate) {
        if (practice == null || !practice.allows(r.surah)) return;
        // Captured before reveal() below, because reveal marks the verse as seen and the
        // second-tap check would then always pass.
        boolean seen = practice.revealed(r.surah, r.ayah);
        int oldPage = page;

        stop();

        page = r.page;
        // Global verse id from the chapter's start id plus the ayah offset.
        currentId = data.chapters.get(r.surah - 1).start + r.ayah - 1;
        practice.reveal(r.surah, r.ayah);
        syncMushaf(false);
        save();
        updateMushafCaption();
        // Turns the view only when the tapped region lies on another page; the old page is
        // compared after page has been updated.
        if (mushafView != null && oldPage != page) mushafView.selectPage(page);

        // LISTEN recites on every tap; other modes recite only for a verse already revealed or a
        // deliberate tap.
        if (seen || deliberate || practice.mode == MemoryPractice.LISTEN) {
            startVerse(currentId, false, true);
        } else if (mushafView != null) {
            mushafView.announceForAccessibility(
                    "آیهٔ " + num(r.ayah)
                            + " نمایش داده شد؛ برای تلاوت دوباره لمس کنید");
        }
    }

    private void resetPracticePage() {
        stop();
        if (practice != null) {
            // Hides again only this page's verses; verses revealed on other pages stay in the
            // revealed set.
            for (QuranData.Verse v : practiceEntries(page))
                practice.revealed.remove(MemoryPractice.key(v.surah, v.ayah));
        }
        syncMushaf(false);
    }

    private void endPractice() {
        // The practice object is not cleared here; only the visual-review flags are, and the
        // screen goes back to tab 5.
        stop();
        visualReview = false;
        returnToReview = false;
        tab = PRACTICE;
        build();
    }

    private void practiceControls() {
        LinearLayout controls = column();
        pad(controls, 12, 4);
        // LISTEN shows the hint count as the number of repetitions; other modes explain the
        // reveal-then-recite taps.
        controls.addView(text(MemoryPractice.NAMES[practice.mode]
                + (practice.mode == MemoryPractice.LISTEN
                ? " · لمس آیه: تلاوت با " + num(practice.hints) + " بار تکرار"
                : " · لمس اول: نمایش آیه؛ لمس بعدی: تلاوت"), 12, accent));
        LinearLayout actions = row();
        weighted(actions, action("آیهٔ بعد", this::revealNext));
        weighted(actions, action("پنهان‌کردن دوباره", this::resetPracticePage));
        weighted(actions, action("تغییر تمرین", this::endPractice));
        controls.addView(actions);
        body.addView(controls);
    }


    private void reader() {
        pageVerses.clear();
        pageVerses.addAll(data.page(page));
        // Assumes data.page(page) is not empty, because the juz comes from the page's first verse.
        subtitle.setText(chapterName(data.verse(currentId).surah) + " · جزء "
                + num(pageVerses.get(0).juz) + " · آیهٔ " + num(data.verse(currentId).ayah));
        displayButton = null;
        // Without downloaded mushaf images, the mushaf layout is replaced by the download screen;
        // the early return also skips the navigation row and the audio bar.
        if (!verseMode && !mushafImages.ready()) { showMushafDownload(); return; }

        if (visualReview && practice != null && !verseMode) practiceControls();
        if (verseMode) {
            readerScroll = new ScrollView(this);
            readerScroll.setFillViewport(true);
            readerScroll.setClipToPadding(false);
            int wide = Math.min(getResources().getDisplayMetrics().widthPixels, dp(960));
            // Centres a column at most dp(720) wide: for a screen of dp(960) or more, wide is
            // dp(960) and the inset is (960 - 720) / 2 = 120 dp on each side, never less than
            // dp(16).
            int inset = Math.max(dp(16), (wide - dp(720)) / 2);
            readerScroll.setPadding(inset, dp(8), inset, 0);
            readerContent = column();
            readerScroll.addView(readerContent);
            body.addView(readerScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            renderVerses();
        } else {
            mushafView = new MushafView(this, dark, this::turnPage);
            FrameLayout mushaf = new FrameLayout(this);
            mushaf.addView(mushafView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            body.addView(mushaf, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Local copies keep the view and page this build asked for, so async results and
            // listeners can tell when a later build has replaced mushafView.
            MushafView view = mushafView;
            int target = page;
            view.setStudyNotes(studyNotes, list -> studyNotes.show(this, list));
            view.setVerseRegions(mushafVerses);
            view.setVerseListener((surah, ayah, sourcePage, deliberate) -> {
                QuranData.Verse verse = data.verse(data.chapters.get(surah - 1).start + ayah - 1);
                playMushafVerse(verse, sourcePage);
            });
            view.setVerseTextListener((surah, ayah, sourcePage, deliberate) -> {
                QuranData.Verse verse = data.verse(data.chapters.get(surah - 1).start + ayah - 1);
                stop();
                fullPage = false;
                pageFocused = false;
                showVerseTranslation(verse);
            });
            // Highlights the verses to match the playback state that was running before the
            // rebuild.
            syncMushaf(audio.isPlaying());
            view.setPageFocused(pageFocused);
            // Switching to text opens verse mode at the first verse of the chosen page.
            view.setTextListener(newPage -> {
                stop();
                page = newPage;
                currentId = data.page(newPage).get(0).id;
                verseMode = true;
                save();
                build();
            });
            view.setFocusListener(focused -> {
                if (mushafView != view) return;
                pageFocused = focused;
                updateReaderChrome();
                updateMushafCaption();
            });
            view.setSelectionListener(selectedPage -> {
                // Selections reported while a page turn is in progress, or by a replaced view, are
                // ignored.
                if (mushafView != view || turning) return;
                stop();
                page = selectedPage;
                currentId = data.page(selectedPage).get(0).id;
                pageVerses.clear();
                pageVerses.addAll(data.page(page));
                save();
                updateMushafCaption();
            });
            // The spread bitmaps load off the main thread; setSpread or failed() runs back on the
            // main thread only if this view is still current.
            work.execute(() -> {
                Bitmap[] spread = loadMushafSpread(target);
                ui.post(() -> {
                    try {
                        if (destroyed || mushafView != view) return;
                        if (spread != null)
                            view.setSpread(target, spread[0], spread[1]);
                        else
                            view.failed();
                    } finally {
                        // In finally, so the spread is released on every path, including when the
                        // activity is destroyed or the view was replaced.
                        releaseSpread(spread);
                    }
                });
            });
            // The cover closes only when requested and only in the plain two-page view; the flag
            // is cleared on every build, so this happens at most once per request.
            if (showMushafCover && !pageFocused && !visualReview && !fullPage) view.closeCover();
            showMushafCover = false;
        }

        LinearLayout nav = row();
        pad(nav, 18, 3);
        // The same turnPage(-1/+1) handles both modes; only the wording changes.
        weighted(nav, previousPageButton = action(verseMode ? "‹  صفحهٔ قبل" : "‹  ورق قبل", () -> turnPage(-1)));
        weighted(nav, pageLabel = action(num(page) + " / ۶۰۴", () -> {
            // The page label opens a jump dialog in verse mode and a mushaf page picker otherwise.
            if (verseMode) jump(); else chooseMushafPage();
        }));
        weighted(nav, nextPageButton = action(verseMode ? "صفحهٔ بعد  ›" : "ورق بعد  ›", () -> turnPage(1)));
        body.addView(nav);
        if (mushafView != null) updateMushafCaption();
        readerAudioControls();
    }

    private void readerAudioControls() {
        LinearLayout audioBar = row();
        pad(audioBar, 6, 0);
        audioBar.setBackgroundColor(card);
        readerAudioPanel = audioBar;

        audioIcon(audioBar, "→", "آیهٔ قبل", () -> playRelative(-1));
        readerPlayButton = audioIcon(audioBar, "▶", "پخش", this::toggle);
        readerPlayButton.setBackground(shape(accent, 12));
        // Dark mode uses the background colour for the glyph so it stands out on the accent fill.
        readerPlayButton.setTextColor(dark ? bg : 0xFFFFFFFF);
        audioIcon(audioBar, "←", "آیهٔ بعد", () -> playRelative(1));

        seek = new SeekBar(this);
        seek.setContentDescription("موقعیت پخش");
        seek.setPadding(dp(6), 0, dp(6), 0);
        seek.setProgressTintList(ColorStateList.valueOf(accent));
        seek.setThumbTintList(ColorStateList.valueOf(accent));
        audioBar.addView(seek, new LinearLayout.LayoutParams(
                0, dp(48), 1));

        readerSpeedButton = audioIcon(audioBar, "◴", speedLabel(), this::chooseSpeed);
        audioIcon(audioBar, "⋮", "امکانات آیهٔ در حال پخش",
                () -> verseMenu(data.verse(currentId), true));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int value, boolean user) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {
                // Set for the whole drag and cleared only after the new position is sent to the
                // player.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar view) {
                audio.seek(view.getProgress());
                seeking = false;
            }
        });

        body.addView(audioBar);
        markActive(audio.isPlaying());
        updateReaderAudioControls();
    }

    private TextView audioIcon(LinearLayout parent, String glyph, String label,
                               Runnable action) {
        TextView button = action(glyph, action);
        // The default typeface is used so the arrow and symbol glyphs draw from the system font.
        button.setTypeface(Typeface.DEFAULT);
        button.setTextSize(22);
        button.setPadding(0, 0, 0, 0);
        // Icon buttons have no text label, so the content description is what accessibility
        // services read.
        button.setContentDescription(label);
        parent.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    private void updateReaderAudioControls() {
        // Null until reader() has built the audio bar.
        if (readerAudioPanel == null) return;
        boolean playing = audio.isPlaying();
        boolean preparing = audio.isPreparing();
        // The bar shows while the user has expanded it or a player exists or is active, so
        // playback controls stay reachable once audio starts.
        readerAudioPanel.setVisibility(
                audioExpanded || playing || preparing || audio.hasPlayer()
                        ? View.VISIBLE : View.GONE);
        // Preparing shows a stop square whose meaning is cancelling the download, and playing
        // shows a pause glyph.
        readerPlayButton.setText(playing ? "Ⅱ" : preparing ? "■" : "▶");
        readerPlayButton.setContentDescription(
                playing ? "مکث" : preparing ? "لغو دریافت" : "پخش");
    }

    private String speedLabel() {
        // Whole speeds print without decimals: 1.0 gives "1×" and 1.5 gives "1.5×"; Locale.US
        // keeps the digits ASCII.
        return "سرعت " + String.format(Locale.US, "%s×",
                speed == Math.round(speed)
                        ? Integer.toString((int) speed)
                        : Float.toString(speed));
    }

    /*
     * Runs the Quran reader screen, which shows either a mushaf page view or scrolling verse cards,
     * and handles page turns, guided memorisation review and the mushaf image download. Navigation
     * methods change page and currentId, save, and then either rebuild the reader or update the mushaf
     * view in place through syncMushaf. Slow work runs on two single-thread executors: spread images
     * load on one, and the page download runs on the other. Their results come back through the
     * main-thread handler, and each result is checked against destroyed, tab, the current view and the
     * starting page before it touches state.
     */
    /**
     * Returns the mushaf view when one exists and the verse scroll otherwise. Both can be null, so
     * callers such as turnPage check the result.
     */
    private View readerSurface() {
        return mushafView == null ? readerScroll : mushafView;
    }

    /**
     * Rebuilds the verse-card list for pageVerses from scratch. verseCards is filled in the same
     * order as pageVerses, so card i always belongs to verse i, which markActive and
     * scrollToCurrent rely on.
     */
    private void renderVerses() {
        if (readerContent == null) return;
        readerContent.removeAllViews();
        verseCards.clear();

        TextView rubric = text("رسم عثمانی · راهنمای علائم تلاوت", 12, muted);
        pad(rubric, 4, 10);
        rubric.setOnClickListener(v -> quranSymbols());
        readerContent.addView(rubric);

        for (QuranData.Verse v : pageVerses) {
            LinearLayout card = box();
            LinearLayout head = row();
            weighted(head, bold("آیهٔ " + num(v.ayah) + "  ·  " + chapterName(v.surah), 11, muted));
            // The star is created with an empty action and given its real listener afterwards,
            // because that listener needs to refer to the star itself to update its glyph.
            TextView star = action(bookmarks.contains("" + v.id) ? "★" : "☆", () -> {});
            star.setOnClickListener(x -> {
                toggleBookmark(v.id);
                star.setText(bookmarks.contains("" + v.id) ? "★" : "☆");
                UiMotion.confirm(star);
                // Re-applies the active-card highlight, since the star tap can change state that
                // the cards show.
                markActive(audio.isPlaying());
            });
            star.setTextColor(gold);
            star.setContentDescription("نشانک آیهٔ " + v.key());
            head.addView(star, new LinearLayout.LayoutParams(dp(44), dp(42)));
            TextView actions = action("⋮", () -> verseMenu(v));
            actions.setTextSize(24);
            actions.setContentDescription("امکانات آیهٔ " + v.key());
            head.addView(actions, new LinearLayout.LayoutParams(dp(42), dp(42)));
            card.addView(head);

            // The lambda parameter shadows the studyNotes field, so the field is reached through
            // this.studyNotes.
            View arabic = new MadaniVerseView(this, madaniGlyphs, v, fontSize, ink,
                    dp(prefs.getInt("quranLineSpacing", 0)), studyNotes, studyNotes ->
                            this.studyNotes.show(this, studyNotes));
            pad(arabic, 0, 6);
            card.addView(arabic, new LinearLayout.LayoutParams(-1, -2));
            // A tap on the Arabic text starts the playback or download offer for this verse on the
            // current page, and a long press opens the verse menu instead.
            arabic.setOnClickListener(x -> offerPlaybackDownload(v, page, playbackMode(), false));
            arabic.setOnLongClickListener(x -> { verseMenu(v); return true; });
            // The red cue appears only when study notes are loaded and hold at least one entry for
            // this verse key.
            if (studyNotes != null && !studyNotes.forVerse(v.key()).isEmpty()) {
                TextView cue = text("رمزهای این آیه · لمس برای نمایش", 13, Color.rgb(195, 45, 45));
                pad(cue, 0, 8);
                cue.setOnClickListener(x -> studyNotes(v));
                card.addView(cue);
            }

            if (showTranslation) {
                bookDivider(card, dark);
                card.addView(text("ترجمهٔ " + QuranData.TRANSLATIONS[translation], 11, muted));
                TextView translation = text(v.translation(this.translation), translationSize, muted);
                translation.setLineSpacing(dp(6), 1.12f);
                pad(translation, 0, 12);
                card.addView(translation);
                translation.setOnLongClickListener(x -> { verseMenu(v); return true; });
            }
            // Personal notes live in preferences under "note_" plus the verse id. An empty default
            // means no note, and no note row is added.
            String note = prefs.getString("note_" + v.id, "");
            if (!note.isEmpty()) {
                TextView savedNote = text("✎  یادداشت شما", 11, gold);
                savedNote.setOnClickListener(x -> note(v)); card.addView(savedNote);
            }
            addBox(readerContent, card);
            verseCards.add(card);
        }
        // A closing action is appended after the last card and records the page as read.
        addBox(readerContent, action("✓  این صفحه را خواندم", () -> {
            markRead(); toast("مطالعهٔ امروز ثبت شد");
        }));
    }

    /** Updates the mushaf position and audio state without rebuilding the whole reader. */
    private void syncMushaf(boolean playing) {
        // In practice review, the highlighted verse must be one that practice allows and that lies
        // on this page. If it is not, currentId moves to the first eligible verse on the page, and
        // stays unchanged when the page has none.
        if (mushafView == null || data == null) return;
        MemoryPractice currentPractice = visualReview ? practice : null;
        mushafView.setPractice(currentPractice, (target, last) -> practiceTap(target, last));
        if (visualReview && practice != null) {
            QuranData.Verse current = data.verse(currentId);
            if (!practice.allows(current.surah)
                    || !mushafVerses.hasVerse(page, current.surah, current.ayah)) {
                ArrayList<QuranData.Verse> available = practiceEntries(page);
                if (!available.isEmpty()) {
                    current = available.get(0);
                    currentId = current.id;
                }
            }
            // The audio flag stays on while the player is preparing or still held, not only while
            // it is playing.
            mushafView.verseState(true, current.surah, current.ayah, playing || audio.isPreparing() || audio.hasPlayer());
            return;
        }
        ArrayList<QuranData.Verse> pageEntries = data.page(page);
        QuranData.Verse firstOnPage = pageEntries.get(0);
        if (revealPage != page) {
            revealPage = page;
            // Example: if the first verse on the page has id 300, revealedId becomes 299, so
            // nothing on the page counts as revealed yet.
            revealedId = firstOnPage.id - 1;
        }
        // In review, playback reveals up to the verse that is playing.
        if (visualReview && playing) revealedId = currentId;
        QuranData.Verse active = data.verse(visualReview ? Math.max(firstOnPage.id, revealedId) : currentId);
        // When nothing is revealed, the view gets the ayah just before the first one. Example: a
        // first ayah of 5 with revealedId 299 passes 4.
        int displayAyah = visualReview && revealedId < firstOnPage.id ? firstOnPage.ayah - 1 : active.ayah;
        mushafView.verseState(visualReview, active.surah, displayAyah, playing || audio.isPreparing() || audio.hasPlayer());
    }

    /** Reveals the next verse for guided review, never crossing the selected page. */
    private void revealNext() {
        // Practice review uses the practice object's own reveal state. Plain review advances
        // revealedId one verse at a time.
        if (visualReview && practice != null) {
            stop();
            // LISTEN moves to the next practice verse after currentId on this page and shows a
            // toast at the end of the page.
            if (practice.mode == MemoryPractice.LISTEN) {
                for (QuranData.Verse verse : practiceEntries(page)) {
                    if (verse.id > currentId) { startVerse(verse.id, false, true); return; }
                }
                toast("آیات این صفحه کامل شد");
                return;
            }
            ArrayList<QuranData.Verse> hidden = new ArrayList<>();
            for (QuranData.Verse verse : practiceEntries(page)) {
                // Collects verses not yet revealed. ALTERNATE also leaves out verses with odd
                // ayah numbers.
                if (!practice.revealed(verse.surah, verse.ayah)
                        && !(practice.mode == MemoryPractice.ALTERNATE && verse.ayah % 2 == 1)) hidden.add(verse);
            }
            if (hidden.isEmpty()) {
                toast("تمرین این صفحه کامل شد؛ صفحهٔ بعد را انتخاب کنید");
                return;
            }
            // REVERSE takes the last hidden verse, RANDOM a random one, and every other mode the
            // first. Example: with three hidden verses, REVERSE picks index 2.
            QuranData.Verse selected = hidden.get(practice.mode == MemoryPractice.REVERSE ? hidden.size() - 1
                    : practice.mode == MemoryPractice.RANDOM ? new Random().nextInt(hidden.size()) : 0);
            practice.reveal(selected.surah, selected.ayah);
            currentId = selected.id;
            save();
            syncMushaf(false);
            return;
        }
        stop();
        syncMushaf(false);
        ArrayList<QuranData.Verse> pageEntries = data.page(page);
        // Reveal stops at the page's last verse id and never moves into the next page.
        int lastId = pageEntries.get(pageEntries.size() - 1).id;
        if (revealedId < lastId) {
            revealedId++;
            currentId = revealedId;
            save();
            syncMushaf(false);
        } else {
            toast("آیات این صفحه کامل شد؛ صفحهٔ بعد را باز کنید.");
        }
    }

    /**
     * Does nothing unless the reader tab (0) is showing. The card background gets emphasis level 4
     * only for the current verse while audio plays.
     */
    private void markActive(boolean playing) {
        if (tab != READING) return;
        syncMushaf(playing);
        for (int i = 0; i < verseCards.size(); i++) {
            boolean active = pageVerses.get(i).id == currentId;
            verseCards.get(i).setBackground(BookDesign.panel(this, false, dark, playing && active ? 4 : 0));
        }
    }

    private void scrollToCurrent() {
        if (readerScroll == null) return;
        // The scroll is posted so that it runs after layout, when the card positions from getTop
        // are valid. The null check runs again because the reader may have been torn down by then.
        readerScroll.post(() -> {
            if (readerScroll == null) return;
            for (int i = 0; i < pageVerses.size() && i < verseCards.size(); i++) {
                if (pageVerses.get(i).id == currentId) readerScroll.smoothScrollTo(0, verseCards.get(i).getTop());
            }
        });
    }

    private void showVerse(int id) {
        // remember() is called only when arriving from another tab, before the reader tab is
        // forced.
        if (tab != READING) remember();
        stop();
        currentId = id;
        page = data.verse(id).page;
        tab = READING;
        save();
        build();
        scrollToCurrent();
    }

    private void turnPage(int delta) {
        if (mushafView != null) mushafView.openCover(false);
        // On a focused single page the target is simply page plus delta. Otherwise
        // MushafSpread.adjacent picks it.
        int target = mushafView == null || mushafView.isPageFocused()
                ? page + delta : MushafSpread.adjacent(page, delta);
        // In practice review the target must stay within the bounds practiceBound reports, and a
        // toast explains the refusal.
        if (visualReview && practice != null
                && (target < practiceBound(false) || target > practiceBound(true))) {
            toast("به مرز سورهٔ انتخاب\u200cشده رسیده\u200cاید");
            return;
        }
        // Pages run from 1 to 604. A turn already in progress, another tab or a missing surface
        // also cancels the request.
        if (turning || tab != READING || target < 1 || target > 604 || readerSurface() == null) return;
        stop();
        turning = true;
        // When the target shares a right-hand page with the current page, no new images are needed
        // and only the selection changes.
        if (mushafView != null && MushafSpread.right(target) == MushafSpread.right(page)) {
            if (pageFocused && animated) {
                MushafView view = mushafView;
                int origin = page;
                // If turnSelection does not start an animation, control falls through to the
                // immediate switch below. The callback ignores itself if the view or page changed
                // while it ran.
                if (view.turnSelection(target, delta, () -> {
                    if (destroyed || mushafView != view || page != origin) return;
                    page = target;
                    currentId = data.page(target).get(0).id;
                    pageVerses.clear();
                    pageVerses.addAll(data.page(page));
                    syncMushaf(false);
                    save();
                    turning = false;
                    updateMushafCaption();
                })) return;
            }
            page = target;
            currentId = data.page(page).get(0).id;
            pageVerses.clear();
            pageVerses.addAll(data.page(page));
            mushafView.selectPage(page);
            syncMushaf(false);
            save();
            turning = false;
            updateMushafCaption();
            return;
        }
        // Without animation, or in review without a mushaf view, the page changes by rebuilding
        // the reader.
        if (!animated || (visualReview && mushafView == null)) {
            page = target;
            currentId = data.page(page).get(0).id;
            save();
            build(); playPageSound(); return;
        }
        if (mushafView != null) {
            final MushafView view = mushafView;
            final int origin = page;
            view.loading();
            // The spread bitmaps are decoded off the main thread and then handed back through ui.
            work.execute(() -> {
                Bitmap[] images = loadMushafSpread(target);
                ui.post(() -> {
                    // A stale result is dropped and its bitmaps are recycled.
                    if (destroyed || tab != READING || mushafView != view || page != origin) {
                        releaseSpread(images); return;
                    }
                    if (images == null) {
                        view.failed(); turning = false; return;
                    }
                    // turnSpread reports whether the animation started. If it did not, the view
                    // shows failure and the turn guard is cleared.
                    boolean started = view.turnSpread(target, images[0], images[1], delta, () -> {
                        if (destroyed || tab != READING || mushafView != view || page != origin) return;
                        page = target;
                        currentId = data.page(page).get(0).id;
                        pageVerses.clear();
                        pageVerses.addAll(data.page(page));
                        updateMushafCaption(); save(); turning = false;
                    });
                    // The loaded bitmaps are recycled here whether or not the turn started.
                    releaseSpread(images);
                    if (started) playPageSound();
                    if (!started) { view.failed(); turning = false; }
                });
            });
            return;
        }
        // For the verse scroll, the old surface slides out by 22 dp per step, the reader is
        // rebuilt, and the new surface slides in from the opposite side.
        View surface = readerSurface();
        playPageSound();
        surface.animate().translationX(dp(delta * 22)).alpha(.25f).setDuration(150)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    if (destroyed || tab != READING || readerSurface() != surface) { turning = false; return; }
                    // turning is set again after build so that the incoming animation stays
                    // guarded. Its end action clears the flag only if that surface is still
                    // current.
                    page += delta; currentId = data.page(page).get(0).id; save(); build(); turning = true;
                    View next = readerSurface();
                    next.setTranslationX(dp(-delta * 22)); next.setAlpha(.25f);
                    next.animate().translationX(0).alpha(1).setDuration(240)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> { if (readerSurface() == next) turning = false; })
                            .start();
                }).start();
    }

    private void showMushafDownload() {
        LinearLayout waiting = column();
        pad(waiting, 18, 16);
        waiting.addView(mushafDownloadStatus = text("", 16, ink));
        // The retry button appears only after a failure, and a download starts automatically only
        // when none is running and none has failed.
        if (mushafDownloadFailed) {
            waiting.addView(action("تلاش دوباره", () -> { startMushafDownload(); build(); }));
        }
        waiting.addView(action("نمای متنی قرآن", () -> {
            verseMode = true;
            save();
            build();
        }));
        body.addView(waiting);
        if (!mushafDownloading && !mushafDownloadFailed) startMushafDownload();
        updateMushafDownloadStatus();
    }

    private void updateMushafDownloadStatus() {
        if (mushafDownloadStatus == null) return;
        mushafDownloadStatus.setText(mushafDownloadFailed
                ? "دانلود صفحات مصحف ناموفق بود. اتصال اینترنت و فضای ذخیره\u200cسازی را بررسی کنید."
                : "دانلود صفحات مصحف (حدود ۸۱ مگابایت) · " + num(mushafDownloadPercent) + "٪");
    }

    private void startMushafDownload() {
        // Calls made while a download is running are ignored. A new run resets failure and
        // progress first.
        if (mushafDownloading) return;
        mushafDownloading = true;
        mushafDownloadFailed = false;
        mushafDownloadPercent = 0;
        mushafDownloads.execute(() -> {
            try {
                // Progress callbacks arrive on the worker thread, so each one is posted to the
                // main thread before it touches views.
                mushafImages.download(percent -> ui.post(() -> {
                    if (destroyed) return;
                    mushafDownloadPercent = percent;
                    updateMushafDownloadStatus();
                }));
            } catch (Exception e) {
                Log.w("MushafImages", "Page download failed", e);
            }
            // Runs after every attempt, including one that threw. Failure is taken from whether
            // the images are ready, not from the exception, and the reader is rebuilt only if it
            // shows the mushaf.
            ui.post(() -> {
                if (destroyed) return;
                mushafDownloading = false;
                mushafDownloadFailed = !mushafImages.ready();
                if (tab == READING && !verseMode) build();
            });
        });
    }

    /**
     * Loads the spread that contains the given page, keyed by its right-hand page. Any exception
     * yields null, which turnPage treats as a failed load.
     */
    private Bitmap[] loadMushafSpread(int secondPage) {
        try {
            return mushafImages.spread(MushafSpread.right(secondPage));
        } catch (Exception error) {
            return null;
        }
    }

    private void releaseSpread(Bitmap[] images) {
        if (images == null) return;
        for (Bitmap image : images) {
            if (image != null && !image.isRecycled()) image.recycle();
        }
    }

    private void updateMushafCaption() {
        syncMushaf(audio.isPlaying());
        QuranData.Verse active = data.verse(currentId);
        subtitle.setText(chapterName(active.surah) + " · صفحهٔ " + num(page)
                + (page % 2 == 1 ? " راست" : " چپ"));
        if (pageLabel != null) pageLabel.setText("صفحهٔ " + num(page) + (verseMode ? " / ۶۰۴" : ""));
        if (previousPageButton != null) previousPageButton.setText(pageFocused ? "‹  صفحهٔ قبل" : "‹  ورق قبل");
        if (nextPageButton != null) nextPageButton.setText(pageFocused ? "صفحهٔ بعد  ›" : "ورق بعد  ›");
        // The button labels depend on whether a single page is focused. The display button offers
        // the lectern view when focused, and otherwise enters or leaves full-page mode.
        if (displayButton != null) displayButton.setText(pageFocused ? "نمای رحل" : fullPage ? "خروج از تمام\u200cصفحه" : "تمام\u200cصفحه");
    }

    /*
     * Builds this reading screen entirely in code, adding views to `body` and drawing them with the
     * colour fields and a helper for each widget. Each user action follows one pattern: change the
     * state fields (`tab`, `currentId`, `page`, `juzMode`, the practice settings), then call `build()`
     * to redraw, and usually `save()` first. The chapter index, the juz index, the chapter verse list,
     * the page picker and the practice setup all live here. Search fields use `watch`, which reruns a
     * filter on every keystroke and refills a list that an adapter wraps directly.
     */

    private void chooseMushafPage() {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint("\u0646\u0627\u0645 \u0633\u0648\u0631\u0647 \u06cc\u0627 \u0634\u0645\u0627\u0631\u0647\u0654 \u0635\u0641\u062d\u0647");
        UiStyle.input(field, dark);
        LinearLayout layout = column();
        layout.addView(field);
        ListView results = new ListView(this);
        layout.addView(results, new LinearLayout.LayoutParams(-1, dp(360)));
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
                        targets.add(data.page(number).get(0));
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
                () -> navigateTab(PRACTICE)));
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.setMargins(dp(18), 0, dp(18), dp(8));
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
                number.setBackground(shape(highlight, 12));
                item.addView(number, new LinearLayout.LayoutParams(dp(44), dp(44)));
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
        panel.addView(new UiStyle.Icon(this, "read", BookDesign.GOLD), new LinearLayout.LayoutParams(dp(52), dp(52)));
        gap(panel, 12);
        panel.addView(bookCentered("\u062a\u0645\u0631\u06cc\u0646 \u062d\u0641\u0638 \u0642\u0631\u0622\u0646", 25,
                BookDesign.CREAM, true));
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
        panel.addView(bookCentered(summary, 13, BookDesign.GOLD, false));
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
        if (mode == MemoryPractice.STARTS || mode == MemoryPractice.VERSE_EDGES
                || mode == MemoryPractice.PAGE_EDGES || mode == MemoryPractice.LISTEN) {
            guide.addView(action((mode == MemoryPractice.LISTEN
                    ? "\u062a\u0639\u062f\u0627\u062f \u062a\u06a9\u0631\u0627\u0631: "
                    : mode == MemoryPractice.PAGE_EDGES
                    ? "\u0631\u0627\u0647\u0646\u0645\u0627 \u062f\u0631 \u0627\u0628\u062a\u062f\u0627 \u0648 \u0627\u0646\u062a\u0647\u0627\u06cc \u0635\u0641\u062d\u0647: "
                    : "\u062a\u0639\u062f\u0627\u062f \u0648\u0627\u0698\u0647\u200c\u0647\u0627\u06cc \u0631\u0627\u0647\u0646\u0645\u0627: ")
                    + num(practiceHints), () -> {
                int current = practiceMode;
                numberDialog(current == MemoryPractice.LISTEN ? "\u062a\u0639\u062f\u0627\u062f \u062a\u06a9\u0631\u0627\u0631"
                        : current == MemoryPractice.PAGE_EDGES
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
        returnToReview = tab == PRACTICE;
        verseMode = false;
        pageFocused = true;
        stop();
        currentId = id;
        // The page is derived from the verse, so `page` and `currentId` stay consistent.
        page = data.verse(id).page;
        tab = READING;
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
        // Defaults the return tab to CHAPTERS.
        chapterVerses(chapter, CHAPTERS);
    }

    private void chapterVerses(int chapter, int origin) {
        // `remember()` runs before `tab` and the chapter change, so it sees the previous screen.
        remember();
        chapterReturnTab = origin;
        verseChapterList = chapter;
        tab = CHAPTERS;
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
        view.setDividerHeight(dp(8));
        view.setBackgroundColor(bg);
        // Turning clipping off lets rows scroll through the padding instead of being cut at its
        // edge.
        view.setClipToPadding(false);
        view.setPadding(dp(16), dp(8), dp(16), dp(12));
        parent.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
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
        input.setTextSize(16);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setHint(hint);
        pad(input, 16, 8);
        input.setBackground(bordered(card, line, 14));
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

    /*
     * Builds two screens of the reader activity and some shared helpers. The search screen filters
     * chapters on the UI thread and searches verses on one background thread. The library screen shows
     * a book feature, a visual guide, an optional purchase action and a contact box. Every screen adds
     * its views into the shared body container and sets subtitle. The search fields keep the query,
     * scope and mode, so a rebuilt search screen comes back as the user left it. Reading history goes
     * straight to prefs, while the bookmark set is written by save().
     */

  private interface NumberAction {
    void set(int value);
  }

  private void search() {
    subtitle.setText("جستجو در قرآن");
    LinearLayout wrap = column();
    pad(wrap, 18, 10);
    final EditText q = input("متن قرآن، ترجمه یا نشانی مانند ۲:۲۵۵ یا بقره ۲۵۵");
    wrap.addView(q);
    gap(wrap, 8);
    wrap.addView(text("جستجو در آیات قرآن و شش ترجمهٔ فارسی انجام می‌شود؛ متن کتاب در این بخش جستجو نمی‌شود.",
      13, muted));
    gap(wrap, 8);
    LinearLayout options = row();
    options.setTag("tutorial-search-filters");
    final Spinner scope = new Spinner(this), mode = new Spinner(this);
    String[] scopes = {"متن قرآن و ترجمه‌ها", "فقط متن عربی قرآن",
        "فقط ترجمه‌های قرآن"};
    String[] modes = {"همهٔ واژه‌ها", "عبارت دقیق", "حداقل یک واژه"};
    scope.setAdapter(searchOptions(scopes));
    mode.setAdapter(searchOptions(modes));
    scope.setContentDescription("محدودهٔ جستجو در قرآن");
    mode.setContentDescription("روش جستجو");
    scope.setSelection(searchScope);
    mode.setSelection(searchMode);
    weighted(options, scope);
    weighted(options, mode);
    wrap.addView(options);
    wrap.addView(text("اعراب و تفاوت ی/ي و ک/ك نادیده گرفته می‌شود. چند واژه را با فاصله بنویسید؛ برای بازهٔ آیات: ۲:۲۵۵-۲۵۷",
      12, muted));
    gap(wrap, 6);
    TextView header = text("فهرست سوره‌ها", 12, muted);
    wrap.addView(header);
    body.addView(wrap);
    final ListView list = list(body);
    // Starts as a copy of every chapter. The adapter lists chapters first and verses after them,
    // so every index test compares against chapters.size().
    final ArrayList<QuranData.Chapter> chapters = new ArrayList<>(data.chapters);
    final ArrayList<QuranData.Verse> verses = new ArrayList<>();
    final BaseAdapter adapter = new BaseAdapter() {
      public int getCount() {
        return chapters.size() + verses.size();
      }

      public Object getItem(int i) {
        return i < chapters.size() ? chapters.get(i) : verses.get(i - chapters.size());
      }

      public long getItemId(int i) {
        // Chapter ids are negated so they can't clash with verse ids; chapter 2 gives -2, while
        // verse id 2 gives 2.
        return i < chapters.size() ? -chapters.get(i).id : verses.get(i - chapters.size()).id;
      }

      public int getViewTypeCount() {
        return 2;
      }

      public int getItemViewType(int i) {
        return i < chapters.size() ? 0 : 1;
      }

      public View getView(int i, View old, ViewGroup parent) {
        // Verse rows are drawn by a new VerseAdapter on each call, given the index shifted past
        // the chapter rows and the current query.
        if (i >= chapters.size())
          return new VerseAdapter(verses, false, searchQuery).getView(i
              - chapters.size(), old, parent);
        QuranData.Chapter c = chapters.get(i);
        LinearLayout v = column();
        v.setBackground(BookDesign.panel(MainActivity.this, false, dark, 4));
        pad(v, 24, 22);
        v.addView(bold(num(c.id) + " · " + c.name, 17, ink));
        v.addView(text(num(c.count) + " آیه · صفحهٔ " + num(c.page)
                + " · برای نمایش آیات لمس کنید", 12, muted));
        return v;
      }
    };
    list.setAdapter(adapter);
    final Runnable run = new SearchRunnable(this, q, scope, mode, chapters, verses, adapter, header,
        list);
    // The saved query is put back before watch is called with run, and run is then called once
    // directly at the end of setup.
    q.setText(searchQuery);
    watch(q, run);
    AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
        run.run();
      }

      public void onNothingSelected(AdapterView<?> a) {}
    };
    // Both spinners share one listener. Any extra passes it triggers are made harmless by the
    // generation check.
    scope.setOnItemSelectedListener(changed);
    mode.setOnItemSelectedListener(changed);
    run.run();
    // Hides the keyboard first. A chapter row opens its verses through chapterVerses with
    // SEARCH; a verse row opens showVerse.
    list.setOnItemClickListener((a, v, i, id) -> {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
      .hideSoftInputFromWindow(q.getWindowToken(), 0);
      if (i < chapters.size()) chapterVerses(chapters.get(i).id, SEARCH);
      else showVerse(verses.get(i - chapters.size()).id);
    });
    list.setOnItemLongClickListener((a, v, i, id) -> {
      // Long presses on chapter rows are not consumed; on verse rows they open verseMenu.
      if (i < chapters.size()) return false;
      verseMenu(verses.get(i - chapters.size()));
      return true;
    });
  }

  /**
   * One pass of the search screen, run by SearchRunnable on every change of the query or the
   * spinners: filters the chapters at once and schedules the verse search.
   */
  void searchBody(EditText q, Spinner scope, Spinner mode, ArrayList<QuranData.Chapter> chapters,
      ArrayList<QuranData.Verse> verses, BaseAdapter adapter, TextView header, ListView list) {
    String query = q.getText().toString().trim();
    searchQuery = query;
    searchScope = scope.getSelectedItemPosition();
    int modeValue = searchMode = mode.getSelectedItemPosition();
    int scopeValue = searchScope;
    final int generation = ++searchGeneration;
    // With an empty query, all chapters are kept. Otherwise a chapter is kept only if the key is
    // non-empty and either its normalized name contains the key or its id as text equals the
    // key. For example, a key of "2" keeps chapter 2.
    String key = QuranData.chapterKey(query);
    chapters.clear();
    verses.clear();
    for (QuranData.Chapter chapter : data.chapters) {
      if (!query.isEmpty()
          && (key.isEmpty() || (!QuranData.chapterKey(chapter.name)
                  .contains(key) && !Integer.toString(chapter.id)
                  .equals(key))))
        continue;
      chapters.add(chapter);
    }
    adapter.notifyDataSetChanged();
    header.setText(query.isEmpty() ? "۱۱۴ سوره · برای نمایش آیات لمس کنید"
            : "در حال جست‌وجو…");
    // An empty query leaves the verse list cleared and starts no background work.
    if (query.isEmpty()) return;
    // verse search is debounced and runs off the UI thread
    ui.postDelayed(() -> {
      // Each new pass raises the generation, so only the last input within 220 ms reaches the
      // worker thread.
      if (generation != searchGeneration || destroyed) return;
      work.execute(() -> {
        // Scope and mode were copied into locals, so the search uses the values that were
        // selected when it was scheduled.
        ArrayList<QuranData.Verse> found = data.search(query, scopeValue,
            modeValue);
        ui.post(() -> {
          // Checked again on the UI thread, because the screen may have been destroyed, the tab
          // changed, or a newer search started while this one ran.
          if (destroyed || generation != searchGeneration || tab != SEARCH)
            return;
          verses.clear();
          verses.addAll(found);
          adapter.notifyDataSetChanged();
          Bundle pending = pendingSearchViews;
          if (pending != null) {
            pendingSearchViews = null;
            // Posted to the list so the positions are restored after it has laid out the new
            // rows.
            list.post(() -> ScreenViews.restorePositions(body, pending));
          }
          header.setText(chapters.isEmpty() && verses.isEmpty()
                  ? "آیه‌ای پیدا نشد؛ روش «حداقل یک واژه» یا عبارت کوتاه‌تری را امتحان کنید"
                  : num(chapters.size()) + " سوره · " + num(verses.size())
                      + " آیه");
        });
      });
    }, 220);
  }

  /**
   * Gives both the closed spinner and its dropdown rows the theme's ink and card colours, right
   * alignment and a 48dp minimum height.
   */
  private ArrayAdapter<String> searchOptions(String[] labels) {
    return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
      labels) {
      private View style(View v) {
        TextView t = (TextView) v;
        t.setTextColor(ink);
        t.setBackgroundColor(card);
        t.setTextSize(14f);
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(48));
        return v;
      }

      public View getView(int pos, View old, ViewGroup parent) {
        return style(super.getView(pos, old, parent));
      }

      public View getDropDownView(int pos, View old, ViewGroup parent) {
        return style(super.getDropDownView(pos, old, parent));
      }
    };
  }

  private void library() {
    subtitle.setText("کتابخانه");
    LinearLayout brand = row();
    brand.setGravity(Gravity.CENTER);
    brand.setPadding(dp(12), dp(4), dp(12), dp(4));
    brand.setMinimumHeight(dp(48));
    brand.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2521B8CF),
        new ColorDrawable(dark ? 0xFF172C2B : 0xFFEDF5F2), null));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.hyperweb_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(40)));
    TextView credit = text("طراحی شده توسط استودیو نمونه", 12, muted);
    credit.setPaddingRelative(dp(8), 0, 0, 0);
    brand.addView(credit);
    brand.setContentDescription("طراحی شده توسط استودیو نمونه؛ باز کردن سایت");
    brand.setFocusable(true);
    brand.setOnClickListener(v -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/")));
      } catch (ActivityNotFoundException e) {
        toast("برنامه‌ای برای باز کردن سایت پیدا نشد.");
      }
    });
    LinearLayout parent = body;
    // a weighted column above the credit row hosts the scrolling content
    parent.addView(body = column(), new LinearLayout.LayoutParams(-1, 0, 1));
    parent.addView(brand, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout root = scrollingBody();
    // body is set back to the outer container; otherwise later screens would add into the inner
    // column.
    body = parent;
    HomeDesign design = new HomeDesign(this, dark);
    // The unlocked state sets the feature's label and decides whether the purchase action is shown
    // at all.
    boolean permanent = BookBilling.unlocked(this);
    root.addView(design.bookFeature("راهنمای حفظ آیات مشابه",
        permanent ? "مطالعهٔ نسخهٔ کامل" : "مطالعهٔ رایگان", () -> startActivity(
            new Intent(this, StudyBookActivity.class)
                .putExtra("complete", true)
                .putExtra("page", 0))));
    gap(root, 12);
    root.addView(design.quickAction("intro", "راهنمای تصویری برنامه", null,
        this::showVisualGuide));
    gap(root, 12);
    if (!permanent) {
      root.addView(design.quickAction("book", "خرید نسخهٔ کامل از بازار",
          "خرید دائمی · مبلغ نهایی در بازار", () -> BookPurchaseActivity
              .open(this, false)));
      gap(root, 12);
    }
    addBox(root, libraryContact(design));
    if (animated) UiMotion.cards(root);
  }

  private LinearLayout libraryContact(HomeDesign design) {
    LinearLayout box = box();
    box.addView(design.sectionHeader("ارتباط با ما", null));
    gap(box, 8);
    box.addView(
        bold("در صورت هرگونه سوال یا پیشنهاد،در پیام رسان ایتا در خدمت شما عزیزان هستیم.",
            15, ink));
    gap(box, 12);
    // Opens the channel link; when no app can handle the link, it shows a toast instead.
    TextView eitaa = action("@" + "sample_channel", () -> {
      String id = "sample_channel";
      String base = "https://eitaa.com/";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + id));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        toast("برنامه‌ای برای باز کردن لینک ایتا پیدا نشد.");
      }
    });
    // Forced left-to-right so the @ handle reads correctly inside the right-to-left layout.
    eitaa.setTextDirection(View.TEXT_DIRECTION_LTR);
    eitaa.setBackground(BookDesign.button(this, false, false));
    eitaa.setTextColor(0xFF124C3F);
    eitaa.setCompoundDrawablesRelativeWithIntrinsicBounds(
        R.drawable.eitaa_logo, 0, 0, 0);
    eitaa.setCompoundDrawablePadding(dp(8));
    box.addView(eitaa, new LinearLayout.LayoutParams(-1, -2));
    return box;
  }

  private String today() {
    // Locale.US keeps the day keys in Latin digits whatever the device language, so the same day
    // always maps to the same read_ key.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  private void markRead() {
    String day = "read_" + today();
    // The stored sets are copied before they are changed, because SharedPreferences sets must not
    // be modified in place. Because these are sets, reading the same page twice in a day leaves
    // one entry.
    HashSet<String> one = new HashSet<>(prefs.getStringSet(day, new HashSet<>()));
    HashSet<String> all = new HashSet<>(prefs.getStringSet("read_all", new HashSet<>()));
    one.add("" + page);
    all.add("" + page);
    prefs.edit().putStringSet(day, one).putStringSet("read_all", all).apply();
  }

  private void toggleBookmark(int id) {
    String key = "" + id;
    String message = null;
    // remove returns true only if the id was already bookmarked, so one call toggles the state;
    // save() then stores the change.
    if (bookmarks.remove(key)) message = "نشانک برداشته شد";
    else {
      bookmarks.add(key);
      message = "آیه به نشانک‌ها اضافه شد";
    }
    toast(message);
    save();
  }

  private void numberDialog(String title, final int min, final int max,
    final int value, final NumberAction action) {
    final EditText in = input(min + " تا " + max);
    in.setInputType(InputType.TYPE_CLASS_NUMBER);
    in.setText("" + value);
    in.selectAll();
    // The buttons are created without listeners; the positive one is wired up once the dialog is
    // shown.
    final AlertDialog dialog = track(alert().setTitle(title).setView(in)
        .setPositiveButton("تأیید", null).setNegativeButton("انصراف", null)
        .create());
    // the positive button is rewired so invalid input keeps the dialog open
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          try {
            // The text is normalized through QuranData.digits before parsing. An out-of-range
            // number throws the same exception as text that isn't a number, so both show one error
            // and keep the dialog open; with a range of 1 to 10, entering 12 just marks the field.
            String digits = QuranData.digits(in.getText().toString()
                    .trim());
            int number = Integer.parseInt(digits);
            if (number < min || number > max) throw new NumberFormatException();
            // The dialog is dismissed before the action runs, and only after the value has passed
            // both checks.
            dialog.dismiss();
            action.set(number);
          } catch (Exception e) {
            in.setError(
                "عدد بین " + num(min) + " و " + num(max) + " وارد کنید");
          }
        }));
    dialog.show();
  }

    /*
     * Drives the Quran reader's main screen: jumping between pages, editing per-verse notes, a
     * per-verse action sheet for playback, audio download, copy and share, and a reusable bottom-sheet
     * builder with collapsible groups. The handlers all share the activity's reading state (page,
     * currentId, tab, playback mode, repeat and range). Most of them change that state, then call
     * save() and then build(). Notes live in SharedPreferences under "note_" plus the verse id. Open
     * dialogs are registered through track() into the dialogs list.
     */

    /**
     * Receives the zero-based position of the tapped option in the array given to sheet().
     */
    private interface Choice{void selected(int index);}
    private interface SheetContent{void add(LinearLayout root,Dialog sheet);}


    /**
     * Accepts only pages from practiceBound(false) to practiceBound(true) inclusive. It stops
     * playback before moving. currentId becomes the first practice entry on the page; if the page
     * has none, the old id stays.
     */
    private void jumpPractice(int selectedPage){
        if(selectedPage<practiceBound(false)||selectedPage>practiceBound(true)){toast("صفحه خارج از سورهٔ تمرین است"); return;}
        stop(); page=selectedPage; ArrayList<QuranData.Verse> items=practiceEntries(selectedPage); if(!items.isEmpty())currentId=items.get(0).id; save(); build();
    }

    private void jump(){
        if(visualReview&&practice!=null){numberDialog("صفحهٔ تمرین",practiceBound(false),practiceBound(true),page,this::jumpPractice);return;}
        // Outside visual review, any page from 1 to 604 is allowed, and the reader opens at the
        // page's first verse; for example, choosing 2 shows data.page(2).get(0).id.
        numberDialog("رفتن به صفحه",1,604,page,number->showVerse(data.page(number).get(0).id));
    }

    private void note(QuranData.Verse verse){
        // An unsaved draft is used only when it belongs to this same verse and is non-null;
        // otherwise the stored note is loaded, or empty if there is none. draftText is then reset
        // so the draft is used only once.
        EditText in=input("یادداشت شخصی شما…"); in.setSingleLine(false); in.setMinLines(4); String saved = draftVerse == verse.id && draftText != null ? draftText : prefs.getString("note_"+verse.id,""); in.setText(saved); draftVerse=verse.id; draftText=null; draftEditor=in;
        // Saving stores the trimmed text, so a blank entry is written as an empty string rather
        // than removed; only the neutral button removes the key. Both buttons rebuild the screen
        // so note markers refresh.
        Dialog sheet=track(alert().setTitle("یادداشت آیهٔ "+verse.key()).setView(in).setPositiveButton("ذخیره",(d,w)->{prefs.edit().putString("note_"+verse.id,in.getText().toString().trim()).apply();build();}).setNeutralButton("حذف",(d,w)->{prefs.edit().remove("note_"+verse.id).apply();build();}).setNegativeButton("انصراف",null).show());
        // Clearing the draft here, on every dismiss, keeps a later note dialog for another verse
        // from picking up this text.
        sheet.setOnDismissListener(x->{dialogs.remove(sheet); draftVerse=0; draftEditor=null; draftText=null;});
    }

    private void verseMenu(QuranData.Verse v) { verseMenu(v, false); }
    /**
     * playbackSurface is passed on unchanged to setPlaybackMode when the user picks a mode.
     */
    private void verseMenu(QuranData.Verse v, boolean playbackSurface) {
        showSheet("آیهٔ " + num(v.ayah) + " · " + chapterName(v.surah), (root, sheet) -> {
            LinearLayout playback = sheetGroup(root, "حالت پخش");
            for (PlaybackMode playbackMode : PlaybackMode.OPTIONS) {
                TextView option = sheetAction(playback, playbackMode.label, () -> {
                    sheet.dismiss();
                    setPlaybackMode(playbackMode.ordinal(), playbackSurface);
                });
                // The active mode is marked both as selected and in the accent colour, so it
                // stands out in the list.
                option.setSelected(playbackMode == playbackMode());
                if (playbackMode == playbackMode()) option.setTextColor(accent);
            }
            // Shows the verse before offering playback, so the reader is positioned on it.
            sheetAction(playback,"پخش این آیه",()->{sheet.dismiss();showVerse(v.id);offerPlaybackDownload(v,v.page, playbackMode(), true);});
            // Continuous play first stops audio and resets repeat to 1 and the range to 0..0, then
            // saves. Only after that does it offer playback, with the last argument false instead
            // of true.
            sheetAction(playback,"پخش پیوسته از این آیه",()->{sheet.dismiss();stop();repeat=1;rangeEnd=0;rangeStart=0;save();offerPlaybackDownload(v,v.page, playbackMode(), false);});
            // tab 4: playback settings
            sheetAction(playback,"تنظیمات پخش صوت",()->{sheet.dismiss();navigateTab(4);});
            LinearLayout audioDownload=sheetGroup(root,"دانلود صوت");
            // The three download actions differ only in scope: one verse, every verse on the
            // verse's page, or the whole chapter.
            sheetAction(audioDownload,"دانلود صوت این آیه",()->{sheet.dismiss();downloadSelectedAudio(Collections.singletonList(v));});
            sheetAction(audioDownload,"دانلود صوت همهٔ آیات این صفحه",()->{sheet.dismiss();downloadSelectedAudio(data.page(v.page));});
            sheetAction(audioDownload,"دانلود کامل صوت این سوره",()->{sheet.dismiss();downloadSelectedAudio(data.chapter(v.surah));});
            LinearLayout text=sheetGroup(root,"متن آیه");
            sheetAction(text,"کپی آیه و ترجمه",()->{sheet.dismiss();((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("آیه",verseShareText(v)));toast("آیه و ترجمه کپی شد");});
            sheetAction(text,"یادداشت شخصی",()->{sheet.dismiss();note(v);});
            sheetAction(text,"اشتراک‌گذاری آیه",()->{sheet.dismiss();startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,verseShareText(v)),"اشتراک‌گذاری آیه"));});
            // Added to root rather than to a group, so this action is never hidden by a collapsed
            // section.
            sheetAction(root,"آیات و ترجمه",()->{sheet.dismiss();showVerseTranslation(v);});
        });
    }

    private String verseShareText(QuranData.Verse v) {
        // translation must be a valid index into QuranData.TRANSLATIONS, because it picks both the
        // verse's translation text and the label appended at the end.
        return v.arabic + "\n\n" + v.translation(translation) + "\n" + chapterName(v.surah) + "، آیهٔ " + num(v.ayah) + " · " + QuranData.TRANSLATIONS[translation];
    }

    private void showVerseTranslation(QuranData.Verse verse) {
        // tab 0: home
        if (tab != READING) remember();
        // scrollToCurrent runs after build so that it acts on the freshly built verse-mode layout.
        currentId = verse.id; page = verse.page; verseMode = true; showTranslation = true; save(); build(); scrollToCurrent();
    }

    private void playMushafVerse(QuranData.Verse verse, int requestedPage) {
        // Tapping the verse already loaded in the same mode never restarts it: it does nothing
        // while audio is playing or preparing, and resumes a paused player. Any other case falls
        // through to a fresh start.
        if (currentId == verse.id && activePlaybackMode == playbackMode()) {
            if (audio.isPlaying() || audio.isPreparing()) return;
            if (audio.hasPlayer()) { audio.resume(); return; }
        }
        // When the requested page is in the spread already on screen, the page is switched in
        // place and renderedScreen and pageVerses are synced to it. A page in another spread skips
        // this block.
        if (mushafView != null && MushafSpread.right(page) == MushafSpread.right(requestedPage)) {
            if (page != requestedPage) mushafView.selectPage(requestedPage);
            page = requestedPage;
            renderedScreen = screenKey();
            pageVerses.clear();
            pageVerses.addAll(data.page(page));
        }
        offerPlaybackDownload(verse, requestedPage, playbackMode(), true);
        updateMushafCaption();
    }

    /**
     * The label index maps to the parallel float array, for example index 2 gives 1.25f, so both
     * arrays must keep the same length and order.
     */
    private void chooseSpeed(){sheet("سرعت پخش",new String[]{"۰٫۷۵×","۱×","۱٫۲۵×","۱٫۵×","۱٫۷۵×","۲×"},i->{speed=new float[]{.75f,1f,1.25f,1.5f,1.75f,2f}[i];audio.speed(speed);if(readerSpeedButton!=null)readerSpeedButton.setContentDescription(speedLabel());save();});}

    private void sheet(String title,String[] options,Choice choice){
        // The copy in selected lets each lambda capture its own index. The sheet is dismissed
        // before the callback runs.
        showSheet(title,(root,sheet)->{for(int index=0;index<options.length;index++){int selected=index;sheetAction(root,options[index],()->{sheet.dismiss();choice.selected(selected);});}});
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; each row gets a 6dp gap below it.
     */
    private TextView sheetAction(LinearLayout root,String label,Runnable action){TextView row=action(label,action);row.setTextSize(15);row.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(-1,-2);rowParams.bottomMargin=dp(6);root.addView(row,rowParams);return row;}

    /**
     * Builds a collapsible section: a header row with an overlaid arrow, followed by a body that
     * starts hidden. The caller fills the returned body.
     */
    private LinearLayout sheetGroup(LinearLayout root, String title) {
        final LinearLayout body = column();
        body.setPaddingRelative(dp(14), 0, 0, dp(4));
        body.setVisibility(View.GONE);
        TextView indicator = bookCentered("▾", 18, accent, true);
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout header = column();
        TextView toggle = sheetAction(header, title, () -> {
            boolean expand = body.getVisibility() != View.VISIBLE;
            body.setVisibility(expand ? View.VISIBLE : View.GONE);
            indicator.setText(expand ? "▴" : "▾");
            // header holds only the toggle row, so child 0 is that row; its accessibility label is
            // updated to match the new open or closed state.
            header.getChildAt(0).setContentDescription(title + (expand ? "، باز" : "، بسته"));
        });
        toggle.setPaddingRelative(dp(10), dp(8), dp(42), dp(8));
        toggle.setContentDescription(title + "، بسته");
        frame.addView(header, new FrameLayout.LayoutParams(-1, -2));
        // The arrow sits in the frame's top-left 42dp by 48dp cell, over the toggle row's 42dp end
        // padding.
        frame.addView(indicator, new FrameLayout.LayoutParams(dp(42), dp(48), Gravity.LEFT | Gravity.TOP));
        root.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));
        return body;
    }

    private void showSheet(String title,SheetContent content){
        Dialog sheet=track(new Dialog(this,dark?android.R.style.Theme_Material_Dialog_NoActionBar:android.R.style.Theme_Material_Light_Dialog_NoActionBar));
        LinearLayout root=column(); root.setBackground(BookDesign.panel(this,false,dark,panelVariant())); pad(root,24,22);
        TextView handle=text("━━━━",18,muted); handle.setGravity(Gravity.CENTER); root.addView(handle);
        TextView heading=bold(title,20,ink); pad(heading,8,12); root.addView(heading);
        // Content is added before root is wrapped in the scroll view, so the height cap applies to
        // everything the caller adds.
        content.add(root,sheet);
        // Caps the sheet height so it never covers the whole screen
        ScrollView bottomSheetScroll=new ScrollView(this){@Override protected void onMeasure(int widthSpec,int heightSpec){int maxHeight=getResources().getDisplayMetrics().heightPixels-dp(60); heightSpec=View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(heightSpec)==View.MeasureSpec.UNSPECIFIED?maxHeight:Math.min(maxHeight,View.MeasureSpec.getSize(heightSpec)),View.MeasureSpec.AT_MOST); super.onMeasure(widthSpec,heightSpec);}};
        bottomSheetScroll.addView(root); sheet.setContentView(bottomSheetScroll);
        Window window=sheet.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params=window.getAttributes(); params.dimAmount=.45f; params.gravity=Gravity.BOTTOM; params.windowAnimations=0; window.setAttributes(params);
        // The sheet fills the screen width up to a 620dp cap.
        int width=Math.min(getResources().getDisplayMetrics().widthPixels,dp(620));
        // The window size is set after show(), once the dialog's window is in place.
        sheet.show(); window.setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
        // Only when motion is enabled, the content starts 20dp lower and slides up over 140ms.
        if(UiMotion.enabled(this)){bottomSheetScroll.setTranslationY(dp(20));bottomSheetScroll.animate().translationY(0).setDuration(140).setInterpolator(new DecelerateInterpolator()).start();}
    }

    /**
     * The page extra is sent whenever target is positive or a note is requested, so a note request
     * with target 0 still sends page 0.
     */
    private void openStudy(int target,boolean note){Intent i=new Intent(this,StudyBookActivity.class).putExtra("note",note).putExtra("complete",true);if(target>0||note)i.putExtra("page",target);startActivity(i);}

    /**
     * Looks up note pages by the verse key; an empty result only shows a toast.
     */
    private void studyNotes(QuranData.Verse verse){ArrayList<Integer> pages=studyNotes.forVerse(verse.key());if(pages.isEmpty())toast("متن نکتهٔ این آیه در نمونهٔ ۲۲ صفحه‌ای موجود نیست؛ فهرست چاپی کامل در بخش کتاب آموزشی است.");else studyNotes.show(this,pages);}

    /**
     * Index 0 opens the page jump, 1 opens downloads, and any other index opens about.
     */
    private void menu(){sheet("رمز آیه",new String[]{"رفتن به صفحه","دانلود و مدیریت صوت","منابع و دربارهٔ برنامه"},i->{if(i==0)jump();else if(i==1)downloads();else about();});}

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
    private interface Toggle { void change(boolean value); }

    /**
     * The library's visual guide: one card per section of the app, each showing the two steps
     * that reach it and an action that opens it.
     */
    private void showVisualGuide() {
        LinearLayout content = column(); pad(content, 16, 12);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog guide = alert().setTitle("راهنمای تصویری برنامه")
                .setView(scroll).setPositiveButton("بستن", null).create();
        addGuideCard(content, "خواندن قرآن", "read", "قرآن", "index", "آیات و ترجمه",
                "مصحف را ورق بزنید یا از منوی ⋮ نمای آیات و ترجمه را باز کنید؛ با لمس هر آیه تلاوت آن پخش می‌شود.",
                "باز کردن قرآن", guide, () -> navigateTab(READING));
        addGuideCard(content, "جستجو در قرآن", "search", "جستجو", "read", "آیه",
                "بخشی از متن، ترجمه یا نشانی آیه مانند ۲:۲۵۵ را بنویسید و نتیجه را لمس کنید.",
                "رفتن به جستجو", guide, () -> navigateTab(SEARCH));
        addGuideCard(content, "کتاب رمز آیه", "book", "فهرست کتاب", "key", "رمز",
                "سوره یا آیه را در فهرست کتاب پیدا کنید و شمارهٔ رمز را لمس کنید تا توضیح آن باز شود.",
                "فهرست کتاب", guide, () -> startActivity(new Intent(this, BookIndexActivity.class)));
        addGuideCard(content, "تمرین حفظ", "practice", "روش تمرین", "read", "مصحف",
                "روش و صفحه یا سوره را انتخاب کنید و تمرین را روی مصحف شروع کنید.",
                "تمرین حفظ", guide, () -> navigateTab(PRACTICE));
        addGuideCard(content, "تلاوت و صوت", "settings", "تنظیمات", "audio", "پخش",
                "قاری، حالت پخش، تکرار، سرعت و دانلود صوت را از تنظیمات پخش انتخاب کنید.",
                "تنظیمات پخش", guide, this::audioOptions);
        track(guide).show();
    }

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

    /**
     * Settings (tab 4): display, reading the book, and playback. Each control saves at once, so
     * the screens that read a value show it the next time they are built; night mode rebuilds
     * this screen in the new colours.
     */
    private void settings() {
        subtitle.setText("تنظیمات");
        LinearLayout content = scrollingBody();
        LinearLayout display = box();
        sectionTitle(display, "نمایش", "read");
        switchRow(display, "حالت شب", dark, value -> { dark = value; save(); build(); });
        display.addView(action("ترجمه: " + QuranData.TRANSLATIONS[translation], this::chooseTranslation));
        slider(display, "اندازهٔ متن قرآن", fontSize, 20, 52, value -> { fontSize = value; save(); });
        slider(display, "اندازهٔ ترجمه", translationSize, 14, 36, value -> { translationSize = value; save(); });
        slider(display, "فاصلهٔ سطرهای قرآن", prefs.getInt("quranLineSpacing", 0), 0, 16,
                value -> prefs.edit().putInt("quranLineSpacing", value).apply());
        switchRow(display, "نمایش ترجمه", showTranslation, value -> { showTranslation = value; save(); });
        switchRow(display, "جلوه‌های حرکتی", animated, value -> { animated = value; save(); });
        switchRow(display, "صدای ورق زدن", prefs.getBoolean("pageSound", true),
                value -> prefs.edit().putBoolean("pageSound", value).apply());
        addBox(content, display);
        LinearLayout book = box();
        sectionTitle(book, "خواندن کتاب", "book");
        slider(book, "اندازهٔ متن کتاب", prefs.getInt("bookTextSize", 23), 18, 36,
                value -> prefs.edit().putInt("bookTextSize", value).apply());
        slider(book, "فاصلهٔ سطرهای کتاب", prefs.getInt("bookLineSpacing", 200), 160, 240,
                value -> prefs.edit().putInt("bookLineSpacing", value).apply());
        addBox(content, book);
        LinearLayout playback = box();
        sectionTitle(playback, "تلاوت و صوت", "audio");
        playback.addView(action("تنظیم پخش، تکرار و سرعت", this::audioOptions));
        addBox(content, playback);
    }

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
                AudioController.EDITIONS[reciter], AudioController.PERSIAN);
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
                + num(pageNumber) + " \u00b7 " + num(pageVerses.size()) + " \u0622\u06cc\u0647",
                // The page and surah options run the shared runnable, so they keep the caller's
                // onlyOne value.
                new OfferDownloadRunnable(this, dialog, verse, pageVerses, editions, run)));
        gap(panel, 8);
        panel.addView(design.quickAction("index", "\u062f\u0627\u0646\u0644\u0648\u062f \u0627\u06cc\u0646 \u0633\u0648\u0631\u0647 \u0648 \u067e\u062e\u0634",
                chapterName(verse.surah) + " \u00b7 " + num(surahVerses.size()) + " \u0622\u06cc\u0647",
                new OfferDownloadRunnable(this, dialog, verse, surahVerses, editions, run)));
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
     * The page and chapter choices of the download offer, run through OfferDownloadRunnable: the
     * offer closes and the verses download, and play runs once the chosen verse has arrived.
     */
    void offerPlaybackDownloadBody(Dialog dialog, QuranData.Verse verse, ArrayList<QuranData.Verse> verses,
                                   List<String> editions, Runnable play) {
        dialog.dismiss(); downloadForPlayback(verse, verses, editions, play);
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

    /*
     * Runs verse-by-verse audio playback and offline audio downloads for the reader screen. startVerse
     * sets the current verse and mode, then playPhase plays one track and preloads the next one.
     * completedAudio then moves on to the second track, a repeat, a loop back to the range start, or
     * the next verse. downloadForPlayback fetches missing files starting at the chosen verse and
     * begins playback once that verse's tracks have arrived. The downloads menu runs bulk downloads
     * through downloadAudio. The foreground and destroyed flags gate every callback, so nothing plays
     * or shows once the screen is hidden or gone.
     */

    /**
     * Puts the selected verse's first edition first, even if its file already exists, then walks
     * verses cyclically from the selected position, adding every missing edition. For ids 10–14,
     * selected 12 and editions [A,B], the order is 12/A, 12/B, 13/A, 13/B, 14, 10, 11. The
     * selected verse must be in verses, or the search loop runs past the end.
     */
    private List<AudioController.DownloadItem> playbackDownloadItems(QuranData.Verse selected,List<QuranData.Verse> verses,List<String> editions){ ArrayList<AudioController.DownloadItem> result=new ArrayList<>(); result.add(new AudioController.DownloadItem(selected.id,editions.get(0))); int start=0; while(verses.get(start).id!=selected.id)++start; for(int offset=0;offset<verses.size();offset++){ QuranData.Verse verse=verses.get((start+offset)%verses.size()); for(String edition:editions) if(!audio.file(verse.id,edition).isFile()&&(offset!=0||!edition.equals(editions.get(0)))) result.add(new AudioController.DownloadItem(verse.id,edition)); } return result; }

    /**
     * All of the selected verse's items sit at the front of the list, so once done equals
     * required, every track of that verse is on disk. That is the point where playback starts,
     * unless a newer request or leaving the screen got there first. finished hides the bar only if
     * no new download has reused it meanwhile, and it toasts only when not every item finished.
     */
    private void downloadForPlayback(QuranData.Verse selected,List<QuranData.Verse> verses,List<String> editions,Runnable play){ if(!foreground||destroyed) return; if(audio.downloading){ if(hasAudio(verses,editions)) play.run(); else toast("دانلود دیگری در حال انجام است. پس از پایان آن دوباره تلاش کنید."); return; } stop(); int request=playbackRequest; List<AudioController.DownloadItem> items=playbackDownloadItems(selected,verses,editions); int required=(int)items.stream().filter(item->item.verse==selected.id).count(); playbackDownloadDone=0; playbackDownloadTotal=items.size(); updatePlaybackDownloadBar(); audio.download(items,new AudioController.DownloadListener(){ public void progress(int done,int total){playbackDownloadDone=done; updatePlaybackDownloadBar(); if(done==required&&request==playbackRequest&&foreground&&!destroyed) play.run();} public void finished(String message){ boolean complete=playbackDownloadDone==playbackDownloadTotal; playbackDownloadTotal=0; ProgressBar bar=playbackDownloadBar; if(bar!=null) bar.animate().alpha(0).setDuration(220).withEndAction(()->{ if(bar==playbackDownloadBar&&playbackDownloadTotal==0) bar.setVisibility(ProgressBar.GONE); }).start(); if(!complete&&foreground&&!destroyed) toast(message); } }); }

    /**
     * The max is kept at 1 or more while idle, and the bar stays indeterminate until the first
     * item completes. Cancelling the animation stops a pending fade-out from dimming a bar that
     * has just been shown again.
     */
    private void updatePlaybackDownloadBar(){ ProgressBar bar=playbackDownloadBar; if(bar==null) return; bar.animate().cancel(); bar.setAlpha(1); bar.setVisibility(playbackDownloadTotal==0?ProgressBar.GONE:ProgressBar.VISIBLE); bar.setMax(Math.max(1,playbackDownloadTotal)); bar.setIndeterminate(playbackDownloadDone==0&&playbackDownloadTotal>0); bar.setProgress(playbackDownloadDone); }

    /**
     * A single verse forces either Quran or translation audio; continuous playback uses the
     * current playbackMode().
     */
    private void startVerse(int verseId, boolean startPersian, boolean single){ startVerse(verseId,single?(startPersian?PlaybackMode.TRANSLATION:PlaybackMode.QURAN):playbackMode(),single); }

    private void startVerse(int verseId,PlaybackMode mode,boolean single){
        if(!foreground||verseId<1||verseId>6236) return; ++playbackRequest;
        if(visualReview&&practice!=null&&!practice.allows(data.verse(verseId).surah)){ stop(); toast("این آیه خارج از سورهٔ تمرین است"); return; }
        // startedPlayback is true only when the audio panel was collapsed. On tab 0 in verse mode,
        // the list is then rebuilt to show the expanded panel.
        currentId=verseId; activePlaybackMode=mode; persianPhase=mode.translationFirst; singleVerse=single; round=0; boolean startedPlayback=!audioExpanded; audioExpanded=true;
        // A range loop only makes sense while the verse lies inside it, so choosing a verse
        // outside the range turns the loop off.
        if(rangeStart>0&&(verseId<rangeStart||verseId>rangeEnd)){ rangeStart=rangeEnd=0; toast("تکرار محدوده خاموش شد؛ آیهٔ انتخابی خارج از محدوده است"); }
        QuranData.Verse verse=data.verse(verseId);
        if(startedPlayback&&verseMode&&tab==READING) build();
        // On tab 0 in mushaf mode, the page is kept when it already shows this verse. Otherwise
        // the page jumps to the verse's page, and the view is rebuilt only when tab 0 is showing.
        if(verse.page!=page&&(tab!=READING||verseMode||!mushafVerses.hasVerse(page,verse.surah,verse.ayah))){ page=verse.page; if(tab==READING) build(); }
        save();
        if(tab==READING) scrollToCurrent();
        playPhase();
    }

    private void playPhase(){
        // In visual review, playing a verse is also what reveals it on the page and in the
        // practice session.
        if(visualReview){ revealPage=page; revealedId=currentId; if(practice!=null){QuranData.Verse verse=data.verse(currentId); practice.reveal(verse.surah,verse.ayah);} }
        syncMushaf(false);
        audio.play(currentId,persianPhase?AudioController.PERSIAN:AudioController.EDITIONS[reciter]);
        // Preloads the other edition when the same verse has a second track still to play.
        // Otherwise it preloads the next verse: the same id while rounds remain (repeat 3, round 0
        // gives currentId), rangeStart at the range end, or else currentId+1. Ids past 6236 are
        // skipped.
        if(!visualReview){ if(activePlaybackMode.hasSecondTrack(persianPhase)) audio.preload(currentId,persianPhase?AudioController.EDITIONS[reciter]:AudioController.PERSIAN); else if(!singleVerse){ int next=round+1<repeat?currentId:(rangeStart>0&&currentId>=rangeEnd?rangeStart:currentId+1); if(next<=6236) audio.preload(next,activePlaybackMode.translationFirst?AudioController.PERSIAN:AudioController.EDITIONS[reciter]); } }
    }

    private void completedAudio(){
        if(!foreground||destroyed) return;
        // Visual review replays the verse practice.hints times when practice.mode is LISTEN, and
        // once otherwise, then stops.
        if(visualReview&&practice!=null){ if(++round<(practice.mode==MemoryPractice.LISTEN?practice.hints:1)){persianPhase=false; playPhase();} else stop(); return; }
        // The second track of the same verse comes before any repeat or advance.
        if(activePlaybackMode.hasSecondTrack(persianPhase)){ persianPhase=!persianPhase; playPhase(); return; }
        if(singleVerse){stop();return;} round++;
        // Each repeat restarts with whichever track the mode plays first.
        if(round<repeat){persianPhase=activePlaybackMode.translationFirst; playPhase(); return;}
        if(rangeStart>0&&currentId>=rangeEnd){ startVerse(rangeStart,activePlaybackMode,false); return; }
        if(currentId==6236){ stop(); toast("پایان تلاوت قرآن"); }
        else startVerse(currentId+1,activePlaybackMode,false);
    }

    /**
     * Moves that would land outside 1..6236 are ignored.
     */
    private void playRelative(int delta){ if(currentId+delta>=1&&currentId+delta<=6236) startVerse(currentId+delta,playbackMode(),false); }

    /**
     * The actions are chosen by menu index. Index 4 cancels the running download, or explains what
     * gets downloaded when none is running. Index 5 refuses while downloading and stops playback
     * before clearing files. In the chapter picker, list position n maps to chapter n+1.
     */
    private void downloads(){ String size=num(audio.count())+" فایل  ·  "+String.format(Locale.US,"%.1f",audio.bytes()/1048576.0)+" MB"; sheet("صوت‌های آفلاین · "+size,new String[]{"دانلود کامل صفحهٔ "+num(page)+" · "+AudioController.NAMES[reciter],"دانلود کامل سورهٔ "+chapterName(data.verse(currentId).surah)+" · "+AudioController.NAMES[reciter],"دانلود ترجمهٔ گویای این صفحه","دانلود ترجمهٔ گویای این سوره",audio.downloading?"توقف دانلود جاری":"دربارهٔ دانلود","حذف صوت‌های دانلودشده","انتخاب سوره برای دانلود کامل","انتخاب صفحه برای دانلود"},i->{ if(i==0) downloadPage(page); if(i==1) downloadChapter(data.verse(currentId).surah); if(i==2) download(data.page(page),AudioController.PERSIAN); if(i==3) download(data.chapter(data.verse(currentId).surah),AudioController.PERSIAN); if(i==6){ String[] labels=new String[data.chapters.size()]; for(int n=0;n<labels.length;n++){QuranData.Chapter c=data.chapters.get(n); labels[n]=num(c.id)+" · "+c.name+" · "+num(c.count)+" آیه";} sheet("انتخاب سوره · "+AudioController.NAMES[reciter],labels,n->downloadChapter(n+1)); } if(i==7) numberDialog("شمارهٔ صفحه برای دانلود صوت",1,604,page,value->downloadPage(value)); if(i==4){ if(audio.downloading) audio.cancelDownload(); else toast("فقط صوت‌های انتخابی دانلود می‌شوند؛ متن و ترجمه از قبل آفلاین هستند"); } if(i==5){ if(audio.downloading){toast("ابتدا دانلود جاری را متوقف کنید");return;} new AlertDialog.Builder(this).setTitle("حذف صوت‌های دانلودشده؟").setMessage("متن قرآن، ترجمه‌ها، نشانک‌ها و یادداشت‌ها محفوظ می‌مانند.").setPositiveButton("حذف صوت‌ها",(d,w)->{stop(); audio.clear(); toast("صوت‌ها حذف شدند");}).setNegativeButton("انصراف",null).show(); } }); }
    private void downloadChapter(int chapter){download(data.chapter(chapter),AudioController.EDITIONS[reciter],"دانلود کامل سورهٔ "+chapterName(chapter));}
    private void downloadPage(int pageNumber){download(data.page(pageNumber),AudioController.EDITIONS[reciter],"دانلود صوت صفحهٔ "+num(pageNumber));}

    private void download(ArrayList<QuranData.Verse> verses,String edition){download(verses,edition,"دانلود صوت برای شنیدن آفلاین");}
    private void download(ArrayList<QuranData.Verse> verses,String edition,String title){downloadAudio(verses,Collections.singletonList(edition),title);}
    /**
     * The active playback mode decides which editions are fetched, so downloaded files match what
     * playback will ask for.
     */
    private void downloadSelectedAudio(List<QuranData.Verse> verses){PlaybackMode mode=playbackMode();downloadAudio(verses,mode.editions(AudioController.EDITIONS[reciter],AudioController.PERSIAN),mode.label);}
    private void downloadAudio(List<QuranData.Verse> verses,List<String> editions,String title){
        // Only one download runs at a time, and a second request is turned away rather than
        // queued.
        if(audio.downloading){toast("یک دانلود در حال انجام است؛ وضعیت آن در منوی دانلود قرار دارد");return;}
        ArrayList<AudioController.DownloadItem> items=new ArrayList<>(verses.size()*editions.size());
        for(QuranData.Verse verse:verses) for(String edition:editions) items.add(new AudioController.DownloadItem(verse.id,edition));
        // Two editions name both the reciter and the translation; a single edition is named as
        // either the translation or the reciter.
        String subtitle=editions.size()==2?AudioController.NAMES[reciter]+" و ترجمهٔ گویای فولادوند":AudioController.PERSIAN.equals(editions.get(0))?"ترجمهٔ گویای فولادوند":AudioController.NAMES[reciter];
        ProgressDialog progress=track(new ProgressDialog(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert));
        progress.setTitle(title);progress.setMessage(subtitle+" · "+num(verses.size())+" آیه");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);progress.setMax(items.size());progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,"توقف",(d,w)->audio.cancelDownload());progress.show();
        // The dialog's max is the total item count, so done maps onto it directly. Both callbacks
        // leave the dialog alone once the activity is finishing.
        audio.download(items,new AudioController.DownloadListener(){public void progress(int done,int total){if(!isFinishing())progress.setProgress(done);}public void finished(String message){if(!isFinishing()){progress.dismiss();toast(message);}}});
    }

    /*
     * Hosts the Quran reader's main screen: it keeps the current view state in fields (tab, page,
     * reading modes, theme colours) and redraws everything through build() whenever that state
     * changes. Back navigation pops saved screen Bundles from a history stack, and the same stack, the
     * drafts and the view Bundles survive recreation through onSaveInstanceState. Touches are watched
     * before dispatch so that a wide horizontal swipe on the reader turns the page. A main-thread
     * handler runs a ticker only while the activity is started, and onDestroy dismisses dialogs,
     * closes notes and audio and stops both executors.
     */

    private void about() {
        new AlertDialog.Builder(this).setTitle("رمز آیه · نسخهٔ ۰٫۶٫۸")
                .setMessage("متن عثمانی: Tanzil Project، نسخهٔ ۱٫۱ · https://tanzil.net\n" +
                        "اطلاعات صفحات و ترجمه‌ها: Al Quran Cloud\nترجمه‌ها: فولادوند، مکارم شیرازی، انصاریان، الهی قمشه‌ای، آیتی و بهرام‌پور\nترجمهٔ گویا: فولادوند با صدای هدایت‌فر\nقلم نمایش آیات: Amiri Quran\n\n۶۲۳۶ آیه، ۱۱۴ سوره و شش ترجمه داخل برنامه قرار دارند. جست‌وجو بدون اینترنت انجام می‌شود. ۶۰۴ تصویر مصحف مدینه از Quran Android داخل برنامه قرار دارند؛ سطرها ثابت‌اند و با زوم تغییر نمی‌کنند. ترجمه و امکانات هر آیه در نمای آیات و ترجمه در دسترس‌اند.\n\nتلاوت ده قاری در دسترس است. صوت هر آیه جداگانه پخش می‌شود؛ ممکن است میان آیات مکث کوتاهی باشد. پخش هنگام خروج از برنامه متوقف می‌شود.\n\nمنابع: alquran.cloud · qul.tarteel.ai · android.quran.com\nبدون تبلیغات و بدون حساب کاربری").setPositiveButton("بستن", null).show();
    }

    /**
     * A swipe counts only if it starts inside the reader's vertical bounds, travels more than
     * dp(90) sideways and more than twice its vertical drift; note dy holds the raw Y, so the
     * drift is dy - downY. Example: down at (500, 800), up at (150, 900) gives dx -350 against
     * drift 100, so 350 > 200 and, if dp(90) is under 350 px, turnPage(-1) runs.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) { downX = event.getRawX(); downY = event.getRawY(); }
        if (event.getAction() == MotionEvent.ACTION_UP && tab == READING && readerScroll != null) {
            int[] loc = new int[2]; readerScroll.getLocationOnScreen(loc); float dx = event.getRawX() - downX, dy = event.getRawY();
            // A wide horizontal swipe that starts on the reader turns the page instead of scrolling.
            if (downY >= loc[1] && downY <= loc[1] + readerScroll.getHeight() && Math.abs(dx) > dp(90) && Math.abs(dx) > Math.abs(dy - downY) * 2f) {
                // The children receive ACTION_CANCEL so the scroll view drops the half-handled
                // gesture, and the UP event is consumed.
                MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); turnPage(dx > 0 ? 1 : -1); return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Back is resolved in a fixed order: history first, then a verse-destination launch finishes,
     * then zoom is reset, then verse or full-page mode is left, then the root tab, and only then
     * the app closes.
     */
    @Override public void onBackPressed() {
        if (data == null) { super.onBackPressed(); return; }
        if (!navigationHistory.isEmpty()) {
            // Playback stops and the generation is bumped before the older screen is restored,
            // saved and redrawn.
            stop(); searchGeneration++; restoreScreenState(navigationHistory.remove(navigationHistory.size() - 1)); save(); build(); return;
        }
        if (getIntent().getBooleanExtra("verseDestination", false)) { finish(); return; }
        if (mushafView != null && mushafView.isZoomed()) { mushafView.resetZoom(); return; }
        if (verseMode || fullPage) { verseMode = false; fullPage = false; build(); }
        else if (tab != BOOKS || bookChapterList) navigateRoot(BOOKS);
        else finishAffinity();
    }

    @Override protected void onStart() {
        // Removing before posting keeps exactly one ticker queued, even if onStart runs again.
        super.onStart(); foreground = true; ui.removeCallbacks(ticker); ui.post(ticker);
    }

    @Override protected void onResume() {
        // Only the notes tab and the root list are redrawn on resume.
        super.onResume(); if (data != null && (tab == 3 || (tab == BOOKS && !bookChapterList))) build();
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void playPageSound() {
        // Plays only after the sound has loaded, at 0.6 volume on both channels, priority 1, no
        // loop, normal rate.
        if (pageSoundReady && prefs.getBoolean("pageSound", true)) pageSounds.play(pageSound, .6f, .6f, 1, 0, 1);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the screen for the new configuration.
        if (data != null) build();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putFloat("playbackSpeed", speed);
        // Keep the current screen and its navigation history across recreation.
        state.putAll(screenState()); state.putParcelableArrayList("navigationHistory", new ArrayList<>(navigationHistory));
        state.putBundle("screenViews", screenViews); state.putBundle("screenViewports", screenViewports); state.putInt("draftVerse", draftVerse);
        // The draft is read from the live editor when one is shown, otherwise the stored copy is
        // kept.
        state.putString("draftText", draftEditor == null ? draftText : draftEditor.getText().toString());
    }

    @Override protected void onStop() {
        // Audio is stopped and the ticker removed before saving, so nothing keeps running in the
        // background.
        foreground = false; super.onStop(); if (audio != null) stop(); ui.removeCallbacks(ticker); save();
    }

    @Override protected void onDestroy() {
        // destroyed is set first so later checks can see the activity is gone.
        destroyed = true; tutorial.dismiss(); searchGeneration++;
        for (Dialog open : new ArrayList<>(dialogs)) open.dismiss();
        if (studyNotes != null) studyNotes.close(); if (audio != null) audio.close();
        if (pageSounds != null) pageSounds.release(); ui.removeCallbacksAndMessages(null);
        mushafDownloads.shutdownNow(); work.shutdownNow(); super.onDestroy();
    }

    /**
     * Builds a new card for each row: header, Arabic text and, unless juz is set, a translation
     * cut to three lines.
     */
    private class VerseAdapter extends BaseAdapter {
        final ArrayList<QuranData.Verse> values; final boolean juz; final String query;
        VerseAdapter(ArrayList<QuranData.Verse> values, boolean juz, String query) {
            this.values = values; this.juz = juz; this.query = query;
        }
        @Override public int getCount() { return values.size(); }
        @Override public Object getItem(int index) { return values.get(index); }
        /**
         * Verse ids serve as stable row ids.
         */
        @Override public long getItemId(int index) { return values.get(index).id; }
        @Override public View getView(int index, View reused, ViewGroup parent) {
            QuranData.Verse verse = values.get(index); LinearLayout card = column();
            card.setBackground(BookDesign.panel(MainActivity.this, false, dark, panelVariant())); pad(card, 24, 22);
            card.addView(bold((juz ? "جزء " + num(verse.juz) + "  ·  " : "") + chapterName(verse.surah) + "  ·  آیهٔ " + num(verse.ayah) + "  ·  صفحهٔ " + num(verse.page), 12, accent));
            gap(card, 8);
            TextView arabic = text(verse.arabic, 25, ink); UiStyle.quran(arabic, quranFont); card.addView(arabic);
            if (!juz) {
                TextView t = text(verse.translation(translation), 15, muted);
                t.setMaxLines(3); t.setEllipsize(TextUtils.TruncateAt.END); pad(t, 0, 6);
                // An empty query keeps the plain translation; otherwise markQuery rewrites the
                // same text with the matches marked.
                if (!query.isEmpty()) t.setText(markQuery(verse.translation(translation), query));
                card.addView(t);
            }
            // Notes are keyed "note_" plus the verse id and appear only on tab 3.
            String note = prefs.getString("note_" + verse.id, "");
            if (tab == 3 && !note.isEmpty()) card.addView(text("یادداشت: " + note, 13, gold));
            return card;
        }
    }
}
