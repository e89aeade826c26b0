/*
 * Loads verse rectangles and per-word training records from assets and paints them over a rendered
 * mushaf page. The constructor fills pages, which maps each page to its verse Regions, and words,
 * a flat array of ten-value records whose per-page slice is given by starts. overlay and
 * trainingOverlay draw from these indexes, and hiddenAt, verseAt and hasVerse answer hit tests in
 * the source units of the stored rectangles.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

final class MushafVerses {
    /**
     * One verse rectangle from a JSON row: index 0 is the page, 1 the surah, 2 the ayah, and 4 to
     * 7 the left, top, right and bottom edges in source units; optInt gives 0 for an absent entry
     * instead of throwing.
     */
    static final class Region {
        final int page;
        final int surah;
        final int ayah;
        final RectF rect;
        Region(JSONArray row) {
            page = row.optInt(0); surah = row.optInt(1); ayah = row.optInt(2);
            rect = new RectF(row.optInt(4), row.optInt(5), row.optInt(6), row.optInt(7));
        }
    }
    /**
     * A verse can contribute several Regions to a page with the same surah and ayah.
     */
    final Map<Integer, ArrayList<Region>> pages = new HashMap<>();
    /**
     * Ten unsigned shorts per record: page, line, surah, ayah, line start, line end, then left,
     * top, right and bottom in source units.
     */
    private final int[] words;
    /**
     * starts[p] is the first record of page p and starts[p + 1] ends its slice, which holds only
     * while records arrive sorted by page; slot 605 holds the total.
     */
    private final int[] starts = new int[606];
    private final int[] firstLines = new int[605];
    private final int[] lastLines = new int[605];
    MushafVerses(Context context) throws Exception {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("mushaf-verses.json")) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) json.write(buffer, 0, read);
        }
        JSONArray items = new JSONArray(json.toString("UTF-8"));
        for (int i = 0; i < items.length(); i++) {
            JSONArray item = items.getJSONArray(i); int page = item.getInt(0);
            if (!pages.containsKey(page)) pages.put(page, new ArrayList<Region>()); pages.get(page).add(new Region(item));
        }
        int total;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                context.getAssets().open("mushaf-training.bin")))) {
            // The stream must open with a fixed header integer and a count from 6236 to 200000,
            // which caps words at two million ints.
            if (input.readInt() != 1297371697) throw new IOException("Invalid training coordinates");
            total = input.readInt();
            if (total < 6236 || total > 200000) throw new IOException("Invalid training coordinate count");
            words = new int[total * 10];
            // Every entry starts at total, so the first record of each page can recognise the slot
            // as untouched and claim it.
            Arrays.fill(starts, total);
            for (int i = 0; i < total; i++) {
                int base = i * 10;
                for (int w = 0; w < 10; w++) words[base + w] = input.readUnsignedShort();
                int page = words[base], line = words[base + 1];
                if (page < 1 || page > 604) throw new IOException("Invalid training page");
                if (starts[page] == total) starts[page] = i;
                if (firstLines[page] == 0) firstLines[page] = line;
                lastLines[page] = line;
            }
            starts[605] = total;
        }
    }
    void overlay(Canvas canvas, int page, float x, float y, boolean night, boolean progress, int surah, int ayah, boolean focus) {
        overlay(canvas, page, x, y, night, progress, surah, ayah, focus, null);
    }

    /**
     * Regions later than the given surah and ayah count as unread: with progress they get an
     * opaque cream cover, or are repainted from original when it is given, and with focus the
     * exact verse is tinted, more strongly at night. Source units map to the leaf by offset (31,
     * 34) and scale 568/1260, so a right edge of 1260 lands at x + 599.
     */
    void overlay(Canvas canvas, int page, float x, float y, boolean night, boolean progress, int surah, int ayah, boolean focus, Bitmap original) {
        ArrayList<Region> regions = pages.get(page);
        if (regions == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Region region : regions) {
            // Surah is compared first, then ayah: with 2:5 current, 2:6 and 3:1 are later but 2:5
            // and 1:7 are not.
            boolean later = region.surah > surah || region.surah == surah && region.ayah > ayah;
            if (progress && later) paint.setColor(0xFFF8F0DB);
            else if (focus && region.surah == surah && region.ayah == ayah)
                paint.setColor(night ? 0x5554B8D0 : 0x3354B8D0);
            else continue;
            RectF r = region.rect;
            RectF out = new RectF(x + 31 + (r.left - 2) * 568 / 1260f,
                    y + 34 + (r.top - 2) * 568 / 1260f,
                    x + 31 + (r.right + 2) * 568 / 1260f,
                    y + 34 + (r.bottom + 2) * 568 / 1260f);
            if (progress && later && original != null) {
                canvas.save();
                canvas.clipRect(out);
                // Opaque white makes the bitmap draw at full alpha instead of the alpha of the
                // tint set earlier.
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(original, null, new RectF(x, y, x + MushafBookPainter.LEAF_W, y + MushafBookPainter.LEAF_H), paint);
                canvas.restore();
            } else canvas.drawRect(out, paint);
        }
    }
    /**
     * Draws the original page inside a fixed clip, then copies the binary image over chosen areas:
     * gaps above practised surahs, words practice.keep accepts, revealed verses, and badges. Draws
     * nothing if either bitmap is null or the page is outside 1 to 604.
     */
    void trainingOverlay(Canvas canvas, int page, float x, float y,
                         MemoryPractice practice, Bitmap original, Bitmap binary) {
        if (original == null || binary == null || page < 1 || page > 604) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF full = new RectF(x, y, x + MushafBookPainter.LEAF_W, y + MushafBookPainter.LEAF_H);
        canvas.save();
        canvas.clipRect(x + 26, y + 26, x + 604, y + 990);
        canvas.drawBitmap(original, null, full, paint);
        canvas.restore();
        // Reveal the area above the first verse of each practised surah that starts on this page.
        HashMap<Integer, Integer> coveredInRows = new HashMap<>();
        // For each practised surah, keeps the smallest top among its records whose fourth field
        // equals 1.
        for (int i = starts[page]; i < starts[page + 1]; i++) {
            int base = i * 10, surah = words[base + 2], kind = words[base + 3];
            if (kind == 1 && practice.allows(surah)) {
                Integer current = coveredInRows.get(surah);
                coveredInRows.put(surah, current == null ? words[base + 7]
                        : Math.min(current, words[base + 7]));
            }
        }
        for (Map.Entry<Integer, Integer> covered : coveredInRows.entrySet()) {
            int rowTop = 0, coveredLine = covered.getValue();
            // rowTop becomes the lowest bottom edge among other surahs' records that still lies at
            // or above that top, or 0 if none does.
            for (int i = starts[page]; i < starts[page + 1]; i++) {
                int base = i * 10;
                if (words[base + 2] != covered.getKey() && words[base + 9] <= coveredLine)
                    rowTop = Math.max(rowTop, words[base + 9]);
            }
            // Only a gap taller than 4 units is revealed, from rowTop + 2 to coveredLine - 1;
            // rowTop 250 and coveredLine 300 reveal 252 to 299 before scaling.
            if (coveredLine > rowTop + 4) {
                canvas.save();
                canvas.clipRect(x + 31, y + 34 + (rowTop + 2) * 568 / 1260f,
                        x + 599, y + 34 + (coveredLine - 1) * 568 / 1260f);
                canvas.drawBitmap(binary, null, full, paint);
                canvas.restore();
            }
        }
        HashSet<Integer> unique = new HashSet<>(), badges = new HashSet<>(),
                completePositions = new HashSet<>(), seenPositions = new HashSet<>();
        int contextMinLine = firstLines[page], contextMaxLine = lastLines[page];
        // With a chapter set, the context range narrows to the lines of practised words; if none
        // are practised it stays at 99 to 0, an empty range.
        if (practice.chapter > 0) {
            contextMinLine = 99;
            contextMaxLine = 0;
            for (int i = starts[page]; i < starts[page + 1]; i++) {
                int base = i * 10;
                if (practice.allows(words[base + 2])) {
                    contextMinLine = Math.min(contextMinLine, words[base + 1]);
                    contextMaxLine = Math.max(contextMaxLine, words[base + 1]);
                }
            }
        }
        for (int i = starts[page]; i < starts[page + 1]; i++) {
            int base = i * 10, surah = words[base + 2], ayah = words[base + 3],
                    lineStart = words[base + 4], lineEnd = words[base + 5];
            int position = MemoryPractice.key(surah, ayah);
            if (!practice.allows(surah)) continue;
            badges.add(position);
            int wordLine = words[base + 1];
            if (lineStart == lineEnd) unique.add(position);
            boolean kept = practice.keep(surah, ayah, lineStart,
                    lineEnd, wordLine, contextMinLine, contextMaxLine);
            // seenPositions.add is true only for a verse's first record, so completePositions
            // depends on whether that first record was kept.
            if (seenPositions.add(position) && kept) completePositions.add(position);
            if (!kept) continue;
            RectF r = new RectF(x + 31 + words[base + 6] * 568 / 1260f,
                    y + 34 + words[base + 7] * 568 / 1260f,
                    x + 31 + words[base + 8] * 568 / 1260f,
                    y + 34 + words[base + 9] * 568 / 1260f);
            canvas.save();
            canvas.clipRect(r);
            canvas.drawBitmap(binary, null, full, paint);
            canvas.restore();
        }
        ArrayList<Region> regions = pages.get(page);
        if (regions != null) {
            for (Region region : regions) {
                // LISTEN reveals every practised verse; ALTERNATE reveals odd ayahs only.
                if (practice.allows(region.surah)
                        && (practice.revealed(region.surah, region.ayah)
                            || practice.mode == MemoryPractice.LISTEN
                            || practice.mode == MemoryPractice.ALTERNATE && region.ayah % 2 == 1)) {
                    RectF r = region.rect;
                    canvas.save();
                    // Pads each revealed verse by 1 source unit, where overlay pads by 2.
                    canvas.clipRect(x + 31 + (r.left - 1) * 568 / 1260f,
                            y + 34 + (r.top - 1) * 568 / 1260f,
                            x + 31 + (r.right + 1) * 568 / 1260f,
                            y + 34 + (r.bottom + 1) * 568 / 1260f);
                    canvas.drawBitmap(binary, null, full, paint);
                    canvas.restore();
                }
            }
        }
        // One ayah-number badge per practised verse that spans several lines and is not fully kept.
        ArrayList<Region> badgeRegions = pages.get(page);
        if (badgeRegions != null) {
            HashSet<Integer> drawn = new HashSet<>();
            for (Region region : badgeRegions) {
                int position = MemoryPractice.key(region.surah, region.ayah);
                if (badges.contains(position) && !unique.contains(position)
                        && !completePositions.contains(position) && drawn.add(position)) {
                    // The centre sits 24 source units inside the region's right edge at its
                    // vertical middle, and the text baseline is 4 pixels below it.
                    float r = 12f, cx = x + 31 + (region.rect.right - 24) * 568 / 1260f,
                            cy = y + 34 + region.rect.centerY() * 568 / 1260f;
                    paint.setColor(0xFF174E42);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.8f);
                    canvas.drawCircle(cx, cy, r, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(r);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(MushafBookPainter.digits(region.ayah), cx, cy + 4, paint);
                }
            }
        }
    }
    /**
     * x and y are in source units, as the Region rectangles are; the test matches the one overlay
     * uses to pick unread verses.
     */
    boolean hiddenAt(int page, float x, float y, int surah, int ayah) {
        ArrayList<Region> regions = pages.get(page); if (regions == null) return false;
        for (Region region : regions) if (region.rect.contains(x, y) && (region.surah > surah || region.surah == surah && region.ayah > ayah)) return true;
        return false;
    }
    /**
     * A containing region wins; otherwise the nearest one whose edge lies within 24 units. A point
     * 10 units left of a rectangle and inside its vertical span scores 100, under the 576 limit;
     * ties keep the earlier region.
     */
    Region verseAt(int page, float x, float y) {
        ArrayList<Region> regions = pages.get(page); if (regions == null) return null;
        for (Region region : regions) if (region.rect.contains(x, y)) return region;
        Region best = null; float bestDistance = 24f * 24f;
        for (Region region : regions) {
            RectF r = region.rect; float dx = Math.max(r.left - x, Math.max(0, x - r.right));
            float dy = Math.max(r.top - y, Math.max(0, y - r.bottom)); float d = dx*dx + dy*dy;
            if (d < bestDistance) { bestDistance = d; best = region; }
        }
        return best;
    }
    boolean hasVerse(int page, int surah, int ayah) {
        ArrayList<Region> regions = pages.get(page); if (regions == null) return false;
        for (Region r : regions) if (r.surah == surah && r.ayah == ayah) return true;
        return false;
    }
}
