/*
 * Loads a per-verse glyph index from a binary asset once, at construction, and then serves each
 * verse's glyph lists and the page fonts those glyphs need. The constructor checks a header, reads
 * exactly entries.length records back to back, and rejects any trailing bytes. verse() finds a
 * record by the verse's id and checks that its surah and ayah agree. font() turns a glyph page
 * number into an asset typeface and keeps recent ones in a small LRU cache.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Typeface;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

final class MadaniGlyphs {
    private final Context context;
    /**
     * Indexed by verse id minus one; its length is also the record count the header must declare.
     */
    private final Entry[] entries = new Entry[6236];
    /**
     * Holds at most 12 page typefaces; an evicted one is recreated from assets the next time it is
     * asked for.
     */
    private final LruCache<Integer, Typeface> fonts = new LruCache<>(12);

    MadaniGlyphs(Context context) throws IOException {
        this.context = context.getApplicationContext();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.getAssets().open("madani/verses.bin")))) {
            // The header is an int magic value followed by an unsigned 16-bit record count; the
            // count is read only if the magic matches, and either mismatch aborts construction.
            if (in.readInt() != 0x4d444e33 || in.readUnsignedShort() != entries.length) {
                throw new IOException("Invalid Madani verse index");
            }
            // Records have variable length, so each must be fully consumed before the next one
            // starts.
            for (int index = 0; index < entries.length; index++) entries[index] = Entry.read(in);
            // Any byte left after the last record means the file and the expected layout disagree.
            if (in.read() != -1) throw new IOException("Unexpected Madani verse data");
        }
    }

    Entry verse(QuranData.Verse verse) {
        // Ids are treated as 1-based: id 1 reads entries[0], and an id outside 1..entries.length
        // throws ArrayIndexOutOfBoundsException.
        Entry entry = entries[verse.id - 1];
        if (entry.surah != verse.surah || entry.ayah != verse.ayah) {
            throw new IllegalStateException("Madani verse index does not match " + verse.key());
        }
        return entry;
    }

    Typeface font(int page) {
        Typeface face = fonts.get(page);
        if (face == null) {
            // Page 0 has its own font file; other pages are zero-padded to three digits, so page 7
            // gives "qcf_p007.ttf".
            String name = page == 0 ? "qcf_bsml.ttf" : String.format(Locale.ROOT, "qcf_p%03d.ttf", page);
            face = Typeface.createFromAsset(context.getAssets(), "madani/" + name);
            fonts.put(page, face);
        }
        return face;
    }

    static final class Entry {
        final int surah;
        final int ayah;
        final Glyph[] opening;
        final Glyph[] verse;

        private Entry(int surah, int ayah, int openingCount, int verseCount, DataInputStream in) throws IOException {
            this.surah = surah;
            this.ayah = ayah;
            opening = read(in, openingCount);
            verse = read(in, verseCount);
        }

        static Entry read(DataInputStream in) throws IOException {
            // Arguments are evaluated left to right, so the stream yields surah, ayah, opening
            // count and verse count, in that order, before the constructor reads the opening
            // glyphs and then the verse glyphs.
            return new Entry(in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUnsignedShort(), in.readUnsignedShort(), in);
        }

        private static Glyph[] read(DataInputStream in, int count) throws IOException {
            Glyph[] glyphs = new Glyph[count];
            for (int index = 0; index < count; index++) glyphs[index] = new Glyph(in);
            return glyphs;
        }
    }

    static final class Glyph {
        final int page;
        final String text;
        final int kind;
        final int sourceX;
        final int sourceY;

        /**
         * Each glyph takes 9 bytes: page (2), one UTF-16 char (2), kind (1), then source x and y
         * (2 each).
         */
        Glyph(DataInputStream in) throws IOException {
            page = in.readUnsignedShort();
            text = String.valueOf(in.readChar());
            kind = in.readUnsignedByte();
            sourceX = in.readUnsignedShort();
            sourceY = in.readUnsignedShort();
            // Page 0 holds only kind-0 glyphs; mushaf pages 1..604 hold kinds 1..5.
            if (page > 604 || page == 0 && kind != 0 || page != 0 && (kind < 1 || kind > 5)) {
                throw new IOException("Invalid Madani glyph");
            }
        }

        /**
         * The view keeps glyphs of kinds 2, 3 and 5 on the same line as the glyph before them.
         */
        boolean followsWord() {
            return kind == 2 || kind == 3 || kind == 5;
        }
    }
}
