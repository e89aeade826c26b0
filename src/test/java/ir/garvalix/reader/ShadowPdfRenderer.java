/*
 * Replaces PdfRenderer under Robolectric. The constructor reads the whole file and counts page
 * objects, getPageCount() reports that count, and openPage() builds a real Page through reflection
 * whose own shadow reports a fixed size and draws nothing.
 */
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
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for tests that reach a PDF: Robolectric has no PDF engine, so this counts the
 * document's pages and hands out blank pages of A5 size.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The shadowed renderer, passed to each Page's constructor as its owner.
     */
    @RealObject private PdfRenderer real;
    /**
     * Set only in the constructor and starts at 0, so a file with no match reports zero pages.
     */
    private int pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary streams in the PDF cannot break
        // the text match.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        // The lookahead rejects "/Type /Pages", so the page-tree node is not counted; the pattern
        // counts "/Type /Page" followed by a non-word character.
        Matcher page = Pattern.compile("/Type /Page\\b(?!s)").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        while (page.find()) pages++;
    }

    @Implementation
    protected int getPageCount() { return pages; }

    @Implementation
    protected void close() { }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The index is not checked against the page count; any index yields a Page.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation protected void __constructor__(PdfRenderer document, int index) { }
        /**
         * Every page reports the same size, whatever its index.
         */
        @Implementation protected int getWidth() { return 420; }
        @Implementation protected int getHeight() { return 595; }
        /**
         * Leaves the destination bitmap as given, so rendered pages stay blank.
         */
        @Implementation protected void render(android.graphics.Bitmap destination, android.graphics.Rect clip,
                android.graphics.Matrix transform, int mode) { }
        @Implementation protected void close() { }
        @Implementation protected void finalize() { }
    }
}
