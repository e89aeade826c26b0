/*
 * Runs verse-by-verse audio playback and offline audio downloads for the reader screen. startVerse
 * sets the current verse and mode, then playPhase plays one track and preloads the next one.
 * completedAudio then moves on to the second track, a repeat, a loop back to the range start, or
 * the next verse. downloadForPlayback fetches missing files starting at the chosen verse and
 * begins playback once that verse's tracks have arrived. The downloads menu runs bulk downloads
 * through downloadAudio. The foreground and destroyed flags gate every callback, so nothing plays
 * or shows once the screen is hidden or gone.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    private QuranData data;
    private AudioController audio;
    private MushafVerses mushafVerses;
    private ProgressBar playbackDownloadBar;
    private int playbackDownloadDone, playbackDownloadTotal;
    /**
     * Incremented by every startVerse; downloadForPlayback captures it so a progress callback from
     * an older download cannot start playback after another verse was chosen.
     */
    private int playbackRequest;
    private boolean visualReview;
    private MemoryPractice practice;
    private int revealPage = 0;
    private int revealedId = 0;
    private boolean verseMode = false;
    private boolean audioExpanded = false;
    private int page = 1;
    private int currentId = 1;
    private int reciter = 0;
    private int tab = 6;
    private int repeat = 1;
    /**
     * Counts completed plays of the current verse against repeat, and is reset to 0 by each
     * startVerse.
     */
    private int round = 0;
    /**
     * Zero means no range loop; otherwise playback wraps from rangeEnd back to rangeStart.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    private PlaybackMode activePlaybackMode = PlaybackMode.QURAN;
    private boolean dark = false;
    private boolean foreground = false;
    private boolean destroyed = false;
    private boolean persianPhase = false;
    private boolean singleVerse = false;

    /**
     * Puts the selected verse's first edition first, even if its file already exists, then walks
     * verses cyclically from the selected position, adding every missing edition. For ids 10–14,
     * selected 12 and editions [A,B], the order is 12/A, 12/B, 13/A, 13/B, 14, 10, 11. The
     * selected verse must be in verses, or the search loop runs past the end.
     */
    private List<AudioController.DownloadItem> playbackDownloadItems(QuranData.Verse selected,List<QuranData.Verse> verses,List<String> editions){ ArrayList<AudioController.DownloadItem> result=new ArrayList<>(); result.add(new AudioController.DownloadItem(selected.id,editions.get(0))); int start=0; while(verses.get(start).id!=selected.id)++start; for(int offset=0;offset<verses.size();offset++){ QuranData.Verse verse=verses.get((start+offset)%verses.size()); for(String edition:editions) if(!audio.file(verse.id,edition).isFile()&&(offset!=0||!edition.equals(editions.get(0)))) result.add(new AudioController.DownloadItem(verse.id,edition)); } return result; }

    /**
     * All of the selected verse's items sit at the front of the list, so once done equals
     * required, every track of that verse is on disk. That is the point where playback starts,
     * unless a newer request or leaving the screen got there first. finished hides the bar only if
     * no new download has reused it meanwhile, and it toasts only when not every item finished.
     */
    private void downloadForPlayback(QuranData.Verse selected,List<QuranData.Verse> verses,List<String> editions,Runnable play){ if(!foreground||destroyed) return; if(audio.downloading){ if(hasAudio(verses,editions)) play.run(); else toast("دانلود دیگری در حال انجام است. پس از پایان آن دوباره تلاش کنید."); return; } stop(); int request=playbackRequest; List<AudioController.DownloadItem> items=playbackDownloadItems(selected,verses,editions); int required=(int)items.stream().filter(item->item.verse==selected.id).count(); playbackDownloadDone=0; playbackDownloadTotal=items.size(); updatePlaybackDownloadBar(); audio.download(items,new AudioController.DownloadListener(){ public void progress(int done,int total){playbackDownloadDone=done; updatePlaybackDownloadBar(); if(done==required&&request==playbackRequest&&foreground&&!destroyed) play.run();} public void finished(String message){ boolean complete=playbackDownloadDone==playbackDownloadTotal; playbackDownloadTotal=0; ProgressBar bar=playbackDownloadBar; if(bar!=null) bar.animate().alpha(0).setDuration(220).withEndAction(()->{ if(bar==playbackDownloadBar&&playbackDownloadTotal==0) bar.setVisibility(ProgressBar.GONE); }).start(); if(!complete&&foreground&&!destroyed) toast(message); } }); }

    /**
     * The max is kept at 1 or more while idle, and the bar stays indeterminate until the first
     * item completes. Cancelling the animation stops a pending fade-out from dimming a bar that
     * has just been shown again.
     */
    private void updatePlaybackDownloadBar(){ ProgressBar bar=playbackDownloadBar; if(bar==null) return; bar.animate().cancel(); bar.setAlpha(1); bar.setVisibility(playbackDownloadTotal==0?ProgressBar.GONE:ProgressBar.VISIBLE); bar.setMax(Math.max(1,playbackDownloadTotal)); bar.setIndeterminate(playbackDownloadDone==0&&playbackDownloadTotal>0); bar.setProgress(playbackDownloadDone); }

    /**
     * A single verse forces either Quran or translation audio; continuous playback uses the
     * current playbackMode().
     */
    private void startVerse(int verseId, boolean startPersian, boolean single){ startVerse(verseId,single?(startPersian?PlaybackMode.TRANSLATION:PlaybackMode.QURAN):playbackMode(),single); }

    private void startVerse(int verseId,PlaybackMode mode,boolean single){
        if(!foreground||verseId<1||verseId>6236) return; ++playbackRequest;
        if(visualReview&&practice!=null&&!practice.allows(data.verse(verseId).surah)){ stop(); toast("این آیه خارج از سورهٔ تمرین است"); return; }
        // startedPlayback is true only when the audio panel was collapsed. On tab 0 in verse mode,
        // the list is then rebuilt to show the expanded panel.
        currentId=verseId; activePlaybackMode=mode; persianPhase=mode.translationFirst; singleVerse=single; round=0; boolean startedPlayback=!audioExpanded; audioExpanded=true;
        // A range loop only makes sense while the verse lies inside it, so choosing a verse
        // outside the range turns the loop off.
        if(rangeStart>0&&(verseId<rangeStart||verseId>rangeEnd)){ rangeStart=rangeEnd=0; toast("تکرار محدوده خاموش شد؛ آیهٔ انتخابی خارج از محدوده است"); }
        QuranData.Verse verse=data.verse(verseId);
        if(startedPlayback&&verseMode&&tab==0) build();
        // On tab 0 in mushaf mode, the page is kept when it already shows this verse. Otherwise
        // the page jumps to the verse's page, and the view is rebuilt only when tab 0 is showing.
        if(verse.page!=page&&(tab!=0||verseMode||!mushafVerses.hasVerse(page,verse.surah,verse.ayah))){ page=verse.page; if(tab==0) build(); }
        save();
        if(tab==0) scrollToCurrent();
        playPhase();
    }

    private void playPhase(){
        // In visual review, playing a verse is also what reveals it on the page and in the
        // practice session.
        if(visualReview){ revealPage=page; revealedId=currentId; if(practice!=null){QuranData.Verse verse=data.verse(currentId); practice.reveal(verse.surah,verse.ayah);} }
        syncMushaf(false);
        String hedayat="fa.hedayatfarfooladvand";
        audio.play(currentId,persianPhase?hedayat:AudioController.EDITIONS[reciter]);
        // Preloads the other edition when the same verse has a second track still to play.
        // Otherwise it preloads the next verse: the same id while rounds remain (repeat 3, round 0
        // gives currentId), rangeStart at the range end, or else currentId+1. Ids past 6236 are
        // skipped.
        if(!visualReview){ if(activePlaybackMode.hasSecondTrack(persianPhase)) audio.preload(currentId,persianPhase?AudioController.EDITIONS[reciter]:hedayat); else if(!singleVerse){ int next=round+1<repeat?currentId:(rangeStart>0&&currentId>=rangeEnd?rangeStart:currentId+1); if(next<=6236) audio.preload(next,activePlaybackMode.translationFirst?hedayat:AudioController.EDITIONS[reciter]); } }
    }

    private void completedAudio(){
        if(!foreground||destroyed) return;
        // Visual review replays the verse practice.hints times when practice.mode is 6, and once
        // otherwise, then stops.
        if(visualReview&&practice!=null){ if(++round<(practice.mode==6?practice.hints:1)){persianPhase=false; playPhase();} else stop(); return; }
        // The second track of the same verse comes before any repeat or advance.
        if(activePlaybackMode.hasSecondTrack(persianPhase)){ persianPhase=!persianPhase; playPhase(); return; }
        if(singleVerse){stop();return;} round++;
        // Each repeat restarts with whichever track the mode plays first.
        if(round<repeat){persianPhase=activePlaybackMode.translationFirst; playPhase(); return;}
        if(rangeStart>0&&currentId>=rangeEnd){ startVerse(rangeStart,activePlaybackMode,false); return; }
        if(currentId==6236){ stop(); toast("پایان تلاوت قرآن"); }
        else startVerse(currentId+1,activePlaybackMode,false);
    }

    /**
     * Moves that would land outside 1..6236 are ignored.
     */
    private void playRelative(int delta){ if(currentId+delta>=1&&currentId+delta<=6236) startVerse(currentId+delta,playbackMode(),false); }

    /**
     * The actions are chosen by menu index. Index 4 cancels the running download, or explains what
     * gets downloaded when none is running. Index 5 refuses while downloading and stops playback
     * before clearing files. In the chapter picker, list position n maps to chapter n+1.
     */
    private void downloads(){ String size=num(audio.count())+" فایل  ·  "+String.format(Locale.US,"%.1f",audio.bytes()/1048576.0)+" MB"; sheet("صوت‌های آفلاین · "+size,new String[]{"دانلود کامل صفحهٔ "+num(page)+" · "+AudioController.NAMES[reciter],"دانلود کامل سورهٔ "+chapterName(data.verse(currentId).surah)+" · "+AudioController.NAMES[reciter],"دانلود ترجمهٔ گویای این صفحه","دانلود ترجمهٔ گویای این سوره",audio.downloading?"توقف دانلود جاری":"دربارهٔ دانلود","حذف صوت‌های دانلودشده","انتخاب سوره برای دانلود کامل","انتخاب صفحه برای دانلود"},i->{ if(i==0) downloadPage(page); if(i==1) downloadChapter(data.verse(currentId).surah); if(i==2) download(data.page(page),"fa.hedayatfarfooladvand"); if(i==3) download(data.chapter(data.verse(currentId).surah),"fa.hedayatfarfooladvand"); if(i==6){ String[] labels=new String[data.chapters.size()]; for(int n=0;n<labels.length;n++){QuranData.Chapter c=data.chapters.get(n); labels[n]=num(c.id)+" · "+c.name+" · "+num(c.count)+" آیه";} sheet("انتخاب سوره · "+AudioController.NAMES[reciter],labels,n->downloadChapter(n+1)); } if(i==7) numberDialog("شمارهٔ صفحه برای دانلود صوت",1,604,page,value->downloadPage(value)); if(i==4){ if(audio.downloading) audio.cancelDownload(); else toast("فقط صوت‌های انتخابی دانلود می‌شوند؛ متن و ترجمه از قبل آفلاین هستند"); } if(i==5){ if(audio.downloading){toast("ابتدا دانلود جاری را متوقف کنید");return;} new AlertDialog.Builder(this).setTitle("حذف صوت‌های دانلودشده؟").setMessage("متن قرآن، ترجمه‌ها، نشانک‌ها و یادداشت‌ها محفوظ می‌مانند.").setPositiveButton("حذف صوت‌ها",(d,w)->{stop(); audio.clear(); toast("صوت‌ها حذف شدند");}).setNegativeButton("انصراف",null).show(); } }); }
    private void downloadChapter(int chapter){download(data.chapter(chapter),AudioController.EDITIONS[reciter],"دانلود کامل سورهٔ "+chapterName(chapter));}
    private void downloadPage(int pageNumber){download(data.page(pageNumber),AudioController.EDITIONS[reciter],"دانلود صوت صفحهٔ "+num(pageNumber));}

    private void download(ArrayList<QuranData.Verse> verses,String edition){download(verses,edition,"دانلود صوت برای شنیدن آفلاین");}
    private void download(ArrayList<QuranData.Verse> verses,String edition,String title){downloadAudio(verses,Collections.singletonList(edition),title);}
    /**
     * The active playback mode decides which editions are fetched, so downloaded files match what
     * playback will ask for.
     */
    private void downloadSelectedAudio(List<QuranData.Verse> verses){PlaybackMode mode=playbackMode();downloadAudio(verses,mode.editions(AudioController.EDITIONS[reciter],"fa.hedayatfarfooladvand"),mode.label);}
    private void downloadAudio(List<QuranData.Verse> verses,List<String> editions,String title){
        // Only one download runs at a time, and a second request is turned away rather than
        // queued.
        if(audio.downloading){toast("یک دانلود در حال انجام است؛ وضعیت آن در منوی دانلود قرار دارد");return;}
        ArrayList<AudioController.DownloadItem> items=new ArrayList<>(verses.size()*editions.size());
        for(QuranData.Verse verse:verses) for(String edition:editions) items.add(new AudioController.DownloadItem(verse.id,edition));
        // Two editions name both the reciter and the translation; a single edition is named as
        // either the translation or the reciter.
        String subtitle=editions.size()==2?AudioController.NAMES[reciter]+" و ترجمهٔ گویای فولادوند":"fa.hedayatfarfooladvand".equals(editions.get(0))?"ترجمهٔ گویای فولادوند":AudioController.NAMES[reciter];
        ProgressDialog progress=track(new ProgressDialog(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert));
        progress.setTitle(title);progress.setMessage(subtitle+" · "+num(verses.size())+" آیه");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);progress.setMax(items.size());progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,"توقف",(d,w)->audio.cancelDownload());progress.show();
        // The dialog's max is the total item count, so done maps onto it directly. Both callbacks
        // leave the dialog alone once the activity is finishing.
        audio.download(items,new AudioController.DownloadListener(){public void progress(int done,int total){if(!isFinishing())progress.setProgress(done);}public void finished(String message){if(!isFinishing()){progress.dismiss();toast(message);}}});
    }
}
