/*
 * Shows one product's details and an image gallery, taking the product ID from the launching
 * intent's action string. onCreate first fills the text views and gallery from the local T_Product
 * and T_Photo tables. It then asks the server for fresh data: getDataDetail saves the returned
 * product and rewrites the text views. getData replaces the shared images list that ImageAdapter
 * reads, downloading any image whose ID and timestamp row is missing or whose cached file is
 * absent. ImageAdapter.getView decodes each image from disk on every bind, and onDestroy recycles
 * the bitmaps still held in images.
 */
package com.obronix.exhibition;

import NvWa.Network.HttpClients;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Product;
import com.obronix.bean.ProductImage;
import com.obronix.common.Convert;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.common.Storage;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.HuiHuiWebViewActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HuiHuiProductDetailActivity extends BaseActivity {
	
	TextView pro_name,pro_price,pro_des;
	List<ProductImage> images = new ArrayList<ProductImage>();
	/**
	 * Screen density, used to turn the 200 dp gallery cell size into pixels.
	 */
	private float density;
	private ImageAdapter adapter;
	/**
	 * Filled from the local database in onCreate; getDataDetail later overwrites CommentURL with
	 * the server's value.
	 */
	public Product product = null;
	String map_config;
	List<HashMap<String,Object>> positions = new ArrayList<HashMap<String,Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.huihui_product_detail);

		// 获取密度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		
		product = new Product();
		// The product ID arrives as the intent action; without one the activity shows a toast and
		// finishes.
		if(getIntent().getAction()!=null){
			product.ID = getIntent().getAction();
			Cursor cursor = DBHelper.getDatabase().rawQuery("select Name,Description,Price,UpdateOn,CompanyID,CommentURL from T_Product where ID=?", new String[]{product.ID});
			// If no row matches, the fields stay null and the null checks below keep the layout's
			// default texts.
			if (cursor.moveToNext()) {
				product.Name = cursor.getString(0);
				product.Description = cursor.getString(1);
				product.Price = cursor.getString(2);
				product.UpdateOn = cursor.getLong(3);
				product.CompanyID = cursor.getString(4);
				product.CommentURL = cursor.getString(5);
			}
			cursor.close();

			pro_name = (TextView) findViewById(R.id.product_detail_title);
			pro_price = (TextView) findViewById(R.id.product_detail_price);
			pro_des = (TextView) findViewById(R.id.product_detail_content);

			if(product.Name!=null)pro_name.setText(product.Name);
			if(product.Price!=null)pro_price.setText(product.Price);
			if(product.Description!=null)pro_des.setText(product.Description);
			
			//评论
			findViewById(R.id.btn_write).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//commurl
					Intent intent = new Intent(HuiHuiProductDetailActivity.this,HuiHuiWebViewActivity.class);
					Bundle bun = new Bundle();
					// product.CommentURL is read at click time, so a value set later by
					// getDataDetail is the one used.
					bun.putString("url", product.CommentURL);
					intent.putExtras(bun);
					startActivity(intent);
				}
			});
			
			//查看展商详情
			findViewById(R.id.btn_navigate).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HuiHuiProductDetailActivity.this,IndividualPage.class);
					intent.putExtra("KEY_USER_ID", product.CompanyID);
					startActivity(intent);
				}
			});
			
			// Builds the initial gallery from cached photo rows; Image is decoded only when
			// Storage returns bytes for the ID.
			cursor = DBHelper.getDatabase().rawQuery("select ID, UpdateOn from T_Photo where RelateID=?", new String[] { product.ID });
			while (cursor.moveToNext()) {
				ProductImage productImage = new ProductImage();
				productImage.ID = cursor.getString(0);
				productImage.UpdateOn = cursor.getLong(1);
				byte[] data = Storage.getFile(productImage.ID);
				if (data != null) {
					productImage.Image = Convert.bytes2Bimap(data);
				}
				images.add(productImage);
			}
			cursor.close();
			Gallery gallery = (Gallery)findViewById(R.id.myGallery);
			// The adapter holds this same images list, so getData's clear and add change what the
			// gallery shows once notifyDataSetChanged runs.
			adapter = new ImageAdapter(this, images);
			gallery.setAdapter(adapter);
			/**
			 * 更新
			 */
			getDataDetail(product.ID);
			getData(product.ID);
		}else{
			Toast.makeText(this, "无详情", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	/**
	 * 获取商品大图
	 */
	public void getData(final String pid){
		
		// Requests the image list for pid. On a Type 0 response it replaces the contents of images
		// with the server list. Old entries are copied to temp and their bitmaps recycled 5000 ms
		// later, after the gallery has had time to rebind to the new list.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("pid", pid);
		HttpClients.PostData("http://service.expo-app.example/Exhibition/Product/ImageList", map, 
				ProductImage[].class, new Handler() {
			public void handleMessage(Message msg) {
				// A response arriving while the activity is finishing is dropped.
				if(isFinishing()){
				}else{
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				if(type==0){
					ProductImage[] list = (ProductImage[])b.getSerializable("Data");
					final List<ProductImage> temp = new ArrayList<ProductImage>();
					temp.addAll(images);
					images.clear();
					new Handler().postDelayed(new Runnable(){
						public void run() {
							for (ProductImage old : temp) {
								if (old.Image != null) old.Image.recycle();
							}
						}
					}, 5000);
					
					for(final ProductImage image :list){
						images.add(image);
						image.RelateID = pid;
						// 查找该图片的时间戳
						Cursor cursor = DBHelper.getDatabase().rawQuery("select ID,UpdateOn from T_Photo where ID=? and UpdateOn=?", new String[] { image.ID, String.valueOf(image.UpdateOn) });
						// A row matching both ID and UpdateOn means this version of the image is
						// already recorded, so it is downloaded only if Storage lacks its file.
						if (cursor.moveToNext()) {
							if (Storage.hasFile(image.ID)) {
								byte[] data = Storage.getFile(image.ID);

							} else {
								// 已保存时间戳，文件不存在，则下载图片，并以ID缓存
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", image.ID);
								// Asks for the image at half the screen width, e.g. 540 px on a
								// 1080 px wide screen.
								map.put("width", (int) (Static.screenWidth / 2.0F));
								HttpClients.DownFile("http://service.expo-app.example/Exhibition/Home/Image", map, new Handler() {
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										int type = b.getInt("Type");
										if (type == 0) {
											// On a successful download the row is saved and the
											// bytes stored under the image ID; the adapter then
											// rebinds so getView can decode the new file.
											image.save();
											byte[] data = b.getByteArray("Data");
											Storage.saveFile(image.ID, data);
											adapter.notifyDataSetChanged();
										}
									}
								});
							}
						}else{
							// No row has this ID and timestamp, so the image is new or changed and
							// is downloaded unconditionally.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", image.ID);
							map.put("width", (int) (Static.screenWidth / 2.0F));
							HttpClients.DownFile("http://service.expo-app.example/Exhibition/Home/Image", map, new Handler() {
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									int type = b.getInt("Type");
									if (type == 0) {
										image.save();
										byte[] data = b.getByteArray("Data");
										Storage.saveFile(image.ID, data);
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
						cursor.close();
					}
				}
				// Runs for any response type while not finishing, refreshing the gallery after the
				// list swap.
				adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 商品明细
	 */
	private void getDataDetail(String pid) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("pid", pid);
		HttpClients.PostData("http://service.expo-app.example/Exhibition/Product/Detail", map, Product.class, new Handler() {
			public void handleMessage(Message msg) {
				if (isFinishing()) {
				} else {
					Bundle b = msg.getData();
					int type = b.getInt("Type");
					if (type == 0) {
						// The fetched product is tagged with the current exhibition's ID and
						// saved, so a later onCreate reads the updated row.
						Product pro = (Product) b.getSerializable("Data");
						pro.ExhibitionID = MyApplication.getExhibition(HuiHuiProductDetailActivity.this).ID;
						pro.save();
						// Only CommentURL is copied into product; the other fields go straight to
						// the views.
						product.CommentURL = pro.CommentURL;
						if(pro.Name!=null)pro_name.setText(pro.Name);
						if(pro.Price!=null)pro_price.setText(pro.Price);
						if(pro.Description!=null)pro_des.setText(pro.Description);
					}
				}
			}

		});
	}
	
	/**
	 * Gallery adapter over the activity's images list, using each position as its item ID.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context context;
		private List<ProductImage> lists;

		public ImageAdapter(Context context,List<ProductImage> imgs) {
			this.context = context;
			this.lists = imgs;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * Loads the image of the position from storage and shows it in an ImageView
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New cells wrap an ImageView with id 0 in a LinearLayout. Its layout params exist
			// only after addView, so the sizing must follow it; at density 2.0 each side is 400
			// px.
			if (convertView == null) {

				ImageView iv = new ImageView(context);
				iv.setId(0);

				convertView = new LinearLayout(context);
				((LinearLayout) convertView).addView(iv);

				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setBackgroundResource(R.drawable.white);
				iv.getLayoutParams().height = (int)(density * 200.0F);
				iv.getLayoutParams().width = (int)(density * 200.0F);
			}
			ProductImage productImage = lists.get(position);
			try {
				// Decodes from Static.ROOTPATH plus the ID on every bind. An OutOfMemoryError is
				// swallowed, leaving Image with its previous bitmap; a missing file yields null
				// and a blank cell.
				productImage.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/" + productImage.ID);
			} catch (OutOfMemoryError e) {

			}
			((ImageView) convertView.findViewById(0)).setImageBitmap(productImage.Image);
			return convertView;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the bitmaps still in images; entries moved to temp by getData are recycled by
		// its delayed task.
		for (ProductImage image : images) {
			if (image.Image != null) image.Image.recycle();
		}
	}
}
