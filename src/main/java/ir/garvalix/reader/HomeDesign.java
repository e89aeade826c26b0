/*
 * Builds the home screen's views in code, with each method returning a new detached view for the
 * caller to place. The constructor picks one set of text, muted and page colours from the dark
 * flag, and the builders draw from it, while the image-backed pieces use fixed colours in both
 * modes. Rows and columns run right to left, and tappable pieces share one helper that gives a
 * ripple over a rounded fill, a minimum touch height and a click that runs the given Runnable.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HomeDesign {
    private final Activity activity;
    /**
     * Fixed by the dark flag; quickAction later tells the mode apart by comparing background with
     * the dark value, so changing that constant means changing both places.
     */
    final int background, ink, muted;

    HomeDesign(Activity activity, boolean dark) {
        this.activity = activity;
        ink = dark ? 0xffedf3ee : 0xff182b25;
        muted = dark ? 0xffb3c5bc : 0xff65746d;
        background = dark ? 0xff0e1916 : 0xfff7f6f0;
    }

    /**
     * Converts dp to pixels through UiStyle for the host activity.
     */
    private int dp(int value) { return UiStyle.dp(activity, value); }

    LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL); value.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return value;
    }

    /**
     * From Android P on, the header is marked as an accessibility heading so screen readers can
     * jump between sections.
     */
    TextView sectionHeader(String title) {
        TextView view = new TextView(activity);
        view.setText(title); view.setTextSize(20); view.setTextColor(ink);
        view.setTypeface(UiStyle.uiFont(activity, true));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    /**
     * Dropping the state list animator removes the default raised-button motion, and clearing the
     * tint stops the theme from recolouring the plaque. The plaque serves as both content and
     * mask, so the ripple stays inside its opaque shape.
     */
    Button ornateAction(String label, Runnable action) {
        Button button = new Button(activity); button.setAllCaps(false); button.setText(label);
        button.setTextSize(17); button.setTextColor(0xfffff4d9);
        button.setTypeface(UiStyle.uiFont(activity, true)); button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(68)); button.setPaddingRelative(dp(36), dp(12), dp(36), dp(12));
        button.setStateListAnimator(null); button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44f7e1ab),
            activity.getDrawable(R.drawable.home_ornate_plaque), activity.getDrawable(R.drawable.home_ornate_plaque)));
        button.setOnClickListener(view -> action.run()); UiMotion.touch(button); return button;
    }

    TextView text(String value, int size, boolean strong, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setTypeface(UiStyle.uiFont(activity, strong));
        // Absolute right gravity keeps text against the right edge whatever the layout direction.
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); return view;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(activity); value.setGravity(Gravity.CENTER_VERTICAL);
        value.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return value;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }

    /**
     * With a null mask, the ripple is bounded by the rounded fill shape; the 48dp minimum keeps a
     * comfortable touch target.
     */
    private void interactive(View target, int fill, int radius, Runnable action) {
        target.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2989b5a3),
            shape(fill, radius), null));
        target.setMinimumHeight(dp(48)); target.setFocusable(true);
        target.setOnClickListener(view -> action.run()); UiMotion.touch(target);
    }

    /**
     * The title takes all width left over after the optional subtitle, which is added only when it
     * is not null.
     */
    LinearLayout sectionHeader(String title, String subtitle) {
        LinearLayout row = row();
        row.addView(text(title, 19, true, ink), new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (subtitle != null) row.addView(text(subtitle, 12, false, muted));
        return row;
    }

    LinearLayout quickAction(String icon, String title, String detail, Runnable action) {
        // Dark mode is inferred from the stored background, since the flag itself is not kept.
        boolean dark = background == 0xff0e1916;
        LinearLayout row = row(); row.setPadding(dp(12), dp(6), dp(12), dp(6));
        interactive(row, dark ? 0xff172620 : 0xffffffff, 10, action);
        row.addView(new UiStyle.Icon(activity, icon, dark ? 0xffa8d7c7 : 0xff124c3f),
            new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout copy = column(); copy.setPadding(dp(10), 0, dp(10), 0);
        copy.addView(text(title, 15, true, ink)); copy.addView(text(detail, 12, false, muted));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The chevron is decoration; the row's content description is just the title.
        row.addView(text("‹", 25, false, muted)); row.setContentDescription(title); return row;
    }

    /**
     * Stacks a cropped picture, a bottom fade into the page colour, a title block with the read
     * button on one half, and a centred ornament along the bottom edge.
     */
    FrameLayout homeCover(Runnable open) {
        FrameLayout cover = new FrameLayout(activity); cover.setBackgroundColor(0xff092719);
        ImageView image = new ImageView(activity) {
            // Reports zero size unless the parent gives an exact one, so the picture's pixel size
            // never sets the cover height; the content row, at least 272dp tall, does, and the
            // image then fills it.
            @Override protected void onMeasure(int width, int height) {
                setMeasuredDimension(resolveSize(0, width), resolveSize(0, height));
            }
        };
        image.setImageResource(R.drawable.ramze_home_hero);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        View fade = new View(activity);
        // Fades from the transparent background colour into the opaque one
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{background & 0xffffff, background}));
        // Pinned 115dp tall at the bottom so the picture blends into the page below.
        cover.addView(fade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(115), Gravity.BOTTOM));

        LinearLayout content = row();
        // The large bottom padding keeps the button clear of the fade and the ornament at the foot
        // of the cover.
        content.setPadding(dp(20), dp(28), dp(20), dp(58)); content.setMinimumHeight(dp(272));
        LinearLayout copy = column();
        copy.addView(text("رمز آیه", 29, true, 0xfffff4d9));
        copy.addView(text("مطالعه و یادگیری آیات", 13, false, 0xffeee0c5));
        Button read = new Button(activity); read.setText("مطالعهٔ کتاب"); read.setAllCaps(false);
        read.setTypeface(UiStyle.uiFont(activity, true)); read.setTextColor(0xffffebbd);
        read.setTextSize(17); read.setMinHeight(dp(64)); read.setPaddingRelative(dp(46),
            dp(12), dp(14), dp(12)); read.setStateListAnimator(null);
        read.setElevation(dp(3)); read.setBackgroundTintList(null);
        read.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40124c3f),
            activity.getDrawable(R.drawable.home_study_cartouche), null));
        read.setOnClickListener(view -> open.run()); UiMotion.touch(read);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.topMargin = dp(12); copy.addView(read, buttonLayout);
        content.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Equal weights give the copy half the width; in right-to-left order, the copy sits on the
        // right and the empty spacer on the left.
        content.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        cover.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView accent = text("─ ◈ ─", 16, false, 0xff9f7942);
        accent.setGravity(Gravity.CENTER); accent.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.addView(accent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            dp(28), Gravity.BOTTOM));
        return cover;
    }

    /**
     * Builds a rounded card over a cropped picture, with title and text on the right and a white
     * action button only when open is not null.
     */
    FrameLayout bookFeature(String mainText, String action, Runnable open) {
        FrameLayout card = new FrameLayout(activity); card.setBackground(shape(0xff124c3f, 18));
        // Clips the picture to the card's 18dp rounded background.
        card.setClipToOutline(true);
        ImageView image = new ImageView(activity) {
            @Override protected void onMeasure(int width, int height) {
                setMeasuredDimension(resolveSize(0, width), resolveSize(0, height));
            }
        };
        image.setImageResource(R.drawable.ramze_book_editorial);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = row(); content.setPadding(dp(16), dp(14), dp(16), dp(14));
        content.setMinimumHeight(dp(176));
        // The scrim is darkest on the right, behind the text, and clear on the left so the picture
        // shows through.
        content.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
            new int[]{0xe8072b23, 0xbd072b23, 0x00072b23}));
        LinearLayout copy = column();
        copy.addView(text("رمز آیه", 27, true, 0xffffffff));
        copy.addView(text(mainText, 13, false, 0xffeee0c5));
        if (open != null) {
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayout.topMargin = dp(12);
            // The arrow appears only in the visible label; the content description set below is
            // the bare action text.
            TextView openButton = text(action + "  ←", 15, true, 0xff124c3f);
            openButton.setGravity(Gravity.CENTER); interactive(openButton, 0xffffffff,
                14, open); openButton.setContentDescription(action);
            copy.addView(openButton, buttonLayout);
        }
        // Weights of 3 to 2 give the text column about three fifths of the row.
        content.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        content.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 2));
        card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)); return card;
    }
}
