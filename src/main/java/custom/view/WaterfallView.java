/*
 * Lays out image files into N equal-width columns, each new image going to whichever column is
 * currently shortest, and draws them on a canvas that scrolls vertically by topPosition. Paths
 * added before the view has a size are queued and laid out in onSizeChanged. Touch events go to a
 * GestureDetector. Drags move topPosition directly between 0 and maxHeight - viewHeight. Flings
 * start a timer-driven Scroller whose callbacks update topPosition and post SCROLL_* messages to
 * an optional Handler. Bitmaps are decoded lazily in onDraw, only for visible images and only
 * while no fling runs; on OutOfMemoryError, bitmaps of off-screen images are recycled.
 */
package custom.view;

import CustomClass.ImageUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WaterfallView extends View {
	/**
	 * Last scroll direction, set by onScroll and onFling; loadAndDrawImage uses it to pick which
	 * end of imageList to free bitmaps from.
	 */
	private final int DIRECTION_UP =1;
	private final int DIRECTION_DOWN =0;
	/**
	 * Change only through setColumn, and only before the view has a size, because the column
	 * arrays are sized from it.
	 */
	private int N=3;//分为几列
	/**
	 * Length in pixels of the tallest column, so scrolling can reach at most maxHeight -
	 * viewHeight.
	 */
	private int maxHeight;
	private Paint paint;
	
	private Paint paintWhite;
	private int strokeWidth=3;
	private boolean fingerDown=false;
	
	private ArrayList<Image> imageList;
	private ArrayList<Image>[] columns;//分为几列的图片集合
	private int viewWidth;
	private int viewHeight;
	private int[] columnLengths;//分别标识每一例图片的总长度
	/**
	 * Scroll offset in content pixels. onDraw translates the canvas by its negative, and touch y
	 * values are turned into content coordinates by adding it.
	 */
	private int topPosition;
	private int direction;
	// Drives fling scrolling and reports its state to the handler
	private Scroller scroller = new Scroller(5) {
		@Override
		public void handle() {
			// Runs on the Timer thread as well as from stopScroll, which is why it uses
			// postInvalidate.
			topPosition = scroller.curY;
			postInvalidate(0, 0, viewWidth, viewHeight);
			if (handler != null) {
				handler.sendEmptyMessage(SCROLL_ING);
			}
		}
		
		@Override
		public void stop() {
			if (handler != null) {
				handler.sendEmptyMessage(SCROLL_STOP);
			}
		}
		
		@Override
		public void toBottom() {
			if (handler != null) {
				handler.sendEmptyMessage(SCROLL_TO_BOTTOM);
			}
		}
		
		@Override
		public void toTop() {
			if (handler != null) {
				handler.sendEmptyMessage(SCROLL_TO_TOP);
			}
		}
	};

	private GestureDetector gestureDetector;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	/**
	 * Paths added while width or height is still zero; onSizeChanged replays them in order.
	 */
	private ArrayList<String> srcTemp;
	private Handler handler;

	public WaterfallView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	public WaterfallView(Context context) {
		super(context);
		init(context);
	}
	
	public void setStrokeWidth(int w){
		strokeWidth=w;
		postInvalidate();
	}
	
	
	private void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		
		paintWhite=new Paint(Paint.ANTI_ALIAS_FLAG);
		paintWhite.setStyle(Paint.Style.FILL);
		paintWhite.setColor(Color.argb(255,0, 255, 255));
		paintWhite.setStrokeWidth(5);
		// This STROKE style replaces the earlier FILL, so the selection is drawn as a 5-pixel
		// outline.
		paintWhite.setStyle(Paint.Style.STROKE);
		imageList = new ArrayList<Image>();
		options = new BitmapFactory.Options();
		columnLengths = new int[N];
		columns = new ArrayList[N];
		for (int i = 0; i < N; i++) {
			columns[i] = new ArrayList<Image>();
		}
		gestureDetector = new GestureDetector(context,gestureListener);
		srcTemp = new ArrayList<String>();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// The size is now known, so queued paths are placed in the order they were added.
		for (int i = 0; i < srcTemp.size(); i++) {
			addImage(srcTemp.get(i));
		}
		srcTemp.clear();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Recycling sets every bitmap to null, so onDraw decodes visible images again if the view
		// is shown later.
		recycle();
	}
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch halts a running fling; stopScroll also calls handle() once, so topPosition
			// takes the scroller's last curY.
			scroller.stopScroll();
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (onClickListener != null) {
				onClickListener.onClick(WaterfallView.this);
			}
			return super.onSingleTapUp(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if (onLongClickListener != null) {
				onLongClickListener.onLongClick(WaterfallView.this);
			}
			super.onLongPress(e);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// GestureDetector reports the previous y minus the current y, so moving the finger up
			// gives a positive value and scrolls the content up.
			int eventDistanceY = (int) distanceY;
			topPosition += eventDistanceY;
			if (eventDistanceY > 0) {
				direction = DIRECTION_UP;
			}
			if (eventDistanceY < 0) {
				direction = DIRECTION_DOWN;
			}
			// The upper clamp comes first: with maxHeight 500 and viewHeight 800 it sets
			// topPosition to -300, and the next check raises that to 0.
			if (topPosition > maxHeight - viewHeight) {
				topPosition = maxHeight - viewHeight;
			}
			if (topPosition < 0) {
				topPosition = 0;
			}
			if (eventDistanceY != 0) {
				invalidate(0, 0, viewWidth, viewHeight);
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (velocityY < 0) {
				direction = DIRECTION_UP;
			}
			if (velocityY > 0) {
				direction = DIRECTION_DOWN;
			}
			// The velocity is negated because an upward fling has a negative velocityY but must
			// increase curY.
			scroller.scroll(0, maxHeight - viewHeight, topPosition,-(int) velocityY);
			return true;
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On both down and up, the image under the finger is found in content coordinates; while
		// fingerDown is true, drawChoosedState outlines that image.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			fingerDown=true;
			getImageIndex((int)event.getX(), topPosition+(int)event.getY());
			invalidate();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			getImageIndex((int)event.getX(), topPosition+(int)event.getY());
			fingerDown=false;
			invalidate();
		}
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
	
	/**
	 * When no image contains the point, this keeps its previous value.
	 */
	public int indexChoosed=-1;
	private int getImageIndex(int x,int y){
		for(int i=0;i<imageList.size();i++){
			if(imageList.get(i).contains(x, y)){
				indexChoosed=i;
				break;
			}
		}
		return indexChoosed;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.translate(0, -topPosition);
		for (int i = 0; i < imageList.size(); i++) {
			Image image = imageList.get(i);
			if (image.isVisiable(topPosition, viewHeight, options) && image.bitmap!=null && !image.bitmap.isRecycled()) {
				drawImage(image, canvas);
			} else if (image.isVisiable(topPosition, viewHeight, options) && image.bitmap==null) {
				// During a fling an empty placeholder is drawn instead of decoding, which keeps
				// the timer-driven frames cheap.
				if (scroller.isScrolling) {
					drawDefaultImage(image, canvas,paint);
				} else {
					// The returned index may be i-1, so the loop retries the same image after
					// memory has been freed.
					i = loadAndDrawImage(canvas, i, image);
				}
			}
		}
		drawChoosedState(canvas);
	}
	
	/**
	 * Decodes and draws one image. On OutOfMemoryError, it recycles bitmaps of images whose last
	 * isVisiable check was false: from the start of the list when scrolling up, and from the end
	 * otherwise. Because the check is a post-decrement of 30, it returns i-1 only on the 32nd
	 * recycled bitmap; if fewer are freed, it returns i and the image stays undrawn this pass.
	 */
	private int loadAndDrawImage(Canvas canvas, int i, Image image) {
		try {
			image.loadBitmap(options);
			drawImage(image, canvas);
		} catch (OutOfMemoryError error) {
			int recycleCount = 30;
			if (DIRECTION_UP == direction) {
				for (int j = 0; j < imageList.size(); j++) {
					if (!imageList.get(j).visiable && imageList.get(j).bitmap!=null) {
						imageList.get(j).recycle();
						if (recycleCount-- < 0) {
							return i-1;
						}
					}
				}
			} else {
				for (int j = imageList.size() - 1; j > -1; j--) {
					if (!imageList.get(j).visiable && imageList.get(j).bitmap!=null) {
						imageList.get(j).recycle();
						if (recycleCount-- < 0) {
							return i-1;
						}
					}
				}
			}
		}
		return i;
	}
	
	private void drawChoosedState(Canvas canvas){
		// The canvas is already translated, so the image's content coordinates are used as they
		// are.
		if(fingerDown && indexChoosed!=-1){
			Image imgTemp=imageList.get(indexChoosed);
			canvas.drawRect(imgTemp.leftPosition, imgTemp.topPosition, imgTemp.leftPosition+imgTemp.imageWidth, imgTemp.topPosition+imgTemp.imageHeight, paintWhite);
		}
	}
	
	private void drawDefaultImage(Image image, Canvas canvas,Paint paint) {
		// A light-gray fill with a white border and a centered circle; a 360x240 image gets a
		// circle of radius 48.
		if (defaultBitmap == null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(255, 240, 240, 240);
			canvas.drawRect(image.leftPosition, image.topPosition,
					image.leftPosition + image.imageWidth, image.topPosition
							+ image.imageHeight, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(255, 255, 255, 255);
			canvas.drawRect(image.leftPosition, image.topPosition,
					image.leftPosition + image.imageWidth, image.topPosition
							+ image.imageHeight, paint);
			canvas.drawCircle(image.leftPosition
					+ image.imageWidth / 2, image.topPosition
					+ image.imageHeight / 2, Math.min(image.imageWidth / 5,
					image.imageHeight / 5), paint);
		}
	}
	
	private void drawImage(Image image, Canvas canvas) {
		// loadBitmap scales decoded files to imageWidth x imageHeight, so the bitmap is drawn at
		// its position without a destination rectangle.
		canvas.drawBitmap(image.bitmap, image.leftPosition, image.topPosition, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawRect(image.leftPosition, image.topPosition,
				image.leftPosition + image.imageWidth, image.topPosition
						+ image.imageHeight, paint);
	}
	
	public void addImage(String src) {
		if (viewWidth * viewHeight == 0) {
			srcTemp.add(src);
		} else {
			int i = getNextColumnIndex();
			// Example: with viewWidth 1080 and N 3, column 2 gives a width of 360 and a left edge
			// of 1080*2/3 = 720; the image's top is that column's current length.
			Image image = new Image(src, options, viewWidth / N,
					columnLengths[i], viewWidth * i / N, imageList.size());
			imageList.add(image);
			columns[i].add(image);
			columnLengths[i] += image.imageHeight;
			computeMaxLength();
			postInvalidate();
		}
	}
	
	/**
	 * Strict > keeps the first column on ties: lengths {400, 300, 300} give 1.
	 */
	private int getNextColumnIndex() {
		int minIndex = 0;
		int minLength = columnLengths[minIndex];
		for (int i = 0; i < N - 1; i++) {
			if (minLength > columnLengths[i + 1]) {
				minIndex = i + 1;
				minLength = columnLengths[minIndex];
			}
		}
		return minIndex;
	}
	
	private void computeMaxLength() {
		maxHeight = columnLengths[0];
		for (int i = 0; i < N - 1; i++) {
			if (maxHeight < columnLengths[i + 1]) {
				maxHeight = columnLengths[i + 1];
			}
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
	
	public void recycle() {
		for (int i = 0; i < imageList.size(); i++) {
			imageList.get(i).recycle();
		}
	}
	
	public void setColumn(int n){
		// Once the view has a size, images are already placed in columns, so later calls are
		// ignored.
		if (viewWidth * viewHeight == 0) {
			N=n;
			columnLengths = new int[N];
			columns = new ArrayList[N];
			for (int i = 0; i < N; i++) {
				columns[i] = new ArrayList<Image>();
			}
		}
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void clear(){
		imageList.clear();
		srcTemp.clear();
		indexChoosed = -1;
		for(int i=0;i<N;i++){
			columnLengths[i] = 0;
			columns[i].clear();
		}
		// New images start again from the top.
		scroller.stopScroll();
		topPosition = 0;
		maxHeight = 0;
		postInvalidate();
	}
	
	/**
	 * One laid-out picture: a rectangle in content coordinates, a decode sample size, and a bitmap
	 * that is null until loaded or after recycling.
	 */
	private class Image {
		private String src;
		public Bitmap bitmap;
		private int scale;
		public int imageIndex;
		public int topPosition;
		public int leftPosition;
		public int imageWidth;
		public int imageHeight;
		public boolean visiable;

		public Image(String src, BitmapFactory.Options options,
				int reqImageWidth, int topPosition, int leftPosition, int index) {
			this.src = src;
			// A bounds-only decode returns null and fills only outWidth and outHeight. Example: a
			// 1440x1080 file in a 360-wide column gets scale 4 and height 270; a 300-wide file
			// gives 0, so scale becomes 1.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(src, options);
			scale = options.outWidth / reqImageWidth > 0 ? options.outWidth/ reqImageWidth : 1;
			this.topPosition = topPosition;
			this.leftPosition = leftPosition;
			imageWidth = reqImageWidth;
			imageHeight = (int) ((float)(options.outHeight * imageWidth) / options.outWidth);
			imageIndex = index;
			if(imageHeight==0){
				imageHeight = imageWidth;
			}
		}

		public void loadBitmap(BitmapFactory.Options options)throws OutOfMemoryError {
			// The options object is shared with the bounds decode in the constructor, so
			// inJustDecodeBounds must be cleared or the decode yields no pixels.
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			
			// The ".cache" file holds a copy already scaled and saved below. If the source also
			// fails, a blank RGB_565 bitmap of the laid-out size stands in, so the image is not
			// decoded again on every frame.
			Bitmap temp=BitmapFactory.decodeFile(src+".cache");
			if(temp==null){
				temp = BitmapFactory.decodeFile(src, options);
				if(temp==null){
					bitmap=Bitmap.createBitmap(imageWidth,imageHeight, Bitmap.Config.RGB_565);
				}else{
					bitmap = Bitmap.createScaledBitmap(temp, imageWidth,imageHeight, true);
					// createScaledBitmap can return the same object when the size already matches;
					// recycling temp then would destroy the bitmap being kept.
					if(bitmap!=temp){
						temp.recycle();
					}
					ImageUtils.save(bitmap, src+".cache");
				}
			}else{
				bitmap=temp;
			}
		}

		public boolean isVisiable(int parentTop, int height,
				BitmapFactory.Options options) {
			// The image counts as visible when its span overlaps [parentTop, parentTop + height);
			// the result is stored for the OutOfMemoryError recycling in loadAndDrawImage.
			if (parentTop < topPosition + imageHeight
					&& parentTop + height > topPosition) {
				visiable = true;
			} else {
				visiable = false;
			}
			return visiable;
		}

		public boolean contains(int x, int y) {
			// The bounds are strict, so a point exactly on a border matches no image.
			return x > leftPosition && x < leftPosition + imageWidth
					&& y > topPosition && y < topPosition + imageHeight;
		}

		public void recycle() {
			try {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			} finally {
				// The bitmap is set to null even if recycle threw, so onDraw treats the image as
				// unloaded and decodes it again.
				bitmap = null;
			}
		}
	}

	private Bitmap defaultBitmap;
	private BitmapFactory.Options options;
	/**
	 * Message what codes sent to the handler by the scroller callbacks.
	 */
	public static final int SCROLL_TO_BOTTOM = 0;
	public static final int SCROLL_TO_TOP = 1;
	public static final int SCROLL_STOP = 2;
	public static final int SCROLL_ING = 3;
	
	/**
	 * A fling driven by a java.util.Timer: each tick moves curY and calls the subclass callbacks
	 * on the timer thread.
	 */
	private abstract class Scroller {
		public int minY;
		public int maxY;
		public int curY;
		public boolean isScrolling;

		private Timer timer;
		private TimerTask task;
		private int times;
		private int velocity;
		private int interval;

		public Scroller(int interval) {
			this.interval = interval;
			isScrolling = false;
		}
		
		public void stopScroll(){
			if(isScrolling){
				// Only acts while a fling runs; handle() publishes the position where it stopped.
				task.cancel();
				timer.cancel();
				timer = null;
				isScrolling = false;
				handle();
			}
		}

		public void scroll(int minY, int maxY, int startY, int velocity) {
			this.curY = startY;
			this.minY = minY;
			this.maxY = maxY;
			this.velocity = velocity;
			times = 0;
			freshTask();
		}

		private void freshTask() {
			// A scroll still running stops here, so that one timer at a time moves curY, and a
			// scroll that ends stops its timer's thread too.
			if (timer != null) {
				timer.cancel();
			}
			final Timer timer = this.timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// The step shrinks linearly over 101 ticks, and the factors sum to 5050.
					// Velocity 2000 therefore travels about 2000*5050/10000 = 1010 pixels, a bit
					// less after integer truncation; at a 5 ms interval that takes about half a
					// second.
					curY += velocity * (100 - times) / 10000;
					// The fling ends after its 101st tick, or earlier when curY passes minY or
					// maxY, where it is clamped; handle() still runs on that final tick.
					if (100 == times++) {
						timer.cancel();
						isScrolling = false;
						stop();
					} else if (curY < minY) {
						curY = minY;
						timer.cancel();
						isScrolling = false;
						toTop();
					} else if (curY > maxY) {
						curY = maxY;
						timer.cancel();
						isScrolling = false;
						toBottom();
					}
					handle();
				}
			};
			// The first tick runs immediately, then one every interval milliseconds.
			timer.schedule(task, 0, interval);
			isScrolling = true;
		}
		
		public abstract void handle();
		public abstract void toTop();
		public abstract void toBottom();
		public abstract void stop();
	}
}
