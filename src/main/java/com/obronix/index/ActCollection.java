/*
 * Shows a list of followed users, with an alphabet index bar, name and pinyin search, and a follow
 * or unfollow button on each row. The list belongs either to the user id passed in the intent or
 * to the logged-in user. Rows come from the local T_Collection_Concern table, only on the first
 * resume for the own list, and then from a server POST. Each response rebuilds care_users and
 * newcare_users, and setAdapter sorts the rows by initial and rebuilds the index. Avatar bitmaps
 * load lazily in the adapter and are downloaded when the file is missing. They are recycled on
 * search, refresh, pause, destroy and out-of-memory through the AntiOOM callbacks.
 */
package com.obronix.index;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.obronix.common.DBHelper;
import com.obronix.common.Static;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.QuickAlphabeticBar;
import com.obronix.expositionapp.controls.RefreshableListView;
import com.obronix.login.HuiHuiUserLoginActivity;

import ht.IndividualPage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ActCollection extends BaseActivity implements
		RefreshableListView.OnRefreshListener, AntiOOM {
	/**
	 * When this extra is present, the screen lists that user's follows and loads them in onCreate;
	 * otherwise onResume loads the logged-in user's list.
	 */
	public static final String INTENT_KEY_ID = "KEY_FKJK";

	/**
	 * Rows currently shown, sorted and possibly filtered by the search box; the adapter, click
	 * handler and memory callbacks all index into this list.
	 */
	private List<Image<User>> care_users;
	/**
	 * Full list from the last load, used as the source for search filtering; it holds the same
	 * Image objects as care_users, so recycling one list's entries affects the other.
	 */
	private List<Image<User>> newcare_users = new ArrayList<Image<User>>();
	private EditText search;
	private RefreshableListView collection_list;
	private Dialog progDialog;
	private HuiHuiCollectionNewAdapter adapter;
	/**
	 * Counts the trips to the login page: 0 means the login prompt is still due, and 1 means the
	 * user went to log in and came back.
	 */
	private int isback = 0;
	private String userId;
	private QuickAlphabeticBar quick_scroll;
	/**
	 * Lets the local-table load and the first server fetch in onResume run only once per activity
	 * instance.
	 */
	private boolean isfirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_collection);
		search = (EditText) findViewById(R.id.huihui_collection_search);
		// An intent with an action shows the add-people button in place of the back button;
		// onResume also runs its login and local-cache logic only in this case.
		if (getIntent().getAction() != null) {
			findViewById(R.id.btn_back).setVisibility(View.GONE);
			findViewById(R.id.huihui_btn_concern).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
			findViewById(R.id.huihui_btn_concern).setVisibility(View.GONE);
		}

		quick_scroll = (QuickAlphabeticBar) findViewById(R.id.huihui_fast_scroller);

		/* 设置键盘状态变化时回调 */
		quick_scroll
				.setOnKeyboardStateChangedListener(new QuickAlphabeticBar.IOnKeyboardStateChangedListener() {
					@Override
					public void onKeyboardStateChanged(int state) {
						// Only states -3 and -2 change the bar's visibility; any other state
						// leaves it as it is.
						switch (state) {
						case -3:
							quick_scroll.setVisibility(View.INVISIBLE);
							break;
						case -2:
							quick_scroll.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

					}
				});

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
				// Empty text matches every name through contains, so clearing the box brings back
				// the full list.
				String text = s.toString();
				// The bitmaps of the rows shown so far are recycled before the rebuild; the
				// adapter reloads them through getBitmap when the rows are drawn again.
				for (Image<User> care : care_users) {
					if (care != null)
						care.recycle();
				}
				care_users.clear();
				// The first pass keeps plain substring matches on the name, in newcare_users
				// order, and draws them at once.
				for (Image<User> newUser : newcare_users) {
					if (newUser.getData().Name.contains(text)) {
						care_users.add(newUser);
					}
				}
				setAdapter(care_users);
				int pinyinMatches = 0;
				// The second pass adds names that AppUtils.contains matches and the first pass
				// missed; the adapter is rebuilt again only if this pass added a row.
				for (Image<User> newUser : newcare_users) {
					if (!care_users.contains(newUser)) {
						try {
							if (AppUtils.contains(newUser.getData().Name, text)) {
								care_users.add(newUser);
								pinyinMatches++;
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							e.printStackTrace();
						}
					}
				}
				if (pinyinMatches != 0) {
					setAdapter(care_users);
				}
			}
		});
		// Must be set before onResume or getCareData fill it.
		care_users = new ArrayList<Image<User>>();
		collection_list = (RefreshableListView) findViewById(R.id.huihui_collectionlist);
		collection_list.setload(true);
		collection_list.setCanreFresh(true);
		collection_list.setOnRefreshListener(this);
		collection_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position is taken down by one before it indexes care_users, so the
				// list view's row positions run one ahead of the list indexes.
				startActivity(new Intent(ActCollection.this,
						IndividualPage.class).putExtra("KEY_USER_ID", care_users.get(position-1).getData().UserID));
			}
		});

		// With an explicit user id, the server fetch starts here instead of in onResume.
		if (getIntent().getStringExtra(INTENT_KEY_ID) != null) {
			userId = getIntent().getStringExtra(INTENT_KEY_ID);
			getCareData();
		}
		findViewById(R.id.huihui_btn_concern).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(ActCollection.this,
								HuiHuiAddPeopleActivity.class).putExtra(
								"KEY_CARE", userId));
					}
				});
	}

	@Override
	protected void onResume() {
		// Undoes the GONE set by recycleInvisiable in onPause.
		collection_list.setVisibility(View.VISIBLE);
		if (getIntent().getAction() != null) {
			if (!Config.islogined()) {
				// The first resume while logged out shows a modal prompt. Confirming opens login
				// and sets isback to 1; cancelling opens the index group activity.
				if (isback == 0) {
					new AlertDialog.Builder(ActCollection.this).setTitle("未登录")
							.setMessage("是否要跳转到登录页面").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											startActivity(new Intent(
													ActCollection.this,
													HuiHuiUserLoginActivity.class));
											dialog.cancel();
											isback++;

										}
									}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent it = new Intent(
													ActCollection.this,
													HuiHuiIndexGroupActivity.class)
													.putExtra("0", 0);
											startActivity(it);
											dialog.cancel();
										}
									}).setCancelable(false).create().show();
				} else {
					// Coming back from login while still logged out sends the user to the index
					// group and resets isback to 0, so the next resume prompts again.
					if (isback == 1) {
						isback--;
						startActivity(new Intent(this,
								HuiHuiIndexGroupActivity.class).putExtra("0", 0));
					}
				}
			} else {
				// Only the logged-in user's own list is preloaded from the local table, so rows
				// appear before the network answer arrives.
				if ((getIntent().getStringExtra(INTENT_KEY_ID) == null)) {
					if (isfirst) {
						userId = Config.getUserId();
						Cursor cursor = DBHelper
								.getDatabase()
								.rawQuery(
										"select IdCared, Name, Signature, UserType from T_Collection_Concern where UserID = ?",
										new String[] { userId });
						// Each cached row becomes an Image whose file is ROOTPATH/UserID.jpg, the
						// same path that downloadImage writes to.
						while (cursor.moveToNext()) {
							User user = new User();
							user.UserID = cursor.getString(0);
							user.Name = cursor.getString(1);
							user.Signature = cursor.getString(2);
							user.UserType = cursor.getInt(3);
							Image<User> image = new Image<User>(Static.ROOTPATH + "/"
									+ user.UserID + ".jpg",
									Static.defaultBitmap, Static.CATCHPATH);
							image.setData(user);
							care_users.add(image);
							newcare_users.add(image);
						}
						cursor.close();
						setAdapter(care_users);
						// The server fetch then replaces these cached rows.
						getCareData();
						isfirst = false;
					}
				}
			}
		}
		super.onResume();
	}

	@Override
	public void onRefresh() {
		// Clearing the search first runs afterTextChanged, so the full list is shown before the
		// fetch replaces it.
		search.setText("");
		getCareData();
	}

	private void getCareData() {
		Context con;
		// When the activity is hosted inside a parent activity, the loading dialog is created on
		// the parent.
		if (getParent() != null) {
			con = getParent();
		} else {
			con = this;
		}
		progDialog = Config.createLoadingDialog(con, "获取数据中..", true);
		progDialog.show();

		// The user id is read again on each fetch, so a refresh targets the same user as the first
		// load.
		if (getIntent().getStringExtra(INTENT_KEY_ID) != null) {
			userId = getIntent().getStringExtra(INTENT_KEY_ID);
		} else {
			userId = Config.getUserId();
		}
		HashMap<String, Object> pair = new HashMap<String, Object>();
		pair.put("userid", userId);

		HttpClients.PostData("http://api.example/Exhibition/User/FollowList2",
				pair, UserResult.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle bun = msg.getData();
						int type = bun.getInt("Type");
						// Type 0 means a response arrived. Any other Type is treated as a failure:
						// the dialog is dismissed and the app goes to the index group activity.
						if (type == 0) {
							// The old rows are moved aside instead of being recycled at once,
							// because the list may still draw them until the new adapter is in
							// place.
							final List<Image<User>> previous = new ArrayList<Image<User>>();
							previous.addAll(care_users);
							care_users.clear();
							newcare_users.clear();
							// recycle the old bitmaps a while later, once the list shows the new items
							Handler handler = new Handler();
							// After 7000 ms, whatever is still in previous is recycled; the
							// refused branch empties previous, so in that case nothing is
							// recycled.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									for (Image<User> care : previous) {
										if (care != null) {
											care.recycle();
										}
									}
								}
							}, 7000);
							UserResult userresult = (UserResult) bun
									.getSerializable("Data");
							// Result 1 is the success code. Each returned user becomes a new row
							// and is also saved to the local table through
							// User.saveCollectionCare, which feeds the next first-resume preload.
							if (userresult.Result == 1) {
								User[] users = userresult.Data;
								for (User user : users) {
									Image<User> image = new Image<User>(Static.ROOTPATH
											+ "/" + user.UserID + ".jpg",
											Static.defaultBitmap, Static.CATCHPATH);
									image.setData(user);
									care_users.add(image);
									newcare_users.add(image);

									User.saveCollectionCare(userId, user);
								}

								// setAdapter also dismisses the loading dialog on this path.
								setAdapter(care_users);
								collection_list.onRefreshComplete();

							} else {
								// A refused request keeps the rows shown before, with their
								// pictures.
								care_users.addAll(previous);
								newcare_users.addAll(previous);
								previous.clear();
								setAdapter(care_users);
								collection_list.onRefreshComplete();
								Toast.makeText(ActCollection.this, userresult.Message,
										Toast.LENGTH_SHORT).show();
							}

						} else {
							if (progDialog != null)
								progDialog.dismiss();
							startActivity(new Intent(ActCollection.this,
									HuiHuiIndexGroupActivity.class).putExtra("0", 0));
							Toast.makeText(ActCollection.this, "服务器忙,请稍后再试..",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Sorts users in place and rebinds the list. Alpha is computed only while null and then cut to
	 * its first character after sorting, so later calls sort on one-letter keys. For example,
	 * initials "ZS" and "ZL" keep their two-letter order in the first sort, and both are then
	 * shown under "Z".
	 */
	void setAdapter(List<Image<User>> users) {
		for (Image<User> user : users) {
			if (user.getData().Alpha == null) {
				user.getData().Alpha = getAlpha(user);
			}

		}
		Collections.sort(users, new MyComparator());
		for (Image<User> user : users) {
			user.getData().Alpha = user.getData().Alpha.substring(0, 1);
		}
		// The new adapter reads care_users rather than the users argument, so callers pass
		// care_users.
		adapter = new HuiHuiCollectionNewAdapter();
		collection_list.setAdapter(adapter);
		quick_scroll.init(this);
		quick_scroll.setListView(collection_list);
		// Maps each initial to the index of its first row in the sorted list; for example, sorted
		// initials A, A, B give {A=0, B=2}.
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < users.size(); i++) {
			String key = users.get(i).getData().Alpha;
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		quick_scroll.setAlphaIndexer(alphaIndexer);
		if (progDialog != null)
			progDialog.dismiss();
	}

	/**
	 * 生成Alpha
	 */
	private String getAlpha(Image<User> user) {
		// The name is trimmed first, so leading spaces do not decide the initial.
		return AppUtils.getFirstLetter(user.getData().Name.trim());
	}

	/* 自定义adapter */
	public class HuiHuiCollectionNewAdapter extends BaseAdapter {
		/**
		 * Shared by all rows; careGone dismisses whichever popup a button opened most recently.
		 */
		PopupWindow popup;

		@Override
		public int getCount() {
			return care_users.size();
		}

		@Override
		public Object getItem(int position) {
			return care_users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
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
			final User user = care_users.get(position).getData();

			holder.img.setVisibility(View.VISIBLE);
			try {
				// While the list scrolls, images not yet decoded show the default bitmap, so no
				// file is decoded during a fling.
				if(collection_list.isScrolling&&!care_users.get(position).isBitmapLoaded()){
					holder.img.setImageBitmap(care_users.get(position).getDefaultBitmap());
				}else{
					holder.img.setImageBitmap(care_users.get(position).getBitmap(99, 99));
				}
				
			}catch (OutOfMemoryError e) {
				holder.img.setImageBitmap(care_users.get(position).getDefaultBitmap());
				releaseMemory();
			} catch (FileNotFoundException e) {
				holder.img.setImageBitmap(care_users.get(position).getDefaultBitmap());
				// A missing file starts a download only if the server has not yet reported the
				// picture as absent and the list is still.
				if(care_users.get(position).hasPictureInServer&&!collection_list.isScrolling){
					downloadImage(care_users.get(position),position);
				}
			} 

			// UserType 0 hides the badge and 1 shows it; any other value leaves the visibility the
			// recycled row already had.
			if (user.UserType == 0) {
				holder.isvip.setVisibility(View.GONE);
			} else {
				if (user.UserType == 1) {
					holder.isvip.setVisibility(View.VISIBLE);
				}
			}
			holder.signature.setText(user.Signature);
			holder.name.setText(user.Name);

			String previousAlpha;
			// The first row compares against an empty string, so it always shows its letter
			// header; each later row shows one only where its initial differs from the row above.
			if (position > 0) {
				previousAlpha = care_users.get(position - 1).getData().Alpha;
			} else {
				previousAlpha = "";
			}
			if (!care_users.get(position).getData().Alpha.equals(previousAlpha)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(care_users.get(position).getData().Alpha);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}

			// The button is hidden on the row of the logged-in user; other rows show one of the
			// two labels, chosen by isCared.
			if (user.UserID.equals(Config.getUserId())
					) {
				holder.btn_concern.setVisibility(View.GONE);
			} else {
				if(user.isCared()){
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("已关注");
				}else if (!user.isCared()) {
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("加关注");
				}
			}
			holder.btn_concern.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View view = getLayoutInflater().inflate(
							R.layout.huihui_care_popup, null);
					// The popup is created for each tap and fills the parent; the background
					// drawable is set so that outside touches take effect.
					popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);
					Button btn_add = (Button) view.findViewById(R.id.btn_care_add);
					Button btn_remove = (Button) view
							.findViewById(R.id.btn_care_remove);
					Button btn_cancle = (Button) view
							.findViewById(R.id.btn_care_cancle);
					final RelativeLayout rela = (RelativeLayout) view
							.findViewById(R.id.care_rela);
					rela.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (rela.isShown()) {
								careGone();
							}
						}
					});
					// The popup offers add or remove according to the button's current label,
					// which the request handlers below change, rather than according to isCared.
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
							HashMap<String, Object> pair = new HashMap<String, Object>();
							pair.put("userid", Config.getUserId());
							pair.put("userid2", user.UserID);
							// Type 0 asks the server to follow; the remove handler sends the same
							// request with type -1.
							pair.put("type", 0);
							pair.put("serviceid", Config.getUniqueID());
							pair.put("checkkey", Config.getUserCheckKey());
							HttpClients.PostData("https://api.example//Exhibition/User/Follow2", pair,
									Result.class, new Handler() {
										@Override
										public void handleMessage(Message msg) {
											Bundle bun = msg.getData();
											int type = bun.getInt("Type");
											if (type == 0) {
												Result result = (Result) bun
														.getSerializable("Data");
												// Result 1 switches the label and saves the user
												// locally; Result 0 asks the user to log in again;
												// Result 101 calls Config.PhoneOrQQCancel on the
												// parent and shows the server message; any other
												// result shows nothing.
												if (result.Result == 1) {
													holder.btn_concern
															.setText("已关注");
													User.saveCollectionCare(
															Config.getUserId(), user);
													Toast.makeText(
															ActCollection.this,
															result.Message,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													if (result.Result == 0) {
														Toast.makeText(
																ActCollection.this,
																"请到登陆界面重新登陆..",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														if (result.Result == 101) {
															Config.PhoneOrQQCancel(getParent());
															Toast.makeText(
																	ActCollection.this,
																	result.Message,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}
											} else {
												Toast.makeText(
														ActCollection.this,
														"服务器忙，请稍后重试",
														Toast.LENGTH_SHORT).show();
											}
											// The popup is closed once any answer has arrived,
											// including failures.
											careGone();
										}
									});
						}
					});
					btn_remove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HashMap<String, Object> pair = new HashMap<String, Object>();
							pair.put("userid", Config.getUserId());
							pair.put("userid2", user.UserID);
							pair.put("type", -1);
							pair.put("serviceid", Config.getUniqueID());
							pair.put("checkkey", Config.getUserCheckKey());
							HttpClients.PostData("https://api.example//Exhibition/User/Follow2", pair,
									Result.class, new Handler() {
										@Override
										public void handleMessage(Message msg) {
											Bundle bun = msg.getData();
											int type = bun.getInt("Type");
											if (type == 0) {
												Result result = (Result) bun
														.getSerializable("Data");
												if (result.Result == 1) {
													holder.btn_concern
															.setText("加关注");
													// On a successful unfollow the user is removed from
													// local storage, but the row stays in the list until
													// the next load.
													user.delFromCollection();
													Toast.makeText(
															ActCollection.this,
															result.Message,
															Toast.LENGTH_SHORT)
															.show();

												} else {
													if (result.Result == 0) {
														Toast.makeText(
																ActCollection.this,
																"请到登陆界面重新登陆..",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														if (result.Result == 101) {
															Config.PhoneOrQQCancel(getParent());
															Toast.makeText(
																	ActCollection.this,
																	result.Message,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}
											} else {
												Toast.makeText(
														ActCollection.this,
														"服务器忙，请稍后重试",
														Toast.LENGTH_SHORT).show();
											}
											careGone();
										}
									});
						}
					});
					btn_cancle.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							careGone();
						}
					});
				}
			});

			return convertView;
		}

		/**
		 * Called only after a popup has been created for some row, because popup is null before
		 * the first tap.
		 */
		void careGone() {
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

	/* 获取收藏列表的图片并显示 */
	private void downloadImage(final Image<User> user, final int itemPosition) {
		// The file is written to the path that the row's Image reads, so the next getBitmap finds
		// it.
		String URL = "http://api.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/"
				+ user.getData().UserID + ".jpg";
		Handler iconDownloadHandler = new Handler() {
			@Override
			public void handleMessage(Message msgIcon) {
				// On what 0, the adapter is refreshed only if the list is still and the row is
				// inside the visible range; otherwise the picture appears the next time the row is
				// drawn.
				if (msgIcon.what == 0) {
					if (!collection_list.isScrolling) {
						if (itemPosition <= collection_list.lastVisibleIndex
								&& itemPosition >= collection_list.firstVisibleIndex) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (msgIcon.what == 1) {
					Log.e("ExpositionMessage", "图片存储失败");
				} else if (msgIcon.what == 2) {
					Log.e("ExpositionMessage", "图片未下载，服务器忙");
				} else if (msgIcon.what == 3) {
					Log.e("ExpositionMessage", "图片未下载，网络异常");
				} else if(msgIcon.what == 4){
					// what 4 marks the picture as absent on the server, so getView stops asking
					// for it.
					user.hasPictureInServer = false;
				}
			}
		};
		// The requested width is a third of the screen width.
		PictureDownloader.addDownloadTask(URL, user.getData().UserID, targetPath,
				Static.screenWidth / 3, iconDownloadHandler);
	}

	// 根据首字母的顺序排序
	class MyComparator implements Comparator {
		/**
		 * Letters A to Z; a character not in this array never matches, so a name whose initial is
		 * not a letter sorts after one whose initial is.
		 */
		char[] array = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
				'X', 'Y', 'Z' };

		@Override
		public int compare(Object o1, Object o2) {
			Image<User> user1 = (Image<User>) o1;
			Image<User> user2 = (Image<User>) o2;
			if (user1.getData().Name.equals("DS")
					|| user2.getData().Name.equals("DS")) {
				int i = 0;
				int k = i + 1;
			}
			int res = 0;
			boolean isFinish = false;
			// Walks both Alpha strings position by position until one position differs. At each
			// position, the first array letter that matches either character decides the result:
			// -1 if it is user1's, +1 if it is user2's. When both characters are the same letter,
			// the two updates cancel out and the walk goes on. Example: "AB" against "AC" is 0 at
			// position 0 and -1 at position 1, so "AB" sorts first. Equal prefixes of different
			// lengths return 0.
			for (int i = 0; res == 0 && i < user1.getData().Alpha.length()
					&& i < user2.getData().Alpha.length(); i++) {
				// Each character is compared on its own.
				isFinish = false;
				for (int j = 0; j < array.length; j++) {
					if (array[j] == user2.getData().Alpha.charAt(i)) {
						res++;
						isFinish = true;
					}
					if (array[j] == user1.getData().Alpha.charAt(i)) {
						res--;
						isFinish = true;
					}
					if (isFinish)
						break;
				}
			}
			return res;
		}
	}

	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage =0;
		// Off-screen loaded bitmaps are freed, scanning from the top of the list while scrolling
		// toward the bottom and from the bottom otherwise. The scan stops once the count reaches
		// lastVisibleIndex - firstVisibleIndex: with rows 10 to 15 visible, it stops after 5. If
		// that difference is 0, the count passes it on the first increment, so every off-screen
		// bitmap is freed.
		if(collection_list.isScrollingToBottom){
			for (int i = 0; i < care_users.size(); i++) {
				if(i<collection_list.firstVisibleIndex||i>collection_list.lastVisibleIndex){
					if(care_users.get(i).isBitmapLoaded()){
						recycledImage++;
						care_users.get(i).recycle();
						if(recycledImage==collection_list.lastVisibleIndex-collection_list.firstVisibleIndex){
							return;
						}
					}
				}
			}
		}else{
			for (int i = care_users.size()-1; i > -1; i--) {
				if(i<collection_list.firstVisibleIndex||i>collection_list.lastVisibleIndex){
					if(care_users.get(i).isBitmapLoaded()){
						recycledImage++;
						care_users.get(i).recycle();
						if(recycledImage==collection_list.lastVisibleIndex-collection_list.firstVisibleIndex){
							return;
						}
					}
				}
			}
		}
		
	}

	@Override
	public void recycleAll() {
		Log.e("Anti-OOM", "Navigation 释放内存中的Bitmap");
		// The list is hidden before its bitmaps are recycled, so it does not draw them afterwards;
		// onResume shows it again.
		collection_list.setVisibility(View.GONE);
		for (int i = 0; i < care_users.size(); i++) {
			care_users.get(i).recycle();
		}
		
	}
	
	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM", "Navigation 释放内存（删除不可见图片）");
		collection_list.setVisibility(View.GONE);
		// Recycles indexes below firstVisibleIndex - 1 and above lastVisibleIndex; with rows 5 to
		// 9 visible, indexes 0 to 3 and 10 to the end are freed.
		for (int i = 0; i < collection_list.firstVisibleIndex-1; i++) {
			care_users.get(i).recycle();
		}
		for (int i = collection_list.lastVisibleIndex+1; i < care_users.size(); i++) {
			care_users.get(i).recycle();
		}
	}

	@Override
	protected void onDestroy() {
		recycleAll();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// On pause only off-screen bitmaps are freed, and the list is hidden until onResume.
		recycleInvisiable();
		super.onPause();
	}
}
