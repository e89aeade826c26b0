/*
 * Drives the Quran reader's main screen: jumping between pages, editing per-verse notes, a
 * per-verse action sheet for playback, audio download, copy and share, and a reusable bottom-sheet
 * builder with collapsible groups. The handlers all share the activity's reading state (page,
 * currentId, tab, playback mode, repeat and range). Most of them change that state, then call
 * save() and then build(). Notes live in SharedPreferences under "note_" plus the verse id. Open
 * dialogs are registered through track() into the dialogs list.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends Activity {
    private QuranData data; private AudioController audio; private SharedPreferences prefs; private MemoryPractice practice; private StudyNotes studyNotes; private MushafView mushafView;
    private boolean verseMode=false;
    private int page=1,currentId=1,translation=0,tab=6,repeat=1,mode=0,rangeStart=0,rangeEnd=0;
    private PlaybackMode activePlaybackMode=PlaybackMode.QURAN;
    private boolean dark=false,showTranslation=true,visualReview; private float speed=1f;
    private int ink,muted,accent;
    /**
     * Holds the verses of the current page; playMushafVerse clears it and refills it from
     * data.page(page) when it switches pages inside one spread.
     */
    private final ArrayList<QuranData.Verse> pageVerses=new ArrayList<>();
    private final ArrayList<Dialog> dialogs=new ArrayList<>();
    /**
     * The draft fields let a note being edited keep its text if it is reopened for the same verse;
     * the note dialog's dismiss listener clears them.
     */
    private String renderedScreen; private EditText draftEditor; private String draftText; private int draftVerse; private TextView readerSpeedButton;

    /**
     * Receives the zero-based position of the tapped option in the array given to sheet().
     */
    private interface Choice{void selected(int index);}
    private interface SheetContent{void add(LinearLayout root,Dialog sheet);}


    /**
     * Accepts only pages from practiceBound(false) to practiceBound(true) inclusive. It stops
     * playback before moving. currentId becomes the first practice entry on the page; if the page
     * has none, the old id stays.
     */
    private void jumpPractice(int selectedPage){
        if(selectedPage<practiceBound(false)||selectedPage>practiceBound(true)){toast("صفحه خارج از سورهٔ تمرین است"); return;}
        stop(); page=selectedPage; ArrayList<QuranData.Verse> items=practiceEntries(selectedPage); if(!items.isEmpty())currentId=items.get(0).id; save(); build();
    }

    private void jump(){
        if(visualReview&&practice!=null){numberDialog("صفحهٔ تمرین",practiceBound(false),practiceBound(true),page,this::jumpPractice);return;}
        // Outside visual review, any page from 1 to 604 is allowed, and the reader opens at the
        // page's first verse; for example, choosing 2 shows data.page(2).get(0).id.
        numberDialog("رفتن به صفحه",1,604,page,number->showVerse(data.page(number).get(0).id));
    }

    private void note(QuranData.Verse verse){
        // An unsaved draft is used only when it belongs to this same verse and is non-null;
        // otherwise the stored note is loaded, or empty if there is none. draftText is then reset
        // so the draft is used only once.
        EditText in=input("یادداشت شخصی شما…"); in.setSingleLine(false); in.setMinLines(4); String saved = draftVerse == verse.id && draftText != null ? draftText : prefs.getString("note_"+verse.id,""); in.setText(saved); draftVerse=verse.id; draftText=null; draftEditor=in;
        // Saving stores the trimmed text, so a blank entry is written as an empty string rather
        // than removed; only the neutral button removes the key. Both buttons rebuild the screen
        // so note markers refresh.
        Dialog sheet=track(alert().setTitle("یادداشت آیهٔ "+verse.key()).setView(in).setPositiveButton("ذخیره",(d,w)->{prefs.edit().putString("note_"+verse.id,in.getText().toString().trim()).apply();build();}).setNeutralButton("حذف",(d,w)->{prefs.edit().remove("note_"+verse.id).apply();build();}).setNegativeButton("انصراف",null).show());
        // Clearing the draft here, on every dismiss, keeps a later note dialog for another verse
        // from picking up this text.
        sheet.setOnDismissListener(x->{dialogs.remove(sheet); draftVerse=0; draftEditor=null; draftText=null;});
    }

    private void verseMenu(QuranData.Verse v) { verseMenu(v, false); }
    /**
     * playbackSurface is passed on unchanged to setPlaybackMode when the user picks a mode.
     */
    private void verseMenu(QuranData.Verse v, boolean playbackSurface) {
        showSheet("آیهٔ " + num(v.ayah) + " · " + chapterName(v.surah), (root, sheet) -> {
            LinearLayout playback = sheetGroup(root, "حالت پخش");
            for (PlaybackMode playbackMode : PlaybackMode.OPTIONS) {
                TextView option = sheetAction(playback, playbackMode.label, () -> {
                    sheet.dismiss();
                    setPlaybackMode(playbackMode.ordinal(), playbackSurface);
                });
                // The active mode is marked both as selected and in the accent colour, so it
                // stands out in the list.
                option.setSelected(playbackMode == playbackMode());
                if (playbackMode == playbackMode()) option.setTextColor(accent);
            }
            // Shows the verse before offering playback, so the reader is positioned on it.
            sheetAction(playback,"پخش این آیه",()->{sheet.dismiss();showVerse(v.id);offerPlaybackDownload(v,v.page, playbackMode(), true);});
            // Continuous play first stops audio and resets repeat to 1 and the range to 0..0, then
            // saves. Only after that does it offer playback, with the last argument false instead
            // of true.
            sheetAction(playback,"پخش پیوسته از این آیه",()->{sheet.dismiss();stop();repeat=1;rangeEnd=0;rangeStart=0;save();offerPlaybackDownload(v,v.page, playbackMode(), false);});
            // tab 4: playback settings
            sheetAction(playback,"تنظیمات پخش صوت",()->{sheet.dismiss();navigateTab(4);});
            LinearLayout audioDownload=sheetGroup(root,"دانلود صوت");
            // The three download actions differ only in scope: one verse, every verse on the
            // verse's page, or the whole chapter.
            sheetAction(audioDownload,"دانلود صوت این آیه",()->{sheet.dismiss();downloadSelectedAudio(Collections.singletonList(v));});
            sheetAction(audioDownload,"دانلود صوت همهٔ آیات این صفحه",()->{sheet.dismiss();downloadSelectedAudio(data.page(v.page));});
            sheetAction(audioDownload,"دانلود کامل صوت این سوره",()->{sheet.dismiss();downloadSelectedAudio(data.chapter(v.surah));});
            LinearLayout text=sheetGroup(root,"متن آیه");
            sheetAction(text,"کپی آیه و ترجمه",()->{sheet.dismiss();((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("آیه",verseShareText(v)));toast("آیه و ترجمه کپی شد");});
            sheetAction(text,"اشتراک‌گذاری آیه",()->{sheet.dismiss();startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,verseShareText(v)),"اشتراک‌گذاری آیه"));});
            // Added to root rather than to a group, so this action is never hidden by a collapsed
            // section.
            sheetAction(root,"آیات و ترجمه",()->{sheet.dismiss();showVerseTranslation(v);});
        });
    }

    private String verseShareText(QuranData.Verse v) {
        // translation must be a valid index into QuranData.TRANSLATIONS, because it picks both the
        // verse's translation text and the label appended at the end.
        return v.arabic + "\n\n" + v.translation(translation) + "\n" + chapterName(v.surah) + "، آیهٔ " + num(v.ayah) + " · " + QuranData.TRANSLATIONS[translation];
    }

    private void showVerseTranslation(QuranData.Verse verse) {
        // tab 0: home
        if (tab != 0) remember();
        // scrollToCurrent runs after build so that it acts on the freshly built verse-mode layout.
        currentId = verse.id; page = verse.page; verseMode = true; showTranslation = true; save(); build(); scrollToCurrent();
    }

    private void playMushafVerse(QuranData.Verse verse, int requestedPage) {
        // Tapping the verse already loaded in the same mode never restarts it: it does nothing
        // while audio is playing or preparing, and resumes a paused player. Any other case falls
        // through to a fresh start.
        if (currentId == verse.id && activePlaybackMode == playbackMode()) {
            if (audio.isPlaying() || audio.isPreparing()) return;
            if (audio.hasPlayer()) { audio.resume(); return; }
        }
        // When the requested page is in the spread already on screen, the page is switched in
        // place and renderedScreen and pageVerses are synced to it. A page in another spread skips
        // this block.
        if (mushafView != null && MushafSpread.right(page) == MushafSpread.right(requestedPage)) {
            if (page != requestedPage) mushafView.selectPage(requestedPage);
            page = requestedPage;
            renderedScreen = screenKey();
            pageVerses.clear();
            pageVerses.addAll(data.page(page));
        }
        offerPlaybackDownload(verse, requestedPage, playbackMode(), true);
        updateMushafCaption();
    }

    /**
     * The label index maps to the parallel float array, for example index 2 gives 1.25f, so both
     * arrays must keep the same length and order.
     */
    private void chooseSpeed(){sheet("سرعت پخش",new String[]{"۰٫۷۵×","۱×","۱٫۲۵×","۱٫۵×","۱٫۷۵×","۲×"},i->{speed=new float[]{.75f,1f,1.25f,1.5f,1.75f,2f}[i];audio.speed(speed);if(readerSpeedButton!=null)readerSpeedButton.setContentDescription(speedLabel());save();});}

    private void sheet(String title,String[] options,Choice choice){
        // The copy in selected lets each lambda capture its own index. The sheet is dismissed
        // before the callback runs.
        showSheet(title,(root,sheet)->{for(int index=0;index<options.length;index++){int selected=index;sheetAction(root,options[index],()->{sheet.dismiss();choice.selected(selected);});}});
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; each row gets a 6dp gap below it.
     */
    private TextView sheetAction(LinearLayout root,String label,Runnable action){TextView row=action(label,action);row.setTextSize(15);row.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(-1,-2);rowParams.bottomMargin=dp(6);root.addView(row,rowParams);return row;}

    /**
     * Builds a collapsible section: a header row with an overlaid arrow, followed by a body that
     * starts hidden. The caller fills the returned body.
     */
    private LinearLayout sheetGroup(LinearLayout root, String title) {
        final LinearLayout body = column();
        body.setPaddingRelative(dp(14), 0, 0, dp(4));
        body.setVisibility(View.GONE);
        TextView indicator = bookCentered("▾", 18, accent, true);
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout header = column();
        TextView toggle = sheetAction(header, title, () -> {
            boolean expand = body.getVisibility() != View.VISIBLE;
            body.setVisibility(expand ? View.VISIBLE : View.GONE);
            indicator.setText(expand ? "▴" : "▾");
            // header holds only the toggle row, so child 0 is that row; its accessibility label is
            // updated to match the new open or closed state.
            header.getChildAt(0).setContentDescription(title + (expand ? "، باز" : "، بسته"));
        });
        toggle.setPaddingRelative(dp(10), dp(8), dp(42), dp(8));
        toggle.setContentDescription(title + "، بسته");
        frame.addView(header, new FrameLayout.LayoutParams(-1, -2));
        // The arrow sits in the frame's top-left 42dp by 48dp cell, over the toggle row's 42dp end
        // padding.
        frame.addView(indicator, new FrameLayout.LayoutParams(dp(42), dp(48), Gravity.LEFT | Gravity.TOP));
        root.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        root.addView(body, new LinearLayout.LayoutParams(-1, -2));
        return body;
    }

    private void showSheet(String title,SheetContent content){
        Dialog sheet=track(new Dialog(this,dark?android.R.style.Theme_Material_Dialog_NoActionBar:android.R.style.Theme_Material_Light_Dialog_NoActionBar));
        LinearLayout root=column(); root.setBackground(BookDesign.panel(this,false,dark,panelVariant())); pad(root,24,22);
        TextView handle=text("━━━━",18,muted); handle.setGravity(Gravity.CENTER); root.addView(handle);
        TextView heading=bold(title,20,ink); pad(heading,8,12); root.addView(heading);
        // Content is added before root is wrapped in the scroll view, so the height cap applies to
        // everything the caller adds.
        content.add(root,sheet);
        // Caps the sheet height so it never covers the whole screen
        ScrollView bottomSheetScroll=new ScrollView(this){@Override protected void onMeasure(int widthSpec,int heightSpec){int maxHeight=getResources().getDisplayMetrics().heightPixels-dp(60); heightSpec=View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(heightSpec)==View.MeasureSpec.UNSPECIFIED?maxHeight:Math.min(maxHeight,View.MeasureSpec.getSize(heightSpec)),View.MeasureSpec.AT_MOST); super.onMeasure(widthSpec,heightSpec);}};
        bottomSheetScroll.addView(root); sheet.setContentView(bottomSheetScroll);
        Window window=sheet.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params=window.getAttributes(); params.dimAmount=.45f; params.gravity=Gravity.BOTTOM; params.windowAnimations=0; window.setAttributes(params);
        // The sheet fills the screen width up to a 620dp cap.
        int width=Math.min(getResources().getDisplayMetrics().widthPixels,dp(620));
        // The window size is set after show(), once the dialog's window is in place.
        sheet.show(); window.setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
        // Only when motion is enabled, the content starts 20dp lower and slides up over 140ms.
        if(UiMotion.enabled(this)){bottomSheetScroll.setTranslationY(dp(20));bottomSheetScroll.animate().translationY(0).setDuration(140).setInterpolator(new DecelerateInterpolator()).start();}
    }

    /**
     * The page extra is sent whenever target is positive or a note is requested, so a note request
     * with target 0 still sends page 0.
     */
    private void openStudy(int target,boolean note){Intent i=new Intent(this,StudyBookActivity.class).putExtra("note",note).putExtra("complete",true);if(target>0||note)i.putExtra("page",target);startActivity(i);}

    /**
     * Looks up note pages by the verse key; an empty result only shows a toast.
     */
    private void studyNotes(QuranData.Verse verse){ArrayList<Integer> pages=studyNotes.forVerse(verse.key());if(pages.isEmpty())toast("متن نکتهٔ این آیه در نمونهٔ ۲۲ صفحه‌ای موجود نیست؛ فهرست چاپی کامل در بخش کتاب آموزشی است.");else studyNotes.show(this,pages);}

    /**
     * Index 0 opens the page jump, 1 opens downloads, and any other index opens about.
     */
    private void menu(){sheet("رمز آیه",new String[]{"رفتن به صفحه","دانلود و مدیریت صوت","منابع و دربارهٔ برنامه"},i->{if(i==0)jump();else if(i==1)downloads();else about();});}

}
