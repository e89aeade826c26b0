/*
 * Shows a one-time guided tour for each topic as a full-screen dialog. The dialog dims the current
 * activity and cuts a highlighted hole around the control that each step describes. show builds a
 * card with a title, body, step counter and buttons, then runs an update that calls showBody.
 * showBody fills in the step text, searches the activity's view tree with findTarget for the
 * labels from targetLabels, and hands the found view to Spotlight. Spotlight maps that view's
 * visible area into its own coordinates, draws the mask with the hole, and places the card beside
 * it. The step reached in each topic is kept in private preferences, with -1 marking a finished
 * tour, and one field holds the open dialog so only one tour shows at a time.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

final class SectionTutorial {
    /**
     * Each topic lists its steps as alternating title and body strings, so steps.length / 2 is the
     * step count and step i reads entries 2i and 2i+1; every constant here supplies two steps.
     */
    enum Topic {
        HOME("خانه", "book",
                "مطالعهٔ کتاب", "برای باز کردن کتاب رمز آیه، دکمهٔ «مطالعهٔ کتاب» را روی تصویر بالای صفحه بزنید.",
                "فهرست و تمرین", "از «فهرست کتاب» یا «رمزهای پرکاربرد» یک رمز را پیدا کنید. برای مرور آیات، «تمرین حفظ» را بزنید."),
        QURAN("قرآن", "read",
                "خواندن مصحف", "برای بزرگ‌نمایی از دو انگشت استفاده کنید. در نمای عادی با حرکت افقی یا دکمه‌های صفحه، ورق بزنید.",
                "آیات و ترجمه", "منوی ⋮ بالای صفحه را باز کنید و «آیات و ترجمه» را بزنید. منوی کنار هر آیه، گزینه‌های تلاوت و دانلود را دارد."),
        VERSES("فهرست قرآن", "index",
                "انتخاب سوره یا آیه", "نام سوره را لمس کنید تا آیات آن باز شوند. با لمس آیه، متن و ترجمهٔ همان آیه را بخوانید.",
                "امکانات آیه", "با نگه‌داشتن انگشت روی آیه، گزینه‌هایی مثل تلاوت، نشانک و یادداشت باز می‌شوند."),
        SEARCH("جستجو", "search",
                "پیدا کردن آیه", "بخشی از متن قرآن، ترجمه، یا نشانی آیه مانند «۲:۲۵۵» را وارد کنید.",
                "محدوده و نتیجه", "با گزینه‌های بالای نتایج، محدوده و روش جست‌وجو را انتخاب کنید. نتیجه را لمس کنید تا آیه باز شود."),
        LIBRARY("کتابخانه", "library",
                "نسخه‌های کتاب", "از کارت بالای کتابخانه وارد مطالعه شوید. گزینهٔ خرید یا بازیابی خرید، بسته به نسخه و دسترسی شما نمایش داده می‌شود.",
                "راهنما و ارتباط", "«راهنمای تصویری برنامه» همیشه در کتابخانه در دسترس است. از بخش «ارتباط با ما» می‌توانید صفحهٔ ایتا را باز کنید."),
        SETTINGS("تنظیمات", "settings",
                "نمایش و خواندن", "حالت شب، مترجم و اندازهٔ متن آیات را از بخش نمایش تغییر دهید. اندازه و فاصلهٔ خطوط کتاب در بخش «خواندن کتاب» تنظیم می‌شود.",
                "تلاوت و صوت", "در «تنظیمات پخش» می‌توانید قرآن، ترجمه، قرآن و بعد ترجمه، یا ترجمه و بعد قرآن را انتخاب کنید. قاری، سرعت، تکرار، محدودهٔ آیات، تایمر و دانلود صوت هم در همین منو هستند."),
        PRACTICE("تمرین حفظ", "practice",
                "آماده‌سازی تمرین", "روش تمرین و صفحه یا سورهٔ دلخواه را انتخاب کنید. سپس «شروع تمرین روی مصحف» را بزنید.",
                "آشکار کردن آیه", "در روش شمارهٔ آیات، جای آیه را لمس کنید تا متن آن آشکار شود. لمس بعدی تلاوت را آغاز می‌کند."),
        BOOK("مطالعهٔ کتاب", "book",
                "انتخاب نوع نمایش", "با «نسخهٔ متنی» یا «اصل کتاب» در بالای صفحه، بین متن قابل انتخاب و تصویر چاپی جابه‌جا شوید.",
                "ورق زدن و جست‌وجو", "با دکمه‌های پایین به صفحهٔ قبل یا بعد بروید. در نسخهٔ متنی، «جست‌وجو در کتاب» بالای صفحه در دسترس است."),
        BOOK_INDEX("فهرست کتاب", "index",
                "پیدا کردن رمز", "نام سوره، شمارهٔ آیه یا شمارهٔ رمز را در کادر بالای صفحه وارد کنید.",
                "باز کردن رمز", "شمارهٔ رمز را لمس کنید تا توضیح همان رمز باز شود. برای برگشت به فهرست، دکمهٔ بازگشت را بزنید."),
        POPULAR("رمزهای پرکاربرد", "key",
                "مرور خلاصه‌ها", "صفحه را بالا بکشید تا عبارت‌ها و قواعد پرکاربرد را مرور کنید.",
                "خواندن توضیح کامل", "شمارهٔ زیر هر خلاصه را لمس کنید تا متن همان رمز باز شود. با دکمهٔ بازگشت به فهرست برگردید."),
        CODE("جزئیات رمز", "key",
                "مطالعهٔ رمز", "عبارت‌های رنگی را در کنار توضیح و نشانی آیات مقایسه کنید.",
                "دیدن منبع", "از دکمه‌های پایین برای دیدن تصویر رمز در کتاب یا رفتن به همان آیه در مصحف استفاده کنید.");

        final String title;
        /**
         * Name passed to UiStyle.Icon for the header glyph; several topics share the same one.
         */
        final String icon;
        final String[] steps;

        Topic(String title, String icon, String... steps) {
            this.title = title;
            this.icon = icon;
            this.steps = steps;
        }
    }

    private final Activity activity;
    /**
     * Keyed by Topic.name(). A missing key reads as 0, the first step; a non-negative value is the
     * step to resume at; -1 means the tour was finished, skipped or cancelled and will not open
     * again.
     */
    private final SharedPreferences progress;
    /**
     * Non-null while a tour is open; the dismiss listener clears it so a later show can open a
     * tour again.
     */
    private Dialog dialog;

    SectionTutorial(Activity activity) {
        this.activity = activity;
        progress = activity.getSharedPreferences("section-tutorial", Activity.MODE_PRIVATE);
    }

    void show(Topic topic, boolean dark) {
        final String key = topic.name();
        int saved = progress.getInt(key, 0);
        // Returns without showing when the topic is completed, another tour is already open, or
        // the activity is finishing or destroyed, so no window is attached to an activity that is
        // going away.
        if (saved < 0 || dialog != null || activity.isFinishing()
                || activity.isDestroyed()) return;

        HomeDesign design = new HomeDesign(activity, dark);
        LinearLayout content = design.column();
        content.setPadding(dp(22), dp(12), dp(22), dp(16));
        content.setBackgroundColor(design.background);

        // The header and button row are forced right-to-left to match the strings, so the icon
        // sits at the right and next, added first, is the rightmost button.
        LinearLayout header = new LinearLayout(activity);
        header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        UiStyle.Icon iconView = new UiStyle.Icon(activity, topic.icon,
                dark ? 0xFFBCE2D8 : 0xFF124C3F);
        header.addView(iconView, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = design.text("", 18, true, design.ink);
        title.setPaddingRelative(dp(12), 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(header);

        TextView body = design.text("", 16, false, design.ink);
        body.setPadding(0, dp(10), 0, dp(10));
        content.addView(body);

        TextView progressText = design.text("", 13, false, design.muted);
        content.addView(progressText);

        // The whole card scrolls, buttons included, because Spotlight may lay it out shorter than
        // its measured height to keep it clear of the highlight.
        ScrollView card = new ScrollView(activity);
        card.addView(content);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button next = button("بعدی", design.ink);
        Button previous = button("قبلی", design.ink);
        Button skip = button("رد کردن", design.ink);
        for (Button button : new Button[]{next, previous, skip}) {
            buttons.addView(button, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(buttons);

        card.setFillViewport(false);
        card.setBackground(UiStyle.surface(activity, design.background,
                dark ? 0xFF547066 : 0xFFC7BA9B, 16));
        card.setClipToOutline(true);
        card.setElevation(dp(6));

        // A one-element array lets the click lambdas and the update runnable share and change the
        // same index. The saved step is clamped to the last step, so a stored 5 on a two-step
        // topic opens at step 1.
        final int[] step = new int[]{Math.min(saved, topic.steps.length / 2 - 1)};
        // Targets are searched in the activity's own content, not the dialog, because the overlay
        // lives in a separate window.
        View sourceRoot = activity.findViewById(android.R.id.content);
        Spotlight overlay = new Spotlight(card);
        Dialog overlayDialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        overlayDialog.setContentView(overlay);
        Window window = overlayDialog.getWindow();
        // A transparent background with no dim leaves all darkening to Spotlight.onDraw, which
        // keeps the hole around the target clear.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Copies the activity's system UI visibility flags so the overlay window shows the system
        // bars the same way.
        window.getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility());
        // Cancelling, for example with the back key, counts as finishing the tour; a cancelled
        // dialog is also dismissed, so the dismiss listener still clears the field.
        overlayDialog.setOnCancelListener(item -> complete(key));
        overlayDialog.setOnDismissListener(item -> dialog = null);
        dialog = overlayDialog;
        overlayDialog.show();
        // Fills the screen so Spotlight covers the whole activity it must dim.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        Runnable update = new TutorialShowRunnable(this, title, topic, step, body, progressText,
                step[0], previous, next, card, sourceRoot, overlay, overlayDialog);
        skip.setOnClickListener(item -> {
            complete(key);
            overlayDialog.dismiss();
        });
        previous.setOnClickListener(item -> {
            // previous is hidden on step 0, so the buttons cannot push the index below 0. The new
            // step is saved before redrawing so a reopened tour resumes there.
            progress.edit().putInt(key, --step[0]).apply();
            update.run();
        });
        next.setOnClickListener(item -> {
            // On the last step, next closes the tour and marks it complete instead of advancing;
            // with two steps, step 1 is the last.
            if (step[0] == topic.steps.length / 2 - 1) {
                complete(key);
                overlayDialog.dismiss();
            } else {
                progress.edit().putInt(key, ++step[0]).apply();
                update.run();
            }
        });
        update.run();
    }

    /**
     * Shows step[0] of the topic, run by TutorialShowRunnable on the first show and after every
     * previous or next; index is the step the tutorial opened at.
     */
    void showBody(TextView title, Topic topic, int[] step, TextView body, TextView progressText,
            int index, Button previous, Button next, ScrollView card, View sourceRoot,
            Spotlight overlay, Dialog slideDialog) {
        // For example, step 1 reads entries 2 and 3 of steps.
        title.setText(topic.steps[step[0] * 2]);
        body.setText(topic.steps[step[0] * 2 + 1]);
        // The counter shows the one-based step number over the step count, both formatted by
        // CompleteBook.number.
        progressText.setText("مرحلهٔ " + CompleteBook.number(step[0] + 1)
                + " از " + CompleteBook.number(topic.steps.length / 2));
        previous.setVisibility(step[0] == 0 ? View.INVISIBLE : View.VISIBLE);
        next.setText(step[0] == topic.steps.length / 2 - 1 ? "پایان" : "بعدی");
        // Resets the card's scroll so each step's text starts at the top.
        card.scrollTo(0, 0);
        View targetView = findTarget(sourceRoot, targetLabels(topic, step[0]));
        if (targetView != null) {
            Rect globallyVisible = new Rect();
            // Scrolls the target into view when none of it is visible or less than half its height
            // is, for example a 100-pixel button with only 40 pixels showing; true asks for an
            // immediate scroll.
            if (!targetView.getLocalVisibleRect(globallyVisible)
                    || globallyVisible.height() < targetView.getHeight() / 2) {
                targetView.requestRectangleOnScreen(new Rect(0, 0,
                        targetView.getWidth(), targetView.getHeight()), true);
            }
        }
        overlay.target = targetView;
        // Clears bounds left from the previous step so an old region is not intersected with the
        // new target.
        overlay.pageBounds = null;
        // Each call bumps revision. The lookup below checks that its captured id is still current
        // and the dialog still showing, so results that arrive after the user moved on or closed
        // the tour are dropped.
        final int requestId = ++overlay.revision;
        if (targetView instanceof BookTextView) {
            // Inside book text the highlight narrows to the region BookTextView reports for a
            // selector: the second POPULAR step asks for section.code a, and every other step asks
            // for section.code p.
            String target = topic == Topic.POPULAR && step[0] == 1
                    ? "section.code a" : "section.code p";
            ((BookTextView) targetView).findTutorialBounds(target,
                    () -> overlay.revision == requestId
                            && slideDialog.isShowing(), bounds -> {
                // These bounds are in the target's own coordinates; onLayout shifts them into
                // overlay coordinates and intersects them with the visible area.
                overlay.pageBounds = bounds;
                overlay.requestLayout();
                overlay.invalidate();
            });
        }
        // Relayout moves the card and the hole to the new target even when no asynchronous bounds
        // follow.
        overlay.requestLayout();
        overlay.invalidate();
    }

    private Button button(String label, int color) {
        // The borderless style, zero minimum width and small padding let all three buttons fit the
        // row in equal weighted thirds.
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setTextColor(color);
        button.setTypeface(UiStyle.uiFont(activity, true));
        button.setTextSize(13);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        return button;
    }

    private String[] targetLabels(Topic topic, int step) {
        switch (topic) {
            case HOME:
                return new String[]{step == 0 ? "مطالعهٔ کتاب" : "فهرست کتاب"};
            case QURAN:
                return step == 0 ? new String[]{"ورق بعد  ›", "صفحهٔ بعد  ›"}
                        : new String[]{"گزینه‌های مصحف"};
            case VERSES:
                return new String[]{"@list", "شروع تلاوت"};
            case SEARCH:
                return step == 0 ? new String[]{"@input"} : new String[]{"tutorial-search-filters"};
            case LIBRARY:
                return step == 0 ? new String[]{"مطالعهٔ نسخهٔ کامل", "مطالعهٔ رایگان"}
                        : new String[]{"راهنمای تصویری برنامه"};
            case SETTINGS:
                return new String[]{step == 0 ? "حالت شب" : "تنظیم پخش، تکرار و سرعت"};
            case PRACTICE:
                return step == 0 ? new String[]{"^روش:", "یا انتخاب سوره"}
                        : new String[]{"شروع تمرین روی مصحف"};
            case BOOK:
                return step == 0 ? new String[]{"نسخهٔ متنی", "اصل کتاب"}
                        : new String[]{"صفحهٔ بعد"};
            case BOOK_INDEX:
                return step == 0 ? new String[]{"@input"} : new String[]{"@list"};
            case POPULAR:
                return new String[]{"@web"};
            case CODE:
                return step == 0 ? new String[]{"@web"}
                        : new String[]{"تصویر رمز در کتاب", "مصحف · همین آیه"};
        }
        // Unreachable while every Topic has a case above; a new constant without a case throws
        // here.
        throw new AssertionError(topic);
    }

    /**
     * Depth-first search in child order that tries every label at each node, so the first matching
     * node in tree order wins, not the first label. An invisible or gone view cuts off its whole
     * subtree.
     */
    private View findTarget(View root, String[] labels) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        for (String label : labels) {
            if ("@input".equals(label) && root instanceof EditText) return root;
            if ("@web".equals(label) && root instanceof WebView) return root;
            if ("@list".equals(label) && root instanceof ListView) {
                // Highlights the list's first child row, or the list itself when no rows are laid
                // out.
                View child = ((ListView) root).getChildAt(0);
                return child == null ? root : child;
            }
            if (label.equals(root.getTag()) || label.contentEquals(text == null ? "" : text)
                    || label.contentEquals(root.getContentDescription() == null
                    ? "" : root.getContentDescription())
                    || (label.startsWith("^") && text != null
                    && text.toString().startsWith(label.substring(1)))) {
                // A non-clickable match inside a clickable parent, such as a label inside a
                // tappable card, returns the parent so the highlight covers the whole touch
                // target.
                return root.isClickable() || !(root.getParent() instanceof View)
                        || !((View) root.getParent()).isClickable() ? root : (View) root.getParent();
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = findTarget(group.getChildAt(i), labels);
                if (match != null) return match;
            }
        }
        return null;
    }

    /**
     * Closes an open tour without marking it complete, so its saved step stays and the tour can
     * reopen at that step.
     */
    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private void complete(String key) {
        progress.edit().putInt(key, -1).apply();
    }

    private int dp(int value) {
        return UiStyle.dp(activity, value);
    }

    /**
     * Full-screen overlay that holds the card. showBody writes target, pageBounds and revision;
     * onLayout turns them into focus, the highlighted rectangle in overlay coordinates, which
     * onDraw then reads.
     */
    final class Spotlight extends FrameLayout {
        private final View card;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mask = new Path();
        private final Rect visible = new Rect();
        private final Point offset = new Point();
        private final RectF focus = new RectF();
        private final int[] overlayLocation = new int[2];
        private final int[] targetLocation = new int[2];
        View target;
        Rect pageBounds;
        int revision;

        Spotlight(View card) {
            super(activity);
            this.card = card;
            // A FrameLayout skips onDraw by default; this turns drawing on so the mask is painted.
            setWillNotDraw(false);
            addView(card);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            // Card width is the overlay width minus 28 dp, capped at 480 dp and never negative,
            // for example 332 dp on a 360 dp screen; its height may grow to the overlay height
            // minus 36 dp.
            card.measure(MeasureSpec.makeMeasureSpec(
                    Math.max(0, Math.min(width - dp(28), dp(480))),
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - dp(36)),
                            MeasureSpec.AT_MOST));
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) {
            // An empty focus means no hole and a centered card; it is used when there is no target
            // or the target is off screen.
            focus.setEmpty();
            if (target != null && target.getGlobalVisibleRect(visible, offset)) {
                target.getLocationOnScreen(targetLocation);
                getLocationOnScreen(overlayLocation);
                // Subtracting offset turns the visible rectangle into target-local coordinates.
                // Adding the target's screen position and subtracting the overlay's then puts it
                // in overlay coordinates, which bridges the activity and dialog windows.
                visible.offset(targetLocation[0] - offset.x - overlayLocation[0],
                        targetLocation[1] - offset.y - overlayLocation[1]);
                if (pageBounds != null) {
                    Rect pageVisible = new Rect(pageBounds);
                    pageVisible.offset(targetLocation[0] - overlayLocation[0],
                            targetLocation[1] - overlayLocation[1]);
                    if (!visible.intersect(pageVisible)) visible.setEmpty();
                } else if (target instanceof WebView) {
                    // Only highlight a strip at the top of a WebView.
                    visible.bottom = Math.min(visible.bottom,
                            visible.top + dp(124));
                }
                focus.set(visible);
                if (!focus.isEmpty()) {
                    // Grows the hole by 4 dp on each side, then keeps it 3 dp inside the overlay
                    // edges so the outline stays on screen; a hole that lies wholly outside
                    // becomes empty.
                    focus.inset(-dp(4), -dp(4));
                    if (!focus.intersect(dp(3), dp(3), getWidth() - dp(3), getHeight() - dp(3))) {
                        focus.setEmpty();
                    }
                }
            }
            int edge = dp(14), gap = dp(12);
            int width = card.getMeasuredWidth(), height = card.getMeasuredHeight();
            // Centered placement, replaced below whenever there is a focus.
            int childLeft = (getWidth() - width) / 2;
            int childTop = (getHeight() - height) / 2;
            if (!focus.isEmpty()) {
                // Centers the card horizontally on the focus, clamped 14 dp from either edge.
                childLeft = Math.max(edge, Math.min(Math.round(
                        focus.centerX() - width / 2f), getWidth() - width - edge));
                int above = Math.round(focus.top) - gap - edge;
                int below = getHeight() - Math.round(focus.bottom) - gap - edge;
                // The card goes below when it fits there in full or below has at least as much
                // room as above. In pixels: overlay 800 high, focus 560 to 600, card 300, so below
                // = 800-600-12-14 = 174 and above = 560-12-14 = 534; the card goes above at full
                // height 300 with top 560-12-300 = 248.
                boolean lower = below >= height || below >= above;
                int free = lower ? below : above;
                // Shrink the card to the free space beside the focus so it
                // does not cover the highlighted control; its content scrolls.
                int cardHeight = free >= dp(100)
                        ? Math.min(height, free) : height;
                childTop = lower ? Math.round(focus.bottom) + gap
                        : Math.round(focus.top) - gap - cardHeight;
                // Keeps the card 14 dp from the top and bottom; with under 100 dp of free space it
                // keeps its full height and may overlap the focus.
                childTop = Math.max(edge, Math.min(childTop, getHeight() - cardHeight - edge));
                height = cardHeight;
            }
            // Laying the card out shorter than its measured height is what makes its ScrollView
            // content scroll.
            card.layout(childLeft, childTop, childLeft + width, childTop + height);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mask.reset();
            // Even-odd filling of the full rectangle plus the rounded focus leaves the focus
            // unpainted, so everything except the target is dimmed.
            mask.setFillType(Path.FillType.EVEN_ODD);
            mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (!focus.isEmpty()) {
                mask.addRoundRect(focus, dp(12), dp(12), Path.Direction.CW);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xB5102523);
            canvas.drawPath(mask, paint);
            // Draws an opaque outline around the hole with the same 12 dp corner radius.
            if (!focus.isEmpty()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                paint.setColor(0xFFF0CC76);
                canvas.drawRoundRect(focus, dp(12), dp(12), paint);
            }
        }
    }
}
