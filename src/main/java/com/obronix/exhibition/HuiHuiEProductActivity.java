/*
 * Lists the products of the current exhibition, first from the local database table and then page
 * by page from a web service, with images loaded lazily from disk or downloaded. onCreate fills
 * products from the database, attaches the adapter and requests the page held in lastPage. The
 * scroll listener asks for the next page when the list rests on its last row, and the search
 * button, onResume and getData share key, lastPage and isSearch. A page 1 reply replaces the list
 * and later pages append to it. The AntiOOM methods recycle bitmaps outside the visible range
 * tracked by onScroll.
 */
package com.obronix.exhibition;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Product;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 产品
 * 
 */
public class HuiHuiEProductActivity extends BaseActivity implements AntiOOM {

	ListView cate_list;
	Button btn_search;
	EditText et_search;
	List<Image<Product>> products = new ArrayList<Image<Product>>();
	/**
	 * Parameter names of the list request built in getData.
	 */
	private final String EID = "eid", PAGE = "page", CATEID = "cateid",
			CID = "cid", KEY = "key", PRICE = "price";
	private int firstVisibleIndex;
	private int lastVisibleIndex;
	/**
	 * Page number of the last request; a search or filter resets it to 1, and the scroll listener
	 * advances it.
	 */
	private int lastPage = 1;
	/**
	 * isSearch makes the next reply report an empty or failed result; isScrolling makes getView
	 * skip bitmap loading while the list moves.
	 */
	private boolean isSearch = false, isScrolling;
	/**
	 * Search text last submitted; it is sent as the key parameter, and the text watcher compares
	 * against it to choose the button label.
	 */
	private String key = "";
	private String price = "";

	/**
	 * Static and sent with every request; onDestroy clears it together with cid.
	 */
	public static String cateid = "";

	public static String cid = "";
	/**
	 * When it equals the marker value checked in onResume, the list reloads from page 1; onPause
	 * clears it.
	 */
	public static String filter = "";
	HuiHuiExhibitionProductNewAdapter adapter;
	/**
	 * Direction of the last scroll, set by onScroll; releaseMemory uses it to choose which end to
	 * recycle from.
	 */
	protected boolean isScrollingToBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_product);
		btn_search = (Button) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.edit_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label selects the mode: the text watcher shows the search label while the
				// text differs from key, and the filter label otherwise.
				if (btn_search.getText().equals("搜  索")) {
					key = et_search.getText().toString();
					hideInput();
					isSearch = true;
					lastPage = 1;
					// Page 1 makes getData send even while a request is in flight, and its reply
					// replaces the list.
					getData(1);
					// Clearing the text fires the watcher, so the filter label is set after it to
					// keep that label.
					et_search.setText("");
					btn_search.setText("筛  选");
				} else if (btn_search.getText().equals("筛  选")) {
					startActivity(new Intent(HuiHuiEProductActivity.this,
							HuiHuiProductFilterActivity.class));
				}
			}
		});
		et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		et_search.addTextChangedListener(watcher);
		cate_list = (ListView) findViewById(R.id.exposition_cate_list);
		// Products of the current exhibition's companies are shown from the local table at once,
		// before any network reply.
		Cursor c = DBHelper
				.getDatabase()
				.rawQuery(
						"select ID,Name,Description,Price, UpdateOn from T_Product where CompanyID in (select CompanyID from T_ExhibitionCompany where ExhibitionID =?)",
						new String[] { MyApplication
								.getExhibition(HuiHuiEProductActivity.this).ID });
		while (c.moveToNext()) {
			Product product = new Product();
			product.ID = c.getString(0);
			product.Name = c.getString(1);
			product.Description = c.getString(2);
			product.Price = c.getString(3);
			product.UpdateOn = c.getLong(4);
			// Each image is keyed by the product ID as a file name under the root path and shows
			// the default bitmap until it loads.
			Image<Product> image = new Image<Product>(Static.ROOTPATH + "/"
					+ product.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
			image.setData(product);
			products.add(image);
		}
		c.close();
		adapter = new HuiHuiExhibitionProductNewAdapter();
		cate_list.setAdapter(adapter);
		getData(lastPage);
		cate_list.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(HuiHuiEProductActivity.this, android.R.anim.fade_in)));
		cate_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(HuiHuiEProductActivity.this,
						HuiHuiProductDetailActivity.class);
				// The product ID travels as the intent action; a missing or empty ID shows a toast
				// instead.
				if (null != products.get(position).getData().ID
						&& !products.get(position).getData().ID.toString()
								.equals("")) {
					// 传id
					intent.setAction(products.get(position).getData().ID);
					startActivity(intent);
				} else {
					Toast.makeText(HuiHuiEProductActivity.this, "无详情",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		cate_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 判断滚动方向
				if (firstVisibleItem < firstVisibleIndex) {
					isScrollingToBottom = false;
					// 向上滑动
				} else if (firstVisibleItem > firstVisibleIndex) {
					// 向下滑动
					isScrollingToBottom = true;
				}
				// These bounds are checked by releaseMemory, recycleInvisiable and the download
				// handler; lastVisibleIndex is one past the last visible row, e.g. first 4 with 6
				// visible gives 10.
				firstVisibleIndex = firstVisibleItem;
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 滚动停止
				if (scrollState == SCROLL_STATE_IDLE) {
					// Asks for the next page only when idle on the last row and no request is in
					// flight, since getData ignores a next page asked for meanwhile.
					if (view.getLastVisiblePosition() == view.getCount() - 1 && !isRequesting) {
						// Getting the next page here relies on isRequesting, so lastPage advances
						// only when a request is actually sent.
						getData(++lastPage);
					}
					isScrolling = false;
					// Redrawing after the list stops lets getView load the bitmaps it skipped
					// while scrolling.
					adapter.notifyDataSetChanged();
				} else {
					isScrolling = true;
					// Pending image downloads are dropped when scrolling starts; getView queues
					// them again once it stops.
					PictureDownloader.cancelAllTask();
				}

			}
		});
	}

	@Override
	protected void onResume() {
		cate_list.setVisibility(View.VISIBLE);
		// Reloads from page 1 when the filter marker is set; onPause clears filter, so a later
		// resume does not reload again.
		if (filter.equals("zheshifenlei")) {
			lastPage = 1;
			getData(lastPage);
		}
		super.onResume();
	}

	// 是否正在请求数据
	boolean isRequesting = false;
	// The latest request; the replies of earlier ones are dropped.
	private int requests;

	/**
	 * 网络获取数据
	 * 
	 * @param page
	 */
	public void getData(final int page) {
		// Only one request for a next page runs at a time; a first page (a new search or filter)
		// goes at once and replaces any request in flight. isRequesting is cleared only in the
		// handler, and it stays set if the reply arrives while the activity is finishing.
		if (!isRequesting || page == 1) {
			isRequesting = true;
			// Each request takes a new number that its handler captures, so a reply is used only
			// if no newer request has started since.
			final int request = ++requests;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(EID, MyApplication.getExhibition(HuiHuiEProductActivity.this).ID);
			params.put(PAGE, page);
			params.put(CATEID, cateid);
			params.put(CID, cid);
			params.put(KEY, key);
			params.put(PRICE, price);
			HttpClients.PostData("http://service.exhibition.example/Exhibition/Product/List",
					params, Product[].class, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// A reply to an older request leaves isRequesting set, because the
							// newer request's reply will clear it.
							if (!isFinishing() && request == requests) {
								Bundle b = msg.getData();
								int type = b.getInt("Type");
								if (type == 0) {
									Product[] pros = (Product[]) b
											.getSerializable("Data");
									
									// A first page replaces the list: old entries are dropped now,
									// but their product bitmaps are recycled only after a 5000 ms
									// delay.
									if(page==1&&products.size()>0){
										final List<Image<Product>> temp = new ArrayList<Image<Product>>();
										temp.addAll(products);
										products.clear();
										Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												for(Image<Product> old:temp){
													if(old.getData().Image!=null){
														old.getData().Image.recycle();
													}
												}
											}
										},5000);
									}
									// An empty reply to a search shows one toast; clearing
									// isSearch keeps later empty pages silent.
									if (isSearch && pros.length == 0) {
										isSearch = false;
										Toast.makeText(
												HuiHuiEProductActivity.this,
												"未查到您需要的数据,请重新搜索..",
												Toast.LENGTH_SHORT).show();
									}
									// Each received product is saved locally and appended with an
									// image keyed by its ID.
									for (Product item : pros) {
										item.save();
										Image<Product> image = new Image<Product>(
												Static.ROOTPATH + "/" + item.ID
														+ ".jpg",
												Static.defaultBitmap,
												Static.CATCHPATH);
										image.setData(item);
										products.add(image);
										item.save();
									}
								} else {
									// Any non-zero type counts as a failure, but only a search
									// reports it to the user.
									if (isSearch) {
										isSearch = false;
										Toast.makeText(
												HuiHuiEProductActivity.this,
												"网络连接异常，该功能无法使用.",
												Toast.LENGTH_SHORT).show();
									}
								}
								adapter.notifyDataSetChanged();
								// Clearing the flag after the list is updated lets the scroll
								// listener ask for the next page.
								isRequesting = false;
							}
						}
						
					});
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself available.
	 */
	public boolean isNetworkConnected() {
		if (this != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the search field's window token to close the keyboard.
		imm.hideSoftInputFromWindow(findViewById(R.id.edit_search)
				.getWindowToken(), 0);
	}

	/**
	 * Holds one row's views in the row's tag, so reused rows skip the view lookups.
	 */
	private class Holder {
		TextView text_name, text_description, text_price;
		ImageView img;

	}

	public class HuiHuiExhibitionProductNewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int position) {
			return products.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			final Product product = products.get(position).getData();
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.company_product_list_row, null);
				holder = new Holder();
				holder.img = (ImageView) convertView.findViewById(R.id.image);
				holder.text_name = (TextView) convertView
						.findViewById(R.id.title);
				holder.text_description = (TextView) convertView
						.findViewById(R.id.content);
				holder.text_price = (TextView) convertView
						.findViewById(R.id.price);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			try {
				// 滚动时不加载
				if (isScrolling && !products.get(position).isBitmapLoaded()) {
					holder.img.setImageBitmap(products.get(position).getDefaultBitmap());
				} else {
					holder.img.setImageBitmap(products.get(position).getBitmap(172, 182));
				}
			} catch (OutOfMemoryError e) {
				// 内存不足
				holder.img.setImageBitmap(products.get(position).getDefaultBitmap());
				// On low memory the row falls back to the default bitmap, and bitmaps outside the
				// visible range are recycled.
				releaseMemory();
			} catch (FileNotFoundException e) {
				holder.img.setImageBitmap(products.get(position).getDefaultBitmap());
				// A missing file triggers a download only when the list is idle and the product is
				// not yet marked as absent on the server.
				if (!isScrolling&&products.get(position).hasPictureInServer) {
					downloadImage(products.get(position), position);
				}
			}
			holder.text_name.setText(product.Name);
			holder.text_description.setText(product.Description);
			if (null != product.Price && product.Price.length() >= 1) {
				holder.text_price.setText("￥" + product.Price);
			} else {
				holder.text_price.setText("面议");
			}
			return convertView;
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Compares the whole text with the last submitted key.
			if (!s.toString().equals(key)) {
				btn_search.setText("搜  索");
			} else {
				btn_search.setText("筛  选");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	// 下载商品图片，完成后刷新可见项
	private void downloadImage(final Image<Product> pro,
			final int itemPosition) {

		String URL = "http://service.exhibition.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/" + pro.getData().ID + ".jpg";
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Code 0 means the image was stored; the list redraws only if the list is idle and
				// the item is still within the visible range. Code 4 marks the product so getView
				// stops requesting it.
				if (msg.what == 0) {

					if (!isScrolling && itemPosition <= lastVisibleIndex
							&& itemPosition >= firstVisibleIndex) {
						adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 1) {
					Log.e("ExpositionMessage", "图片存储失败");
				} else if (msg.what == 2) {
					Log.e("ExpositionMessage", "图片未下载，服务器忙");
				} else if (msg.what == 3) {
					Log.e("ExpositionMessage", "图片未下载，网络异常");
				} else if (msg.what == 4) {
					pro.hasPictureInServer = false;
				}

			}
		};

		// Passes a third of the screen width as the size argument for the download.
		PictureDownloader.addDownloadTask(URL, pro.getData().ID, targetPath,
				Static.screenWidth / 3, handler);
	}

	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		// Scrolling down recycles from the top of the list, otherwise from the bottom, skipping
		// the visible range. It stops after lastVisibleIndex minus firstVisibleIndex bitmaps, e.g.
		// 6 for rows 4 to 10.
		if (isScrollingToBottom) {
			for (int i = 0; i < products.size(); i++) {
				if (i >= firstVisibleIndex && i <= lastVisibleIndex) {
					continue;
				}
				if (products.get(i).isBitmapLoaded()) {
					recycledImage++;
					products.get(i).recycle();
					if (recycledImage == (lastVisibleIndex - firstVisibleIndex)) {
						break;
					}
				}
			}
		} else {
			for (int i = products.size() - 1; i > -1; i--) {
				if (i >= firstVisibleIndex && i <= lastVisibleIndex) {
					continue;
				}
				if (products.get(i).isBitmapLoaded()) {
					recycledImage++;
					products.get(i).recycle();
					if (recycledImage == (lastVisibleIndex - firstVisibleIndex)) {
						break;
					}
				}
			}
		}
	}

	@Override
	public void recycleAll() {
		Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
		// The list is hidden so it draws no recycled bitmaps; onResume shows it again.
		cate_list.setVisibility(android.view.View.GONE);
		for (int i = 0; i < products.size(); i++) {
			products.get(i).recycle();
		}
	}

	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		cate_list.setVisibility(android.view.View.GONE);
		// Keeps rows firstVisibleIndex - 1 through lastVisibleIndex; with 4 and 10, rows 0 to 2
		// and rows 11 onward are recycled.
		for (int i = 0; i < firstVisibleIndex - 1; i++) {
			products.get(i).recycle();
		}
		for (int i = lastVisibleIndex + 1; i < products.size(); i++) {
			products.get(i).recycle();
		}
	}

	@Override
	protected void onDestroy() {
		recycleAll();
		// Clearing cateid and cid means the next instance starts with no category filter.
		cateid = "";
		cid = "";
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		recycleInvisiable();
		filter = "";
		super.onPause();
	}

}
