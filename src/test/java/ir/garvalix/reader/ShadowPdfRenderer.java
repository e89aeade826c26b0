package ir.garvalix.reader;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for tests that reach a PDF: Robolectric has no PDF engine, so this counts the
 * document's pages and renders none.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private int pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        Matcher page = Pattern.compile("/Type /Page\\b(?!s)").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        while (page.find()) pages++;
    }

    @Implementation
    protected int getPageCount() { return pages; }

    @Implementation
    protected void close() { }
}
