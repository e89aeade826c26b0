/*
 * Builds the right-to-left views for the offer shown when book content is locked. column, label,
 * gap and action are small factories that card combines into a panel with a cover, title,
 * description and divider. locked puts that card in a scrolling screen with three actions: buy and
 * restore open BookPurchaseActivity with its restore flag false or true, and free study opens
 * StudyBookActivity with complete set to true and page 0.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class BookOffer {
    static LinearLayout column(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    /**
     * The size goes to setTextSize, so it is read as scaled pixels. Line spacing adds 3dp on top
     * of a 1.15 multiplier. FIRST_STRONG_RTL falls back to right-to-left when the text has no
     * strongly directional character.
     */
    static TextView label(Activity activity, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        view.setLineSpacing(UiStyle.dp(activity, 3), 1.15f);
        view.setTypeface(UiStyle.uiFont(activity, bold));
        return view;
    }

    /**
     * Adds an empty view 1px wide and dp tall. It only spaces items vertically when the parent is
     * a vertical column.
     */
    static void gap(Activity activity, LinearLayout parent, int dp) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, UiStyle.dp(activity, dp)));
    }

    /**
     * The button is a bold 16sp label styled by BookDesign. The -1/-2 params mean match-parent
     * width and wrap-content height, with a 10dp top margin. It is returned so the caller can
     * adjust it further.
     */
    static TextView action(Activity activity, LinearLayout parent, String text,
                           boolean gold, Runnable action) {
        TextView button = label(activity, text, 16, 0xfffff4e4, true);
        BookDesign.styleButton(button, gold, true);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiStyle.dp(activity, 10);
        parent.addView(button, params);
        return button;
    }

    /**
     * In the header row the cover is fixed at 44×60dp. The title has width 0 and weight 1, so it
     * takes whatever width is left beside the cover.
     */
    static LinearLayout card(Activity activity, boolean night, String title, String description) {
        LinearLayout layout = column(activity);
        int pad = UiStyle.dp(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(BookDesign.panel(activity, true, night));
        LinearLayout top = new LinearLayout(activity);
        top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(new BookDesign.Cover(activity), new LinearLayout.LayoutParams(
                UiStyle.dp(activity, 44), UiStyle.dp(activity, 60)));
        top.addView(label(activity, title, 21, 0xfffff4e4, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(top, new LinearLayout.LayoutParams(-1, -2));
        gap(activity, layout, 12);
        layout.addView(label(activity, description, 15, 0xffdce5d6, false));
        layout.addView(new BookDesign.Divider(activity, true),
                new LinearLayout.LayoutParams(-1, UiStyle.dp(activity, 28)));
        return layout;
    }

    static ScrollView locked(Activity activity, boolean night) {
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches root to at least the screen height, so a short card still sits on
        // a full-height background.
        scroll.setFillViewport(true);
        LinearLayout root = column(activity);
        int gap = UiStyle.dp(activity, 16);
        root.setPadding(gap, gap, gap, gap);
        scroll.addView(root);

        LinearLayout card = card(activity, night,
                "این بخش به خرید کتاب نیاز دارد",
                "برای خواندن این رمز، نسخهٔ کامل کتاب رمز آیه را تهیه کنید.");
        card.addView(label(activity,
                "تمام رمزها و متن کامل کتاب\nخرید دائمی · مطالعهٔ آفلاین",
                15, 0xffedc28e, true));
        action(activity, card, "خرید نسخهٔ کامل کتاب", true,
                () -> BookPurchaseActivity.open(activity, false));
        action(activity, card, "قبلاً خریده‌ام؛ بازیابی خرید", false,
                () -> BookPurchaseActivity.open(activity, true));
        // Opens the same StudyBookActivity entry point that BookPurchaseActivity uses for its
        // free-study button.
        action(activity, card, "ادامهٔ مطالعهٔ رایگان", false,
                () -> activity.startActivity(new Intent(activity, StudyBookActivity.class)
                        .putExtra("complete", true).putExtra("page", 0)));
        gap(activity, card, 14);
        card.addView(label(activity,
                "تا صفحهٔ ۸۹ کتاب و دست‌کم ۱۱۰ رمز نخست رایگان است؛ برای ادامه، نسخهٔ کامل لازم است.",
                13, 0xffdce5d6, false));
        root.addView(card, new LinearLayout.LayoutParams(-1, -2));
        return scroll;
    }
}
