/*
 * Draws a decorative tiling of translucent eight-pointed star outlines across the whole view, and
 * keeps the view hidden from accessibility services.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class OrnamentView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    OrnamentView(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f); paint.setColor(Color.argb(65, 224, 195, 128));
        // A star's outer radius is 0.65 of size, where size is at least 35 pixels or a third of
        // the height, whichever is larger. Star centres are spaced 1.4 times size apart.
        float size = Math.max(35, height / 3f);
        // grid of eight-pointed stars
        for (float x = 0; x < width; x += size * 1.4f) for (float y = 0; y < height; y += size * 1.4f) {
            Path star = new Path();
            // Sixteen vertices at 22.5° steps alternate between the outer radius and an inner
            // radius of 0.3 of size, which gives eight points.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8; float radius = size * (i % 2 == 0 ? .65f : .3f);
                float px = (float) Math.cos(a) * radius + x, py = (float) Math.sin(a) * radius + y;
                if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
            }
            star.close(); canvas.drawPath(star, paint);
        }
    }
}
