/*
 * Robolectric tests that launch MainActivity, switch tabs and tap views found by their visible
 * text, then check the started intents, toasts, saved preferences and views that result. Each test
 * builds its own activity, and the tests that need persistence use an ActivityController so they
 * can recreate the activity and check that state survives. Practice tests reach into
 * MemoryPractice and the mushaf view through ReaderTest and AudioTest helpers.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Checks that the library tab opens the study book, the purchase screen and the channel link,
     * that the guide hands off to search, and that a missing handler for a link yields a toast
     * rather than an exception.
     */
    @Test public void libraryOpensTheBookGuidePurchaseAndContactLinks() {
        MainActivity activity = launch();
        tab(activity, 3);
        tap(root(activity), "مطالعهٔ رایگان");
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyBookActivity.class.getName(), book.getComponent().getClassName());
        // The free reading is expected to open the whole book, so the "complete" extra must be
        // true.
        assertTrue(book.getBooleanExtra("complete", false));
        tap(root(activity), "خرید نسخهٔ کامل از بازار");
        assertEquals(BookPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(root(activity), "@sample_channel");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://eitaa.com/sample_channel", link.getDataString());
        // From here Robolectric throws ActivityNotFoundException for intents no registered
        // activity handles, so the same taps must now fall back to toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(root(activity), "@sample_channel");
        assertEquals("برنامه‌ای برای باز کردن لینک ایتا پیدا نشد.", ShadowToast.getTextOfLatestToast());
        tap(root(activity), "طراحی شده توسط استودیو نمونه");
        assertEquals("برنامه‌ای برای باز کردن سایت پیدا نشد.", ShadowToast.getTextOfLatestToast());
        tap(root(activity), "راهنمای تصویری برنامه");
        assertTrue(shows(top(activity), "کتاب رمز آیه"));
        tap(top(activity), "رفتن به جستجو");
        assertTrue(shows(root(activity), "جستجو در قرآن"));
    }

    /**
     * Checks that dark mode, font size and verse repeat are written to the activity's preferences
     * and still apply after recreate().
     */
    @Test public void settingsPersistAndTakeEffect() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        tab(activity, 4);
        ((Switch) findClass(root(activity), Switch.class)).setChecked(true);
        // Lets posted work run so the switch's listener has stored "dark" and restyled the content
        // before the asserts.
        shadowIdle();
        SharedPreferences prefs = activity.getPreferences(0);
        assertTrue(prefs.getBoolean("dark", false));
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(UiStyle.backdrop(true), ((android.graphics.drawable.ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        SeekBar size = (SeekBar) all(root(activity), "اندازهٔ متن قرآن").stream().filter(v -> v instanceof SeekBar).findFirst().get();
        // The listener is called directly, as a user drag would. Progress 10 must be stored as 30,
        // so the stored size is offset from the raw progress.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 10, true);
        assertEquals(30, prefs.getInt("font", 0));
        tap(root(activity), "تنظیم پخش، تکرار و سرعت");
        tap(top(activity), "تکرار هر آیه");
        EditText count = (EditText) findClass(top(activity), EditText.class);
        count.setText("3");
        tapExact(top(activity), "تأیید");
        assertEquals(3, prefs.getInt("repeat", 0));
        // recreate() rebuilds the activity from the same controller, so the new instance must read
        // the saved preferences back.
        controller.recreate();
        MainActivity again = controller.get();
        // The settings views are built asynchronously after recreation, so the test waits for the
        // switch to appear.
        waitFor(() -> findClass(root(again), Switch.class) != null);
        assertTrue(((Switch) findClass(root(again), Switch.class)).isChecked());
        tab(again, 0);
        verses(again);
        android.graphics.Paint paint = (android.graphics.Paint) ReaderTest.field(findClass(root(again), MadaniVerseView.class), "paint");
        // The stored font is in sp, so the verse paint's pixel size should be 30 times
        // scaledDensity, within half a pixel.
        assertEquals(30 * again.getResources().getDisplayMetrics().scaledDensity, paint.getTextSize(), 0.5f);
    }

    /**
     * Practises a chapter in reverse mode and checks reveal order, audio, tap reveal, re-hiding
     * and the chapter boundary.
     */
    @Test public void practiceRevealsRecitesAndKeepsToTheChapter() {
        MainActivity activity = launch();
        tap(root(activity), "تمرین حفظ");
        tap(root(activity), "روش:");
        tap(top(activity), MemoryPractice.NAMES[MemoryPractice.REVERSE]);
        tap(root(activity), "یا انتخاب سوره");
        ListView chapters = (ListView) findClass(top(activity), ListView.class);
        // List position 1 is expected to select al-Fatiha, as the next assert confirms.
        chapters.performItemClick(null, 1, 1); shadowIdle();
        assertTrue(shows(root(activity), "سوره: الفاتحة"));
        tap(root(activity), "شروع تمرین روی مصحف");
        // Practice controls work only once the mushaf view exists and has loaded its page.
        waitFor(() -> ReaderTest.mushaf(activity) != null && ReaderTest.loaded(ReaderTest.mushaf(activity)));
        MemoryPractice practice = (MemoryPractice) ReaderTest.field(activity, "practice");
        tapExact(root(activity), "آیهٔ بعد");
        assertTrue("reverse reveals the last hidden verse first", practice.revealed(1, 7));
        // Revealing verse 7 first also makes that verse the current audio item, id 7.
        assertEquals(7, AudioTest.currentId(activity));
        // Source coordinates 900 by 630 are expected to fall on verse 3 of the page.
        ReaderTest.tapSource(ReaderTest.mushaf(activity), 900, 630);
        assertTrue("a tap reveals the verse under it", practice.revealed(1, 3));
        tap(root(activity), "پنهان‌کردن دوباره");
        assertFalse(practice.revealed(1, 3));
        tap(root(activity), "صفحهٔ بعد");
        // The next page would leave the selected chapter, so the page stays and a boundary toast
        // is shown.
        assertEquals("به مرز سورهٔ انتخاب\u200cشده رسیده\u200cاید", ShadowToast.getTextOfLatestToast());
        tap(root(activity), "تغییر تمرین");
        assertTrue(shows(root(activity), "شروع تمرین روی مصحف"));
    }

    @Test public void nextVerseFollowsThePracticeMode() {
        MainActivity activity = launch();
        // Each row pairs a practice mode with the verse id "next verse" should play from page 1: 1
        // for the numbers mode, 2 for the alternate and listen modes.
        int[][] expected = {{MemoryPractice.NUMBERS, 1}, {MemoryPractice.ALTERNATE, 2}, {MemoryPractice.LISTEN, 2}};
        for (int[] mode : expected) {
            // The loop returns to tab 2 each time so the practice setup is rebuilt for the next
            // mode.
            tab(activity, 2);
            tap(root(activity), "تمرین حفظ");
            tap(root(activity), "روش:");
            tap(top(activity), MemoryPractice.NAMES[mode[0]]);
            tap(root(activity), "انتخاب صفحه:");
            EditText page = (EditText) findClass(top(activity), EditText.class);
            page.setText("1");
            tapExact(top(activity), "تأیید");
            tap(root(activity), "شروع تمرین روی مصحف");
            waitFor(() -> ReaderTest.mushaf(activity) != null);
            tapExact(root(activity), "آیهٔ بعد");
            assertEquals(MemoryPractice.NAMES[mode[0]], mode[1], AudioTest.currentId(activity));
        }
    }

    /**
     * Covers the verse 1:2 note: saving trims the text, the open draft survives recreate(), delete
     * removes the key, and an empty save stores "".
     */
    @Test public void personalNoteSavesReopensKeepsItsDraftAndDeletes() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        tab(activity, 0);
        verses(activity);
        tap(root(activity), "امکانات آیهٔ 1:2");
        tap(top(activity), "متن آیه");
        tap(top(activity), "یادداشت شخصی");
        ((EditText) findClass(top(activity), EditText.class)).setText("  ستایش  ");
        tapExact(top(activity), "ذخیره");
        // Notes are keyed "note_" plus the verse's number, 2 for 1:2, and the surrounding spaces
        // are trimmed away.
        assertEquals("ستایش", activity.getPreferences(0).getString("note_2", null));
        tap(root(activity), "یادداشت شما");
        ((EditText) findClass(top(activity), EditText.class)).setText("پیش‌نویس");
        controller.recreate();
        MainActivity again = controller.get();
        // The test waits until the recreated activity reopens the note dialog with its unsaved
        // draft restored.
        waitFor(() -> findClass(top(again), EditText.class) != null
                && "پیش‌نویس".equals(((EditText) findClass(top(again), EditText.class)).getText().toString()));
        tapExact(top(again), "حذف");
        assertFalse(again.getPreferences(0).contains("note_2"));
        tap(root(again), "امکانات آیهٔ 1:2");
        tap(top(again), "متن آیه");
        tap(top(again), "یادداشت شخصی");
        tapExact(top(again), "ذخیره");
        // Saving without text stores an empty string rather than leaving the key absent.
        assertEquals("an empty note is saved as empty", "", again.getPreferences(0).getString("note_2", null));
    }
}
