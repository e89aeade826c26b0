/*
 * Launches MainActivity from the launcher intent and checks that the loading card is shown before
 * the home screen and its three study actions appear. It then checks the loaded QuranData: the
 * chapter and verse counts, and the page and juz of verse 2:255. The cache reset and the lock on
 * QuranData.class together let the loading state be seen whatever order the tests run in.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherShowsLoadingThenHome() throws Exception {
        // An earlier test may have loaded the data already. With the cache cleared and its lock
        // held, the loader waits, so the loading card is still up when it is checked.
        Field cached = QuranData.class.getDeclaredField("cached");
        cached.setAccessible(true);
        // Passing null as the target sets the static field, so this test always starts from an
        // empty cache.
        cached.set(null, null);
        ActivityController<MainActivity> controller;
        synchronized (QuranData.class) {
            controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            assertTrue(shows(root(controller.get()), "در حال آماده"));
        }
        MainActivity activity = controller.get();
        waitFor(() -> shows(root(activity), "فهرست کتاب"));
        for (String action : new String[]{"مطالعهٔ کتاب", "رمزهای پرکاربرد", "تمرین حفظ"})
            assertTrue(action, shows(root(activity), action));
        QuranData data = QuranData.get(activity);
        assertEquals(114, data.chapters.size());
        // Searching "2:255" returns a list, and only its first entry is checked: page 42, juz 3.
        assertEquals(6236, data.verses.size());
        QuranData.Verse kursi = data.search("2:255").get(0);
        assertEquals(42, kursi.page);
        assertEquals(3, kursi.juz);
    }
}
