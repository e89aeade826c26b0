/*
 * Draws an open mushaf scene in fixed 1500×1480 scene coordinates: a backdrop, a stand bitmap with
 * a ground shadow, the bound boards and stacked page edges, the two page leaves, a turning cover,
 * and the shadows that follow page and cover motion. All the methods share one Paint. fill()
 * resets it before each shape, and gradient() then adds a shader. leaf() renders a page image into
 * an offscreen bitmap at double resolution, and pages() later places that bitmap on one side of
 * the spine. The bitmaps from loadScenery() are optional; until it runs, the stand and the leather
 * are skipped.
 */
package ir.garvalix.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

final class MushafBookPainter {
    static final int WIDTH = 1500;
    static final int HEIGHT = 1480;
    static final int LEAF_W = 630;
    static final int LEAF_H = 1050;
    static final float SPINE = WIDTH / 2f;
    static final float TOP = 125f;
    private static final float MUSHAF_H = LEAF_H;
    private static final float BOARD_LEFT = 93f;
    private static final float BOARD_RIGHT = WIDTH - 93f;
    private static final float BOARD_TOP = 109f;
    private static final float BOARD_BOTTOM = TOP + MUSHAF_H + 35f;

    private final boolean dark;
    /**
     * Every drawing method uses this one Paint. fill() clears the shader, style, colour and colour
     * filter, but stroke width, text size, typeface and alignment carry over from whichever call
     * set them last.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ColorFilter inkFilter;
    /**
     * The stand bitmap is stretched into this box, which spans the board width and runs from
     * mid-scene almost to the bottom.
     */
    private final RectF standBounds = new RectF(BOARD_LEFT, 749f, BOARD_RIGHT, 1470f);
    private Bitmap walnutStand, leatherCover;
    private StudyNotes studyNotes;
    private final Matrix hinge = new Matrix();
    /**
     * The cover's own rectangle, 657 by 1101, is mapped by setPolyToPoly onto the four points in
     * corners. The point order is top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] source = {0, 0, 657, 0, 657, 1101, 0, 1101};
    private final float[] corners = new float[8];

    MushafBookPainter(boolean dark) {
        this.dark = dark;
        // MULTIPLY with the paper colour turns white page backgrounds into the paper tone while
        // dark ink stays dark.
        inkFilter = new PorterDuffColorFilter(0xfff8f0db, PorterDuff.Mode.MULTIPLY);
    }

    void loadScenery(Resources resources) {
        walnutStand = BitmapFactory.decodeResource(resources, R.drawable.mushaf_walnut_stand);
        leatherCover = BitmapFactory.decodeResource(resources, R.drawable.mushaf_emerald_leather);
    }

    void setStudyNotes(StudyNotes value) {
        studyNotes = value;
    }

    private void fill(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setColorFilter(null);
    }

    private void gradient(float x0, float y0, float x1, float y1, int... colors) {
        paint.setShader(new LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP));
    }

    void openingCover(Canvas canvas, float progress, Bitmap firstLeaf) {
        // progress runs from 0 to 1 over half a turn. At 0, c is -1 and the free edge sits at 750
        // - 657 = 93, the left board edge. At 1, c is 1 and the edge reaches 1407, the right board
        // edge. lift peaks at 0.5, where it widens the swing by 8% and moves the free corners 100
        // up and 60 down for perspective.
        double angle = progress * Math.PI;
        float lift = (float) Math.sin(angle);
        float c = (float) -Math.cos(angle);
        float opening = SPINE + c * 657f * (1f + 0.08f * lift);
        corners[0] = SPINE; corners[1] = BOARD_TOP; corners[2] = opening; corners[3] = BOARD_TOP - 100f * lift;
        corners[4] = opening; corners[5] = BOARD_BOTTOM + 60f * lift; corners[6] = SPINE; corners[7] = BOARD_BOTTOM;
        // Near progress 0.5 the cover is edge-on and the target quad collapses onto the spine, so
        // nothing is drawn.
        if (Math.abs(opening - SPINE) < 1f) return;
        hinge.setPolyToPoly(source, 0, corners, 0, 4);
        canvas.save();
        canvas.concat(hinge);
        fill(0xff153e34);
        gradient(0, 0, 657, 1101, 0xff0a2a25, 0xff336553, 0xff102e29);
        // While c is negative the outer leather face is showing, and the board is drawn 20 units
        // shorter.
        canvas.drawRoundRect(0, 0, 657, c < 0 ? 1081 : 1101, 12, 12, paint);
        if (c < 0) {
            if (leatherCover != null) {
                canvas.save();
                // Mirror the leather so it reads correctly on the back of the cover
                canvas.scale(-1f, 1f, 328.5f, 0f);
                fill(0xffffffff);
                canvas.drawBitmap(leatherCover, null, new RectF(0, 0, 657, 1081), paint);
                canvas.restore();
            }
        } else {
            // Once the cover is past the spine its inner face shows: a paper block with the first
            // leaf scaled onto it.
            fill(0xffdac9a6);
            canvas.drawRect(0, 16, 635, 1080, paint);
            if (firstLeaf != null) {
                fill(0xffffffff);
                canvas.drawBitmap(firstLeaf, null, new RectF(0, 16, LEAF_W, MUSHAF_H + 16), paint);
            }
        }
        // The darkening scales with lift and reaches alpha 70 when the cover stands upright.
        fill(Color.argb((int) (70 * lift), 18, 12, 8));
        canvas.drawRect(0, 0, 657, c < 0 ? 1081 : 1101, paint);
        canvas.restore();
    }

    void backdrop(Canvas canvas, int width, int height) {
        fill(0xff092b24);
        // This uses the view size rather than the scene constants, so it covers the whole canvas
        // whatever the scaling.
        gradient(0, 0, width, height, dark ? 0xff10362d : 0xff28594a, 0xff092b24, 0xff061d19);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new RadialGradient(width * .42f, height * .32f, Math.max(width, height) * .72f, new int[]{dark ? 0x255e936d : 0x50799b72, 0x0015261d}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }

    void stand(Canvas canvas) {
        fill(0xff000000);
        // The ground shadow is a circle of radius 640 squashed to 0.17 of its height around (750,
        // 1416). The result is an ellipse about 1280 wide and 218 tall under the stand.
        paint.setShader(new RadialGradient(SPINE, 1416f, 640f, new int[]{0xca000000, 0x59000000, 0}, null, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.scale(1f, .17f, SPINE, 1416f);
        canvas.drawCircle(SPINE, 1416f, 640f, paint);
        canvas.restore();
        if (walnutStand != null) {
            fill(0xffffffff);
            canvas.drawBitmap(walnutStand, null, standBounds, paint);
        }
    }

    void coverShadow(Canvas canvas, float progress) {
        double angle = progress * Math.PI;
        float lift = (float) Math.sin(angle);
        // This is the shadow the cover casts onto the pages. At progress 0 the edge is 750 - 630 =
        // 120. At 0.5 it would be 800, so it is clamped to 738, which keeps the rect at least 12
        // units wide before the spine.
        float leftEdge = Math.min(SPINE - (float) Math.cos(angle) * LEAF_W + 50f * lift, SPINE - 12f);
        fill(0xff000000);
        // The shadow fades from transparent at the outer edge to alpha lift × 105 at the spine, so
        // nothing shows while the cover lies flat.
        gradient(leftEdge, 0, SPINE, 0, 0x0015110a, Color.argb(Math.round(lift * 105f), 24, 16, 9));
        canvas.drawRect(leftEdge, TOP, SPINE, TOP + MUSHAF_H, paint);
    }

    void binding(Canvas canvas) {
        // Fourteen near-transparent rounded rects, each larger than the last, overlap toward the
        // middle and build a soft drop shadow under the boards.
        for (int i = 14; i > 0; i--) {
            fill(Color.argb(5, 0, 0, 0));
            canvas.drawRoundRect(new RectF(BOARD_LEFT - 2 - i * 2, BOARD_TOP + 8 - i, BOARD_RIGHT + 2 + i * 2, BOARD_BOTTOM - 6 + i * 2), 18, 18, paint);
        }
        fill(0xff11372f);
        gradient(BOARD_LEFT - 1, TOP, BOARD_RIGHT + 3, TOP + MUSHAF_H, 0xff305447, 0xff102f27, 0xff36583e);
        canvas.drawRoundRect(new RectF(BOARD_LEFT, BOARD_TOP, BOARD_RIGHT, BOARD_BOTTOM), 13, 13, paint);
        fill(0xffb08a48);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawRoundRect(new RectF(BOARD_LEFT + 8, BOARD_TOP + 8, BOARD_RIGHT - 8, BOARD_BOTTOM - 9), 10, 10, paint);
        paint.setStyle(Paint.Style.FILL);
        // Stacked page edges
        for (int i = 13; i >= 1; i--) {
            // The sheets are drawn from the widest offset inward. Each smaller sheet covers the
            // one before, so only thin alternating bands show at the sides and bottom.
            fill(i % 2 == 0 ? 0xffb9a77b : 0xffdfcfab);
            canvas.drawRoundRect(new RectF(120f - i * .8f, TOP + i * 1.1f, 1380f + i * .8f, TOP + MUSHAF_H + i * 1.6f), 3, 3, paint);
        }
        fill(0xff705d3a);
        // A 12-unit strip centred on the spine at 750.
        canvas.drawRect(744, BOARD_TOP + 9, 756, BOARD_BOTTOM - 13, paint);
        Path ribbon = new Path();
        // The ribbon starts on the board and hangs about 70 units below its bottom edge, ending in
        // a notched tail.
        ribbon.moveTo(765, BOARD_BOTTOM - 75); ribbon.lineTo(788, BOARD_BOTTOM - 75);
        ribbon.lineTo(818, BOARD_BOTTOM + 70); ribbon.lineTo(802, BOARD_BOTTOM + 57);
        ribbon.lineTo(790, BOARD_BOTTOM + 76); ribbon.close();
        fill(0xffc3a25f);
        gradient(770, 0, 820, 0, 0xff75501e, 0xffe2c17b, 0xff9e7334);
        canvas.drawPath(ribbon, paint);
    }

    Bitmap leaf(Bitmap page, int number, boolean recto) {
        // Low-memory devices get a 16-bit leaf
        Bitmap bitmap = Bitmap.createBitmap(LEAF_W * 2, LEAF_H * 2, Runtime.getRuntime().maxMemory() <= 0xc000000L ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is twice the leaf size. Scaling by 2 lets the rest of the method draw in
        // 630×1050 leaf units at double resolution.
        canvas.scale(2f, 2f);
        fill(0xfff8f0db);
        canvas.drawRect(0, 0, LEAF_W, LEAF_H, paint);
        if (page != null) {
            // The width is fixed at 630 - 62 = 568 and the height keeps the image's aspect. For
            // example, a 1260×2000 page gets 2000 × 568 / 1260 ≈ 901.6 and ends near y 935.6.
            RectF imageBounds = new RectF(31f, 34f, LEAF_W - 31f, page.getHeight() * (LEAF_W - 62f) / page.getWidth() + 34f);
            paint.setColorFilter(inkFilter);
            canvas.drawBitmap(page, null, imageBounds, paint);
            paint.setColorFilter(null);
            // The notes draw on the already scaled canvas, so they receive the image bounds in
            // leaf units together with the source bitmap.
            if (studyNotes != null) studyNotes.paint(canvas, page, number, imageBounds);
        }
        fill(0xffb49b60);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f);
        canvas.drawRect(18, 18, LEAF_W - 18, LEAF_H - 54, paint);
        paint.setStrokeWidth(.6f);
        canvas.drawRect(23, 23, LEAF_W - 23, LEAF_H - 59, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int corner = 0; corner < 4; corner++) {
            canvas.save();
            // One ornament path serves all four corners. Even corners sit on the left and odd ones
            // are mirrored horizontally. Corners 2 and 3 sit at the bottom of the frame and are
            // mirrored vertically.
            canvas.translate(corner % 2 == 0 ? 18 : LEAF_W - 18, corner < 2 ? 18 : LEAF_H - 54);
            canvas.scale(corner % 2 == 0 ? 1 : -1, corner < 2 ? 1 : -1);
            Path path = new Path();
            path.moveTo(0, 38); path.cubicTo(35, 38, 9, 9, 38, 0);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawPath(path, paint);
            canvas.drawCircle(12, 12, 4, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        // The text takes the colour left by the fill above. The page number is centred in the
        // strip below the frame.
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(21); canvas.drawText(digits(number), LEAF_W / 2f, LEAF_H - 24, paint);
        // The label sits on the outer side of the leaf: the right side for a recto, the left for a
        // verso.
        paint.setTextSize(13); canvas.drawText(recto ? "\u0635\u0641\u062d\u0647\u0654 \u0631\u0627\u0633\u062a" : "\u0635\u0641\u062d\u0647\u0654 \u0686\u067e", recto ? LEAF_W - 118f : 118f, LEAF_H - 27, paint);
        fill(0xffffffff);
        // The darkest stop lies on the spine side. For a recto, which pages() places right of the
        // spine, that is the left edge; for a verso it is the right edge.
        gradient(0, 0, LEAF_W, 0, recto ? new int[]{0x550d170f, 0x080d170f, 0x00ffffff, 0x22ffffff, 0x16000000}
                : new int[]{0x16000000, 0x22ffffff, 0x00ffffff, 0x080d170f, 0x550d170f});
        canvas.drawRect(0, 0, LEAF_W, LEAF_H, paint);
        paint.setShader(null);
        return bitmap;
    }

    void pages(Canvas canvas, Bitmap recto, Bitmap verso) {
        fill(0xffffffff);
        if (verso != null) {
            // The verso fills the left half and the recto the right half, each scaled down from
            // its double-size bitmap to 630×1050.
            canvas.drawBitmap(verso, null, new RectF(SPINE - LEAF_W, TOP, SPINE, TOP + MUSHAF_H), paint);
        }
        if (recto != null) {
            canvas.drawBitmap(recto, null, new RectF(SPINE, TOP, SPINE + LEAF_W, TOP + MUSHAF_H), paint);
        }
    }

    void selected(Canvas canvas, int pageNumber) {
        // Odd pages go on the right. 1065 and 435 are the centres of the right and left leaves,
        // 750 ± 315.
        float cx = pageNumber % 2 == 1 ? 1065f : 435f;
        fill(0xffdab96e);
        // A 46×4 bar just below the page block.
        canvas.drawRoundRect(new RectF(cx - 23, TOP + MUSHAF_H + 22, cx + 23, TOP + MUSHAF_H + 26), 2, 2, paint);
    }

    void movingShadow(Canvas canvas, float progress, int direction) {
        double angle = progress * Math.PI;
        float peak = (float) Math.sin(angle);
        // With a positive direction the shadow first lies left of the spine, then crosses to the
        // right after the halfway point; a negative direction mirrors this. For example, direction
        // 1 and progress 0.25 give an edge of about 750 - 0.707 × 630 ≈ 305 and an alpha of about
        // 56.
        float dragged = direction > 0 ? -1 : 1;
        float sideways = dragged * (progress < .5f ? 1 : -1);
        // The 26-unit floor keeps a visible band at progress 0.5, where the cosine is zero and the
        // alpha peaks at 80.
        float edge = SPINE + sideways * Math.max(26f, Math.abs((float) Math.cos(angle)) * LEAF_W);
        fill(0xff000000);
        gradient(SPINE, 0, edge, 0, Color.argb((int) (peak * 80f), 0, 0, 0), 0);
        canvas.drawRect(Math.min(SPINE, edge), TOP, Math.max(SPINE, edge), TOP + MUSHAF_H + 8, paint);
        paint.setShader(null);
    }

    /** Writes the number with Persian (extended Arabic-Indic) digits. */
    static String digits(int value) {
        StringBuilder localized = new StringBuilder();
        // Each ASCII digit is offset into the range U+06F0 to U+06F9, so 42 becomes U+06F4 U+06F2.
        // The value must be non-negative, because a minus sign would be shifted into an unrelated
        // character.
        for (char ascii : Integer.toString(value).toCharArray()) localized.append((char) (0x06F0 + ascii - '0'));
        return localized.toString();
    }
}
