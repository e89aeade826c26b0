package ir.garvalix.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers that drive the screens as a person would: find a label, tap it, wait. */
final class Screens {
    private Screens() {}

    /** Marks every first-use tutorial as done, so no overlay covers the screen under test. */
    static void skipTutorials() {
        android.content.SharedPreferences.Editor done = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("section-tutorial", 0).edit();
        for (SectionTutorial.Topic topic : SectionTutorial.Topic.values()) done.putInt(topic.name(), -1);
        done.commit();
    }

    /** Launches MainActivity as the launcher does, with tutorials done, and waits for home. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launch(android.content.Intent intent) {
        skipTutorials();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> controller.get().getWindow().getDecorView().findViewWithTag(AppNavigation.TAG) != null);
        return controller;
    }

    static MainActivity launch() {
        return launch(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)).get();
    }

    /** Switches the reader on screen to verses and translation, through its options sheet. */
    static void verses(MainActivity activity) {
        tap(root(activity), "گزینه‌های مصحف");
        tap(top(activity), "آیات و ترجمه");
        waitFor(() -> findClass(root(activity), MadaniVerseView.class) != null);
    }

    /** Taps the bottom bar item at the position (0 Quran, 1 search, 2 home, 3 library, 4 settings). */
    static void tab(Activity activity, int position) {
        ViewGroup bar = root(activity).findViewWithTag(AppNavigation.TAG);
        bar.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work runs meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets posted and delayed work (such as the 220 ms search delay) run. */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        SystemClock.sleep(0);
    }

    static void shadowIdle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The top dialog's window, or the activity when none is open. */
    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root(activity);
    }

    static List<View> all(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence description = view.getContentDescription();
        if (shown != null && shown.toString().contains(text)
                || description != null && description.toString().contains(text)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    static View find(View root, String text) {
        List<View> found = all(root, text);
        return found.isEmpty() ? null : found.get(0);
    }

    static View findClass(View view, Class<?> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findClass(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static boolean shows(View root, String text) { return find(root, text) != null; }

    /** Taps the view whose text is exactly the given one. */
    static void tapExact(View root, String text) {
        for (View view : all(root, text)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view reads " + text);
    }

    /** Taps the first view showing the text, or its nearest clickable parent. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
