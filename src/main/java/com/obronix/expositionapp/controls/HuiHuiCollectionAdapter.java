/*
 * Binds a list of User records to friend rows and lets the logged-in user follow or unfollow each
 * one through a popup. getView inflates a row or reuses one, caches its views in a Holder, and
 * loads the avatar from local storage. It then sets the VIP badge, the letter header and the
 * follow button. The button's label is the follow state: the popup reads it to choose between
 * offering add or remove, and a successful request rewrites it. The popup field always holds the
 * most recently opened popup, and careGone dismisses that one.
 */
package com.obronix.expositionapp.controls;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

/*********
 * 收藏-好友 
 *
 */
public class HuiHuiCollectionAdapter extends BaseAdapter
{
	/**
	 * Used for toasts and cast to Activity in the 101 branch, so it must be an Activity.
	 */
	private Context con;
	/**
	 * Backing list, kept as passed in; its order decides where letter headers appear, and each
	 * User's Image field is written during binding.
	 */
	private List<User> users;

	private LayoutInflater mInflater;
	/**
	 * Replaced on every follow-button click; careGone acts on whichever popup was created last.
	 */
	PopupWindow popup;

	public HuiHuiCollectionAdapter(Context context, List<User> user)
	{
		this.mInflater = LayoutInflater.from(context);
		users = user;
		con = context;
	}

	@Override
	public int getCount()
	{
		return users.size();
	}

	@Override
	public Object getItem(int position)
	{
		return users.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Holder holder;

		// A row is inflated only when no recycled view is given; otherwise its Holder comes from
		// the tag, so every field below must be set on each call or it keeps the previous row's
		// state.
		if (convertView == null)
		{
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.huihui_list_unit_friend,
					null);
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
		} else
		{
			holder = (Holder) convertView.getTag();
		}
		final User user = users.get(position);
		try
		{
			// The avatar is read from ROOTPATH/<UserID>.jpg on every bind;
			// BitmapFactory.decodeFile returns null for a missing or undecodable file, which falls
			// through to the default image.
			user.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ user.UserID + ".jpg");
		} catch (OutOfMemoryError e)
		{
			// On OutOfMemoryError, bitmaps of users more than ten positions away are recycled and
			// cleared; at position 25 only items 15 to 35 keep theirs. Decoding is then retried
			// once, and a second error propagates.
			for (int i = 0; i < users.size(); i++)
			{
				if (i < position-10 || i > position + 10) {
					if (users.get(i).Image != null && !users.get(i).Image.isRecycled()) {
						users.get(i).Image.recycle();
						users.get(i).Image = null;
					}
				}
			}
			user.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ user.UserID + ".jpg");
		}
		if (user.Image == null)
		{
			holder.img.setImageResource(R.drawable.default_info);
		} else
		{
			holder.img.setImageBitmap(user.Image);
		}
		// Only types 0 and 1 set the badge; any other value leaves whatever visibility a recycled
		// row had.
		if (user.UserType == 0)
		{
			holder.isvip.setVisibility(View.GONE);
		} else if (user.UserType == 1)
		{
			holder.isvip.setVisibility(View.VISIBLE);
		}
		holder.signature.setText(user.Signature);
		holder.name.setText(user.Name);

		final Holder clickHolder = holder;
		String previousAlpha;
		// The header shows only where Alpha changes; with Alphas A, A, B, position 0 compares
		// against the empty string and shows A, position 1 hides, and position 2 shows B.
		if (position > 0)
		{
			previousAlpha = users.get(position - 1).Alpha;
		} else
		{
			previousAlpha = "";
		}
		// Alpha must be non-null or equals throws, and headers group only if the list is sorted by
		// Alpha.
		if (!users.get(position).Alpha.equals(previousAlpha))
		{
			
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(users.get(position).Alpha);
		} else
		{
			holder.alpha.setVisibility(View.GONE);
		}
		// 判断是否是自己
		if (user.UserID.equals(Config.getUserId()))
		{
			holder.btn_concern.setVisibility(View.GONE);
		}// 判断是否关注过
		else if (user.isCared())
		{
			// These two labels are the only follow state the popup reads later, so they must match
			// the strings compared in onClick.
			holder.btn_concern.setVisibility(View.VISIBLE);
			holder.btn_concern.setText("已关注");
		} else if (!user.isCared())
		{
			holder.btn_concern.setVisibility(View.VISIBLE);
			holder.btn_concern.setText("加关注");
		}
		// 关注事件
		holder.btn_concern.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

					// Each click inflates a fresh popup and stores it in the shared field,
					// replacing any earlier one.
					final View view = mInflater.inflate(
							R.layout.huihui_care_popup, null);
					popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);
					// 关注层中的3个按钮初始化
					final Button btn_add = (Button) view
							.findViewById(R.id.btn_care_add);
					final Button btn_remove = (Button) view
							.findViewById(R.id.btn_care_remove);
					final Button btn_cancle = (Button) view
							.findViewById(R.id.btn_care_cancle);
					final RelativeLayout rela = (RelativeLayout) view
							.findViewById(R.id.care_rela);
					// Tapping the care_rela layout closes the popup, the same as the cancel
					// button.
					rela.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (rela.isShown())
							{
								careGone();
							}
						}
					});
					// The current label picks the action: a followed row offers only remove, an
					// unfollowed one only add.
					if (clickHolder.btn_concern.getText().equals("已关注"))
					{
						btn_add.setVisibility(View.GONE);
						btn_remove.setVisibility(View.VISIBLE);
					} else if (clickHolder.btn_concern.getText()
							.equals("加关注"))
					{
						btn_add.setVisibility(View.VISIBLE);
						btn_remove.setVisibility(View.GONE);
					}
					// 打开关注层
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					popup.setAnimationStyle(R.anim.sex_fade_visible);
					// 点击添加关注
					btn_add.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Add request: type 0 with the logged-in user as userid and the row's
							// user as userid2, plus Config's unique id and check key.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							map.put("type", 0);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey",
									Config.getUserCheckKey());
							HttpClients.PostData(
									"https://api.example//Exhibition/User/Follow2",
									map, Result.class, new Handler()
									{
										// The Handler was created in onClick on the UI thread, so
										// this runs there and may touch row views. Type 0 means a
										// Result is in Data; any other Type shows the busy
										// message.
										public void handleMessage(Message msg)
										{
											Bundle b = msg.getData();
											int type = b.getInt("Type");
											if (type == 0)
											{
												Result r = (Result) b
														.getSerializable("Data");
												// Result 1 marks the row followed and saves the user
												// with User.saveCollectionCare; 0 only shows the
												// server message; 101 also passes the parent
												// activity to Config.PhoneOrQQCancel.
												if (r.Result == 1)
												{
													clickHolder.btn_concern
															.setText("已关注");
													User.saveCollectionCare(
															Config.getUserId(),
															user);
													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 0)
												{
													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												}else if(r.Result == 101){
													Config.PhoneOrQQCancel(((Activity)con).getParent());
													Toast.makeText(con, r.Message, Toast.LENGTH_SHORT).show();
												}
											} else
											{
												Toast.makeText(con, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
												
											}
											// The popup is closed after every response, whatever
											// the outcome.
											careGone();
										}
									});
						}
					});

					// 点击取消关注
					btn_remove.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", user.UserID);
							// Same endpoint and fields as the add request, with type -1 to remove
							// the follow.
							map.put("type", -1);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey",
									Config.getUserCheckKey());
							HttpClients.PostData(
									"https://api.example//Exhibition/User/Follow2",
									map, Result.class, new Handler()
									{
										public void handleMessage(Message msg)
										{
											Bundle b = msg.getData();
											int type = b.getInt("Type");
											if (type == 0)
											{
												Result r = (Result) b
														.getSerializable("Data");
												if (r.Result == 1)
												{
													// The label flips back so the next popup offers add,
													// and the user is dropped through delFromCollection.
													clickHolder.btn_concern
															.setText("加关注");
													user.delFromCollection();
													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 0)
												{
													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												}else if(r.Result == 101){
													Config.PhoneOrQQCancel(((Activity)con).getParent());
													Toast.makeText(con, r.Message, Toast.LENGTH_SHORT).show();
												}
											} else
											{
												Toast.makeText(con, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
											}
											careGone();
										}
									});
						}
					});
					// 点击取消
					btn_cancle.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							careGone();
						}
					});
			}
		});
		return convertView;
	}

	// 关闭关注层
	void careGone()
	{
		// Switches to the fade-out style, then dismisses the last created popup; a follow-button
		// click must have set popup before this is called.
		popup.setAnimationStyle(R.anim.sex_fade_gone);
		popup.dismiss();
	}

	/**
	 * View cache kept in each row's tag so findViewById runs once per inflated row.
	 */
	private class Holder
	{
		ImageView img;
		TextView name;
		TextView alpha;
		TextView signature;
		Button btn_concern;
		ImageView isvip;
	}
}
