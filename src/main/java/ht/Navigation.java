/*
 * Shows a list of company events fetched by a POST request for the ID passed in the launching
 * intent; each event is wrapped in an Image that also holds its local picture path. onCreate
 * builds views, the adapter and the listeners, then starts the request, whose handler fills
 * dataList and attaches the adapter. getView loads each picture from disk, shows a default bitmap
 * and queues a download when the file is missing, and the download handler refreshes only for rows
 * in the visible window. The scroll listener keeps that window, the scroll direction and the
 * scrolling flag, which the AntiOOM methods use to pick which bitmaps to recycle.
 */
package ht;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.CompanyEvent;
import com.obronix.bean.CompanyEvents;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.exhibition.HuiHuiEGroupActivity;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 活动指南
 */
public class Navigation extends Activity implements AntiOOM, View.OnClickListener {
	/**
	 * Intent extra key whose string value is sent as "uid" in the event list request.
	 */
	public static final String INTENT_KEY_ID = "ID";
	private BaseAdapter adapter;

	private View.OnClickListener itemListener;
	/**
	 * Filled once by the event list handler; row positions in the adapter index straight into it.
	 */
	private ArrayList<Image<CompanyEvent>> dataList;

	TextView tvTitle;
	private ListView lv;
	String URL = "http://service.example//Exhibition/Home/Image";
	private AbsListView.OnScrollListener scrollListener;

	/**
	 * 滑动方向，true向下滑动，false向上滑动
	 */
	protected boolean isScrollingToBottom = true;

	/**
	 * 是否正在滑动
	 */
	private boolean isScrolling;

	/**
	 * 当前页面可见首条Item下标
	 */
	private int firstVisibleIndex;

	/**
	 * 当前页面可见最后一条Item下标
	 */
	private int lastVisibleIndex;

	/**
	 * 下载图片
	 */
	private void downloadImage(final CompanyEvent data, final int itemPosition) {
		// Same path that downloadEvents gives each Image, so after a download getBitmap finds the
		// file and stops throwing FileNotFoundException.
		String path = Static.ROOTPATH + "/" + data.ID + ".jpg";
		Handler h = new Handler() {
			public void handleMessage(Message msg) {
				// what codes: 0 saved, 1 storage failed, 2 server busy, 3 network error, 4 no
				// image on the server; only 0 triggers a refresh.
				if (msg.what == 0) {
					Log.e(Navigation.class.getSimpleName(), "图片下载成功，刷新页面，第一条："
							+ firstVisibleIndex + "|第二条："
							+ lastVisibleIndex + "|当前条：" + itemPosition);

					// 滑动过程时不刷新，这种情况由OnScrollListener处理
					// 因为不在页面内不刷新，在页面内才刷新
					if (!isScrolling) {
						// Rows outside the visible window are skipped, because getView reloads
						// them from disk when they scroll back in.
						if (itemPosition <= lastVisibleIndex
								&& itemPosition >= firstVisibleIndex) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (msg.what == 1) {
					Log.e(Navigation.class.getSimpleName(), "图片存储失败");
				} else if (msg.what == 2) {
					Log.e(Navigation.class.getSimpleName(), "图片未下载，服务器忙");
				} else if (msg.what == 3) {
					Log.e(Navigation.class.getSimpleName(), "图片未下载，网络异常");
				} else if (msg.what == 4) {
					Log.e(getClass().getName(), "服务器没有图片");
				}
			}
		};
		PictureDownloader.addDownloadTask(URL, data.ID, path, h);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		// Must run before downloadEvents, since the response handler adds to dataList and attaches
		// the adapter that are created here.
		initFields();
		downloadEvents();

	}

	/**
	 * Offers three actions for one event: open its details, open a map at its coordinates, or
	 * start the capture screen for indoor positioning.
	 */
	public void jumpChooser(final CompanyEvent e) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(new String[] { "展会详情", "导航到展会", "室内定位" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						switch (which) {
						case 0:
							// The event is saved and registered with the application before the
							// details screen starts, and its CateName is passed as the intent
							// action.
							e.save();
							i.setClass(Navigation.this,
									HuiHuiEGroupActivity.class);
							i.setAction(e.CateName);
							MyApplication.setExhibition(e, Navigation.this);
							startActivity(i);
							break;
						case 1:
							// A geo URI takes latitude first, so LocationY is passed as latitude
							// and LocationX as longitude, with the title as the query.
							Config.openMap(Navigation.this, "geo:" + e.LocationY
									+ "," + e.LocationX + "?q=" + e.Title);
							break;
						case 2:
							i.setClass(Navigation.this, CaptureActivity.class);
							i.setAction(Static.ACTION_GET_MY_POSITION);
							startActivity(i);
							break;
						}
					}
				});
		AlertDialog ad = b.create();
		ad.show();
	}


	public void initFields() {
		findView();
		dataList = new ArrayList<Image<CompanyEvent>>();
		adapter = new Adapter();
		itemListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row's view id was set to its position in getView, so this maps a click back
				// to its dataList entry.
				jumpChooser(dataList.get(v.getId()).getData());

			}
		};

		scrollListener = new AbsListView.OnScrollListener() {
			int position;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				System.out.println("onScrollStateChanged");
				// 滑动停止，刷新UI
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
					adapter.notifyDataSetChanged();
					// 开始滑动
				} else {
					isScrolling = true;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Direction is kept when the first visible item does not change, for example
				// during small scrolls inside one row.
				if (firstVisibleItem < firstVisibleIndex) {
					isScrollingToBottom = false;
				} else if (firstVisibleItem > firstVisibleIndex) {
					isScrollingToBottom = true;
				}
				firstVisibleIndex = firstVisibleItem;
				// This value is one past the last visible position: first item 3 with 5 visible
				// gives 8, while the last visible row is 7.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

		};
		lv.setOnScrollListener(scrollListener);

	}

	public void findView() {
		lv = (ListView) findViewById(R.id.listView);
		tvTitle = (TextView) findViewById(R.id.tv_title);
	}

	/**
	 * Attaching the adapter is what first makes the list show dataList.
	 */
	private void freshUI(String title) {
		lv.setAdapter(adapter);
	}

	private void downloadEvents() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("uid", getIntent().getStringExtra(INTENT_KEY_ID));
		System.out.println(getIntent().getStringExtra(INTENT_KEY_ID));
		HttpClients.PostData("http://service.example//Exhibition/Companys/GetActivityList", map, CompanyEvents.class, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				// Type 0 means the request returned a parsed CompanyEvents; anything else shows a
				// busy toast.
				if (type == 0) {
					CompanyEvents r = (CompanyEvents) b
							.getSerializable("Data");
					// Result 1 is the success code; each event becomes an Image with the default
					// bitmap and the cache path.
					if (r.Result == 1) {
						Image<CompanyEvent> d;
						for (CompanyEvent c : r.Data) {
							d = new Image<CompanyEvent>(
									Static.ROOTPATH + "/" + c.ID + ".jpg",
									Static.defaultBitmap, Static.CATCHPATH);
							d.setData(c);
							dataList.add(d);
						}

						// With no events the adapter is never attached, so the list stays empty.
						if (r.Data.length > 0) {
							freshUI(r.Data[0].Title);
						}
						System.out.println(Arrays.toString(r.Data));
					} else if (r.Result != 0) {
						int result = r.Result;
					}
				} else {
					Toast.makeText(Navigation.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 回收预览动态图片以外的图片
	 */
	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory",
				Navigation.class.getSimpleName() + " 内存溢出，释放内存");
		// Counts recycled bitmaps and stops once it equals the window size; for example, a window
		// of 3 to 8 frees at most 5 bitmaps, taken from the end the user is scrolling away from.
		int count = 0;
		if (isScrollingToBottom) {
			// 从上至下滑动，从上至下回收
			for (int i = 0; i < dataList.size(); i++) {
				if (i < firstVisibleIndex || i > lastVisibleIndex) {
					// 回收顶部item;
					if (dataList.get(i).getBitmap() == null) {
						continue;
					}
					count++;
					dataList.get(i).recycle();
					if (count == lastVisibleIndex - firstVisibleIndex) {
						break;
					}
				}
			}

		} else {
			// 从下至上滑动，从下至上回收
			for (int i = dataList.size() - 1; i > -1; i--) {
				if (i < firstVisibleIndex || i > lastVisibleIndex) {
					// 回收底部item;
					if (dataList.get(i).getBitmap() == null) {
						continue;
					}
					count++;
					dataList.get(i).recycle();
					if (count == lastVisibleIndex - firstVisibleIndex) {
						break;
					}
				}
			}
		}
	}

	/**
	 * 回收所有的图片资源
	 */
	@Override
	public void recycleAll() {
		Log.e("Anti-OOM", Navigation.class.getSimpleName() + " 释放内存中的Bitmap");
		// The list is hidden while every bitmap is recycled and shown again afterwards.
		lv.setVisibility(View.INVISIBLE);
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).recycle();
		}
		lv.setVisibility(View.VISIBLE);
	}

	/**
	 * 回收预览动态图片以外的图片
	 */
	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", Navigation.class.getSimpleName() + " 释放内存（删除不可见图片）");
		// Recycles rows before the first visible index and after the stored last index, keeping
		// the window's bitmaps.
		for (int i = 0; i < firstVisibleIndex; i++) {
			dataList.get(i).recycle();
		}
		for (int i = lastVisibleIndex + 1; i < dataList.size(); i++) {
			dataList.get(i).recycle();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			onBackPressed();
			break;
		}

	}

	/**
	 * Rows come straight from dataList; getView binds the picture and the four text fields.
	 */
	private class Adapter extends BaseAdapter {
		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(int position, View v, ViewGroup vg) {
			Image<CompanyEvent> img = dataList.get(position);
			Holder holder;
			// A new row view gets its holder and the shared click listener once, and reused views
			// take the holder from their tag.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.item_navigation, null);
				holder = new Holder();
				holder.ivMark = (ImageView) v.findViewById(R.id.iv_mark);
				holder.tvLocation = (TextView) v.findViewById(R.id.tv_location);
				holder.tvTime = (TextView) v.findViewById(R.id.tv_time);
				holder.tvPrice = (TextView) v.findViewById(R.id.tv_price);
				holder.tvTitle = (TextView) v.findViewById(R.id.tv_title);
				v.setTag(holder);
				v.setOnClickListener(itemListener);
			} else {
				holder = (Holder) v.getTag();
			}
			// Set on every bind because a reused view may have held another position.
			v.setId(position);
			try {
				holder.ivMark.setImageBitmap(img   
						.getBitmap(100));
			} catch (OutOfMemoryError e) {
				// 内存溢出，显示默认图片
				holder.ivMark.setImageBitmap(img.getDefaultBitmap());
				// After showing the default bitmap, bitmaps outside the visible window are freed
				// so later rows can load.
				releaseMemory();
			} catch (FileNotFoundException e1) {
				// 图片未下载，显示默认图片
				holder.ivMark.setImageBitmap(img.getDefaultBitmap());
				// While scrolling, the download is left to the idle refresh from the scroll
				// listener.
				if (!isScrolling) {
					// 开始下载图片
					downloadImage(img.getData(), position);
				}
			}
			holder.tvTitle.setText(img.getData().Title);
			holder.tvLocation.setText(img.getData().Address);
			holder.tvTime.setText(img.getData().Time);
			holder.tvPrice.setText(img.getData().Expense);
			return v;
		}
	}

	private class Holder {
		ImageView ivMark;

		TextView tvTitle;
		TextView tvLocation;
		TextView tvTime;
		TextView tvPrice;
	}
}
