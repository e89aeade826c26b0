/*
 * Turns a list of code numbers into one flat sequence of PDF pages and shows the pages of one code
 * at a time. The pages and ids lists run in parallel, so each index gives a page number and the
 * code it belongs to. The selected index picks a page, groupEdge finds the run of neighbouring
 * pages with the same code, and show rebuilds one PrintedPageView per page in that run. Moving
 * past either end of the sequence is handed to the Edge callback. addNavigation must be called
 * after construction, because show uses the previous and next buttons that it creates.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class OriginalCodeView extends LinearLayout {
    /**
     * Returns the added button's TextView, so the caller can set its description and enabled state
     * later.
     */
    interface ActionButton { TextView add(String text, Runnable click); }
    /**
     * Asked before leaving the loaded sequence, with the current code and a direction of -1 or 1.
     */
    interface Edge { boolean available(int code, int direction); void open(int code, int direction); }
    private final OriginalBookDocument document;
    /**
     * Shared with every page view and with close, so only one thread at a time uses the single
     * PdfRenderer.
     */
    private final Object lock = new Object();
    private final ArrayList<Integer> pages = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();
    /**
     * Codes whose "clips" array has more than one entry; these are stacked even when they span a
     * single page.
     */
    private final HashSet<Integer> splitCodes = new HashSet<>();
    /**
     * Views for the current code only; closePages closes and clears them before each rebuild.
     */
    private final ArrayList<PrintedPageView> rendered = new ArrayList<>();
    private final LinearLayout content;private ScrollView stacked;
    private final TextView caption;private TextView previous,next;private final boolean dark;private final Edge edge;
    /**
     * Updated by each page view's zoom callback, so a newly built page opens at the last zoom
     * used.
     */
    private int selected;private float zoom=1f;
    OriginalCodeView(Context context, ArrayList<Integer> codes, boolean night, Bundle state, Edge edge) throws Exception{super(context);dark=night;this.edge=edge;setOrientation(VERTICAL);setLayoutDirection(LAYOUT_DIRECTION_RTL);
        // A code with start 10 and count 3 adds pages 10, 11 and 12, with that code recorded three
        // times in ids.
        for(int code:codes){JSONObject item=OriginalBookDocument.code(context,code);JSONArray parts=item.optJSONArray("clips");if(parts!=null&&parts.length()>1)splitCodes.add(code);for(int i=0;i<item.getInt("count");i++){pages.add(item.getInt("start")+i);ids.add(code);}}
        // A saved index is clamped to the list; a saved 7 with 5 pages gives 4.
        if(pages.isEmpty())throw new IllegalArgumentException("No source code selected");document=new OriginalBookDocument(context,"codes.pdf");selected=state==null?0:Math.max(0,Math.min(pages.size()-1,state.getInt("selected")));zoom=state==null?1f:state.getFloat("zoom",1f);
        // A height of 0 with weight 1 lets content fill whatever space is left below the caption.
        caption=new TextView(context);caption.setGravity(Gravity.CENTER);caption.setTextColor(dark?0xffe8dab4:0xff124c3f);caption.setTextSize(14);addView(caption,new LayoutParams(-1,UiStyle.dp(context,36)));content=new LinearLayout(context);content.setOrientation(VERTICAL);addView(content,new LayoutParams(-1,0,1));
    }
    void addNavigation(ActionButton bar,Bundle state){
        // The "→" button steps backwards (-1), which matches the right-to-left layout. show runs
        // only after both buttons exist.
        previous=bar.add("→",()->move(-1));previous.setContentDescription("صفحهٔ قبل");bar.add("−",()->resize(-.5f)).setContentDescription("کوچک‌تر");bar.add("+",()->resize(.5f)).setContentDescription("بزرگ‌تر");next=bar.add("←",()->move(1));next.setContentDescription("صفحهٔ بعد");show();
        // The scroll restore is posted so that it runs after the stacked pages have been laid out
        // and have a height.
        if(state!=null){ScrollView scroll=stacked;if(scroll!=null)scroll.post(()->scroll.scrollTo(0,state.getInt("scrollY")));else if(!rendered.isEmpty())rendered.get(0).restorePosition(state.getBundle("viewport"));}
    }
    // last index, in the given direction, of the pages that belong to the selected code
    private int groupEdge(int direction){int edge=selected;for(int value=selected+direction;value>=0&&value<ids.size()&&ids.get(value).equals(ids.get(selected));value+=direction)edge=value;return edge;}
    /**
     * With ids [5,5,7,7,7] and selected 0, the group ends at 1 and the target is 2, which is in
     * range. From index 4 going forward, only Edge can allow the move.
     */
    private boolean canMove(int direction){int target=groupEdge(direction)+direction;return(target>=0&&target<pages.size())||(edge!=null&&edge.available(ids.get(selected),direction));}
    private void show(){
        // Unavailable buttons are dimmed to 35% opacity. The old pages are closed before any new
        // ones are built.
        previous.setEnabled(canMove(-1));next.setEnabled(canMove(1));previous.setAlpha(previous.isEnabled()?1:.35f);next.setAlpha(next.isEnabled()?1:.35f);closePages();
        // For a code that allowedCode rejects, only the caption is set and no pages are built. The
        // buttons keep the state that canMove gave them.
        int id=ids.get(selected);if(!BookBilling.allowedCode(getContext(),id)){caption.setText("برای مطالعهٔ این رمز، نسخهٔ کامل رمز آیه را خریداری کنید.");return;}
        // The part count appears only when the code spans several pages. With first 3 and last 5,
        // the count is 3.
        int first=groupEdge(-1),last=groupEdge(1);boolean split=first!=last||splitCodes.contains(id);caption.setText("رمز "+CompleteBook.number(id)+" · اصل کتاب"+(first!=last?" · "+CompleteBook.number(last-first+1)+" بخش":""));LinearLayout target=content;
        // The inner layout wraps its height, so the scroll view can scroll through pages of
        // different heights.
        if(split){stacked=new ScrollView(getContext());stacked.setBackgroundColor(dark?0xff152820:0xfff7f6f0);target=new LinearLayout(getContext());target.setOrientation(VERTICAL);stacked.addView(target,new FrameLayout.LayoutParams(-1,-2));content.addView(stacked,new LayoutParams(-1,-1));}
        // In stacked mode each view takes its height from the page's aspect ratio. Pages after the
        // first get an 8dp gap above them.
        for(int page=first;page<=last;page++){PrintedPageView view=new PrintedPageView(getContext(),lock,this::move,value->zoom=value);if(split)view.fitWidth();LayoutParams parameters=new LayoutParams(-1,split?-2:-1);if(page>first)parameters.topMargin=UiStyle.dp(getContext(),8);target.addView(view,parameters);rendered.add(view);view.setPage(document.renderer,pages.get(page),zoom);}
    }
    /**
     * Jumps to the first page beyond the whole group, not to the next page, so stepping never
     * lands inside the same code.
     */
    private void move(int direction){int target=groupEdge(direction)+direction;if(target>=0&&target<pages.size()){selected=target;show();}else if(edge!=null&&edge.available(ids.get(selected),direction))edge.open(ids.get(selected),direction);}
    /**
     * Zoom is applied to every visible page. For the saved position, a stacked view stores its
     * scroll offset, and a single page stores its own viewport.
     */
    private void resize(float amount){for(PrintedPageView view:rendered)view.resize(amount);}    Bundle captureState(){Bundle state=new Bundle();state.putInt("selected",selected);state.putFloat("zoom",zoom);if(stacked!=null)state.putInt("scrollY",stacked.getScrollY());else if(!rendered.isEmpty())state.putBundle("viewport",rendered.get(0).capturePosition());return state;}
    /**
     * stacked is reset so that captureState and addNavigation never read a scroll view that has
     * already been removed.
     */
    private void closePages(){for(PrintedPageView view:rendered)view.close();rendered.clear();content.removeAllViews();stacked=null;}
    /**
     * The renderer is closed under the lock, so it cannot close while a page view is opening or
     * rendering a page. Close errors are ignored.
     */
    void close(){closePages();synchronized(lock){try{document.close();}catch(Exception ignored){}}}
}
