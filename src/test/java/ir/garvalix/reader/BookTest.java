/*
 * Exercises the book screens: the chapter list on MainActivity, BookIndexActivity's code index,
 * code text, code images and popular codes, and StudyBookActivity's PDF, sample and text modes.
 * ShadowPdfRenderer lets PDF pages render under Robolectric. Before each test, tutorials are
 * skipped and both QuranData and CompleteBook are loaded, so the screens find their data ready.
 * The static helpers start an activity of any type from an intent, pick an options item by
 * position, and read the HTML a screen's WebView last loaded; the purchase tests reuse the first
 * of these.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class BookTest {
    @Before public void data() throws Exception {
        skipTutorials();
        // Both loads happen up front only for their side effect; the returned objects are not
        // kept.
        QuranData.get(RuntimeEnvironment.getApplication());
        CompleteBook.get(RuntimeEnvironment.getApplication());
    }

    static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setClass fills in the component, so callers can pass a bare Intent that carries only
        // extras. setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        shadowIdle();
        return activity;
    }

    /** Picks the study book's options menu item at the position. */
    static void menu(android.app.Activity activity, int item) {
        tap(root(activity), "گزینه‌های کتاب");
        ((ListView) findClass(top(activity), ListView.class)).performItemClick(null, item, item); shadowIdle();
    }

    static String html(android.app.Activity activity) {
        WebView web = (WebView) findClass(root(activity), WebView.class);
        // The data argument of the last loadDataWithBaseURL call is the HTML the screen rendered
        // most recently.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test public void bookChapterListFiltersMarksEmptyChaptersAndOpensTheIndex() {
        // The bookChapters extra opens the chapter list. Chapter 1 has no codes, so its row
        // carries the empty marker; chapter 2's row does not.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("bookChapters", true)).get();
        ListView list = (ListView) findClass(root(activity), ListView.class);
        assertEquals("۱  الفاتحة · رمزی ثبت نشده است", list.getAdapter().getItem(0));
        assertEquals("۲  البقرة", list.getAdapter().getItem(1));
        ((EditText) findClass(root(activity), EditText.class)).setText("۳");
        // The Persian digit 3 narrows the list to one chapter, and clicking that row starts
        // BookIndexActivity with chapter 3 as its int extra.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent index = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookIndexActivity.class.getName(), index.getComponent().getClassName());
        assertEquals(3, index.getIntExtra("chapter", 0));
    }

    @Test public void bookIndexListsFiltersAndOpensCodes() {
        BookIndexActivity activity = start(BookIndexActivity.class, new Intent());
        ListView list = (ListView) findClass(root(activity), ListView.class);
        // With no extras the index holds four entries. A filter matches by chapter name or by code
        // number: code 111 maps to verse 2:286, and a name with no codes shows the empty-result
        // message.
        assertEquals(4, list.getAdapter().getCount());
        EditText filter = (EditText) findClass(root(activity), EditText.class);
        filter.setText("عمران");
        assertEquals("3:26", list.getAdapter().getItem(0));
        filter.setText("رمز ۱۱۱");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2:286", list.getAdapter().getItem(0));
        filter.setText("کهف");
        assertTrue(shows(root(activity), "نتیجه‌ای برای این جست‌وجو ثبت نشده است"));
        filter.setText("");
        // getView builds row 0 directly so the tap can reach the code link inside it; the link
        // opens code 12 for verse 2:255 in the WebView.
        View row = list.getAdapter().getView(0, null, list);
        tap(row, "رمز ۱۲");
        assertTrue(shows(root(activity), "البقرة · آیهٔ ۲۵۵"));
        assertTrue(html(activity).contains("آیة‌الکرسی با نام"));
        assertTrue(html(activity).contains("پاورقی نمونه"));
        // The mushaf link carries the verse and verseDestination=true. MainActivity launched with
        // it lands on page 42, and back finishes it instead of staying in the reader.
        tap(root(activity), "مصحف · همین آیه");
        Intent mushaf = shadowOf(activity).getNextStartedActivity();
        assertEquals("2:255", mushaf.getStringExtra("bookVerse"));
        assertTrue(mushaf.getBooleanExtra("verseDestination", false));
        MainActivity reader = launch(mushaf).get();
        assertEquals(42, (int) ReaderTest.field(reader, "page"));
        reader.onBackPressed();
        assertTrue("back returns to the code", reader.isFinishing());
        // Back from the code text returns to the list. Started with chapter 2, the index shows
        // only that chapter's three entries.
        activity.onBackPressed();
        assertTrue(shows(root(activity), "فهرست رمز آیه"));
        BookIndexActivity chapter = start(BookIndexActivity.class, new Intent().putExtra("chapter", 2));
        assertTrue(shows(root(chapter), "البقرة"));
        assertEquals(3, ((ListView) findClass(root(chapter), ListView.class)).getAdapter().getCount());
    }

    @Test public void codeImageViewStepsToTheNextCode() {
        // Opened by verse, the image view steps from code 12 on 2:255 to code 40 on 2:256, and the
        // text view then shows code 40's HTML.
        BookIndexActivity activity = start(BookIndexActivity.class, new Intent().putExtra("verse", "2:255"));
        tap(root(activity), "تصویر رمز در کتاب");
        waitFor(() -> shows(root(activity), "رمز ۱۲ · اصل کتاب"));
        tap(root(activity), "صفحهٔ بعد");
        waitFor(() -> shows(root(activity), "البقرة · آیهٔ ۲۵۶"));
        waitFor(() -> shows(root(activity), "رمز ۴۰ · اصل کتاب"));
        tap(root(activity), "متن رمز");
        assertTrue(html(activity).contains("در دین اجباری نیست"));
    }

    @Test public void printedBookAndOriginalIndexOpenTheirPdfs() {
        // complete with page 0 opens the original book PDF at 1 of 94, and two next taps reach 3
        // of 94. Page 91 lies past the free part, so it shows the purchase offer.
        StudyBookActivity printed = start(StudyBookActivity.class, new Intent().putExtra("complete", true).putExtra("page", 0));
        assertTrue(shows(root(printed), "جلد و مقدمه · اصل کتاب · ۱ / ۹۴"));
        tapExact(root(printed), "صفحهٔ بعد");
        tapExact(root(printed), "صفحهٔ بعد");
        assertTrue(shows(root(printed), "اصل کتاب · ۳ / ۹۴"));
        StudyBookActivity locked = start(StudyBookActivity.class, new Intent().putExtra("complete", true).putExtra("page", 91));
        assertTrue(shows(root(locked), "این بخش به خرید کتاب نیاز دارد"));
        // index together with originalPdf opens the three-page PDF of the book's index.
        StudyBookActivity index = start(StudyBookActivity.class, new Intent().putExtra("complete", true)
                .putExtra("index", true).putExtra("originalPdf", true).putExtra("page", 0));
        assertTrue(shows(root(index), "فهرست کتاب · PDF اصلی · ۱ / ۳"));
        // Menu item 3 saves a bookmark and item 4 returns to it. A code keeps its bookmark apart
        // from the book-wide one: before any save, item 4 leaves the page at 1; saving on page 2
        // leaves the stored book-wide value at 4; after stepping back, item 4 returns to page 2.
        // getPreferences(0) here reads the same "StudyBookActivity" file that was written above.
        RuntimeEnvironment.getApplication().getSharedPreferences("StudyBookActivity", 0).edit().putInt("bookmark", 4).commit();
        StudyBookActivity code = start(StudyBookActivity.class, new Intent().putExtra("complete", true).putExtra("code", 40));
        menu(code, 4);
        assertEquals("a code's bookmark stays in the code", 1, (int) ReaderTest.field(code, "page"));
        tapExact(root(code), "صفحهٔ بعد");
        menu(code, 3);
        assertEquals(4, code.getPreferences(0).getInt("bookmark", -1));
        tapExact(root(code), "صفحهٔ قبل");
        menu(code, 4);
        assertEquals(2, (int) ReaderTest.field(code, "page"));
    }

    @Test public void lockedCodesShowTheOfferAndStepToTheNextCode() {
        // The Bundle is passed to create() as saved state, so the activity comes back on verse
        // 2:286 with selectable text off. That verse is code 111, past the free 110, so the offer
        // shows.
        Bundle saved = new Bundle();
        saved.putBoolean("selectableText", false);
        saved.putString("verse", "2:286");
        ActivityController<BookIndexActivity> controller = Robolectric.buildActivity(BookIndexActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookIndexActivity.class));
        BookIndexActivity activity = controller.create(saved).start().resume().visible().get();
        shadowIdle();
        assertTrue(shows(root(activity), "این بخش به خرید کتاب نیاز دارد"));
        // Next moves to verse 3:26, which is also locked, and the buy button starts
        // BookPurchaseActivity.
        tapExact(root(activity), "بعد");
        assertTrue(shows(root(activity), "آل عمران · آیهٔ ۲۶"));
        assertTrue(shows(root(activity), "این بخش به خرید کتاب نیاز دارد"));
        tap(root(activity), "خرید نسخهٔ کامل کتاب");
        assertEquals(BookPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void popularCodesListTheirLinks() {
        // Popular codes are rendered as quran-index links that carry the verse and the code
        // number.
        BookIndexActivity activity = start(BookIndexActivity.class, new Intent().putExtra("popular", true));
        assertTrue(shows(root(activity), "رمزهای پُرکاربرد"));
        assertTrue(html(activity).contains("quran-index://verse/2:255?code=12"));
    }

    @Test public void sampleBookRedPhrasesAndNotesBrowser() {
        // With no extras the 22-page sample opens. On its third page, tapping a red phrase opens
        // note 1's dialog.
        StudyBookActivity activity = start(StudyBookActivity.class, new Intent());
        assertTrue(shows(root(activity), "کتاب آموزشی — نمونهٔ موجود · صفحهٔ ۱ از ۲۲"));
        tapExact(root(activity), "صفحهٔ بعد");
        tapExact(root(activity), "صفحهٔ بعد");
        tap(root(activity), "عبارت قرمز را لمس کنید");
        assertTrue(shows(top(activity), "نکتهٔ 1 · ستایش و پروردگاری"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // The notes browser lists three notes; the search 112:1 leaves one, marked as part of the
        // paid book. Back closes the browser but keeps the activity on its page.
        tap(root(activity), "مرور نکات");
        ListView notes = (ListView) findClass(root(activity), ListView.class);
        assertEquals(3, notes.getAdapter().getCount());
        EditText search = (EditText) findClass(root(activity), EditText.class);
        search.setText("112:1");
        assertEquals(1, notes.getAdapter().getCount());
        assertTrue(shows(notes.getAdapter().getView(0, null, notes), "بخش پولی کتاب"));
        activity.onBackPressed(); shadowIdle();
        assertTrue(shows(root(activity), "مرور نکات"));
    }

    @Test public void studyBookTextVersionTurnsJumpsZoomsBookmarksSearchesAndLocks() {
        // In text mode, the jump dialog rejects 93 with an error and accepts 5. After that jump,
        // saving the bookmark stores 6, not 5.
        Intent text = new Intent().putExtra("complete", true).putExtra("selectableText", true).putExtra("page", 0);
        StudyBookActivity activity = start(StudyBookActivity.class, text);
        assertTrue(shows(root(activity), "جلد و مقدمه · صفحهٔ ۱"));
        tapExact(root(activity), "صفحهٔ بعد");
        assertTrue(shows(root(activity), "جلد و مقدمه · صفحهٔ ۲"));
        tap(root(activity), "نسخهٔ متنی");
        EditText number = (EditText) findClass(top(activity), EditText.class);
        number.setText("93");
        tapExact(top(activity), "رفتن");
        assertNotNull(number.getError());
        number.setText("5");
        tapExact(top(activity), "رفتن");
        assertTrue(shows(root(activity), "صفحهٔ ۵ کتاب"));
        // The text starts at 23px, and menu item 1 raises it to 29px.
        assertTrue(html(activity).contains("font-size:23px"));
        menu(activity, 1);
        assertTrue(html(activity).contains("font-size:29px"));
        menu(activity, 3);
        assertEquals(6, activity.getPreferences(0).getInt("bookmark", -1));
        // After one step back, menu item 4 returns to the bookmarked book page 5.
        tapExact(root(activity), "صفحهٔ قبل");
        menu(activity, 4);
        assertTrue(shows(root(activity), "صفحهٔ ۵ کتاب"));
        // Hiding the buttons removes the next-page button from the view tree until the study
        // buttons are shown again.
        tap(root(activity), "پنهان کردن دکمه‌ها");
        assertFalse(shows(root(activity), "صفحهٔ بعد"));
        tap(root(activity), "نمایش دکمه‌های مطالعه");
        assertTrue(shows(root(activity), "صفحهٔ بعد"));
        tap(root(activity), "نسخهٔ متنی");
        number = (EditText) findClass(top(activity), EditText.class);
        // Typed page 90 is locked, so the purchase offer replaces the text.
        number.setText("90");
        tapExact(top(activity), "رفتن");
        assertTrue(shows(root(activity), "این بخش به خرید کتاب نیاز دارد"));
        tap(root(activity), "جست‌وجو در کتاب");
        EditText query = (EditText) findClass(top(activity), EditText.class);
        // The Persian digits for 12 put code 12 first, and clicking it starts an activity with
        // page extra 6.
        query.setText("۱۲");
        settle(300);
        ListView results = (ListView) findClass(top(activity), ListView.class);
        assertTrue(((String) results.getAdapter().getItem(0)).startsWith("رمز ۱۲ · "));
        results.performItemClick(null, 0, 0); shadowIdle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(6, opened.getIntExtra("page", 0));
        // Text from the paid part is still found, but its row ends with the purchase-needed mark.
        query.setText("بخش پولی");
        settle(300);
        assertTrue(((String) results.getAdapter().getItem(0)).endsWith("نیازمند خرید نسخهٔ کامل"));
    }
}
