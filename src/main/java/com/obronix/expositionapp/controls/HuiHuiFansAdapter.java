/*
 * Shows a list of users with avatar, name, signature, a VIP mark and a follow button, and hides
 * the button on the signed-in user's own row. Tapping the button opens a popup whose add or remove
 * choice depends on the button's current label. The choice is posted to the Follow2 service, with
 * type 0 to follow and -1 to unfollow. The reply arrives in a Handler that updates the label and
 * the local followed list and shows the server's message. Every path out of the popup ends in
 * fansGone, which dismisses the popup held in the shared popup field.
 */
package com.obronix.expositionapp.controls;

import NvWa.Network.HttpClients;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.R;

import java.util.HashMap;
import java.util.List;

public class HuiHuiFansAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<User> users;
	/**
	 * Holds the popup most recently opened from any row; fansGone acts on whichever one is stored
	 * here.
	 */
	PopupWindow popup;
	/**
	 * Used for the toasts shown from the network callbacks.
	 */
	private Context con;

	public HuiHuiFansAdapter(Context context, List<User> user) {
		this.mInflater = LayoutInflater.from(context);
		this.users = user;
		con = context;

	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's widgets in the view tag so recycled rows skip findViewById.
	 */
	private class Holder {
		ImageView img;
		TextView name;
		TextView signature;
		Button btn_concern;
		ImageView isvip;
		TextView alpha;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.huihui_list_unit_friend,
					null);

			holder.img = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.isvip = (ImageView) convertView.findViewById(R.id.isvip);
			holder.btn_concern = (Button) convertView
					.findViewById(R.id.btn_concern);
			holder.signature = (TextView) convertView.findViewById(R.id.tv_detail);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.alpha = (TextView) convertView.findViewById(R.id.collection_alpha);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final User user = users.get(position);
		// The avatar is decoded from the file named by UserID on every bind, replacing any bitmap
		// already stored on the User.
		try {
			user.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ user.UserID);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError, recycles the bitmaps of users more than 10 positions away, e.g.
			// at position 12 users 2 to 22 keep theirs, then retries once without a further catch.
			for (int i = 0; i < users.size(); i++) {
				if (i >= (position - 10) && i <= (position + 10)) {

				} else {
					if (users.get(i).Image != null
							&& !users.get(i).Image.isRecycled()) {
						users.get(i).Image.recycle();
						users.get(i).Image = null;
					}
				}
			}
			user.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ user.UserID);
		}

		if (user.Image != null) {
			holder.img.setImageBitmap(user.Image);
		} else {
			holder.img.setImageResource(R.drawable.default_info);
		}
		if (user.UserType == 0) {
			holder.isvip.setVisibility(View.GONE);
		} else if (user.UserType == 1) {
			holder.isvip.setVisibility(View.VISIBLE);
		}
		holder.signature.setText(user.Signature);
		holder.name.setText(user.Name);
		// Letter headers are never shown in this list.
		holder.alpha.setVisibility(View.GONE);

		// UserID must be non-null. A user cannot follow themselves, so their own row has no
		// button.
		if (user.UserID.equals(Config.getUserId())) {
			holder.btn_concern.setVisibility(View.GONE);
		} else {
			// The label text set here is what the popup later reads to choose between add and
			// remove.
			if (user.isCared()) {
				holder.btn_concern.setVisibility(View.VISIBLE);
				holder.btn_concern.setText("已关注");
			} else if (!user.isCared()) { // 没关注
				holder.btn_concern.setVisibility(View.VISIBLE);
				holder.btn_concern.setText("加关注");
			}

		}

		// A new listener is attached on each bind, so it always captures the holder and user of
		// the current binding.
		holder.btn_concern.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh popup is inflated on each tap and stored in the popup field, replacing
				// the reference to any earlier one.
				View view = mInflater.inflate(R.layout.huihui_care_popup, null);
				popup = new PopupWindow(view,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, false);
				// PopupWindow only reacts to outside touches when a background is set, so the
				// empty BitmapDrawable is what lets setOutsideTouchable dismiss it.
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

				// The label must match one of the two literals exactly; any other text leaves both
				// buttons as the layout defines them.
				if (holder.btn_concern.getText().equals("已关注")) {
					btn_add.setVisibility(View.GONE);
					btn_remove.setVisibility(View.VISIBLE);
				} else if (holder.btn_concern.getText().equals("加关注")) {
					btn_add.setVisibility(View.VISIBLE);
					btn_remove.setVisibility(View.GONE);
				}

				popup.showAtLocation(v, Gravity.CENTER, 0, 0);
				popup.setAnimationStyle(R.anim.sex_fade_visible);

				// A tap on the popup's outer layout closes it.
				rela.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (rela.isShown()) {
							fansGone();
						}
					}
				});

				btn_add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The request carries both user IDs plus the device ID and check key from
						// Config; type 0 asks to follow.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userid", Config.getUserId());
						map.put("userid2", user.UserID);
						map.put("type", 0);

						map.put("serviceid", Config.getUniqueID());
						map.put("checkkey", Config.getUserCheckKey());
						HttpClients.PostData(
								"https://service.example//Exhibition/User/Follow2",
								map, Result.class, new Handler() {
									@Override
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										// Type 0 means a reply carrying a Result under "Data"; any
										// other type shows the busy message instead.
										int type = b.getInt("Type");
										if (type == 0) {
											Result r = (Result) b
													.getSerializable("Data");
											// Only Result 1 changes the label and saves the user
											// to the local followed list; codes 0 and 101 just
											// show the server's message.
											if (r.Result == 1) {
												holder.btn_concern
														.setText("已关注");
												User.saveCollectionCare(
														Config.getUserId(),
														user); // 添加到我的收藏关注
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											} else if (r.Result == 0) {
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											} else if (r.Result == 101) {
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(con,"服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
										}
										// The popup is closed whatever the outcome.
										fansGone();
									}
								});

					}
				});

				btn_remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userid", Config.getUserId());
						map.put("userid2", user.UserID);
						// Type -1 asks the same endpoint to unfollow.
						map.put("type", -1);

						map.put("serviceid", Config.getUniqueID());
						map.put("checkkey", Config.getUserCheckKey());
						HttpClients.PostData(
								"https://service.example//Exhibition/User/Follow2",
								map, Result.class, new Handler() {

									@Override
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										int type = b.getInt("Type");
										if (type == 0) {
											Result r = (Result) b
													.getSerializable("Data");
											// On success the label flips back to the not-followed
											// text and the user is removed from the local
											// collection.
											if (r.Result == 1) {
												holder.btn_concern
														.setText("加关注");
												user.delFromCollection(); // 取消关注
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											} else if (r.Result == 0) {
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											} else if (r.Result == 101) {
												Toast.makeText(con,
														r.Message,
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(con,"服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
										}
										fansGone();
									}
								});

					}
				});
				// Cancel only closes the popup and sends nothing.
				btn_cancle.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						fansGone();
					}
				});

			}
		});

		return convertView;
	}

	/**
	 * Closes whichever popup the shared field holds, after setting its fade-out style.
	 */
	void fansGone() {
		popup.setAnimationStyle(R.anim.sex_fade_gone);

		popup.dismiss();
	}
}
