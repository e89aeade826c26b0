/*
 * Tracks zoom and offset for a page drawn in a view: fit scales the whole page to fit, and zoom,
 * kept between 1 and 5, multiplies it. After each change constrain centres an axis where the
 * scaled page fits and otherwise keeps the page's edges from pulling inside the view.
 */
package ir.garvalix.reader;

final class MushafViewport {
    float zoom = 1f, x, y;
    float fit;
    private int width, height, pageWidth, pageHeight;
    void page(int w, int h) { pageWidth = w; pageHeight = h; reset(); }
    void resize(int w, int h) { width = w; height = h; center(); }
    void reset() { zoom = 1f; center(); }
    private void center() {
        if (pageWidth == 0 || pageHeight == 0 || width == 0 || height == 0) return;
        fit = Math.min(width / (float) pageWidth, height / (float) pageHeight);
        x = (width - pageWidth * fit * zoom) / 2f; y = (height - pageHeight * fit * zoom) / 2f;
        constrain();
    }
    void scale(float next, float focusX, float focusY) {
        if (pageWidth == 0) return;
        float clamped = Math.max(1f, Math.min(5f, next)), ratio = clamped / zoom;
        // Keeps the focus point fixed: zooming from 1 to 2 at focus 100 with x 0 gives x = -100.
        x = focusX - (focusX - x) * ratio;
        y = focusY - (focusY - y) * ratio;
        zoom = clamped;
        constrain();
    }
    void pan(float dx, float dy) {
        x += dx;
        y += dy;
        constrain();
    }
    private void constrain() {
        if (pageWidth == 0) return;
        float w = pageWidth * fit * zoom, h = pageHeight * fit * zoom;
        x = w <= width ? (width - w) / 2f : Math.max(width - w, Math.min(0f, x));
        y = h <= height ? (height - h) / 2f : Math.max(height - h, Math.min(0f, y));
    }
}
