/*
 * Loads every verse, chapter record and translation from bundled assets into one shared instance,
 * checking counts and alignment as it goes, then serves lookups by id, page and chapter, plus a
 * text search. The constructor pairs the JSON catalog, the plain Arabic text and four extra
 * translations by position. It also precomputes normalized strings for each verse, which search
 * and match compare token by token. get builds the instance once and caches it, so every later
 * caller shares the same lists. remapSourceHighlight uses each verse's stored offset edits to move
 * highlight ranges onto the Arabic text.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
The complete Arabic Quran is loaded from a bundled text file. Sura names, translations,
juz numbers, and pages are added from the bundled assets when that text is loaded.
*/
public final class QuranData {
    static final String[] TRANSLATIONS = {
            "محمدمهدی فولادوند", "ناصر مکارم شیرازی", "حسین انصاریان", "مهدی الهی قمشه\u200cای",
            "عبدالمحمد آیتی", "ابوالفضل بهرام\u200cپور"};
    /**
     * Code points deleted by normalize before any letter folding; U+0670 is in this set, which is
     * why searchNormalize rewrites it first.
     */
    private static final Pattern MARKS = Pattern.compile("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u0640\\uFEFF]");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Published by get; volatile so a thread that reads it as non-null also sees the fully built
     * lists.
     */
    private static volatile QuranData cached;
    public final ArrayList<Verse> verses = new ArrayList<>();
    public final ArrayList<Chapter> chapters = new ArrayList<>();
    /**
     * Filled by the constructor with the first verse id seen for each juz value, so juz values in
     * the data must lie in 0..30.
     */
    public final int[] juzStart = new int[31];
    /**
     * Returns the cached instance, or null if none has been built, without triggering a load.
     */
    static QuranData peek() {
        return cached;
    }
    /**
     * Double-checked locking: the unlocked read skips the lock once loaded, and the second read
     * inside the lock stops two threads from both building. The application context is passed so
     * the cached object keeps no reference to the caller's context.
     */
    public static QuranData get(Context context) throws Exception {
        QuranData current = cached;
        if (current == null) synchronized (QuranData.class) {
            current = cached;
            if (current == null) cached = current = new QuranData(context.getApplicationContext());
        }
        return current;
    }
    /**
     * start is the 1-based id of the chapter's first verse and count is its number of verses;
     * chapter() and remapSourceHighlight index verses with them.
     */
    public static class Chapter { public int id, count, start, page; public String name, place; }
    public static class Verse {
        public int id, surah, ayah, page, juz;
        public String arabic, farsi, makarem, searchable;
        /**
         * Tokenized forms from searchNormalize, compared by match; searchable instead uses
         * normalize on the three texts joined.
         */
        private String searchArabic, searchFarsi, searchMakarem;
        /** Offset mappings from the displayed text to the source text: {start, end, sourceStart, sourceEnd}. */
        private int[][] sourceEdits = new int[0][];
        /**
         * Texts from the extra catalog in its checked order; searchExtra holds their tokenized
         * forms at the same indices.
         */
        private String[] extraTranslations;
        private String[] searchExtra;
        /**
         * Maps an offset in the displayed text to one in the source text. Edits must be sorted by
         * start, because the loop stops at the first edit beyond the value. Inside an edit the
         * position is scaled linearly. Past an edit, the shift edit[3] - edit[1] is an absolute
         * difference, so it replaces the previous shift rather than adding to it. With one edit
         * {10, 14, 10, 12}, 12 maps to 10 + (2 * 2) / 4 = 11, and 20 maps to 20 - 2 = 18.
         */
        int sourceOffset(int value) {
            int offset = 0;
            for (int[] edit : sourceEdits) {
                if (value < edit[0]) break;
                if (value <= edit[1]) {
                    int old = edit[1] - edit[0];
                    // An empty displayed span maps to the end of its source span and avoids
                    // dividing by zero.
                    if (old == 0) return edit[3];
                    return edit[2] + ((value - edit[0]) * (edit[3] - edit[2])) / old;
                }
                offset = edit[3] - edit[1];
            }
            return value + offset;
        }
        public String key() { return surah + ":" + ayah; }
        /**
         * An id of 0 or below gives farsi and 1 gives makarem. From 2 upward the id indexes the
         * extra texts, clamped to the last one, so 9 gives index min(7, 3) = 3.
         */
        public String translation(int id) {
            if (id <= 0) return farsi;
            if (id == 1) return makarem;
            return extraTranslations[Math.min(id - 2, extraTranslations.length - 1)];
        }
    }

    /**
     * Throws IOException when an asset is short or misaligned, and JSONException on a missing key,
     * so a built instance always holds 6236 verses and 114 chapters.
     */
    public QuranData(Context context) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("quran.json")) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
        JSONObject root = new JSONObject(output.toString("UTF-8"));
        JSONArray chapterJson = root.getJSONArray("chapters");
        for (int i = 0; i < chapterJson.length(); i++) {
            JSONObject item = chapterJson.getJSONObject(i); Chapter chapter = new Chapter();
            chapter.id = item.getInt("id"); chapter.count = item.getInt("count"); chapter.start = item.getInt("start");
            chapter.page = item.getInt("page"); chapter.name = item.getString("name"); chapter.place = item.getString("place");
            chapters.add(chapter);
        }
        JSONArray verseJson = root.getJSONArray("verses");
        ArrayList<String> tanzilArabic = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("quran-uthmani.txt"), "UTF-8"))) {
            String line;
            // Blank lines and lines starting with # are skipped, so only verse lines are kept; the
            // i-th kept line becomes verse i's Arabic text.
            while ((line = reader.readLine()) != null) if (!line.isEmpty() && !line.startsWith("#")) {
                tanzilArabic.add(line);
            }
        }
        // There must be exactly one line per verse, since verses are matched to lines by position,
        // not by key.
        if (tanzilArabic.size() != 6236) throw new IOException("Incomplete verified Quran reference");
        ByteArrayOutputStream sourceOffsets = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("quran-source-offsets.json")) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) sourceOffsets.write(buffer, 0, count);
        }
        // Maps "surah:ayah" keys to lists of four-number edits for Verse.sourceOffset; a verse
        // absent here keeps an empty list, for which sourceOffset returns its input unchanged.
        JSONObject offsetRoot = new JSONObject(sourceOffsets.toString("UTF-8"));

        ByteArrayOutputStream extraOutput = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("translations-extra.json")) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) extraOutput.write(buffer, 0, count);
        }
        JSONArray extraTranslations = new JSONArray(extraOutput.toString("UTF-8"));
        // The catalog must list exactly these ids in this order, each with one entry per verse,
        // because the verse loop reads entry i for verse i and translation(int) indexes the texts
        // in this order.
        String[] expectedTranslations = {"fa.ansarian", "fa.ghomshei", "fa.ayati", "fa.bahrampour"};
        if (extraTranslations.length() != expectedTranslations.length) {
            throw new IOException("Incomplete translation catalog");
        }
        for (int i = 0; i < extraTranslations.length(); i++) {
            if (!expectedTranslations[i].equals(extraTranslations.getJSONObject(i).getString("id"))
                    || extraTranslations.getJSONObject(i).getJSONArray("verses").length() != 6236) {
                throw new IOException("Invalid translation addresses");
            }
        }
        // Verse i of the JSON takes line i of the text and entry i of each extra translation, so
        // all sources must share one ordering.
        for (int i = 0; i < verseJson.length(); i++) {
            JSONObject item = verseJson.getJSONObject(i); Verse verse = new Verse();
            verse.id = item.getInt("id"); verse.surah = item.getInt("s"); verse.ayah = item.getInt("a");
            verse.page = item.getInt("p"); verse.juz = item.getInt("j"); verse.arabic = tanzilArabic.get(i);
            verse.farsi = item.getString("fa"); verse.makarem = item.getString("m");
            verse.extraTranslations = new String[extraTranslations.length()];
            verse.searchExtra = new String[extraTranslations.length()];
            for (int t = 0; t < extraTranslations.length(); t++) {
                verse.extraTranslations[t] = extraTranslations.getJSONObject(t).getJSONArray("verses").getString(i);
                if (verse.extraTranslations[t].trim().isEmpty()) throw new IOException("Empty translation");
                verse.searchExtra[t] = searchNormalize(verse.extraTranslations[t]);
            }
            JSONArray edits = offsetRoot.optJSONArray(verse.key());
            if (edits != null) {
                verse.sourceEdits = new int[edits.length()][4];
                for (int e = 0; e < edits.length(); e++) for (int j = 0; j < 4; j++) {
                    verse.sourceEdits[e][j] = edits.getJSONArray(e).getInt(j);
                }
            }
            // Normalized forms are computed once here, so search never re-normalizes verse text.
            verse.searchable = normalize(verse.arabic + " " + verse.farsi + " " + verse.makarem);
            verse.searchArabic = searchNormalize(verse.arabic); verse.searchFarsi = searchNormalize(verse.farsi);
            verse.searchMakarem = searchNormalize(verse.makarem);
            // Verses are added in file order and ids start at 1, so the first verse seen for each
            // juz is its start, and 0 means not yet set.
            verses.add(verse); if (juzStart[verse.juz] == 0) juzStart[verse.juz] = verse.id;
        }
        if (verses.size() != 6236 || chapters.size() != 114) throw new IOException("Incomplete Quran data");
    }
    /**
     * Clamps out-of-range ids: 0 returns verse 1 and 9999 returns verse 6236.
     */
    public Verse verse(int id) { return verses.get(Math.max(1, Math.min(6236, id)) - 1); }
    /**
     * Rewrites a highlight given as a "s:a" verse key with start and end in displayed coordinates
     * into offsets on the verse's Arabic text, then stores the covered substring. The verse id is
     * the chapter's start plus ayah - 1, so if chapter 2 starts at 8, "2:5" resolves to id 12.
     */
    void remapSourceHighlight(JSONObject highlight) throws JSONException {
        String[] parts = highlight.getString("verse").split(":");
        int surah = Integer.parseInt(parts[0]);
        int ayah = Integer.parseInt(parts[1]);
        Verse verse = verse(chapters.get(surah - 1).start + ayah - 1);
        int start = verse.sourceOffset(highlight.getInt("start"));
        int end = verse.sourceOffset(highlight.getInt("end"));
        // Rejects mapped ranges that are reversed or fall outside the Arabic text before substring
        // is called.
        if (start < 0 || end < start || end > verse.arabic.length()) {
            throw new JSONException("Invalid verified Quran highlight");
        }
        highlight.put("start", start);
        highlight.put("end", end);
        highlight.put("text", verse.arabic.substring(start, end));
    }
    /**
     * Scans all verses, so each call is linear in the verse count; a page with no verses yields an
     * empty list.
     */
    public ArrayList<Verse> page(int page) { ArrayList<Verse> result = new ArrayList<>(); for (Verse verse : verses) if (verse.page == page) result.add(verse); return result; }
    /**
     * Copies the chapter's contiguous run of verses, relying on verses being stored in id order;
     * surah must be 1 to 114.
     */
    public ArrayList<Verse> chapter(int surah) { Chapter chapter = chapters.get(surah - 1); return new ArrayList<>(verses.subList(chapter.start - 1, chapter.start - 1 + chapter.count)); }
    /**
     * Deletes MARKS, folds several letter variants onto single forms, turns zero-width non-joiners
     * into spaces, collapses whitespace runs, trims and lowercases. The joiner is replaced before
     * whitespace is collapsed, so a joiner next to a space leaves a single space.
     */
    public static String normalize(String text) { return SPACES.matcher(MARKS.matcher(text).replaceAll("").replace('\u064A', '\u06CC').replace('\u0649', '\u06CC').replace('\u0643', '\u06A9').replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0671', '\u0627').replace('\u200C', ' ')).replaceAll(" ").trim().toLowerCase(Locale.ROOT); }
    /**
     * Rewrites every Unicode decimal digit to ASCII using Character.digit, so a Persian five
     * becomes '5'; all other characters pass through unchanged.
     */
    public static String digits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            int d = Character.digit(c, 10);
            out.append(d >= 0 ? (char) (d + '0') : c);
        }
        return out.toString();
    }
    public ArrayList<Verse> search(String query) { return search(query, 0, 0); }
    /**
     * scope 1 searches only the Arabic text, 2 only the translations, and any other value both.
     * mode 1 needs the exact phrase, 2 needs any one word, and any other value needs all words.
     */
    public ArrayList<Verse> search(String query, int scope, int mode) {
        ArrayList<Verse> result = new ArrayList<>();
        // Digits and lookalike colon and dash characters are unified first, so both reference
        // patterns see ASCII forms.
        String normalized = digits(query).replace('\uFF1A', ':').replace('\u2013', '-').replace('\u2212', '-').trim();
        String search = searchNormalize(normalized);
        if (search.isEmpty()) return result;
        // Tries "name:n", "name/n" or a range such as "name:n-m" first, then "name n" with a
        // space. For "2:255" group 1 is "2" and group 2 is 255; for "2 3-7" the second pattern
        // gives 2, 3 and 7.
        Matcher reference = Pattern.compile("^(.*?)\\s*[:/]\\s*(\\d+)(?:\\s*-\\s*(\\d+))?$").matcher(normalized);
        if (!reference.matches()) reference = Pattern.compile("^(.+?)\\s+(\\d+)(?:\\s*-\\s*(\\d+))?$").matcher(normalized);
        // Once a query has the reference shape, the result is final. An unknown chapter, a zero or
        // reversed range, an end past the chapter's count, or a number too large for int returns
        // an empty list.
        if (reference.matches()) {
            int surah = 0;
            String name = chapterKey(reference.group(1));
            for (Chapter chapter : chapters) {
                // A chapter is found by its number or by equal chapterKey forms, so spelling
                // variants on both sides are folded alike.
                if (String.valueOf(chapter.id).equals(name) || chapterKey(chapter.name).equals(name)) {
                    surah = chapter.id;
                    break;
                }
            }
            try {
                int ayat = Integer.parseInt(reference.group(2)), end = reference.group(3) == null ? ayat : Integer.parseInt(reference.group(3));
                if (surah > 0 && ayat > 0 && end >= ayat && end <= chapters.get(surah - 1).count) {
                    for (Verse verse : chapter(surah)) if (verse.ayah >= ayat && verse.ayah <= end) result.add(verse);
                }
            } catch (NumberFormatException ignored) { }
            return result;
        }
        // Text with a colon or slash that did not parse as a reference gives no results.
        if (normalized.contains(":") || normalized.contains("/")) return result;
        String[] words = search.split(" ");
        final Map<Integer, Integer> scores = new HashMap<>();
        for (Verse verse : verses) {
            // A score of -1 means no match, and the best score over all searched texts is kept;
            // starting at -1 for scope 2 leaves the Arabic out.
            int score = scope == 2 ? -1 : match(verse.searchArabic, search, words, mode);
            if (scope != 1) {
                score = Math.max(score, match(verse.searchFarsi, search, words, mode));
                score = Math.max(score, match(verse.searchMakarem, search, words, mode));
                for (String extra : verse.searchExtra) score = Math.max(score, match(extra, search, words, mode));
            }
            if (score >= 0) { result.add(verse); scores.put(verse.id, score); }
        }
        // Sorts by highest score first and then by lower verse id, so phrase hits, which score
        // above 1000, come before partial word hits.
        Collections.sort(result, (first, second) -> {
            int byScore = Integer.compare(scores.get(second.id), scores.get(first.id));
            return byScore == 0 ? Integer.compare(first.id, second.id) : byScore;
        });
        return result;
    }
    /**
     * Reduces a chapter name or number to a comparison key. It applies NFKC, ASCII digits,
     * normalize and a few extra letter foldings, then removes a fixed leading word, a fixed prefix
     * and all spaces.
     */
    static String chapterKey(String value) {
        value = normalize(digits(Normalizer.normalize(value, Normalizer.Form.NFKC)))
                .replace('\u0629', '\u0647').replace('\u0624', '\u0648').replace('\u0626', '\u06CC').replace("\u0621", "")
                .replaceFirst("^\u0633\u0648\u0631\u0647\\s*", "").replaceFirst("^\u0627\u0644", "").replace(" ", "");
        // Alternative sura names map to the names used in the chapter list
        switch (value) {
            case "\u062D\u0645\u062F": return "\u0641\u0627\u062A\u062D\u0647";
            case "\u0628\u0646\u06CC\u0627\u0633\u0631\u0627\u06CC\u06CC\u0644": case "\u0628\u0646\u06CC\u0627\u0633\u0631\u0627\u0626\u06CC\u0644": return "\u0627\u0633\u0631\u0627";
            case "\u0645\u0648\u0645\u0646": return "\u063A\u0627\u0641\u0631"; case "\u062D\u0645\u0633\u062C\u062F\u0647": return "\u0641\u0635\u0644\u062A";
            case "\u062A\u0628\u062A": return "\u0645\u0633\u062F"; case "\u062F\u0647\u0631": return "\u0627\u0646\u0633\u0627\u0646"; case "\u0628\u0631\u0627\u06CC\u062A": return "\u062A\u0648\u0628\u0647"; case "\u0627\u0646\u0634\u0631\u0627\u062D": return "\u0634\u0631\u062D";
        }
        return value;
    }

    /**
     * Produces space-separated tokens for match. After the same folding as normalize, each run of
     * characters that are neither letters nor digits becomes one space, so split(" ") yields no
     * empty words.
     */
    static String searchNormalize(String text) {
        text = digits(Normalizer.normalize(text, Normalizer.Form.NFKC));
        // These rewrites must run before normalize, because U+0670 is among the MARKS that
        // normalize deletes.
        text = text.replace("\u0627\u0644\u0644\u0651\u0670\u0647", "\u0627\u0644\u0644\u0647").replace("\u0627\u0644\u0644\u0670\u0647", "\u0627\u0644\u0644\u0647")
                .replace("\u0670", "\u0627");
        text = normalize(text).replace("\u0627\u0644\u0631\u062D\u0645\u0627\u0646", "\u0627\u0644\u0631\u062D\u0645\u0646").replace('\u0624', '\u0648')
                .replace('\u0626', '\u06CC');
        return NON_WORD.matcher(text).replaceAll(" ").trim();
    }

    /**
     * Returns words.length + 1000 when the whole phrase appears, which ranks above any word count.
     * Otherwise mode 1 fails, mode 2 returns the number of query words present, and other modes
     * need all of them. For words {a, b} and text "x a y", mode 0 gives -1 and mode 2 gives 1.
     */
    private static int match(String text, String phrase, String[] words, int mode) {
        // Padding both strings with spaces limits phrase hits to whole tokens, so "ab" does not
        // match inside "cab d".
        if ((" " + text + " ").contains(" " + phrase + " ")) return words.length + 1000;
        if (mode == 1) return -1;
        int found = 0;
        String[] target = text.split(" ");
        for (String word : words) {
            boolean present = false;
            for (String item : target) if (item.equals(word)) { present = true; break; }
            if (present) found++;
        }
        return mode == 2 ? (found > 0 ? found : -1) : (found == words.length ? found : -1);
    }
}
