/*
 * Hosts the Quran reader's main screen: it keeps the current view state in fields (tab, page,
 * reading modes, theme colours) and redraws everything through build() whenever that state
 * changes. Back navigation pops saved screen Bundles from a history stack, and the same stack, the
 * drafts and the view Bundles survive recreation through onSaveInstanceState. Touches are watched
 * before dispatch so that a wide horizontal swipe on the reader turns the page. A main-thread
 * handler runs a ticker only while the activity is started, and onDestroy dismisses dialogs,
 * closes notes and audio and stops both executors.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * Main-thread handler: the ticker is posted in onStart, removed in onStop, and every pending
     * callback is cleared in onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Downloads get their own single-thread queue so a long download cannot delay tasks queued on
     * work; both are stopped with shutdownNow, which interrupts running tasks.
     */
    private final ExecutorService mushafDownloads = Executors.newSingleThreadExecutor();
    /**
     * Every open dialog is dismissed in onDestroy; the loop there iterates over a copy, so the
     * list can change while dialogs close.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();

    private void about() {
        new AlertDialog.Builder(this).setTitle("رمز آیه · نسخهٔ ۰٫۶٫۸")
                .setMessage("متن عثمانی: Tanzil Project، نسخهٔ ۱٫۱ · https://tanzil.net\n" +
                        "اطلاعات صفحات و ترجمه‌ها: Al Quran Cloud\nترجمه‌ها: فولادوند، مکارم شیرازی، انصاریان، الهی قمشه‌ای، آیتی و بهرام‌پور\nترجمهٔ گویا: فولادوند با صدای هدایت‌فر\nقلم نمایش آیات: Amiri Quran\n\n۶۲۳۶ آیه، ۱۱۴ سوره و شش ترجمه داخل برنامه قرار دارند. جست‌وجو بدون اینترنت انجام می‌شود. ۶۰۴ تصویر مصحف مدینه از Quran Android داخل برنامه قرار دارند؛ سطرها ثابت‌اند و با زوم تغییر نمی‌کنند. ترجمه و امکانات هر آیه در نمای آیات و ترجمه در دسترس‌اند.\n\nتلاوت ده قاری در دسترس است. صوت هر آیه جداگانه پخش می‌شود؛ ممکن است میان آیات مکث کوتاهی باشد. پخش هنگام خروج از برنامه متوقف می‌شود.\n\nمنابع: alquran.cloud · qul.tarteel.ai · android.quran.com\nبدون تبلیغات و بدون حساب کاربری").setPositiveButton("بستن", null).show();
    }

    /**
     * Small callback types used to pass a selection, a number or a switch state back to the
     * caller.
     */
    private interface Choice { void selected(int index); }
    private interface NumberAction { void set(int value); }
    private interface Toggle { void change(boolean enabled); }

    private QuranData data; private SharedPreferences prefs; private StudyNotes studyNotes; private AudioController audio;
    private Typeface quranFont;
    private MushafView mushafView;
    private SectionTutorial tutorial;
    /**
     * Tab 6 is the root: Back navigates to it and only leaves the app once already there; tab 0 is
     * the only tab where swipes turn pages.
     */
    private int translation = 0, tab = 6, page = 1, ink, accent, muted; private final int gold = Color.rgb(194, 159, 86);
    private boolean dark = false, verseMode = false, fullPage = false, bookChapterList = false, pageSoundReady, foreground = false, destroyed = false;
    private SoundPool pageSounds; private int pageSound; private float speed = 1f;
    /**
     * Incremented on every Back restore and in onDestroy.
     */
    private int searchGeneration = 0;
    /**
     * Stack of saved screen Bundles; the last element is the most recent screen.
     */
    private final ArrayList<Bundle> navigationHistory = new ArrayList<>();
    private ScrollView readerScroll;
    private EditText draftEditor;
    private Bundle screenViews = new Bundle();
    private Bundle screenViewports = new Bundle();
    private int draftVerse; private String draftText;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared against the matching ACTION_UP.
     */
    private float downX, downY;

    /**
     * A swipe counts only if it starts inside the reader's vertical bounds, travels more than
     * dp(90) sideways and more than twice its vertical drift; note dy holds the raw Y, so the
     * drift is dy - downY. Example: down at (500, 800), up at (150, 900) gives dx -350 against
     * drift 100, so 350 > 200 and, if dp(90) is under 350 px, turnPage(-1) runs.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) { downX = event.getRawX(); downY = event.getRawY(); }
        if (event.getAction() == MotionEvent.ACTION_UP && tab == 0 && readerScroll != null) {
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
        else if (tab != 6 || bookChapterList) navigateRoot(6);
        else finishAffinity();
    }

    @Override protected void onStart() {
        // Removing before posting keeps exactly one ticker queued, even if onStart runs again.
        super.onStart(); foreground = true; ui.removeCallbacks(ticker); ui.post(ticker);
    }

    @Override protected void onResume() {
        // Only the notes tab and the root list are redrawn on resume.
        super.onResume(); if (data != null && (tab == 3 || (tab == 6 && !bookChapterList))) build();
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

    /**
     * Fills a dialog's content layout; the dialog is passed in so the content can close it.
     */
    private interface SheetContent { void add(LinearLayout content, Dialog dialog); }
}
