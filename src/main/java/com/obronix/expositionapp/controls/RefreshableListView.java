/*
 * Adds a pull-down header and a load-more footer to a ListView, which serves as its own scroll
 * listener. Touches while the first row is visible move the header through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING, and the caller must call onRefreshComplete to return to DONE.
 * When scrolling stops on the last row, onLoadMore runs once and not again until
 * onLoadMoreComplete clears loading. Subclasses that override the scroll methods must call super
 * to keep these fields and triggers working.
 */
package com.obronix.expositionapp.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obronix.expositionapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、滑到底部加载更多的列表。列表自带一个头部（位置 0），调用者的第 n 项在位置 n+1。
 * 它记下可见范围和是否在滚动，供适配器读取。
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与头部露出距离之比 */
	private static final int RATIO = 2;

	/** 可见的第一项和最后一项（含头部） */
	public int firstVisibleIndex, lastVisibleIndex;
	public boolean isScrolling;
	/** 最近一次滚动是否朝列表末尾 */
	public boolean isScrollingToBottom;

	private final View header;
	private final ImageView arrow;
	private final ProgressBar headProgress;
	private final TextView tips, lastUpdated;
	/**
	 * Measured once in the constructor; the hidden header's top padding is its negative.
	 */
	private final int headerHeight;
	private final View footer;
	private final ProgressBar endingProgress;
	private final TextView endingTips;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private boolean canRefresh = true;
	private boolean canLoadMore = true;
	/**
	 * loaded means all data is in; loading means a load-more call has not yet been completed.
	 */
	private boolean loaded;
	private boolean loading;
	private int state = DONE;
	/**
	 * True from the moment a touch is seen at the top of the list until the finger lifts, with
	 * startY the Y where recording began.
	 */
	private boolean recording;
	private float startY;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.list_head, this, false);
		arrow = (ImageView) header.findViewById(R.id.head_arrowImageView);
		headProgress = (ProgressBar) header.findViewById(R.id.head_progressBar);
		tips = (TextView) header.findViewById(R.id.head_tipsTextView);
		lastUpdated = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified sizes because the list has not been laid out yet.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		// Added as not selectable, so taps on it are not item clicks; it takes position 0 and
		// shifts every caller row down by one.
		addHeaderView(header, null, false);
		footer = inflater.inflate(R.layout.list_ending, this, false);
		endingProgress = (ProgressBar) footer.findViewById(R.id.ending_progressBar);
		endingTips = (TextView) footer.findViewById(R.id.ending_tipsTextView);
		addFooterView(footer, null, false);
		// With no load-more listener yet, this hides the footer.
		updateFooter();
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
		updateFooter();
	}

	public void setCanreFresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		// Does not update the footer; it only blocks the trigger in onScrollStateChanged.
		this.canLoadMore = canLoadMore;
	}

	/** true：数据已全部加载，不显示“加载更多” */
	public void setload(boolean loaded) {
		this.loaded = loaded;
		updateFooter();
	}

	public void onRefreshComplete() {
		lastUpdated.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		// Returning to DONE hides the header again and ends REFRESHING, which re-enables pull
		// gestures.
		setState(DONE);
	}

	public void onLoadMoreComplete() {
		loading = false;
		updateFooter();
	}

	private void updateFooter() {
		// Hidden once all data is loaded, or when no load-more listener is set.
		footer.setVisibility(loaded || loadMoreListener == null ? View.GONE : View.VISIBLE);
		endingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		endingTips.setText(loading ? "正在加载..." : "加载更多");
	}

	private void setState(int newState) {
		state = newState;
		arrow.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		headProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		// The arrow is flipped 180 degrees only while releasing would refresh.
		arrow.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
		switch (newState) {
		case PULL_TO_REFRESH:
			tips.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			tips.setText("松开刷新");
			break;
		case REFRESHING:
			tips.setText("正在刷新...");
			// Only REFRESHING shows the full header and DONE hides it; in the pull states
			// onTouchEvent sets the padding itself.
			header.setPadding(0, 0, 0, 0);
			break;
		default:
			header.setPadding(0, -headerHeight, 0, 0);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canRefresh && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Recording can also start on a move, when the list reaches the top mid-gesture;
				// startY is then the Y at that moment.
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					startY = ev.getY();
				}
				// Example: with a 120-pixel header, a 300-pixel drag gives distance 150,
				// release-to-refresh and top padding 30; a 100-pixel drag gives 50,
				// pull-to-refresh and padding -70.
				int distance = (int) ((ev.getY() - startY) / RATIO);
				if (recording && distance > 0) {
					setState(distance >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					header.setPadding(0, distance - headerHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				// A refresh starts only if the header was pulled past its height and a listener
				// exists; otherwise the header snaps back out of view.
				if (state == RELEASE_TO_REFRESH && refreshListener != null) {
					setState(REFRESHING);
					refreshListener.onRefresh();
				} else {
					setState(DONE);
				}
				break;
			}
		}
		// Always passed on, so the list still scrolls normally during the pull gesture.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem != firstVisibleIndex) {
			// Left unchanged when the first position stays the same.
			isScrollingToBottom = firstVisibleItem > firstVisibleIndex;
		}
		firstVisibleIndex = firstVisibleItem;
		// Positions include the header and footer: five rows starting at position 3 give 3 to 7.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/** 滚动停下时刷新可见行；停在底部时加载更多 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isScrolling = scrollState != SCROLL_STATE_IDLE;
		if (isScrolling) {
			return;
		}
		// Redraws rows once scrolling stops, now that isScrolling is false.
		invalidateViews();
		// getCount includes the footer, so this fires when the footer row is visible at rest;
		// state must be DONE so it cannot start during a refresh.
		if (lastVisibleIndex == getCount() - 1 && canLoadMore && !loaded && !loading
				&& loadMoreListener != null && state == DONE) {
			loading = true;
			updateFooter();
			loadMoreListener.onLoadMore();
		}
	}
}
