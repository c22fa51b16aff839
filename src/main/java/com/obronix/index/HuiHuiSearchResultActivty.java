/*
 * Shows paged user-search results for the static key in a list, with an avatar, name, signature,
 * VIP mark and follow button in each row. getData posts the key and page number, appends each
 * returned user as an Image to results, and moves _page on by one. The scroll listener keeps
 * isScrolling, the visible range and the scroll direction up to date. getView, downloadImage and
 * the AntiOOM recycle methods all read that shared state to decide when to decode, download or
 * free bitmaps. Tapping a row opens IndividualPage, and the follow button opens a popup that posts
 * a follow or unfollow request.
 */
package com.obronix.index;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.bean.UserResult;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HuiHuiSearchResultActivty extends BaseActivity implements AntiOOM {
	/**
	 * Search term sent by getData. This class only reads it, and onDestroy clears it.
	 */
	public static String key;
	private ListView result_list;
	private BaseAdapter adapter;
	private List<Image<User>> results;
	/**
	 * Next page to request. It starts at 1 and goes up only after a page comes back with users, so
	 * a page with no results is asked for again on the next scroll to the bottom.
	 */
	private int _page = 1;
	private boolean isScrolling;
	/**
	 * First visible position. Together with lastVisibleIndex it marks the on-screen window used by
	 * image refreshes and recycling.
	 */
	private int firstVisibleIndex;
	private int lastVisibleIndex;
	/**
	 * True when the last scroll moved toward the bottom or stayed in place. releaseMemory uses it
	 * to choose which end of the list to recycle from first.
	 */
	protected boolean isScrollingToBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_search_result);
		result_list = (ListView) findViewById(R.id.resut_list);
		results = new ArrayList<>();
		adapter = new HuiHuiResultAdapter();

		result_list.setAdapter(adapter);
		// Loads the first page. This call must match _page's start value of 1, or the handler
		// would drop the reply.
		getData(1);
		result_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// An equal first position counts as scrolling toward the bottom, so only a smaller
				// index sets the direction to upward.
				if (firstVisibleItem < HuiHuiSearchResultActivty.this.firstVisibleIndex) {
					isScrollingToBottom = false;
				} else {
					isScrollingToBottom = true;
				}
				HuiHuiSearchResultActivty.this.firstVisibleIndex = firstVisibleItem;
				// This is one past the last visible position. For example, first 5 with 4 visible
				// gives 8 here, while positions 5 to 7 are on screen.
				HuiHuiSearchResultActivty.this.lastVisibleIndex = firstVisibleItem
						+ visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Leaving the idle state cancels every pending picture download. getView also does
				// not start new ones while scrolling, so avatars are fetched only once the list
				// settles.
				if (scrollState == SCROLL_STATE_IDLE) {
					HuiHuiSearchResultActivty.this.isScrolling = false;
					// reached the end of the list: load the next page
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						getData(_page);
					}
				} else {
					HuiHuiSearchResultActivty.this.isScrolling = true;
					PictureDownloader.cancelAllTask();
				}
			}
		});
		result_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				startActivity(new Intent(HuiHuiSearchResultActivty.this,
						IndividualPage.class).putExtra("KEY_USER_ID",
						results.get(position).getData().UserID));
			}
		});
	}

	/**
	 * The reply comes back through a Handler. Each callback closes over the page it asked for, so
	 * it is compared against _page when it arrives.
	 */
	void getData(final int page) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", key);
		map.put("page", page);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/User/Search", map,
				UserResult.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A page asked for again before its first reply came is taken once.
						if (page != _page) {
							return;
						}
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						// Type 0 means a reply was decoded into UserResult. Any other type only
						// shows a server-busy toast and leaves _page as it was.
						if (type == 0) {
							UserResult userresult = (UserResult) b
									.getSerializable("Data");
							if (userresult.Result == 1) {
								if (userresult.Data != null
										&& userresult.Data.length > 0) {
									for (User user : userresult.Data) {
										// Users whose ID cannot form a plain file name are
										// dropped, so they never get a row.
										if (!isImageFileName(user.UserID)) {
											continue;
										}
										// Each row's image is backed by ROOTPATH/UserID.jpg and
										// starts with the shared default bitmap until the file can
										// be decoded.
										Image<User> image = new Image<User>(
												Static.ROOTPATH + "/"
														+ user.UserID + ".jpg",
												Static.defaultBitmap,
												Static.CATCHPATH);
										image.setData(user);
										results.add(image);
									}
									adapter.notifyDataSetChanged();
									_page++;
								} else {
									Toast.makeText(
											HuiHuiSearchResultActivty.this,
											"没有 您想要的搜索结果了..",
											Toast.LENGTH_SHORT).show();
								}
							} else if (userresult.Result == 0) {
								Toast.makeText(HuiHuiSearchResultActivty.this,
										"请到登陆界面重新登陆..",
										Toast.LENGTH_SHORT).show();
							} else if (userresult.Result == 101) {
								Toast.makeText(HuiHuiSearchResultActivty.this,
										"登录状态异常", Toast.LENGTH_SHORT)
										.show();
								// Result 101 also hands the activity to Config.PhoneOrQQCancel
								// after the toast. Result 0 only shows a toast.
								Config.PhoneOrQQCancel(HuiHuiSearchResultActivty.this);
							}
						} else {
							Toast.makeText(HuiHuiSearchResultActivty.this,
									"服务器繁忙，请稍后再试..", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	/**
	 * Accepts the ID only if ID plus ".jpg" has no slash or backslash and File.getName returns it
	 * unchanged, so it stays one path segment under ROOTPATH. For example, "12" gives "12.jpg" and
	 * passes, while "a/b" fails.
	 */
	private static boolean isImageFileName(String userId) {
		String name = userId + ".jpg";
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	/**
	 * Queues a download of the avatar into the file that getView later decodes. itemPosition is
	 * kept so the refresh can be skipped when the row is off screen.
	 */
	private void downloadImage(final Image<User> user,
			final int itemPosition) {
		if (!isImageFileName(user.getData().UserID)) {
			return;
		}
		String URL = "http://service.exhibition.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/" + user.getData().UserID
				+ ".jpg";

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Code 0 means the file was stored. The list is refreshed only when scrolling has
				// stopped and the row lies within the recorded visible range, which avoids
				// rebinding for rows the user has scrolled past.
				if (msg.what == 0) {
					if (!isScrolling && 
							itemPosition <= lastVisibleIndex
							&& itemPosition >= firstVisibleIndex) {
						adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 1) {
					Log.e("Result", "图片存储失败");
				} else if (msg.what == 2) {
					Log.e("Result", "图片未下载，服务器忙");
				} else if (msg.what == 3) {
					Log.e("Result", "图片未下载，网络异常");
				} else if (msg.what == 4) {
					// Code 4 clears hasPictureInServer, so later getView calls that hit
					// FileNotFoundException no longer queue a download for this user.
					user.hasPictureInServer = false;
				}
			};
		};

		PictureDownloader.addDownloadTask(URL, user.getData().UserID,
				targetPath, handler);
	}

	private class HuiHuiResultAdapter extends BaseAdapter {
		/**
		 * Holds only the most recently opened popup. fansGone always dismisses whatever this field
		 * holds at the time.
		 */
		PopupWindow popup;

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Rows are recycled by the ListView. The Holder stored in the tag saves repeated
			// findViewById calls, but every field must be rebound below for the current position.
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(
						R.layout.huihui_list_unit_friend, null);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.isvip = (ImageView) convertView.findViewById(R.id.isvip);
				holder.btn_concern = (Button) convertView
						.findViewById(R.id.btn_concern);
				holder.signature = (TextView) convertView
						.findViewById(R.id.tv_detail);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.alpha = (TextView) convertView
						.findViewById(R.id.collection_alpha);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final User user = results.get(position).getData();

			try {
				// While the list is moving, an image not yet in memory gets the default bitmap, so
				// no decoding happens during a fling. Otherwise the image is decoded at 99 by 99.
				if (isScrolling
						&& !results.get(position).isBitmapLoaded()) {
					holder.img.setImageBitmap(results.get(position)
							.getDefaultBitmap());
				} else {
					holder.img
							.setImageBitmap(results.get(position).getBitmap(99,
									99));
				}
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the row falls back to the default image and asks
				// releaseMemory to free off-screen bitmaps.
				holder.img.setImageBitmap(results.get(position)
						.getDefaultBitmap());
				releaseMemory();
			} catch (FileNotFoundException e) {
				// A missing local file means the avatar was never downloaded. A download is queued
				// only if the server is not known to lack it and the list is idle.
				holder.img.setImageBitmap(results.get(position)
						.getDefaultBitmap());
				if (results.get(position).hasPictureInServer
						&& !isScrolling) {
					downloadImage(results.get(position), position);
				}
			}

			if (user.UserType == 0) {
				holder.isvip.setVisibility(View.GONE);
			} else if (user.UserType == 1) {
				holder.isvip.setVisibility(View.VISIBLE);
			}
			holder.signature.setText(user.Signature); // 个性签名
			holder.name.setText(user.Name); // 名字
			holder.alpha.setVisibility(View.GONE); // 字母
			// The signed-in user's own row has no follow button. For other rows the label comes
			// from isCared, and the popup later reads that label back.
			if (user.UserID.equals(Config.getUserId())) {
				holder.btn_concern.setVisibility(View.GONE);
			} else {
				if (user.isCared()) {
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("已关注");
				} else if (!user.isCared()) {
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("加关注");
				}
			}

			holder.btn_concern.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final View view = getLayoutInflater().inflate(
							R.layout.huihui_care_popup, null);
					// A new popup is built on every click and stored in the shared field. The
					// background drawable together with outside-touchable lets a touch outside the
					// popup close it.
					popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);

					Button btn_add = (Button) view
							.findViewById(R.id.btn_care_add);
					Button btn_remove = (Button) view
							.findViewById(R.id.btn_care_remove);
					Button btn_cancle = (Button) view
							.findViewById(R.id.btn_care_cancle);
					RelativeLayout rela = (RelativeLayout) view
							.findViewById(R.id.care_rela);
					rela.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (rela.isShown()) {
								fansGone();
							}

						}
					});

					// The label text is the only follow state the popup checks, so it shows
					// unfollow for "已关注" and follow for "加关注".
					if (holder.btn_concern.getText().equals("已关注")) {
						btn_add.setVisibility(View.GONE);
						btn_remove.setVisibility(View.VISIBLE);
					} else if (holder.btn_concern.getText().equals("加关注")) {
						btn_add.setVisibility(View.VISIBLE);
						btn_remove.setVisibility(View.GONE);
					}
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					popup.setAnimationStyle(R.anim.sex_fade_visible);
					btn_add.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							// Type 0 asks the server to follow, and the remove handler below sends
							// -1 for the same endpoint. Both send the signed-in user's ID, device
							// ID and check key.
							map.put("type", 0);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey", Config.getUserCheckKey());
							HttpClients.PostData(
									"https://service.exhibition.example//Exhibition/User/Follow2", map,
									Result.class, new Handler() {
										public void handleMessage(Message msg) {
											Bundle b = msg.getData();
											int type = b.getInt("Type");
											if (type == 0) {
												Result r = (Result) b
														.getSerializable("Data");
												if (r.Result == 1) {
													// Only a Result of 1 changes the label and saves the
													// user locally. Codes 0 and 101 are handled as in
													// getData.
													holder.btn_concern
															.setText("已关注");
													User
															.saveCollectionCare(
																	Config
																			.getUserId(),
																	user);
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	r.Message,
																	Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 0) {
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	"请到登陆界面重新登陆..",
																	Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 101) {
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	"登录状态异常",
																	Toast.LENGTH_SHORT)
															.show();
													Config.PhoneOrQQCancel(
															HuiHuiSearchResultActivty.this);
												}
											} else {
												Toast
														.makeText(
																HuiHuiSearchResultActivty.this,
																"服务器忙，请稍后重试",
																Toast.LENGTH_SHORT)
														.show();
											}
											// The popup is closed after any reply, whether it
											// succeeded or failed.
											fansGone();
										};
									});
						}
					});
					btn_remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							map.put("type", -1);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey", Config.getUserCheckKey());
							HttpClients.PostData(
									"https://service.exhibition.example//Exhibition/User/Follow2", map,
									Result.class, new Handler() {
										public void handleMessage(Message msg) {
											Bundle b = msg.getData();
											int type = b.getInt("Type");
											if (type == 0) {
												Result r = (Result) b
														.getSerializable("Data");
												if (r.Result == 1) {
													holder.btn_concern
															.setText("加关注");
													// On a successful unfollow, the label flips back and
													// the user is removed from the local collection.
													user.delFromCollection();
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	r.Message,
																	Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 0) {
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	"请到登陆界面重新登陆..",
																	Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 101) {
													Toast
															.makeText(
																	HuiHuiSearchResultActivty.this,
																	"登录状态异常",
																	Toast.LENGTH_SHORT)
															.show();
													Config.PhoneOrQQCancel(
															HuiHuiSearchResultActivty.this);
												}
											} else {
												Toast
														.makeText(
																HuiHuiSearchResultActivty.this,
																"服务器忙，请稍后重试",
																Toast.LENGTH_SHORT)
														.show();
											}
											fansGone();
										};
									});
						}
					});
					btn_cancle.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							fansGone();
						}
					});
				}
			});
			return convertView;

		}

		void fansGone() {
			// The fade-out style is set before dismiss so that it applies to this dismissal.
			popup.setAnimationStyle(R.anim.sex_fade_gone);
			popup.dismiss();
		}

		private class Holder {
			ImageView img;
			ImageView isvip;
			Button btn_concern;
			TextView signature;
			TextView name;
			TextView alpha;
		}
	}

	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		// Scrolling toward the bottom frees images from the top of the list, which the user has
		// passed. Scrolling up frees from the bottom end. Visible positions are skipped either
		// way.
		if (isScrollingToBottom) {
			for (int i = 0; i < results.size(); i++) {
				if (i < firstVisibleIndex || i > lastVisibleIndex) {
					if (results.get(i) != null) {
						recycledImage++;
						results.get(i).recycle();
						// Stops after as many images as the visible span. For example, first 10
						// and last 14 recycle at most 4 images: indexes 0 to 3 when scrolling
						// down.
						if (recycledImage == lastVisibleIndex
								- firstVisibleIndex) {
							break;
						}
					}
				}
			}
		} else {
			for (int i = results.size() - 1; i > -1; i--) {
				if (i < firstVisibleIndex || i > lastVisibleIndex) {
					if (results.get(i) != null) {
						recycledImage++;
						results.get(i).recycle();
						if (recycledImage == lastVisibleIndex
								- firstVisibleIndex) {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void recycleAll() {
		Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
		for (int i = 0; i < results.size(); i++) {
			results.get(i).recycle();
		}
	}

	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");

		// Frees everything before the first visible position, then everything from
		// lastVisibleIndex to the end. The visible rows keep their bitmaps for when the activity
		// resumes.
		for (int i = 0; i < firstVisibleIndex; i++) {
			results.get(i).recycle();
		}
		for (int i = lastVisibleIndex; i < results.size(); i++) {
			results.get(i).recycle();
		}
	}

	@Override
	protected void onDestroy() {
		// Every bitmap is freed and the static search term is cleared, so a later instance does
		// not search with this key.
		recycleAll();
		key = "";
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Off-screen bitmaps are dropped whenever the activity leaves the foreground. getView
		// decodes them again from their files when they are shown.
		recycleInvisiable();
		super.onPause();
	}
}
