/*
 * Shows one user's profile: a header with that user's details and a list of their posts, each with
 * an image grid, like, comment and delete controls. onCreate reads the owner's id from the intent,
 * shows any locally stored user at once, then starts the user-detail and post-list requests; their
 * Handler callbacks fill user, dataList and the header and dismiss the shared loading dialog.
 * Images load lazily per row, and missing files start downloads whose callbacks refresh the list
 * only when the row lies in the visible range kept by the scroll listener. Bitmaps are freed on
 * pause, destroy, reload and OutOfMemoryError.
 */
package ht;

import CustomClass.Image;
import CustomClass.ImageUtils;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.BbsPost;
import com.obronix.bean.BbsPosts;
import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.common.Config;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.CInformationActivity;
import com.obronix.expositionapp.HuiHuiCompanyProActivity;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;
import com.obronix.expositionapp.HuiHuiPersonDtailActivity;
import com.obronix.expositionapp.R;
import com.obronix.index.ActCollection;
import com.obronix.index.ActFans;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 个人主页
 * 
 */
public class IndividualPage extends BaseActivity implements OnClickListener {

	/**
	 * Intent extra holding the profile owner's id; every request, local query and jump on this
	 * page reads the id from this key rather than from user.
	 */
	public static final String INTENT_KEY_USER_ID = "KEY_USER_ID";

	/**
	 * Static, so it is shared by every instance and replaced each time initAdapters runs; download
	 * callbacks call notifyDataSetChanged on it to redraw rows.
	 */
	static BaseAdapter listAdapter;

	Pattern emotionPattern = Pattern.compile("emoji_\\d\\d\\d");
	// 存放listView中的可视部分的第一项在整个ListView中第几项
	protected int firstVisiableItemIndex = 0;
	// 最后一项的索引
	protected int lastVisiableItemIndex = 0;
	// 用户信息
	private User user;

	/**
	 * Square cell size for grid images, set by the ListAdapter constructor to a third of gridWidth
	 * and shared by every GridAdapter cell.
	 */
	AbsListView.LayoutParams imagePara;
	// 存放微博
	ArrayList<Data> dataList;

	ListView lv;

	private View headView;

	private OnScrollListener scrollListener;

	private View.OnClickListener listenerDelete;

	private View.OnClickListener listenerZan;

	private View.OnClickListener listenerComment;

	/**
	 * Target size passed to getBitmap when a grid image is decoded from disk.
	 */
	private int imageSize = 150;

	protected Bitmap bitmapZanGray;

	protected Bitmap bitmapZanRed;

	/**
	 * True from the moment a touch scroll or fling starts until the list goes idle; while set,
	 * grid images not in memory show the placeholder, no downloads start and uiHandler skips its
	 * refresh.
	 */
	protected boolean isScrolling = false;

	/**
	 * Eighty percent of the screen width, computed in initAdapters before ListAdapter is built,
	 * because its constructor and every Holder read it.
	 */
	private int gridWidth;

	private android.view.View.OnClickListener listenerImage;

	private Dialog dialog;

	Pattern friendPattern = Pattern.compile("@(王小明|赵大同)");

	private TextView tvTitle;

	/**
	 * External cache directory, or the internal one when there is no external storage; handed to
	 * every post image and icon built in Data.
	 */
	private String cachePath;

	/**
	 * Placeholder bitmap decoded once in onCreate and shown wherever a real image is missing,
	 * still loading or failed to decode.
	 */
	private Bitmap defaultBitmap;

	/**
	 * Popup built by showMore; a non-null value makes the next showMore call clear it instead of
	 * building a new one.
	 */
	private PopupWindow pw;

	private final int SCROLL_TO_BOTTOM = 1;

	private final int SCROLL_TO_TOP = 2;

	/**
	 * Updated by onScroll and read by releaseMemory to pick which end of the list to free first.
	 */
	private int scrollDirection = SCROLL_TO_BOTTOM;

	/**
	 * msg.what carries a list position; the list is redrawn only if that position lies in the
	 * visible range and no scroll is under way. Example: with first 3 and last 8, what 5 refreshes
	 * and what 10 waits for the redraw done when scrolling stops.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isScrolling && msg.what <= lastVisiableItemIndex
					&& msg.what >= firstVisiableItemIndex) {
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Fetches a post author's avatar by id, writes it to ROOTPATH/id.jpg off the UI thread, then
	 * posts the row position to uiHandler so a visible row picks up the new file.
	 */
	public void downloadIcon(String id, final int position) {

		String url = "http://service.exhibition.example//Exhibition/Home/Image";
		final String path = Static.ROOTPATH + "/" + id + ".jpg";
		// Canonical-path check rejects ids such as ones containing ".." that would place the file
		// outside the image root; nothing is downloaded then.
		if (!isInsideRootPath(path)) {
			return;
		}

		// Bundle key Type 0 means the bytes arrived; any other type, empty data or exception is
		// dropped with no message.
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				try {
					Bundle b = msg.getData();
					int type = b.getInt("Type");
					if (type == 0) {
						final byte[] data = b.getByteArray("Data");
						if (data == null || data.length == 0) {
							return;
						}
						// The file write runs on its own thread; only afterwards is uiHandler
						// told, so the redraw finds the saved file.
						new Thread(new Runnable() {

							@Override
							public void run() {
								ImageUtils.save(data, path);
								uiHandler.sendEmptyMessage(position);
							}
						}).start();

					}

				} catch (Exception e) {

				}
			}

		};

		HttpClients.DownFile(url, id, handler);

	}

	/**
	 * 关注用户
	 */
	private void care(final Button button) {
		// Following needs a signed-in account; otherwise the page hands over to
		// Config.PhoneOrQQCancel and sends nothing.
		if (!Config.islogined()) {
			Config.PhoneOrQQCancel(this);
			return;
		}
		// Nobody to follow until the user's details have come.
		if (user == null) {
			return;
		}
		String url = "https://service.exhibition.example//Exhibition/User/Follow2";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userid", Config.getUserId());
		// The target id comes from the intent, not from user.UserID.
		parameters.put("userid2", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		// Type -1 asks to unfollow a user already followed, 0 asks to follow.
		if (user.isCared()) {
			parameters.put("type", -1);
		} else {
			parameters.put("type", 0);
		}
		parameters.put("serviceid", Config.getUniqueID());
		parameters.put("checkkey", Config.getUserCheckKey());
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				if (type == 0) {
					Result r = (Result) b.getSerializable("Data");
					// On success the local follow record is flipped according to the state at
					// reply time and the button text updated; user.save persists the changed user.
					if (r.Result == 1) {
						if (user.isCared()) {
							user.delFromCollection();
							button.setText("加关注");
						} else {
							User.saveCollectionCare(Config.getUserId(), user);
							button.setText("已关注");
						}
						user.save();
					} else if (r.Result == 0) {
						Toast.makeText(IndividualPage.this, r.Message, Toast.LENGTH_SHORT).show();
					} else if (r.Result == 101) {
						Toast.makeText(IndividualPage.this, r.Message, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IndividualPage.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
				}

			}
		};
		HttpClients.PostData(url, parameters, Result.class,handler);

	}

	/**
	 * 删除我自己发的微博
	 */
	private void deleteBbsPost(final Data data) {
		// Called with the Data tagged on the row's delete button after the user confirms; on
		// success the post leaves both the local table and the list.
		String url = "https://service.exhibition.example//Exhibition/Weibo/Delete";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userid", Config.getUserId());
		parameters.put("checkkey", Config.getUserCheckKey());
		parameters.put("weiboid", data.post.ID);
		parameters.put("serviceid", Config.getUniqueID());
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				if (type == 0) {
					Result r = (Result) b.getSerializable("Data");
					if (r.Result == 1) {
						data.post.delete();
						// Data does not override equals, so this removes exactly the element
						// passed in.
						dataList.remove(data);
						listAdapter.notifyDataSetChanged();
					} else if (r.Result == 0) {
						Toast.makeText(IndividualPage.this, r.Message, Toast.LENGTH_SHORT).show();
					} else if (r.Result == 101) {
						// Result 101 hands over to Config.PhoneOrQQCancel and closes this page
						// before showing the message.
						Config.PhoneOrQQCancel(IndividualPage.this);
						finish();
						Toast.makeText(IndividualPage.this, r.Message, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IndividualPage.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
				}

			}
		};
		HttpClients.PostData(url, parameters, Result.class,handler);

	}

	/**
	 * A Back key release closes the overlay menu when it is showing and is consumed; any other
	 * event, including Back's key-down, goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.ll_menu).isShown()) {
				findViewById(R.id.ll_menu).setVisibility(View.GONE);
				findViewById(R.id.ll_menu).startAnimation(
						AnimationUtils.loadAnimation(this, R.anim.sex_fade_gone));
			} else {
				ret = super.dispatchKeyEvent(event);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * 下载微博列表
	 */
	private void downloadBbsPosts(long time) {
		// Asks the server for the owner's posts using the given time value; onCreate passes a
		// fixed constant.
		String url = "http://service.exhibition.example//Exhibition/Weibo/List";

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userid", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		parameters.put("time", time);

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				if (type == 0) {
					BbsPosts posts = (BbsPosts) b.getSerializable("Data");
					// Result 0 shows the server message; any other result is treated as a list of
					// posts.
					if (posts.Result == 0) {
						Toast.makeText(IndividualPage.this, posts.Message, Toast.LENGTH_SHORT)
								.show();
					} else {
						if (posts.Data.length > 0) {
							// Each post is saved to the local table and appended with index equal
							// to its position before the add, which later keys download refreshes.
							for (BbsPost post : posts.Data) {
								post.save();
								dataList.add(new Data(post, dataList.size()));
							}
							// The footer is added only once, when 20 or more posts are listed;
							// tapping it opens the full post list.
							if (dataList.size() >= 20 && lv.getFooterViewsCount() == 0) {
								lv.addFooterView(getFootView());
							}
							// Setting the adapter again makes the list rebind all rows.
							lv.setAdapter(listAdapter);
						}
						System.out.println("微博列表下载成功");
					}
				} else {
					// On a failed request up to 100 cached posts replace the list, so the page
					// still shows something offline.
					loadLocalBbsPosts(100); // 网络失败时从本地数据库加载
					if (dataList.size() > 20 && lv.getFooterViewsCount() == 0) {
						lv.addFooterView(getFootView());
					}
					Toast.makeText(IndividualPage.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				// Both this callback and the user-detail callback dismiss the loading dialog, so
				// whichever arrives first hides it.
				dialog.dismiss();
			}
		};

		HttpClients.PostData(url, parameters, BbsPosts.class,handler);

	}

	/**
	 * Queues a post image or header avatar download; the callback's what codes are 0 saved, 1 save
	 * failed, 2 server busy and 3 network error, and only a save redraws, and only when
	 * itemPosition is on screen.
	 */
	private void downloadPicture(String imageId, final int itemPosition) {
		String URL = "http://service.exhibition.example//Exhibition/Weibo/Image";
		String targetPath = Static.ROOTPATH + "/" + imageId + ".jpg";
		if (!isInsideRootPath(targetPath)) {
			return;
		}
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Log.e("IndividualPage", "图片下载成功，刷新页面，第一条："
							+ firstVisiableItemIndex + "|第二条：" + lastVisiableItemIndex + "|当前条："
							+ itemPosition);
					if (itemPosition <= lastVisiableItemIndex
							&& itemPosition >= firstVisiableItemIndex) {
						listAdapter.notifyDataSetChanged();
					}
				} else if (msg.what == 1) {
					Log.e("IndividualPage", "图片存储失败");
				} else if (msg.what == 2) {
					Log.e("IndividualPage", "图片未下载，服务器忙");
				} else if (msg.what == 3) {
					Log.e("IndividualPage", "图片未下载，网络异常");
				}
			}
		};
		PictureDownloader.addDownloadTask(URL, imageId, targetPath, 300, handler);
	}

	/**
	 * 判断路径是否位于图片根目录之内
	 */
	private static boolean isInsideRootPath(String path) {
		// Compares canonical paths, so "." and ".." parts are resolved first; an IOException
		// counts as outside.
		try {
			String base = new File(Static.ROOTPATH).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching by prefix: with root
			// /a/img, the path /a/img2/x.jpg fails against /a/img/.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 从网络上下载用户信息
	 */
	private void downloadUserInfo() {
		// Fetches the owner's details; only Result 1 replaces user, saves it, and refreshes the
		// title and header.
		System.out.println("下载用户信息");
		String url = "http://service.exhibition.example//Exhibition/User/Detail";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userid", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				if (type == 0) {
					// Only a found user replaces the one read from the local table.
					User found = (User) b.getSerializable("Data");
					if (found.Result == 1) {
						user = found;
						user.save();
						tvTitle.setText(user.Name);
						setHeadView();
					} else if (found.Result == 101) {
						// Result 101 clears user, after which every null check on this page turns
						// the menu, follow and detail controls into no-ops.
						user = null;
						Config.PhoneOrQQCancel(IndividualPage.this);
					} else if (found.Result == 0) {
						Toast.makeText(IndividualPage.this, found.Message, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(IndividualPage.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}

		};

		HttpClients.PostData(url, parameters, User.class, handler);

	}

	/**
	 * Inflates a new footer on every call; callers check getFooterViewsCount first so only one is
	 * ever attached.
	 */
	private View getFootView() {
		View v = getLayoutInflater().inflate(R.layout.huihui_list_foot_custom, null);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToWeibo();
			}
		});
		return v;
	}

	/**
	 * Builds the adapter, scroll listener and click listeners; it must run before any row is
	 * bound, because Holder.setListeners reads these fields.
	 */
	private void initAdapters() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Example: a screen 1080 px wide gives gridWidth 864 and grid cells of 288 px.
		gridWidth = (int) (dm.widthPixels * 0.8f);

		listAdapter = new ListAdapter();

		scrollListener = new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 用于判断是向上滚动还是向下滚动
				if (firstVisibleItem > firstVisiableItemIndex) {
					// Comparing against the previous first index tells direction; an equal index
					// leaves the last direction unchanged.
					scrollDirection = SCROLL_TO_BOTTOM;
				} else if (firstVisibleItem < firstVisiableItemIndex) {
					scrollDirection = SCROLL_TO_TOP;
				}

				// 保存滚动时的位置
				firstVisiableItemIndex = firstVisibleItem;
				// The value is first plus the visible count, e.g. first 4 with 5 visible gives 9;
				// range checks elsewhere use <= against it.
				lastVisiableItemIndex = firstVisiableItemIndex + visibleItemCount;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any touch scroll or fling drops queued downloads and marks scrolling; going idle
				// clears the flag and redraws so rows fetch the images skipped meanwhile.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					PictureDownloader.cancelAllTask(); // 清空所有下载任务
					isScrolling = true;

					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					System.out.println("停止滑动");
					isScrolling = false;
					listAdapter.notifyDataSetChanged();
					break;
				default:
					PictureDownloader.cancelAllTask(); // 触摸滑动时同样清空下载任务
					isScrolling = true;

					break;
				}
			}
		};

		// The tapped delete button carries the row's Data as its tag; a confirm dialog runs before
		// deleteBbsPost.
		listenerDelete = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				new AlertDialog.Builder(IndividualPage.this).setTitle("确定要删除吗")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteBbsPost((Data) view.getTag());
							}

						}).setNegativeButton("取消", null).create().show();
			}
		};

		// The tag is the image file path set in GridAdapter.getView; the file is handed to any app
		// that views images.
		listenerImage = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File file = new File((String) view.getTag());
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				startActivity(intent);
			}
		};

		// Used by both the content text and the comment button; opens the post screen with the
		// post ID as a string.
		listenerComment = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Data data = (Data) v.getTag();
				Intent intent = new Intent(IndividualPage.this, Weibo.class);
				intent.putExtra("KEY_ID", data.post.ID + "");
				startActivity(intent);
			}
		};

		listenerZan = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getView calls setUI, which tags btZan with the post, and then setTag, which
				// replaces it with the Data, so this cast sees the Data.
				BbsPost post = ((Data) v.getTag()).post;
				TextView tv = (TextView) v.findViewById(R.id.tv_zan);
				ImageView iv = (ImageView) v.findViewById(R.id.iv_zan);
				// The count and icon change at once, before the server answers: a liked post
				// showing 5 drops to 4 and sends type 1, an unliked one rises to 6 and sends type
				// 0.
				if (post.isZan()) {
					tv.setText((post.Zan - 1) + "");
					iv.setImageBitmap(bitmapZanGray);
					post.Zan--;
					post.cancelZan();
					serverZan(post.ID + "", 1);
				} else {

					tv.setText((post.Zan + 1) + "");
					iv.setImageBitmap(bitmapZanRed);
					post.addZan();
					post.Zan++;
					serverZan(post.ID + "", 0);
				}
				// Saves the changed count and like flag locally; the server reply is never read.
				post.save();
			}
		};

	}

	/**
	 * 跳转至收藏列表
	 */
	private void jumpToCollection() {
		Intent intent = new Intent(this, ActCollection.class);
		// The collection screen expects the owner's id under KEY_FKJK.
		intent.putExtra("KEY_FKJK", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		startActivity(intent);
	}

	/**
	 * 跳转至粉丝列表
	 */
	private void jumpToFans() {
		Intent intent = new Intent(this, ActFans.class);
		intent.putExtra("KEY_FANS", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		startActivity(intent);
	}

	/**
	 * 跳转至首页
	 */
	private void jumpToMainPage() {
		// Opens the home screen with an extra "0" set to 0.
		Intent intent = new Intent(this, HuiHuiIndexGroupActivity.class).putExtra("0", 0);
		startActivity(intent);
	}

	/**
	 * 查看产品列表
	 */
	private void jumpToProducts() {
		Intent intent = new Intent(this, HuiHuiCompanyProActivity.class);
		intent.putExtra("companyId", getIntent().getStringExtra(INTENT_KEY_USER_ID));
		startActivity(intent);
	}

	/**
	 * 微博
	 */
	private void jumpToWeibo() {
		// Opens the owner's full post list in personal mode, titled with the owner's name; it
		// reads user.
		Intent intent = new Intent(this, ZhaDui.class);
		intent.putExtra("KEY_TITLE", user.Name + "的微博");
		intent.putExtra("KEY_MODE", ZhaDui.MODE_PERSONAL);
		intent.putExtra("USER", user.UserID);
		startActivity(intent);
	}

	/**
	 * 从本地读取最新的微博列表
	 */
	private void loadLocalBbsPosts(int count) {
		// Replaces the list with the newest count posts from the local table; bitmaps of the old
		// rows are freed before the list is cleared.
		System.out.println("从数据库加载数据");
		recycle();
		dataList.clear();

		Cursor cursor = DBHelper
				.getDatabase()
				.rawQuery(
						"select * from T_Bbs where UserID = ? order by CreateTime desc limit "
								+ count,
						new String[] { getIntent().getStringExtra(INTENT_KEY_USER_ID) });
		// Indexes here start at 1, while downloaded posts take their list position starting at 0.
		int index = 1;
		while (cursor.moveToNext()) {
			BbsPost post = BbsPost.get(cursor);
			Data data = new Data(post, index++);
			dataList.add(data);
		}
		if (dataList.size() >= 20 && lv.getFooterViewsCount() == 0) {
			lv.addFooterView(getFootView());
		}

		// The cursor is closed once all rows are read and the list rebuilt.
		cursor.close();
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// The base activity handles the click first; the switch then picks this page's action by
		// view id.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_menu:
			toggleMenu();
			break;
		case R.id.bt_navigation: {
			// Navigation needs the owner's id, so nothing happens until user is known.
			if (user == null) {
				break;
			}
			Intent intent = new Intent(this, Navigation.class);
			intent.putExtra("ID", user.UserID);
			startActivity(intent);
		}
			break;

		case R.id.bt_care:
			care((Button) v);
			break;
		case R.id.llTag1:// 查看详细资料
			// Both user types open the same detail screen; any other type or a null user does
			// nothing.
			if (user != null && user.UserType == 0) {
				startActivity(new Intent(this, HuiHuiPersonDtailActivity.class).putExtra(
						"persongdetailid", getIntent().getStringExtra(INTENT_KEY_USER_ID)));

			} else if (user != null && user.UserType == 1) {
				startActivity(new Intent(this, HuiHuiPersonDtailActivity.class).putExtra(
						"persongdetailid", getIntent().getStringExtra(INTENT_KEY_USER_ID)));
			}

			break;

		case R.id.llTag2:// 查看微博

			jumpToWeibo();
			break;
		case R.id.llTag3:// 第三个
			// Personal users open the collection; company users and a missing user open the news
			// screen.
			if (user != null && user.UserType == 0) {
				jumpToCollection();
			} else {

				jumpToNewsInfo();
			}

			break;
		case R.id.llTag4:// 第四个
			// Personal users open fans, company users open products.
			if (user != null && user.UserType == 0) {
				jumpToFans();
			} else if (user != null && user.UserType == 1) {
				jumpToProducts();
			}
			break;
		case R.id.llTag5:// 更多功能
			// The fifth tag only acts for company users, matching setHeadView, which shows it only
			// for them.
			if (user != null && user.UserType == 1) {
				showMore(v);
			}

			break;

		case R.id.ll_menu:
			toggleMenu();
			break;
		case R.id.menu_at: {
			Intent intent = new Intent(this, NewShare.class);
			ArrayList<String> list = new ArrayList<String>();
			list.add(user.Name);
			intent.putStringArrayListExtra("ID_LIST", list);
			startActivity(intent);
			break;}
		case R.id.menu_care:
			// Uses the header's follow button so its label changes with the new state.
			care((Button) findViewById(R.id.bt_care));
			break;
		case R.id.menu_add_to_contact:
			// Any exception from the contacts intent is printed, and the menu is closed either
			// way.
			try {
				addToContact();
			} catch (Exception e) {
				e.printStackTrace();
			}
			toggleMenu();
			break;
		case R.id.menu_return_first_page:
			jumpToMainPage();
			break;
		case R.id.menu_cancel:
			toggleMenu();
			break;

		default:
			break;
		}

	}

	/**
	 * 跳转至资讯信息
	 */
	private void jumpToNewsInfo() {
		// Opens the news screen with the owner's id under company_id_jhj.
		startActivity(new Intent(this, CInformationActivity.class).putExtra("company_id_jhj",
				getIntent().getStringExtra(INTENT_KEY_USER_ID)));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views, dataList and the cached user are set before initAdapters so that rows and header
		// can be bound straight away.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);
		dialog = Config.createLoadingDialog(this, "努力加载中！", true);

		lv = (ListView) findViewById(R.id.listView);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		dataList = new ArrayList<Data>();
		user = User.get(getIntent().getStringExtra(INTENT_KEY_USER_ID));
		headView = getLayoutInflater().inflate(R.layout.huihui_list_head_custom, null);

		// External cache is used when available; otherwise internal cache.
		File tempF = getExternalCacheDir();
		if (tempF != null) {
			cachePath = tempF.getPath();
		} else {
			cachePath = getCacheDir().getPath();
		}
		// 载入默认图片，加载时间较大而且在全部下载中只需要第一次加载，故在此加载
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_list);
		bitmapZanGray = BitmapFactory.decodeResource(getResources(), R.drawable.bt_praise_gray);
		bitmapZanRed = BitmapFactory.decodeResource(getResources(), R.drawable.bt_praise_red);
		// A user found in the local table fills the header before the network reply arrives.
		if (user != null) {
			tvTitle.setText(user.Name);
			setHeadView();
		}
		initAdapters();
		// The header view is added before setAdapter, which older ListView versions require.
		lv.addHeaderView(headView);
		lv.setAdapter(listAdapter);
		lv.setOnScrollListener(scrollListener);
		lv.setDividerHeight(0);

		// The dialog is shown before both requests, and each callback dismisses it.
		dialog.show();
		downloadUserInfo();
		downloadBbsPosts(64089036161117l);

	}

	@Override
	protected void onResume() {
		// Makes the list visible again, since recycleInvisiable hides it in onPause.
		super.onResume();
		lv.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Pending downloads are cancelled and post images freed before the base class tears down.
		PictureDownloader.cancelAllTask();
		recycle();
		// super最后
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Frees bitmaps outside the visible range and hides the list while the page is in the
		// background.
		super.onPause();
		recycleInvisiable();
	}

	/**
	 * 释放ListView中的所有Image
	 */
	private void recycle() {
		// Frees the post images of every row, hiding the list during the loop; author icons are
		// not freed here.
		lv.setVisibility(View.GONE);
		Log.e("Anti-OOM", "IndividualPage 释放内存中的Bitmap");
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).recycle();
		}
		lv.setVisibility(View.VISIBLE);
	}

	/**
	 * 释放不可见区域的Bitmap
	 */
	private void recycleInvisiable() {
		// Frees rows before first-1 and after last+1. Example: first 5, last 9 and 20 rows free
		// rows 0 to 3 and 10 to 19.
		Log.e("Anti-OOM", "IndividualPage 释放内存（删除不可见图片）");
		lv.setVisibility(View.INVISIBLE);
		for (int i = 0; i < firstVisiableItemIndex - 1; i++) {
			dataList.get(i).recycle();
		}
		for (int i = lastVisiableItemIndex + 1; i < dataList.size(); i++) {
			dataList.get(i).recycle();
		}
	}

	/**
	 * 清理内存，释放在不可见区域的Bitmap
	 */
	private void releaseMemory() {
		// Called when decoding a grid image runs out of memory; it frees rows outside the visible
		// range whose icon has a loaded bitmap, stopping after last minus first rows.
		Log.e("OOM-ReleaseMemory", "IndividualPage 内存溢出，释放内存");
		int recycledImage = 0;
		// Scrolling down frees from the top, where rows have been passed; scrolling up frees from
		// the bottom. Example: first 3 and last 7 stop after 4 freed rows.
		if (scrollDirection == SCROLL_TO_BOTTOM) {
			for (int i = 0; i < dataList.size(); i++) {
				if (!(i >= firstVisiableItemIndex && i <= lastVisiableItemIndex)) {
					if (dataList.get(i).icon.getBitmap() != null) {
						recycledImage++;
						dataList.get(i).recycle();
						if (recycledImage == lastVisiableItemIndex - firstVisiableItemIndex) {
							break;
						}
					}

				}
			}
		} else {
			for (int i = dataList.size() - 1; i > -1; i--) {
				if (!(i >= firstVisiableItemIndex && i <= lastVisiableItemIndex)) {
					if (dataList.get(i).icon.getBitmap() != null) {
						recycledImage++;
						dataList.get(i).recycle();
						if (recycledImage == lastVisiableItemIndex - firstVisiableItemIndex) {
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Sends a like (type 0) or unlike (type 1) for a post; no result class and no handler are
	 * given, so the reply is never read.
	 */
	public void serverZan(String id, int type) {
		String url = "https://service.exhibition.example//Exhibition/Weibo/Zan";
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userid", Config.getUserId());
		parameters.put("serviceid", Config.getUniqueID());
		parameters.put("checkkey", Config.getUserCheckKey());
		parameters.put("weiboid", id);
		parameters.put("type", type);
		HttpClients.PostData(url, parameters, null, null);

	}

	/**
	 * 设置ListView的headView
	 */

	private void setHeadView() {
		// Fills the header from user, which must be non-null; it runs from onCreate for a cached
		// user and again after the detail download.
		System.out.println("设置ListView的headView");
		Button bt = (Button) headView.findViewById(R.id.bt_care);
		// The follow button is hidden on the signed-in user's own profile.
		if (user.UserID.equals(Config.getUserId())) {
			bt.setVisibility(View.INVISIBLE);
		} else {
			bt.setVisibility(View.VISIBLE);
			if (user.isCared()) {
				bt.setText("取消关注");
			} else {
				bt.setText("加关注");
			}
		}

		((TextView) headView.findViewById(R.id.tv_my_name)).setText(user.Name + " " + user.Gender);
		((TextView) headView.findViewById(R.id.tvShortIntro)).setText(user.Signature);
		((TextView) headView.findViewById(R.id.tvUp2)).setText(user.Weibo + "");

		// Company users (type 1) show news, products, navigation and the fifth tag; personal users
		// (type 0) show follows and fans and hide the others.
		if (user.UserType == 1) {
			((Button) headView.findViewById(R.id.bt_navigation)).setVisibility(View.VISIBLE);

			((TextView) headView.findViewById(R.id.tvUp3)).setText(user.News + "");
			((TextView) headView.findViewById(R.id.tvDown3)).setText("新鲜事");

			headView.findViewById(R.id.bt_navigation).setVisibility(View.VISIBLE);

			((TextView) headView.findViewById(R.id.tvUp1)).setText("企业");

			((TextView) headView.findViewById(R.id.tvUp4)).setText(user.Product + "");
			((TextView) headView.findViewById(R.id.tvDown4)).setText("产品");

			headView.findViewById(R.id.llTag5).setVisibility(View.VISIBLE);
		} else if (user.UserType == 0) {
			headView.findViewById(R.id.bt_navigation).setVisibility(View.INVISIBLE);

			((TextView) headView.findViewById(R.id.tvUp1)).setText("个人");

			((TextView) headView.findViewById(R.id.tvUp4)).setText(user.Fans + "");
			((TextView) headView.findViewById(R.id.tvDown4)).setText("粉丝");

			((TextView) headView.findViewById(R.id.tvUp3)).setText(user.Follows + "");
			((TextView) headView.findViewById(R.id.tvDown3)).setText("关注");

			headView.findViewById(R.id.llTag5).setVisibility(View.INVISIBLE);
		}
		// 获取用户头像
		Image<String> icon = new Image<String>(Static.ROOTPATH + "/" + user.UserID + ".jpg",
				defaultBitmap, Static.CATCHPATH);
		// On OutOfMemoryError the placeholder is shown; on a missing file the placeholder is shown
		// and the avatar is downloaded with position 0, so it redraws when row 0 is visible.
		try {
			((ImageView) headView.findViewById(R.id.iv_user_icon)).setImageBitmap(icon
					.getBitmap(100, false, true));
		} catch (OutOfMemoryError e) {
			((ImageView) headView.findViewById(R.id.iv_user_icon))
					.setImageBitmap(icon.defaultBitmap);
		} catch (FileNotFoundException e) {
			((ImageView) headView.findViewById(R.id.iv_user_icon))
					.setImageBitmap(icon.defaultBitmap);
			downloadPicture(user.UserID, 0);
		}

	}

	/**
	 * The first call shows a popup below the tapped tag, twice its width; the next call only
	 * clears the field, so the call after that builds a new one.
	 */
	private void showMore(View v) {
		if (pw != null) {
			pw = null;
		} else {
			View view = getLayoutInflater().inflate(R.layout.popup_more, null);
			pw = new PopupWindow(view, v.getWidth() * 2, v.getHeight(), false);
			// A background drawable is set so that touches outside can close the popup.
			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.setOutsideTouchable(true);
			((TextView) view.findViewById(R.id.tvUp6)).setText(user.Follows + "");
			((TextView) view.findViewById(R.id.tvDown6)).setText("关注");
			((TextView) view.findViewById(R.id.tvUp7)).setText(user.Fans + "");
			((TextView) view.findViewById(R.id.tvDown7)).setText("粉丝");
			view.findViewById(R.id.llTag6).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jumpToCollection();
					pw.dismiss();
				}
			});
			view.findViewById(R.id.llTag7).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					jumpToFans();
					pw.dismiss();
				}
			});
			pw.showAsDropDown(v);
		}
	}

	/**
	 * Refreshes the menu labels from the follow state and gender on every call, then fades the
	 * menu in or out.
	 */
	private void toggleMenu() {
		// The menu needs the user's details.
		if (user == null) {
			return;
		}
		View v = findViewById(R.id.ll_menu);
		if (user.isCared()) {
			((Button) v.findViewById(R.id.menu_care)).setText("取消关注");
		} else {
			((Button) v.findViewById(R.id.menu_care)).setText("关注他");
		}
		if (user.Gender.equals("男")) {
			((Button) v.findViewById(R.id.menu_at)).setText("@他");
		} else {
			((Button) v.findViewById(R.id.menu_at)).setText("@她");
		}

		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sex_fade_gone));
		} else {
			v.setVisibility(View.VISIBLE);
			// On showing, contact entry is hidden for personal users and follow entry on one's own
			// profile; nothing here shows them again.
			if (user.UserType == 0) {
				v.findViewById(R.id.menu_add_to_contact).setVisibility(View.GONE);
				v.findViewById(R.id.divider_contact).setVisibility(View.GONE);
			}
			if (user.UserID.equals(Config.getUserId())) {
				v.findViewById(R.id.menu_care).setVisibility(View.GONE);
				v.findViewById(R.id.divider_at).setVisibility(View.GONE);
			}

			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sex_fade_visible));
		}
	}

	/**
	 * 添加到通讯录
	 */
	public void addToContact() {
		// Opens the system contact editor with the owner's mobile phone and name filled in.
		Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
				Uri.parse("content://com.android.contacts"), "contacts"));
		intent.putExtra("phone", user.MobilePhone);
		intent.putExtra("name", user.Name);
		startActivity(intent);

	}

	/**
	 * One list row: the post, its parsed image list, the author icon and the row index used to
	 * decide when a download should redraw.
	 */
	private class Data {

		public Data(BbsPost post, int index) {
			this.post = post;
			this.index = index;
			getImageList();
		}

		BbsPost post;

		ArrayList<Image> imageList;

		Image<String> icon;

		int index;// 第几项

		/**
		 * Images holds comma-separated ids; empty pieces are skipped, so "a,,b" gives two images
		 * and an empty string gives none. Each image's data is its id, later used to download it.
		 */
		public void getImageList() {
			imageList = new ArrayList<Image>();
			String[] images = post.Images.split(",");
			Image<String> image;
			for (String s : images) {
				if (!s.equals("")) {
					image = new Image<String>(Static.ROOTPATH + "/" + s + ".jpg", defaultBitmap,
							cachePath);
					image.setData(s);
					imageList.add(image);
				}
			}

			// The author icon is built from the post's UserID, with the id stored as its data for
			// downloadIcon.
			icon = new Image<String>(Static.ROOTPATH + "/" + post.UserID + ".jpg", defaultBitmap,
					cachePath);
			icon.setData(post.UserID);
		}

		/**
		 * Frees only the post images; the icon bitmap is kept.
		 */
		public void recycle() {
			for (int i = 0; i < imageList.size(); i++) {
				imageList.get(i).recycle(); // 释放Bitmap的内存
			}
		}

	}

	/**
	 * One instance per Holder, pointed at a new row's Data through setData each time the row is
	 * bound.
	 */
	private class GridAdapter extends BaseAdapter {
		ArrayList<View> viewList = new ArrayList<View>();
		Data data;
		final int KEY_IMAGE_PATH = 0;

		@Override
		public int getCount() {
			return data.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return data.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ImageView when the grid passes one back; the image path tag feeds
		 * listenerImage.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ImageView iv;
			if (view == null) {
				iv = new ImageView(IndividualPage.this);
				iv.setPadding(1, 1, 1, 1);
				iv.setBackgroundColor(Color.WHITE);
				iv.setLayoutParams(imagePara);
				iv.setOnClickListener(listenerImage);
				view = iv;
			}

			setData((ImageView) view, position);
			view.setTag(data.imageList.get(position).getImagePath());

			return view;
		}

		public void setData(Data data) {
			this.data = data;
		}

		/**
		 * 设置微博图片
		 * 
		 * @param imageView
		 */
		private void setData(ImageView imageView, int position) {
			// An image already in memory is shown directly; otherwise it is decoded at imageSize
			// unless the list is scrolling, when the placeholder stands in.
			try {
				if (data.imageList.get(position).getBitmap() == null) {
					if (isScrolling) {
						imageView.setImageBitmap(defaultBitmap);
					} else {
						imageView.setImageBitmap(data.imageList.get(position).getBitmap(imageSize));
					}
				} else {
					imageView.setImageBitmap(data.imageList.get(position).getBitmap());
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				imageView.setImageBitmap(defaultBitmap);
				releaseMemory();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				imageView.setImageBitmap(defaultBitmap);
				if (!isScrolling) {
					downloadPicture(data.imageList.get(position).getData().toString(), data.index);
				}
			}
		}
	}

	private class ListAdapter extends BaseAdapter {

		/**
		 * Sets the shared cell size from gridWidth, so initAdapters computes gridWidth before
		 * building this adapter.
		 */
		public ListAdapter() {
			imagePara = new AbsListView.LayoutParams(gridWidth / 3, gridWidth / 3);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Data getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Views are recycled through a Holder kept in the view's tag; listeners are attached
			// only when a view is first inflated.
			Data data = dataList.get(position);
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = getLayoutInflater().inflate(R.layout.huihui_list_unit_new_pot, null);
				holder.findViews(view);
				holder.setListeners();
				view.setTag(holder);

			} else {
				holder = (Holder) view.getTag();

			}
			// 设置微博
			if (data.imageList.size() == 0) {
				holder.gv.setVisibility(View.GONE);
			} else {
				holder.gv.setVisibility(View.VISIBLE);
				holder.setImageGridView(data);
			}
			// setUI runs before setTag, so the Data tag on the like button wins over the post tag
			// setUI puts there.
			holder.setUI(data, position);
			holder.setTag(data);
			return view;
		}

		class Holder {
			LinearLayout root;
			LinearLayout.LayoutParams gridParam;
			TextView tvContent;
			TextView tvZan;
			TextView tvComment;
			TextView tvName;
			TextView tvInfo;
			ImageView ivIcon;
			ImageView ivZan;
			GridView gv;
			FrameLayout btComment;
			FrameLayout btZan;
			FrameLayout btDelete;
			GridAdapter adapter;

			public Holder() {
				// Width is fixed at gridWidth; the height is recomputed for each row in
				// setImageGridView.
				gridParam = new LinearLayout.LayoutParams(gridWidth, 0);
				adapter = new GridAdapter();
			}

			/**
			 * 初始化界面组件
			 * 
			 * @param view
			 */
			public void findViews(View view) {
				gv = (GridView) view.findViewById(R.id.gridView);
				tvContent = (TextView) view.findViewById(R.id.tv_content);
				tvZan = (TextView) view.findViewById(R.id.tv_zan);
				ivZan = (ImageView) view.findViewById(R.id.iv_zan);
				tvInfo = (TextView) view.findViewById(R.id.tv_info);
				tvName = (TextView) view.findViewById(R.id.tv_name);
				tvComment = (TextView) view.findViewById(R.id.tv_coment_num);
				ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
				root = (LinearLayout) view.findViewById(R.id.root);
				btComment = (FrameLayout) view.findViewById(R.id.bt_comment);
				btDelete = (FrameLayout) view.findViewById(R.id.bt_delete);
				btZan = (FrameLayout) view.findViewById(R.id.bt_zan);
				// Long posts are cut to ten lines.
				tvContent.setMaxLines(10);
			}

			public void setImageGridView(Data data) {
				adapter.setData(data);
				// Rows are (n-1)/3+1 and height is rows times a third of the width. Example: 4
				// images with width 864 give 2 rows and 576 px; 3 images give 288 px.
				gridParam.height = (((data.imageList.size() - 1) / 3 + 1) * gridParam.width) / 3;
				gridParam.leftMargin = 20;
				gridParam.rightMargin = 20;
				gv.setLayoutParams(gridParam);
				gv.setAdapter(adapter);
				// Invalidating forces the grid to rebind all cells for the new row's images.
				adapter.notifyDataSetInvalidated();
			}

			public void setListeners() {
				tvContent.setOnClickListener(listenerComment);
				btZan.setOnClickListener(listenerZan);
				btDelete.setOnClickListener(listenerDelete);
				btComment.setOnClickListener(listenerComment);
			}

			public void setTag(Data data) {
				root.setTag(data);
				tvContent.setTag(data);
				gv.setTag(data);
				btDelete.setTag(data);
				btComment.setTag(data);
				btZan.setTag(data);
			}

			/**
			 * 设置微博内容文字
			 */
			public void setUI(Data data, int position) {
				tvContent.setText(Config.getSpannableString(data.post.Content));
				tvName.setText(data.post.UserName);
				// A fixed offset is taken from CreateTime before it is formatted.
				tvInfo.setText(Config.getDateStr(data.post.CreateTime - 28800000l));
				tvComment.setText(data.post.Comment + "");
				tvZan.setText(data.post.Zan + "");
				btZan.setTag(data.post);
				// Only the post's author sees the delete button; INVISIBLE keeps its space in the
				// row.
				if (data.post.UserID.equals(Config.getUserId())) {
					btDelete.setVisibility(View.VISIBLE);
				} else {
					btDelete.setVisibility(View.INVISIBLE);
				}
				if (data.post.isZan()) {
					ivZan.setImageBitmap(bitmapZanRed);
				} else {
					ivZan.setImageBitmap(bitmapZanGray);
				}
				// Empty content hides the text view so the row shrinks.
				if (data.post.Content.isEmpty()) {
					tvContent.setVisibility(View.GONE);
				} else {
					tvContent.setVisibility(View.VISIBLE);
					tvContent.setText(Config.getSpannableString(data.post.Content));
				}

				// The icon is decoded at 100; on OutOfMemoryError the view keeps whatever bitmap
				// it had, and a missing file triggers downloadIcon with this row's position.
				try {
					ivIcon.setImageBitmap(data.icon.getBitmap(100));
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					Log.e("IndividualPage", "文件未找到:" + data.icon.getImagePath());
					downloadIcon(data.icon.getData().toString(), position);
				}
			}
		}
	}

}
