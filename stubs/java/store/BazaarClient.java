/*
 * Stand-in for the Cafe Bazaar in-app billing client, which is a store service that cannot be had
 * here. It takes no payment: it answers as the store of a user who has not paid, so a purchase
 * never completes and a restore finds nothing. OWNED is the store's list of products this user
 * has bought; nothing in the app adds to it.
 */
package store;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class BazaarClient {
    /** Receives the store's answer: whether the user owns the product. */
    public interface Answer { void owned(boolean owned); }

    public static final Set<String> OWNED = Collections.synchronizedSet(new HashSet<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean closed;

    /** The store app is present on the device. */
    public static boolean installed() { return true; }

    public static boolean owns(String product) { return OWNED.contains(product); }

    /** Asks the store to sell the product; the stand-in shows no payment page. */
    public void purchase(Activity activity, String product, int requestCode, Answer answer) { reply(product, answer); }

    /** Asks the store for the user's earlier purchase of the product. */
    public void restore(String product, Answer answer) { reply(product, answer); }

    /** Hands the store's payment page result back; only the store's own list decides. */
    public void result(int resultCode, Intent data, String product, Answer answer) { reply(product, answer); }

    public void close() { closed = true; main.removeCallbacksAndMessages(null); }

    private void reply(String product, Answer answer) {
        main.post(() -> { if (!closed) answer.owned(owns(product)); });
    }
}
