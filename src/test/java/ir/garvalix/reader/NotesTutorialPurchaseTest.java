/*
 * Covers study notes opened from the mushaf and from verse mode, the first-visit section tutorial,
 * and buying through BookBilling and BazaarClient. The static BazaarClient.OWNED set decides
 * ownership here: a test that adds the product sees the whole book unlocked, and unpaid() clears
 * the set after each test so the other tests run unpaid. The purchase tests check the toast each
 * store answer gives and where the free part ends.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.BazaarClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class NotesTutorialPurchaseTest {
    @After public void unpaid() { BazaarClient.OWNED.clear(); }

    @Test public void studyMarksOpenTheNoteDialogWhichWalksNotesAndLinksToTheBook() throws Exception {
        MainActivity activity = ReaderTest.reader();
        // Tapping source point 900,350 on the mushaf page hits a study mark that opens note 1's
        // dialog.
        ReaderTest.tapSource(ReaderTest.mushaf(activity), 900, 350);
        assertTrue(shows(top(activity), "نکتهٔ 1 · ستایش و پروردگاری"));
        ShadowDialog.getLatestDialog().dismiss();
        verses(activity);
        tap(root(activity), "رمزهای این آیه");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(top(activity), "الحمد» آغاز ستایش است"));
        // Shown for a single verse, the dialog has its neutral button disabled. Shown for all
        // notes, two negative clicks reach a paid note that points to the book. The negative
        // button is then disabled, the book link starts StudyBookActivity at page 94, and neutral
        // steps to another note.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        dialog.dismiss();
        StudyNotes notes = (StudyNotes) ReaderTest.field(activity, "studyNotes");
        notes.show(activity, notes.all()); shadowIdle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shows(top(activity), "برای خرید یا بازیابی، مراجعه به کتاب را بزنید."));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        tap(top(activity), "مراجعه به همین صفحه در کتاب");
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(94, book.getIntExtra("page", 0));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(shows(top(activity), "انحصار عبادت"));
    }

    @Test public void aCompleteBookVerseCueOpensItsCodes() {
        // For a verse of the complete book, the verse codes button starts BookIndexActivity with
        // that verse instead of opening a dialog.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("bookVerse", "2:255")).get();
        verses(activity);
        tap(root(activity), "رمزهای این آیه");
        Intent index = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookIndexActivity.class.getName(), index.getComponent().getClassName());
        assertEquals("2:255", index.getStringExtra("verse"));
    }

    @Test public void firstVisitShowsTheSectionTutorialWhichResumesAndEndsForGood() {
        // A fresh launch shows the two-step HOME tutorial. The step reached survives recreation.
        // Skipping stores -1 under HOME, so the third start shows no step label.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shows(top(activity), "مرحلهٔ ۱ از ۲"));
        assertTrue(shows(top(activity), "برای باز کردن کتاب رمز آیه"));
        tapExact(top(activity), "بعدی");
        assertTrue(shows(top(activity), "مرحلهٔ ۲ از ۲"));
        tapExact(top(activity), "قبلی");
        tapExact(top(activity), "بعدی");
        controller.recreate();
        MainActivity again = controller.get();
        waitFor(() -> shows(top(again), "مرحلهٔ ۲ از ۲"));
        tapExact(top(again), "رد کردن");
        assertEquals(-1, again.getSharedPreferences("section-tutorial", 0).getInt("HOME", 0));
        controller.recreate();
        MainActivity third = controller.get();
        // The wait needs both the ScrollView and the home title before the tutorial's absence is
        // checked.
        waitFor(() -> findClass(root(third), android.widget.ScrollView.class) != null && shows(root(third), "فهرست کتاب"));
        settle(100);
        assertFalse(shows(top(third), "مرحلهٔ"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void purchaseStaysUnpaidThroughTheStoreStandIn() {
        Activity activity = BookTest.start(BookPurchaseActivity.class, new Intent());
        assertTrue(shows(root(activity), "خرید از بازار"));
        // With SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR set on the root, the navigation bar draws dark
        // icons.
        assertTrue("dark icons on the white navigation bar",
                (root(activity).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
        Drawable card = ((View) find(root(activity), "کتاب رمز آیه").getParent()).getBackground();
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        card.setBounds(0, 0, 100, 100);
        // The bitmap is erased and drawn into twice, so the check covers a second draw of the card
        // background, which must keep full alpha at its centre.
        for (int redraw = 0; redraw < 2; redraw++) { drawn.eraseColor(0); card.draw(new Canvas(drawn)); }
        assertEquals("a redrawn card stays opaque", 0xFF, Color.alpha(drawn.getPixel(50, 50)));
        // With OWNED empty, buy, restore and a forwarded RESULT_OK all end with a not-owned toast.
        // ShadowToast.reset is needed because the buy toast and the result toast have the same
        // text.
        tap(root(activity), "خرید نسخهٔ کامل");
        assertEquals("خرید انجام نشد؛ نسخهٔ کامل فعال نشد", ShadowToast.getTextOfLatestToast());
        tap(root(activity), "بازیابی خرید قبلی");
        assertEquals("خریدی برای بازیابی پیدا نشد", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // BookBilling.REQUEST is the request code the activity forwards to BookBilling.result.
        shadowOf(activity).callOnActivityResult(BookBilling.REQUEST, Activity.RESULT_OK, new Intent());
        shadowIdle();
        assertEquals("خرید انجام نشد؛ نسخهٔ کامل فعال نشد", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(root(activity), "بازیابی خرید قبلی"));
        tap(root(activity), "مطالعهٔ رایگان تا صفحهٔ ۸۹");
        assertEquals(StudyBookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void aPaidStoreOpensTheWholeBook() {
        // Adding the product before the start makes restorePurchase report ownership and show the
        // owned card. StudyBookActivity then opens page extra 93 without the offer.
        BazaarClient.OWNED.add(BookBilling.PRODUCT);
        Activity activity = BookTest.start(BookPurchaseActivity.class, new Intent().putExtra("restorePurchase", true));
        assertEquals("نسخهٔ کامل کتاب فعال شد", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(root(activity), "نسخهٔ کامل شما فعال است"));
        StudyBookActivity book = BookTest.start(StudyBookActivity.class, new Intent().putExtra("complete", true)
                .putExtra("selectableText", true).putExtra("page", 93));
        assertFalse(shows(root(book), "این بخش به خرید کتاب نیاز دارد"));
        assertTrue(shows(root(book), "صفحهٔ ۹۲ کتاب"));
    }

    @Test public void freePartEndsAtPage89AndCode110() throws Exception {
        Activity context = BookTest.start(BookPurchaseActivity.class, new Intent());
        // Book pages in a lesson are 1-based and each is shifted down by one. [88,89] checks
        // indices 87 and 88, both free. [89,90] reaches 89 and fails even though id 1 is free,
        // because the id is used only when pages is absent.
        assertTrue(BookBilling.allowed(context, 88));
        assertFalse(BookBilling.allowed(context, 89));
        assertTrue(BookBilling.allowedCode(context, 110));
        assertFalse(BookBilling.allowedCode(context, 111));
        assertTrue(BookBilling.allowedLesson(context, new JSONObject("{\"id\":200,\"pages\":[88,89]}")));
        assertFalse(BookBilling.allowedLesson(context, new JSONObject("{\"id\":1,\"pages\":[89,90]}")));
        assertTrue(BookBilling.allowedLesson(context, new JSONObject("{\"id\":110}")));
        assertFalse(BookBilling.allowedLesson(context, new JSONObject("{\"id\":111}")));
        assertTrue(CompleteBook.get(context).lessonHtml(111).contains("خریداری کنید"));
        // Arrays.asList on a single boolean gives a one-element list, so this asserts that
        // unlocked is false.
        assertFalse(Arrays.asList(BookBilling.unlocked(context)).contains(true));
    }
}
