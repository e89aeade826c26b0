/*
 * Checks the rules the app's features build on, against the Robolectric application context.
 * Covered here are verse search and text folding, MemoryPractice's word hiding, spread page
 * pairing, playback track order, audio addresses and download rejection, book lookup and HTML,
 * entry-name checks for stored book text, and study marks and notes found by position. The audio
 * test changes the "quran.audio.base" system property, first to an unreachable port and then to a
 * local HTTP server it starts and stops itself.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, where a fault would hide. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * All tests read assets and preferences through this one application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reduces verses to their keys so that results compare as ordered lists.
     */
    private static List<String> keys(List<QuranData.Verse> verses) {
        ArrayList<String> out = new ArrayList<>();
        for (QuranData.Verse verse : verses) out.add(verse.key());
        return out;
    }

    /**
     * search() reads Persian digits, a chapter name with or without a prefix, and inclusive
     * ranges. A verse past the chapter's end, a missing verse number, a reversed range or an
     * unknown name each give an empty list.
     */
    @Test public void searchAnswersReferencesRangesAndRejectsMalformedOnes() throws Exception {
        QuranData data = QuranData.get(context);
        assertEquals(Arrays.asList("2:255"), keys(data.search("۲:۲۵۵")));
        assertEquals(Arrays.asList("2:255"), keys(data.search("بقره ۲۵۵")));
        assertEquals(Arrays.asList("2:255"), keys(data.search("سوره البقرة 255")));
        // The inclusive range 255-257 gives three keys in ascending order.
        assertEquals(Arrays.asList("2:255", "2:256", "2:257"), keys(data.search("2:255-257")));
        assertTrue(data.search("2:999").isEmpty());
        assertTrue(data.search("2:").isEmpty());
        assertTrue(data.search("2:257-255").isEmpty());
        assertTrue(data.search("نامعلوم 3").isEmpty());
        assertEquals(Arrays.asList("1:1"), keys(data.search("حمد 1")));
    }

    /**
     * With the second argument 1, Arabic text is searched; with 2, the Arabic word finds nothing
     * but the translator's name matches. The third argument decides matching: with 1, word order
     * counts ("قيوم الحي" finds nothing); with 0, order does not count; with 2, any one word is
     * enough, so its result is larger than with 0.
     */
    @Test public void searchScopeAndModeChangeTheResult() throws Exception {
        QuranData data = QuranData.get(context);
        // Marks and letter variants are folded: plain letters find the Uthmani text.
        assertTrue(keys(data.search("الحي القيوم", 1, 1)).contains("2:255"));
        assertTrue(data.search("قيوم الحي", 1, 1).isEmpty());
        assertTrue(keys(data.search("القيوم الحي", 1, 0)).contains("2:255"));
        assertTrue(data.search("القيوم", 2, 0).isEmpty());
        // Every verse's translation text contains that word, so all 6236 verses match.
        assertEquals(6236, data.search("فولادوند", 2, 0).size());
        int all = data.search("القيوم الرحيم", 1, 0).size(), any = data.search("القيوم الرحيم", 1, 2).size();
        assertTrue(any > all);
        // An exact phrase outranks a verse that only has the words.
        assertEquals("2:255", data.search("الحي القيوم", 1, 2).get(0).key());
    }

    /**
     * normalize() maps Arabic kaf and yeh to Persian forms and drops diacritics. chapterKey()
     * strips the article and the "سوره" prefix and folds ta marbuta, and it maps alternative
     * chapter names onto the same key. digits() turns Persian digits into ASCII.
     */
    @Test public void normalizeAndChapterKeyFoldVariants() {
        assertEquals("کتاب", QuranData.normalize("كِتَاب"));
        assertEquals("ی", QuranData.normalize("ي"));
        assertEquals("بقره", QuranData.chapterKey("البقرة"));
        assertEquals("بقره", QuranData.chapterKey("سوره بقره"));
        assertEquals(QuranData.chapterKey("الفاتحة"), QuranData.chapterKey("حمد"));
        assertEquals(QuranData.chapterKey("الإسراء"), QuranData.chapterKey("بنی اسرائیل"));
        assertEquals("255", QuranData.digits("۲۵۵"));
    }

    @Test public void practiceKeepsWordsByMode() {
        MemoryPractice starts = new MemoryPractice(MemoryPractice.STARTS, 0, 2);
        // With constructor values (STARTS, 0, 2), the third argument 2 keeps the word and 3 hides
        // it. When the third equals the fourth (10 and 10), the word is kept.
        assertTrue(starts.keep(2, 5, 2, 10, 3, 1, 15));
        assertFalse(starts.keep(2, 5, 3, 10, 3, 1, 15));
        assertTrue("the last word always shows", starts.keep(2, 5, 10, 10, 3, 1, 15));
        assertTrue("the opening verse always shows", new MemoryPractice(0, 0, 1).keep(1, 1, 1, 4, 1, 1, 15));
        // VERSE_EDGES hides word 5 of 10 but keeps word 8. PAGE_EDGES keeps a word when the fifth
        // argument is 2 or 14 and hides it at 8, with bounds 1 and 15.
        MemoryPractice edges = new MemoryPractice(MemoryPractice.VERSE_EDGES, 0, 2);
        assertTrue(edges.keep(2, 5, 8, 10, 3, 1, 15));
        assertFalse(edges.keep(2, 5, 5, 10, 3, 1, 15));
        MemoryPractice page = new MemoryPractice(MemoryPractice.PAGE_EDGES, 0, 2);
        assertTrue(page.keep(2, 5, 4, 10, 2, 1, 15));
        assertFalse(page.keep(2, 5, 4, 10, 8, 1, 15));
        assertTrue(page.keep(2, 5, 4, 10, 14, 1, 15));
        // ALTERNATE keeps the word at second argument 5 and hides it at 6.
        MemoryPractice alternate = new MemoryPractice(MemoryPractice.ALTERNATE, 0, 2);
        assertTrue(alternate.keep(2, 5, 4, 10, 3, 1, 15));
        assertFalse(alternate.keep(2, 6, 4, 10, 3, 1, 15));
        // A LISTEN practice bound to chapter 2 rejects chapter 3 and has 5 hints. reveal()
        // succeeds only the first time for the same pair, and save() followed by restore() keeps
        // both the revealed pair and the mode.
        MemoryPractice chapter = new MemoryPractice(MemoryPractice.LISTEN, 2, 9);
        assertFalse("another chapter is out of the practice", chapter.keep(3, 5, 4, 10, 3, 1, 15));
        assertEquals(5, chapter.hints);
        assertTrue(chapter.reveal(2, 7));
        assertFalse(chapter.reveal(2, 7));
        assertFalse("numbers mode hides the words", new MemoryPractice(0, 0, 1).keep(2, 5, 1, 10, 3, 1, 15));
        MemoryPractice restored = MemoryPractice.restore(chapter.save());
        assertTrue(restored.revealed(2, 7));
        assertEquals(MemoryPractice.LISTEN, restored.mode);
    }

    /**
     * right() maps a page to the odd page of its spread and clamps 700 to 603. left() gives the
     * following even page. adjacent() moves by one spread, so 4 forward gives 5 and 3 back gives
     * 1, and it returns 0 past page 1 or page 604.
     */
    @Test public void spreadsPairOddAndEvenPages() {
        assertEquals(3, MushafSpread.right(4));
        assertEquals(3, MushafSpread.right(3));
        assertEquals(603, MushafSpread.right(700));
        assertEquals(4, MushafSpread.left(3));
        assertEquals(5, MushafSpread.adjacent(4, 1));
        assertEquals(1, MushafSpread.adjacent(3, -1));
        assertEquals(0, MushafSpread.adjacent(1, -1));
        assertEquals(0, MushafSpread.adjacent(604, 1));
    }

    /**
     * editions() lists recitation and translation in the order the mode plays them.
     * hasSecondTrack() differs by flag: true for false and false for true under
     * QURAN_THEN_TRANSLATION, true for true under TRANSLATION_THEN_QURAN, and false for plain
     * QURAN.
     */
    @Test public void playbackModesOrderTheirTracks() {
        assertEquals(Arrays.asList("r"), PlaybackMode.QURAN.editions("r", "t"));
        assertEquals(Arrays.asList("t"), PlaybackMode.TRANSLATION.editions("r", "t"));
        assertEquals(Arrays.asList("r", "t"), PlaybackMode.QURAN_THEN_TRANSLATION.editions("r", "t"));
        assertEquals(Arrays.asList("t", "r"), PlaybackMode.TRANSLATION_THEN_QURAN.editions("r", "t"));
        assertTrue(PlaybackMode.QURAN_THEN_TRANSLATION.hasSecondTrack(false));
        assertFalse(PlaybackMode.QURAN_THEN_TRANSLATION.hasSecondTrack(true));
        assertTrue(PlaybackMode.TRANSLATION_THEN_QURAN.hasSecondTrack(true));
        assertFalse(PlaybackMode.QURAN.hasSecondTrack(false));
    }

    @Test public void audioAddressFollowsTheSettingAndBadBodiesFail() throws Exception {
        System.setProperty("quran.audio.base", "http://127.0.0.1:1/a/");
        // The address is the configured base, an edition folder number, the edition name, and then
        // the verse number with ".mp3".
        assertEquals("http://127.0.0.1:1/a/48/ar.parhizgar/7.mp3", AudioController.url(7, "ar.parhizgar"));
        assertEquals("http://127.0.0.1:1/a/40/fa.hedayatfarfooladvand/7.mp3", AudioController.url(7, AudioController.PERSIAN));
        // The server binds loopback on a free port. Verse 1 gets 1000 bytes labelled text/html,
        // and every other path gets 100 bytes labelled audio/mpeg; both downloads are expected to
        // fail.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            boolean text = exchange.getRequestURI().getPath().endsWith("/1.mp3");
            byte[] body = text ? new byte[1000] : new byte[100];
            exchange.getResponseHeaders().set("Content-Type", text ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        System.setProperty("quran.audio.base", "http://127.0.0.1:" + bad.getAddress().getPort() + "/a/");
        AudioController audio = new AudioController(context, new AudioController.Listener() {
            @Override public void state(String text, boolean playing) { }
            @Override public void completed() { }
        });
        // Clearing first makes count() start at 0, so the later check shows that a failed download
        // stored nothing.
        audio.clear();
        for (int verse : new int[]{1, 2}) {
            String[] finished = new String[1];
            CountDownLatch done = new CountDownLatch(1);
            audio.download(Arrays.asList(new AudioController.DownloadItem(verse, "ar.alafasy")), new AudioController.DownloadListener() {
                @Override public void progress(int count, int total) { }
                @Override public void finished(String text) { finished[0] = text; done.countDown(); }
            });
            // Idles the main looper between 20 ms waits, for up to 10 s, so a callback posted
            // there can run while the latch is pending.
            long end = System.currentTimeMillis() + 10000;
            while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                Screens.shadowIdle();
                done.await(20, TimeUnit.MILLISECONDS);
            }
            assertTrue(finished[0].startsWith("دانلود کامل نشد"));
            assertEquals(0, audio.count());
        }
        // Stopping the server and closing the controller release the port and the controller's
        // resources before other tests run.
        bad.stop(0);
        audio.close();
    }

    /**
     * matches() accepts a chapter name, a phrase with chapter and verse, a code ("رمز 111") and an
     * empty query, and rejects another chapter's name. forChapter() lists keys in verse order, is
     * empty for chapter 18 and returns 4 entries for 0. The index HTML links verses only inside td
     * cells, and the popular list links codes to verses, omits code 7 and has a row for a code
     * without a verse.
     */
    @Test public void completeBookMatchesChaptersIndexAndPopularCodes() throws Exception {
        CompleteBook book = CompleteBook.get(context);
        assertTrue(book.matches("2:255", "بقره"));
        assertTrue(book.matches("2:255", "سوره بقره آیه ۲۵۵"));
        assertTrue(book.matches("2:255", ""));
        assertFalse(book.matches("2:255", "عمران"));
        assertTrue(book.matches("2:286", "رمز 111"));
        assertEquals(Arrays.asList("2:255", "2:256", "2:286"), book.forChapter(2));
        assertTrue(book.forChapter(18).isEmpty());
        assertEquals(4, book.forChapter(0).size());
        String index = book.interactiveIndexHtml();
        assertTrue(index.startsWith("<table>"));
        assertTrue(index.contains("<td><a href='quran-index://verse/2:255'>255</a></td>"));
        assertTrue(index.contains("<td><a href='quran-index://verse/3:26'>26</a></td>"));
        assertFalse(index.contains("<th><a"));
        String popular = book.popularHtml();
        assertTrue(popular.contains("quran-index://verse/2:255?code=12"));
        assertFalse(popular.contains("code=7"));
        assertTrue(popular.contains("رمز بدون آیه"));
        assertEquals("", book.lessonHtml(99));
    }

    /**
     * read() accepts only names of the form code-NNNN.html, and readPage() only page-NNNN.html.
     * Path segments, unpadded numbers, the wrong extension or kind, and null all throw
     * IOException. A well-formed name with no entry fails with its own message.
     */
    @Test public void bookTextStoreAcceptsOnlyItsEntryNames() throws Exception {
        assertTrue(BookTextStore.read(context, "code-0012.html").contains("آیة‌الکرسی"));
        assertTrue(BookTextStore.readPage(context, "page-0003.html").contains("quran-index://verse/2:255"));
        for (String name : new String[]{"../book.json", "code-12.htm", "page-0003.html", null}) {
            try { BookTextStore.read(context, name); throw new AssertionError(name); }
            catch (IOException expected) { }
        }
        try { BookTextStore.readPage(context, "code-0012.html"); throw new AssertionError(); }
        catch (IOException expected) { }
        try { BookTextStore.read(context, "code-0999.html"); throw new AssertionError(); }
        catch (IOException expected) { assertEquals("Missing source book text", expected.getMessage()); }
    }

    /**
     * redAt() hits at x 0.3 and misses at 0.6 unless the fourth argument widens it by 0.06; page
     * 22 has no marks. StudyNotes returns note ids by page position, book page, vertical fraction
     * or verse key, with -1 for an entry shown at page 42 and at 2:255.
     */
    @Test public void studyMarksAndNotesAreFoundByPlace() throws Exception {
        StudyBook book = new StudyBook(context);
        assertTrue(book.redAt(2, 0.3f, 0.2f, 0, 0));
        assertFalse(book.redAt(2, 0.6f, 0.2f, 0, 0));
        assertTrue(book.redAt(2, 0.6f, 0.2f, 0.06f, 0));
        assertFalse(book.redAt(22, 0.3f, 0.2f, 0, 0));
        assertEquals(Arrays.asList(2), book.pagesFor("1:5"));
        StudyNotes notes = new StudyNotes(context);
        assertEquals(Arrays.asList(1), notes.at(1, 700, 300));
        assertTrue(notes.at(1, 300, 300).isEmpty());
        assertEquals(Arrays.asList(-1), notes.at(42, 800, 1000));
        assertEquals(Arrays.asList(1, 2), notes.forBookPage(2));
        assertEquals(Arrays.asList(1), notes.atBook(2, 0.3f));
        assertEquals(Arrays.asList(2), notes.atBook(2, 0.7f));
        assertTrue(notes.atBook(2, 0.1f).isEmpty());
        assertEquals(Arrays.asList(-1), notes.forVerse("2:255"));
        assertEquals(Arrays.asList(1), notes.forVerse("1:2"));
        assertTrue(notes.forVerse("1:3").isEmpty());
    }
}
