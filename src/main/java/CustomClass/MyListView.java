/*
 * Builds on the refreshable list's own scroll tracking. Each scroll event first lets the base
 * class update its fields, then records the first visible position, the visible count and a
 * direction code. When scrolling stops, it refreshes the hooked adapter before the base class
 * redraws rows and possibly starts a load-more.
 */
package CustomClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.obronix.expositionapp.controls.RefreshableListView;

/**
 * 帖子列表：下拉刷新、加载更多，并记录可见范围、滚动方向和是否在滑动。
 */
public class MyListView extends RefreshableListView {

	public interface OnRefreshListener extends RefreshableListView.OnRefreshListener {
	}

	public interface OnLoadMoreListener extends RefreshableListView.OnLoadMoreListener {
	}

	public int firstVisibleItem, lastVisibleItem, visiableItemCount;
	/** 1 向列表末尾滚动，2 向列表开头滚动 */
	public int scrollDirection;
	public boolean isFling;
	private BaseAdapter adapter;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 滚动停下时刷新这个适配器 */
	public void hookAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// The direction keeps its previous value when the first visible position is unchanged, so
		// 1 or 2 always describes the last real move.
		if (firstVisibleItem > this.firstVisibleItem) {
			scrollDirection = 1;
		} else if (firstVisibleItem < this.firstVisibleItem) {
			scrollDirection = 2;
		}
		this.firstVisibleItem = firstVisibleItem;
		visiableItemCount = visibleItemCount;
		lastVisibleItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isFling = scrollState != SCROLL_STATE_IDLE;
		// The adapter is notified before super runs, so it rebinds while isFling is already false
		// and before the base class decides whether to load more.
		if (!isFling && adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onScrollStateChanged(view, scrollState);
	}
}
