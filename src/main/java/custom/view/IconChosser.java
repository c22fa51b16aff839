/*
 * Shows a photo fitted inside the view with a square crop frame the user drags over it, and
 * getIcon cuts the framed area out of the bitmap. setImageSrc and onSizeChanged both call
 * layoutImage, which needs both a bitmap and a size, so whichever comes second sets image and the
 * starting frame. place keeps frame inside image on every move, which lets getIcon map frame back
 * to bitmap pixels.
 */
package custom.view;

import CustomClass.ImageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileNotFoundException;

/**
 * 头像裁剪：显示照片，拖动方框选位置，getIcon 取出方框里的正方形头像。
 */
public class IconChosser extends View {
	/** 头像边长 */
	private static final int ICON_SIZE = 280;

	private Bitmap bitmap;
	/** 照片在视图中的位置 */
	private final RectF image = new RectF();
	/** 裁剪框 */
	private final RectF frame = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;

	public IconChosser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 照片按 EXIF 方向摆正并缩小后显示 */
	public void setImageSrc(String path) {
		try {
			bitmap = ImageUtils.getLimitedBitmap(path, 1000 * 1000);
		} catch (FileNotFoundException e) {
			bitmap = null;
		}
		layoutImage();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutImage();
	}

	private void layoutImage() {
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		// Fit inside the view: a 1000x500 bitmap in a 500x500 view gets scale min(0.5, 1) = 0.5, a
		// 500x250 image centred with 125 above and below, and a starting frame side of 200.
		float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		place(image.centerX(), image.centerY(), Math.min(w, h) * 0.8f);
	}

	/** 把方框放在 (cx, cy)，边长 side，限制在照片内 */
	private void place(float cx, float cy, float side) {
		// The centre is clamped so the whole square stays within image.
		cx = Math.min(Math.max(cx, image.left + side / 2), image.right - side / 2);
		cy = Math.min(Math.max(cy, image.top + side / 2), image.bottom - side / 2);
		frame.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, image, null);
		paint.setStyle(Paint.Style.FILL);
		// The four dim rectangles cover everything outside frame (above, below, left and right)
		// without overlapping.
		paint.setColor(0x99000000);
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		canvas.drawRect(frame, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves by the finger's change since the previous event, not since the press, so once
			// the frame stops at an edge it moves back as soon as the finger does.
			place(frame.centerX() + event.getX() - lastX, frame.centerY() + event.getY() - lastY, frame.width());
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}

	/** 方框内的正方形头像 */
	public Bitmap getIcon() {
		// scale turns view distances into bitmap pixels; the side is then cut to what fits from x
		// and y, so rounding in the float mapping cannot reach past the bitmap edge.
		float scale = bitmap.getWidth() / image.width();
		int x = (int) ((frame.left - image.left) * scale);
		int y = (int) ((frame.top - image.top) * scale);
		int side = Math.min((int) (frame.width() * scale), Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y));
		return Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, side, side), ICON_SIZE, ICON_SIZE, true);
	}
}
