/*
 * Runs the Quran reader screen, which shows either a mushaf page view or scrolling verse cards,
 * and handles page turns, guided memorisation review and the mushaf image download. Navigation
 * methods change page and currentId, save, and then either rebuild the reader or update the mushaf
 * view in place through syncMushaf. Slow work runs on two single-thread executors: spread images
 * load on one, and the page download runs on the other. Their results come back through the
 * main-thread handler, and each result is checked against destroyed, tab, the current view and the
 * starting page before it touches state.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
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

    private AudioController audio;
    private LinearLayout body;
    private QuranData data;
    private int ink;
    /**
     * These three fields track the single mushaf download. startMushafDownload sets them on the
     * main thread, and the worker changes them only through posts to the ui handler.
     */
    private boolean mushafDownloadFailed;
    private int mushafDownloadPercent;
    private boolean mushafDownloading;
    private int muted;
    private SharedPreferences prefs;
    private LinearLayout readerContent;
    private ScrollView readerScroll;
    private TextView subtitle;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Spread images load on this executor, and the download has its own executor, so a long
     * download never delays a page turn.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final ExecutorService mushafDownloads = Executors.newSingleThreadExecutor();
    private boolean verseMode = false;
    private boolean fullPage = false;
    private boolean pageFocused = false;
    private final ArrayList<View> verseCards = new ArrayList<>();
    /**
     * Holds the verses of the current page. A page change must refill it, or the parallel
     * verseCards indexes stop matching.
     */
    private final ArrayList<QuranData.Verse> pageVerses = new ArrayList<>();
    private final HashSet<String> bookmarks = new HashSet<>();
    private int page = 1;
    private int currentId = 1;
    private int translation = 0;
    private int fontSize = 24;
    private int translationSize = 17;
    private int tab = 6;
    private final int gold = Color.rgb(194, 159, 86);
    private boolean dark = false;
    private boolean showTranslation = true;
    private boolean animated = true;
    private boolean destroyed = false;
    /**
     * Guards against starting a second turn while one is in progress. Every turn path clears it
     * when it finishes or fails.
     */
    private boolean turning = false;
    private MushafView mushafView;
    private MushafVerses mushafVerses;
    private MadaniGlyphs madaniGlyphs;
    private MushafImages mushafImages;
    private StudyNotes studyNotes;
    private MemoryPractice practice;
    /**
     * The page the reveal progress belongs to, and the last revealed verse id. Moving to another
     * page resets revealedId to just before that page's first verse.
     */
    private int revealPage = 0;
    private int revealedId = 0;
    private boolean visualReview;
    private TextView mushafDownloadStatus;
    private TextView pageLabel;
    private TextView previousPageButton;
    private TextView nextPageButton;
    private TextView displayButton;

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
            // Mode 6 moves to the next practice verse after currentId on this page and shows a
            // toast at the end of the page.
            if (practice.mode == 6) {
                for (QuranData.Verse verse : practiceEntries(page)) {
                    if (verse.id > currentId) { startVerse(verse.id, false, true); return; }
                }
                toast("آیات این صفحه کامل شد");
                return;
            }
            ArrayList<QuranData.Verse> hidden = new ArrayList<>();
            for (QuranData.Verse verse : practiceEntries(page)) {
                // Collects verses not yet revealed. Mode 4 also leaves out verses with odd ayah
                // numbers.
                if (!practice.revealed(verse.surah, verse.ayah)
                        && !(practice.mode == 4 && verse.ayah % 2 == 1)) hidden.add(verse);
            }
            if (hidden.isEmpty()) {
                toast("تمرین این صفحه کامل شد؛ صفحهٔ بعد را انتخاب کنید");
                return;
            }
            // Mode 5 takes the last hidden verse, mode 7 a random one, and every other mode the
            // first. Example: with three hidden verses, mode 5 picks index 2.
            QuranData.Verse selected = hidden.get(practice.mode == 5 ? hidden.size() - 1
                    : practice.mode == 7 ? new Random().nextInt(hidden.size()) : 0);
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
        if (tab != 0) return;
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
        if (tab != 0) remember();
        stop();
        currentId = id;
        page = data.verse(id).page;
        tab = 0;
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
        if (turning || tab != 0 || target < 1 || target > 604 || readerSurface() == null) return;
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
                    if (destroyed || tab != 0 || mushafView != view || page != origin) {
                        releaseSpread(images); return;
                    }
                    if (images == null) {
                        view.failed(); turning = false; return;
                    }
                    // turnSpread reports whether the animation started. If it did not, the view
                    // shows failure and the turn guard is cleared.
                    boolean started = view.turnSpread(target, images[0], images[1], delta, () -> {
                        if (destroyed || tab != 0 || mushafView != view || page != origin) return;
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
                    if (destroyed || tab != 0 || readerSurface() != surface) { turning = false; return; }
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
                if (tab == 0 && !verseMode) build();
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

}
