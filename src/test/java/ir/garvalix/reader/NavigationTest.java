/*
 * Checks MainActivity navigation: the bottom-bar tabs, back walking through the screen history,
 * intent extras that choose the opening screen, and the screen and history surviving recreation.
 * Back from a screen opened from home, or from a tab, leads to the home screen instead of
 * finishing the activity.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test public void bottomBarOpensEachTabAndBackWalksTheHistoryHome() {
        MainActivity activity = launch();
        tab(activity, 1); assertTrue(shows(root(activity), "جستجو در قرآن"));
        tab(activity, 3); assertTrue(shows(root(activity), "ارتباط با ما"));
        tab(activity, 4); assertTrue(shows(root(activity), "حالت شب"));
        tab(activity, 0); assertTrue(shows(root(activity), "ورق بعد"));
        tab(activity, 2);
        tap(root(activity), "تمرین حفظ");
        assertTrue(shows(root(activity), "شروع تمرین روی مصحف"));
        activity.onBackPressed(); shadowIdle();
        assertTrue(shows(root(activity), "فهرست کتاب"));
        tab(activity, 1);
        activity.onBackPressed(); shadowIdle();
        assertTrue(shows(root(activity), "فهرست کتاب"));
    }

    @Test public void intentExtrasLandWhereTheySay() {
        // bookVerse 2:255 opens the reader on page 42. newIntent then reroutes the running
        // activity: DESTINATION 2 gives the search screen and bookChapters the chapter list.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("bookVerse", "2:255").putExtra("bookChapter", 2));
        MainActivity activity = controller.get();
        assertTrue(shows(root(activity), "صفحهٔ ۴۲"));
        controller.newIntent(new Intent().putExtra(AppNavigation.DESTINATION, 2)); shadowIdle();
        assertTrue(shows(root(activity), "جستجو در قرآن"));
        controller.newIntent(new Intent().putExtra("bookChapters", true)); shadowIdle();
        assertTrue(shows(root(activity), "فهرست سوره‌ها"));
        // An unknown root is consumed and ignored.
        controller.newIntent(new Intent().putExtra(AppNavigation.DESTINATION, 9)); shadowIdle();
        assertTrue(shows(root(activity), "فهرست سوره‌ها"));
    }

    @Test public void screenAndHistorySurviveRecreation() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        tap(root(controller.get()), "تمرین حفظ");
        // recreate() destroys and rebuilds the activity, so the practice screen and the home entry
        // beneath it must come back from saved state. One back press then shows home with no
        // practice screen left.
        controller.recreate();
        MainActivity again = controller.get();
        waitFor(() -> shows(root(again), "شروع تمرین روی مصحف"));
        again.onBackPressed(); shadowIdle();
        assertTrue(shows(root(again), "فهرست کتاب"));
        assertFalse(shows(root(again), "شروع تمرین روی مصحف"));
    }
}
