package ir.garvalix.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import store.BazaarClient;

/**
 * Purchase state of the complete book, kept by the store (Bazaar). Pages 1 to 89 of the book and
 * the first 110 codes are free; everything else opens only once the store confirms the purchase.
 * After each store answer the owner's changed callback runs, so its screen rebuilds.
 */
final class BookBilling {
    static final String PRODUCT = "ramze_ayeh_full";
    /** Request code of the store's payment page; the activities forward its result to result(). */
    static final int REQUEST = 7041;
    private static final int FREE_PAGES = 89, FREE_CODES = 110;
    private final Activity activity;
    private final Runnable changed;
    private final BazaarClient store = new BazaarClient();

    BookBilling(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
    }

    static boolean unlocked(Context context) { return BazaarClient.owns(PRODUCT); }

    /** Buying is offered only while the store can be reached on this device. */
    static boolean configured(Context context) { return BazaarClient.installed(); }

    /** page is 0-based, counted from the book's first page: 0 to 88 are pages 1 to 89. */
    static boolean allowed(Context context, int page) { return page < FREE_PAGES || unlocked(context); }

    static boolean allowedCode(Context context, int code) { return code <= FREE_CODES || unlocked(context); }

    /** A note with book pages (1-based) is allowed when all of them are; a code lesson by its id. */
    static boolean allowedLesson(Context context, JSONObject lesson) {
        JSONArray pages = lesson.optJSONArray("pages");
        if (pages == null) return allowedCode(context, lesson.optInt("id"));
        for (int i = 0; i < pages.length(); i++) if (!allowed(context, pages.optInt(i) - 1)) return false;
        return true;
    }

    void buy() { store.purchase(activity, PRODUCT, REQUEST, owned -> answer(owned, "خرید انجام نشد؛ نسخهٔ کامل فعال نشد")); }

    void restore() { store.restore(PRODUCT, owned -> answer(owned, "خریدی برای بازیابی پیدا نشد")); }

    void result(int resultCode, Intent data) {
        store.result(resultCode, data, PRODUCT, owned -> answer(owned, "خرید انجام نشد؛ نسخهٔ کامل فعال نشد"));
    }

    void close() { store.close(); }

    private void answer(boolean owned, String refused) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Toast.makeText(activity, owned ? "نسخهٔ کامل کتاب فعال شد" : refused, Toast.LENGTH_LONG).show();
        changed.run();
    }
}
