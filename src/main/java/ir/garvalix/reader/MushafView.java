/*
 * Draws a Mushaf either as a two-page spread on a stand or as one focused page, and turns its
 * leaves with one of three animations: a mesh fold on the stand, a corner curl when focused, and a
 * horizontal slide between the two leaves of one spread. Touches are mapped from screen space
 * through the shared viewport into spread or page units, and then into verse-region units, to pick
 * pages, verses, study notes or practice regions. The right/left leaf bitmaps, the running
 * animator and the waiting flag together decide what is drawn and which input is accepted.
 * setSpread must supply leaves before most hit-testing and drawing works, turns commit their
 * incoming leaves when the animation ends, and detaching drops every bitmap and listener.
 */
package ir.garvalix.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class MushafView extends View {
    public interface PageSelection { void select(int page); }
    public interface NoteSelection { void select(ArrayList<Integer> notes); }
    /**
     * Callback for memory-practice taps: longPress is true when the region comes from a double tap
     * and false when it comes from a single tap.
     */
    interface PracticeSelection { void select(MushafVerses.Region region, boolean longPress); }
    /**
     * The verse listener gets longPress true from a long press and false from a single tap; the
     * verse-text listener is called with false from a focused double tap.
     */
    interface VerseSelection { void select(int surah, int ayah, int page, boolean longPress); }
    public interface FocusChange { void changed(boolean focused); }
    /**
     * Receives +1 when the swipe or fling moved right and -1 when it moved left.
     */
    public interface PageTurn { void turn(int direction); }

   /**
    * Cache entry for one practice page: the image is a mutable copy of source with the training
    * overlay baked in, and it stays valid only while source, session and the revealed snapshot all
    * still match.
    */
   private static final class PracticePage {
      Bitmap source;
      MemoryPractice session;
      HashSet<Integer> revealed;
      Bitmap image;
   }

   private final boolean dark;
   private final PageTurn turn;
   private final MushafBookPainter painter;
   private final ScaleGestureDetector pinch;
   private final GestureDetector gestures;
   /**
    * Keyed by page number; trimmed to the current spread when idle and cleared outright once it
    * holds four entries.
    */
   private final HashMap<Integer, PracticePage> practicePages = new HashMap<>();
   /**
    * Drawn at the bottom of the view whenever it is non-empty; setSpread and startTurn clear it.
    */
   private String status = "در حال آماده‌سازی مصحف…";
   /**
    * right/left are the current leaves and nextRight/nextLeft the incoming ones during a turn;
    * standFront/standBack are overlay-baked copies used only by the stand turn;
    * blankRight/blankLeft are built lazily in verseState.
    */
   private Bitmap right, left, nextRight, nextLeft, standFront, standBack, blankRight, blankLeft;
   /**
    * nextPage holds the target page while a turn animates; a positive direction counts as forward
    * in startTurn and drawStandTurn.
    */
   private int selectedPage = 1, nextPage, direction;
   /**
    * waiting is set by loading() and cleared by setSpread, failed and startTurn; multiple is set
    * once a gesture has had more than one pointer; disposed is set on detach and blocks later
    * spread and turn calls.
    */
   private boolean waiting, active, disposed, multiple, pageFocused;
   private boolean reveal;
   /**
    * In reveal mode, regions after this surah and ayah are treated as hidden by verseAt.
    */
   private int activeSurah = 1, activeAyah = 0;
    private float progress;
   /**
    * 0 is fully closed and 1 fully open; any value below 1 counts as closed.
    */
   private float coverPosition = 1f;
   /**
    * Per-gesture state, reset on each ACTION_DOWN and used by the swipe checks in onFling and
    * onTouchEvent.
    */
   private boolean gestureStarted, gestureTurned, startedZoomed;
   private float gestureX, gestureY;
    private MushafVerses verseRegions;
   private StudyNotes studyNotes;
   private MemoryPractice practice;
   private VerseSelection verseSelection;
   private VerseSelection verseTextSelection;
   private PracticeSelection practiceSelection;
   private PageSelection selection, textSelection;
   private NoteSelection noteSelection;
    /**
     * True when the running turn is a slide between the two leaves of the same spread, not a curl
     * or stand turn.
     */
    private boolean selectionSlide;
   /**
    * Non-null while a page turn runs; taps, notes, verse hits, focus changes and new turns are
    * refused while it is set.
    */
   private ValueAnimator animator;
   private ValueAnimator coverAnimator;
   private Runnable completion;
   private FocusChange focusChange;
   /**
    * Holds a restored viewport until the view has a width and a right leaf to apply it to.
    */
   private Bundle pendingViewport;
   private final MushafViewport viewport = new MushafViewport();
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final CornerCurl curl = new CornerCurl();
    private final Path frontClip = new Path(), backClip = new Path();
    private final Matrix foldMatrix = new Matrix(), maskMatrix = new Matrix();
   /**
    * Vertex grid of 33 columns by 11 rows, stored as x,y pairs: 33 * 11 * 2 = 726 floats.
    */
   private final float[] standMesh = new float[33 * 11 * 2];

   public MushafView(Context context, boolean dark, PageTurn turn) {
      super(context);
      this.dark = dark;
      this.turn = turn;
      painter = new MushafBookPainter(dark);
      painter.loadScenery(getResources());
      setFocusable(true);
      setClickable(true);
      // Starts fitted to the full spread, so the viewport has sizes before any leaf arrives.
      viewport.page(MushafBookPainter.WIDTH, MushafBookPainter.HEIGHT);
      pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the current zoom by the frame's scale factor around the pinch focus
            // point.
            viewport.scale(viewport.zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                  invalidate();
            return true;
         }
      });
      // With quick scale off, a double tap followed by a drag does not zoom, so double taps reach
      // onDoubleTap unchanged.
      pinch.setQuickScaleEnabled(false);
      gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         // Returning true here lets the detector keep tracking the gesture, which later tap,
         // scroll and fling callbacks depend on.
         @Override public boolean onDown(MotionEvent e) { return true; }

         @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            // Precedence is practice regions, then notes, then verses, then the focused page, then
            // choosing a page of the spread.
            if (right == null || animator != null || waiting) return true;
            if (practice != null) {
               selectVerse(e.getX(), e.getY(), false);
               return performClick();
            }
            if (selectNote(e.getX(), e.getY())) return true;
            if (selectVerse(e.getX(), e.getY(), false)) return performClick();
            if (pageFocused) return performClick();
            // Screen to spread units: subtract the viewport offset and divide by fit*zoom. For
            // example, with fit 0.5, zoom 1, offset 20 and a tap at x 395, spreadX is 750, which
            // picks the right page.
            float screenScale = viewport.fit * viewport.zoom;
                  float spreadX = (e.getX() - viewport.x) / screenScale;
                  float spreadY = (e.getY() - viewport.y) / screenScale;
                  // Taps outside the printed rectangle 120..1380 by 125..1175 only count as a
                  // click; x at or past 750 is the right half.
                  if (spreadY >= 125f && spreadY <= 1175f && spreadX >= 120f && spreadX <= 1380f) {
                     int target = spreadX >= 750f ? MushafSpread.right(selectedPage) : MushafSpread.left(selectedPage);
               selectPage(target);
               if (selection != null) selection.select(target);
            }
            return performClick();
         }

         @Override public void onLongPress(MotionEvent e) {
            // Verses are tried first; verseAt itself returns null during turns, loading or
            // multi-touch.
            if (selectVerse(e.getX(), e.getY(), true)) return;
            if (right == null || animator != null || waiting || multiple || textSelection == null) return;
            int target = selectedPage;
            // When a page is focused, a long press anywhere reports the current page.
            if (pageFocused) { textSelection.select(target); return; }
            float screenScale = viewport.fit * viewport.zoom;
            float spreadX = (e.getX() - viewport.x) / screenScale, spreadY = (e.getY() - viewport.y) / screenScale;
            if (spreadY < 125f || spreadY > 1175f || spreadX < 120f || spreadX > 1380f) return;
            target = spreadX >= 750f ? MushafSpread.right(selectedPage) : MushafSpread.left(selectedPage);
            textSelection.select(target);
         }

         @Override public boolean onDoubleTap(MotionEvent e) {
            if (right == null || animator != null || waiting || multiple) return true;
            if (practice != null) {
               // In practice mode a double tap reports the region with longPress true and never
               // changes focus.
               MushafVerses.Region region = verseAt(e.getX(), e.getY());
               if (region != null && practiceSelection != null) practiceSelection.select(region, true);
               return true;
            }
            if (pageFocused) {
               MushafVerses.Region region = verseAt(e.getX(), e.getY());
               // When focused, a double tap off any verse leaves focus: isZoomed is true whenever
               // a page is focused, and resetZoom unfocuses.
               if (region != null && verseTextSelection != null) verseTextSelection.select(region.surah, region.ayah, region.page, false);
               else if (isZoomed()) resetZoom();
               return true;
            }
            float screenScale = viewport.fit * viewport.zoom;
            float spreadX = (e.getX() - viewport.x) / screenScale;
            float spreadY = (e.getY() - viewport.y) / screenScale;
            if (spreadX >= 120f && spreadX <= 1380f && spreadY >= 125f && spreadY <= 1175f) {
               int target = spreadX >= 750f ? MushafSpread.right(selectedPage) : MushafSpread.left(selectedPage);
                  // Focuses the tapped page, but the selection listener hears about it only if the
                  // page actually changed.
                  boolean changed = target != selectedPage;
               selectPage(target);
               setPageFocused(true);
               if (changed && selection != null) selection.select(target);
            }
            return true;
         }

         @Override public boolean onScroll(MotionEvent start, MotionEvent current, float x, float y) {
            // Pans only while zoomed past 1.01 and no pinch is running; the distances are negated
            // because onScroll reports the previous position minus the current one.
            if (!pinch.isInProgress() && viewport.zoom > 1.01f) { viewport.pan(-x, -y); invalidate(); }
            return true;
         }

         @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            if (start != null && !multiple && !startedZoomed && !isZoomed() && !waiting && animator == null) {
               float sx = end.getX() - start.getX(), sy = end.getY() - start.getY();
               // Needs 60 dp of horizontal travel and at least twice the vertical travel: at
               // density 2, sx 150 and sy 70 pass, since 150 > 120 and 150 > 140.
               if (Math.abs(sx) > getResources().getDisplayMetrics().density * 60f
                     && Math.abs(sx) > Math.abs(sy) * 2f) {
                  // Marks the gesture as turned, so the ACTION_UP check in onTouchEvent, which
                  // runs after this detector, does not turn a second time.
                  gestureTurned = true;
                  turn.turn(sx > 0 ? 1 : -1);
               }
            }
            return true;
         }
      });
      // Sets an initial accessibility description; the cover starts open because coverPosition is
      // 1.
      updateDescription();
   }

   void setPractice(MemoryPractice value, PracticeSelection listener) {
      // Cached images are kept only when the same session object is set again.
      if (practice != value) practicePages.clear();
      practice = value;
      practiceSelection = listener;
      invalidate();
   }

   /**
    * Precondition: practice is non-null, since its revealed set is read; returns null while either
    * the source or the blank leaf is missing.
    */
   private Bitmap trainingPage(int page, Bitmap source, Bitmap white) {
      if (source == null || white == null) return null;
      // When idle, drops cached pages whose spread differs from the selected spread; during a turn
      // both spreads are kept.
      if (animator == null)
         for (Iterator<Integer> cached = practicePages.keySet().iterator(); cached.hasNext();)
            if (MushafSpread.right(cached.next()) != MushafSpread.right(selectedPage)) cached.remove();
      PracticePage slot = practicePages.get(page);
      if (slot == null) {
         // Bounds the cache by clearing it entirely, not by evicting one entry.
         if (practicePages.size() >= 4) practicePages.clear();
         practicePages.put(page, slot = new PracticePage());
      }
      // Stores a copy of the revealed set, so a later change to practice.revealed makes the sets
      // differ and the image is rebuilt.
      if (slot.source != source || slot.session != practice || slot.revealed == null || !slot.revealed.equals(practice.revealed)) {
         slot.source = source;
         slot.session = practice;
         slot.revealed = new HashSet<>(practice.revealed);
         // A mutable copy lets the overlay draw without altering the shared leaf bitmap.
         slot.image = source.copy(source.getConfig(), true);
         Canvas drawer = new Canvas(slot.image);
         // Maps 630 by 1050 leaf units onto the bitmap; a 1260 by 2100 bitmap gets a scale of 2 on
         // each axis.
         drawer.scale(source.getWidth() / 630f, source.getHeight() / 1050f);
         verseRegions.trainingOverlay(drawer, page, 0, 0, practice, white, source);
      }
      return slot.image;
   }

   void setVerseListener(VerseSelection listener) {
      verseSelection = listener;
   }

   void setVerseTextListener(VerseSelection listener) { verseTextSelection = listener; }

   MushafVerses.Region verseAt(float x, float y) {
      // Returns null while there are no regions or leaves, during a turn, while loading, or during
      // a multi-touch gesture.
      if (verseRegions == null || right == null || animator != null || waiting || multiple) return null;
      float screenScale = viewport.fit * viewport.zoom;
      // Guards against dividing by a zero scale before layout has set the fit.
      if (screenScale <= 0) return null;
      float spreadX = (x - viewport.x) / screenScale;
      float spreadY = (y - viewport.y) / screenScale;
      int target = selectedPage;
      float pageX;
      if (!pageFocused) {
         if (spreadY < 125f || spreadY > 1175f
               || spreadX < 120f || spreadX > 1380f) return null;
         target = spreadX >= 750f ? MushafSpread.right(selectedPage) : MushafSpread.left(selectedPage);
         // Moves into leaf units by subtracting the page origin: 750 for the right page, 120 for
         // the left, and 125 for y.
         pageX = spreadX - (spreadX >= 750f ? 750f : 120f);
         spreadY -= 125f;
      } else {
         pageX = spreadX;
      }
      // Leaf units to region units: remove the 31/34 margin and scale by 1260/568. pageX 315 gives
      // (284) * 1260 / 568 = 630, and spreadY 34 gives 0.
      float svgX = (pageX - 31f) * 1260f / 568f;
      float svgY = (spreadY - 34f) * 1260f / 568f;
      // In reveal mode outside practice, hidden areas and verses after the active one are not
      // hittable: with the active verse at 2:5, a region at 2:6 or 3:1 gives null and 2:5 is
      // returned.
      if (reveal && practice == null && verseRegions.hiddenAt(target, svgX, svgY, activeSurah, activeAyah)) return null;
      MushafVerses.Region region = verseRegions.verseAt(target, svgX, svgY);
      return reveal && practice == null && region != null && (region.surah > activeSurah || (region.surah == activeSurah && region.ayah > activeAyah)) ? null : region;
   }

   private boolean selectVerse(float x, float y, boolean longPress) {
      MushafVerses.Region region = verseAt(x, y);
      if (region == null) return false;
      // In practice mode any region hit goes to the practice listener with longPress false and the
      // tap is consumed.
      if (practice != null) {
         if (practiceSelection != null) practiceSelection.select(region, false);
         return true;
      }
      // With no verse listener the tap is reported as unhandled, so onSingleTapConfirmed falls
      // through to page selection.
      if (verseSelection == null) return false;
      verseSelection.select(region.surah, region.ayah, region.page, longPress);
      return true;
   }

   void setVerseRegions(MushafVerses regions) {
      verseRegions = regions;
   }

   void verseState(boolean enabled, int surah, int ayah, boolean hintActive) {
      reveal = enabled;
      activeSurah = surah;
      activeAyah = ayah;
      active = hintActive;
      // Blank leaves are built once, from a null image, the first time reveal is enabled, and are
      // reused afterwards.
      if (reveal && blankRight == null) {
         blankRight = painter.leaf(null, 1, true);
         blankLeft = painter.leaf(null, 2, false);
      }
      invalidate();
   }

   private Bitmap printedLeaf(int page) {
      // During a turn, a page in the incoming spread but not in the current one uses the incoming
      // bitmap; odd pages use the right slot and even pages the left.
      if (animator != null && MushafSpread.right(page) == MushafSpread.right(nextPage) && MushafSpread.right(page) != MushafSpread.right(selectedPage)) return page % 2 == 1 ? nextRight : nextLeft;
      return page % 2 == 1 ? right : left;
   }

   private void overlay(Canvas canvas, int page, float x, float y) {
      if (verseRegions == null) return;
      if (practice != null) {
         Bitmap source = printedLeaf(page);
         // Practice pages draw a cached, pre-baked image instead of the live verse overlay.
         Bitmap printed = trainingPage(page, source, page % 2 == 1 ? blankRight : blankLeft);
         if (printed != null) canvas.drawBitmap(printed, null, new RectF(x, y, x + MushafBookPainter.LEAF_W, y + MushafBookPainter.LEAF_H), null);
         return;
      }
      verseRegions.overlay(canvas, page, x, y, dark, reveal, activeSurah, activeAyah, active, page % 2 == 1 ? blankRight : blankLeft);
   }

   private void destinationOverlay(Canvas canvas, int page, float x, float y) {
      // Incoming pages in reveal mode pass the verse before the page's first region as the active
      // one, with the hint off: a page starting at 2:6 draws with active ayah 2:5.
      if (practice != null) { overlay(canvas, page, x, y); return; }
      if (!reveal || verseRegions == null) return;
      ArrayList<MushafVerses.Region> regions = verseRegions.pages.get(page);
      if (regions == null || regions.isEmpty()) return;
      MushafVerses.Region first = regions.get(0);
      verseRegions.overlay(canvas, page, x, y, dark, true, first.surah, first.ayah - 1, false, page % 2 == 1 ? blankRight : blankLeft);
   }

   Bundle captureViewport() {
      // Returns a copy of a restore that has not been applied yet, so repeated captures before
      // layout keep the same state.
      if (pendingViewport != null) return new Bundle(pendingViewport);
      Bundle result = new Bundle();
      result.putBoolean("focused", pageFocused);
      result.putFloat("zoom", viewport.zoom);
      // Offsets are stored as fractions of the view size so they survive a size change; they are 0
      // before layout.
      result.putFloat("x", getWidth() == 0 ? 0 : viewport.x / getWidth());
      result.putFloat("y", getHeight() == 0 ? 0 : viewport.y / getHeight());
      return result;
   }

   void restoreViewport(Bundle state) {
      // A restore is ignored when its focus mode differs from the current one.
      if (state.getBoolean("focused") != pageFocused) return;
      pendingViewport = state;
      // Deferred with post so the view can lay out first; setSpread also retries it once a leaf
      // exists.
      post(this::applyViewport);
   }

   private void applyViewport() {
      // Leaves the restore pending until the view has a size and a right leaf.
      if (pendingViewport == null || getWidth() == 0 || right == null) return;
      viewport.zoom = pendingViewport.getFloat("zoom", 1f);
      viewport.x = pendingViewport.getFloat("x") * getWidth();
      viewport.y = pendingViewport.getFloat("y") * getHeight();
      pendingViewport = null;
      invalidate();
   }


   boolean coverClosed() { return coverPosition < 1f; }

   void closeCover() {
      // Closes without animation; only opening is animated.
      coverPosition = 0f;
      updateDescription();
      invalidate();
   }

   void openCover(boolean animated) {
      if (!coverClosed()) return;
      // Opens at once when animation is off or not requested, cancelling any opening already in
      // progress.
      if (!animated || !UiMotion.enabled(getContext())) {
         if (coverAnimator != null) coverAnimator.cancel();
         coverPosition = 1f;
         updateDescription();
         invalidate();
         return;
      }
      // A second request during the animation is ignored; starting from coverPosition continues a
      // partial opening.
      if (coverAnimator != null && coverAnimator.isRunning()) return;
      coverAnimator = ValueAnimator.ofFloat(coverPosition, 1f);
      coverAnimator.setDuration(820);
      coverAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      coverAnimator.addUpdateListener(frame -> {
         coverPosition = (float) frame.getAnimatedValue();
         // The description switches only at the final frame, where the position reaches 1 and the
         // cover stops counting as closed.
         if (!coverClosed()) updateDescription();
         invalidate();
      });
      coverAnimator.start();
   }

   public void setSelectionListener(PageSelection listener) { selection = listener; }

   void setStudyNotes(StudyNotes notes, NoteSelection listener) {
      studyNotes = notes;
      noteSelection = listener;
      // The painter also receives the notes so it can draw them.
      painter.setStudyNotes(notes);
   }

   ArrayList<Integer> notesAt(float x, float y) {
      // Never returns null: an empty list means no hit, including in practice mode, during a turn
      // or while loading.
      if (practice != null) return new ArrayList<>();
      if (studyNotes == null || animator != null || waiting) return new ArrayList<>();
      float screenScale = viewport.fit * viewport.zoom;
      float spreadX = (x - viewport.x) / screenScale;
      float spreadY = (y - viewport.y) / screenScale;
      int target = selectedPage;
      float pageX;
      if (!pageFocused) {
         if (spreadY < 125f || spreadY > 1175f
               || spreadX < 120f || spreadX > 1380f)
            return new ArrayList<>();
         target = spreadX >= 750f ? MushafSpread.right(selectedPage) : MushafSpread.left(selectedPage);
         pageX = spreadX - (spreadX >= 750f ? 750f : 120f);
         spreadY -= 125f;
      } else {
         pageX = spreadX;
      }
      // Same leaf-to-region mapping as verseAt, so notes and verses share one coordinate space.
      float svgX = (pageX - 31f) / 568f * 1260f;
      float svgY = (spreadY - 34f) / 568f * 1260f;
      // Notes lying under verses hidden in reveal mode cannot be selected.
      if (reveal && verseRegions != null && verseRegions.hiddenAt(target, svgX, svgY, activeSurah, activeAyah))
         return new ArrayList<>();
      return studyNotes.at(target, svgX, svgY);
   }

   private boolean selectNote(float x, float y) {
      ArrayList<Integer> notes = notesAt(x, y);
      if (notes.isEmpty() || noteSelection == null) return false;
      noteSelection.select(notes);
      return true;
   }

   public void setTextListener(PageSelection listener) { textSelection = listener; }
   public void setFocusListener(FocusChange listener) { focusChange = listener; }

   public boolean isPageFocused() { return pageFocused; }

   public void setPageFocused(boolean focused) {
      // Focus changes are refused during a turn, because the drawing mode depends on pageFocused.
      if (animator != null) return;
      boolean changed = pageFocused != focused;
      pageFocused = focused;
      fitContent();
      updateDescription();
      invalidate();
      // The entry motion runs only when focus actually changed and a leaf is loaded; the focus
      // listener below runs even when nothing changed.
      if (changed && right != null) UiMotion.enter(this);
      if (focusChange != null) focusChange.changed(focused);
   }

   private void fitContent() {
      // Fits the viewport either to one leaf or to the whole spread.
      viewport.page(pageFocused ? MushafBookPainter.LEAF_W : MushafBookPainter.WIDTH,
            pageFocused ? MushafBookPainter.LEAF_H : MushafBookPainter.HEIGHT);
   }

   public void selectPage(int page) {
      selectedPage = page;
      // When focused, refits the viewport to the newly selected leaf.
      if (pageFocused) fitContent();
      updateDescription();
      invalidate();
   }

   private void updateDescription() {
      if (coverClosed()) { setContentDescription("قرآن بسته روی رحل؛ لمس برای باز کردن"); return; }
      if (pageFocused) {
         setContentDescription("نمای کامل صفحهٔ " + MushafBookPainter.digits(selectedPage)
               + "؛ لمس یا نگه‌داشتن آیه برای تلاوت؛ زوم با دو ضربه یا دو انگشت؛ امکانات آیه در کنترل پخش");
         return;
      }
      setContentDescription("قرآن روی رحل؛ صفحهٔ راست "
            + MushafBookPainter.digits(MushafSpread.right(selectedPage))
            + " و صفحهٔ چپ " + MushafBookPainter.digits(MushafSpread.left(selectedPage))
            + "؛ لمس یا نگه‌داشتن آیه برای تلاوت؛ زوم با دو ضربه یا دو انگشت؛ امکانات آیه در کنترل پخش");
   }

   public void setSpread(int rightPage, Bitmap rightImage, Bitmap leftImage) {
      if (disposed) return;
      // New leaves make any cached practice image stale.
      practicePages.clear();
      // rightPage becomes the selected page and is also used to derive both page numbers of the
      // spread.
      right = painter.leaf(rightImage, MushafSpread.right(rightPage), true);
      left = painter.leaf(leftImage, MushafSpread.left(rightPage), false);
      selectedPage = rightPage;
      status = "";
      waiting = false;
      fitContent();
      // Applies any restore that was waiting for a right leaf.
      applyViewport();
      updateDescription();
      invalidate();
   }

   public void loading() {
      // Blocks taps and turns until setSpread or failed clears waiting.
      waiting = true;
      status = "در حال آماده‌سازی ورق بعدی…";
      invalidate();
   }

   public void failed() {
      waiting = false;
      status = "بارگذاری صفحه انجام نشد؛ دوباره تلاش کنید";
      // Announces the failure for accessibility users, since the status text is only drawn.
      announceForAccessibility(status);
      invalidate();
   }

   public boolean turnSpread(int nextRightPage, Bitmap rightImage, Bitmap leftImage, int direction, Runnable done) {
      // Returns false with no side effects when a turn cannot start, so the caller must handle the
      // refusal.
      if (disposed || right == null || left == null || animator != null || rightImage == null || leftImage == null) return false;
      nextRight = painter.leaf(rightImage, MushafSpread.right(nextRightPage), true);
      nextLeft = painter.leaf(leftImage, MushafSpread.left(nextRightPage), false);
      selectionSlide = false;
      return startTurn(nextRightPage, direction, done);
   }

   /**
    * Slides between the two leaves of the current spread in focused mode, and refuses a target
    * from another spread.
    */
   boolean turnSelection(int nextPage, int direction, Runnable done) {
      if (disposed || !pageFocused || right == null || left == null || animator != null
            || MushafSpread.right(nextPage) != MushafSpread.right(selectedPage)) return false;
      // The incoming leaves are the current ones, because the target lies in the same spread.
      nextRight = right;
      nextLeft = left;
      selectionSlide = true;
      return startTurn(nextPage, direction, done);
   }

   private boolean startTurn(int nextRightPage, int direction, Runnable done) {
      this.direction = direction;
      this.nextPage = nextRightPage;
      completion = done;
      progress = 0f;
      waiting = false;
      status = "";
      // Stand turns are drawn in full-spread units, so the viewport is refitted first.
      if (!pageFocused) viewport.page(MushafBookPainter.WIDTH, MushafBookPainter.HEIGHT);
      ValueAnimator value = ValueAnimator.ofFloat(0f, 1f);
      animator = value;
      // Durations are 320 ms for a slide, 780 ms for a focused curl and 1150 ms for a stand turn.
      value.setDuration(selectionSlide ? 320 : pageFocused ? 780 : 1150);
      value.setInterpolator(selectionSlide || !pageFocused ? new AccelerateDecelerateInterpolator() : new PathInterpolator(.24f, .05f, .22f, 1f));
      value.addUpdateListener(frame -> { progress = (float) frame.getAnimatedValue(); invalidate(); });
      value.addListener(new AnimatorListenerAdapter() {
         @Override public void onAnimationEnd(Animator finished) {
            // Ignores ends from a stale animator or after detach, so a replaced or cancelled turn
            // cannot commit.
            if (animator != finished || disposed) return;
            // Commits the turn: incoming leaves become current and the target page becomes
            // selected.
            right = nextRight; left = nextLeft; nextRight = nextLeft = null; selectedPage = MushafView.this.nextPage;
            animator = null; standBack = standFront = null;
            Runnable callback = completion; completion = null;
            // A slide keeps the viewport; curl and stand turns refit it to the new page.
            if (!selectionSlide) fitContent();
            selectionSlide = false;
            updateDescription();
            invalidate();
            // The callback runs after all state is committed, so it may start another turn.
            if (callback != null) callback.run();
         }
      });
      // Stand faces are baked before start: a forward turn lifts the left leaf and shows the
      // incoming right leaf on its back, and a backward turn is the mirror.
      if (!pageFocused) {
         boolean forward = direction > 0;
         Bitmap lifted = forward ? left : right;
         int liftedPage = forward ? MushafSpread.left(selectedPage) : MushafSpread.right(selectedPage);
         standFront = standFace(lifted, liftedPage, false);
         standBack = standFace(forward ? nextRight : nextLeft, forward ? MushafSpread.right(nextPage) : MushafSpread.left(nextPage), true);
      }
      value.start();
      return true;
   }

   /**
    * A focused page always counts as zoomed, which blocks swipe turns.
    */
   public boolean isZoomed() { return pageFocused || viewport.zoom > 1.01f; }
   public void resetZoom() { setPageFocused(false); }

   @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      viewport.resize(width, height);
   }

   /**
    * Four modes: a focused slide, a focused curl, a static focused page, and the stand with the
    * cover, a static spread or a turning leaf.
    */
   @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      painter.backdrop(canvas, getWidth(), getHeight());
      canvas.save();
      canvas.translate(viewport.x, viewport.y);
      canvas.scale(viewport.fit * viewport.zoom, viewport.fit * viewport.zoom);
      if (pageFocused && animator != null && selectionSlide) {
         drawSelectionSlide(canvas);
      } else if (pageFocused && animator != null) {
         // The incoming page is drawn underneath, and the curling current page is drawn over it.
         Bitmap incoming = nextPage % 2 == 1 ? nextRight : nextLeft;
         paint.setColor(Color.WHITE);
         paint.setColorFilter(null);
         canvas.drawBitmap(incoming, null, new RectF(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H), paint);
         destinationOverlay(canvas, nextPage, 0, 0);
         canvas.save();
         canvas.clipRect(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H);
         drawTurningLeaf(canvas, true);
         canvas.restore();
      } else if (pageFocused && animator == null) {
         Bitmap page = selectedPage % 2 == 1 ? right : left;
         paint.setColor(Color.WHITE);
         paint.setColorFilter(null);
         if (page != null) canvas.drawBitmap(page, null, new RectF(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H), paint);
         overlay(canvas, selectedPage, 0, 0);
      } else {
         painter.stand(canvas);
         if (coverClosed()) {
            canvas.save();
            // Under the closed cover only the left half is drawn, so the left page shows beside
            // the opening cover.
            canvas.clipRect(0f, 0f, 750f, 1480f);
            painter.binding(canvas);
            painter.pages(canvas, null, left);
            overlay(canvas, MushafSpread.left(selectedPage), 120f, 125f);
            painter.coverShadow(canvas, coverPosition);
            canvas.restore();
            painter.openingCover(canvas, coverPosition, right);
         } else {
            painter.binding(canvas);
            if (animator == null) {
               painter.pages(canvas, right, left);
               overlay(canvas, MushafSpread.right(selectedPage), 750f, 125f);
               overlay(canvas, MushafSpread.left(selectedPage), 120f, 125f);
               if (right != null) painter.selected(canvas, selectedPage);
            } else {
                  // Forward turns keep the current right page and uncover the next left page
                  // beneath the lifted leaf; backward turns mirror this.
                  if (direction > 0) {
                     painter.pages(canvas, right, nextLeft);
                     overlay(canvas, MushafSpread.right(selectedPage), 750f, 125f);
                     destinationOverlay(canvas, MushafSpread.left(nextPage), 120f, 125f);
                  } else {
                     painter.pages(canvas, nextRight, left);
                     destinationOverlay(canvas, MushafSpread.right(nextPage), 750f, 125f);
                     overlay(canvas, MushafSpread.left(selectedPage), 120f, 125f);
               }
               drawStandTurn(canvas);
            }
         }
      }
      canvas.restore();
      // Drawn after restore, so the status uses screen pixels rather than spread units.
      if (!status.isEmpty()) {
         paint.setColor(0xffeedbb0);
         paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
         paint.setTextAlign(Paint.Align.CENTER);
         canvas.drawText(status, getWidth() / 2f, getHeight() * .95f, paint);
      }
   }


   private void drawSelectionSlide(Canvas canvas) {
      Bitmap outgoing = selectedPage % 2 == 1 ? right : left;
      Bitmap incoming = nextPage % 2 == 1 ? nextRight : nextLeft;
      canvas.save();
      canvas.clipRect(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H);
      paint.setColor(Color.WHITE);
      paint.setColorFilter(null);
      canvas.save();
      // The outgoing page moves direction*progress*630 and the incoming one trails by one leaf
      // width: with direction 1 and progress 0.25 they sit at 157.5 and -472.5.
      canvas.translate(direction * progress * 630f, 0);
      canvas.drawBitmap(outgoing, null, new RectF(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H), paint);
      overlay(canvas, selectedPage, 0, 0);
      canvas.restore();
      canvas.save();
      canvas.translate(direction * (progress - 1f) * 630f, 0);
      canvas.drawBitmap(incoming, null, new RectF(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H), paint);
      destinationOverlay(canvas, nextPage, 0, 0);
      canvas.restore();
      canvas.restore();
   }

   private Bitmap standFace(Bitmap source, int page, boolean destination) {
      // Copies the bitmap mutably and bakes in the overlay, scaled to 630 by 1050 units like
      // trainingPage.
      Bitmap result = source.copy(source.getConfig(), true);
      Canvas drawer = new Canvas(result);
      drawer.scale(result.getWidth() / 630f,
            result.getHeight() / 1050f);
      if (destination) destinationOverlay(drawer, page, 0, 0);
      else overlay(drawer, page, 0, 0);
      return result;
   }

   private void drawStandTurn(Canvas canvas) {
      boolean forward = direction > 0;
      // The front face is drawn in the first half of the turn and the back face in the second.
      boolean front = progress < .5f;
      float angle = (float) (progress * Math.PI);
      float intensity = (float) Math.sin(angle);
      // Forward turns lay the leaf out to the left of the spine at x 750, and backward turns to
      // the right.
      float turnSign = forward ? -1f : 1f;
      canvas.save();
      canvas.clipRect(120f, 125f,
            1380f, 1175f);
      painter.movingShadow(canvas, progress, direction);
      canvas.restore();
      int i = 0;
      for (int row = 0; row <= 10; row++) for (int column = 0; column <= 32; column++) {
         // u runs from the spine outward; it is mirrored when forward equals front so that the
         // texture keeps its orientation on each face.
         float rawU = column / 32f, u = forward == front ? 1f - rawU : rawU;
         // The sideways bulge peaks mid-turn, when intensity is 1, and vanishes at both ends.
         float overhang = intensity * (float) Math.sin(u * Math.PI / 2);
         float depth = 630f * u;
         // A perspective scale: at progress 0.5 and u = 1, depth 630 gives 1 / (1 - 0.1575) ≈
         // 1.187.
         float scale = 1f / (1f - depth * intensity / 4000f);
         // At progress 0, intensity is 0 and cos is 1, so x is 630u times the sign: a forward leaf
         // spans 120 to 750, matching the left page.
         float baseX = (144.90001f * overhang + depth * (float) Math.cos(angle)) * turnSign * scale;
         // Rows are centred on y 650: at progress 0, row 0 lands at 125 and row 10 at 1175, the
         // spread's page rectangle.
         float baseY = (row / 10f - .5f) * 1050f - 25f * intensity * u;
         baseY *= scale;
         // Vertices are stored row by row, 33 per row, as the mesh draw expects.
         standMesh[i++] = 750f + baseX; standMesh[i++] = 650f + baseY;
      }
      paint.setColor(Color.WHITE); paint.setColorFilter(null);
      // A mesh of 32 by 10 cells uses the 33 by 11 vertex grid filled above.
      canvas.drawBitmapMesh(front ? standFront : standBack, 32, 10, standMesh, 0, null, 0, paint);
      frontClip.reset();
      // The outline runs along the top row, down the last column (index row*33+32), then back
      // along the bottom row (index 330+column); close() supplies the spine edge.
      for (int column = 0; column <= 32; column++) if (column == 0) frontClip.moveTo(standMesh[column * 2], standMesh[column * 2 + 1]); else frontClip.lineTo(standMesh[column * 2], standMesh[column * 2 + 1]);
      for (int row = 1; row <= 10; row++) { int edge = (row * 33 + 32) * 2; frontClip.lineTo(standMesh[edge], standMesh[edge + 1]); }
      for (int column = 31; column >= 0; column--) { int edge = (330 + column) * 2; frontClip.lineTo(standMesh[edge], standMesh[edge + 1]); }
      frontClip.close();
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
      // The outline's alpha follows intensity, so it is invisible at the start and end of the
      // turn.
      paint.setColor(Color.argb(Math.round(170 * intensity), 182, 153, 100)); canvas.drawPath(frontClip, paint); paint.setStyle(Paint.Style.FILL);
   }

   private void polygon(Path path, float[] points, int pointCount) {
      // points holds x,y pairs; with fewer than three points the path stays empty.
      path.reset(); if (pointCount < 3) return; path.moveTo(points[0], points[1]);
      for (int i = 1; i < pointCount; i++) path.lineTo(points[i * 2], points[i * 2 + 1]);
      path.close();
   }

   private void drawTurningLeaf(Canvas canvas, boolean singlePage) {
      boolean receding = direction > 0;
      // With singlePage false the origin moves to the left page at 120 or the right page at 750.
      float originX = singlePage ? 0f : receding ? 120f : 750f;
      float originY = singlePage ? 0f : 125f;
      // The curl supplies the unfolded front polygon, the folded back polygon, the fold normal
      // nx,ny, a point mx,my on the fold, and the crease endpoints.
      curl.update(progress, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H, direction);
      polygon(frontClip, curl.front, curl.frontCount);
      polygon(backClip, curl.back, curl.foldedCount);
      Bitmap destination = singlePage ? (selectedPage % 2 == 1 ? right : left)
            : (receding ? left : right);
      Bitmap nextPrinted = singlePage ? (nextPage % 2 == 1 ? nextRight : nextLeft)
            : (receding ? nextRight : nextLeft);
      canvas.save(); canvas.translate(originX, originY);
      float elevation = (float) Math.sin(progress * Math.PI);

      // Layered soft shadow beneath the folded part of the leaf.
      canvas.save();
      canvas.clipRect(singlePage ? 0f : -630f, 0f,
            singlePage ? 630f : 1260f,
            1050f);
      // Draws four passes, the farthest first, offset along the fold normal; at full elevation the
      // alphas are 10, 11, 12 and 13.
      for (int i = 4; i >= 1; i--) {
         canvas.save();
         canvas.translate(curl.nx * i * 3f * elevation, i * 2f * elevation);
         paint.setColor(Color.argb(Math.round((14 - i) * elevation), 0, 0, 0));
         paint.setColorFilter(null);
         canvas.drawPath(backClip, paint); canvas.restore();
      }
      canvas.restore();

      canvas.save(); canvas.clipPath(frontClip);
      paint.setColor(Color.WHITE); paint.setColorFilter(null);
      // The unfolded part of the current page is drawn with its live overlay, clipped to the front
      // polygon.
      canvas.drawBitmap(destination, null, new RectF(0, 0, MushafBookPainter.LEAF_W, MushafBookPainter.LEAF_H), paint);
      int lifting = singlePage ? selectedPage : (receding ? MushafSpread.left(selectedPage) : MushafSpread.right(selectedPage));
      overlay(canvas, lifting, 0, 0);
      canvas.restore();

      // Reflection of the page across the fold line.
      float firstX = 1 - 2 * curl.nx * curl.nx, firstY = -2 * curl.nx * curl.ny;
      // first and second are the rows of I - 2nnᵀ, a reflection across the fold line; distance*n
      // moves the reflected page so that it mirrors about the line through m.
      float secondX = firstY, secondY = 1 - 2 * curl.ny * curl.ny;
      float distance = 2 * (curl.nx * curl.mx + curl.ny * curl.my);
      // Maps bitmap pixels into leaf units, flips x to 630 - x so the back face reads correctly,
      // then reflects it across the fold.
      foldMatrix.setValues(new float[]{
            -firstX * 630f / nextPrinted.getWidth(), firstY * 1050f / nextPrinted.getHeight(), firstX * 630f + distance * curl.nx,
            -secondX * 630f / nextPrinted.getWidth(), secondY * 1050f / nextPrinted.getHeight(), secondX * 630f + distance * curl.ny,
            0, 0, 1});
      canvas.save(); canvas.clipPath(backClip);
      paint.setColor(Color.WHITE);
      canvas.drawBitmap(nextPrinted, foldMatrix, paint);
      if (reveal) {
         // Uses the same reflection without the bitmap scaling, because the overlay draws in 630
         // by 1050 leaf units.
         maskMatrix.setValues(new float[]{-firstX, firstY, firstX * 630f + distance * curl.nx, -secondX, secondY, secondX * 630f + distance * curl.ny, 0, 0, 1});
         canvas.save(); canvas.concat(maskMatrix);
         destinationOverlay(canvas, singlePage ? nextPage : (receding ? MushafSpread.right(nextPage) : MushafSpread.left(nextPage)), 0, 0);
         canvas.restore();
      }
      // The crease band widens from 3 to 21 units as the leaf rises.
      float radius = 3f + 18f * elevation;
      paint.setShader(new LinearGradient(curl.mx - curl.nx * radius, curl.my - curl.ny * radius,
            curl.mx + curl.nx * radius, curl.my + curl.ny * radius,
            new int[]{0x66000000, 0x33fff3d8, 0x00ffffff}, new float[]{0, .4f, 1}, Shader.TileMode.CLAMP));
      paint.setAlpha(Math.round(255 * elevation));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(radius * 2);
      canvas.drawLine(curl.crease[0], curl.crease[1], curl.crease[2], curl.crease[3], paint);
      // Clears the shader and restores the alpha so later draws with the shared paint are not
      // affected.
      paint.setAlpha(255); paint.setShader(null); paint.setStrokeWidth(.8f);
      paint.setColor(Color.argb(Math.round(90 * elevation), 248, 236, 208));
      canvas.drawLine(curl.crease[0], curl.crease[1], curl.crease[2], curl.crease[3], paint);
      // Restores the fill style that other draws with the shared paint assume.
      paint.setStyle(Paint.Style.FILL); canvas.restore(); canvas.restore();
   }

   @Override public boolean onTouchEvent(MotionEvent event) {
      // While the cover is closed, the only response to touch is a click on a release inside the
      // cover area, which opens it; every other event is swallowed.
      if (coverClosed()) {
         if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float screenScale = viewport.fit * viewport.zoom;
            float x = (event.getX() - viewport.x) / screenScale, y = (event.getY() - viewport.y) / screenScale;
            if (x >= 93 && x <= 750 && y >= 109 && y <= 1210) performClick();
         }
         return true;
      }
      // Input during a turn, while loading or after detach is consumed and the gesture is
      // forgotten.
      if (disposed || animator != null || waiting) { gestureStarted = false; return true; }
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         gestureStarted = true;
         multiple = false;
         startedZoomed = isZoomed();
         gestureTurned = false;
         gestureX = event.getX();
         gestureY = event.getY();
      }
      if (event.getPointerCount() > 1) multiple = true;
      pinch.onTouchEvent(event);
      gestures.onTouchEvent(event);
      // Catches horizontal drags that were too slow to count as a fling, using the same 60 dp and
      // 2:1 test; gestureTurned prevents a second turn.
      if (event.getActionMasked() == MotionEvent.ACTION_UP && gestureStarted && !gestureTurned
            && !multiple && !startedZoomed && !isZoomed() && !waiting && animator == null) {
         float dx = event.getX() - gestureX, dy = event.getY() - gestureY;
         if (Math.abs(dx) > getResources().getDisplayMetrics().density * 60f
               && Math.abs(dx) > Math.abs(dy) * 2f) {
            gestureTurned = true;
            turn.turn(dx > 0 ? 1 : -1);
         }
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) gestureStarted = false;
      return true;
   }

   @Override protected void onDetachedFromWindow() {
      // disposed makes any late animator end, setSpread or turn call a no-op.
      disposed = true;
      completion = null;
      if (coverAnimator != null) coverAnimator.cancel();
      animate().cancel();
      practicePages.clear();
      practice = null;
      practiceSelection = null;
      ValueAnimator value = animator;
      animator = null;
      // Listeners are removed before cancel, because cancel reports an end and onAnimationEnd
      // would otherwise commit the turn.
      if (value != null) { value.removeAllListeners(); value.removeAllUpdateListeners(); value.cancel(); }
      standBack = standFront = null;
      blankLeft = blankRight = nextLeft = nextRight = left = right = null;
      selection = null;
      textSelection = null;
      focusChange = null;
      noteSelection = null;
      verseTextSelection = null;
      verseSelection = null;
      super.onDetachedFromWindow();
   }

   @Override
   public boolean performClick() {
      super.performClick();
      // A click while the cover is closed opens it with animation.
      if (coverClosed()) openCover(true);
      return true;
   }
}
