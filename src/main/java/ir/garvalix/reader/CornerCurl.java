/*
 * Computes the polygons of a page corner being peeled across a page of a given size. update moves
 * a fold point, takes the fold line as the perpendicular bisector between the starting bottom
 * corner and that point, splits the page rectangle into a flat part and a lifted part, and mirrors
 * the lifted part across the line as its back face. The arrays and counts hold the result of the
 * latest update.
 */
package ir.garvalix.reader;

final class CornerCurl {
    static final long DURATION = 780L;
    final float[] front = new float[16], folded = new float[16], back = new float[16];
    final float[] crease = new float[4];
    int frontCount, foldedCount;
    float mx, my, nx, ny;

    void update(float progress, float width, float height, int direction) {
        progress = Math.max(0f, Math.min(1f, progress));
        float origin = direction > 0 ? 0f : width;
        // A direction above zero starts at the bottom-left corner and travels right. With width
        // 100, height 200 and progress 0.5, x is 100 and y is 156.
        float x = origin + (direction > 0 ? 1 : -1) * width * 2f * progress;
        float y = height - height * .22f * (float) Math.sin(progress * Math.PI);
        float dx = x - origin, dy = y - height, len = (float) Math.hypot(dx, dy);
        // At progress 0 the point sits on the corner, so a horizontal normal avoids dividing by
        // zero.
        nx = len < .001f ? (direction > 0 ? 1f : -1f) : dx / len;
        ny = len < .001f ? 0f : dy / len;
        mx = (origin + x) * .5f; my = (height + y) * .5f;
        float[] rect = {0, 0, width, 0, width, height, 0, height};
        frontCount = clip(rect, front, true);
        foldedCount = clip(rect, folded, false);
        for (int i = 0; i < foldedCount; ++i) {
            float px = folded[i * 2], py = folded[i * 2 + 1], d = distance(px, py);
            // Reflects each folded vertex across the fold line by moving it twice its signed
            // distance against the normal.
            back[i * 2] = px - 2f * nx * d; back[i * 2 + 1] = py - 2f * ny * d;
        }
        float best = -1;
        // The crease is the widest pair of front vertices lying on the fold line.
        for (int i = 0; i < frontCount; ++i) for (int j = i + 1; j < frontCount; ++j) {
            float ax = front[i * 2], ay = front[i * 2 + 1], bx = front[j * 2], by = front[j * 2 + 1];
            if (Math.abs(distance(ax, ay)) < .1f && Math.abs(distance(bx, by)) < .1f) {
                float span = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
                if (span > best) { best = span; crease[0] = ax; crease[1] = ay; crease[2] = bx; crease[3] = by; }
            }
        }
        if (best < 0) crease[0] = crease[2] = mx;
    }

    /**
     * Signed distance along the normal from the fold midpoint; the starting corner is negative, so
     * it falls in the folded part.
     */
    float distance(float x, float y) { return (x - mx) * nx + (y - my) * ny; }

    /**
     * Clips the quad against one half-plane, starting from the last corner so the closing edge is
     * checked; one cut yields at most five points.
     */
    private int clip(float[] source, float[] target, boolean keepPositive) {
        float px = source[6], py = source[7], previousValue = distance(px, py);
        boolean previousInside = keepPositive ? previousValue >= 0 : previousValue <= 0;
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            float x = source[i * 2], y = source[i * 2 + 1], value = distance(x, y);
            boolean inside = keepPositive ? value >= 0 : value <= 0;
            if (previousInside != inside) { float t = previousValue / (previousValue - value);
                target[count * 2] = px + t * (x - px); target[count++ * 2 + 1] = py + t * (y - py); }
            if (inside) { target[count * 2] = x; target[count++ * 2 + 1] = y; }
            px = x; py = y; previousValue = value; previousInside = inside;
        }
        return count;
    }
}
