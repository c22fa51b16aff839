/*
 * Shows a news feed for the current exhibition: the first five entries of one shared list fill an
 * auto-rotating image pager placed as the list header, and the remaining entries fill the rows
 * below. On create, cached rows are read from the local database; a second later the first page is
 * fetched from the server with MAXTIME as the time cursor. Reaching the bottom fetches the next
 * page using the last entry's publish time. Missing pictures are queued for download per entry,
 * and several paths recycle off-screen bitmaps to limit memory. A timer started in onResume
 * advances the pager every five seconds and is cancelled in onPause.
 */
package com.obronix.exhibition;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.ExpositionMessage;
import com.obronix.bean.ExpositionMessageResult;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.HuiHuiWebViewActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HuiHuiEInfoNewsAcitivty extends BaseActivity implements AntiOOM {
	private ViewPager viewPager;
	private View headView;
	private ListView listView;
	private int currentItem = 0;// 顶部图片手动切换到的图片
	private Adapter listAdapter;
	private ViewpagerAdapter viewpagerAdapter;
	private TimerTask task;
	
	/**
	 * Time cursor for the first page; downloadData compares against it to decide whether to
	 * replace the whole list instead of appending.
	 */
	private final long MAXTIME = 1588498218883L;//最大时间 
	
	/**
	 * Indices 0 to 4 feed the pager and index 5 onward feed list row 0 onward; both adapters and
	 * every recycling method read this same list.
	 */
	private ArrayList<Image<ExpositionMessage>> dataList = new ArrayList<Image<ExpositionMessage>>();
	/**
	 * Set once a page comes back empty; after that downloadData only shows a toast.
	 */
	private boolean noMoreData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_info_news);
		// Order matters: findView locates viewPager before setHeadview sizes it, and setHeadview
		// creates viewpagerAdapter before freshViewPager hands it to the pager.
		findView();
		setHeadview();
		setListView();
		loadLocalData();
		freshViewPager();

		// The first network request is delayed one second, so the cached rows loaded above are
		// shown first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				downloadData(MAXTIME);
			}
		}, 1000);
	}

	private void findView() {
		listView = (ListView) findViewById(R.id.information_info_list);
		headView = getLayoutInflater().inflate(
				R.layout.huihui_info_viewpager, null);
		// The header must be added before setListView calls setAdapter; it also shifts every
		// ListView position by one.
		listView.addHeaderView(headView);
		viewPager = (ViewPager) headView.findViewById(R.id.vp);
	}

	private void setListView() {
		listAdapter = new Adapter();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Equal positions leave the direction unchanged, so a still scroll keeps the last
				// known direction.
				if (firstVisibleItem < HuiHuiEInfoNewsAcitivty.this.firstVisibleIndex)
					
					isScrollingToBottom = false;
				else if(firstVisibleItem > HuiHuiEInfoNewsAcitivty.this.firstVisibleIndex)
					isScrollingToBottom = true;
				
				HuiHuiEInfoNewsAcitivty.this.firstVisibleIndex = firstVisibleItem;
				HuiHuiEInfoNewsAcitivty.this.lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
					// Rows bound during scrolling got the default bitmap; refreshing on idle makes
					// getView decode the real pictures.
					listAdapter.notifyDataSetChanged();
				} else {
					isScrolling = true;

					// Queued downloads are dropped while moving, since their rows may already be
					// off screen.
					PictureDownloader.cancelAllTask();
				}
				
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE //已经停止滚动
						&& view.getLastVisiblePosition() == view.getCount() -1 //已经滚动到最后一个
						&& dataList.size() > 4//页面上有数据
						){
					// Example with 12 entries: the adapter has 7 rows, last is 6, and index 11 is
					// the final entry, whose PublishTime becomes the cursor for the next page.
					int last = listAdapter.getCount()-1;
					// adapter positions are offset by the 5 pager items
					long newtime = dataList.get(last + 5).getData().PublishTime;
					downloadData(newtime);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(HuiHuiEInfoNewsAcitivty.this,
						HuiHuiWebViewActivity.class);
				Bundle bun = new Bundle();
				// Position 0 is the header, so row i arrives as position i+1 and its entry sits at
				// index i+5, which is position+4.
				bun.putString("url", dataList.get(position + 4).getData().URL);
				intent.putExtras(bun);
				startActivity(intent);
			}
		});
		listView.setAdapter(listAdapter);
	}

	private void loadLocalData() {
		// Reads at most 9 cached rows, highest DisplayOrder first; PublishTime is not read, so
		// paging relies on server rows.
		Cursor cursor = DBHelper.getDatabase().rawQuery(
				"select ID, Title, Content, UpdateOn, URL from T_Information order by DisplayOrder desc limit 0,9", new String[0]);
		while (cursor.moveToNext()) {
			ExpositionMessage item = new ExpositionMessage();
			item.ID = cursor.getString(0);
			item.Title = cursor.getString(1);
			item.Content = cursor.getString(2);
			item.UpdateOn = cursor.getLong(3);
			item.URL = cursor.getString(4);
			
			// The picture is looked up by entry ID under Static.ROOTPATH, the same path
			// downloadImage writes to.
			Image<ExpositionMessage> image = new Image<ExpositionMessage>(Static.ROOTPATH + "/" + item.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
			image.setData(item);
			dataList.add(image);
		}
		cursor.close();
	}
	
	private void downloadImage(final Image<ExpositionMessage> news, final int itemPosition, final int width){
		String URL = "http://newsservice.example//Exhibition/Home/Image";
		final String targetPath = Static.ROOTPATH + "/" + news.getData().ID + ".jpg";
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// Code 0 means the picture was stored; the view is refreshed only when idle, so
				// downloads finishing during a scroll do not force redraws.
				if(msg.what == 0){
					if(isScrolling == false){
						// Indices below 5 belong to the pager, which is rebuilt and moved to the
						// page that finished.
						if(itemPosition < 5){
							currentItem = itemPosition;
							viewPager.setAdapter(viewpagerAdapter);
							if (viewpagerAdapter.pageCount > 0)
								viewPager.setCurrentItem(currentItem
										% viewpagerAdapter.pageCount, true);
						}else{
							// Other entries refresh the list only if their row falls near the
							// visible window.
							if(itemPosition - 5 <= lastVisibleIndex && itemPosition - 5 >= firstVisibleIndex)
								listAdapter.notifyDataSetChanged();
						}
					}
				}
				else if(msg.what == 1){
					Log.e("ExpositionMessage", "图片存储失败");
				}
				else if(msg.what == 2){
					Log.e("ExpositionMessage", "图片未下载，服务器忙");
				}
				else if(msg.what == 3){
					Log.e("ExpositionMessage", "图片未下载，网络异常");
				}else if(msg.what == 4){
					// Code 4 clears the flag, so later bindings stop requesting a picture the
					// server does not have.
					news.hasPictureInServer = false;
				}
			}
		};
		PictureDownloader.addDownloadTask(URL, news.getData().ID, targetPath, width, handler);
	}
	
	@Override
	protected void onResume() {
		// Restores the list that recycleInvisiable hides in onPause, then restarts the rotation
		// timer.
		listView.setVisibility(View.VISIBLE);
		init();
		super.onResume();
	}
	
	/**
	 * Raw screen position of the last ACTION_DOWN, compared with the ACTION_UP position to detect
	 * a horizontal swipe over the pager.
	 */
	float x = 0, y = 0;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				x = ev.getRawX();
				y = ev.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				int[] location = new int[2];
				viewPager.getLocationOnScreen(location);
				int height = viewPager.getHeight();
				// Only releases whose press started within the pager's vertical span count; a move
				// of more than 10 pixels left advances a page and a move to the right goes back.
				if (y < location[1] + height && y > location[1]) {
					if (x - ev.getRawX() > 10) {
						if (viewPager.getCurrentItem() + 1 != viewpagerAdapter
								.getCount()) {
							if (viewPager.getCurrentItem() < viewpagerAdapter
									.getCount()) {
								viewPager.setCurrentItem(viewPager
										.getCurrentItem() + 1);
								return true;
							}
						} else {
							// On the last page a left swipe is consumed without moving, so the
							// pager does not wrap.
							return true;
						}
					} else if (x - ev.getRawX() < -10) {
						if (viewPager.getCurrentItem() > 0) {
							viewPager.setCurrentItem(viewPager
									.getCurrentItem() - 1);
						}
						// A right swipe is consumed even on page 0, where nothing changes.
						return true;
					}
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void downloadData(final long last_time) {
		System.out.println("downloadData");
		if(noMoreData){
			Toast.makeText(this, "没有更多数据了", Toast.LENGTH_SHORT).show();
		}else{
			HashMap<String, Object> map = new HashMap<>();
			map.put("eid", MyApplication.getExhibition(this).ID);
			map.put("time", last_time);
			HttpClients.PostData("http://newsservice.example/Exhibition/News/List3", map,
					ExpositionMessageResult.class, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int type = b.getInt("Type");
					if (type == 0) {
						ExpositionMessageResult infomations = (ExpositionMessageResult) b
								.getSerializable("Data");
						if (infomations.Result == 1) {
							// A first-page reply replaces everything, including the cached rows
							// from loadLocalData, after freeing their bitmaps.
							if(last_time == MAXTIME){
								recycleAll();
								dataList.clear();
							}
							for (ExpositionMessage item : infomations.Data) {
						
								Image<ExpositionMessage> image = new Image<ExpositionMessage>(Static.ROOTPATH + "/" + item.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
								image.setData(item);
								dataList.add(image);
								
								// Each fetched item has save called on it as it is added.
								item.save();
							}
							// An empty page marks the end of the feed; any later request stops at
							// the toast.
							if (infomations.Data.length > 0) {
								listAdapter.notifyDataSetChanged();
							}else{
								noMoreData = true;
							}
							freshViewPager();
						}
					} else {
						// If the first request fails and no rows are shown, local rows are loaded so
						// the screen still has content. Failed paging requests are ignored.
						if(last_time == MAXTIME && dataList.isEmpty()){
							loadLocalData();
							freshViewPager();
						}
					}
				}
			});
		}
	}

	private void freshViewPager() {
		// With no entries the whole header, pager and dots, is hidden.
		if(dataList.size() == 0){
			headView.setVisibility(View.GONE);
		}else{
			headView.setVisibility(View.VISIBLE);
			headView.findViewById(R.id.v_dot01).setVisibility(View.GONE);
			headView.findViewById(R.id.v_dot02).setVisibility(View.GONE);
			headView.findViewById(R.id.v_dot03).setVisibility(View.GONE);
			headView.findViewById(R.id.v_dot04).setVisibility(View.GONE);
			// One indicator dot per entry up to five: for example, 3 entries leave dots 01 and 02
			// visible beside dot00, which is never hidden here.
			int s = dataList.size();
			if (s > 1)
				headView.findViewById(R.id.v_dot01)
						.setVisibility(View.VISIBLE);
			if (s > 2)
				headView.findViewById(R.id.v_dot02)
						.setVisibility(View.VISIBLE);
			if (s > 3)
				headView.findViewById(R.id.v_dot03)
						.setVisibility(View.VISIBLE);
			if (s > 4)
				headView.findViewById(R.id.v_dot04)
						.setVisibility(View.VISIBLE);
			
			// Resetting the adapter makes the pager call getCount again and rebuild its pages from
			// the current list.
			viewPager.setAdapter(viewpagerAdapter);
		}
	}

	private void init() {
		// The handler is created on the main thread, so the timer thread only posts a message and
		// the pager is moved on the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				if (dataList.size() > 0) {
					// The counter wraps to 0 at Integer.MAX_VALUE; the modulo picks the page, so
					// with 5 pages currentItem 4 becomes 5 and shows page 0.
					if (currentItem < Integer.MAX_VALUE)
						currentItem++;
					else
						currentItem = 0;
					if (viewpagerAdapter.pageCount > 0)
						viewPager.setCurrentItem(currentItem
								% viewpagerAdapter.pageCount, true);
				}
			}
		};
		Timer timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		};
		// First switch after 5 seconds, then every 5 seconds; task is kept so onPause can cancel
		// it.
		timer.schedule(task, 5000, 5000);
	}

	private class ViewpagerAdapter extends PagerAdapter {
		/**
		 * Cached by getCount and also read by the rotation timer and download handler to wrap page
		 * numbers.
		 */
		int pageCount;
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// The pager shows at most five entries, indices 0 to 4 of dataList.
			if (dataList.size() < 5) {
				pageCount = dataList.size();
			}else{
				pageCount = 5;
			}
			return pageCount;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			ImageView iv = new ImageView(HuiHuiEInfoNewsAcitivty.this);
			iv	.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HuiHuiEInfoNewsAcitivty.this,
							HuiHuiWebViewActivity.class);
					Bundle bun = new Bundle();
					bun.putString("url", dataList.get(position).getData().URL);
					intent.putExtras(bun);
					startActivity(intent);
				}
			});
			try {
				// Decodes at half the pager's size; a missing file shows the default and requests
				// a screen-width download, and memory exhaustion frees other bitmaps.
				iv.setImageBitmap(dataList.get(position).getBitmap(viewPager.getLayoutParams().width/2, viewPager.getLayoutParams().height/2));
			} catch (FileNotFoundException e) {
				iv.setImageBitmap(Static.defaultBitmap);
				if(dataList.get(position).hasPictureInServer == true){
					if(dataList.get(position).hasPictureInServer == true)
						downloadImage(dataList.get(position), position, Static.screenWidth);
				}
			}catch(OutOfMemoryError e){
				iv.setImageBitmap(Static.defaultBitmap);
				releaseMemory();
			}
			((ViewPager) view).addView(iv);
			return iv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	public class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Rows start at entry 5, so fewer than 6 entries means no rows; 12 entries give 7
			// rows.
			return dataList.size() < 6 ? 0 : dataList.size()-5;
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position - 5);
		}

		@Override
		public long getItemId(int position) {
			return position - 5;
		}

		private class Holder {
			TextView tvTitle;
			ImageView iv;
			TextView tvContent;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			// Converts the row index to the dataList index by skipping the five pager entries.
			final int position = i + 5;
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.exposition_information_info_row, null);
				holder.iv = (ImageView) convertView
						.findViewById(R.id.exposition_information_info_image);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.exposition_information_info_content);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.exposition_information_info_title);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			ExpositionMessage data = dataList.get(position).getData();
			holder.tvTitle.setText(data.Title);
			holder.tvContent.setText(data.Content);
			try {
				// While scrolling, pictures not yet in memory are not decoded; the default stands
				// in until scrolling stops.
				if(isScrolling == true && dataList.get(position).isBitmapLoaded() == false){
					holder.iv.setImageBitmap(dataList.get(position).getDefaultBitmap());
				}else{
					holder.iv.setImageBitmap(dataList.get(position).getBitmap(186, 124));
				}
			} catch (FileNotFoundException e) {
				holder.iv.setImageBitmap(Static.defaultBitmap);
				// Downloads start only when idle, at a third of the screen width, matching the
				// small row thumbnail.
				if(dataList.get(position).hasPictureInServer == true)
					if(isScrolling == false)
						downloadImage(dataList.get(position), position, Static.screenWidth/3);
			}catch(OutOfMemoryError e){
				holder.iv.setImageBitmap(Static.defaultBitmap);
				releaseMemory();
			}
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		// Frees every entry's bitmap before the activity goes away.
		recycleAll();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Navigation 释放内存（删除不可见图片）
		recycleInvisiable();
		// task is the one assigned by init in the last onResume.
		task.cancel();
		super.onPause();
	}
	
	@Override
	public void recycleAll() {
		listView.setVisibility(View.GONE);
		// The list is hidden while bitmaps are recycled and shown again after.
		for(int i = 0; i < dataList.size(); i++)
			dataList.get(i).recycle();
		listView.setVisibility(View.VISIBLE);
	}
	

	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		//当滑动时，有超出缓存范围的item可以删除
		listView.setVisibility(View.GONE);
		if(dataList.size() >= 6){
			// Recycles entries from index 5 below firstVisibleIndex+5 and from lastVisibleIndex+6
			// onward; with first 10 and last 15 that is indices 5 to 14 and 21 to the end.
			for(int i = 5; i - 6 < firstVisibleIndex - 1; i++)
				dataList.get(i).recycle();
			for(int i = lastVisibleIndex + 6; i < dataList.size(); i++)
				dataList.get(i).recycle();
		}
	}

	/**
	 * ListView positions, header included, of the first visible item and one past the last,
	 * updated on every scroll callback.
	 */
	private int firstVisibleIndex, lastVisibleIndex;
	/**
	 * Direction of the latest scroll; it chooses which end of the list releaseMemory recycles
	 * from.
	 */
	protected boolean isScrollingToBottom = true;
	private boolean isScrolling;
	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		// Scans from the top when scrolling down and from the bottom when scrolling up, recycling
		// only loaded bitmaps outside the visible window widened by one.
		if(isScrollingToBottom){
			for(int i = 0; i < dataList.size(); i++){
				if(i - 5 < firstVisibleIndex - 1 || i - 5 > lastVisibleIndex + 1){
					if(dataList.get(i).isBitmapLoaded() == true){
						recycledImage ++;
						dataList.get(i).recycle();
						// Stops once as many images as the window spans are freed: with first 3
						// and last 8, after 5.
						if(recycledImage == lastVisibleIndex - firstVisibleIndex){
							break;
						}
					}
				}
			}
		}
		else{
			for(int i = dataList.size() - 1; i > -1; i--){
				if(i - 5 < firstVisibleIndex - 1 || i - 5 > lastVisibleIndex + 1){
					if(dataList.get(i).isBitmapLoaded() == true){
						recycledImage ++;
						dataList.get(i).recycle();
						if(recycledImage == lastVisibleIndex - firstVisibleIndex)
							break;
					}
				}
			}
		}
	}

	private void setHeadview() {
		// Height is two thirds of the screen width: 1080 gives 720.
		viewPager.getLayoutParams().height = (int) (Static.screenWidth * 0.6667f);
		viewPager.getLayoutParams().width = Static.screenWidth;
		
		viewpagerAdapter = new ViewpagerAdapter();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Maps a page to its indicator dot; every position from 4 up uses dot04.
			public View getView(int position) {
				if (position == 0)
					return headView.findViewById(R.id.v_dot00);
				else if (position == 1)
					return headView.findViewById(R.id.v_dot01);
				else if (position == 2)
					return headView.findViewById(R.id.v_dot02);
				else if (position == 3)
					return headView.findViewById(R.id.v_dot03);
				else
					return headView.findViewById(R.id.v_dot04);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The timer continues from here, so a manual swipe is not undone by the next
				// automatic step.
				currentItem = position;// 顶部图片手动切换时，记录当前页值，定时切换时，从记录值+1
				for (int i = 0; i < 5; i++) {
					if (i == position)
						getView(i).setBackgroundResource(
								R.drawable.huihui_circle_red);
					else
						getView(i).setBackgroundResource(
								R.drawable.huihui_circle_white);
				}
			}
		});
	}

}
