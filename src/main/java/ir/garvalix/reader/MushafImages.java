/*
 * Supplies mushaf page images, either from PNGs packaged in the app's assets or, when those are
 * absent, from a zip archive downloaded once into app storage. download() fetches the archive in 2
 * MiB HTTP range requests appended to a .part file, so an interrupted run resumes from that file's
 * length. It then checks the file's SHA-256 and renames it into place. ready() treats an archive
 * of the expected size as complete, which holds because download() renames a file only after it
 * passes the hash check. spread() decodes two consecutive pages from whichever source is in use.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipFile;

final class MushafImages {
    interface Progress { void update(int percent); }

    private static final String URL = "https://files.quran.app/hafs/madani/zips/images_1260.zip";
    private static final String SHA256 = "d120aefe217af9f7d2751e6ab06b7a29c2348ceda786dfc0b485f810922365bf";
    private static final int SIZE = 81_122_332;
    private final Context context;
    private final File archive;
    private final boolean bundled;

    MushafImages(Context context) {
        this.context = context.getApplicationContext();
        // The expected hash is part of the file name, so an archive expected to have different
        // contents never matches a stale file.
        archive = new File(context.getFilesDir(), "mushaf-" + SHA256 + ".zip");
        boolean pagesPresent;
        try {
            // Whether the first page exists in the assets decides, for the object's lifetime,
            // whether assets or the archive are used.
            InputStream page = context.getAssets().open("mushaf/page001.png");
            pagesPresent = true;
            if (page != null) page.close();
        } catch (IOException e) {
            pagesPresent = false;
        }
        bundled = pagesPresent;
    }

    boolean ready() {
        return bundled || archive.length() == SIZE;
    }

    Bitmap[] spread(int rightPage) throws IOException {
        Bitmap[] pages = new Bitmap[2];
        // try-with-resources allows a null resource and simply skips closing it, so the bundled
        // path needs no zip.
        try (ZipFile zip = bundled ? null : new ZipFile(archive)) {
            for (int i = 0; i < 2; i++) {
                // Page numbers are zero-padded to three digits, so right page 7 yields page007.png
                // and page008.png.
                String name = String.format(Locale.US, "page%03d.png", rightPage + i);
                try (InputStream input = zip == null ? context.getAssets().open("mushaf/" + name)
                        : zip.getInputStream(zip.getEntry("width_1260/" + name))) {
                    pages[i] = BitmapFactory.decodeStream(input);
                    if (pages[i] == null) throw new IOException("Invalid Mushaf image: " + name);
                }
            }
        } catch (IOException | RuntimeException e) {
            // On any failure, bitmaps already decoded are recycled before the exception is
            // rethrown. On success the caller owns both.
            for (Bitmap page : pages) if (page != null) page.recycle();
            throw e;
        }
        return pages;
    }

    void download(Progress progress) throws Exception {
        // The lock is class-wide, so two instances cannot append to the same .part file at once,
        // and ready() is checked again inside it.
        synchronized (MushafImages.class) {
        if (ready()) return;
        File temporary = new File(archive.getPath() + ".part");
        // A part file longer than the archive cannot be resumed, so it is discarded.
        if (temporary.length() > SIZE && !temporary.delete()) throw new IOException("Cannot reset download");
        progress.update((int) (temporary.length() * 100L / SIZE));
        int attempts = 0;
        while (temporary.length() < SIZE) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Download cancelled");
            try {
                downloadChunk(temporary, progress);
                // The counter resets after each good chunk, so only three failures in a row end
                // the download. The partial file is kept for a later call.
                attempts = 0;
            } catch (IOException e) {
                if (Thread.currentThread().isInterrupted() || ++attempts >= 3) throw e;
            }
        }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(temporary)) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) actual.append(String.format(Locale.US, "%02x", value & 255));
            // A wrong hash removes the part file, so the next download starts from zero.
            if (!SHA256.contentEquals(actual)) { temporary.delete(); throw new IOException("Mushaf archive verification failed"); }
            if (!temporary.renameTo(archive)) throw new IOException("Cannot save Mushaf archive");
        }
    }

    private void downloadChunk(File temporary, Progress progress) throws IOException {
        long offset = temporary.length();
        // The range end is inclusive. Offset 0 requests bytes 0 to 2,097,151, and the last chunk
        // is clipped to SIZE - 1.
        long end = Math.min(offset + 2L * 1024 * 1024 - 1, SIZE - 1);
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Asking for identity encoding keeps the body's byte count equal to the requested
            // range.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Range", "bytes=" + offset + "-" + end);
            String expected = "bytes " + offset + "-" + end + "/" + SIZE;
            // Both a 206 status and an exact Content-Range are required; otherwise a full 200
            // response or a different range would be appended at the wrong offset.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                    || !expected.equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("Unexpected Mushaf download range");
            }
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary, true)) {
                byte[] buffer = new byte[65_536];
                int count;
                int percent = (int) (offset * 100L / SIZE);
                while (offset <= end) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Download cancelled");
                    // Reads never go past the range end, even if the stream offers more bytes.
                    count = input.read(buffer, 0, (int) Math.min(buffer.length, end - offset + 1));
                    if (count < 0) throw new IOException("Incomplete Mushaf download range");
                    // Bytes are written as they arrive. If this chunk fails midway the file still
                    // keeps what arrived, and the next attempt starts from its new length.
                    output.write(buffer, 0, count);
                    offset += count;
                    int next = (int) (offset * 100L / SIZE);
                    // Progress is reported only when the whole-number percentage changes.
                    if (next != percent) { percent = next; progress.update(percent); }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
