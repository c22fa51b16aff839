/*
 * Draws 27 index letters down a button and maps touches to them: down and move jump the list to
 * that letter's first row and show the letter in an overlay, while any other action hides the
 * overlay. Height changes after the first layout are reported separately as the keyboard showing
 * or hiding. Jumps and the overlay need init, setListView and setAlphaIndexer; whatever is missing
 * is skipped.
 */
package com.obronix.expositionapp.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obronix.expositionapp.R;

import java.util.HashMap;

/**
 * 列表右侧的 A-Z 快速索引条：按住某个字母时跳到该字母的第一项，并在浮层里显示这个字母。
 * 它自身的尺寸变化反映软键盘的状态（窗口随键盘改变大小）。
 */
public class QuickAlphabeticBar extends ImageButton {

	private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** state：-3 键盘弹出，-2 键盘收起 */
	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}

	private TextView overlay;
	private ListView list;
	private HashMap<String, Integer> alphaIndexer;
	private IOnKeyboardStateChangedListener keyboardListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.a_z);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** 找到显示字母的浮层，每次重新排序后都会再调用 */
	public void init(Activity activity) {
		overlay = (TextView) activity.findViewById(R.id.fast_position);
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		keyboardListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 on the first layout, which is ignored; a shrinking height reports -3 and a
		// growing one -2.
		if (oldh != 0 && h != oldh && keyboardListener != null) {
			keyboardListener.onKeyboardStateChanged(h < oldh ? -3 : -2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = getHeight() / (float) LETTERS.length();
		// Each letter gets an equal slot; the text size is 80% of the slot height or of the width,
		// whichever is smaller, and the baseline sits at 0.8 of the slot.
		paint.setTextSize(Math.min(step * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length(); i++) {
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, step * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with height 540, y 100 gives 100 / 540 * 27 = 5, the letter E; the clamp keeps
		// touches above or below the bar on # or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length());
		index = Math.max(0, Math.min(LETTERS.length() - 1, index));
		String letter = LETTERS.substring(index, index + 1);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setBackgroundResource(R.drawable.a_z_click);
			if (overlay != null) {
				overlay.setText(letter);
				overlay.setVisibility(View.VISIBLE);
			}
			if (list != null && alphaIndexer != null && alphaIndexer.containsKey(letter)) {
				// Indexer values count data rows only, so the list's header rows are added.
				list.setSelection(alphaIndexer.get(letter) + list.getHeaderViewsCount());
			}
			break;
		default:
			setBackgroundResource(R.drawable.a_z);
			if (overlay != null) {
				overlay.setVisibility(View.GONE);
			}
			break;
		}
		// Always consumes the event, so this view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
}
