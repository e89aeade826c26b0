/*
 * Renders book pages, lesson HTML and plain text in a right-to-left WebView that loads nothing
 * from the network and serves only bundled fonts. The show methods build a complete HTML document
 * with generated CSS and load it under the HTTPS asset origin, so relative font URLs come back
 * through shouldInterceptRequest. A load clears contentReady and onPageFinished sets it again.
 * That flag gates applyPosition, which applies a position given earlier to restorePosition, and
 * findTutorialBounds, which measures an element for a tutorial. A one-finger horizontal swipe at
 * default zoom turns the page through the supplied callback.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// WebView for book and lesson HTML, served with bundled fonts only and with swipe page turns.
final class BookTextView extends WebView {
    // Keeps a wrapped source word on one line and surrounds it with right-to-left marks.
    private static final String SOURCE_WORD_ANCHOR_CSS = ".source-word-anchor{white-space:nowrap}.source-word-anchor::before,.source-word-anchor::after{content:'\\200f'}";
    // Left-to-right isolated source words inside the right-to-left page.
    private static final Pattern SOURCE_WORD = Pattern.compile(
            "<bdi class=\"source-word\" dir=\"ltr\">.*?</bdi>", Pattern.DOTALL);

    /**
     * Chooses the colours of every generated page and of the view's own background.
     */
    private final boolean dark;
    /**
     * contentReady is false from the start of a showLessons or showText load until onPageFinished.
     * multiple records whether the current gesture ever had two or more pointers, which rules out
     * a page turn.
     */
    private boolean contentReady, multiple;
    /**
     * Position handed to restorePosition that has not been scrolled to yet; applyPosition clears
     * it once the scroll succeeds.
     */
    private Bundle pendingPosition;
    /**
     * Touch point at ACTION_DOWN, used to measure the swipe distance on ACTION_UP.
     */
    private float downX, downY;

    /**
     * $0 reinserts the whole match, and the lazy .*? with DOTALL ends each match at the first
     * closing bdi, even across line breaks, so two adjacent source words get two separate spans.
     */
    static String anchorSourceWords(String page) {
        // Wraps each source word so SOURCE_WORD_ANCHOR_CSS can add its marks around it.
        return SOURCE_WORD.matcher(page)
                .replaceAll("<span class=\"source-word-anchor\">$0</span>");
    }

    // Bundled Persian book fonts; digits come from book-persian.ttf.
    private static String persianFontCss() {
        // Under the base URL .../assets/study/, '../Sahel.ttf' resolves to /assets/Sahel.ttf and
        // 'book-persian.ttf' to /assets/study/book-persian.ttf, both mapped in
        // shouldInterceptRequest. Because all four faces share one family, the unicode-range faces
        // take over only for ASCII digits and U+06F0-06F9.
        return "@font-face{font-family:book;src:url('../Sahel.ttf')}"
                + "@font-face{font-family:book;src:url('../Sahel-Bold.ttf');font-weight:bold}"
                + "@font-face{font-family:book;src:url('book-persian.ttf');unicode-range:U+0030-0039,U+06F0-06F9}"
                + "@font-face{font-family:book;src:url('book-persian.ttf');font-weight:bold;unicode-range:U+0030-0039,U+06F0-06F9}";
    }

    /**
     * The three font URLs resolve under /assets/study/ and are served by shouldInterceptRequest.
     * The isolate rules keep each source word or token in its own direction inside the
     * right-to-left text.
     */
    static String sourceFontCss() {
        return "@font-face{font-family:source-islamic;src:url('source-islamic.ttf')}"
                + "@font-face{font-family:source-islamic2;src:url('source-islamic2.ttf')}"
                + "@font-face{font-family:source-wingdings3;src:url('source-wingdings3.ttf')}"
                + ".source-word{white-space:nowrap;direction:ltr;unicode-bidi:isolate}"
                + ".source-token{white-space:nowrap;direction:rtl;unicode-bidi:isolate}"
                + ".source-citation{display:inline-flex;direction:rtl;align-items:baseline;white-space:nowrap}"
                + ".source-citation-text{direction:rtl;unicode-bidi:isolate}"
                + "span[style*='font-family:source-islamic;']{direction:rtl;unicode-bidi:bidi-override}";
    }

    void findTutorialBounds(String selector, TutorialActive active, TutorialBounds callback) {
        // Thirty retries at 100 ms let the page load for about three seconds before measuring
        // anyway.
        findTutorialBounds(selector, active, callback, 30);
    }

    /**
     * Reports where {@code selector} is drawn, scrolling it into view if needed, while
     * {@code active} still holds. Retries every 100 ms until the page has loaded.
     *
     * <p>JavaScript is enabled only for the measurement and the previous setting is restored in
     * the callback.</p>
     */
    private void findTutorialBounds(String selector, TutorialActive active,
                                    TutorialBounds callback, int attempts) {
        // Once the tutorial is no longer active or the view is detached, the callback is never
        // called.
        if (!active.get() || !isAttachedToWindow()) return;
        // With attempts used up, it measures even if the page has not finished loading.
        if (!contentReady && attempts > 0) {
            postDelayed(() -> findTutorialBounds(selector, active, callback, attempts - 1), 100);
            return;
        }
        // The current setting is read first so the callback can switch JavaScript back off only if
        // it was off before.
        boolean javaScriptWasEnabled = getSettings().getJavaScriptEnabled();
        if (!javaScriptWasEnabled) getSettings().setJavaScriptEnabled(true);
        // JSONObject.quote turns the selector into an escaped script string literal. The script
        // returns null when nothing matches. An element cut off above or below the viewport is
        // centred, then measured again.
        evaluateJavascript("(function(){var e=document.querySelector(" + JSONObject.quote(selector)
                + ");if(!e)return null;var r=e.getBoundingClientRect();"
                + "if(r.top<0||r.bottom>innerHeight){e.scrollIntoView({block:'center'});r=e.getBoundingClientRect();}"
                + "return [r.left,r.top,r.right,r.bottom]})()", result -> {
                    if (!isAttachedToWindow()) return;
                    // Restored before the result checks, so it also happens when no element was
                    // found.
                    if (!javaScriptWasEnabled) getSettings().setJavaScriptEnabled(false);
                    // evaluateJavascript hands back the text "null" for a script null.
                    if (!active.get() || result == null || result.equals("null")) return;
                    try {
                        JSONArray a = new JSONArray(result);
                        // Converts page coordinates to view pixels; at scale 2.625 a left edge of
                        // 10 becomes round(26.25) = 26.
                        float s = getScale();
                        callback.found(new Rect(Math.round((float) a.getDouble(0) * s),
                                Math.round((float) a.getDouble(1) * s),
                                Math.round((float) a.getDouble(2) * s),
                                Math.round((float) a.getDouble(3) * s)));
                    } catch (JSONException ignored) {
                    }
                });
    }

    // The location is stored in density-independent pixels. A position still waiting to be
    // applied is returned as it is.
    Bundle capturePosition() {
        // Returns a new Bundle, so a caller's changes do not affect the position still waiting to
        // be applied.
        if (pendingPosition != null) return new Bundle(pendingPosition);
        Bundle position = new Bundle();
        float density = getResources().getDisplayMetrics().density;
        // Divided by density so it survives a density change; scrollY 630 at density 2.625 is
        // stored as 240.
        position.putInt("x", Math.round(getScrollX() / density));
        position.putInt("y", Math.round(getScrollY() / density));
        position.putFloat("scale", getScale() / density);
        return position;
    }

    /**
     * Passing null drops any pending position and sets initial scale 0. For example, scale 1.2 at
     * density 2.625 gives round(100 × 2.625 × 1.2) = 315 percent.
     */
    void restorePosition(Bundle saved) {
        pendingPosition = saved;
        // The initial scale is given in percent; 0 leaves the default.
        setInitialScale(saved == null ? 0 : Math.round(100f
                * getResources().getDisplayMetrics().density * saved.getFloat("scale", 1f)));
    }

    private void applyPosition() {
        // Needs loaded content and a laid-out view; until then the position stays pending.
        if (pendingPosition == null || !contentReady || getHeight() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        // Multiplying by density turns the stored value back into pixels.
        int y = Math.round(pendingPosition.getInt("y") * density);
        // Wait until the content is tall enough to scroll instead of clamping to the top.
        if (y > 0 && computeVerticalScrollRange() <= getHeight()) return;
        // Clearing the pending position after the scroll ends the retries that onDraw posts.
        scrollTo(Math.round(pendingPosition.getInt("x") * density), y);
        pendingPosition = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Posted rather than called, so the scroll happens after drawing; it is retried on each
        // draw while content is still growing.
        if (pendingPosition != null && contentReady) post(this::applyPosition);
    }

    /** @param turn called with 1 or -1 after a horizontal one-finger swipe, or null. */
    BookTextView(Context context, boolean dark, PrintedPageView.Turn turn) {
        super(context);
        this.dark = dark;
        // Same colours as the generated body background.
        setBackgroundColor(dark ? 0xff1b302a : 0xfffffdfa);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setAllowFileAccess(false);       // all resources come from methods below
        getSettings().setAllowContentAccess(false);
        getSettings().setBlockNetworkLoads(true);      // and never from the Internet
        // Pinch zoom stays available without on-screen zoom buttons.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Also posts applyPosition, since a position may already be waiting.
                contentReady = true;
                post(BookTextView.this::applyPosition);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri location = Uri.parse(url);
                if ("quran-index".equals(location.getScheme()) && "verse".equals(location.getHost())) {
                    String verse = location.getLastPathSegment();
                    // A last segment that is not digits:digits is ignored, and nothing opens.
                    if (verse != null && verse.matches("\\d+:\\d+")) {
                        Intent intent = new Intent(context, BookIndexActivity.class)
                                .putExtra("verse", verse);
                        String codeId = location.getQueryParameter("code");
                        // A code that is missing or not all digits just leaves out the anchor
                        // extra.
                        if (codeId != null && codeId.matches("\\d+")) {
                            intent.putExtra("codeAnchor", "code-" + codeId);
                        }
                        context.startActivity(intent);
                    }
                }
                return true; // both verse and ordinary Book HTML links stay inside this non-browser WebView
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Data and about URLs load normally; on the HTTPS asset origin only bundled fonts
                // are served.
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                // Returning null leaves these URLs to the WebView's own handling.
                if ("data".equals(uri.getScheme()) || "about".equals(uri.getScheme())) return null;
                if ("https".equals(uri.getScheme())
                        && "appassets.androidplatform.net".equals(uri.getHost())) {
                    // Each of the following checks compares against a different path, so at most
                    // one sets asset.
                    String asset = "/assets/study/legacy-quran.ttf".equals(path)
                            ? "study/legacy-quran.ttf" : null;
                    if ("/assets/study/book-persian.ttf".equals(path)) {
                        asset = "study/book-persian.ttf";
                    }
                    if ("/assets/study/source-islamic.ttf".equals(path)) {
                        asset = "study/source-islamic.ttf";
                    }
                    if ("/assets/study/source-islamic2.ttf".equals(path)) {
                        asset = "study/source-islamic2.ttf";
                    }
                    if ("/assets/study/source-wingdings3.ttf".equals(path)) {
                        asset = "study/source-wingdings3.ttf";
                    }
                    // Only names of exactly 16 lowercase hex digits pass, so only files of that
                    // shape in study/ can be opened.
                    if (path != null && path.matches("/assets/study/page-font-[0-9a-f]{16}\\.ttf")) {
                        asset = "study/" + path.substring(path.lastIndexOf('/') + 1);
                    }
                    if ("/assets/Sahel.ttf".equals(path)) asset = "Sahel.ttf";
                    if ("/assets/Sahel-Bold.ttf".equals(path)) asset = "Sahel-Bold.ttf";
                    if ("/assets/AmiriQuran.ttf".equals(path)) asset = "AmiriQuran.ttf";
                    if (asset != null) try {
                        // No encoding is given because a font is binary; the asset stream goes to
                        // the WebView as the response body.
                        return new WebResourceResponse("font/ttf", null, context.getAssets().open(asset));
                    } catch (IOException ignored) { // a build omitted a bundled font
                    }
                }
                // Everything else is answered with an empty 404.
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Each new gesture starts from its own down point and clears multiple.
                downX = event.getX(); downY = event.getY(); multiple = false;
            }
            // Any moment with two or more pointers marks the whole gesture, so lifting the last
            // finger after a pinch does not turn the page.
            if (event.getPointerCount() > 1) multiple = true;
            // Swipes count only at about the default zoom, at most 5% above density; when zoomed
            // in, horizontal drags pan instead.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !multiple
                    && getScale() <= getResources().getDisplayMetrics().density * 1.05f) {
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Needs more than 90 dp sideways and at least twice the vertical movement. At
                // density 3, dx = -300 and dy = 100 pass both tests (300 > 270, 300 > 200) and
                // call page(-1).
                if (turn != null && Math.abs(dx) > getResources().getDisplayMetrics().density * 90
                        && Math.abs(dx) > Math.abs(dy) * 2) {
                    // Consuming the up event keeps the WebView from also treating it as a tap.
                    // Returning false elsewhere leaves scrolling and links to the WebView.
                    turn.page(dx > 0 ? 1 : -1); return true;
                }
            }
            return false;
        });
    }

    /** Shows lesson HTML scaled by the saved book text size and line spacing. */
    void showLessons(String page, float fontPortion) {
        // Stops applyPosition and findTutorialBounds from acting on the old page while the new one
        // loads.
        contentReady = false;
        SharedPreferences settings = getContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The saved size is clamped to 18..36 and divided by 23; a saved 30 with fontPortion 1
        // gives 30px, and a saved 40 is treated as 36.
        float tracked = Math.max(18, Math.min(36, settings.getInt("bookTextSize", 23))) / 23f;
        String css = "@font-face{font-family:legacy;src:url('legacy-quran.ttf')}"
                + persianFontCss()
                + "body{font-family:book,sans-serif;line-height:2;margin:18px;font-size:"
                + Math.round(fontPortion * tracked * 23) + "px;background:" + (dark ? "#1b302a;color:#edf2e5" : "#fffdfa;color:#203b34") + "}"
                + "p{margin:12px 0}.ayah{font-family:quran;font-size:1.2174em;color:#d32f2f}"
                + "h2{font-size:.91304em;color:" + (dark ? "#e7cd91" : "#174e42") + "}"
                + ".code{border:1px solid #b49a62;border-radius:12px;padding:14px;margin-top:12px}"
                + "bdi{font-family:legacy}a{color:#b33}"
                + "span[style*='color:#000000'],span[style*='color:#000000'] *{color:inherit!important}"
                + "span[style*='color:#FF0000'],span[style*='color:#ff0000']{color:" + (dark ? "#ff9690" : "#c62828") + "!important}"
                + UiStyle.arabicCss() + sourceFontCss();
        // The saved spacing is clamped to 160..240; for example, 200 becomes 2.0. Rules after css
        // in the same style element override its earlier body, .code, h2 and a rules.
        String html = "<!doctype html><html dir='rtl' lang='fa'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'><style>" + css
                + "body{line-height:" + Math.max(160, Math.min(240,
                settings.getInt("bookLineSpacing", 200))) / 100f + "}"
                + ".code{border-color:" + (dark ? "#617566" : "#d0bd90") + ";background:"
                + (dark ? "linear-gradient(145deg,#203c33,#172d27)" : "linear-gradient(145deg,#fffefa,#f8f2e4)")
                + ";border-radius:18px;padding:18px;margin:18px 0;box-shadow:0 3px 14px #0000000b}"
                + "h2{border-bottom:1px solid #b49a6250;padding-bottom:.5em;margin-top:.25em}"
                + "a{display:inline-block;padding:.35em .8em;margin:.3em 0;border:1px solid #b49a62;"
                + "border-radius:10px;text-decoration:none;color:"
                + (dark ? "#e7cd91" : "#174e42") + "}" + SOURCE_WORD_ANCHOR_CSS
                + "</style></head><body>" + anchorSourceWords(page) + "</body></html>";
        // Relative font URLs resolve against this base and are answered by shouldInterceptRequest.
        loadDataWithBaseURL("https://appassets.androidplatform.net/assets/study/",
                html, "text/html", "UTF-8", null);
    }

    // Shows a printed page below a sticky page-number header.
    void showPage(String page, float fontPortion, String pageLabel) {
        // In an introduction, a right-to-left mark between Arabic letters becomes a zero-width
        // non-joiner.
        String source = page.startsWith("<article class=\"introduction\">")
                ? page.replaceAll("(?<=[\u0621-\u06cc])\u200f(?=[\u0621-\u06cc])", "\u200c") : page;
        // The header and its style are placed in the lesson body, and sticky positioning keeps the
        // label at the top while the page scrolls.
        showLessons("<style>:root{--book-ink:" + (dark ? "#edf2e5" : "#203b34")
                + ";--book-red:" + (dark ? "#ff9690" : "#b3261e") + "}"
                + ".page-number{position:sticky;top:0;z-index:1;background:"
                + (dark ? "#1b302a" : "#fffdfa") + ";border-bottom:1px solid #b49a62;padding:.35em 0;"
                + "margin-bottom:1em;font-size:.75em}.introduction{line-height:2}"
                + ".intro-front{text-align:center;padding:1em 0}.intro-basmala{text-align:center}"
                + ".footnote-ref{font-size:.65em;vertical-align:super}.intro-footnotes{border-top:1px solid #b49a62;"
                + "margin-top:1.5em;padding-top:.6em;font-size:.8em}.intro-footnote p{display:inline;margin:0}"
                + ".intro-footnote{margin:.6em 0}</style><header class='page-number'>"
                + pageLabel + "</header>" + source, fontPortion);
    }

    /**
     * Unlike showLessons, the size is not scaled by the saved text size, and line height is fixed
     * at 1.9.
     */
    void showText(String page, float fontPortion) {
        contentReady = false;
        // The HTTPS asset origin lets relative font URLs resolve to bundled assets while the
        // WebView blocks the network.
        loadDataWithBaseURL("https://appassets.androidplatform.net/assets/study/",
                "<!doctype html><html dir='rtl' lang='fa'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'><style>"
                + UiStyle.arabicCss() + sourceFontCss()
                + "@font-face{font-family:legacy;src:url('legacy-quran.ttf')}"
                + persianFontCss()
                + "body{font-family:book,sans-serif;font-size:" + Math.round(fontPortion * 23)
                + "px;line-height:1.9;margin:20px;overflow-wrap:break-word;background:"
                + (dark ? "#1b302a;color:#edf2e5" : "#fffdfa;color:#203b34") + "}"
                + "p{margin:0 0 16px}h2{font-family:book,sans-serif;font-size:1.1em;color:"
                + (dark ? "#e7cd91" : "#174e42") + "}"
                + "bdi{font-family:legacy}"
                + "table{width:100%;border-collapse:collapse}td{border:1px solid #b49a62;padding:4px;text-align:center}"
                + "td p{margin:0}td a{display:block;min-height:48px;color:inherit;text-decoration:underline;text-underline-offset:4px}"
                + SOURCE_WORD_ANCHOR_CSS
                + "</style></head><body>" + anchorSourceWords(page) + "</body></html>",
                "text/html", "UTF-8", null);
    }

    /**
     * Checked before each retry and again when the measurement arrives.
     */
    interface TutorialActive { boolean get(); }

    /**
     * Receives the element's edges in view pixels.
     */
    interface TutorialBounds { void found(Rect bounds); }
}
