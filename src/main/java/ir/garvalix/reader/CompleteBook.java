/*
 * Loads one bundled JSON study book into memory and answers the reader's lookups from maps filled
 * once in the constructor. get() builds and caches a shared instance under a lock, while peek()
 * returns whatever is cached without loading, so it may be null. The constructor fills verse ids,
 * highlights, lessons and the verse-to-code index first, then chapter lists and search text, which
 * need the finished index and QuranData chapter names. Later methods only read these maps, except
 * forChapter, which may add a cached chapter list under a lock.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompleteBook {
    /**
     * Volatile so the double-checked read in get sees a fully built instance that another thread
     * published.
     */
    private static volatile CompleteBook cached;
    private final Context context;
    final JSONArray entries, marks;
    final String indexHtml;
    final JSONObject verseIds;
    final JSONArray popular;
    /**
     * Per verse key, the chapter key followed by the normalized verse key and its code list;
     * matches searches this string.
     */
    final Map<String, String> searchText = new HashMap<>();
    final Map<Integer, ArrayList<String>> chapters = new HashMap<>();
    final Map<String, ArrayList<JSONObject>> highlights = new HashMap<>();
    final Map<Integer, String> verseById = new HashMap<>();
    final Map<Integer, JSONObject> lessons = new HashMap<>();
    /**
     * Linked so iteration follows the order in which verses first appear in the index array, which
     * firstVerse and forChapter(0) rely on.
     */
    final Map<String, ArrayList<Integer>> verses = new LinkedHashMap<>();

    static CompleteBook peek() { return cached; }

    CompleteBook(Context ctx) throws Exception {
        context = ctx.getApplicationContext();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole asset in 16 KB chunks before parsing, since JSONObject needs the
        // complete text.
        try (InputStream in = ctx.getAssets().open("study/complete.json")) {
            byte[] part = new byte[16384]; int read;
            while ((read = in.read(part)) != -1) bytes.write(part, 0, read);
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        indexHtml = root.optString("indexHtml");
        entries = root.getJSONArray("index"); marks = root.getJSONArray("marks");
        verseIds = root.getJSONObject("verseIds");
        // Inverts the key-to-id object; if two keys share an id, the key iterated later wins.
        for (Iterator<String> it = verseIds.keys(); it.hasNext();) {
            String key = it.next(); verseById.put(verseIds.getInt(key), key);
        }
        JSONArray entities = root.optJSONArray("highlights");
        // Highlights are optional; each is grouped under its verse string in array order.
        if (entities != null) for (int i = 0; i < entities.length(); ++i) {
            JSONObject value = entities.getJSONObject(i);
            String key = value.getString("verse");
            ArrayList<JSONObject> list = highlights.get(key);
            if (list == null) { list = new ArrayList<>(); highlights.put(key, list); }
            list.add(value);
        }
        popular = root.optJSONArray("popular");
        JSONArray items = root.getJSONArray("lessons");
        for (int i = 0; i < items.length(); ++i) {
            JSONObject lesson = items.getJSONObject(i);
            // Only the first lesson with a given id is kept; later duplicates are ignored.
            if (!lessons.containsKey(lesson.getInt("id"))) lessons.put(lesson.getInt("id"), lesson);
        }
        // Builds each verse's code list in index order and skips codes already listed, so a verse
        // repeated in the index merges into one entry.
        for (int i = 0; i < entries.length(); ++i) {
            JSONObject entry = entries.getJSONObject(i); String key = entry.getString("verse");
            ArrayList<Integer> values = verses.get(key);
            if (values == null) { values = new ArrayList<>(); verses.put(key, values); }
            JSONArray codes = entry.getJSONArray("codes");
            for (int j = 0; j < codes.length(); ++j)
                if (!values.contains(codes.getInt(j))) values.add(codes.getInt(j));
        }
        QuranData data = QuranData.get(ctx);
        // Each grouped highlight goes to QuranData.remapSourceHighlight once per built instance.
        for (ArrayList<JSONObject> values : highlights.values()) for (JSONObject highlight : values)
            data.remapSourceHighlight(highlight);
        for (String key : verses.keySet()) {
            // Keys are expected as chapter:verse, so 2:255 files under chapter 2, whose name is
            // read from position 1 of QuranData's zero-based chapter list.
            int chapter = Integer.parseInt(key.split(":")[0]);
            ArrayList<String> values = this.chapters.get(chapter);
            if (values == null) { values = new ArrayList<>(); this.chapters.put(chapter, values); }
            values.add(key);
            // The list prints in Java's list form, so codes 3 and 17 on 2:255 give 2:255 [3, 17]
            // before normalizing, which lets a search for a code number hit.
            searchText.put(key, QuranData.chapterKey(data.chapters.get(chapter - 1).name) + " "
                + QuranData.searchNormalize(key + " " + verses.get(key)));
        }
    }

    /**
     * Double-checked locking; if the constructor throws, nothing is cached and the next call tries
     * again.
     */
    static CompleteBook get(Context ctx) throws Exception {
        CompleteBook value = cached;
        if (value == null) synchronized (CompleteBook.class) {
            value = cached;
            if (value == null) cached = value = new CompleteBook(ctx.getApplicationContext());
        }
        return value;
    }

    String lessonHtml(int id) throws IOException {
        // The access check runs before the lookup, so an id that allowedCode refuses gets the
        // fixed purchase notice even when no lesson has that id.
        if (!BookBilling.allowedCode(context, id))
            return "<p>برای مطالعهٔ این رمز، نسخهٔ کامل کتاب رمز آیه را از کتابخانه خریداری کنید.</p>";
        // An unknown id yields an empty string, not an error.
        JSONObject lesson = lessons.get(id); if (lesson == null) return "";
        String html = BookTextStore.read(context, lesson.optString("htmlFile"));
        JSONArray notes = lesson.optJSONArray("footnotes");
        // Footnote fragments are appended in array order inside one aside after the lesson body.
        if (notes != null && notes.length() > 0) {
            StringBuilder b = new StringBuilder(html).append("<aside class='source-footnotes'><b>پاورقی</b>");
            for (int i = 0; i < notes.length(); ++i) b.append(notes.optJSONObject(i).optString("html"));
            html = b.append("</aside>").toString();
        }
        return html;
    }
    /**
     * Returns a copy, so callers can change it without touching the shared index; an unknown key
     * gives an empty list.
     */
    ArrayList<Integer> forVerse(String key) {
        ArrayList<Integer> result = verses.get(key);
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    /**
     * After the listed label words become spaces, every remaining word, passed through
     * QuranData.chapterKey, must occur in the verse's search text; a query left empty matches
     * every verse.
     */
    boolean matches(String verse, String query) {
        query = QuranData.normalize(QuranData.digits(query)).replaceAll("(?:سوره|سورة|آیه|ایه|رمز)", " ").trim();
        for (String word : query.split("\\s+")) if (!word.isEmpty()
                && !searchText.get(verse).contains(QuranData.chapterKey(word))) return false;
        return true;
    }

    /**
     * Linear scan returning the first verse in index order whose list holds the code, or null.
     */
    String firstVerse(int code) {
        for (Map.Entry<String, ArrayList<Integer>> entry : verses.entrySet())
            if (entry.getValue().contains(code)) return entry.getKey();
        return null;
    }

    /**
     * Each popular item's HTML gets its own section, followed by a link to the code's first verse
     * only when such a verse exists.
     */
    String popularHtml() {
        StringBuilder out = new StringBuilder("<h2>رمزهای پُرکاربرد</h2>"
            + "<p>برای باز کردن هر رمز، شمارهٔ آن را لمس کنید.</p>");
        if (popular != null) for (int i = 0; i < popular.length(); ++i) {
            JSONObject item = popular.optJSONObject(i); int code = item.optInt("code");
            String verse = firstVerse(code); out.append("<section class='code'>").append(item.optString("html"));
            if (verse != null) out.append("<a href='quran-index://verse/").append(verse)
                .append("?code=").append(code).append("'>رمز ").append(number(code)).append(" ←</a>");
            out.append("</section>");
        }
        return out.toString();
    }

    ArrayList<String> forChapter(int chapter) {
        // Chapter 0 stands for all verses in index order.
        if (chapter == 0) return new ArrayList<>(verses.keySet());
        // Locked because a miss adds to a shared HashMap; a chapter with no verses caches an empty
        // list, and a copy is returned so the cached list stays as built.
        synchronized (chapters) {
            ArrayList<String> value = chapters.get(chapter);
            if (value == null) {
                value = new ArrayList<>();
                for (String key : verses.keySet()) if (key.startsWith(chapter + ":")) value.add(key);
                chapters.put(chapter, value);
            }
            return new ArrayList<>(value);
        }
    }
    /**
     * Maps each ASCII digit left after QuranData.digits to a Persian digit, so 42 becomes ۴۲.
     */
    static String number(int value) { return QuranData.digits(Integer.toString(value))
        .replace('0', '۰').replace('1', '۱').replace('2', '۲').replace('3', '۳')
        .replace('4', '۴').replace('5', '۵').replace('6', '۶')
        .replace('7', '۷').replace('8', '۸').replace('9', '۹'); }

    /**
     * Rows are walked in step with entries: a row whose first cell, stripped of tags and passed
     * through QuranData.digits, equals the current entry's verse number after the colon (255 for
     * 2:255) gets a verse link and moves to the next entry. Unmatched rows stay as they are and
     * use up no entry. Text before the first table is dropped, and no table gives an empty string.
     */
    String interactiveIndexHtml() {
        int table = indexHtml.indexOf("<table"); if (table < 0) return "";
        String html = indexHtml.substring(table);
        Matcher rows = Pattern.compile("<tr>(.*?)</tr>",Pattern.DOTALL).matcher(html);
        StringBuffer out = new StringBuffer(); int row = 0;
        while (rows.find()) {
            String line = rows.group();
            Matcher cell = Pattern.compile("<td>(.*?)</td>", Pattern.DOTALL).matcher(line);
            if (cell.find() && row < entries.length()) {
                String text = cell.group(1).replaceAll("<[^>]+>", "").trim();
                String verse = entries.optJSONObject(row).optString("verse");
                if (QuranData.digits(text).equals(verse.split(":")[1])) {
                    String replacement = "<td><a href='quran-index://verse/" + verse + "'>"
                        + cell.group(1) + "</a></td>";
                    // Replaces only the first cell, keeping its original markup inside the link.
                    line = line.substring(0,cell.start()) + replacement + line.substring(cell.end());
                    ++row;
                }
            }
            // quoteReplacement stops dollar signs and backslashes in the row HTML from being read
            // as group references.
            rows.appendReplacement(out, Matcher.quoteReplacement(line));
        }
        rows.appendTail(out); return out.toString();
    }
}
