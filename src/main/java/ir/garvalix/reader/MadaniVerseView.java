/*
 * Draws one verse from font glyphs, right to left, wraps it into lines that fit the view, and
 * reports the study notes of a tapped glyph. The constructor turns the verse's opening and verse
 * glyphs into Words, measuring each one once with the shared paint. onMeasure rebuilds the line
 * list, and onDraw and noteAt then walk that list with the same geometry: the same inset edges,
 * per-line scale and per-line height. A touch records the Word under the finger on ACTION_UP, and
 * performClick passes that word's notes to the selection callback.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

final class MadaniVerseView extends View {
    /**
     * One glyph with its typeface, advance and ink bounds, measured once so that layout and
     * drawing never need to measure again.
     */
    private static final class Word {
        final String text;
        final Typeface face;
        final boolean followsWord;
        final float advance;
        final Rect ink = new Rect();
        final ArrayList<Integer> notes;

        Word(MadaniGlyphs.Glyph glyph, MadaniGlyphs source, Paint paint, StudyNotes study) {
            text = glyph.text;
            face = source.font(glyph.page);
            followsWord = glyph.followsWord();
            // This sets the typeface on the shared paint and leaves it set; onDraw sets the
            // typeface again before drawing each word.
            paint.setTypeface(face);
            advance = paint.measureText(text);
            paint.getTextBounds(text, 0, text.length(), ink);
            // Glyphs on page 0 never get notes; an empty list makes a word draw in the ink colour
            // and makes it untappable.
            notes = study != null && glyph.page != 0
                    ? study.at(glyph.page, glyph.sourceX, glyph.sourceY)
                    : new ArrayList<>();
        }
    }

    /**
     * A slice [start, end) of one word array, with its unscaled width and its vertical ink extent.
     */
    private static final class Line {
        final Word[] words;
        final int start;
        final int end;
        final boolean centered;
        float width;
        float top;
        float bottom;

        Line(Word[] words, int start, int end, boolean centered, float space) {
            this.words = words;
            this.start = start;
            this.end = end;
            this.centered = centered;
            for (int index = start; index < end; index++) {
                Word word = words[index];
                // Width is the sum of the advances plus one space between each pair: three words
                // of 40 with a space of 5 give 130.
                width += word.advance + (index == start ? 0 : space);
                // top and bottom start at 0, so the extent always includes the baseline: ink from
                // -30 to 8 gives -30..8, and ink lying wholly above the baseline still gives a
                // bottom of 0.
                top = Math.min(top, word.ink.top);
                bottom = Math.max(bottom, word.ink.bottom);
            }
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Word[] opening;
    private final Word[] verse;
    private final ArrayList<Line> lines = new ArrayList<>();
    private final int inkColor;
    private final StudyNotes.Selection noteSelection;
    private final float leading;
    private final float space;
    /**
     * Set by the last ACTION_UP and taken, then cleared, by performClick.
     */
    private Word pressedNote;

    MadaniVerseView(Context context, MadaniGlyphs source, QuranData.Verse verse, int textSizeSp,
                    int color, int extraLeading, StudyNotes study, StudyNotes.Selection noteSelection) {
        super(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                getResources().getDisplayMetrics()));
        inkColor = color;
        this.noteSelection = noteSelection;
        // The gap between words is 10% of the text size; the same amount also insets the text on
        // both sides.
        space = paint.getTextSize() * .1f;
        // Extra height added to every line: 22% of the text size plus the caller's pixels; onDraw
        // puts half of it above the ink.
        leading = paint.getTextSize() * .22f + extraLeading;
        MadaniGlyphs.Entry entry = source.verse(verse);
        opening = words(entry.opening, source, study);
        this.verse = words(entry.verse, source, study);
        // Accessibility services are given the verse's text rather than the glyph characters.
        setContentDescription(verse.arabic);
    }

    private Word[] words(MadaniGlyphs.Glyph[] glyphs, MadaniGlyphs source, StudyNotes study) {
        Word[] words = new Word[glyphs.length];
        for (int index = 0; index < glyphs.length; index++) {
            words[index] = new Word(glyphs[index], source, paint, study);
        }
        return words;
    }

    @Override
    public CharSequence getAccessibilityClassName() { return TextView.class.getName(); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Width left after padding and the two side insets, clamped to at least 1 so scale() never
        // divides by zero.
        float available = Math.max(1, width - getPaddingLeft() - getPaddingRight() - space * 2);
        lines.clear();
        // The opening glyphs always form one centered line of their own; if that line is too wide,
        // scale() shrinks it.
        if (opening.length != 0) lines.add(new Line(opening, 0, opening.length, true, space));
        float lineWidth = 0;
        int start = 0;
        for (int index = 0; index < verse.length; index++) {
            // Glyphs that follow a word are kept on the same line as that word.
            float advance = verse[index].advance;
            int end = index + 1;
            // For glyph kinds (1, 2, 5, 1) starting at index 0, indices 0..2 form one group, and
            // its advance includes two spaces.
            while (end < verse.length && verse[end].followsWord) {
                advance += space + verse[end].advance;
                end++;
            }
            // A line breaks only when it already holds a group, so a group wider than the view
            // sits alone on its line and is shrunk later.
            if (index > start && lineWidth + space + advance > available) {
                lines.add(new Line(verse, start, index, false, space));
                start = index;
                lineWidth = 0;
            }
            lineWidth += (index == start ? 0 : space) + advance;
            // Jumps to the group's last member; the loop increment then moves on to the first
            // glyph of the next group.
            index = end - 1;
        }
        // The last line is always added; with no verse glyphs it is empty and adds only the
        // leading.
        lines.add(new Line(verse, start, verse.length, false, space));
        float textHeight = getPaddingTop() + getPaddingBottom();
        for (Line line : lines) textHeight += height(line, available);
        setMeasuredDimension(width, resolveSize((int) Math.ceil(textHeight), heightSpec));
    }

    private float height(Line line, float available) {
        // Line height is the scaled ink extent plus the leading, and measuring, drawing and hit
        // testing all use this same value.
        return (line.bottom - line.top) * scale(line, available) + leading;
    }

    private float scale(Line line, float available) {
        // Lines are only shrunk, never enlarged: width 500 with 400 available gives 0.8.
        return line.width > available ? available / line.width : 1;
    }

    private float right(Line line, float left, float padded, float scale) {
        // Plain lines start at the right inset edge. A centered line's right edge is placed so
        // that its scaled width sits midway between the edges: left 10, padded 410, width 200 at
        // scale 1 gives 310.
        return line.centered ? (left + padded + line.width * scale) / 2 : padded;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // pressedNote is set before super.onTouchEvent, which is what raises the click on
            // ACTION_UP, so performClick sees this hit.
            pressedNote = noteAt(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A new gesture or a cancel drops any earlier hit, so a word from a previous touch is
            // never delivered.
            pressedNote = null;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() { pressedNote = null; return super.performLongClick(); }

    @Override
    public boolean performClick() {
        Word note = pressedNote;
        pressedNote = null;
        // With no hit word, or no callback, the click falls through to normal handling.
        if (note != null && noteSelection != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            noteSelection.selected(note.notes);
            return true;
        }
        return super.performClick();
    }

    /**
     * Uses onDraw's geometry: lines are stacked down from the top padding, and words are placed
     * leftward from each line's right edge using scaled advances and gaps.
     */
    private Word noteAt(float x, float y) {
        float left = getPaddingLeft() + space;
        float padded = getWidth() - getPaddingRight() - space;
        float available = Math.max(1, padded - left);
        float top = getPaddingTop();
        for (Line line : lines) {
            float height = height(line, available);
            // Lines whose vertical band misses y are skipped; their height still moves top down.
            if (y < top || y >= top + height) { top += height; continue; }
            float scale = scale(line, available);
            float right = right(line, left, padded, scale);
            for (int index = line.start; index < line.end; index++) {
                Word word = line.words[index];
                float lineLeft = right - word.advance * scale;
                // A hit on a word with no notes ends the search with null, and x in a gap between
                // words matches no word.
                if (x >= lineLeft && x <= right) return word.notes.isEmpty() ? null : word;
                right = lineLeft - space * scale;
            }
            return null;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + space;
        float padded = getWidth() - getPaddingRight() - space;
        float available = Math.max(1, padded - left);
        float top = getPaddingTop();
        for (Line line : lines) {
            float scale = scale(line, available);
            float right = right(line, left, padded, scale);
            canvas.save();
            // Moves the origin to the line's right edge and baseline: half the leading, plus the
            // scaled ink top, below the running top.
            canvas.translate(right, leading / 2 + top - line.top * scale);
            canvas.scale(scale, scale);
            // Words are laid out right to left from the line's right edge.
            float x = 0;
            for (int index = line.start; index < line.end; index++) {
                Word word = line.words[index];
                x -= word.advance;
                paint.setTypeface(word.face);
                // Words that have notes are drawn in StudyNotes.RED.
                paint.setColor(word.notes.isEmpty() ? inkColor : StudyNotes.RED);
                canvas.drawText(word.text, x, 0, paint);
                x -= space;
            }
            canvas.restore();
            top += height(line, available);
        }
    }
}
