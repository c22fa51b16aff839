/*
 * Lets the user browse an exhibition's car models in a waterfall grid, reading them page by page
 * from the local T_Model table. On create it shows the first page from the database, then
 * downloads the full model list. It upserts each entry, deletes rows that are no longer listed and
 * signals the static handler, which clears the grid and reloads from page 0. Scrolling to the
 * bottom loads the next page. Each model's image is shown from ROOTPATH/<id>.jpg, downloaded first
 * if missing, and only models whose image is on disk join modelList, so its indices line up with
 * the grid's images.
 */
package com.obronix.expositionapp;

import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obronix.bean.Model;
import com.obronix.common.Convert;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;

import custom.view.WaterfallView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于浏览展会车型的界面
 * **/
@SuppressLint("JavascriptInterface")
public class CarModels extends BaseActivity {
	/**
	 * Grows only in addImage when the image file exists, in the same order as waterFall.addImage,
	 * so a grid index is also an index here.
	 */
	private ArrayList<Model> modelList;// 包含图片的车型列表
	private ArrayList<Model> tempList;

	private static final int MODEL_LIST_RECEIVED = 1;// 车型表一页加载成功
	private static final int IMAGE_RECEIVED = 0;
	private static final int IMAGE_DOWNLOAD_FAILED = 2;
	private static Handler handler;
	private WaterfallView waterFall;
	private String exhibitionId;
	private boolean toBottom;
	protected final int TO_BOTTOM = 5;// 已到达底部
	private int page;// 加载更多时的页码
	private int pageSize = 24;// 一页的大小
	private int columns = 3;// 瀑布流的列数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waterfall_model);
		toBottom = false;
		// Caps a page at five rows of the grid: with 3 columns, 3*5 = 15 < 24, so pageSize becomes
		// 15.
		pageSize = columns * 5 < pageSize ? columns * 5 : pageSize;
		waterFall = (WaterfallView) findViewById(R.id.waterFall);
		waterFall.setColumn(columns);
		waterFall.setStrokeWidth(5);
		waterFall.setHandler(new Handler() {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				case WaterfallView.SCROLL_TO_BOTTOM:// 加载页面
					loadModels();
					// toBottom was just updated by loadModels, so the hint flashes for 500 ms only
					// while rows remain beyond this page.
					if (!toBottom) {
						findViewById(R.id.loadHint).setVisibility(
								View.VISIBLE);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								findViewById(R.id.loadHint).setVisibility(
										View.GONE);
							}
						}, 500);
					}
					break;
				case TO_BOTTOM:// 加载完毕
					break;
				}
			}
		});
		waterFall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(CarModels.this, CarModel.class);
				// indexChoosed must fall inside modelList; a negative or too-large index opens
				// nothing.
				if (waterFall.indexChoosed > -1
						&& modelList.size() > waterFall.indexChoosed) {
					it.putExtra("ModelID", modelList.get(waterFall.indexChoosed).ID);
					startActivity(it);
				}
			}

		});

		// 0.获取展会id
		exhibitionId = MyApplication.getExhibition(this).ID;
		// 1.从数据库中读取车型
		tempList = new ArrayList<Model>();
		modelList = new ArrayList<Model>();
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				findViewById(R.id.loadHint).setVisibility(View.GONE);
				switch (msg.what) {
				case MODEL_LIST_RECEIVED:
					// A fresh server list restarts paging: the grid and list are emptied and page
					// 0 is read again from the updated table.
					modelList.clear();
					waterFall.clear();
					page = 0;
					loadModels();
					break;
				}
			}
		};
		loadModels();
		// 2.从服务器上下载车型,无论数据库中有无，确保数据的最新性
		downloadModels();
	}

	public void addImage(String id) {
		Log.i("Model Log", id);
		String path = Static.ROOTPATH + "/" + id + ".jpg";
		// Ids whose path leaves ROOTPATH once made canonical, for example one containing ../, are
		// skipped with no download.
		if (!isInImageFolder(path)) {
			return;
		}
		File file = new File(path);
		// A missing image is added later from the download callback, so grid order follows arrival
		// order rather than cursor order.
		if (file.exists()) {
			waterFall.addImage(path);
			modelList.add(new Model(id));
		} else {
			// 下载图片
			downloadPicture(id);
		}
	}

	/**
	 * Appends a separator to the canonical base so that a sibling folder whose name only starts
	 * with the base name fails the prefix test; any IOException counts as outside.
	 */
	private static boolean isInImageFolder(String path) {
		try {
			String base = new File(Static.ROOTPATH + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void downloadPicture(final String imageId) {
		System.out.println("downloadPicture()");
		if (!isInImageFolder(Static.ROOTPATH + "/" + imageId + ".jpg")) {
			return;
		}
		PictureDownloader.addDownloadTask("http://api.example//Exhibition/Home/Image", imageId,
				Static.ROOTPATH + "/" + imageId + ".jpg", new Handler() {
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						// On success addImage runs again and now finds the file on disk; other
						// message codes are ignored.
						case 0:// 下载成功
							addImage(imageId);
							break;
						}
					};
				});
	}

	/**
	 * Copies the whole bitmap, writes the copy through Convert.bitmapToFile and recycles only the
	 * copy, so the caller still owns the original.
	 */
	private void saveBitmapToFile(Bitmap bitmap, String _file,
			String exhibitionId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		opts.inSampleSize = (int) (w * 2f / Static.screenWidth);
		Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, w, h);
		Convert.bitmapToFile(temp, _file, exhibitionId);
		temp.recycle();// 自由选择是否进行回收
	}

	/**
	 * 从数据库中加载页面
	 * **/
	private void loadModels() {
		tempList.clear();
		SQLiteDatabase db = DBHelper.getDatabase();
		Cursor cursor = db.query("T_Model", null, "ExhibitionId=?",
				new String[] { exhibitionId }, null, null, null);
		// Skips earlier pages: for page 2 with pageSize 15, move(30) puts the cursor at position
		// 29, so the first moveToNext reads row 30.
		cursor.move(page * pageSize);
		int c = pageSize;
		// c counts down the rows still allowed; the loop stops after pageSize rows or when the
		// cursor runs out.
		while (cursor.moveToNext() && c-- > 0) {
			tempList.add(new Model(cursor));
		}
		// page advances only if at least one row was read, so an empty read leaves the page
		// unchanged.
		if (c != pageSize) {
			page++;
		}
		for (int i = 0; i < tempList.size(); i++) {
			addImage(tempList.get(i).ID);
		}
		// With 40 rows and pageSize 15, the third load leaves page at 3 and 40 <= 45, so toBottom
		// becomes true.
		if (cursor.getCount() <= page * pageSize) {
			toBottom = true;
		} else {
			toBottom = false;
		}
	}

	private void downloadModels() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("eid", exhibitionId);
		HttpClients.PostData("http://api.example/Exhibition/Model/List", params,
				Model[].class, new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						Bundle bundle = msg.getData();
						int type = bundle.getInt("Type");
						if (type == 0) {
							Model[] models = ((Model[]) bundle
									.getSerializable("Data"));
							// Builds one ? per kept ID: with three models ids ends as ?,?,? once
							// the trailing comma is cut, and args holds the exhibition ID followed
							// by the three IDs.
							String ids = "";
							// 第一个参数为展会id，其后为要保留的车型id
							String[] args = new String[models.length + 1];
							args[0] = exhibitionId;
							for (int i = 0; i < models.length; i++) {
								models[i].ExhibitionId = exhibitionId;
								// picturePaths and MapConfig are copied from a Model built from
								// the same ID before replace() writes the row.
								Model temp = new Model(models[i].ID);
								models[i].picturePaths = temp.picturePaths;
								models[i].MapConfig = temp.MapConfig;
								models[i].replace();
								ids += "?,";
								args[i + 1] = models[i].ID;
							}
							// An empty server list deletes nothing, yet the reload message below
							// is still sent.
							if (models.length != 0) {
								ids = String.copyValueOf(ids.toCharArray(), 0,
										ids.length() - 1);
								SQLiteDatabase db = DBHelper.getDatabase();
								db.execSQL(
										"delete from T_Model where ExhibitionId = ? and ID not in ("
												+ ids + ")",
										args);
							}
							handler.sendEmptyMessage(CarModels.MODEL_LIST_RECEIVED);
						}
					}
				});
	}

}
