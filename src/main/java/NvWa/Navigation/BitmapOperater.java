/*
 * Prepares bitmaps for textures: one method scales a bitmap so each side is a power of two, the
 * other draws a text label centred on a transparent bitmap.
 */
package NvWa.Navigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 纹理用的位图：OpenGL ES 1 的纹理边长须为 2 的幂。
 */
public class BitmapOperater {

	/** 缩放到边长为 2 的幂的新位图，原图回收 */
	public static Bitmap scaleBitmap(Bitmap src) {
		int width = powerOfTwo(src.getWidth());
		int height = powerOfTwo(src.getHeight());
		if (width == src.getWidth() && height == src.getHeight()) {
			return src;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		// The source is recycled, so callers must use only the returned bitmap; when no scaling is
		// needed the same object comes back unrecycled.
		src.recycle();
		return scaled;
	}

	/** 画有居中文字的透明位图，用作楼层标签 */
	public static Bitmap createFontMap(int width, int height, String text) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(height * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so (height - ascent - descent) / 2 puts the middle of the text at
		// the middle of the bitmap; a 64-pixel-high label gets 38.4-pixel text.
		canvas.drawText(text, width / 2f, (height - fm.ascent - fm.descent) / 2f, paint);
		return bitmap;
	}

	/**
	 * Returns the smallest power of two not below n: 300 gives 512, 256 stays 256, and any n up to
	 * 1 gives 1.
	 */
	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}
}
