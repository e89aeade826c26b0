/*
 * Builds the Quran reader screen: either a mushaf page view drawn from page images or a scrolling
 * list of verses with translation, plus page navigation and an audio bar. It also runs a
 * memorization drill that hides the verses on a page and reveals them one tap at a time. Most
 * actions change a few shared fields (page, currentId, tab, verseMode, fullPage, pageFocused,
 * visualReview) and then call build() to recreate the views. Page images load on a background
 * thread and are handed back on the main thread. Each callback checks that its MushafView is still
 * the current one, so a rebuild quietly drops stale results.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    /**
     * Posts work back to the main thread, which is the only thread that touches views here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so mushaf spread loads run one after another in the order they were
     * queued.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private AudioController audio;

    private int accent, bg, card;
    private LinearLayout body;
    private View bottomBar;
    private MushafView mushafView;
    private TextView subtitle;
    private TextView displayButton;
    private TextView fullscreenExit;
    private TextView pageLabel;
    private TextView previousPageButton;
    private TextView nextPageButton;
    private TextView readerPlayButton;
    private TextView readerSpeedButton;
    private ScrollView readerScroll;
    private LinearLayout readerAudioPanel;
    private LinearLayout readerContent;
    private SeekBar seek;
    private QuranData data;
    private StudyNotes studyNotes;
    private MushafImages mushafImages;
    private MushafVerses mushafVerses;
    private MemoryPractice practice;
    private int practiceMode;
    private int practiceChapter;
    private int practicePage = 1;
    /**
     * practiceHints is passed to MemoryPractice and, in mode 6, shown as the repeat count;
     * revealPage is reset to 0 when the review restarts with no practice running.
     */
    private int practiceHints = 2, revealPage = 0;
    private String returnBookVerse;
    private boolean visualReview, returnToReview, verseMode = false;
    private boolean fullPage = false, audioExpanded = false, pageFocused = false;

    private boolean showMushafCover;
    private final ArrayList<QuranData.Verse> pageVerses = new ArrayList<>();
    /**
     * currentId is a global verse id, as built by chapter start + ayah - 1; tab starts at 6, and
     * the reader itself is tab 0.
     */
    private int page = 1, currentId = 1, tab = 6, mode = 0;
    private boolean dark = false, destroyed = false, seeking = false, turning = false;
    private float speed = 1f;

    // در حالت تمام‌صفحه یا تک‌صفحهٔ مصحف، نوارها و رابط سیستم پنهان می‌شوند
    private void updateReaderChrome() {
        // && binds tighter than ||, so this reads tab 0 and (fullPage or a focused single page
        // outside verse mode); full-page mode hides the bars even in verse mode.
        boolean immersive = tab == 0 && (fullPage || !verseMode && pageFocused);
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
            tab = 5;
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
        tab = 0; save(); build();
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

        // Mode 6 recites on every tap; other modes recite only for a verse already revealed or a
        // deliberate tap.
        if (seen || deliberate || practice.mode == 6) {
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
        tab = 5;
        build();
    }

    private void practiceControls() {
        LinearLayout controls = column();
        pad(controls, 12, 4);
        // Mode 6 shows the hint count as the number of repetitions; other modes explain the
        // reveal-then-recite taps.
        controls.addView(text(MemoryPractice.NAMES[practice.mode]
                + (practice.mode == 6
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
                        ? android.view.View.VISIBLE : android.view.View.GONE);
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
}
