/*
 * Builds a bottom tab bar of five icon-and-label items and places a screen's content above it.
 * bar() creates one vertical item for each TABS entry, using the same index into LABELS and into
 * its local icon symbol list. It highlights the item whose tab id equals selected and reports taps
 * through Select.open with that item's id. wrap() tints the system bars, stacks the content over a
 * bar with tab 6 selected, and sends every tap to MainActivity with the chosen id in the
 * DESTINATION extra.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppNavigation {
    static final String DESTINATION = "navigationRoot";
    static final String TAG = "app-bottom-navigation";
    /**
     * LABELS, TABS and the symbols array in bar() are parallel, so entry i of each describes one
     * item.
     */
    static final String[] LABELS = {"قرآن", "جستجو", "خانه", "کتابخانه", "تنظیمات"};
    /**
     * TABS holds the ids handed to Select.open and compared with the selected argument; they are
     * not positions in the bar.
     */
    static final int[] TABS = {0, 2, 6, 3, 4};

    /**
     * Receives the TABS id of the tapped item.
     */
    interface Select { void open(int tab); }

    static LinearLayout bar(Activity activity, boolean dark, int selected, Select select) {
        LinearLayout nav = new LinearLayout(activity);
        nav.setTag(TAG);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        // With right-to-left direction the first array entry sits at the right edge and the last
        // at the left.
        nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(UiStyle.dp(activity, 8), UiStyle.dp(activity, 8), UiStyle.dp(activity, 8), UiStyle.dp(activity, 8));
        nav.setBackgroundColor(dark ? 0xFF172620 : Color.WHITE);
        nav.setElevation(UiStyle.dp(activity, 10));
        nav.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String[] symbols = {"read", "search", "book", "library", "settings"};
        for (int i = 0; i < TABS.length; i++) {
            final int tab = TABS[i];
            // Matching is by id, so passing 6 highlights the third item, and an id not in TABS
            // highlights none.
            boolean active = selected == tab;
            int color = active ? (dark ? 0xFFBCE2D8 : 0xFF124C3F) : (dark ? 0xFFADC0BD : 0xFF566765);
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, UiStyle.dp(activity, 4), 0, UiStyle.dp(activity, 4));
            item.setMinimumHeight(UiStyle.dp(activity, 52));
            FrameLayout indicator = new FrameLayout(activity);
            if (active) indicator.setBackground(UiStyle.surface(activity, dark ? 0xFF24493D : 0xFFE6F0EB, 0, 18));
            int iconSize = UiStyle.dp(activity, 24);
            indicator.addView(new UiStyle.Icon(activity, symbols[i], color), new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
            item.addView(indicator, new LinearLayout.LayoutParams(UiStyle.dp(activity, 52), UiStyle.dp(activity, 30)));
            item.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x29124C3F), null, UiStyle.surface(activity, 0xFFFFFFFF, 0, 16)));
            TextView text = new TextView(activity);
            text.setText(LABELS[i]);
            text.setTextSize(10);
            text.setTextColor(color);
            text.setTypeface(UiStyle.uiFont(activity, active));
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            item.setContentDescription(LABELS[i]);
            item.setSelected(active);
            item.setFocusable(true);
            // tab is a final copy made on each pass, so each listener captures its own id and not
            // the loop index.
            item.setOnClickListener(v -> select.open(tab));
            UiMotion.touch(item);
            // Zero width with weight 1 gives the five items equal shares of the bar's width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(UiStyle.dp(activity, 3), UiStyle.dp(activity, 3), UiStyle.dp(activity, 3), UiStyle.dp(activity, 3));
            nav.addView(item, params);
        }
        return nav;
    }

    static View wrap(Activity activity, View content, boolean dark) {
        activity.getWindow().setStatusBarColor(0xFF102A2D);
        activity.getWindow().setNavigationBarColor(dark ? 0xFF0E1916 : Color.WHITE);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the content take all the vertical space the bar leaves.
        frame.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // CLEAR_TOP with SINGLE_TOP makes an existing MainActivity in the task receive the intent
        // instead of a new copy being stacked, and closes the activities above it.
        frame.addView(bar(activity, dark, 6, tab -> activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(DESTINATION, tab))));
        return frame;
    }
}
