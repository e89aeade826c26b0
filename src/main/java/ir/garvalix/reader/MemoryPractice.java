/*
 * Holds the settings and progress of one memorisation practice session and decides, for each word,
 * whether it stays visible. mode picks a hiding rule, chapter limits practice to one surah or
 * allows all of them when 0, hints says how many words or lines a rule leaves shown, and revealed
 * collects the verses the user has uncovered. save and restore carry all four through a Bundle.
 */
package ir.garvalix.reader;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;

final class MemoryPractice {
    /**
     * The mode numbers index NAMES, so the two must keep the same order.
     */
    static final int NUMBERS = 0, STARTS = 1, VERSE_EDGES = 2;
    static final int PAGE_EDGES = 3, ALTERNATE = 4, REVERSE = 5;
    static final int LISTEN = 6, RANDOM = 7;
    /**
     * One display label per mode constant, eight of each.
     */
    static final String[] NAMES = {
            "\u0641\u0642\u0637 \u0634\u0645\u0627\u0631\u0647\u0654 \u0622\u06cc\u0627\u062a",
            "\u0627\u0648\u0627\u06cc\u0644 \u0647\u0631 \u0622\u06cc\u0647",
            "\u0627\u0628\u062a\u062f\u0627 \u0648 \u0627\u0646\u062a\u0647\u0627\u06cc \u0647\u0631 \u0622\u06cc\u0647",
            "\u0627\u0628\u062a\u062f\u0627 \u0648 \u0627\u0646\u062a\u0647\u0627\u06cc \u0635\u0641\u062d\u0647",
            "\u0645\u0631\u0648\u0631 \u06cc\u06a9\u06cc\u200c\u062f\u0631\u0645\u06cc\u0627\u0646",
            "\u0645\u0631\u0648\u0631 \u0645\u0639\u06a9\u0648\u0633",
            "\u062a\u06a9\u0631\u0627\u0631 \u0634\u0646\u06cc\u062f\u0627\u0631\u06cc",
            "\u0622\u0632\u0645\u0648\u0646 \u062a\u0635\u0627\u062f\u0641\u06cc"
    };

    final int mode;
    final int chapter;
    final int hints;
    /**
     * Holds values made by key().
     */
    final HashSet<Integer> revealed = new HashSet<>();

    MemoryPractice(int mode, int chapter, int hints) {
        // An out-of-range mode is clamped (-3 gives 0, 12 gives 7), and hints is clamped to 1..5.
        this.mode = Math.max(0, Math.min(NAMES.length - 1, mode));
        this.chapter = chapter;
        this.hints = Math.max(1, Math.min(5, hints));
    }

    /**
     * Packs a surah and an ayah into one int, so 2:255 gives 2255; keys stay distinct while ayah
     * is below 1000.
     */
    static int key(int surah, int ayah) { return surah * 1000 + ayah; }
    boolean allows(int surah) { return chapter == 0 || chapter == surah; }
    boolean revealed(int surah, int ayah) { return revealed.contains(key(surah, ayah)); }

    boolean reveal(int surah, int ayah) {
        // Returns true only when the surah is allowed and the verse was not revealed already; a
        // repeat call returns false.
        return allows(surah) && revealed.add(key(surah, ayah));
    }

    boolean keep(int surah, int ayah, int word, int words, int line, int firstLine, int lastLine) {
        if (!allows(surah)) return false;
        // Surah 1, ayah 1 is always shown, whatever the mode.
        if (surah == 1 && ayah == 1) return true;
        if (word == words || revealed(surah, ayah)) return true;
        return switch (mode) {
            case LISTEN -> true;
            case STARTS -> word <= hints;
            // With hints 2 and 10 words, words up to 2 and from 8 on stay visible.
            case VERSE_EDGES -> word <= hints || word >= words - hints;
            case PAGE_EDGES -> line < firstLine + hints || line > lastLine - hints;
            case ALTERNATE -> ayah % 2 == 1;
            // NUMBERS, REVERSE and RANDOM hide every word not kept by the checks above.
            default -> false;
        };
    }

    Bundle save() {
        Bundle out = new Bundle();
        out.putInt("mode", mode);
        out.putInt("chapter", chapter);
        out.putInt("hints", hints);
        // The set is copied into a list, so the order of the keys is not kept.
        out.putIntegerArrayList("revealed", new ArrayList<>(revealed));
        return out;
    }

    static MemoryPractice restore(Bundle in) {
        // A null Bundle means there is no session, and null is returned.
        if (in == null) return null;
        MemoryPractice value = new MemoryPractice(in.getInt("mode"), in.getInt("chapter"),
                in.getInt("hints", 2));
        ArrayList<Integer> saved = in.getIntegerArrayList("revealed");
        if (saved != null) value.revealed.addAll(saved);
        return value;
    }
}
