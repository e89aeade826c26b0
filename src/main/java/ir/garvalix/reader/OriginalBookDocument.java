/*
 * Opens a bundled PDF for rendering: assetFile copies the asset into the cache once per app
 * update, and the constructor wraps the copy in a read-only descriptor and a PdfRenderer, both
 * released by close. code reads a book's entry from a catalog that is parsed once and shared.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class OriginalBookDocument implements Closeable {
    final PdfRenderer renderer;
    private final ParcelFileDescriptor descriptor;
    private static JSONObject codes;
    /**
     * Synchronisation stops concurrent first calls from parsing the catalog twice; an unknown book
     * number makes getJSONObject throw.
     */
    static synchronized JSONObject code(Context context, int book) throws Exception {
        if (codes == null) try (InputStream input = context.getAssets().open("study/pdf-catalog.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            codes = new JSONObject(output.toString("UTF-8")).getJSONObject("codes");
        }
        return codes.getJSONObject(Integer.toString(book));
    }

    static File assetFile(Context context, String name) throws IOException {
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) { throw new IOException(e); }
        // Naming the copy after lastUpdateTime gives each app update a fresh file rather than a
        // copy made from older assets.
        File file = new File(context.getCacheDir(), "original-" + version + "-" + name);
        synchronized (OriginalBookDocument.class) {
            if (!file.exists()) {
                // Copying to a .tmp file and then renaming it means the final name appears only
                // once the copy is complete.
                File temporary = new File(file.getPath() + ".tmp");
                try (InputStream input = context.getAssets().open("study/" + name);
                     OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                if (!temporary.renameTo(file)) throw new IOException("Cannot prepare original book PDF");
            }
        }
        return file;
    }

    OriginalBookDocument(Context context, String name) throws IOException {
        descriptor = ParcelFileDescriptor.open(assetFile(context, name), ParcelFileDescriptor.MODE_READ_ONLY);
        // If PdfRenderer fails, the descriptor is closed here, because close will never be called
        // on a half-built object.
        try { renderer = new PdfRenderer(descriptor); }
        catch (IOException | RuntimeException e) { descriptor.close(); throw e; }
    }

    @Override public void close() throws IOException {
        renderer.close();
        descriptor.close();
    }
}
