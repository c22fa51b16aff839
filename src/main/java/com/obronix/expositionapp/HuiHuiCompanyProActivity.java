/*
 * Lists one company's products: rows from the local T_Product table that match companyId show
 * first, then the server's page 1 replaces them and later pages are appended when the list stops
 * scrolling at its last row. Each server product is saved locally with the current exhibition's ID
 * before it is listed. Row pictures are read from ROOTPATH/<ID>.jpg, and a missing file starts a
 * download when the list is idle. The scroll listener records the visible range and direction,
 * which releaseMemory, recycleAll and recycleInvisiable use to free bitmaps on out-of-memory
 * errors, pause and destroy.
 */
package com.obronix.expositionapp;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Product;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.exhibition.HuiHuiProductDetailActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HuiHuiCompanyProActivity extends BaseActivity implements AntiOOM {

	/**
	 * Backing list of the adapter; each Image pairs a Product with its local picture path, and the
	 * list is replaced on page 1 and appended to on later pages.
	 */
	List<Image<Product>> products = new ArrayList<Image<Product>>();
	String companyId = "";
	ProductNewAdapter adapter;
	ListView lv_product;
	protected boolean isScrollingToBottom;
	private boolean isScrolling;
	/**
	 * Set in onScroll; with lastVisibleIndex it bounds the rows that the memory-release methods
	 * keep.
	 */
	private int firstVisibleIndex;
	/**
	 * First visible position plus visible count, so one past the last visible row, e.g. first 3
	 * and count 5 give 8.
	 */
	private int lastVisibleIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_company_product);

		// Without the extra, companyId stays "" for both the local query and the server request.
		if (getIntent().getStringExtra("companyId") != null) {
			companyId = getIntent().getStringExtra("companyId");
		}
		
		// Local rows are listed at once, before the server replies.
		Cursor cursor = DBHelper
				.getDatabase()
				.rawQuery(
						"select ID,Name,Description,Price, UpdateOn from T_Product where CompanyID=?",
						new String[] { companyId });
		while (cursor.moveToNext()) {
			Product product = new Product();

			product.ID = cursor.getString(0);
			product.Name = cursor.getString(1);
			product.Description = cursor.getString(2);
			product.Price = cursor.getString(3);
			product.UpdateOn = cursor.getLong(4);

			Image<Product> p = new Image<Product>(Static.ROOTPATH + "/"
					+ product.ID + ".jpg", Static.defaultBitmap,
					Static.CATCHPATH);
			p.setData(product);
			products.add(p);
		}
		cursor.close();
		lv_product = (ListView) findViewById(R.id.product_list);
		adapter = new ProductNewAdapter();
		lv_product.setAdapter(adapter);
		
		lv_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(HuiHuiCompanyProActivity.this,HuiHuiProductDetailActivity.class);
				// An item with a null or empty ID shows a toast instead of the detail screen; a
				// usable ID is passed as the intent's action.
				if (products.get(position).getData().ID != null && !products.get(position).getData().ID.toString().equals(""))
				{
					intent.setAction(products.get(position).getData().ID);
					startActivity(intent);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				else
				{
					Toast.makeText(HuiHuiCompanyProActivity.this, "无详情", Toast.LENGTH_SHORT).show();
				}

			}
		});
		lv_product.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Page 1 is requested at the end of onCreate, so scroll loading starts at 2; the
			// counter advances on every request, even one that later fails.
			int _page = 2;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// An unchanged or larger first position counts as moving toward the bottom;
				// releaseMemory uses this to choose the end it recycles from.
				if (firstVisibleItem < firstVisibleIndex) {
					isScrollingToBottom = false;
				} else {
					isScrollingToBottom = true;
				}
				firstVisibleIndex = firstVisibleItem;
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 停止滚动
					isScrolling = false;
					// The next page is requested only when scrolling stops with the last item
					// visible.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						getData(_page++);
					}
				} else {
					isScrolling = true;
					// Any scrolling cancels pending downloads, and getView starts no download
					// while isScrolling is set.
					PictureDownloader.cancelAllTask();
				}
			}
		});

		getData(1);
	}

	/**
	 * Posts the company ID and page number to the product list service; the reply reaches the
	 * Handler below, which no longer touches views once the activity is finishing.
	 */
	void getData(final int pageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cid", companyId);
		params.put("page", pageIndex);
		params.put("cateid","");
		params.put("key","");
		params.put("price","");
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Product/List",
				params, Product[].class, new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						if (HuiHuiCompanyProActivity.this.isFinishing()) {
							return;
						}

						final Bundle b = msg.getData();
						// Type 0 means success with a Product array under "Data"; any other type
						// only updates the empty-list text.
						int type = b.getInt("Type");

						if (type == 0) {
							final Product[] data = (Product[]) b
									.getSerializable("Data");
							// Page 1 swaps out the whole list: the old entries move to temp and
							// products is emptied before the new data is added.
							if (pageIndex == 1) {
								if (data.length == 0) {
									findViewById(R.id.company_product_text).setVisibility(
											View.VISIBLE);
								} else {
									findViewById(R.id.company_product_text)
											.setVisibility(View.GONE);
								}
								
								final List<Image<Product>> temp = new ArrayList<Image<Product>>();
								temp.addAll(products);
								products.clear();
								
								//延迟5秒再回收旧列表中的图片
								new Handler().postDelayed(new Runnable(){
									@Override
									public void run() {
										// Only the Image bitmap of each old Product is recycled
										// here, five seconds later.
										for(Image<Product> old:temp)
										{
											if(old.getData().Image!=null)
											{
												old.getData().Image.recycle();
											}
										}
									}
								}, 1000*5);
							}
							// Each product gets the current exhibition's ID and is saved before it
							// is appended.
							for (Product product : data) {
								product.ExhibitionID = MyApplication.getExhibition(
										HuiHuiCompanyProActivity.this).ID;
								product.save();
								Image<Product> image = new Image<Product>(
										Static.ROOTPATH + "/" + product.ID + ".jpg",
										Static.defaultBitmap, Static.CATCHPATH);
								image.setData(product);
								products.add(image);
							}
							adapter.notifyDataSetChanged();
						} else {
							// On failure the empty-list text shows only when nothing is listed.
							if (products.size() == 0) {
								findViewById(R.id.company_product_text).setVisibility(
										View.VISIBLE);
							} else {
								findViewById(R.id.company_product_text)
										.setVisibility(View.GONE);
							}
						}
					}
				}); 
	}

	public class ProductNewAdapter extends BaseAdapter {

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
			Product product = products.get(position).getData();

			View view = convertView;
			Holder holder;
			// A recycled row reuses the child views cached in its Holder tag.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.company_product_list_row, null);
				holder = new Holder();
				holder.img = (ImageView) view.findViewById(R.id.image);
				holder.text_name = (TextView) view.findViewById(R.id.title);
				holder.text_description = (TextView) view
						.findViewById(R.id.content);
				holder.text_price = (TextView) view.findViewById(R.id.price);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			try {
				// While scrolling, a row whose bitmap is not yet loaded shows the default picture
				// instead of loading it.
				if(isScrolling && !products.get(position).isBitmapLoaded())
				{
					holder.img.setImageBitmap(products.get(position).getDefaultBitmap());
				}
				else
				{
					holder.img.setImageBitmap(products.get(position).getBitmap(172, 182));
				}
			} catch (OutOfMemoryError e) {
				holder.img.setImageBitmap(products.get(position)
						.getDefaultBitmap());
				releaseMemory();
			} catch (FileNotFoundException e) {
				holder.img.setImageBitmap(products.get(position)
						.getDefaultBitmap());
				if (!isScrolling && products.get(position).hasPictureInServer)
				{
					downloadImage(products.get(position), position);
				}
			}

			holder.text_name.setText(product.Name);
			holder.text_description.setText(product.Description);

			// A null or empty price shows a fixed placeholder text; otherwise the price gets a
			// yuan sign.
			if (product.Price == null || product.Price.length() < 1) {
				holder.text_price.setText("面议");
			} else {
				holder.text_price.setText("￥" + product.Price);
			}
			return view;
		}

	}

	private class Holder {
		ImageView img;
		TextView text_name, text_description, text_price;
	}

	/**
	 * Requests the product's picture by ID into ROOTPATH/<ID>.jpg at a third of the screen width;
	 * the Handler reacts to the result code.
	 */
	private void downloadImage(final Image<Product> pro, final int itemPosition) {
		String URL = "http://service.exhibition.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/" + pro.getData().ID + ".jpg";
		// An ID whose path resolves outside ROOTPATH, for example one containing "../", starts no
		// download.
		if (!isInImageFolder(targetPath)) {
			return;
		}
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// Saved: the list refreshes only when idle and the row is within the recorded
					// range; other rows pick up the file on their next getView.
					if (!isScrolling && itemPosition <= lastVisibleIndex
							&& itemPosition >= firstVisibleIndex)
						adapter.notifyDataSetChanged();
				} else if (msg.what == 1) {
					Log.e("ExpositionMessage", "图片存储失败");
				} else if (msg.what == 2) {
					Log.e("ExpositionMessage", "图片未下载，服务器忙");
				} else if (msg.what == 3) {
					Log.e("ExpositionMessage", "图片未下载，网络异常");
				} else if (msg.what == 4) {
					// Code 4 clears the flag so getView stops requesting this picture.
					pro.hasPictureInServer = false;
				}
			};
		};

		PictureDownloader.addDownloadTask(URL, pro.getData().ID, targetPath,
				Static.screenWidth / 3, handler);
	}

	/**
	 * Canonical paths resolve ".." and links; ROOTPATH/a.jpg gives true, ROOTPATH/x/a.jpg gives
	 * false, and an IOException gives false.
	 */
	private static boolean isInImageFolder(String path) {
		try {
			File folder = new File(Static.ROOTPATH + "/").getCanonicalFile();
			File parent = new File(path).getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		if (isScrollingToBottom) {
			for (int i = 0; i < products.size(); i++) {
				if ((i < firstVisibleIndex || i > lastVisibleIndex)) {
					if (products.get(i) != null) {
						recycledImage++;
						products.get(i).recycle();
						if (recycledImage == lastVisibleIndex - firstVisibleIndex)
							break;
					}
				}
			}
		} else {
			for (int i = products.size() - 1; i > -1; i--) {
				if ((i < firstVisibleIndex || i > lastVisibleIndex)) {
					if (products.get(i) != null) {
						recycledImage++;
						products.get(i).recycle();
						if (recycledImage == lastVisibleIndex - firstVisibleIndex)
							break;
					}
				}
			}
		}
	}

	@Override
	public void recycleAll() {
		Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
		// The list is hidden before its bitmaps are recycled; onResume shows it again.
		lv_product.setVisibility(View.GONE);
		for (int i = 0; i < products.size(); i++) {
			products.get(i).recycle();
		}
	}

	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		lv_product.setVisibility(View.GONE);

		// Keeps rows from firstVisibleIndex - 1 through lastVisibleIndex; e.g. first 4, last 9 and
		// size 20 recycle 0–2 and 10–19.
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
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		recycleInvisiable();
		super.onPause();
	}

	@Override
	protected void onResume() {
		lv_product.setVisibility(View.VISIBLE);
		super.onResume();
	}
}
