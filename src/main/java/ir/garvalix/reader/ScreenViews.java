/*
 * Walks a view tree depth-first and names each view by its chain of child indices from "root", for
 * example "root/0/2". Text, cursor and scroll values are stored under that name plus a suffix.
 * restore needs a tree of the same shape, since a different child order sends values to the wrong
 * views. Text is restored at once, while scroll positions are deferred with post.
 */
package ir.garvalix.reader;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

/**
Captures the position of each scrollable view and a copy of each text field of a view
tree into a Bundle, keyed by the view's child path, and restores them onto a rebuilt tree.
*/
final class ScreenViews {
    static Bundle capture(View root) {
        Bundle state = new Bundle();
        capture(root, "root", state);
        return state;
    }

    /**
     * ListViews are recorded but not descended into, since their rows are built by the adapter and
     * change as the list scrolls.
     */
    private static void capture(View view, String path, Bundle state) {
        if (view == null) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            state.putString(path + "text", edit.getText().toString());
            state.putInt(path + "cursor", edit.getSelectionStart());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            state.putInt(path + "position", list.getFirstVisiblePosition());
            // Stores the first row's offset measured inside the padding, which is negative when
            // that row is partly scrolled off, as setSelectionFromTop expects; an empty list
            // records 0.
            state.putInt(path + "top", list.getChildCount() == 0 ? 0
                    : list.getChildAt(0).getTop() - list.getPaddingTop());
            return;
        } else if (view instanceof ScrollView || view instanceof HorizontalScrollView) {
            state.putInt(path + "x", view.getScrollX());
            state.putInt(path + "y", view.getScrollY());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                capture(group.getChildAt(i), path + "/" + i, state);
            }
        }
    }

    static void restore(View root, Bundle state) {
        if (root == null || state == null) return;
        restoreText(root, "root", state);
        // Positions are posted to the view's message queue, so they apply later rather than while
        // the new tree may not yet be laid out.
        root.post(() -> restorePositions(root, state));
    }

    private static void restoreText(View view, String path, Bundle state) {
        if (view instanceof EditText && state.containsKey(path + "text")) {
            EditText edit = (EditText) view;
            String text = state.getString(path + "text", "");
            // Skipping setText when the text is unchanged leaves the field as it is. The saved
            // cursor, which is -1 when there was no selection, is clamped to 0..length.
            if (!text.contentEquals(edit.getText())) edit.setText(text);
            edit.setSelection(Math.max(0, Math.min(text.length(),
                    state.getInt(path + "cursor", text.length()))));
        }
        if (view instanceof ListView) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                restoreText(group.getChildAt(i), path + "/" + i, state);
            }
        }
    }

    /**
     * Can be called alone to reapply scroll positions without touching text.
     */
    static void restorePositions(View root, Bundle state) {
        if (root == null || state == null) return;
        restorePositions(root, "root", state);
    }

    private static void restorePositions(View view, String path, Bundle state) {
        if (view instanceof ListView) {
            if (state.containsKey(path + "position")) {
                ((ListView) view).setSelectionFromTop(
                        state.getInt(path + "position"), state.getInt(path + "top"));
            }
            return;
        }
        // The presence of the y key marks a saved scroll view; x is read along with it.
        if ((view instanceof ScrollView || view instanceof HorizontalScrollView)
                && state.containsKey(path + "y")) {
            view.scrollTo(state.getInt(path + "x"), state.getInt(path + "y"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                restorePositions(group.getChildAt(i), path + "/" + i, state);
            }
        }
    }
}
