/*
 * Plays verse recitations with MediaPlayer, prefetches the next verse in a second player, and
 * downloads recitation files for offline use. play() reuses the prefetched player when verse and
 * edition match; otherwise it reads the cached file in the audio directory or streams from the
 * address built by url(). begin() takes audio focus, starts playback and calls warmNext() to
 * prepare the verse set by preload(). A token counter, raised on every release, lets callbacks and
 * timeouts of a superseded request ignore themselves. Bulk downloads run one at a time on a
 * background thread, and their progress and results are posted back to the main looper.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AudioController {
    /**
     * state() gets a status text and whether audio is now playing; completed() fires when the
     * current verse ends on its own, after its player has been released.
     */
    interface Listener {
        void state(String text, boolean playing);

        void completed();
    }

    /**
     * progress() gets the count of items handled so far, including files already on disk, and the
     * list size; finished() gets the closing status text.
     */
    interface DownloadListener {
        void progress(int done, int total);

        void finished(String text);
    }

    /**
     * One file to fetch: a verse id and a reciter edition, which together fix both the URL and the
     * cache file.
     */
    static final class DownloadItem {
        final int verse;
        final String edition;

        DownloadItem(int verse, String edition) {
            this.verse = verse;
            this.edition = edition;
        }
    }

    /**
     * EDITIONS and NAMES are parallel, and index i also selects the bitrate in BITRATES.
     */
    static final String[] EDITIONS = {
            "ar.alafasy", "ar.abdurrahmaansudais", "ar.abdulbasitmurattal", "ar.husary",
            "ar.minshawi", "ar.parhizgar", "ar.mahermuaiqly", "ar.hudhaify",
            "ar.abdullahbasfar", "ar.shaatree"
    };
    /**
     * The Persian edition is not in EDITIONS, and url() always gives it bitrate 40.
     */
    static final String PERSIAN = "fa.hedayatfarfooladvand";
    static final String[] NAMES = {
            "مشاری العفاسی", "عبدالرحمن السدیس", "عبدالباسط عبدالصمد",
            "محمود خلیل الحصری", "محمد صدیق المنشاوی", "شهریار پرهیزگار",
            "ماهر المعیقلی", "علی حذیفی", "عبدالله بصفر", "ابوبکر شاطری"
    };
    /**
     * Indexed like EDITIONS; for example ar.husary at index 3 maps to 128.
     */
    private static final int[] BITRATES = {128, 192, 192, 128, 128, 48, 128, 128, 192, 128};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager manager;
    private final Listener listener;
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final File directory;
    private MediaPlayer player;
    private MediaPlayer queued;
    private int queuedVerse;
    private String queuedEdition;
    private boolean queuedReady;
    /**
     * The verse and edition warmNext() should prefetch; a verse below 1 or a null edition means
     * nothing is wanted.
     */
    private int wantedNextVerse;
    private String wantedNextEdition;
    /**
     * Raised by every releaseCurrent(); each play() captures the current value, and its callbacks
     * act only while that value still matches.
     */
    private int token = 0;
    private boolean ready = false;
    /**
     * These flags are set on the main thread and read on the download thread, hence volatile.
     */
    private volatile boolean closed = false;
    private volatile boolean cancelled = false;
    volatile boolean downloading = false;
    private float speed = 1f;
    /**
     * Any negative focus change, meaning a loss of some kind, pauses playback; regaining focus
     * does not resume it.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = focusChange -> {
        if (focusChange < 0) pause();
    };

    AudioController(Context context, Listener listener) {
        this.listener = listener;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        directory = new File(context.getFilesDir(), "audio");
        directory.mkdirs();
    }

    /**
     * The bitrate comes from the edition's index, so an edition that is neither PERSIAN nor in
     * EDITIONS throws. Example: url(1, "ar.husary") gives the base followed by
     * "128/ar.husary/1.mp3".
     */
    static String url(int verse, String edition) {
        int bitrate = 40;
        if (!PERSIAN.equals(edition)) {
            int index = Arrays.asList(EDITIONS).indexOf(edition);
            if (index < 0) throw new IllegalArgumentException("Unknown reciter");
            bitrate = BITRATES[index];
        }
        // The server's base address is a setting, so runs and tests can point it at a local server.
        return System.getProperty("quran.audio.base", "https://cdn.islamic.network/quran/audio/")
                + bitrate + "/" + edition + "/" + verse + ".mp3";
    }

    /**
     * Example: verse 7 of ar.husary is stored as audio/ar.husary_7.mp3; play(), warmNext() and
     * download() all look here.
     */
    File file(int verse, String edition) {
        // A separate file per reciter keeps recitations of the same verse
        // number from overwriting one another.
        return new File(directory, edition + "_" + verse + ".mp3");
    }

    /**
     * ready is set only in begin(), so between play() and begin() a player exists but hasPlayer()
     * is false and isPreparing() is true.
     */
    boolean isPlaying() {
        return player != null && ready && player.isPlaying();
    }

    boolean hasPlayer() {
        return player != null && ready;
    }

    boolean isPreparing() {
        return player != null && !ready;
    }

    /**
     * NaN or infinity becomes 1, and the value is then clamped to 0.75–2; for example 3 becomes 2
     * and 0.5 becomes 0.75.
     */
    void speed(float value) {
        float finite = Float.isNaN(value) || Float.isInfinite(value) ? 1f : value;
        speed = Math.max(.75f, Math.min(2f, finite));
        if (ready && player != null) {
            boolean playing = player.isPlaying();
            try {
                player.setPlaybackParams(new PlaybackParams().setPitch(1f).setSpeed(speed));
                // Applying a nonzero speed can start a paused player, so it is paused again if it
                // was not playing; failures are ignored, and the stored speed still applies at the
                // next begin().
                if (!playing) player.pause();
            } catch (Exception ignored) {}
        }
    }

    void play(int verse, String edition) {
        // Only a prefetched player for exactly this verse and edition is reused; any other queued
        // player is released by stop().
        MediaPlayer reusable = queued != null && queuedVerse == verse && edition.equals(queuedEdition) ? queued : null;
        boolean reusableReady = reusable != null && queuedReady;
        if (reusable != null) {
            // Detach the prefetched player so stop() does not release it.
            queued = null;
            queuedReady = false;
        }
        // stop() raises token, so request is fresh and callbacks from every earlier player are
        // ignored.
        stop();
        int request = token;
        try {
            player = reusable != null ? reusable : new MediaPlayer();
            listener.state("در حال آماده‌سازی صوت…", false);
            MediaPlayer target = player;
            // A reused player already has its attributes and data source, so only a new player is
            // configured, and a cached file takes precedence over streaming.
            if (reusable == null) {
                target.setAudioAttributes(attributes());
                File local = file(verse, edition);
                target.setDataSource(local.isFile() ? local.getAbsolutePath() : url(verse, edition));
            }
            target.setOnPreparedListener(mp -> begin(mp, request));
            target.setOnCompletionListener(mp -> {
                if (request == token && !closed) {
                    releaseCurrent();
                    listener.completed();
                }
            });
            target.setOnErrorListener((mp, what, extra) -> {
                if (request == token && !closed) fail();
                return true;
            });
            // A prepared prefetch starts at once; an unprepared one is still preparing from
            // warmNext() and will call the prepared listener just set above, so prepareAsync is
            // not called a second time.
            if (reusableReady) begin(target, request);
            else if (reusable == null) target.prepareAsync();
            // Fails after 25 seconds if this request has not reached begin(), unless a later play
            // or stop has changed the token.
            handler.postDelayed(() -> {
                if (request == token && !ready && !closed) fail();
            }, 25000);
        } catch (Exception error) {
            // Any setup error, including an unknown edition rejected by url(), ends here.
            fail();
        }
    }

    private AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private void begin(MediaPlayer target, int request) {
        // Drops stale calls: a closed controller, an older token, or a player that is no longer
        // current.
        if (closed || request != token || player != target) return;
        if (manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // If focus is refused the verse is not played and fail() reports it.
            fail();
            return;
        }
        ready = true;
        try {
            target.setPlaybackParams(new PlaybackParams().setPitch(1f).setSpeed(speed));
            target.start();
            listener.state("در حال پخش", true);
            // Prefetching starts only once ready is true, here or from preload().
            warmNext();
        } catch (Exception error) {
            fail();
        }
    }

    /**
     * play() clears the wanted verse through stop(), so preload() must be called after play(); if
     * nothing is ready yet, begin() picks the value up later.
     */
    void preload(int verse, String edition) {
        wantedNextVerse = verse;
        wantedNextEdition = edition;
        if (ready) warmNext();
    }

    private void warmNext() {
        if (closed || wantedNextVerse < 1 || wantedNextEdition == null) return;
        // Returns when the wanted verse is already queued, so repeated calls from download
        // progress do not restart its preparation.
        if (queued != null && queuedVerse == wantedNextVerse && wantedNextEdition.equals(queuedEdition)) return;
        // While a bulk download runs, only prefetch files already on disk.
        if (downloading && !file(wantedNextVerse, wantedNextEdition).isFile()) return;
        // Releases any other prefetched player first, so at most one is held.
        clearQueued();
        try {
            queued = new MediaPlayer();
            MediaPlayer target = queued;
            queuedVerse = wantedNextVerse;
            queuedEdition = wantedNextEdition;
            target.setAudioAttributes(attributes());
            File local = file(queuedVerse, queuedEdition);
            target.setDataSource(local.isFile() ? local.getAbsolutePath() : url(queuedVerse, queuedEdition));
            // The queued == mp checks make callbacks from a player that was already replaced or
            // released do nothing.
            target.setOnPreparedListener(mp -> {
                if (queued == mp) queuedReady = true;
            });
            target.setOnErrorListener((mp, what, extra) -> {
                if (queued == mp) clearQueued();
                return true;
            });
            target.prepareAsync();
            // A prefetch that is still unprepared after 25 seconds is dropped.
            handler.postDelayed(() -> {
                if (queued == target && !queuedReady) clearQueued();
            }, 25000);
        } catch (Exception ignored) {
            clearQueued();
        }
    }

    /**
     * Resets the queued fields to their empty values whether or not a player existed.
     */
    private void clearQueued() {
        if (queued != null) {
            queued.release();
            queued = null;
        }
        queuedReady = false;
        queuedVerse = 0;
        queuedEdition = null;
    }

    private void fail() {
        // stop() also drops the queued player and the preload target.
        stop();
        listener.state("صوت در دسترس نیست؛ اینترنت را بررسی و دوباره تلاش کنید", false);
    }

    void pause() {
        // Only acts while actually playing; focus is abandoned here and requested again by
        // resume().
        if (isPlaying()) {
            player.pause();
            manager.abandonAudioFocus(focus);
            listener.state("پخش مکث شده است", false);
        }
    }

    void resume() {
        // If focus is refused nothing happens and no state is reported.
        if (ready && player != null && manager.requestAudioFocus(focus,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            listener.state("در حال پخش", true);
        }
    }

    private void releaseCurrent() {
        // Raising token first invalidates the completion, error and timeout callbacks of the
        // released player.
        token++;
        ready = false;
        if (player != null) {
            player.release();
            player = null;
        }
        manager.abandonAudioFocus(focus);
    }

    void stop() {
        releaseCurrent();
        clearQueued();
        // Forget the prefetch target too, so a later warmNext() does not
        // load a stale verse.
        wantedNextVerse = 0;
        wantedNextEdition = null;
    }

    int position() {
        // Until begin() sets ready, this gives 0, as duration() does, and seek() does nothing.
        return ready && player != null ? player.getCurrentPosition() : 0;
    }

    int duration() {
        return ready && player != null ? player.getDuration() : 0;
    }

    void seek(int ms) {
        if (ready && player != null) player.seekTo(ms);
    }

    long bytes() {
        long total = 0;
        File[] children = directory.listFiles();
        // Only .mp3 names count, so .part files are left out; a directory that cannot be listed
        // gives 0.
        if (children != null) for (File child : children) if (child.getName().endsWith(".mp3")) total += child.length();
        return total;
    }

    int count() {
        int n = 0;
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) if (child.getName().endsWith(".mp3")) n++;
        return n;
    }

    void cancelDownload() {
        // Only sets a flag; the worker checks it before each item and after each buffer read.
        cancelled = true;
    }

    void clear() {
        // Ignored while a download runs; otherwise playback stops and every file in the directory
        // is deleted, .part files included.
        if (downloading) return;
        stop();
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
    }

    void download(List<QuranData.Verse> verses, String edition, DownloadListener callback) {
        List<DownloadItem> items = new ArrayList<>(verses.size());
        // Every verse gets the same edition, keyed by its QuranData.Verse id.
        for (QuranData.Verse verse : verses) items.add(new DownloadItem(verse.id, edition));
        download(items, callback);
    }

    void download(List<DownloadItem> items, DownloadListener callback) {
        // A second call while downloading returns without running or calling back; downloading is
        // reset only on the main thread once the worker ends.
        if (downloading) return;
        downloading = true;
        cancelled = false;
        downloads.execute(() -> {
            String result = "دانلود کامل شد؛ صوت‌ها بدون اینترنت قابل پخش هستند";
            try {
                int done = 0;
                for (DownloadItem item : items) {
                    if (cancelled || closed) {
                        result = "دانلود متوقف شد؛ فایل‌های کامل‌شده محفوظ هستند";
                        break;
                    }
                    File local = file(item.verse, item.edition);
                    // Files already on disk are skipped but still counted as done, so a retry
                    // resumes where the last run stopped.
                    if (!local.isFile()) {
                        File part = new File(local.getPath() + ".part");
                        HttpURLConnection bulkConnection = (HttpURLConnection) new URL(url(item.verse, item.edition))
                                .openConnection();
                        bulkConnection.setConnectTimeout(15000);
                        bulkConnection.setReadTimeout(20000);
                        try {
                            // A non-200 response or a text or JSON body throws, which ends the
                            // whole run in the catch below.
                            if (bulkConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                throw new IOException("HTTP " + bulkConnection.getResponseCode());
                            }
                            String type = bulkConnection.getContentType();
                            if (type != null && (type.contains("text/") || type.contains("json")))
                                throw new IOException("Not audio");
                            try (InputStream in = bulkConnection.getInputStream();
                                 FileOutputStream out = new FileOutputStream(part)) {
                                byte[] buffer = new byte[16384];
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    if (cancelled || closed) throw new InterruptedIOException();
                                    out.write(buffer, 0, read);
                                }
                            }
                            // Parts under 256 bytes are rejected, and the .mp3 name appears only
                            // after a full copy has been renamed into place.
                            if (part.length() < 256 || !part.renameTo(local)) throw new IOException("Incomplete audio");
                        } finally {
                            bulkConnection.disconnect();
                            // Runs after both success and failure; after a successful rename the
                            // part is gone, otherwise the partial file is deleted.
                            if (part.exists()) part.delete();
                        }
                    }
                    // done is copied into a final local so the posted task sees this item's count.
                    int finished = ++done;
                    handler.post(() -> {
                        if (!closed && !cancelled) {
                            callback.progress(finished, items.size());
                            // More files may be on disk now; retry the prefetch.
                            if (ready) warmNext();
                        }
                    });
                }
            } catch (Exception error) {
                // A cancel or close during a read surfaces as InterruptedIOException and is
                // reported as stopped; other errors are reported as incomplete.
                result = cancelled
                        ? "دانلود متوقف شد؛ فایل‌های کامل‌شده محفوظ هستند"
                        : "دانلود کامل نشد؛ با تلاش مجدد از فایل‌های باقی‌مانده ادامه می‌یابد";
            }
            String message = result;
            handler.post(() -> {
                // downloading is cleared even after close, but the callback and prefetch are
                // skipped then.
                downloading = false;
                if (!closed) {
                    callback.finished(message);
                    if (ready) warmNext();
                }
            });
        });
    }

    void close() {
        // Flags are set before stop() so the worker and pending callbacks see closed; shutdownNow
        // interrupts the worker, and clearing the handler drops queued progress, finish and
        // timeout posts.
        closed = true;
        cancelled = true;
        stop();
        downloads.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }
}
