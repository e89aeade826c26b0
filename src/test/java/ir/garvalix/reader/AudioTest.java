/*
 * Drives verse recitation on the reader screen against a RecitationServer started before each test
 * and stopped after it. The app finds the server through the quran.audio.base system property, and
 * every Robolectric media player reports a two-second length. The tests cover downloading and
 * playing a verse with its controls, repeat counts and a repeat range following player completion,
 * and the downloads sheet's failure, resume, count and delete. The static helpers read private
 * fields of the activity and its AudioController through ReaderTest, and other test classes reuse
 * them.
 */
package ir.garvalix.reader;

import static ir.garvalix.reader.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import audio.RecitationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private RecitationServer server;

    @Before public void standIn() throws Exception {
        server = new RecitationServer(0);
        System.setProperty("quran.audio.base", server.base());
        // The host's part: every data source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After public void stopStandIn() { server.stop(); }

    static MainActivity verseMode() {
        MainActivity activity = ReaderTest.reader();
        verses(activity);
        return activity;
    }

    static int currentId(MainActivity activity) { return (int) ReaderTest.field(activity, "currentId"); }

    static AudioController audio(MainActivity activity) { return (AudioController) ReaderTest.field(activity, "audio"); }

    static File audioDir(MainActivity activity) { return new File(activity.getFilesDir(), "audio"); }

    @Test public void offeredVerseDownloadThenPlaysAndTheControlsAct() {
        MainActivity activity = verseMode();
        findClass(root(activity), MadaniVerseView.class).performClick(); shadowIdle();
        tap(top(activity), "دانلود این آیه و پخش");
        waitFor(() -> audio(activity).isPlaying());
        // The downloaded file for verse 1 must hold at least 256 bytes, so an empty or cut-off
        // download fails the check.
        assertTrue(new File(audioDir(activity), "ar.alafasy_1.mp3").length() >= 256);
        assertEquals("Ⅱ", ((TextView) find(root(activity), "مکث")).getText().toString());
        // Next and previous each start the neighbouring verse and playback resumes after each
        // step, so the current id goes from 1 to 2 and back to 1.
        tap(root(activity), "آیهٔ بعد");
        waitFor(() -> audio(activity).isPlaying());
        assertEquals(2, currentId(activity));
        tap(root(activity), "آیهٔ قبل");
        waitFor(() -> audio(activity).isPlaying());
        assertEquals(1, currentId(activity));
        // Picking 1.5× in the speed sheet changes the speed button's own label to match.
        tap(root(activity), "سرعت 1×");
        tap(top(activity), "۱٫۵×");
        assertTrue(shows(root(activity), "سرعت 1.5×"));
        tap(root(activity), "مکث");
        assertFalse(audio(activity).isPlaying());
        tap(root(activity), "پخش");
        assertTrue(audio(activity).isPlaying());
    }

    @Test public void repeatRangeAndNextVerseFollowCompletion() {
        MainActivity activity = verseMode();
        // Both the stored preference and the running activity's field are set to 2. With repeat 2,
        // the first completion replays verse 1 and only the second moves on to verse 2.
        activity.getPreferences(0).edit().putInt("repeat", 2).commit();
        ReaderTest.setField(activity, "repeat", 2);
        findClass(root(activity), MadaniVerseView.class).performClick(); shadowIdle();
        tap(top(activity), "دانلود این صفحه و پخش");
        waitFor(() -> audio(activity).isPlaying());
        complete(activity);
        assertEquals("a second round replays the verse", 1, currentId(activity));
        complete(activity);
        assertEquals(2, currentId(activity));
        // With the range set to 1..2 and repeat back at 1, completing verse 2 wraps to verse 1
        // instead of going on to verse 3.
        ReaderTest.setField(activity, "rangeStart", 1);
        ReaderTest.setField(activity, "rangeEnd", 2);
        ReaderTest.setField(activity, "repeat", 1);
        complete(activity);
        assertEquals("the range wraps back to its start", 1, currentId(activity));
    }

    /** Plays the current player to its end and lets the next one prepare and start. */
    static void complete(MainActivity activity) {
        // Waiting here first makes sure the player field holds the started player before its
        // completion listener is fired.
        waitFor(() -> audio(activity).isPlaying());
        MediaPlayer player = (MediaPlayer) ReaderTest.field(audio(activity), "player");
        org.robolectric.Shadows.shadowOf(player).invokeCompletionListener();
        waitFor(() -> audio(activity).isPlaying());
    }

    @Test public void downloadsSheetFillsCountsDeletesAndResumesAfterAFailure() {
        MainActivity activity = ReaderTest.reader();
        // With the server stopped before the first download, every fetch fails, and the failure
        // toast promises to resume from the remaining files.
        server.stop();
        openDownloads(activity);
        tap(top(activity), "دانلود کامل صفحهٔ ۱");
        waitFor(() -> "دانلود کامل نشد؛ با تلاش مجدد از فایل‌های باقی‌مانده ادامه می‌یابد".equals(ShadowToast.getTextOfLatestToast()));
        // The constructor's checked exception is rethrown as AssertionError because this test
        // method declares no throws. The property is set again since the new server's base may
        // differ from the old one.
        try { server = new RecitationServer(0); } catch (Exception e) { throw new AssertionError(e); }
        System.setProperty("quran.audio.base", server.base());
        openDownloads(activity);
        tap(top(activity), "دانلود کامل صفحهٔ ۱");
        waitFor(() -> "دانلود کامل شد؛ صوت‌ها بدون اینترنت قابل پخش هستند".equals(ShadowToast.getTextOfLatestToast()));
        // A full download of page 1 yields seven files. The sheet shows the same count, and
        // confirming the delete brings count() to zero.
        assertEquals(7, audio(activity).count());
        openDownloads(activity);
        assertTrue(shows(top(activity), "۷ فایل"));
        tap(top(activity), "حذف صوت‌های دانلودشده");
        tapExact(top(activity), "حذف صوت‌ها");
        assertEquals(0, audio(activity).count());
    }

    static void openDownloads(MainActivity activity) {
        tap(root(activity), "گزینه‌های مصحف");
        tap(top(activity), "منوی برنامه");
        tap(top(activity), "دانلود و مدیریت صوت");
    }
}
