/*
 * Shows one grid cell per image folder found in the MediaStore. Each cell is drawn with a cover
 * that combines up to four of the folder's pictures and is saved as a file in the app cache.
 * Covers for visible cells load when scrolling stops, and a background thread then preloads cells
 * beyond the screen in the last scroll direction; after an OutOfMemoryError, releaseMemory
 * recycles off-screen images. The scroll listener keeps first, count and scrollDirection, which
 * the loading and recycling code reads. Tapping a cell opens ZD_Album for that folder, and a
 * RESULT_OK from it is passed straight back to this screen's caller.
 */
package ht;

import CustomClass.Image;
import CustomClass.ImageUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obronix.expositionapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class Gallery extends Activity{

	private Bitmap defaultBitmap;
	private GridView gView;
	private ContentResolver resolver;
	private ArrayList<Image> imageList;
	private int imageSize = 200;
	private int screenWidth;
	private String cachePath;
	private View.OnClickListener listener;
	private final int SCROLL_TO_BOTTOM = 1;
	private final int SCROLL_TO_TOP = 2;
	/**
	 * Direction of the last scroll; it decides where preloading continues and which end
	 * releaseMemory recycles from first.
	 */
	private int scrollDirection = SCROLL_TO_BOTTOM;
	/**
	 * Index of the first visible cell and the number of visible cells, written by onScroll and
	 * read by the loader threads.
	 */
	protected int first = 0;
	protected int count = 10;
	protected boolean isScrolling = false;
	private boolean firstOpen = true;
	public static final String XML_NAME = "AlbumSet";
	private Adapter adapter;
	private AbsListView.OnScrollListener scrollListener;
	private Thread thread;
	private boolean shouldStopLoadBitmap;
	
	private void getScreenWidth()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	private ArrayList<Image> getPathList()
	{
		// The external cache is preferred; getExternalCacheDir returns null when external storage
		// is unavailable, and the internal cache is used then.
		File tempF = this.getExternalCacheDir();
		if (tempF != null) {
			cachePath = tempF.getPath();
		} else {
			cachePath = this.getCacheDir().getPath();
		}
		defaultBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.default_image_list);
		// Rows whose path contains "cache" are excluded, and rows are ordered by bucket, so each
		// folder's rows sit together and a change of bucket id marks a new folder.
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] {MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.BUCKET_ID},
				MediaStore.Images.ImageColumns.DATA+ " not like ?", new String[] { "%cache%" },
				MediaStore.Images.ImageColumns.BUCKET_ID);
		// Starting at -1 makes the first row always open a new folder.
		int fileId = -1;
		ArrayList<Image> list = new ArrayList<Image>();
		while (cursor.moveToNext()) {
			if (cursor.getInt(1) != fileId) {
				fileId = cursor.getInt(1);
				String dir = new File(cursor.getString(0)).getParent();
				// The cover file name is the folder path with its slashes removed, so
				// /sdcard/DCIM/Camera maps to cachePath + "/sdcardDCIMCamera".
				String iconPath = cachePath + "/" + dir.replace("/", "");
				Image image = new Image(iconPath,defaultBitmap,cachePath);
				image.setData(dir);
				list.add(image);
			}
		}
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		getScreenWidth();
		resolver = this.getContentResolver();
		// Built after getScreenWidth because the adapter reads screenWidth for its cell size when
		// it is constructed.
		adapter = new Adapter();
		listener = new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Gallery.this,ZD_Album.class);
				intent.putExtra("FilePath", (String) v.getTag());
				startActivityForResult(intent, 1);
				// Images outside the visible range are recycled as the album screen opens.
				recycleInvisiableImages();
			}
		};
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				for(int i=first+count;i<imageList.size();i++)
				{
					try {
						imageList.get(i).getBitmap(imageSize);
					} catch (OutOfMemoryError e) {
						return;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.setName("load image");
		scrollListener = new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int state) {
				// When scrolling stops, every visible cell's image is loaded; a missing cover is
				// built with getFileIcon and saved to the Image's path. Running out of memory
				// first recycles off-screen images and then does the same. The grid is then
				// redrawn and preloading restarts from the new position.
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
					for (int i = first; i < first + count; i++) {
						try {
							imageList.get(i).getBitmap(imageSize);
						} catch (OutOfMemoryError e) {
							releaseMemory();
							Bitmap temp = getFileIcon(imageList.get(i).getData().toString());
							ImageUtils.save(temp,imageList.get(i).getImagePath());
						} catch (FileNotFoundException e) {
							Bitmap temp = getFileIcon(imageList.get(i).getData().toString());
							ImageUtils.save(temp,imageList.get(i).getImagePath());
						}
					}
					adapter.notifyDataSetChanged();
					preLoadBitmap();
				}
				else
				{
					isScrolling = true;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Direction compares the new first index with the previous one; an unchanged index
				// keeps the old direction.
				if(firstVisibleItem>first)
					scrollDirection = SCROLL_TO_BOTTOM;
				else if(firstVisibleItem<first)
					scrollDirection = SCROLL_TO_TOP;
				first = firstVisibleItem;
				count = visibleItemCount;
			}
		};
		gView = (GridView) findViewById(R.id.gridView);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The folder list is built only on the first focus gain. The adapter and scroll listener
		// are attached only after imageList exists, because getCount reads it.
		if(firstOpen)
		{
			firstOpen = false;
			imageList = getPathList();
			gView.setAdapter(adapter);
			gView.setOnScrollListener(scrollListener);
			preLoadBitmap();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Running preload loops check this flag and stop at their next pass.
		shouldStopLoadBitmap = true;
	}

	private class Adapter extends BaseAdapter
	{
		/**
		 * Each cell is a square half the screen width across, sized once when the adapter is
		 * created.
		 */
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth / 2,screenWidth / 2);

		public int getCount() {
			return imageList.size();
		}

		public Object getItem(int index) {
			return imageList.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int position, View v, ViewGroup g) {
			if (v == null) {
				v = new ImageButton(Gallery.this);
				v.setPadding(10, 10, 10, 10);
				((ImageView) v).setScaleType(ImageView.ScaleType.FIT_XY);
				v.setLayoutParams(params);
			}
			ImageView viewItem = (ImageView) v;
			// The folder path is stored as the tag so the shared click listener knows which folder
			// to open.
			viewItem.setTag(imageList.get(position).getData().toString());
			viewItem.setOnClickListener(listener);
			try {
				viewItem.setImageBitmap(imageList.get(position).getBitmap(imageSize));
			} catch (OutOfMemoryError e) {
				viewItem.setImageBitmap(defaultBitmap);
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				// While the grid scrolls, a missing cover just shows the default. When idle, the
				// cover is built, saved and reloaded here on the UI thread, and the temporary
				// composite is recycled once the reloaded bitmap is set.
				if(isScrolling)
				{
					viewItem.setImageBitmap(defaultBitmap);
				}
				else
				{
					try {
						viewItem.setImageBitmap(imageList.get(position).defaultBitmap);
						Bitmap temp = getFileIcon(imageList.get(position).getData().toString());
						ImageUtils.save(temp, imageList.get(position).getImagePath());
						viewItem.setImageBitmap(imageList.get(position).getBitmap(imageSize));
						temp.recycle();
					} catch (OutOfMemoryError exception) {
						releaseMemory();
						viewItem.setImageBitmap(defaultBitmap);
					} catch (FileNotFoundException e2) {
						e2.printStackTrace();
					}
				}
			}
			return v;
		}
	}

	private void releaseMemory()
	{
		int recycledImage = 0;
		// Recycles at most count images outside first..first+count, and index first+count is kept
		// as well. Scrolling down starts from index 0 and scrolling up from the last index: with
		// first 10 and count 6 scrolling down, indices 0 to 5 go. If count is 0, the limit is
		// never reached and every image outside the range is recycled.
		if(scrollDirection == SCROLL_TO_BOTTOM)
		{
			for(int i=0;i<imageList.size();i++)
			{
				if(i<first || i>first+count)
				{
					if(imageList.get(i)!=null)
					{
						recycledImage++;
						imageList.get(i).recycle();
						if(recycledImage == count)
						{
							return;
						}
					}
				}
				
			}
		}
		else
		{
			for(int i=imageList.size()-1;i>-1;i--)
			{
				if(i<first || i>first+count)
				{
					if(imageList.get(i)!=null)
					{
						recycledImage++;
						imageList.get(i).recycle();
						if(recycledImage == count)
						{
							break;
						}
					}
				}
				
			}
		}
	}
	
	private Bitmap getFileIcon(String dir) {
		// LIKE with dir plus "%" matches every path that begins with that text. Up to four of the
		// matching paths are combined by ImageUtils into one square of imageSize.
		Cursor cursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.DATA },
				MediaStore.Images.ImageColumns.DATA + " like ?",
				new String[] { dir + "%" }, null);
		String[] name = null;
		// Fewer than four matches give an array of exactly that size, down to an empty one when
		// nothing matches.
		if(cursor.getCount()<4)
			name = new String[cursor.getCount()];
		else
			name = new String[4];
		for(int i=0;i<name.length;i++)
		{
			cursor.moveToNext();
			name[i] = cursor.getString(0);
		}
		cursor.close();
		return ImageUtils.getBitmapSquareTogether(name, imageSize);
	}
	
	private void preLoadBitmap()
	{
		// Each call starts a new thread. Scrolling down, it walks from the cell after the visible
		// range to the end; scrolling up, it walks from first back to 0. A loop stops once
		// scrolling resumes or the activity pauses. Only images whose getBitmap() is null are
		// loaded, and a missing cover is built and saved. An OutOfMemoryError ends the pass and
		// recycles off-screen images.
		new Thread(new Runnable() {
			public void run() {
				try {
					if(scrollDirection == SCROLL_TO_BOTTOM)
					{
						for(int i=first+count;i<imageList.size() && !isScrolling && !shouldStopLoadBitmap;i++)
						{
							System.out.println("preLoad("+i+")");
							if(imageList.get(i).getBitmap()==null)
								try {
									imageList.get(i).getBitmap(imageSize);
								} catch (FileNotFoundException e) {
									ImageUtils.save(getFileIcon(imageList.get(i).getData().toString()), imageList.get(i).getImagePath());
								}
						}
					}
					else
					{
						for(int i=first;i>-1 && !isScrolling && !shouldStopLoadBitmap;i--)
						{
							if(imageList.get(i).getBitmap()==null)
								try {
									imageList.get(i).getBitmap(imageSize);
									System.out.println("preLoad("+i+")");
								} catch (FileNotFoundException e) {
									ImageUtils.save(getFileIcon(imageList.get(i).getData().toString()), imageList.get(i).getImagePath());
								}
						}
					}
				} catch (OutOfMemoryError e) {
					releaseMemory();
				}
			}
		}).start();;
	}
	
	/**
	 * Uses the same range test as releaseMemory but has no limit on how many images are recycled.
	 */
	private void recycleInvisiableImages()
	{
		for(int i=0;i<imageList.size();i++)
		{
			if((i<first || i>first+count) )
			{
				imageList.get(i).recycle();
			}
		}
	}
	
	private void recycle()
	{
		for(int i=0;i<imageList.size();i++)
		{
			imageList.get(i).recycle();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the result code is checked; an OK from ZD_Album carries its "Data" list back to
		// this screen's caller and closes the gallery.
		switch (resultCode)
		{
		case RESULT_OK:
			ArrayList<String> result = data.getStringArrayListExtra("Data");
			this.setResult(RESULT_OK, this.getIntent().putStringArrayListExtra("Data", result));
			finish();
			break;

		default:
			break;
		}
	}
}
