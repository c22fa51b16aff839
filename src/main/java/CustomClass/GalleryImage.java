/*
 * Adds square layout state to an Image: a caller-set left/top position and side length, a
 * selection flag, and a visibility flag recomputed from the viewport's vertical span.
 */
package CustomClass;

import android.graphics.Bitmap;

public class GalleryImage extends Image {
	public int leftPosition;
	public int topPosition;
	public int size;

	private boolean visibility = true;
	private boolean selectionState = false;


	public GalleryImage(String src, Bitmap deafultBitmap, String cacheDirectory) {
		super(src, deafultBitmap,cacheDirectory);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPosition(int left, int top) {
		this.leftPosition = left;
		this.topPosition = top;
	}

	public void toggleSelection() {
		this.selectionState = !this.selectionState;
		System.out.println("toggleSelection()+" + this.selectionState);
	}

	public void setSelection(boolean b) {
		this.selectionState = b;
	}

	public boolean isVisiable() {
		return this.visibility;
	}

	public boolean isSelected() {
		return this.selectionState;
	}

	public boolean computeVisibility(int viewTop, int viewHeight) {
		// Visible when the image's vertical range from topPosition to topPosition + size overlaps
		// the view's range, e.g. top 200 and size 100 against viewTop 150 and height 60 gives 150
		// < 300 and 210 > 200, so true.
		if (viewTop < topPosition + size && viewTop + viewHeight > topPosition) {
			visibility = true;
		} else {
			visibility = false;
		}
		return visibility;
	}

	public boolean contains(int x, int y) {
		// Strict comparisons treat points on the image's edges as outside it.
		if (x > leftPosition && x < leftPosition + size && y > topPosition
				&& y < topPosition + size) {
			return true;
		} else {
			return false;
		}
	}

}
