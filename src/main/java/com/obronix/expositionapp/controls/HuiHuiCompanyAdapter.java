/*
 * Binds company accounts to the same row layout as the friend list and lets the logged-in user
 * follow or unfollow them. It differs from the friend list in two ways: the avatar file has no
 * extension, and following first requires login. getView reuses rows through Holder tags and fills
 * the image, badge, letter header and follow label. A click while logged out offers a dialog that
 * can start the login activity. Otherwise it opens a full-size popup whose add or remove button
 * posts a follow change and rewrites the row label from the response.
 */
package com.obronix.expositionapp.controls;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.obronix.login.HuiHuiUserLoginActivity;

import java.util.HashMap;
import java.util.List;

public class HuiHuiCompanyAdapter extends BaseAdapter
{
	/**
	 * Cast to Activity for the login dialog, the login transition and the 101 branch, so it must
	 * be an Activity.
	 */
	private Context con;
	/**
	 * Backing list, kept as passed in; its order decides header placement, and each entry's Image
	 * is written during binding.
	 */
	private List<User> companys;
	private LayoutInflater mInflater;
	/**
	 * Holds the latest popup only; each logged-in click replaces it.
	 */
	PopupWindow popup;

	public HuiHuiCompanyAdapter(Context context, List<User> company)
	{
		this.mInflater = LayoutInflater.from(context);
		companys = company;
		con = context;
	}

	@Override
	public int getCount()
	{
		return companys.size();
	}

	@Override
	public Object getItem(int position)
	{
		return companys.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions and shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Holder holder;

		// Recycled rows reuse the tagged Holder, so every view below is reset on each call.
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
		final User company = companys.get(position);
		try
		{
			// Unlike the friend list, the path has no .jpg suffix: ROOTPATH/<UserID>. A null
			// decode result shows the default image.
			company.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ company.UserID);
		} catch (OutOfMemoryError e)
		{
			// Frees memory by recycling bitmaps outside ten positions of the current row; at
			// position 5 items 0 to 15 keep theirs. Then one retry; a second OutOfMemoryError
			// propagates.
			for (int i = 0; i < companys.size(); i++)
			{
				if (i < position-10 || i > position + 10) {
					if (companys.get(i).Image != null && !companys.get(i).Image.isRecycled()) {
						companys.get(i).Image.recycle();
						companys.get(i).Image = null;
					}
				}
			}
			company.Image = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ company.UserID);
		}
		if (company.Image == null)
		{
			holder.img.setImageResource(R.drawable.default_info);
		} else
		{
			holder.img.setImageBitmap(company.Image);
		}
		// Types other than 0 and 1 leave the badge as the recycled row had it.
		if (company.UserType == 0)
		{
			holder.isvip.setVisibility(View.GONE);
		} else if (company.UserType == 1)
		{
			holder.isvip.setVisibility(View.VISIBLE);
		}
		holder.signature.setText(company.Signature);
		holder.name.setText(company.Name);

		final Holder clickHolder = holder;
		String previousAlpha;
		if (position > 0)// 当该项不是第1项的时候
		{
			previousAlpha = companys.get(position - 1).Alpha;
		} else
		{
			previousAlpha = "";
		}
		// With Alphas B, C, C the headers are B, C and hidden; Alpha must be non-null and the list
		// sorted by it.
		if (!companys.get(position).Alpha.equals(previousAlpha))
		{
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(companys.get(position).Alpha);
		} else
		{
			holder.alpha.setVisibility(View.GONE);
		}
		// 判断是否是自己
		if (company.UserID.equals(Config.getUserId()))
		{
			holder.btn_concern.setVisibility(View.GONE);
		}// 判断是否关注过
		else if (company.isCared())
		{
			// The popup later compares the button text with exactly these labels, so they serve as
			// the follow state.
			holder.btn_concern.setVisibility(View.VISIBLE);
			holder.btn_concern.setText("已关注");
		} else if (!company.isCared())
		{
			holder.btn_concern.setVisibility(View.VISIBLE);
			holder.btn_concern.setText("加关注");
		}
		holder.btn_concern.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A logged-out user gets a dialog instead of the popup; nothing is posted.
				if (!Config.islogined())
				{
					// Built on the parent of con, so con must be an Activity with a parent.
					AlertDialog loginDialog = new AlertDialog.Builder(
							((Activity) con).getParent())
							.setTitle("未登录")
							.setMessage("是否要跳转到登录页面")
							.setPositiveButton("确定",
									new android.content.DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											// Opens the login screen with a slide transition, then
											// closes the dialog.
											con.startActivity(new Intent(con, HuiHuiUserLoginActivity.class));
											((Activity) con)
													.overridePendingTransition(
															android.R.anim.slide_in_left,
															android.R.anim.slide_out_right);
									    	dialog.cancel();
										}
									})
							.setNegativeButton("取消",
									new android.content.DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											dialog.cancel();
										}
									}).setCancelable(true).create();
					loginDialog.show();
				} else
				{

					final View view = mInflater.inflate(
							R.layout.huihui_care_popup, null);
					// Unlike the friend list, the popup fills the parent rather than wrapping its
					// content.
					popup = new PopupWindow(view, LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT, false);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setOutsideTouchable(true);
					popup.setFocusable(true);
					final Button btn_add = (Button) view
							.findViewById(R.id.btn_care_add);
					final Button btn_remove = (Button) view
							.findViewById(R.id.btn_care_remove);
					final Button btn_cancle = (Button) view
							.findViewById(R.id.btn_care_cancle);
					final RelativeLayout rela = (RelativeLayout) view
							.findViewById(R.id.care_rela);
					// Tapping the care_rela layout dismisses the popup.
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
					// A followed row offers only remove; an unfollowed row offers only add.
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
					// Centred in the window of the clicked button.
					popup.showAtLocation(v, Gravity.CENTER, 0, 0);
					popup.setAnimationStyle(R.anim.sex_fade_visible);
					btn_add.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Add request: type 0 with the logged-in user as userid, the company
							// as userid2, and Config's unique id and check key.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", company.UserID);
							map.put("type", 0);
							map.put("serviceid", Config.getUniqueID());
							map.put("checkkey",
									Config.getUserCheckKey());
							HttpClients.PostData(
									"https://api.example//Exhibition/User/Follow2",
									map, Result.class, new Handler()
									{
										// Runs on the UI thread that created the Handler; Type 0
										// means a Result is in Data, any other Type shows the busy
										// message.
										public void handleMessage(Message msg)
										{
											Bundle b = msg.getData();
											int type = b.getInt("Type");
											if (type == 0)
											{
												Result r = (Result) b
														.getSerializable("Data");
												// Result 1 sets the followed label and saves the
												// company through User.saveCollectionCare; 0 shows
												// the server message; 101 also calls
												// Config.PhoneOrQQCancel with the parent activity.
												if (r.Result == 1)
												{
													clickHolder.btn_concern
															.setText("已关注");
													User.saveCollectionCare(
															Config.getUserId(),
															company);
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
												} else if (r.Result == 0)
												{
													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 101) {
													Config.PhoneOrQQCancel(((Activity)con).getParent());
													Toast.makeText(con, r.Message, Toast.LENGTH_SHORT).show();
												}
											} else
											{
												Toast.makeText(con,
														"服务器忙，请稍后重试",
														Toast.LENGTH_SHORT)
														.show();
												
											}
											// Closes the popup after every add response.
											careGone();
										}
									});
						}
					});
					btn_remove.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("userid", Config.getUserId());
							map.put("userid2", company.UserID);
							// Type -1 removes the follow on the same endpoint.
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
												// Success flips the label so the next popup offers
												// add, closes the popup and drops the company
												// through delFromCollection.
												if (r.Result == 1)
												{
													clickHolder.btn_concern
															.setText("加关注");
													careGone();
													company.delFromCollection();

													Toast.makeText(con,
															r.Message,
															Toast.LENGTH_SHORT)
															.show();
												} else if (r.Result == 0)
												{
													// In the remove handler the popup is closed inside
													// each handled branch rather than once at the end.
													careGone();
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
												} else if (r.Result == 101) {
													careGone();
													Config.PhoneOrQQCancel(((Activity)con).getParent());
													Toast.makeText(con, r.Message, Toast.LENGTH_SHORT).show();
												}
											} else
											{
												Toast.makeText(con,
														"服务器忙，请稍后重试",
														Toast.LENGTH_SHORT)
														.show();
												// Transport failure: busy message, then close.
												careGone();
											}
										}
									});
						}
					});
					btn_cancle.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Cancel only closes the popup.
							careGone();
						}
					});
				}
			}
		});
		return convertView;
	}

	// 关闭关注层
	void careGone()
	{
		// Fade-out style, then dismiss; popup must already have been created by a logged-in click.
		popup.setAnimationStyle(R.anim.sex_fade_gone);
		popup.dismiss();
	}

	/**
	 * Per-row view cache stored in the row's tag.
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
