/*
 * Shows a scrollable list of news items for one company, whose ID arrives as an intent extra, and
 * loads each item's picture on demand. initList first fills the list from up to nine rows of the
 * local T_Information table, attaches the adapter and listeners, then calls getData with MAXTIME
 * to ask the server for the first page. A non-empty reply to that first request replaces the local
 * rows; later requests, started when the list stops on its last row, append. The scroll listener
 * keeps the visible range and the isScrolling flag, which getView, downloadImage's callback and
 * releaseMemory all read. Bitmaps are recycled off screen on pause, all of them on destroy, and
 * some when a decode runs out of memory.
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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronix.bean.ExpositionMessage;
import com.obronix.bean.ExpositionMessageResult;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CInformationActivity extends BaseActivity implements AntiOOM
{
	/**
	 * Intent extra key holding the company ID, read by initList and getData and copied into each
	 * item's CompanyID.
	 */
	public static final String INTENT_KEY_COMPANTID = "company_id_jhj";

	ListView info_list;
	/**
	 * Passed as the time of the first request; getData compares last_time against it to tell the
	 * first page, whose reply replaces the list, from later pages, which append.
	 */
	final long MAXTIME = 1588498218883l;
	int lastcount;
	private BaseAdapter adapter;
	/**
	 * Rows shown by the adapter, in order; a ListView position indexes this list directly in the
	 * click handler, getView, downloadImage and the recycle methods.
	 */
	private List<Image<ExpositionMessage>> informations;
	/**
	 * True while the list moves; getView then skips decoding bitmaps that are not loaded, and
	 * download callbacks skip the refresh.
	 */
	private boolean isScrolling;
	/**
	 * Set in onScroll; lastVisibleIndex is first plus count, so 5 rows shown from row 3 give 3 and
	 * 8.
	 */
	private int firstVisibleIndex, lastVisibleIndex;
	/**
	 * Direction of the last scroll; releaseMemory starts recycling from the top when true and from
	 * the bottom when false.
	 */
	protected boolean isScrollingToBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_activity);
		initList();
	}

	/**
	 * The Handler is created here on the UI thread, since getData is only called from onCreate and
	 * list callbacks, so the reply can touch views and the adapter.
	 */
	public void getData(final long last_time)
	{

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("cid", getIntent().getStringExtra(INTENT_KEY_COMPANTID));
		map.put("time", last_time);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/News/List3", map,
				ExpositionMessageResult.class, new Handler()
				{
					public void handleMessage(Message msg)
					{
						// Replies that arrive after the activity starts finishing are dropped, so
						// views of a closing screen are not touched.
						if (!isFinishing())
						{
							Bundle b = msg.getData();
							// Type 0 is handled as a parsed reply in Data; any other type only
							// updates the empty-list message below.
							int type = b.getInt("Type");
							if (type == 0)
							{
								ExpositionMessageResult infos = (ExpositionMessageResult) b.getSerializable("Data");
								// Only Result 1 changes the list; other results leave the rows as
								// they are.
								if (infos.Result == 1)
								{

									if (last_time == MAXTIME)
									{
										if (infos.Data.length == 0)
										{
											findViewById(R.id.company_activity_text).setVisibility(View.VISIBLE);
											return;
										}
										else
										{
											findViewById(R.id.company_activity_text).setVisibility(View.GONE);
										}
										
										// Old rows are copied before the clear so that each old
										// item's Image bitmap can be recycled after five seconds.
										final List<Image<ExpositionMessage>> temp = new ArrayList<>();
										temp.addAll(informations);
										
										informations.clear();
										
										
										//清空图片
										new Handler().postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												for (Image<ExpositionMessage> msg : temp)
												{
													if (msg.getData().Image != null)
														msg.getData().Image.recycle();
												}
											}
										}, 5000);

									}
									// An empty later page adds nothing and does not notify the
									// adapter.
									if (infos.Data.length == 0)
									{
										return;
									}
									for (ExpositionMessage item : infos.Data)
									{
										item.CompanyID = getIntent().getStringExtra(INTENT_KEY_COMPANTID);
										// The picture path is ROOTPATH/<ID>.jpg, the same file
										// downloadImage writes, so a finished download is found on
										// the row's next bind.
										Image<ExpositionMessage> image = new Image<ExpositionMessage>(Static.ROOTPATH
												+ "/" + item.ID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
										image.setData(item);
										informations.add(image);
									}

									if (informations.size() != 0)
									{
										adapter.notifyDataSetChanged();
										findViewById(R.id.company_activity_text).setVisibility(View.GONE);
									}
									else
									{
										findViewById(R.id.company_activity_text).setVisibility(View.VISIBLE);
									}

								}

							}
							else
							{
								// After a failed request the empty message shows only when nothing
								// is listed, so local rows stay visible.
								if (informations.size() == 0)
								{
									findViewById(R.id.company_activity_text).setVisibility(View.VISIBLE);
								}
								else
								{
									findViewById(R.id.company_activity_text).setVisibility(View.GONE);
								}
							}
						}
					}
				});
	}

	public void initList()
	{
		informations = new ArrayList<Image<ExpositionMessage>>();

		// Newest display order first, at most nine rows (limit 0,9 is offset 0, count 9).
		Cursor cursor = DBHelper.getDatabase()
				.rawQuery(
						"select ID,Title,Content,UpdateOn,URL from T_Information where CompanyID =? order by DisplayOrder desc limit 0,9",
						new String[]
						{ getIntent().getStringExtra(INTENT_KEY_COMPANTID) });

		while (cursor.moveToNext())
		{
			ExpositionMessage news = new ExpositionMessage();
			news.ID = cursor.getString(0);
			news.Title = cursor.getString(1);
			news.Content = cursor.getString(2);
			news.UpdateOn = cursor.getLong(3);
			news.URL = cursor.getString(4);
			news.CompanyID = getIntent().getStringExtra(INTENT_KEY_COMPANTID);

			Image<ExpositionMessage> image = new Image<ExpositionMessage>(Static.ROOTPATH + "/" + news.ID + ".jpg",
					Static.defaultBitmap, Static.CATCHPATH);
			image.setData(news);
			informations.add(image);
		}
		// The cursor is closed before the adapter is built because all rows are already copied
		// into informations.
		cursor.close();

		info_list = (ListView) findViewById(R.id.company_activity_list);
		adapter = new HuiHuiCNewsAdapter();
		info_list.setAdapter(adapter);
		// Called after setAdapter so that the reply's notifyDataSetChanged reaches the attached
		// adapter.
		getData(MAXTIME);
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		info_list.setLayoutAnimation(controller);
		info_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(CInformationActivity.this, HuiHuiWebViewActivity.class);
				Bundle bun = new Bundle();
				bun.putString("url", informations.get(position).getData().URL);
				intent.putExtras(bun);
				startActivity(intent);
			}
		});
		info_list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			int lastcount;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Compares with the previous first visible row; an equal value keeps the last
				// direction.
				if (firstVisibleItem < CInformationActivity.this.firstVisibleIndex)
				{
					CInformationActivity.this.isScrollingToBottom = false;
				}
				else if (firstVisibleItem > CInformationActivity.this.firstVisibleIndex)
				{
					CInformationActivity.this.isScrollingToBottom = true;
				}

				CInformationActivity.this.firstVisibleIndex = firstVisibleItem;
				CInformationActivity.this.lastVisibleIndex = firstVisibleItem + visibleItemCount;
				lastcount = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// The next page's time is the PublishTime of the last adapter row.
				int itemIndex = adapter.getCount() - 1;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1)
				{
					CInformationActivity.this.isScrolling = false;
					// load the page after the last item's publish time
					long newtime = informations.get(itemIndex).getData().PublishTime;
					getData(newtime);
					adapter.notifyDataSetChanged();
				}
				else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// Stopped above the last row: the rows shown load their pictures.
					CInformationActivity.this.isScrolling = false;
					adapter.notifyDataSetChanged();
				}
				else
				{
					// A moving list counts as scrolling and drops queued downloads. getView
					// then shows only the default image for rows whose bitmap is not loaded.
					CInformationActivity.this.isScrolling = true;
					PictureDownloader.cancelAllTask();
				}
			}
		});

	}

	/**
	 * True only for a non-empty name with no directory part: "abc" passes, "a/b" fails because
	 * getName returns "b".
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && new File(name).getName().equals(name);
	}

	private void downloadImage(final Image<ExpositionMessage> news, final int itemPosition)
	{
		// IDs that fail the check are never downloaded, so the target path stays a plain file
		// directly under ROOTPATH.
		if (!isPlainFileName(news.getData().ID))
			return;
		String URL = "http://service.exhibition.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/" + news.getData().ID + ".jpg";
		Handler handler = new Handler()
		{
			public void handleMessage(android.os.Message msg)
			{
				// Code 0 means the picture was saved; the list refreshes only when idle and the
				// row is in the visible range, otherwise the picture appears on a later bind.
				if (msg.what == 0)
				{
					if (!isScrolling && (itemPosition <= lastVisibleIndex && itemPosition >= firstVisibleIndex))
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if (msg.what == 1)
				{
					Log.e("ExpositionMessage", "图片存储失败");
				}
				else if (msg.what == 2)
				{
					Log.e("ExpositionMessage", "图片未下载，服务器忙");
				}
				else if (msg.what == 3)
				{
					Log.e("ExpositionMessage", "图片未下载，网络异常");
				}
				else if (msg.what == 4)
				{
					// Code 4 clears hasPictureInServer, so getView stops requesting this picture.
					news.hasPictureInServer = false;
				}
			};
		};
		// The screen width divided by three is passed to the downloader with the ID and target
		// path.
		PictureDownloader.addDownloadTask(URL, news.getData().ID, targetPath, Static.screenWidth / 3, handler);
	}

	private class HuiHuiCNewsAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return informations.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			Image<ExpositionMessage> msg = informations.get(position);
			// Rows are recycled by the ListView; the Holder kept in the tag saves repeated
			// findViewById calls.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.exposition_information_info_row, null);
				holder = new Holder();
				holder.img = (ImageView) convertView.findViewById(R.id.exposition_information_info_image);
				holder.text_title = (TextView) convertView.findViewById(R.id.exposition_information_info_title);
				holder.text_content = (TextView) convertView.findViewById(R.id.exposition_information_info_content);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			try
			{
				// While scrolling, a bitmap not yet loaded is not decoded and the default shows
				// instead.
				if (CInformationActivity.this.isScrolling && !msg.isBitmapLoaded())
					holder.img.setImageBitmap(msg.getDefaultBitmap());
				else
					holder.img.setImageBitmap(msg.getBitmap(148, 99));
			}
			catch (OutOfMemoryError error)
			{
				// On out of memory the row shows the default image and releaseMemory frees
				// off-screen bitmaps; the row gets its picture on a later bind.
				holder.img.setImageBitmap(msg.getDefaultBitmap());
				releaseMemory();
			}
			catch (FileNotFoundException e)
			{
				// A missing file starts a download only when the list is idle and the server has
				// not reported the picture missing.
				holder.img.setImageBitmap(msg.getDefaultBitmap());
				if (!CInformationActivity.this.isScrolling && msg.hasPictureInServer)
					downloadImage(msg, position);
			}
			holder.text_title.setText(msg.getData().Title);
			holder.text_content.setText(msg.getData().Content);

			return convertView;
		}

	}

	private class Holder
	{
		ImageView img;
		TextView text_title, text_content;

	}

	/**
	 * Recycles loaded bitmaps of rows outside firstVisibleIndex to lastVisibleIndex, stopping once
	 * the count equals the span; with first 4 and last 10 it stops after 6.
	 */
	@Override
	public void releaseMemory()
	{
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		if (isScrollingToBottom)
		{
			for (int i = 0; i < informations.size(); i++)
			{
				if (i < CInformationActivity.this.firstVisibleIndex
						|| i > CInformationActivity.this.lastVisibleIndex)
				{
					if (informations.get(i).isBitmapLoaded())
					{
						recycledImage++;
						informations.get(i).recycle();
						if (recycledImage == CInformationActivity.this.lastVisibleIndex
								- CInformationActivity.this.firstVisibleIndex)
							break;
					}
				}
			}
		}
		else
		{
			for (int i = informations.size() - 1; i > -1; i--)
			{
				if (i < CInformationActivity.this.firstVisibleIndex
						|| i > CInformationActivity.this.lastVisibleIndex)
				{
					if (informations.get(i).isBitmapLoaded())
					{
						recycledImage++;
						informations.get(i).recycle();
						if (recycledImage == CInformationActivity.this.lastVisibleIndex
								- CInformationActivity.this.firstVisibleIndex)
							break;
					}
				}
			}
		}
	}

	/**
	 * Hides the list before recycling, so no row draws a recycled bitmap; onResume shows it again.
	 */
	@Override
	public void recycleAll()
	{
		Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
		info_list.setVisibility(View.GONE);
		for (int i = 0; i < informations.size(); i++)
		{
			informations.get(i).recycle();
		}
	}

	@Override
	public void recycleInvisiable()
	{
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		info_list.setVisibility(View.GONE);
		// With first 5 and last 12 this recycles rows 0 to 3 and 13 onward.
		for (int i = 0; i < firstVisibleIndex - 1; i++)
			informations.get(i).recycle();
		for (int i = lastVisibleIndex + 1; i < informations.size(); i++)
			informations.get(i).recycle();
	}

	@Override
	protected void onDestroy()
	{
		// Every bitmap is recycled before the activity goes away.
		recycleAll();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Pausing frees bitmaps of rows far from the visible range and hides the list.
		recycleInvisiable();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Shows the list again after either recycle method hid it.
		info_list.setVisibility(View.VISIBLE);
		super.onResume();
	}
}
