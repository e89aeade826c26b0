package ir.garvalix.reader;

public final class VerseText {
    private VerseText() {}

    /** Returns the text in its displayed form; currently unchanged. */
    public static String display(String stored) {
        return stored;
    }

    /** Maps an offset in the stored text to the matching offset in the displayed text. */
    static int displayOffset(String sourceText, int sourceOffset) {
        // Valid offsets run from 0 to the text length; anything else makes substring throw. While
        // display returns its input, the result equals sourceOffset.
        return display(sourceText.substring(0, sourceOffset)).length();
    }

    /** Removes a leading basmala from the first verse of every surah except 1 and 9. */
    public static String body(String raw, int surah, int verse) {
        // Every byte-order mark is removed, not just a leading one, before trimming.
        String t = raw.replace("\uFEFF", "").trim();
        String basmala = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u0651\u064e\u062d\u0650\u064a\u0645\u0650 ";
        // The basmala string ends with a space, so it only matches when more text follows it.
        if (verse == 1 && surah != 1 && surah != 9 && t.startsWith(basmala)) return t.substring(basmala.length()).trim();
        return t;
    }

    /**
     * Keeps the first (or, with tail, the last) words words and marks the cut with an ellipsis.
     * For example, "a b c d" with 2 gives "a b …", or "… c d" with tail. Text that is short enough
     * comes back trimmed and unmarked.
     */
    public static String edge(String text, int words, boolean tail) {
        String[] w = text.trim().split("\\s+");
        if (w.length <= words) return text.trim();
        StringBuilder b = new StringBuilder(tail ? "… " : "");
        int start = tail ? w.length - words : 0, end = tail ? w.length : words;
        for (int i = start; i < end; i++) { if (i > start) b.append(' '); b.append(w[i]); }
        if (!tail) b.append(" …"); return b.toString();
    }
}
