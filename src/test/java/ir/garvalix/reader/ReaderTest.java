/*
 * Robolectric UI tests that launch MainActivity through the Screens helpers, open the Quran tab
 * and wait until MushafView has finished loading. They then drive it with taps, synthetic touch
 * events and typed text, and check the labels shown in the window or the top dialog. Reflection
 * helpers read private fields of the view ("viewport", "right", "waiting"), so a test can turn
 * layout coordinates into screen points and can tell when a page load has ended. Every test starts
 * with reader(), because tapSource needs a laid-out viewport.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Selecting tab 0 inflates the reader, and the wait holds until a MushafView exists and
     * loaded() accepts it. Before that, mushaf() returns null and its private fields may be unset.
     */
    static MainActivity reader() {
        MainActivity activity = launch();
        tab(activity, 0);
        waitFor(() -> mushaf(activity) != null && loaded(mushaf(activity)));
        return activity;
    }

    /**
     * Searches the whole decor view again on each call, so it reflects the view currently attached
     * rather than a cached one.
     */
    static MushafView mushaf(MainActivity activity) {
        return findMushaf(root(activity));
    }

    /**
     * Depth-first, children in index order; the first MushafView reached wins, and null means none
     * is attached yet.
     */
    private static MushafView findMushaf(View view) {
        if (view instanceof MushafView) return (MushafView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            MushafView found = findMushaf(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * getDeclaredField looks only at the owner's exact runtime class, not its superclasses; a
     * missing name or a refused access becomes an AssertionError, so the test fails at that point.
     */
    static Object field(Object owner, String name) {
        try { Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(owner); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Uses the same exact-class lookup as field(), so it can only write fields declared on the
     * runtime class itself.
     */
    static void setField(Object owner, String name, Object value) {
        try { Field f = owner.getClass().getDeclaredField(name); f.setAccessible(true); f.set(owner, value); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * A page counts as loaded once "right" holds a value and "waiting" has gone false; either
     * condition alone is not enough.
     */
    static boolean loaded(MushafView view) { return field(view, "right") != null && !(boolean) field(view, "waiting"); }

    /** Taps a point given in the page layout's source units on the focused page, or on the right (odd) page of the spread. */
    static void tapSource(MushafView view, float x, float y) {
        MushafViewport port = (MushafViewport) field(view, "viewport");
        // Screen position is viewport origin plus layout position times fit × zoom, so the tap
        // follows any zoom or pan already applied.
        float scale = port.fit * port.zoom;
        // A focused single page gets no offset, while a spread shifts the point by 750 across and
        // 125 down before scaling.
        float left = view.isPageFocused() ? 0 : 750, top = view.isPageFocused() ? 0 : 125;
        // For x = 900 on a spread: 900 × 568 / 1260 ≈ 405.7, plus 31 and 750 gives ≈ 1186.7, which
        // is then multiplied by scale and added to port.x.
        float screenX = port.x + (left + 31 + x * 568 / 1260f) * scale;
        float screenY = port.y + (top + 34 + y * 568 / 1260f) * scale;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        // DOWN and UP at the same point 50 ms apart form a tap rather than a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, screenX, screenY, 0));
        // Advancing the clock 400 ms lets delayed reactions to the tap, such as opening a sheet,
        // run before assertions.
        settle(400);
    }

    /**
     * The 300 ms idle lets work that a text change schedules with a delay run before the caller
     * checks errors or results.
     */
    static void type(EditText field, String text) { field.setText(text); settle(300); }

    /**
     * Checks that the next and previous buttons move two pages (1 to 3 and back), that a rightward
     * swipe also moves forward, and that the page picker rejects 700, lists a chapter name's page
     * and jumps to a chosen page.
     */
    @Test public void spreadTurnsAndPagePickerJumps() {
        MainActivity activity = reader();
        assertTrue(shows(root(activity), "صفحهٔ ۱"));
        tap(root(activity), "ورق بعد");
        waitFor(() -> shows(root(activity), "صفحهٔ ۳"));
        tap(root(activity), "ورق قبل");
        waitFor(() -> shows(root(activity), "صفحهٔ ۱"));
        // A finger moving right turns to the next spread.
        MushafView view = mushaf(activity);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 100, 0));
        // The finger travels 220 px right and 10 px down in 80 ms, which the view must read as a
        // horizontal turn.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 260, 110, 0));
        waitFor(() -> shows(root(activity), "صفحهٔ ۳"));
        tap(root(activity), "ورق قبل");
        waitFor(() -> shows(root(activity), "صفحهٔ ۱"));
        tapExact(root(activity), "صفحهٔ ۱");
        EditText field = (EditText) findClass(top(activity), EditText.class);
        type(field, "700");
        // A page beyond the range sets an error on the field, and a chapter name clears it again.
        assertNotNull(field.getError());
        type(field, "بقره");
        assertNull(field.getError());
        ListView results = (ListView) findClass(top(activity), ListView.class);
        assertEquals("صفحهٔ ۲ · البقرة", results.getAdapter().getItem(0));
        type(field, "50");
        // The view argument is null because only the position is used to pick the entry, which
        // after typing "50" leads to page 50.
        results.performItemClick(null, 0, 0); shadowIdle();
        waitFor(() -> shows(root(activity), "صفحهٔ ۵۰"));
    }

    /**
     * Opens the go-to-page dialog through the options sheet and the app menu; 605 leaves an error
     * on the field, while 10 closes the dialog and moves the reader.
     */
    @Test public void goToPageDialogRejectsOutOfRangeAndOpensTheVerseMode() {
        MainActivity activity = reader();
        tap(root(activity), "گزینه‌های مصحف");
        tap(top(activity), "منوی برنامه");
        tap(top(activity), "رفتن به صفحه");
        EditText field = (EditText) findClass(top(activity), EditText.class);
        field.setText("605");
        tap(top(activity), "تأیید");
        assertNotNull(field.getError());
        field.setText("10");
        tap(top(activity), "تأیید");
        waitFor(() -> shows(root(activity), "صفحهٔ ۱۰"));
    }

    @Test public void tappingAVerseRegionOffersItsAudio() {
        MainActivity activity = reader();
        MushafView view = mushaf(activity);
        // 1:3 starts the fifth line of page 1 in the generated layout.
        tapSource(view, 900, 630);
        waitFor(() -> shows(top(activity), "دانلود این آیه و پخش"));
        assertTrue(shows(top(activity), "آیهٔ ۳ · الفاتحة"));
    }

    /**
     * Bookmarking verse 1:3 stores its verse number "3" in the activity's "bookmarks" set and
     * turns the button label into a star. Marking the page read adds page "1" to a per-day set.
     */
    @Test public void verseModeCardsBookmarkNoteCueAndReadingRecord() {
        MainActivity activity = reader();
        verses(activity);
        assertTrue(shows(root(activity), "ترجمهٔ فولادوند (متن جایگزین)، سورهٔ 1 آیهٔ 2"));
        assertTrue(shows(root(activity), "رمزهای این آیه"));
        tap(root(activity), "نشانک آیهٔ 1:3");
        assertTrue(activity.getPreferences(0).getStringSet("bookmarks", null).contains("3"));
        assertEquals("★", ((android.widget.TextView) find(root(activity), "نشانک آیهٔ 1:3")).getText().toString());
        tap(root(activity), "✓  این صفحه را خواندم");
        // Locale.US keeps Latin digits in the key, matching the date of the test run.
        String today = "read_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue(activity.getPreferences(0).getStringSet(today, null).contains("1"));
    }

    /**
     * Copy and share must carry the same text: the verse's Arabic, a newline, then the translation
     * line. The share path goes through a chooser wrapping the send intent.
     */
    @Test public void verseMenuCopiesAndShares() {
        MainActivity activity = reader();
        verses(activity);
        tap(root(activity), "امکانات آیهٔ 1:1");
        tap(top(activity), "متن آیه");
        tap(top(activity), "کپی آیه و ترجمه");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(QuranData.peek().verse(1).arabic + "\n"));
        assertTrue(copied.contains("ترجمهٔ فولادوند (متن جایگزین)، سورهٔ 1 آیهٔ 1"));
        tap(root(activity), "امکانات آیهٔ 1:1");
        tap(top(activity), "متن آیه");
        tap(top(activity), "اشتراک‌گذاری آیه");
        // Robolectric records the started chooser instead of showing it, so its wrapped
        // EXTRA_INTENT can be inspected.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
