package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherShowsLoadingThenHome() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity activity = controller.get();
        assertTrue(shows(root(activity), "در حال آماده"));
        waitFor(() -> shows(root(activity), "فهرست کتاب"));
        for (String action : new String[]{"مطالعهٔ کتاب", "رمزهای پرکاربرد", "تمرین حفظ"})
            assertTrue(action, shows(root(activity), action));
        QuranData data = QuranData.get(activity);
        assertEquals(114, data.chapters.size());
        assertEquals(6236, data.verses.size());
        QuranData.Verse kursi = data.search("2:255").get(0);
        assertEquals(42, kursi.page);
        assertEquals(3, kursi.juz);
    }
}
