/*
 * Plays short feedback animations on views: a press shrink, an entrance fade and slide, a
 * staggered arrival of the first three cards, a squeeze-and-tilt bounce and a filling progress
 * bar. Each one checks enabled when called. When motion is off, the view simply stays in its final
 * state, and progress is set directly.
 */
package ir.garvalix.reader;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** Small feedback animations. Disabling them only removes motion. */
final class UiMotion {
    /**
     * Cubic curve with control points (.20, .75) and (.25, 1), moving quickly at first and easing
     * into the end.
     */
    private static final Interpolator ARRIVE = new PathInterpolator(.20f, .75f, .25f, 1.00f);

    static boolean enabled(Context context) {
        // Motion needs both the "animated" preference and a non-zero system animator scale.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("animated", true)
            && Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    static void touch(View view) {
        // Replaces any earlier touch listener on the view, and always returns false so the view's
        // normal click and press handling still runs.
        view.setOnTouchListener((target, event) -> {
            // Checked on every event, so a preference change applies from the next touch.
            if (!enabled(target.getContext())) return false;
            switch (event.getActionMasked()) {
                // Shrinks to 97% over 95 ms on press and returns over 180 ms on release or cancel.
                case MotionEvent.ACTION_DOWN -> target.animate().scaleX(.97f).scaleY(.97f)
                    .setDuration(95).setInterpolator(ARRIVE).start();
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    target.animate().scaleX(1f).scaleY(1f).setDuration(180).setInterpolator(ARRIVE).start();
            }
            return false;
        });
    }

    static void enter(View view) {
        if (!enabled(view.getContext())) return;
        // Starts at 72% opacity and 8dp lower, then settles in 260 ms.
        view.setAlpha(.72f);
        view.setTranslationY(UiStyle.dp(view.getContext(), 8));
        view.animate().alpha(1).translationY(0).setDuration(260).setInterpolator(ARRIVE).start();
    }

    static void cards(LinearLayout layout) {
        if (!enabled(layout.getContext())) return;
        // Only the first three children move, with delays of 0, 36 and 72 ms to stagger them.
        for (int i = 0; i < Math.min(3, layout.getChildCount()); i++) {
            View card = layout.getChildAt(i);
            card.setAlpha(.72f);
            card.setTranslationY(UiStyle.dp(card.getContext(), 8));
            card.animate().alpha(1).translationY(0).setStartDelay(i * 36).setDuration(280)
                .setInterpolator(ARRIVE).start();
        }
    }

    static void confirm(View view) {
        if (!enabled(view.getContext())) return;
        // Stops any running property animation first so its scale does not fight this set.
        view.animate().cancel();
        AnimatorSet set = new AnimatorSet();
        // Squeezes to 84%, overshoots to 113% and settles while tilting 12 degrees and back, all
        // within 330 ms.
        set.playTogether(
            ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, .84f, 1.13f, 1f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, .84f, 1.13f, 1f),
            ObjectAnimator.ofFloat(view, View.ROTATION, 0f, -12f, 0f));
        set.setDuration(330);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    static void progress(ProgressBar bar, int value) {
        if (!enabled(bar.getContext())) { bar.setProgress(value); return; }
        // Always fills from 0 rather than from the current progress, over 650 ms, slowing toward
        // the end.
        ObjectAnimator progress = ObjectAnimator.ofInt(bar, "progress", 0, value);
        progress.setDuration(650); progress.setInterpolator(new DecelerateInterpolator());
        progress.start();
    }
}
