/*
 * Shows a list of image files as a vertically scrolling grid of square cells, N per row, each
 * viewWidth/N pixels wide. addImage places each new cell from its list position, or queues the
 * path until onSizeChanged gives the view a size. Drags move topPosition directly, while flings
 * hand it to the scroller, which reports scroll state to the handler. onDraw draws placeholders
 * while scrolling and loads bitmaps once scrolling stops. A finger-down picks indexChoosed from
 * the touch point, and the gesture listener then fires the click or long-click listener for that
 * cell.
 */
package CustomClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class LoacalGalleryView extends View {
	/**
	 * Columns per row; layout, hit testing and row height all read it, so cells placed before a
	 * change stay on the old grid.
	 */
	private int N = 3;
	private int imageSize = 180;
	private int strokeWidth = 3;
	private Context context;
	private Bitmap defaultBitmap;
	private Bitmap selectIcon;
	private ArrayList<GalleryImage> imageList;
	private Handler handler;
	private String cachePath;
	private OnClickListener onClickListener;
	private android.view.View.OnLongClickListener onLongClickListener;
	private Paint paint,paintWhite;
	/**
	 * Scroll offset in content pixels, meaning the content row shown at the view's top edge;
	 * onScroll keeps it between 0 and maxHeight - viewHeight.
	 */
	private int topPosition;
	private final int DIRECTION_UP = 1;
	private final int DIRECTION_DOWN = 0;
	/**
	 * Last scroll direction, set by onScroll and onFling; loadAndDrawImage uses it to choose which
	 * end of the list to free bitmaps from.
	 */
	private int direction;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Total content height, the bottom of the last row; scrolling is enabled only while it exceeds
	 * viewHeight.
	 */
	private int maxHeight;
	/**
	 * Index of the cell under the last finger-down, or -1 when the touch fell past the last image;
	 * listeners read it to learn which cell was hit.
	 */
	public int indexChoosed = -1;
	/**
	 * Paths added while the view still had zero width or height.
	 */
	private ArrayList<String> srcTemp;
	private GestureDetector gestureDetector;
	/**
	 * True between ACTION_DOWN and ACTION_UP, so the pressed overlay is drawn only while touching.
	 */
	private boolean fingerDown = false;
	// Moves the visible area while scrolling and reports the scroll state to the handler
	private Scroller scroller = new Scroller(5) {
		@Override
		public void handle() {
			// curY is the scroller's current offset; postInvalidate, unlike invalidate, may be
			// called off the UI thread.
			LoacalGalleryView.this.topPosition = curY;
			LoacalGalleryView.this.postInvalidate(0, 0, LoacalGalleryView.this.viewWidth, LoacalGalleryView.this.viewHeight);
			if (LoacalGalleryView.this.handler != null) {
				LoacalGalleryView.this.handler.sendEmptyMessage(SCROLL_ING);
			}
		}

		@Override
		public void stop() {
			if (LoacalGalleryView.this.handler != null) {
				LoacalGalleryView.this.handler.sendEmptyMessage(SCROLL_STOP);
			}
		}

		@Override
		public void toBottom() {
			if (LoacalGalleryView.this.handler != null) {
				LoacalGalleryView.this.handler.sendEmptyMessage(SCROLL_TO_BOTTOM);
			}
		}

		@Override
		public void toTop() {
			if (LoacalGalleryView.this.handler != null) {
				LoacalGalleryView.this.handler.sendEmptyMessage(SCROLL_TO_TOP);
			}
		}
	};
	/**
	 * Values sent as the message what to the handler given to setHandler.
	 */
	public static final int SCROLL_TO_BOTTOM = 0;
	public static final int SCROLL_TO_TOP = 1;

	public static final int SCROLL_STOP = 2;
	public static final int SCROLL_ING = 3;
	public LoacalGalleryView(Context context) {
		super(context);
		init(context);
	}

	public LoacalGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * Call before adding images, since addImage passes defaultBitmap and cachePath into each new
	 * GalleryImage and lays the cells out with N.
	 */
	public void setDefault(Bitmap defaultBitmap,Bitmap selectionIcon,int bitmapSize,String cachePath,int strokeWidth,int column){
		this.selectIcon=selectionIcon;
		this.defaultBitmap=defaultBitmap;
		this.imageSize=bitmapSize;
		this.cachePath=cachePath;
		this.strokeWidth=strokeWidth;
		this.N=column;
	}
	private void init(Context context) {
		// A small blank bitmap, so drawDefaultImage scales it into each cell unless setDefault
		// later passes null.
		defaultBitmap=Bitmap.createBitmap(10, 10, Config.RGB_565);
		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paintWhite=new Paint(Paint.ANTI_ALIAS_FLAG);
		paintWhite.setStyle(Style.FILL);
		// Mostly opaque white, drawn over the pressed cell by drawChoosedState.
		paintWhite.setColor(Color.argb(200, 255, 255, 255));
		imageList=new ArrayList<GalleryImage>();
		gestureDetector=new GestureDetector(context, gestureListener);
		srcTemp=new ArrayList<String>();
		
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth=w;
		viewHeight=h;
		// images added before the view had a size are laid out now
		for(int i=0;i<srcTemp.size();i++){
			addImage(srcTemp.get(i));
		}
		srcTemp.clear();
		
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result=false;
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			fingerDown=true;
			// The touch y is shifted by topPosition into content coordinates before hit testing;
			// this runs before the gesture detector, so the tap and long-press callbacks see the
			// new index.
			getImageIndex((int)event.getX(),topPosition+(int)event.getY());
			invalidate();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			fingerDown=false;
			invalidate();
		}
		
		// The event counts as handled if either the detector or the base View consumes it.
		if(gestureDetector.onTouchEvent(event)||super.onTouchEvent(event)){
			result=true;
		}
		return result;
	}
	// column + N * row of the square cell under (x, y) in content coordinates
	private int getImageIndex(int x,int y){
		// Cells are square, so rows also use viewWidth. For N = 3 and viewWidth = 300, a touch at
		// x = 150 and content y = 250 gives column 1 and row 2, so the index is 1 + 3*2 = 7.
		indexChoosed=N*x/viewWidth + N*(N*y/viewWidth);
		if(indexChoosed>=imageList.size()){
			indexChoosed=-1;
		}
		return indexChoosed;
	}
	final private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A finger-down halts any fling in progress.
			scroller.stopScroll();
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (onClickListener!=null&&indexChoosed!=-1) {
				onClickListener.onClick(LoacalGalleryView.this);
			} 
			return super.onSingleTapUp(e);
		}
		@Override
		public void onLongPress(MotionEvent e) {
			if (onLongClickListener!=null&&indexChoosed!=-1) {
				onLongClickListener.onLongClick(LoacalGalleryView.this);
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean result = false;
			// distanceY is positive when the finger moves up; it is added to topPosition and then
			// clamped. Example: with maxHeight 1200, viewHeight 800, topPosition 350 and distanceY
			// 80, the sum 430 is clamped to 400.
			if (viewHeight < maxHeight) {
				int scrollY = (int) distanceY;
				topPosition += scrollY;
				if(scrollY>0){
					direction=DIRECTION_UP;
				}
				if(scrollY<0){
					direction=DIRECTION_DOWN;
				}
				if (topPosition > maxHeight - viewHeight) {
					topPosition = maxHeight - viewHeight;
				}
				if (topPosition < 0) {
					topPosition = 0;
				}
				if (scrollY != 0) {
					invalidate(0,0,viewWidth,viewHeight);
				}
				result = true;
			}
			return result;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			if (viewHeight < maxHeight) {
				if(velocityY<0){
					direction=DIRECTION_UP;
				}if(velocityY>0){
					direction=DIRECTION_DOWN;
				}
				// An upward fling has negative velocityY, so it is negated into a positive speed
				// and passed with the range 0 to maxHeight - viewHeight and the current offset.
				scroller.scroll(0,maxHeight-viewHeight, topPosition, -(int)velocityY);
				result = true;
			}
			return result;
		}

	};
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Shifting the canvas lets every cell be drawn at its fixed content position.
		canvas.translate(0, -topPosition);
		for (int i = 0; i < imageList.size(); i++) {
			GalleryImage temp=imageList.get(i);
			
			// Only cells that computeVisibility accepts for the current window are drawn; a cell
			// that already has a bitmap is drawn directly.
			if(temp.computeVisibility(topPosition, viewHeight)&&temp.getBitmap()!=null){
				drawImage(temp, canvas);
			}else if(temp.computeVisibility(topPosition, viewHeight)&&temp.getBitmap()==null){
				// while scrolling only placeholders are drawn; bitmaps are loaded once it stops
				if(scroller.isScrolling){
					drawDefaultImage(temp,canvas,paint);
				}else{
					// The returned index may be one less, which makes the loop try the same image
					// again.
					i=loadAndDrawImage(canvas, i, temp);
				}
				
			}
		}
		
		// Drawn after all cells so the pressed overlay lies over the image.
		drawChoosedState(canvas);
		
	}
	// On OutOfMemoryError, recycles off-screen bitmaps and steps the index back so the image is retried
	private int loadAndDrawImage(Canvas canvas, int index, GalleryImage temp) {
		try {
			temp.getBitmap(imageSize);
			drawImage(temp, canvas);
		} catch (OutOfMemoryError e) {
			// Frees bitmaps of cells that are not visible: from the list start when scrolling
			// toward later rows, otherwise from its end. count starts at 30 and is tested before
			// decrementing, so the 32nd freed bitmap triggers the step back. With fewer freed, the
			// index is kept and this image stays undrawn in this pass.
			int count=30;
			if(DIRECTION_UP==direction){
				for(int u=0;u<imageList.size();u++){
					if(!imageList.get(u).isVisiable()&&imageList.get(u).getBitmap()!=null){
						imageList.get(u).recycle();
						if((count--)<0){
							index--;
							break;
						}
					}
				}
			}
			else{
				for(int j=(imageList.size()-1);j>-1;j--){
					if(!imageList.get(j).isVisiable()&&imageList.get(j).getBitmap()!=null){
						imageList.get(j).recycle();
						if((count--)<0){
							index--;
							break;
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return index;
	}
	private void drawChoosedState(Canvas canvas) {
		if(fingerDown&&indexChoosed!=-1){
			GalleryImage temp = imageList.get(indexChoosed);
			canvas.drawRect(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
					temp.topPosition+temp.size,paintWhite);
		}
	}
	
	private void drawDefaultImage(GalleryImage temp,Canvas canvas,Paint paint) {
		// Without a placeholder bitmap, a light grey square is drawn with a white border and a
		// centred circle of radius size/5.
		if(defaultBitmap==null){
			paint.setStyle(Style.FILL);
			paint.setARGB(0xff, 0xf0, 0xf0, 0xf0);
			canvas.drawRect(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
					temp.topPosition+temp.size,paint);
			paint.setStyle(Style.STROKE);
			paint.setARGB(0xff, 0xff, 0xff, 0xff);
			canvas.drawRect(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
					temp.topPosition+temp.size,paint);
			canvas.drawCircle(temp.leftPosition+temp.size/2,temp.topPosition+temp.size/2, Math.min(temp.size/5,temp.size/5), paint);
		}else{
			rect.set(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
					temp.topPosition+temp.size);
			canvas.drawBitmap(defaultBitmap, null,rect, null);
		}
		
	}
	/**
	 * Reused across draws so onDraw does not allocate a new Rect for each cell.
	 */
	private Rect rect=new Rect();
	private void drawImage(GalleryImage temp,Canvas canvas){
		rect.set(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
				temp.topPosition+temp.size);
		// The bitmap is scaled to fill the cell and a white border follows; selected cells also
		// get a translucent white fill over the image.
		canvas.drawBitmap(temp.getBitmap(), null,rect, null);
		paint.setStyle(Style.STROKE);
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		canvas.drawRect(rect,paint );
		if(temp.isSelected()){
			rect.set(temp.leftPosition, temp.topPosition, temp.leftPosition+temp.size,
					temp.topPosition+temp.size);
			paint.setStyle(Style.FILL);
			paint.setARGB(0x9b, 0xff, 0xff, 0xff);
			canvas.drawRect(rect,paint );
		}
	}

	public void addImage(String src) {
		// A zero product means the view has no size yet, so the path is queued for onSizeChanged.
		if(viewWidth*viewHeight!=0){
			
			GalleryImage temp=new GalleryImage(src,defaultBitmap,cachePath);
			imageList.add(temp);
			temp.setSize(viewWidth/N);
			// For N = 3 and viewWidth = 300, the fifth image (position 4) sits at column 1, row 1,
			// which is (100, 100), and maxHeight becomes 2 rows * 100 = 200.
			int Px=((imageList.size()-1)%N)*viewWidth/N;
			int Py=((imageList.size()-1)/N)*viewWidth/N;
			temp.setPosition(Px, Py);
			maxHeight = (((imageList.size()-1)/N)+1)*viewWidth/N;
			postInvalidate();
		}else{
			srcTemp.add(src);
		}

	}
	

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}
	/**
	 * Frees each GalleryImage's bitmap but keeps the cells in the list.
	 */
	public void recycle() {
		for(int i=0;i<imageList.size();i++){
			imageList.get(i).recycle();
		}
		
	}


	public void setColumn(int N) {
		// Takes effect only before the view is sized, since cells already placed keep their grid
		// positions.
		if(viewWidth*viewHeight==0){
			this.N=N;
		}
	}
	public void setHandler(Handler handler) {
		this.handler=handler;
	}

	public void clear() {
		imageList.clear();
		srcTemp.clear();
		// New images start again from the top.
		scroller.stopScroll();
		topPosition = 0;
		maxHeight = 0;
		postInvalidate();
	}
	/**
	 * Toggles selection of the cell at index and repaints just that cell. Example: a cell at
	 * content top 400 with topPosition 250 is redrawn from view y 150.
	 */
	public void fresh(int index) {
		GalleryImage temp=imageList.get(index);
		temp.toggleSelection();
		int x1=temp.leftPosition;
		int y1=temp.topPosition;
		int x2=temp.leftPosition+temp.size;
		int y2=temp.topPosition+temp.size;
		// The cell is placed in content coordinates, the view scrolled up by topPosition.
		postInvalidate(x1,y1-topPosition,x2,y2-topPosition);
	}

}
