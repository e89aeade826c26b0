/*
 * Shows the screen for buying or restoring the full book. onCreate reads the dark-mode flag and
 * creates a BookBilling whose callback is buildScreen, so billing state changes rebuild the view.
 * buildScreen throws away and recreates the whole view tree on each call, and picks one of three
 * states: unlocked, purchasable (configured), or unavailable. onResume rebuilds it as well.
 * Billing results from onActivityResult are passed to BookBilling, which is closed in onDestroy.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class BookPurchaseActivity extends Activity {
    /**
     * Read once in onCreate and not refreshed on resume, so a theme change made elsewhere only
     * shows after the activity is recreated.
     */
    private boolean night;
    private BookBilling billing;

    /**
     * The flag travels as the "restorePurchase" extra, which onCreate reads back.
     */
    static void open(Activity activity, boolean restoreAfterOpening) {
        activity.startActivity(new Intent(activity, BookPurchaseActivity.class)
                .putExtra("restorePurchase", restoreAfterOpening));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        night = getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("dark", false);
        // billing must exist before the first buildScreen, because the buttons bind billing::buy
        // and billing::restore.
        billing = new BookBilling(this, this::buildScreen);
        buildScreen();
        // state == null limits the automatic restore to first creation, so a recreated activity
        // (for example after rotation) does not start it again. It also requires billing to be
        // configured.
        if (state == null && getIntent().getBooleanExtra("restorePurchase", false)
                && BookBilling.configured(this)) billing.restore();
    }

    private void buildScreen() {
        // buildScreen can run as a billing callback after the activity has begun finishing.
        // Returning here avoids calling setContentView on a dying activity.
        if (isFinishing() || isDestroyed()) return;
        // Both flags are re-read on every build, so a completed purchase or restore shows up on
        // the next rebuild.
        boolean unlocked = BookBilling.unlocked(this);
        boolean configured = BookBilling.configured(this);
        getWindow().setStatusBarColor(0xff102a2d);
        getWindow().setNavigationBarColor(night ? 0xff0e1916 : 0xffffffff);
        // Clears the light status-bar flag so the status bar icons stay light over the dark
        // status color; in day mode the white navigation bar gets dark icons.
        getWindow().getDecorView().setSystemUiVisibility(night ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout layout = BookOffer.column(this);
        layout.setBackgroundColor(night ? 0xff10241f : 0xfff7f6f0);
        layout.addView(UiStyle.toolbar(this, "خرید و بازیابی کتاب", night, this::finish));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = BookOffer.column(this);
        int gap = UiStyle.dp(this, 16);
        root.setPadding(gap, gap, gap, gap);
        scroll.addView(root);
        // Height 0 with weight 1 makes the scroll area fill exactly the space between the toolbar
        // and the navigation bar.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout book = BookOffer.column(this);
        book.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = UiStyle.dp(this, 20);
        book.setPadding(pad, pad, pad, pad);
        book.setBackground(BookDesign.panel(this, true, night));
        BookDesign.Cover cover = new BookDesign.Cover(this);
        // The cover is decorative, so screen readers skip it.
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        book.addView(cover, new LinearLayout.LayoutParams(
                UiStyle.dp(this, 78), UiStyle.dp(this, 104)));
        BookOffer.gap(this, book, 10);
        book.addView(BookOffer.label(this, "کتاب رمز آیه", 27, 0xfffff4e4, true));
        book.addView(BookOffer.label(this, unlocked
                        ? "نسخهٔ کامل شما فعال است"
                        : "دسترسی به متن کامل و همهٔ رمزها",
                16, 0xffe6d3aa, false));
        book.addView(new BookDesign.Divider(this, true),
                new LinearLayout.LayoutParams(-1, UiStyle.dp(this, 24)));
        book.addView(BookOffer.label(this,
                unlocked ? "مطالعهٔ کامل و آفلاین"
                        : "خرید دائمی · مطالعهٔ آفلاین",
                14, 0xfffff4e4, true));
        root.addView(book, new LinearLayout.LayoutParams(-1, -2));
        BookOffer.gap(this, root, 14);

        LinearLayout actions = BookOffer.column(this);
        actions.setPadding(pad, pad, pad, pad);
        actions.setBackground(UiStyle.surface(this, night ? 0xff1a3028 : 0xfffffcf4,
                night ? 0xff425949 : 0xffe0d1b3, 18));
        actions.addView(BookOffer.label(this, unlocked
                        ? "مطالعهٔ کتاب"
                        : configured ? "خرید از بازار" : "خرید فعلاً در دسترس نیست",
                19, night ? 0xffe9e9d8 : 0xff182b25, true));
        BookOffer.gap(this, actions, 6);
        actions.addView(BookOffer.label(this, unlocked
                        ? "متن کامل و رمزهای کتاب در دسترس شماست."
                        : configured
                        ? "مبلغ نهایی در صفحهٔ پرداخت بازار، پیش از تأیید خرید نمایش داده می‌شود."
                        : "می‌توانید بخش رایگان را تا صفحهٔ ۸۹ مطالعه کنید.",
                14, night ? 0xffc7d6ca : 0xff41564b, false));

        Runnable studyRunnable = () -> startActivity(new Intent(this, StudyBookActivity.class)
                .putExtra("complete", true).putExtra("page", 0));
        String studyLabel = "مطالعهٔ رایگان تا صفحهٔ ۸۹";
        // Three buttons appear only when the book is locked and billing is configured. Otherwise a
        // single primary button opens study: the full version if unlocked, the free part if not.
        // Both cases launch the same intent.
        if (!unlocked && configured) {
            purchaseAction(actions, "خرید نسخهٔ کامل", true, billing::buy);
            purchaseAction(actions, studyLabel, false, studyRunnable);
            purchaseAction(actions, "بازیابی خرید قبلی", false, billing::restore);
        } else {
            purchaseAction(actions, unlocked ? "مطالعهٔ نسخهٔ کامل" : studyLabel,
                    true, studyRunnable);
        }
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // Tab index 3 is highlighted. Choosing a tab returns to MainActivity: CLEAR_TOP removes
        // the activities above it, SINGLE_TOP reuses the existing instance instead of creating a
        // new one, and the target travels in the DESTINATION extra.
        layout.addView(AppNavigation.bar(this, night, 3,
                target -> startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(AppNavigation.DESTINATION, target))));
        setContentView(layout);
    }

    /**
     * Builds a full-width button with a 48dp minimum touch height and a 9dp top margin. Primary
     * buttons use the dark green fill and gold border in both themes. Secondary buttons switch
     * colors with night.
     */
    private void purchaseAction(LinearLayout parent, String label, boolean primary,
                                Runnable action) {
        TextView button = BookOffer.label(this, label, 15,
                primary ? 0xffffefd1 : night ? 0xffe1ebe4 : 0xff124c3f, true);
        button.setPadding(UiStyle.dp(this, 12), UiStyle.dp(this, 8),
                UiStyle.dp(this, 12), UiStyle.dp(this, 8));
        button.setMinHeight(UiStyle.dp(this, 48));
        button.setFocusable(true);
        // With a null mask layer, the 0x33-alpha ripple is clipped to the rounded surface drawn
        // beneath it.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                0x33c6a46a), UiStyle.surface(this, primary
                ? 0xff144c3c : night ? 0xff203a30 : 0xfff6f0e2,
                primary ? 0xffb48a4a : night ? 0xff587267 : 0xffd8c8a9, 12), null));
        button.setOnClickListener(view -> action.run());
        UiMotion.touch(button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiStyle.dp(this, 9);
        parent.addView(button, params);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilding on resume picks up unlock changes made while the activity was in the
        // background, such as on returning from a payment screen.
        if (billing != null) buildScreen();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 7041 go to billing. Any other request code is ignored
        // here.
        if (requestCode == 7041) billing.result(resultCode, data);
    }

    @Override protected void onDestroy() {
        // Billing is released before super.onDestroy.
        if (billing != null) billing.close();
        super.onDestroy();
    }
}
