/*
 * Shows a paged list of one user's fans fetched from a server, with avatar images loaded lazily
 * and a search box that filters by name and then by pinyin. getFansData posts the user id and page
 * number, and its handler appends the results to two lists. The adapter draws rows from
 * fans_users, starts an avatar download when the image file is missing, and lets the viewer follow
 * or unfollow a fan through a popup. The AntiOOM methods recycle bitmaps: off-screen ones on
 * pause, all of them on destroy, and a bounded batch when decoding runs out of memory.
 */
package com.obronix.index;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.bean.UserResult;
import com.obronix.common.AppUtils;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.RefreshableListView;

import ht.IndividualPage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ActFans extends BaseActivity implements RefreshableListView.OnRefreshListener, RefreshableListView.OnLoadMoreListener, AntiOOM{

	private RefreshableListView fans_list;
	private HuiHuiFanAdapter adapter;
	/**
	 * fans_users is what the list shows and what filtering replaces; newfans_users keeps every
	 * fetched entry in fetch order and is the source the filter rebuilds from. Both hold the same
	 * Image objects, so recycling an entry in one affects the other.
	 */
	private List<Image<User>> fans_users = new ArrayList<Image<User>>();
	private List<Image<User>> newfans_users = new ArrayList<Image<User>>();
	private Dialog progDialog;
	/**
	 * Stays empty unless the launching intent carries FAN_USER_ID; it is sent unchanged as the
	 * "userid" request field.
	 */
	private String userId = "";
	public static final String FAN_USER_ID = "KEY_FANS";
	private EditText search;
	private Bitmap defaultBitmap;
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);
		// One placeholder shared by every Image and used directly on load errors; recycleAll
		// recycles it, so nothing may draw it after destroy.
		defaultBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_image_list);
		search = (EditText) findViewById(R.id.huihui_fans_search);
		if (getIntent().getStringExtra(FAN_USER_ID) != null) {
			userId = getIntent().getStringExtra(FAN_USER_ID);
		}
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Bitmaps of the currently shown entries are recycled first, then fans_users is
				// rebuilt from newfans_users by plain substring match on Name; empty text matches
				// every entry.
				String text = s.toString();
				
				for (Image<User> f : fans_users) {
					if(f!= null){
						f.recycle();
					}
				}
				fans_users.clear();
				for (Image<User> user : newfans_users) {
					if(user.getData().Name.contains(text)){
						fans_users.add(user);
					}
				}
				// A fresh adapter is set so the list redraws from the filtered contents of the
				// shared fans_users.
				adapter = new HuiHuiFanAdapter(fans_users);
				fans_list.setAdapter(adapter);
				// then add names that only match by pinyin
				int pinyinMatches =0;
				// Second pass tests only the entries the substring pass skipped; a pinyin format
				// exception is caught per entry, so it drops just that name.
				for (Image<User> user : newfans_users) {
					if (!fans_users.contains(user)){
						try {
							if(AppUtils.contains(user.getData().Name, text)){
								fans_users.add(user);
								pinyinMatches++;
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							e.printStackTrace();
						}
					}
				}
				// The adapter is rebuilt only when the pinyin pass appended entries; otherwise the
				// one set above already matches fans_users.
				if (pinyinMatches!=0) {
					adapter = new HuiHuiFanAdapter(fans_users);
					fans_list.setAdapter(adapter);
				}

			}
		});
		fans_list = (RefreshableListView) findViewById(R.id.huihui_fanslist);
		fans_list.setOnRefreshListener(this);
		fans_list.setload(false);
		fans_list.setOnLoadMoreListener(this);
		adapter = new HuiHuiFanAdapter(fans_users);
		fans_list.setAdapter(adapter);
		// The first load runs as a refresh, which clears both lists and sets currentPage to 1.
		getFansData(1, true);

		fans_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is offset by one, so row position 1 maps to fans_users
				// index 0.
				startActivity(new Intent(ActFans.this, IndividualPage.class).putExtra("KEY_USER_ID", fans_users.get(position-1).getData().UserID));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list is hidden while off-screen bitmaps are recycled; onResume makes it visible
		// again.
		recycleInvisiable();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleAll();
	}
	
	@Override
	protected void onResume() {
		fans_list.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onRefresh() {
		// 发送请求，刷新网络，并刷新视图
		fans_list.setCanLoadMore(false);
		// Clearing the search runs afterTextChanged, which restores the full list before the
		// refresh request replaces it; load-more stays disabled until the response handler
		// re-enables it.
		search.setText("");
		getFansData(1, true);
	}

	@Override
	public void recycleInvisiable() {
		fans_list.setVisibility(View.GONE);
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		fans_list.setVisibility(android.view.View.GONE);
		// Recycles indices below firstVisibleIndex - 1 and above lastVisibleIndex; with rows 5 to
		// 9 visible out of 20, indices 0 to 3 and 10 to 19 are recycled.
		for (int i = 0; i < fans_list.firstVisibleIndex -1; i++) {
			fans_users.get(i).recycle();
		}
		for (int i = fans_list.lastVisibleIndex +1; i < fans_users.size(); i++) {
			fans_users.get(i).recycle();
		}
	}

	@Override
	public void recycleAll() {
		fans_list.setVisibility(android.view.View.GONE);

		for (Image<User> data : fans_users) {
			if (data != null) {
				data.recycle();
			}
		}
		// The shared placeholder is recycled last, after every entry.
		defaultBitmap.recycle();

	}

	private void downloadIcon(Image<User> user, int index) {
		String URL = "http://api.example//Exhibition/Home/Image";
		// This is the same path the Image wrappers in getFansData read from, so a finished
		// download is found on the next getView.
		String targetPath = Static.ROOTPATH + "/" + user.getData().UserID + ".jpg";
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Code 0 means the file is saved; the row is redrawn only when the list is not
				// scrolling and index lies within the visible range. Codes 1 to 3 are only logged.
				if (msg.what == 0) {
					if (!fans_list.isScrolling && index <= fans_list.lastVisibleIndex && index >= fans_list.firstVisibleIndex) {
						adapter.notifyDataSetChanged();
					}
				} else if (msg.what == 1) {
					Log.e("Fans", "图片存储失败");
				}else if(msg.what ==2){
					Log.e("Fans", "图片未下载，服务器忙");
				} else if(msg.what ==3){
					Log.e("Fans", "图片未下载，网络异常");
				}else if(msg.what ==4){
					// Code 4 clears hasPictureInServer, so getView stops requesting this avatar.
					user.hasPictureInServer = false;
				}
			}
		};
		// Requested at a third of the screen width.
		PictureDownloader.addDownloadTask(URL, user.getData().UserID, targetPath, (Static.screenWidth / 3), handler);
	}

	

	@Override
	public void onLoadMore() {
		// The page counter moves ahead only when the next page arrives. A successful refresh resets
		// it to 1.
		fans_list.setCanreFresh(false);
		// Refresh is disabled while more is loading; every path of the response handler turns it
		// back on.
		getFansData(currentPage + 1, false);
	}

	private void getFansData(final int page, final boolean isrefresh) {
		Context con;
		// Builds the dialog on the parent activity when this one is embedded, and on itself
		// otherwise.
		if (getParent() != null) {
			con = getParent();
		} else {
			con = this;
		}
		progDialog = Config.createLoadingDialog(con, "获取数据中..", true);
		progDialog.show();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", userId);
		map.put("page", page);
		String url = "http://api.example/Exhibition/User/Fans";
		HttpClients.PostData(url, map, UserResult.class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int type = b.getInt("Type");
				// Type 0 carries a parsed UserResult under "Data"; any other Type shows the busy
				// toast.
				if (type == 0) {
					UserResult userresult = (UserResult) b.getSerializable("Data");
					if (userresult.Result == 1) {
						// A refresh clears both lists and resets currentPage before appending the
						// new page.
						if (isrefresh)
							{
								fans_users.clear();
								newfans_users.clear();
								currentPage=1;
							}
						else {
							// An empty page ends load-more early: refresh is restored, the spinner
							// is stopped, the dialog is cancelled and currentPage stays unchanged.
							if (userresult.Data.length == 0) {
								fans_list.setCanreFresh(true);
								fans_list.onLoadMoreComplete();
								progDialog.cancel();
								return;
							}
							// Clearing the search restores the unfiltered list before appending.
							// Requesting page 3 with a non-empty reply sets currentPage to 3.
							search.setText("");
							currentPage = page;
						}
						// Each User is wrapped once, and the same Image goes into both lists.
						for (User user : userresult.Data) {
							Image<User> img = new Image<User>(Static.ROOTPATH + "/" +user.UserID + ".jpg",
									defaultBitmap, Static.CATCHPATH);
							img.setData(user);
							fans_users.add(img);
							newfans_users.add(img);
						}
						adapter.notifyDataSetChanged();
						
					} else if (userresult.Result == 0) {
						Toast.makeText(ActFans.this, userresult.Message, Toast.LENGTH_SHORT).show();
					}else if(userresult.Result ==101){
						Toast.makeText(ActFans.this, "登录状态异常", Toast.LENGTH_SHORT).show();
						Config.PhoneOrQQCancel(ActFans.this);
					}
				} else
					Toast.makeText(ActFans.this, "服务器繁忙，请稍后再试..", Toast.LENGTH_SHORT).show();
				// Every path except the empty-page return ends here: both gestures are re-enabled,
				// both spinners are completed and the dialog is dismissed.
				fans_list.setCanLoadMore(true);
				fans_list.setCanreFresh(true);
				fans_list.onRefreshComplete();
				fans_list.onLoadMoreComplete();
				if (progDialog != null) {
					progDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Keeps the caller's list by reference, so appends to fans_users show after
	 * notifyDataSetChanged. popup holds the most recently opened popup, which is the one fansGone
	 * closes.
	 */
	private class HuiHuiFanAdapter extends BaseAdapter {
		private List<Image<User>> dataList;
		PopupWindow popup;

		public HuiHuiFanAdapter(List<Image<User>> user) {
			dataList = user;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Views are inflated once per recycled row, and their child lookups are cached in a
			// Holder stored as the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(R.layout.huihui_list_unit_friend, null);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.isvip = (ImageView) convertView.findViewById(R.id.isvip);
				holder.btn_concern = (Button) convertView.findViewById(R.id.btn_concern);
				holder.signature = (TextView) convertView.findViewById(R.id.tv_detail);// 内容
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.alpha = (TextView) convertView.findViewById(R.id.collection_alpha);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final User user = dataList.get(position).getData();
			try {
				// While scrolling, an unloaded entry shows its placeholder without decoding;
				// otherwise getBitmap decodes at 99x99, and a missing file surfaces as
				// FileNotFoundException.
				if(!dataList.get(position).isBitmapLoaded() 
						&& fans_list.isScrolling){
					holder.img.setImageBitmap(dataList.get(position).getDefaultBitmap());
				}else{
					holder.img.setImageBitmap(dataList.get(position).getBitmap(99, 99));
				}

			} catch (OutOfMemoryError e) {
				// On out-of-memory the placeholder is shown and releaseMemory frees a batch of
				// off-screen bitmaps.
				holder.img.setImageBitmap(defaultBitmap);
				ActFans.this.releaseMemory();
			} catch (FileNotFoundException e) {
				holder.img.setImageBitmap(defaultBitmap);
				// A download starts only while the server is still believed to hold a picture and
				// the list is not scrolling.
				if(dataList.get(position).hasPictureInServer && !fans_list.isScrolling){
					downloadIcon(dataList.get(position),position);
				}
			}

			// UserType 0 hides the badge and 1 shows it; other values leave the visibility of the
			// reused view as it was.
			if (user.UserType == 0) {
				holder.isvip.setVisibility(View.GONE);
			} else if (user.UserType == 1) {
				holder.isvip.setVisibility(View.VISIBLE);
			}
			holder.signature.setText(user.Signature);
			holder.name.setText(user.Name);
			holder.alpha.setVisibility(View.GONE);
			// The viewer's own row gets no button; other rows get a label chosen by isCared().
			if (user.UserID.equals(Config.getUserId())) {
				holder.btn_concern.setVisibility(View.GONE);
			} else if (user.isCared()) {
				holder.btn_concern.setVisibility(View.VISIBLE);
				holder.btn_concern.setText("已关注");
			} else if (!user.isCared()) {
				holder.btn_concern.setVisibility(View.VISIBLE);
				holder.btn_concern.setText("加关注");
			}
			final Holder concernHolder = holder;
			// The listener is set again on every bind, so it captures this row's user and holder.
			holder.btn_concern.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View view = getLayoutInflater().inflate(R.layout.huihui_care_popup, null);
					popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);
					final Button btn_add = (Button) view.findViewById(R.id.btn_care_add);
					final Button btn_remove = (Button) view.findViewById(R.id.btn_care_remove);
					final Button btn_cancle = (Button) view.findViewById(R.id.btn_care_cancle);
					final RelativeLayout rela = (RelativeLayout) view.findViewById(R.id.care_rela);
					// The popup offers remove or add by comparing the button's current text with
					// the two labels, not by reading user.isCared().
					if (concernHolder.btn_concern.getText().equals("已关注")) {
						btn_add.setVisibility(View.GONE);
						btn_remove.setVisibility(View.VISIBLE);
					} else if (concernHolder.btn_concern.getText().equals("加关注")) {
						btn_add.setVisibility(View.VISIBLE);
						btn_remove.setVisibility(View.GONE);
					}
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					popup.setAnimationStyle(R.anim.sex_fade_visible);
					// Tapping the backdrop layout closes the popup.
					rela.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(rela.isShown()){
								fansGone();
							}
						}
					});
					// Follow request: type 0 plus the session fields. On success the label flips
					// and the user is saved through User.saveCollectionCare; the popup closes on
					// every outcome.
					btn_add.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							map.put("type", 0);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey", Config.getUserCheckKey());
							String url = "https://api.example//Exhibition/User/Follow2";
							HttpClients.PostData(url, map, Result.class, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									int type = b.getInt("Type");
									if (type == 0) {
										Result r = (Result) b.getSerializable("Data");
										if (r.Result == 1) {
											concernHolder.btn_concern.setText("已关注");
											User.saveCollectionCare(Config.getUserId(),user);
											Toast.makeText(ActFans.this, r.Message, Toast.LENGTH_SHORT).show();
										} else if (r.Result == 0)
											Toast.makeText(ActFans.this, "请到登陆界面重新登陆..", Toast.LENGTH_SHORT).show();
										else if(r.Result ==101){
											Toast.makeText(ActFans.this, "登录状态异常", Toast.LENGTH_SHORT).show();
											Config.PhoneOrQQCancel(ActFans.this);;
										}
									} else {
										Toast.makeText(ActFans.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
									}
									fansGone();
								}
							});

						}
					});
					// Unfollow request: type -1. On success the label flips back and
					// user.delFromCollection runs.
					btn_remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							map.put("type", -1);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey", Config.getUserCheckKey());
							String url = "https://api.example//Exhibition/User/Follow2";
							HttpClients.PostData(url, map, Result.class, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									int type = b.getInt("Type");
									if (type == 0) {
										Result r = (Result) b.getSerializable("Data");
										if (r.Result == 1) {
											concernHolder.btn_concern.setText("加关注");
											user.delFromCollection();
											Toast.makeText(ActFans.this, r.Message, Toast.LENGTH_SHORT).show();
										} else if (r.Result == 0)
											Toast.makeText(ActFans.this, "请到登陆界面重新登陆..", Toast.LENGTH_SHORT).show();
										else if(r.Result ==101){
											Toast.makeText(ActFans.this, "登录状态异常", Toast.LENGTH_SHORT).show();
											Config.PhoneOrQQCancel(ActFans.this);;
										}
									} else {
										Toast.makeText(ActFans.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
									}
									fansGone();
								}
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

		/**
		 * Needs a popup to have been opened first; it switches to the exit animation, then
		 * dismisses.
		 */
		void fansGone() {

			popup.setAnimationStyle(R.anim.sex_fade_gone);
			popup.dismiss();
		}

		private class Holder {
			ImageView img, isvip;
			TextView signature, name, alpha;
			Button btn_concern;
		}

	}
	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Fans 内存溢出，释放内存");
		int i = 0;
		int recycledImage =0;
		// When scrolling toward the bottom the scan starts at index 0, which frees the rows left
		// behind; otherwise it starts from the end.
		if(fans_list.isScrollingToBottom){
			for (; i < fans_users.size(); i++) {
				if ((i < fans_list.firstVisibleIndex || i > fans_list.lastVisibleIndex)
						&& fans_users.get(i).isBitmapLoaded()) {
					recycledImage ++;
					fans_users.get(i).recycle();
					if ( recycledImage == fans_list.lastVisibleIndex-fans_list.firstVisibleIndex) {
						break;
					}
				}
			}
		}else{
			for (i =fans_users.size()-1; i > -1; i--) {
				if ((i < fans_list.firstVisibleIndex || i > fans_list.lastVisibleIndex)
						&& fans_users.get(i).isBitmapLoaded()) {
					recycledImage ++;
					fans_users.get(i).recycle();
					if ( recycledImage == fans_list.lastVisibleIndex-fans_list.firstVisibleIndex) {
						break;
					}
				}
			}
		}
	}

}
