/*
 * Builds the reader's decorative drawables and custom views: rounded gradient panels and buttons,
 * patterned tiles, a square book cover, a framed hero photo and an ornamental divider. The private
 * star helper traces a sixteen-vertex outline that the strong panel, the tile pattern and the
 * divider all reuse. Plain panels, buttons and tiles are GradientDrawables wrapped in
 * LayerDrawables or RippleDrawables. The strong panel and the views paint directly, clipping to a
 * rounded rect before drawing fills or artwork. Every size passes through UiStyle.dp, and the dark
 * flag switches between two colour sets.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class BookDesign {
    static final int EMERALD = 0xFF154B43;
    static final int CREAM = 0xFFFFF4E4;
    static final int GOLD = 0xFFEDC28E;

    /**
     * Places 16 vertices at 22.5° steps, starting straight above the centre; even vertices sit on
     * the radius and odd ones at 0.48 of it, which gives eight points. For example, with radius
     * 10, vertex 0 is at (cx, cy-10) and vertex 1 is 4.8 away at -67.5°. The path is drawn with
     * the paint's current style and colour, so callers set stroke or fill first.
     */
    private static void star(Canvas canvas, Paint paint, float centerX, float centerY, float radius) {
        Path path = new Path();
        for (int index = 0; index < 16; index++) {
            double angle = Math.PI * index / 8.0 - Math.PI / 2.0;
            float current = index % 2 == 0 ? 1f : .48f;
            float x = centerX + (float)Math.cos(angle) * radius * current;
            float y = centerY + (float)Math.sin(angle) * radius * current;
            if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Uses variant 0, so the panel takes the first gradient pair of its palette.
     */
    static Drawable panel(Context context, boolean strong, boolean dark) {
        return panel(context, strong, dark, 0);
    }

    // Gradient pairs for compact panels, picked per card variant.
    private static final int[][] DARK_PANELS = {
        {0xFF223334, 0xFF1C2D2E}, {0xFF263638, 0xFF203033},
        {0xFF303635, 0xFF292E2D}, {0xFF243837, 0xFF1D3030},
        {0xFF393230, 0xFF312A28}
    };
    /**
     * Has the same length as DARK_PANELS, so one variant number maps to the same slot in either
     * theme.
     */
    private static final int[][] LIGHT_PANELS = {
        {0xFFFFFDFA, 0xFFFCF7EF}, {0xFFFCFDFC, 0xFFF1F7F6},
        {0xFFFFFBF6, 0xFFF6F1E8}, {0xFFFBFDFB, 0xFFF0F6F0},
        {0xFFFFFAF4, 0xFFF8EDE0}
    };

    /**
     * The double modulo keeps the index in range for negative variants: with five rows, -1 gives
     * ((-1%5)+5)%5 = 4 and 7 gives 2. The stored row itself is returned, so changing it would
     * change every later panel of that slot.
     */
    static int[] palette(boolean dark, int variant) {
        int[][] colors = dark ? DARK_PANELS : LIGHT_PANELS;
        int index = ((variant % colors.length) + colors.length) % colors.length;
        return colors[index];
    }

    /**
     * A non-strong panel is a 22dp-cornered gradient with a 1dp border. A strong panel ignores
     * dark and variant and always paints the same emerald gradient with star ornaments.
     */
    static Drawable panel(Context context, boolean strong, boolean dark, int variant) {
        if (!strong) {
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, palette(dark, variant));
            background.setCornerRadius(UiStyle.dp(context, 22));
            background.setStroke(UiStyle.dp(context, 1), dark ? 0xFF36494A : 0xFFE9DFD1);
            return background;
        }
        return new Drawable() {
            // This paint is reused by every draw call, so colour, style and alpha set in one pass
            // carry over to the next.
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override public void draw(Canvas canvas) {
                Rect rect = getBounds();
                float w = rect.width(), h = rect.height();
                float corner = d(context, 30);
                canvas.save();
                // Translating to the bounds' corner lets the drawing below work in local
                // coordinates 0..w and 0..h; restore undoes both this and the clip.
                canvas.translate(rect.left, rect.top);
                Path clip = new Path();
                clip.addRoundRect(new RectF(0, 0, w, h), corner, corner, Path.Direction.CW);
                canvas.clipPath(clip);
                int[] g = {0xFF274B48, 0xFF102A2D};
                paint.setStyle(Paint.Style.FILL);
                // The border below leaves its alpha on the shared paint; the fill of a redraw needs
                // it opaque again.
                paint.setAlpha(255);
                paint.setShader(new LinearGradient(0, 0, w, h, g, null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
                // The fill still runs on empty bounds, but the ornaments and border are skipped
                // when there is no area.
                if (w > 0 && h > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(d(context, 1));
                    paint.setColor(0x2AEFC899);
                    // The top-right stars are centred 24dp in from the right and 26dp down, with
                    // radii 60, 48 and 37dp, so they spill past the edges and the clip cuts them.
                    float right = w - d(context, 24), top = d(context, 26);
                    star(canvas, paint, right, top, d(context, 60));
                    star(canvas, paint, right, top, d(context, 48));
                    star(canvas, paint, right, top, d(context, 37));
                    // The bottom-left pair is centred 14dp from the left and 12dp above the
                    // bottom.
                    star(canvas, paint, d(context, 14), h - d(context, 12), d(context, 48));
                    star(canvas, paint, d(context, 14), h - d(context, 12), d(context, 36));
                    paint.setColor(0x55EFC899);
                    // The border is inset 1dp so the 1dp stroke stays inside the clipped rounded
                    // area.
                    canvas.drawRoundRect(new RectF(d(context, 1), d(context, 1), w - d(context, 1), h - d(context, 1)), corner, corner, paint);
                }
                canvas.restore();
            }
            private float d(Context c, float value) { return UiStyle.dp(c, value); }
            // Host alpha and colour filters have no effect on this drawable.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    static Drawable button(Context context, boolean primary, boolean dark) {
        // Primary buttons get an emerald gradient with a lighter green border. The others get a
        // dark teal or cream gradient, depending on the theme.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                primary ? new int[]{0xFF26665A, EMERALD}
                        : (dark ? new int[]{0xFF293D3D, 0xFF243535} : new int[]{0xFFFFFCF7, 0xFFF8F1E6}));
        background.setCornerRadius(UiStyle.dp(context, 15));
        background.setStroke(UiStyle.dp(context, 1), primary ? 0xFF488176 : (dark ? 0xFF455C5C : 0xFFE1D4C4));
        ColorStateList ripple = ColorStateList.valueOf(primary ? 0x32FFFFFF : 0x26AD794B);
        return new RippleDrawable(ripple, background, null);
    }

    /**
     * Stacks a star pattern over a default-variant plain panel and wraps both in a ripple tinted
     * to the theme.
     */
    static Drawable tile(Context context, boolean dark) {
        Drawable pattern = new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect r = getBounds();
                // The star scale is capped at 33dp. For example, at 1px per dp a 100px-tall tile
                // gives min(42, 33) = 33, so the top stars have radii 19.14 and 13.2 and the
                // corner star 11.22.
                float size = Math.min(r.height() * .42f, UiStyle.dp(context, 33));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(UiStyle.dp(context, 1));
                paint.setColor(dark ? 0x38EDC28E : 0x40AD794B);
                float cx = r.right - UiStyle.dp(context, 22), cy = r.top + UiStyle.dp(context, 17);
                star(canvas, paint, cx, cy, size * .58f);
                star(canvas, paint, cx, cy, size * .40f);
                // The lone star is inset 0.6 of the scale from the left and bottom edges, so its
                // tips stay inside the tile.
                float bx = r.left + size * .60f, by = r.bottom - size * .60f;
                star(canvas, paint, bx, by, size * .34f);
            }
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        Drawable layers = new LayerDrawable(new Drawable[]{panel(context, false, dark), pattern});
        return new RippleDrawable(ColorStateList.valueOf(dark ? 0x30EDC28E : 0x25AD794B), layers, null);
    }

    static void styleButton(TextView button, boolean primary, boolean dark) {
        button.setBackground(button(button.getContext(), primary, dark));
        // Text is emerald only on a non-primary light button; in every other case it is cream.
        button.setTextColor(primary || dark ? CREAM : EMERALD);
        button.setMinHeight(UiStyle.dp(button.getContext(), 56));
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UiStyle.dp(button.getContext(), 14), UiStyle.dp(button.getContext(), 12),
                UiStyle.dp(button.getContext(), 14), UiStyle.dp(button.getContext(), 12));
        button.setElevation(UiStyle.dp(button.getContext(), primary ? 3 : 1));
    }

    /**
     * Draws a square book centred in the view, with side 0.88 of the shorter dimension and corners
     * at 15% of the side. For example, a 200×300 view gives side 176, left 12, top 62 and corner
     * 26.4.
     */
    static final class Cover extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Drawable mark;

        Cover(Context context) {
            super(context);
            mark = context.getDrawable(R.drawable.study_hero);
            // A software layer keeps the paint's shadow layer working on the rounded-rect fill,
            // which hardware rendering on older Android versions does not draw for shapes.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setContentDescription("قرآن با جلد سبز روی رحل چوبی");
        }

        @Override protected void onDraw(Canvas canvas) {
            float side = Math.min(getWidth(), getHeight()) * .88f;
            float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
            float right = left + side, bottom = top + side, corner = side * .15f;

            // Book object with its own shadow and a border.
            p.setStyle(Paint.Style.FILL);
            // The shadow is cast by the dark base fill under the artwork. It is cleared right
            // after so the frame strokes below cast none.
            p.setShadowLayer(UiStyle.dp(getContext(), 8), 0, UiStyle.dp(getContext(), 4), 0x70000000);
            p.setColor(0xFF0A2E27);
            canvas.drawRoundRect(new RectF(left, top, right, bottom), corner, corner, p);
            p.clearShadowLayer();

            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(left, top, right, bottom), corner, corner, Path.Direction.CW);
            canvas.clipPath(clip);
            // The artwork is fitted to the full square.
            mark.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            mark.draw(canvas);
            canvas.restore();

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(UiStyle.dp(getContext(), 1));
            p.setColor(0xFFE5C88D);
            canvas.drawRoundRect(new RectF(left, top, right, bottom), corner, corner, p);
            // A faint inner page line.
            p.setColor(0x70FFF2CF);
            // The inner line is inset 4dp, and its corner is reduced by 3dp to follow the outer
            // curve.
            canvas.drawRoundRect(new RectF(left + UiStyle.dp(getContext(), 4), top + UiStyle.dp(getContext(), 4),
                    right - UiStyle.dp(getContext(), 4), bottom - UiStyle.dp(getContext(), 4)),
                    corner - UiStyle.dp(getContext(), 3), corner - UiStyle.dp(getContext(), 3), p);
        }
    }

    /**
     * Rounded, framed photo of the Quran on a rehal, cropped to fill the view.
     */
    static final class HeroPhoto extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Drawable photo;

        /**
         * Full frame selects a different image, 30dp corners instead of 22, a lower crop anchor
         * and a stronger tint. It also collapses the height unless that height is given exactly.
         */
        final boolean fullFrame;

        HeroPhoto(Context context) {
            this(context, false);
        }

        HeroPhoto(Context context, boolean fullFrame) {
            super(context);
            this.fullFrame = fullFrame;
            photo = context.getDrawable(fullFrame ? R.drawable.ramze_rehal_hero : R.drawable.study_hero_wide_v2);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setContentDescription("تصویر قرآن بر رحل");
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            // With an AT_MOST or UNSPECIFIED height spec, a full-frame photo measures zero tall,
            // so it only shows when its height comes from an exact spec.
            if (fullFrame && MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY)
                setMeasuredDimension(getMeasuredWidth(), 0);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float corner = UiStyle.dp(getContext(), fullFrame ? 30 : 22);
            if (width <= 0 || height <= 0) return;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFF9F2E4);
            p.setShadowLayer(UiStyle.dp(getContext(), 8), 0, UiStyle.dp(getContext(), 4), 0x38000000);
            canvas.drawRoundRect(new RectF(0, 0, width, height), corner, corner, p);
            p.clearShadowLayer();
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, width, height), corner, corner, Path.Direction.CW);
            canvas.clipPath(clip);

            // The illustration keeps its aspect ratio and is cropped to fill the view.
            int intrinsicW = Math.max(1, photo.getIntrinsicWidth());
            // The clamp to 1 covers drawables that report no intrinsic size (-1), which would
            // otherwise give a negative or infinite scale.
            int intrinsicH = Math.max(1, photo.getIntrinsicHeight());
            // Taking the larger ratio makes the image cover both dimensions. For example, a
            // 300×200 view with a 600×300 image gives scale max(0.5, 0.667) = 0.667, a 400×200
            // draw and a left edge at -50.
            float scale = Math.max(width / intrinsicW, height / intrinsicH);
            float drawWidth = intrinsicW * scale, drawHeight = intrinsicH * scale;
            // The vertical overflow is split by the anchor. A 300×300 view with a 300×600 image
            // overflows by 300, so top is -150 when centred, or -204 in full frame, which shows
            // more of the image's lower part.
            float top = (height - drawHeight) * (fullFrame ? 0.68f : 0.5f);
            photo.setBounds(Math.round((width - drawWidth) / 2f), Math.round(top),
                    Math.round((width + drawWidth) / 2f), Math.round(top + drawHeight));
            photo.draw(canvas);

            // Vertical tint over the photo; full-frame rows darken toward the bottom.
            int[] tint = fullFrame ? new int[]{0x00102A2D, 0x00102A2D, 0xE6102A2D}
                    : new int[]{0x000B332A, 0x0D0B332A, 0x450B332A};
            // With null stops, the three colours are spread evenly at 0, 0.5 and 1.
            float[] tintStops = fullFrame ? new float[]{0f, .44f, .91f} : null;
            p.setShader(new LinearGradient(0, 0, 0, height, tint, tintStops,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, p);
            p.setShader(null);

            // Restoring first puts the 1dp-inset frame stroke outside the clip, so it is drawn in
            // full over the tinted photo.
            canvas.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(UiStyle.dp(getContext(), 1));
            p.setColor(0xFFD5B46D);
            canvas.drawRoundRect(new RectF(UiStyle.dp(getContext(), 1), UiStyle.dp(getContext(), 1),
                    width - UiStyle.dp(getContext(), 1), height - UiStyle.dp(getContext(), 1)),
                    corner, corner, p);
        }
    }

    static final class Divider extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean dark;

        Divider(Context context, boolean dark) {
            super(context);
            this.dark = dark;
            // The ornament carries no content, so it is excluded from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas c) {
            // Two gradient lines run from 8dp inside each edge to 20dp short of the centre. A star
            // of radius 8dp sits in the middle inside a 12dp ring, with dots of radius 1.6dp 17dp
            // to either side. The gradient is opaque from 35% to 65% of the width and fades out
            // toward both ends.
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float s = UiStyle.dp(getContext(), 1);
            p.setStrokeWidth(s * .7f);
            p.setStyle(Paint.Style.STROKE);
            p.setShader(new LinearGradient(0, 0, getWidth(), 0,
                    new int[]{0x00B79B61, 0xFFC5A66B, 0xFFC5A66B, 0x00B79B61},
                    new float[]{0, .35f, .65f, 1}, Shader.TileMode.CLAMP));
            float edge = 8 * s, gap = 20 * s;
            c.drawLine(edge, cy, cx - gap, cy, p);
            c.drawLine(cx + gap, cy, getWidth() - edge, cy, p);
            // The shader is cleared so the star and circles take the solid theme colour; they keep
            // the 0.7dp stroke width set above.
            p.setShader(null);
            p.setColor(dark ? GOLD : 0xFFA18549);
            star(c, p, cx, cy, edge);
            c.drawCircle(cx, cy, 12 * s, p);
            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx - 17 * s, cy, 1.6f * s, p);
            c.drawCircle(cx + 17 * s, cy, 1.6f * s, p);
        }
    }
}
