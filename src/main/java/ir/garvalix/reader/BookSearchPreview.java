/*
 * Turns a text body into a short search snippet: private-use character runs become " … ",
 * whitespace collapses, empty results get a fallback label, and text over 100 characters is
 * truncated.
 */
package ir.garvalix.reader;

final class BookSearchPreview {
    static String text(String body) {
        String value = body
                .replaceAll("[\\p{Co}\\s]*\\p{Co}[\\p{Co}\\s]*", " … ")
                .replaceAll("\\s+", " ")
                .trim();
        if (value.isEmpty() || value.equals("…")) return "مشاهدهٔ متن در کتاب";
        if (value.length() <= 100) return value;
        // If char 99 is a high surrogate, cutting at 100 would split a surrogate pair, so the cut
        // moves back to 99.
        int end = Character.isHighSurrogate(value.charAt(99)) ? 99 : 100;
        return value.substring(0, end).trim() + "…";
    }
}
