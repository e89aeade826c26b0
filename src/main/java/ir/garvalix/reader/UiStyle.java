/*
 * Builds the app's shared look in code: palette ints, typefaces loaded from assets and cached, dp
 * conversion, and factories that return styled views and drawables. The factories build on each
 * other: toolbar adds a navigationIcon, and navigationIcon, input and chrome all get their shapes
 * from surface, which sizes the corners and a one-dp stroke through dp. The three Typeface fields
 * are static state shared by every caller and are only read or filled inside synchronized methods.
 * quran restyles an existing TextView in place, and Icon is a separate View that paints one of
 * several line glyphs on a scaled 32-unit grid.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class UiStyle {
    /**
     * Packed ARGB ints, in the form setColor and setTextColor take; the methods below also pass
     * literal ints of the same form directly.
     */
    final static int IVORY = -526608, PAPER = -1, INK = -15193307, GREEN = -15578049, GOLD = -4678814, NIGHT = -15853290;
    final static String QURAN_FONT = "AmiriQuran.ttf";
    private static Typeface uiRegular, uiBold, arabicFont;

    static int backdrop(boolean dark) { return dark ? NIGHT : IVORY; }
    /**
     * The null check on uiRegular alone covers both weights because the two are always assigned
     * together. The Context is used only on the first call; later calls ignore it.
     */
    static synchronized Typeface uiFont(Context c, boolean bold) {
        if (uiRegular == null) { uiRegular = Typeface.createFromAsset(c.getAssets(), "Sahel.ttf"); uiBold = Typeface.createFromAsset(c.getAssets(), "Sahel-Bold.ttf"); }
        return bold ? uiBold : uiRegular;
    }
    static synchronized Typeface arabicFont(Context c) { if (arabicFont == null) arabicFont = Typeface.createFromAsset(c.getAssets(), QURAN_FONT); return arabicFont; }
    /**
     * The font URL is relative, one folder up from the page or stylesheet using this CSS. Elements
     * with class ayah or quran fall back to sans-serif if it does not load.
     */
    static String arabicCss() { return "@font-face{font-family:quran;src:url('../" + QURAN_FONT + "')}.ayah,.quran{font-family:quran,sans-serif}"; }
    /**
     * Rounds to whole pixels: at density 3.0, dp(c, .6f) is round(1.8) = 2; at density 1.0, dp(c,
     * 46) is 46.
     */
    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    static TextView navigationIcon(Context c, String symbol, String description, boolean dark, Runnable click) {
        TextView t = new TextView(c); t.setText(symbol); t.setTextSize(22); t.setGravity(Gravity.CENTER); t.setContentDescription(description);
        // The toolbar's back button passes this same character, so it is drawn larger and bold,
        // and the paint also synthesizes bold strokes.
        if ("\u2192".equals(symbol)) { t.setTextSize(28); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.getPaint().setFakeBoldText(true); }
        t.setTextColor(-528930); t.setMinHeight(dp(c, 48)); t.setMinWidth(dp(c, 48));
        t.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), surface(c, -14335164, -13217452, 16), null));
        t.setOnClickListener(v -> click.run()); UiMotion.touch(t); return t;
    }

    static LinearLayout toolbar(Context c, String title, boolean dark, Runnable back) {
        LinearLayout bar = new LinearLayout(c); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(c, 12), dp(c, 7), dp(c, 12), dp(c, 7));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{-15717843, -14663358}));
        bar.setElevation(dp(c, 2));
        bar.addView(navigationIcon(c, "→", "بازگشت", dark, back), new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        TextView t = new TextView(c); t.setText(title); t.setTextSize(17); t.setTypeface(uiFont(c, true));
        t.setTextColor(-264984); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The RTL bar places the back icon at the right edge. Zero width with weight 1 gives the
        // title all the space left after that 48dp icon, and single-line END ellipsizing cuts a
        // long title instead of wrapping it.
        t.setPadding(dp(c, 12), 0, dp(c, 12), 0); bar.addView(t, new LinearLayout.LayoutParams(0, dp(c, 48), 1));
        return bar;
    }

    static void input(EditText e, boolean dark) {
        e.setTextColor(dark ? -1183003 : -14664908); e.setHintTextColor(dark ? -4075832 : -10982045); Context c = e.getContext();
        e.setTypeface(uiFont(c, false));
        // StateListDrawable uses the first entry whose states match. The focused entry must come
        // before the empty state set, which matches everything; if they were swapped, the focused
        // outline would never show.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, surface(c, dark?-14667470:-1, dark?-8278626:GREEN, 16));
        d.addState(new int[]{}, surface(c, dark?-14667470:-1, dark?-13021102:-1844790, 16)); e.setBackground(d);
        // Padding is set after setBackground because a new background can replace the view's
        // padding. FIRST_STRONG_RTL takes the direction from the first strong character and falls
        // back to RTL when there is none, as in an empty field.
        e.setPadding(dp(c, 16), dp(c, 11), dp(c, 16), dp(c, 11)); e.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
    }

    static GradientDrawable surface(Context c, int fill, int stroke, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(c, radius)); g.setStroke(dp(c, 1), stroke); return g;
    }

    static Drawable chrome(Context c, boolean dark) {
        return surface(c, dark ? -14996692 : -1, dark ? -13745854 : -1450030, 0);
    }

    static Drawable hero(Context c, boolean dark) { return new Drawable() {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Clips to a 20dp rounded rectangle and fills a diagonal gradient. It then tiles 16-vertex
        // stars, alternating radius .44s and .23s every π/8, on a 46dp lattice that starts one
        // step before the top-left, so edge stars are cut rather than missing. With left 0, width
        // 300 and density 1, columns fall at -46, 0, 46 … 322, nine in all. The inner frame is
        // inset 7dp with a radius 4dp smaller, and restore removes the clip.
        @Override public void draw(Canvas canvas) { Rect r = getBounds(); float radius = dp(c, 20); canvas.save(); Path mask = new Path(); mask.addRoundRect(new RectF(r), radius, radius, Path.Direction.CW); canvas.clipPath(mask); p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, new int[]{dark ? -15384778 : -14984886, -15912917}, null, Shader.TileMode.CLAMP)); canvas.drawRect(r, p); p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(c, .6f)); p.setColor(651541892); float s = dp(c, 46); for (float x=r.left-s; x<r.right+s; x+=s) for (float y=r.top-s; y<r.bottom+s; y+=s) { Path star = new Path(); for (int i=0; i<16; i++) { double a = Math.PI*i/8; float rr = (i%2==0 ? .44f : .23f) * s; float px = x + (float)Math.cos(a)*rr, py = y + (float)Math.sin(a)*rr; if (i==0) star.moveTo(px,py); else star.lineTo(px,py);} star.close(); canvas.drawPath(star,p);} p.setColor(1708506500); canvas.drawRoundRect(new RectF(r.left+dp(c,7), r.top+dp(c,7), r.right-dp(c,7), r.bottom-dp(c,7)), radius-dp(c,4), radius-dp(c,4), p); canvas.restore(); }
        // Alpha and color filters set on this drawable have no effect. TRANSLUCENT is reported
        // because the clipped corners leave pixels undrawn.
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }; }

    /** Applies the Quran text styling to a TextView. */
    static void quran(TextView view, Typeface font) {
        // VerseText.display returns its argument unchanged, so this re-sets the same characters,
        // but as a plain String, which drops any spans the text held.
        view.setText(VerseText.display(view.getText().toString()));
        view.setTypeface(font); view.setTextLocale(new Locale("ar")); view.setTextDirection(View.TEXT_DIRECTION_RTL); view.setIncludeFontPadding(true);
        // Zero letter spacing keeps joined Arabic letters together. The rest replace whatever
        // break, hyphenation and line-spacing settings the view had before.
        view.setLetterSpacing(0f); view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); view.setLineSpacing(0f, 1f);
    }

    /** Simple vector glyphs drawn on a 32-unit grid, chosen by name. */
    static final class Icon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final String kind; private final int color;
        Icon(Context c, String kind, int color) { super(c); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save();
            // One unit is 1/32 of the shorter side, and the grid is centered along the longer one.
            // A 96x64 view gives unit 2, a 64x64 grid and a 16px horizontal shift.
            float unit = Math.min(getWidth(), getHeight()) / 32f;
            canvas.translate((getWidth() - 32f * unit) / 2f, (getHeight() - 32f * unit) / 2f);
            // Stroke width 1.6 is in grid units, so it is 3.2px at unit 2. Style is reset to
            // STROKE on every draw because the practice glyph switches the shared paint to FILL.
            canvas.scale(unit, unit); p.setColor(color); p.setStrokeWidth(1.6f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
            if (kind.equals("audio")) {
                canvas.drawArc(new RectF(5,4,27,26),180,180,false,p); canvas.drawRoundRect(new RectF(4,15,11,26),2,2,p); canvas.drawRoundRect(new RectF(21,15,28,26),2,2,p);
            } else if (kind.equals("practice")) {
                canvas.drawCircle(16,16,12,p); canvas.drawCircle(16,16,7,p); p.setStyle(Paint.Style.FILL); canvas.drawCircle(16,16,2.5f,p);
            } else if (kind.equals("book") || kind.equals("read")) {
                Path spread = new Path(); spread.moveTo(16,9); spread.cubicTo(12,6,6,6,3,8); spread.lineTo(3,25); spread.cubicTo(7,23,12,23,16,26); spread.cubicTo(20,23,25,23,29,25); spread.lineTo(29,8); spread.cubicTo(24,6,20,6,16,9); spread.lineTo(16,26); canvas.drawPath(spread,p); canvas.drawLine(7,12,12,12,p); canvas.drawLine(7,16,12,16,p); canvas.drawLine(20,12,25,12,p); canvas.drawLine(20,16,25,16,p);
            } else if (kind.equals("search")) {
                canvas.drawCircle(14,13,8,p); canvas.drawLine(20,20,27,27,p);
            } else if (kind.equals("index")) {
                for (int i=0;i<3;i++){ float y=8+i*8; canvas.drawCircle(5,y,1,p); canvas.drawLine(11,y,27,y,p);}
            } else if (kind.equals("key")) {
                canvas.drawCircle(10,10,6,p); canvas.drawCircle(10,10,2,p); canvas.drawLine(14,14,27,27,p); canvas.drawLine(23,23,27,19,p); canvas.drawLine(26,26,30,22,p);
            } else if (kind.equals("intro")) {
                canvas.drawRoundRect(new RectF(6,3,26,29),3,3,p); for(int i=0;i<3;i++){float y=11+i*5;canvas.drawLine(10,y,22,y,p);} canvas.drawLine(6,7,26,7,p);
            } else if (kind.equals("library")) {
                // The third spine is rotated -12 degrees about (24, 25) inside its own
                // save/restore, so the shelf lines drawn after it stay level.
                canvas.drawRoundRect(new RectF(4,5,10,26),1,1,p); canvas.drawRoundRect(new RectF(12,5,18,26),1,1,p); canvas.save(); canvas.rotate(-12,24,25); canvas.drawRoundRect(new RectF(21,6,27,26),1,1,p); canvas.restore(); canvas.drawLine(4,11,18,11,p); canvas.drawLine(4,22,18,22,p);
            } else { // any other name: a gear
                // Eight spokes 45 degrees apart run from radius 9 to 12, crossing the radius-10
                // ring.
                canvas.drawCircle(16,16,5,p); for(int i=0;i<8;i++){ double a=Math.PI*i/4; canvas.drawLine(16+(float)Math.cos(a)*9,16+(float)Math.sin(a)*9,16+(float)Math.cos(a)*12,16+(float)Math.sin(a)*12,p);} canvas.drawCircle(16,16,10,p);
            }
            canvas.restore();
        }
    }
}
