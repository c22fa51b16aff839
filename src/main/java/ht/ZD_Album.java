/*
 * Lists the media-store images whose paths start with the folder given in the "FilePath" extra,
 * shows them in a grid gallery view, and lets the user tap cells to toggle their selection.
 * onCreate caps the screen width, collects paths through getImages, and feeds each path to the
 * gallery view. Selected paths collect in resultList, which onBackPressed returns as the "Data"
 * extra.
 */
package ht;

import CustomClass.LoacalGalleryView;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;

import com.obronix.expositionapp.R;

import java.io.File;
import java.util.ArrayList;

public class ZD_Album extends Activity{
	private Handler imageHandler;
	/**
	 * Passed as the gallery's last two setup arguments and used to divide the screen width into
	 * cell size.
	 */
	private final int N =3;
	private int screenWidth;
	private String cachePath;
	private int imageSize = 180;
	ArrayList<String> resultList;
	ArrayList<String> imageList;
	private ArrayList<View> viewList;
	private BaseAdapter adapter;

	private int scrollState = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		getScreenWidth();
		String filePath = getIntent().getStringExtra("FilePath");			
		
		viewList = new ArrayList<View>();
		resultList = new ArrayList<String>();
	    
		File file = new File(filePath);

		// A plain file closes the activity at once; with no result set, the caller receives
		// RESULT_CANCELED.
		if (file.isFile()) {
			finish();
		} else {
			getImages(file);
			
			final LoacalGalleryView galleryView = new LoacalGalleryView(this);
			Bitmap defaultPic = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
			Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
			// Cell size is the capped width over N, e.g. a 720-pixel screen capped to 540 gives
			// 540/3 = 180.
			galleryView.setDefault(defaultPic,defaultIcon,screenWidth/N,cachePath,N,N);
			for (int i=0; i<imageList.size(); i++)
			{
				galleryView.addImage(imageList.get(i));
			}
			this.setContentView(galleryView);
			
			// scroll state messages from the gallery view
			galleryView.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						System.out.println("top");

						break;
					case 0:
						System.out.println("bottom");
						break;
					case 2:
						System.out.println("stop");
						break;
					case 3:
						System.out.println("scrolling");
						break;
					default:
						break;
					}
				}
			});
			
			galleryView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					galleryView.fresh(galleryView.indexChoosed);
					// Toggles the tapped cell's path: a second tap removes it, so resultList never
					// holds duplicates.
					if(resultList.contains(imageList.get(galleryView.indexChoosed)))
					{
						resultList.remove(imageList.get(galleryView.indexChoosed));
					}
					else
					{
						resultList.add(imageList.get(galleryView.indexChoosed));
					}
				}
			});
		}
	}
	
	private void getImages(File filePath)
	{
		ContentResolver cr = null;
		imageList = new ArrayList<String>();		
		
		// Returns null when external storage is unavailable, hence the fallback to internal cache.
		File tempF = this.getExternalCacheDir();
		if (tempF != null)
			cachePath = tempF.getPath();
		else
			cachePath = this.getCacheDir().getPath();
		
		cr = this.getContentResolver();
		String[] projection = new String[]{MediaStore.Images.Media.DATA};
		String selection = MediaStore.Images.Media.DATA + " like ?";  
		// The trailing % matches every path beginning with the folder, including subfolders and
		// names sharing the prefix, such as /a/bc for /a/b.
		String[] selectionArgs = new String[]{ filePath.getPath() + "%" };
		// Sorting by bucket keeps images from the same folder together.
		String sortOrder = MediaStore.Images.Media.BUCKET_ID;
	
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		while (cursor.moveToNext())
		{
			imageList.add(cursor.getString(0));
		}
	}
	
	private void getScreenWidth()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Capping at 540 bounds the cell size regardless of display density.
		if (screenWidth > 540) screenWidth = 540;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		StringBuilder result = new StringBuilder();
		 // An empty selection reports cancellation, even after toggling items on and back off.
		 if (resultList.size() == 0)
		 {
			 setResult(Activity.RESULT_CANCELED, getIntent());
		 }
		 else
		 {
			 setResult(Activity.RESULT_OK, getIntent().putStringArrayListExtra("Data", resultList));
		 }
		 finish();
	}
}
