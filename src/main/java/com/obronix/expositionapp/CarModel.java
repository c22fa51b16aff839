/*
 * Shows the photos of one model, whose ID arrives as the ModelID extra: a full-screen WebView
 * running the bundled ImageViewer page shows the selected photo, and a row of square thumbnails
 * selects it. On create, the model details are posted for, then its photo list, and each photo is
 * downloaded to ROOTPATH/<ID>.jpg, adding a thumbnail while the screen is visible. onResume
 * rebuilds the thumbnails from files already on disk, listed through model.picturePaths, and
 * onPause recycles them. The click listener maps a thumbnail's view ID to an idList index.
 */
package com.obronix.expositionapp;

import CustomClass.ImageUtils;

import NvWa.Network.HttpClients;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obronix.bean.Model;
import com.obronix.bean.ModelPhoto;
import com.obronix.common.Static;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CarModel extends BaseActivity
{
	WebView webView;
	/**
	 * IDs of photos with thumbnails, in display order; index 0 is shown first.
	 */
	private ArrayList<String> idList;
	private ArrayList<Bitmap> bitmapList;
	private Model model;
	/**
	 * Each thumbnail is a square one fifth of the screen width, so 1080 px gives 216 px.
	 */
	private LinearLayout.LayoutParams lp;
	private LinearLayout continer;
	/**
	 * Thumbnail highlighted white; while null, downloadPhoto shows the first photo it adds.
	 */
	private View currentImage;
	private View.OnClickListener listener;
	/**
	 * Set by onResume; download replies that arrive while false are dropped without saving.
	 */
	private boolean activityVisiable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.car_model);

		continer = (LinearLayout) findViewById(R.id.continer);
		webView = (WebView) findViewById(R.id.webView);

		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>");
				return false;
			}
		});

		setWebView();

		idList = new ArrayList<String>();
		bitmapList = new ArrayList<Bitmap>();
		lp = new LinearLayout.LayoutParams(Static.screenWidth / 5, Static.screenWidth / 5);
		// Holds only the ID until getModelInfomation replaces it with the server's reply.
		model = new Model(getIntent().getStringExtra("ModelID"));
		getModelInfomation();
		listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					if (currentImage != null)
					{
						currentImage.setBackgroundColor(Color.TRANSPARENT);
					}
					// The view ID is read as an idList index; an index error is caught and
					// printed.
					showImage(idList.get(v.getId()));
					currentImage = v;
					v.setBackgroundColor(Color.rgb(255, 255, 255));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	private void setWebView()
	{
		WebSettings ws = webView.getSettings();
		// setDisplayZoomControls exists only from API 11, so above 10 pinch zoom is kept and the
		// on-screen buttons hidden.
		if (Build.VERSION.SDK_INT > 10)
		{
			ws.setBuiltInZoomControls(true);
			ws.setUseWideViewPort(true); // 调整比例适合屏幕 兼容所有网页
			ws.setDisplayZoomControls(false);
		}
		else
		{
			ws.setBuiltInZoomControls(false);
			ws.setUseWideViewPort(true); // 调整比例适合屏幕 兼容所有网页
		}
		ws.setLoadWithOverviewMode(true);
		ws.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@SuppressLint("JavascriptInterface")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every link opens in this same WebView instead of another app.
				view.loadUrl(url);
				return true;
			}
		});
		// Exposed to the page as window.js; its methods run off the UI thread, so onload posts its
		// work to the UI thread.
		webView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void onload()
			{
				// The page calls this when it has loaded. A photo sent to it before then (onResume
				// runs first) was not shown, so the first one is shown now.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!idList.isEmpty())
							showImage(idList.get(0));
					}
				});
			}
		}, "js");

		webView.loadUrl("file:///android_asset/ImageViewer.html");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Thumbnails are rebuilt from disk on every resume because onPause recycles them all; those
		// that downloads added while the screen was paused go too.
		recycleBitmap();
		// Order matters: old thumbnails are dropped, files on disk listed, then decoded.
		loadImagePath();
		loadBitmap();
		activityVisiable = true;

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (this.isFinishing())
			activityVisiable = false;
		// Thumbnail views and bitmaps are freed on every pause; onResume rebuilds them.
		recycleBitmap();
	}

	private void addImage(Bitmap bitmap)
	{
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bitmap);
		continer.addView(imageView, lp);
		// Callers add to bitmapList before calling, so the ID is the index of the bitmap just
		// added.
		imageView.setId(bitmapList.size() - 1);
		imageView.setPadding(5, 5, 5, 5);
		imageView.setOnClickListener(listener);
	}

	private void getModelInfomation()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mid", model.ID);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Model/Detail", map, Model.class,
				new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0)
						{
							Model model = (Model) b.getSerializable("Data");
							// The reply keeps ExhibitionId and picturePaths from the current
							// model; the photo list is requested only after details arrive.
							model.ExhibitionId = CarModel.this.model.ExhibitionId;
							model.picturePaths = CarModel.this.model.picturePaths;
							model.initLocation();
							model.replace();
							CarModel.this.model = model;
							downloadPhotoList();
						}
					}
				});
	}

	private void downloadPhotoList()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mid", model.ID);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Model/ImageList", map,
				ModelPhoto[].class, new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0)
						{
							ModelPhoto[] photos = (ModelPhoto[]) b.getSerializable("Data");
							String[] picturePaths = new String[photos.length];
							for (int i = 0; i < picturePaths.length; i++)
							{
								picturePaths[i] = photos[i].ID;
							}
							// Photo IDs are stored in picturePaths so loadImagePath finds the
							// downloaded files on the next resume.
							model.picturePaths = picturePaths;
							model.replace();
							for (int i = 0; i < photos.length; i++)
							{
								downloadPhoto(photos[i].ID, photos[i].UpdateOn);
							}
						}
					}
				});
	}

	private void showImage(String ID)
	{
		String srcPath = Static.ROOTPATH + "/" + ID + ".jpg";

		int[] size = getImageSize(srcPath);
		webView.loadUrl("javascript:init(" + size[0] + "," + size[1] + ",'file://" + escapeJsString(srcPath) + "')");
	}

	private static String escapeJsString(String s)
	{
		// Backslashes are escaped first so the ones added for quotes are not doubled; it's becomes
		// it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && new File(name).getName().equals(name);
	}

	private void downloadPhoto(final String ID, final long updateOn)
	{
		if (!isPlainFileName(ID))
			return;
		HttpClients.DownFile("http://service.exhibition.example//Exhibition/Home/Image", ID, new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				if (activityVisiable)
				{
					try
					{
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0)
						{
							byte[] data = b.getByteArray("Data");
							// The file is saved before the idList check, so a repeat download
							// replaces the file on disk.
							ImageUtils.save(data, Static.ROOTPATH + "/" + ID + ".jpg");
							// A photo already listed from disk (see loadImagePath) has its thumbnail.
							if (idList.contains(ID))
								return;
							// A 150 px square thumbnail is decoded from the saved file.
							Bitmap bitmap = ImageUtils.getBitmapSquare(Static.ROOTPATH + "/" + ID + ".jpg", 150);
							idList.add(ID);
							bitmapList.add(bitmap);
							addImage(bitmap);
							if (currentImage == null)
								showImage(ID);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void loadImagePath()
	{
		// Cleared first so repeated resumes do not list an ID twice; only photos whose file exists
		// are listed.
		idList.clear();
		for (int i = 0; i < model.picturePaths.length; i++)
		{
			if (new File(Static.ROOTPATH + "/" + model.picturePaths[i] + ".jpg").exists())
			{
				idList.add(model.picturePaths[i]);
			}
		}
	}

	private void loadBitmap()
	{
		try
		{
			if (!(idList.isEmpty()) && !idList.get(0).isEmpty())
			{
				showImage(idList.get(0));
			}
			for (int i = 0; i < idList.size(); i++)
			{
				Bitmap bitmap = ImageUtils.getBitmapSquare(Static.ROOTPATH + "/" + idList.get(i) + ".jpg", 150);
				if (bitmap != null)
				{
					bitmapList.add(bitmap);
					addImage(bitmap);
				}
			}
			if (!(idList.isEmpty()))
			{
				// The first thumbnail is highlighted to match the photo showImage sent above.
				currentImage = continer.getChildAt(0);
				currentImage.setBackgroundColor(Color.rgb(255, 255, 255));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void recycleBitmap()
	{
		// Views are removed before their bitmaps are recycled, so no ImageView draws a recycled
		// bitmap.
		continer.removeAllViews();
		int n = bitmapList.size();
		for (int i = 0; i < n; i++)
		{
			bitmapList.get(i).recycle();
		}
		bitmapList.clear();
	}

	public void onClick_Info(View view)
	{
		startActivity(new Intent(this, CarModelInfo.class).putExtra("ModelID", model.ID));
	}

	public void onClick_Location(View view)
	{
		// Location fields are set before mapId is checked; a null mapId only shows a toast.
		model.initLocation();
		if (model.mapId == null)
		{
			Toast.makeText(this, "没有此模特位置信息", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent intent = new Intent(this, CaptureActivity.class);
			intent.setAction("get_target_position");
			intent.putExtra("MapID", model.mapId);
			intent.putExtra("X", model.locationX);
			intent.putExtra("Y", model.locationY);
			intent.putExtra("TargetType", 0);
			startActivity(intent);
		}
	}

	private int[] getImageSize(String filePath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so width and height are known without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new int[]
		{ options.outWidth, options.outHeight };
	}
}
