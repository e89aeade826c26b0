/*
 * Covers the verse index's chapter and juz lists, and the Quran search with its scope spinner,
 * both on MainActivity. Adapter item ids carry the meaning: chapter numbers in the chapter list,
 * the id of each juz's first verse in the juz list, and verse ids in verse lists and search
 * results. Verse 2:255 has id 262 throughout. After a chapter name is searched, the first result
 * row has id -2.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {
    /** The verse index (tab 1) has no bottom-bar item; it comes back with a saved screen. */
    static MainActivity index() {
        skipTutorials();
        // create(saved) hands the Bundle to onCreate as saved state, and that is how tab 1 is
        // selected.
        android.os.Bundle saved = new android.os.Bundle();
        saved.putInt("tab", 1);
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_MAIN)).create(saved).start().resume().visible().get();
        waitFor(() -> shows(root(activity), "۱۱۴ سوره"));
        return activity;
    }

    @Test public void chapterIndexFiltersListsJuzAndOpensAVerse() {
        MainActivity activity = index();
        ListView chapters = (ListView) findClass(root(activity), ListView.class);
        assertEquals(114, chapters.getAdapter().getCount());
        EditText filter = (EditText) findClass(root(activity), EditText.class);
        filter.setText("بقره");
        assertEquals(1, chapters.getAdapter().getCount());
        assertEquals(2L, chapters.getAdapter().getItemId(0));
        // The Persian digits for 21 match chapter 21 by its number, again as a single row.
        filter.setText("۲۱");
        assertEquals(21L, chapters.getAdapter().getItemId(0));
        assertEquals(1, chapters.getAdapter().getCount());
        tapExact(root(activity), "جزءها");
        ListView juz = (ListView) findClass(root(activity), ListView.class);
        assertEquals(30, juz.getAdapter().getCount());
        // Row 2 is juz 3, so its id equals juzStart[3], which shows the array is indexed by juz
        // number.
        assertEquals(QuranData.peek().juzStart[3], juz.getAdapter().getItemId(2));
        tapExact(root(activity), "سوره‌ها");
        chapters = (ListView) findClass(root(activity), ListView.class);
        // The screen comes back with its filter as it was left.
        assertEquals(21L, chapters.getAdapter().getItemId(0));
        ((EditText) findClass(root(activity), EditText.class)).setText("");
        // With the filter cleared, clicking position 1 with id 2 opens chapter 2's 286 verses.
        chapters.performItemClick(null, 1, 2);
        shadowIdle();
        assertTrue(shows(root(activity), "شروع تلاوت"));
        ListView verses = (ListView) findClass(root(activity), ListView.class);
        assertEquals(286, verses.getAdapter().getCount());
        // Position 254 is verse 255 and id 262 is its verse id. A long click shows its details,
        // and a click jumps to page 42 and makes 262 the current verse.
        assertTrue(verses.getOnItemLongClickListener().onItemLongClick(verses, null, 254, 262));
        assertTrue(shows(top(activity), "آیهٔ ۲۵۵ · البقرة"));
        verses.performItemClick(null, 254, 262);
        shadowIdle();
        assertEquals(42, (int) ReaderTest.field(activity, "page"));
        assertEquals(262, AudioTest.currentId(activity));
    }

    @Test public void searchFindsTextReferencesAndChapters() {
        MainActivity activity = launch();
        tab(activity, 1);
        EditText query = (EditText) findClass(root(activity), EditText.class);
        ListView results = (ListView) findClass(root(activity), ListView.class);
        // A word from the Arabic text matches at least three verses. A reference in Persian
        // digits, or a chapter name with a verse number, puts verse id 262 last in the results.
        query.setText("ٱلۡقَيُّومُ");
        waitForResults(activity);
        assertTrue(results.getAdapter().getCount() >= 3);
        query.setText("۲:۲۵۵");
        waitForResults(activity);
        assertEquals(262L, results.getAdapter().getItemId(results.getAdapter().getCount() - 1));
        query.setText("بقره ۲۵۵");
        waitForResults(activity);
        assertEquals(262L, results.getAdapter().getItemId(results.getAdapter().getCount() - 1));
        query.setText("بقره");
        waitForResults(activity);
        assertEquals(-2L, results.getAdapter().getItemId(0));
        // For this query, scope 1 finds no verse, while scope 2 lists all 6236 verses.
        Spinner scope = (Spinner) findClass(root(activity), Spinner.class);
        query.setText("فولادوند");
        scope.setSelection(1); shadowIdle();
        waitForResults(activity);
        assertTrue(shows(root(activity), "آیه‌ای پیدا نشد"));
        scope.setSelection(2); shadowIdle();
        waitForResults(activity);
        assertEquals(6236, results.getAdapter().getCount());
        // The scope is set back to 0 before the last query. Clicking the last result switches to
        // tab 0 with verse 262 current.
        scope.setSelection(0); shadowIdle();
        query.setText("2:255");
        waitForResults(activity);
        results.performItemClick(null, results.getAdapter().getCount() - 1, 262);
        shadowIdle();
        assertEquals(0, (int) ReaderTest.field(activity, "tab"));
        assertEquals(262, AudioTest.currentId(activity));
    }

    static void waitForResults(MainActivity activity) {
        // The fixed settle comes first so the searching label has had time to appear; the wait
        // then ends once it is gone.
        settle(250);
        waitFor(() -> !shows(root(activity), "در حال جست‌وجو"));
    }
}
