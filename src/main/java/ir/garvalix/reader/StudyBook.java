/*
 * Loads a study book description from assets and answers three questions about it: which page
 * indices list a verse key, what label to show for a key, and whether a point falls in one of a
 * page's marked boxes. Each page object carries a "verses" array of "s:a" keys and a "red" array
 * of boxes, and chapters maps surah numbers to names.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudyBook {
    final JSONArray pages;
    final JSONObject chapters;
    StudyBook(Context context) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("study/book.json")) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
        JSONObject root = new JSONObject(output.toString("UTF-8"));
        pages = root.getJSONArray("pages"); chapters = root.getJSONObject("chapters");
    }
    /**
     * key must contain a colon; when the chapter has no name, the label starts with an empty
     * string.
     */
    String label(String key) {
        return chapters.optString(key.split(":")[0]) + " \u00B7 \u0622\u06CC\u0647\u0654 " + key.split(":")[1] + " \u00B7 " + key;
    }
    /**
     * Returns 0-based page indices; the break adds each page once, even if it lists the key twice.
     */
    ArrayList<Integer> pagesFor(String key) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < pages.length(); i++) {
            JSONArray list = pages.optJSONObject(i).optJSONArray("verses");
            for (int j = 0; j < list.length(); j++) {
                if (key.equals(list.optString(j))) { result.add(i); break; }
            }
        }
        return result;
    }
    /**
     * Each box is [left, top, right, bottom] widened by the tolerances, so box [10, 20, 50, 40]
     * with toleranceX 5 accepts x from 5 to 55.
     */
    boolean redAt(int page, float x, float y, float toleranceX, float toleranceY) {
        if (page < 0 || page >= pages.length()) return false;
        JSONArray red = pages.optJSONObject(page).optJSONArray("red");
        for (int i = 0; i < red.length(); i++) {
            JSONArray box = red.optJSONArray(i);
            if (x >= box.optDouble(0) - toleranceX && x <= box.optDouble(2) + toleranceX
                    && y >= box.optDouble(1) - toleranceY && y <= box.optDouble(3) + toleranceY) return true;
        }
        return false;
    }
}
