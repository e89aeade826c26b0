/*
 * Displays one PDF page with zoom from 1 to 5 (by pinch, double tap or buttons), dragging when the
 * page is larger than the view, and single-finger horizontal swipes that turn the page. fit scales
 * the page to fit inside the view, zoom multiplies that scale, and x and y place the page's
 * top-left corner. Renders run on a single worker thread, under the lock shared with other views,
 * into a view-sized bitmap of only the visible area. A version counter discards results from
 * outdated requests. Until a fresh bitmap arrives, onDraw stretches the previous one to the
 * current geometry.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PrintedPageView extends View {
    interface Turn { void page(int direction); }
    interface Zoom { void changed(float value); }
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * PdfRenderer allows only one open page at a time, so every view that uses the same renderer
     * must hold this lock while a page is open.
     */
    private final Object documentLock;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::requestRender;
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private final Turn turn;private final Zoom zoomChanged;private PdfRenderer document;private int page;private boolean fitWidth;private Bitmap bitmap;private volatile boolean disposed;
    /**
     * version is volatile because the worker thread reads it. renderX, renderY and renderScale
     * record the geometry that the current bitmap was rendered at.
     */
    private volatile int version;private float pageWidth,pageHeight,fit,x,y,renderX,renderY,renderScale,downX,downY;private float zoom=1f;private boolean multiple;private Bundle pendingPosition;
    PrintedPageView(Context context,Object shared,Turn callback,Zoom zoomCallback){super(context);documentLock=shared;turn=callback;zoomChanged=zoomCallback;setBackgroundColor(0xff27352e);setContentDescription("صفحهٔ اصلی کتاب؛ بزرگ‌نمایی با دو انگشت، ورق زدن با کشیدن افقی");
        // The page is redrawn live while pinching, but it is only re-rendered once the pinch ends.
        pinch=new ScaleGestureDetector(context,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector detector){setZoom(zoom*detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY());return true;}@Override public void onScaleEnd(ScaleGestureDetector detector){requestRender();}});
        // Dragging is ignored during a pinch, and at zoom 1 when the page's full height fits in
        // the view. After each drag step, a re-render is scheduled instead of started.
        gestures=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDown(MotionEvent event){return true;}@Override public boolean onScroll(MotionEvent first,MotionEvent second,float dx,float dy){if(pinch.isInProgress()||(zoom<=1f&&pageHeight*fit<=getHeight()))return true;x-=dx;y-=dy;constrain();invalidate();schedule();return true;}@Override public boolean onDoubleTap(MotionEvent event){setZoom(zoom>1f?1f:2f,event.getX(),event.getY());requestRender();return true;}});
    }
    void fitWidth(){fitWidth=true;}
    /**
     * Height follows the page's aspect ratio. A width of 1000 on a 600×800 page gives 1333,
     * limited by resolveSize.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){if(fitWidth&&pageWidth>0){int width=MeasureSpec.getSize(widthSpec);setMeasuredDimension(width,resolveSize(Math.round(width*pageHeight/pageWidth),heightSpec));}else super.onMeasure(widthSpec,heightSpec);}
    /**
     * Offsets are stored as fractions of the view size, so they still apply after a size change. A
     * position that has not been applied yet is returned as a copy.
     */
    Bundle capturePosition(){if(pendingPosition!=null)return new Bundle(pendingPosition);Bundle state=new Bundle();state.putFloat("zoom",zoom);state.putFloat("x",getWidth()==0?0:x/getWidth());state.putFloat("y",getHeight()==0?0:y/getHeight());return state;}
    void restorePosition(Bundle state){pendingPosition=state;applyPosition();requestRender();}
    /**
     * Waits until the view has a size and fit has been computed. A saved zoom is clamped to the
     * 1–5 range.
     */
    private void applyPosition(){if(pendingPosition==null||getWidth()==0||getHeight()==0||fit==0)return;zoom=Math.max(1f,Math.min(5f,pendingPosition.getFloat("zoom",1f)));x=pendingPosition.getFloat("x")*getWidth();y=pendingPosition.getFloat("y")*getHeight();pendingPosition=null;constrain();}
    /**
     * The page is opened only to read its size. Incrementing version makes in-flight renders
     * discard their output.
     */
    void setPage(PdfRenderer source,int index,float initialZoom){version++;document=source;page=index;zoom=initialZoom;synchronized(documentLock){try(PdfRenderer.Page item=source.openPage(index)){pageWidth=item.getWidth();pageHeight=item.getHeight();}}if(bitmap!=null){bitmap.recycle();bitmap=null;}if(fitWidth)requestLayout();position();requestRender();}
    /**
     * A 1000×1500 view and a 600×800 page give fit = min(1.667, 1.875) = 1.667.
     */
    private void position(){if(pageWidth==0||getWidth()==0||getHeight()==0)return;fit=Math.min((float)getWidth()/pageWidth,(float)getHeight()/pageHeight);x=(getWidth()-pageWidth*fit*zoom)/2;y=(getHeight()-pageHeight*fit*zoom)/2;constrain();}
    /**
     * On each axis, a page smaller than the view is centred; otherwise the offset is clamped so no
     * gap appears. A page 2000 wide in a 1000 view keeps x between -1000 and 0.
     */
    private void constrain(){float width=pageWidth*fit*zoom,height=pageHeight*fit*zoom;x=width<=getWidth()?(getWidth()-width)/2:Math.max(getWidth()-width,Math.min(0,x));y=height<=getHeight()?(getHeight()-height)/2:Math.max(getHeight()-height,Math.min(0,y));}
    /**
     * Keeps the point under the focus fixed. With x 0 and focus 500, going from zoom 1 to 2 gives
     * x = 500 - 500×2 = -500.
     */
    private void setZoom(float value,float focusX,float focusY){float old=zoom;zoom=Math.max(1f,Math.min(5f,value));float ratio=zoom/old;x=focusX-(focusX-x)*ratio;y=focusY-(focusY-y)*ratio;zoomChanged.changed(zoom);constrain();invalidate();}
    void resize(float step){setZoom(zoom+step,getWidth()/2f,getHeight()/2f);requestRender();}
    /**
     * Each drag step pushes the render back by 120 ms. On a resize, any pending saved position
     * overrides the centred default.
     */
    private void schedule(){removeCallbacks(refresh);postDelayed(refresh,120);}@Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){position();applyPosition();requestRender();}
    // renders the visible area on the worker thread; results of outdated requests are dropped by version
    private void requestRender(){removeCallbacks(refresh);if(disposed||document==null||fit==0||getWidth()==0||getHeight()==0)return;final int token=++version;final int width=getWidth(),height=getHeight(),pageIndex=page;final float tx=x,ty=y,scale=fit*zoom;final PdfRenderer pdf=document;worker.execute(()->{if(disposed||token!=version)return;Bitmap next=null;try{next=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);next.eraseColor(Color.WHITE);Matrix matrix=new Matrix();matrix.setValues(new float[]{scale,0,tx,0,scale,ty,0,0,1});synchronized(documentLock){if(disposed||token!=version){next.recycle();return;}try(PdfRenderer.Page item=pdf.openPage(pageIndex)){item.render(next,null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);}}final Bitmap completed=next;ui.post(()->{if(disposed||token!=version){completed.recycle();return;}Bitmap old=bitmap;bitmap=completed;renderX=tx;renderY=ty;renderScale=scale;invalidate();if(old!=null)old.recycle();});}catch(Exception | OutOfMemoryError ignored){if(next!=null)next.recycle();}});}
    /**
     * relative maps the bitmap to the current scale. A bitmap rendered at scale 1 and drawn at
     * scale 2 is doubled and shifted by x - renderX×2. The white fill covers the page before any
     * bitmap exists.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float scale=fit*zoom;if(pageWidth==0)return;canvas.save();canvas.clipRect(x,y,x+pageWidth*scale,y+pageHeight*scale);canvas.drawColor(Color.WHITE);if(bitmap!=null){float relative=scale/renderScale;canvas.translate(x-renderX*relative,y-renderY*relative);canvas.scale(relative,relative);canvas.drawBitmap(bitmap,0,0,paint);}canvas.restore();}
    /**
     * A page turn needs one finger, zoom 1, more than 70dp of horizontal travel, and a horizontal
     * move over 1.5 times the vertical move; rightward is +1. Every other gesture ends with a
     * re-render.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downX=event.getX();downY=event.getY();multiple=false;}if(event.getPointerCount()>1)multiple=true;pinch.onTouchEvent(event);gestures.onTouchEvent(event);if(event.getActionMasked()==MotionEvent.ACTION_UP){float dx=event.getX()-downX,dy=event.getY()-downY;if(!multiple&&zoom==1&&Math.abs(dx)>70*getResources().getDisplayMetrics().density&&Math.abs(dx)>Math.abs(dy)*1.5f)turn.page(dx>0?1:-1);else requestRender();performClick();}return true;}
    @Override public boolean performClick(){super.performClick();return true;}
    /**
     * Repeated calls do nothing. Incrementing version makes any results already posted to the main
     * thread recycle themselves.
     */
    void close(){if(disposed)return;disposed=true;version++;removeCallbacks(refresh);worker.shutdownNow();if(bitmap!=null){bitmap.recycle();bitmap=null;}}
    /**
     * disposed is never reset, so a view detached from the window stops rendering for good.
     */
    @Override protected void onDetachedFromWindow(){close();super.onDetachedFromWindow();}
}
