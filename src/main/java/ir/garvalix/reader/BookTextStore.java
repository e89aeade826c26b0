/*
 * Reads one HTML entry from one of two zip archives found through OriginalBookDocument.assetFile.
 * Entry names are checked against strict patterns before any file is opened. The bytes are decoded
 * as UTF-8, and correctAnam100 rewrites one known paragraph in three specific entries before the
 * text is returned.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class BookTextStore {
    static String read(Context context, String entry) throws IOException {
        // matches requires the whole name to fit the pattern. "code-0405.html" passes, but
        // "code-.html" and "../code-1.html" fail. A null name throws IOException rather than
        // NullPointerException.
        if (entry == null || !entry.matches("(?:code|section)-[0-9]+\\.html"))
            throw new IOException("Invalid book text entry");
        return read(context, "book-text.zip", entry);
    }

    static String readPage(Context context, String entry) throws IOException {
        if (entry == null || !entry.matches("page-[0-9]+\\.html"))
            throw new IOException("Invalid book page entry");
        return read(context, "book-rich-pages.zip", entry);
    }

    private static String read(Context context, String archiveName, String entry) throws IOException {
        // try-with-resources closes the reader and the zip even when the missing-entry IOException
        // is thrown.
        try (ZipFile zip = new ZipFile(
                OriginalBookDocument.assetFile(context, archiveName))) {
            ZipEntry value = zip.getEntry(entry);
            if (value == null) throw new IOException("Missing source book text");
            try (Reader reader = new InputStreamReader(zip.getInputStream(value), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // Copies 4096-char chunks until read returns -1.
                for (int read; (read = reader.read(buffer)) != -1; ) text.append(buffer, 0, read);
                return correctAnam100(entry, text.toString());
            }
        }
    }

    // Replaces the legacy-font word in the note on Anam 100 with its Quran-font text
    // when it occurs exactly once in that paragraph.
    private static String correctAnam100(String entry, String html) {
        // Any other entry is returned unchanged without being scanned.
        if (!"code-0405.html".equals(entry)
                && !"section-0121.html".equals(entry)
                && !"page-0260.html".equals(entry)) return html;
        // The split drops the closing tags, and removing all tags leaves plain text, so the
        // paragraph can be matched by its opening words.
        for (String paragraph : html.split("</p>")) {
            String text = paragraph.replaceAll("<[^>]*>", "");
            if (!text.startsWith("1. فقط در آیه 100 سوره انعام عبارت ")) continue;
            String source = "<bdi class=\"source-word\" dir=\"ltr\">"
                    + "<span style=\"font-family:legacy;font-weight:bold;"
                    + "font-size:1.09091em\">\uf066\uf0fb\uf0e9\uf052\uf0d2"
                    + "\uf058\uf0a3\uf070\uf054\uf0ad\uf053\uf054\uf0ff"
                    + "</span></bdi>";
            int first = paragraph.indexOf(source);
            // The paragraph is skipped if the legacy markup is missing or occurs more than once.
            if (first < 0 || first != paragraph.lastIndexOf(source)) continue;
            // Turns the offset within the paragraph into an offset within the whole html by
            // locating the paragraph text in it.
            first += html.indexOf(paragraph);
            // Only the first paragraph that qualifies is rewritten, and the method returns at
            // once.
            return html.substring(0, first)
                    + "<bdi dir=\"rtl\" style=\"font-family:quran;font-weight:bold;"
                    + "font-size:1.09091em\">يَصِفُونَ</bdi>"
                    + html.substring(first + source.length());
        }
        return html;
    }
}
