/*
 * Shows an indoor exhibition map in a WebView driven by the ImageViewer.html asset, with markers
 * for the user, a target and service points, plus a timed advertisement overlay. When the page
 * loads, its script calls back through the "js" interface, which runs load() on the UI thread.
 * load draws at once when the map image is cached under Static.ROOTPATH and otherwise downloads it
 * first. draw() sends the image to the page, adds markers, optionally fetches service points, then
 * starts the ad chain through handler. The service buttons change type and reload the page, which
 * reruns the whole cycle.
 */
package com.obronix.expositionapp;

import CustomClass.ImageUtils;

import NvWa.Network.HttpClients;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obronix.bean.AD;
import com.obronix.bean.ExhibitionService;
import com.obronix.bean.InsideMap;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class MapViewer extends BaseActivity{
	WebView wv;
	WebView ad;
	/**
	 * Width and height of the map image, sent to the page's init function.
	 */
	private int[] wh;
	private String mapId;
	private String srcPath;
	/**
	 * Marker coordinates from the intent, X0,Y0 for the user and X1,Y1 for the target; each is -1
	 * when the extra is absent.
	 */
	private int X0;
	private int Y0;
	private int X1;
	private int Y1;
	/**
	 * Kind of service point to draw: 0 draws none, and 1, 2 or 3 selects the restaurant, wc or
	 * service icon.
	 */
	private int type;
	private int[][] position;
	/**
	 * Chooses the target icon: 0 model, 1 product, 2 exhibitor; any other value draws no target
	 * marker.
	 */
	private int targetType;
	private AD advertisement;
	private boolean tag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态
	    
	    setContentView(R.layout.map_viewer);
	   
	    

		wv = (WebView) findViewById(R.id.webView);
		ad=(WebView) findViewById(R.id.ad);
		WebSettings config = wv.getSettings();
		config.setBuiltInZoomControls(true);
		config.setUseWideViewPort(true);
		config.setLoadWithOverviewMode(true);
		config.setJavaScriptEnabled(true);
		
 
		

		
		// Runs the ad chain on the UI thread: message 0, sent at the end of draw, fetches the ad,
		// and message 1, sent after a successful fetch, shows it.
		handler=new Handler(){
			@Override
			public void handleMessage(android.os.Message m) {
				switch (m.what) {
					case 0:
						downloadAd();
						break;
					case 1:
						postAd();
						break;

				default:
					break;
				}
			};
		};
		
		ad.setWebViewClient(new WebViewClient(){
			// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器里
			 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		// The first touch removes the ad's WebViewClient, so later link clicks fall back to the
		// WebView's default handling; returning false still passes the touch to the page.
		ad.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ad.setWebViewClient(null);
				return false;
			}
		});
		
		
		wv.setWebViewClient(new WebViewClient() {
			// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器里
			@SuppressLint("JavascriptInterface")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		Intent intent = getIntent();
		// The cached map file is named after the MapId extra, so an id of 12 gives
		// ROOTPATH/12.jpg.
		srcPath = Static.ROOTPATH + "/" + intent.getStringExtra("MapId")+ ".jpg";
		mapId=intent.getStringExtra("MapId");
		X0 = intent.getIntExtra("X0", -1);
		Y0= intent.getIntExtra("Y0", -1);
		X1= intent.getIntExtra("X1", -1);
		Y1= intent.getIntExtra("Y1", -1);
		type = intent.getIntExtra("type", 0);
		targetType = intent.getIntExtra("TargetType", -1);

		// load() is driven by the page's own onload call, so init and marker scripts are sent only
		// after the asset page has loaded.
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onload() {
				// 页面的 JS 线程调来，WebView 只能在界面线程里用
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						load();
					}
				});
			}
		}, "js");

		wv.loadUrl("file:///android_asset/ImageViewer.html");
	}

	/**
	 * Draws straight away when the map image is already on disk, and otherwise goes through
	 * downloadImage, which calls draw once the file is saved.
	 */
	private void load() {
		InsideMap map=new InsideMap(mapId);
		File file=new File(Static.ROOTPATH + "/" + mapId+ ".jpg");
		if (file.exists()) {
			draw();
		} else {
			downloadImage(mapId);
		}
	}

	
	
	/**
	 * Calls the page's init with the image's pixel size and file URL, then adds markers. An X0 or
	 * X1 of 0 or below (the default is -1) means no marker. Each marker passes its coordinates,
	 * the icon's asset size, the icon name and 500 to addLightningImg. Service points are fetched
	 * asynchronously only when type is not 0, and the ad chain starts last.
	 */
	private void draw() {
		wh=getImageSize(srcPath,0);
		wv.loadUrl("javascript:init("+wh[0]+","+wh[1]+",'file://"+srcPath+"')");
		if(type!=0){
			downloadServiceInfo(mapId, type);
		}
		if(X0>0){
			int[] XY = getImageSize("location_myself.png",1);
			wv.loadUrl("javascript:addLightningImg("+X0+","+Y0+","+XY[0]+","+XY[1]+",'location_myself.png', 500)");
		}
		if(X1>0){
			if(targetType==2){
				int[] XY = getImageSize("location_exhibitor.png",1);
				wv.loadUrl("javascript:addLightningImg("+X1+","+Y1+","+XY[0]+","+XY[1]+",'location_exhibitor.png',500)");
			}else if(targetType==0){
				int[] XY = getImageSize("location_model.png",1);
				wv.loadUrl("javascript:addLightningImg("+X1+","+Y1+","+XY[0]+","+XY[1]+",'location_model.png',500)");
			}else if(targetType==1){
				int[] XY = getImageSize("location_product.png",1);
				wv.loadUrl("javascript:addLightningImg("+X1+","+Y1+","+XY[0]+","+XY[1]+",'location_product.png',500)");
			}
		}
		handler.sendEmptyMessage(0);
	}
	
	private Handler handler;

	/**
	 * Requests the ad for the current exhibition and type. On Type 0 the returned AD is stored and
	 * message 1 shows it; any other result shows nothing.
	 */
	private void downloadAd() {
 
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("eid", MyApplication.getExhibition(this).ID);
		map.put("type", type+"");
		map.put("place", "室内地图页面");
		HttpClients.PostData("http://service.expo.example/Exhibition/Home/AD",
				map, AD.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						new ArrayList<AD>();
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							advertisement=(AD) b.getSerializable("Data");
							handler.sendEmptyMessage(1);
						}
					}
				});
	}

	@TargetApi(12)
	@SuppressLint("NewApi")
	private void postAd() {
 
		// When Display is 0, no ad is shown. On API 12 and up the view is set to 0.9 alpha, and an
		// animation to that same alpha acts as a 5000 ms timer whose end hides it. Older APIs hide
		// it after the same delay with a posted Runnable.
		if(advertisement.Display!=0){
			ad.setVisibility(View.VISIBLE);
			if(android.os.Build.VERSION.SDK_INT>11){
				ad.loadUrl(advertisement.URL);
				ad.setAlpha(0.9f);
				ad.animate().alpha(0.9f).setDuration(5000).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
				
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						ad.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
		
					}
				});
			}else{
				ad.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ad.setVisibility(View.GONE);
					}
				}, 5000);
			}
			
		}
	}

	/**
	 * Mode 0 reads only the bounds of a file on disk without decoding its pixels. Any other mode
	 * decodes the named asset, reads its size and recycles the bitmap. A failed asset open is
	 * logged and returns {0, 0}.
	 */
	public int[] getImageSize(String filePath,int type) {
		int[] XY=null;
		if(type==0){
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, ops);
			XY = new int[] { ops.outWidth, ops.outHeight };
		}else{
			XY=new int[2];
			try {
				AssetManager assetManager = getAssets();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeStream(assetManager.open(filePath));
				XY[0]=bitmap.getWidth();
				XY[1]=bitmap.getHeight();
				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return XY;
	}
	/**
	 * Returns the bounds-only size of a drawable resource as {width, height}.
	 */
	public int[] getImageSize(int resId) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, ops);
		return new int[] { ops.outWidth, ops.outHeight };
	}

	
	/**
	 * Downloads the map image only when it is not cached, behind a progress dialog that cannot be
	 * cancelled. On Type 0 the bytes are saved as ID.jpg and draw() runs. Any other Type, or an
	 * exception, closes the dialog, shows a network error toast and finishes the activity.
	 */
	public void downloadImage(String ID) {
		InsideMap map=new InsideMap(ID);
		final File file=new File(Static.ROOTPATH + "/" + mapId+ ".jpg");
		if (!file.exists()) {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("下载中，请稍等");
			pd.setCancelable(false);
			pd.show();
			HttpClients.DownFile("http://service.expo.example//Exhibition/Home/Image",
					ID, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								Bundle b = msg.getData();
								if (b.getInt("Type") == 0) {
									byte[] data = b.getByteArray("Data");
									ImageUtils.save(data, Static.ROOTPATH + "/" + ID+ ".jpg");
									pd.cancel();
									draw();
								}else{
									pd.cancel();
	                     		    Toast.makeText(MapViewer.this, "当前网络拥堵或中断，请稍后重试！", Toast.LENGTH_SHORT).show();
	                     		    finish();
								}
							} catch (Exception e) {
								pd.cancel();
                     		    Toast.makeText(MapViewer.this, "当前网络拥堵或中断，请稍后重试！", Toast.LENGTH_SHORT).show();
                     		    finish();
							}
						}
					});
		}
	}

	/**
	 * Writes data to directory/fileName, creating the directory first when it is missing; an
	 * existing file of that name is overwritten.
	 */
	public void saveToFile(byte[] data, String directory, String fileName)
			throws IOException {
		File file = new File(directory);
		if (!file.exists()) {
			file.mkdirs(); // 创建文件夹
		}
		FileOutputStream fos = new FileOutputStream(directory + "/" + fileName);
		fos.write(data);
		fos.close(); // 关闭文件
	}

	/**
	 * Fetches service points of the given kind for a map. On success the cached rows for this map
	 * and kind are deleted and replaced by the fresh ones, each tagged with MyType. On failure the
	 * cached rows are read from T_ExhibitionService instead, so markers still appear offline.
	 * Either way the list is drawn and the dialog is closed.
	 */
	public void downloadServiceInfo(String mapId,final int type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mid", mapId);
		map.put("type", type+"");
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("服务信息下载中...");
		pd.setCancelable(false);
		pd.show();
		HttpClients.PostData("http://service.expo.example/Exhibition/Home/ServicePoint",
				map, ExhibitionService[].class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ArrayList<ExhibitionService> list=new ArrayList<ExhibitionService>();
						Bundle b = msg.getData();
						String str="";
						int Type = b.getInt("Type");
						if (Type == 0) {
							str=type+"";
							ExhibitionService[] servicePoints=(ExhibitionService[]) b.getSerializable("Data");
							DBHelper.getDatabase().delete("T_ExhibitionService", "ExhibitionMapID=? and MyType=?",new String[]{mapId,str});
							for(int i=0;i<servicePoints.length;i++){
								servicePoints[i].MyType=type;
								servicePoints[i].saveToDb(type);
								list.add(servicePoints[i]);
							}
						}else{
							str=type+"";
							Cursor cursor=DBHelper.getDatabase().rawQuery("select * from T_ExhibitionService where MyType="+str+" and ExhibitionMapID=?",new String[]{mapId});
							while(cursor.moveToNext()){
								list.add(new ExhibitionService(cursor));
							}
						}
						draw(list);
						pd.cancel();
					}
				});
	}

	/**
	 * Adds one marker per service point, using the icon for the current type; a type of 0 or above
	 * 3 draws nothing.
	 */
	public void draw(ArrayList<ExhibitionService> list) {
		for(ExhibitionService es:list){
			if(type==1){
				int[] XY = getImageSize("location_restaurant.png",1);
				wv.loadUrl("javascript:addLightningImg("+es.LocationX+","+es.LocationY+","+XY[0]+","+XY[1]+",'location_restaurant.png',500)");
			}else if(type==2){
				int[] XY = getImageSize("location_wc.png",1);
				wv.loadUrl("javascript:addLightningImg("+es.LocationX+","+es.LocationY+","+XY[0]+","+XY[1]+",'location_wc.png',500)");
			}else if(type==3){
				int[] XY = getImageSize("location_service.png",1);
				wv.loadUrl("javascript:addLightningImg("+es.LocationX+","+es.LocationY+","+XY[0]+","+XY[1]+",'location_service.png',500)");
			}
		}
	}
	
	/**
	 * bt_myslef opens CaptureActivity with the get_my_position action. The three service buttons
	 * set type and reload the page, which fires onload again and redraws the map with that kind of
	 * service point.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_myslef:
			Intent intent = new Intent(MapViewer.this,CaptureActivity.class);
			intent.setAction("get_my_position");
			startActivity(intent);
			break;
		case R.id.bt_restaurant:
			type=1;
			wv.loadUrl("file:///android_asset/ImageViewer.html");
			break;
		case R.id.bt_wc:
			type=2;
			wv.loadUrl("file:///android_asset/ImageViewer.html");
			break;
		case R.id.bt_service:
			type=3;
			wv.loadUrl("file:///android_asset/ImageViewer.html");
			break;
		default:
			break;
		} 
	}
}
