/*
 * Shows the companies of the current exhibition as an alphabetically grouped, searchable list with
 * a quick-jump letter bar and a follow button on each row. onCreate first fills the list from the
 * local table, then getCompanyData replaces it with the server's list and stores each entry
 * locally. Every rebuild goes through setAdapter, which sorts by first letter, creates a new
 * adapter and rebuilds the letter index. Scroll state, the visible range and the shared
 * companylists drive when row pictures are loaded, downloaded or recycled through the AntiOOM
 * callbacks and the pause, resume and destroy lifecycle.
 */
package com.obronix.exhibition;

import CustomClass.AntiOOM;
import CustomClass.Image;
import CustomClass.PictureDownloader;

import NvWa.Network.HttpClients;

import android.app.AlertDialog;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.QuickAlphabeticBar;
import com.obronix.login.HuiHuiUserLoginActivity;

import ht.IndividualPage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 展商
 * 
 */
public class HuiHuiECompanyAcitivty extends BaseActivity implements AntiOOM {
	/**
	 * The list shown and sorted by setAdapter; the visible indexes and the recycle methods refer
	 * to positions in this list, and the adapter holds this same reference.
	 */
	private List<Image<User>> companylists = new ArrayList<Image<User>>();
	/**
	 * Every company loaded, kept unfiltered so a search can rebuild companylists from it; both
	 * lists hold the same Image objects.
	 */
	private List<Image<User>> newcompanylists = new ArrayList<Image<User>>();
	private HuiHuiCompanyNewAdapter adapter;
	private QuickAlphabeticBar alpha;
	private ListView listview;

	/**
	 * 用户是否登录
	 */
	boolean isLogin = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_company);
		listview = (ListView) findViewById(R.id.viplocal_listview);

		alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		// The letter bar is shown on state -2 and made invisible on -3; any other state leaves it
		// as it is.
		alpha.setOnKeyboardStateChangedListener(new QuickAlphabeticBar.IOnKeyboardStateChangedListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				switch (state) {
				case -2:
					alpha.setVisibility(View.VISIBLE);
					break;
					
				case -3:
					alpha.setVisibility(View.INVISIBLE);
					break;

				default:
					break;
				}
				
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the scroll direction for releaseMemory and keeps lastVisibleIndex one
				// past the last visible row.
				if (firstVisibleItem < HuiHuiECompanyAcitivty.this.firstVisibleIndex) {
					isScrollingToBottom = false;
				} else if (firstVisibleItem > HuiHuiECompanyAcitivty.this.firstVisibleIndex) {
					isScrollingToBottom = true;
				}
				HuiHuiECompanyAcitivty.this.firstVisibleIndex = firstVisibleItem;
				HuiHuiECompanyAcitivty.this.lastVisibleIndex = firstVisibleItem
						+ visibleItemCount;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Real pictures load only while the list is idle, so going idle redraws the rows,
				// and starting a scroll cancels every queued picture download.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
					adapter.notifyDataSetChanged();
				} else {
					isScrolling = true;
					PictureDownloader.cancelAllTask();
				}

			}
		});
		EditText et_companySearch=(EditText)findViewById(R.id.et_companySearch);
		
		et_companySearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilds the shown list in two passes: names that literally contain the text
				// come first, then names matched by AppUtils.contains, which can throw the pinyin
				// exception; setAdapter sorts the merged list. An empty text matches every name.
				String temStr = s.toString();
				// Bitmaps of the rows shown so far are released before the list is cleared;
				// matching entries are re-added as the same Image objects.
				for(Image<User> c : companylists){
					if(c!=null){
						c.recycle();
					}
				}
				companylists.clear();
				for (Image<User> c : newcompanylists) {
					if (c.getData().Name.contains(temStr)) {
						companylists.add(c);
					}
				}
				
				setAdapter(companylists);
				int count = 0;
				for (Image<User> c : newcompanylists) {
					if (!companylists.contains(c)) {
						try {
							if (AppUtils.contains(c.getData().Name, temStr)) {
								companylists.add(c);
								count++;
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							e.printStackTrace();
						}
					}
				}
				// The second setAdapter is skipped when the second pass added nothing, since the
				// list already shows the first pass.
				if (count != 0) {
					setAdapter(companylists);
				}
			}
		});
		
		
		// Shows the locally stored companies of the current exhibition at once; getCompanyData
		// then replaces them with the server's list.
		Cursor cursor = DBHelper
				.getDatabase()
				.rawQuery(
						"select UserID,Name,Signature,UserType,ExhibitionID from T_Comapany_New where ExhibitionID = ?",
						new String[] { MyApplication
								.getExhibition(this).ID });
		while (cursor.moveToNext()) {
			User company = new User();
			company.UserID = cursor.getString(0);
			company.Name = cursor.getString(1);
			company.Signature = cursor.getString(2);
			company.UserType = cursor.getInt(3);
			company.ExhibitionID = cursor.getString(4);
			// Each picture is looked up at ROOTPATH/UserID.jpg, with the shared default bitmap as
			// fallback; downloadImage writes to the same path.
			Image<User> image = new Image<User>(Static.ROOTPATH + "/" + company.UserID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
			image.setData(company);
			companylists.add(image);
			newcompanylists.add(image);
		}
		cursor.close();
		setAdapter(companylists);
		getCompanyData();
	}

	/**
	 * Posts the exhibition id and handles the reply on the handler thread; Type 0 carries a
	 * UserResult, and any other Type keeps the current list and just re-sorts it.
	 */
	public void getCompanyData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("eid", MyApplication.getExhibition(this).ID);
		HttpClients.PostData("http://service.exhibition.example/Exhibition/Companys/List2",
				params, UserResult.class, new Handler() {

					@Override
					public void handleMessage(Message msg) {

						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							// The old entries are moved to temp so the list can be refilled while
							// the rows still on screen keep their bitmaps for seven seconds before
							// recycling.
							final List<Image<User>> temp = new ArrayList<Image<User>>();
							temp.addAll(companylists);
							companylists.clear();
							newcompanylists.clear();
							// 延迟释放旧图片，避免列表仍在使用时被回收
							new android.os.Handler().postDelayed(new Runnable(){
								public void run() {
									for(Image<User> c : temp){
										if(c!=null){
											c.recycle();
										}
									}
								}
								
							}, 7000);
							
							UserResult companyResult = (UserResult) b
									.getSerializable("Data");
							// Result 1 replaces the list with the server's companies; each one is
							// tagged with the current exhibition and saved before being wrapped.
							if (companyResult.Result == 1) {
								for (User company : companyResult.Data) {
									company.ExhibitionID = MyApplication
											.getExhibition(HuiHuiECompanyAcitivty.this).ID;
									company.saveCompany();
									Image<User> image = new Image<User>(Static.ROOTPATH + "/" + company.UserID + ".jpg", Static.defaultBitmap, Static.CATCHPATH);
									image.setData(company);
									companylists.add(image);
									newcompanylists.add(image);
								}
								// A finishing activity still saves the companies but no longer
								// sets the adapter.
								if (isFinishing()) {
									return;
								}
								setAdapter(companylists);
							} else {
								// A refused request keeps the companies shown before, with
								// their pictures.
								companylists.addAll(temp);
								newcompanylists.addAll(temp);
								// Clearing temp empties the list the delayed task will walk, so
								// the restored entries keep their bitmaps.
								temp.clear();
								setAdapter(companylists);
							}
						} else {

							setAdapter(companylists);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		listview.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Mutates the entries and sorts the given list in place before wrapping it in a new adapter,
	 * so companylists itself becomes sorted.
	 */
	private void setAdapter(final List<Image<User>> list) {
		/**
		 * 实现按拼音排序・
		 */
		for (Image<User> c : list) {
			// Alpha is computed only when null, from the first letter of the trimmed name; once
			// set it is never recomputed.
			if (c.getData().Alpha == null) {
				c.getData().Alpha = getAlpha(c);
			}
		}
		Collections.sort(list, new MyComparator());
		// After sorting, Alpha is cut to its first character so the row headers and the index
		// group by one letter; an empty Alpha stays empty. From then on later sorts see only that
		// letter.
		for (Image<User> c : list) {
			if (!c.getData().Alpha.equals("")) {
				c.getData().Alpha = c.getData().Alpha.substring(0, 1);
			}
		}
		adapter = new HuiHuiCompanyNewAdapter(list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click reads from the list passed in, which is the one the adapter shows, so
				// positions match.
				User company = list.get(position).getData();
				startActivity(new Intent(HuiHuiECompanyAcitivty.this,
						IndividualPage.class).putExtra(
						"KEY_USER_ID", company.UserID));
			}

		});
		alpha.init(HuiHuiECompanyAcitivty.this);
		alpha.setListView(listview);
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();// 存放显示处对象的第一个拼音的位置，顺序查找
		// Because the list is sorted, equal letters are contiguous and the first index of each
		// letter is its start; for letters A,A,B the index is A→0, B→2.
		for (int i = 0; i < list.size(); i++) {
			String currentStr = list.get(i).getData().Alpha;
			if (!alphaIndexer.containsKey(currentStr)) {
				alphaIndexer.put(currentStr, i);
			}
		}
		alpha.setAlphaIndexer(alphaIndexer);
	}

	private String getAlpha(Image<User> image) {
		return AppUtils.getFirstLetter(image.getData().Name.trim());
	}

	/**
	 * Binds each company to a reused row view; picture loading depends on the activity's
	 * isScrolling and visible range, and all rows share one popup field.
	 */
	public class HuiHuiCompanyNewAdapter extends BaseAdapter {

		private List<Image<User>> dataList;

		public HuiHuiCompanyNewAdapter(List<Image<User>> user) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(R.layout.huihui_list_unit_friend, null);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.isvip = (ImageView) convertView.findViewById(R.id.isvip);
				holder.btn_concern = (Button) convertView.findViewById(R.id.btn_concern);
				holder.signature = (TextView) convertView.findViewById(R.id.tv_detail);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.alpha = (TextView) convertView
						.findViewById(R.id.collection_alpha);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final User company = dataList.get(position).getData();
			
			try {
				// While scrolling, only an already loaded picture is drawn, so rows passing by do
				// not decode files.
				if(!isScrolling || dataList.get(position).isBitmapLoaded()){
					holder.img.setImageBitmap(dataList.get(position).getBitmap(99, 99));
				}else{
					holder.img.setImageBitmap(dataList.get(position).getDefaultBitmap());
					
				}
			} catch (OutOfMemoryError e) {
				holder.img.setImageBitmap(dataList.get(position).getDefaultBitmap());
				releaseMemory();
			} catch (FileNotFoundException e) {
				holder.img.setImageBitmap(dataList.get(position).getDefaultBitmap());
				// A missing local file starts a download only when the server has a picture and
				// the list is not scrolling; downloadImage clears hasPictureInServer when told
				// there is none.
				if(dataList.get(position).hasPictureInServer && !isScrolling){
					downloadImage(dataList.get(position),position);
				}
			}
			
		
			if (company.UserType == 0) {
				holder.isvip.setVisibility(View.GONE);
			} else if (company.UserType == 1) {
				holder.isvip.setVisibility(View.VISIBLE);
			}

			holder.signature.setText(company.Signature);
			holder.name.setText(company.Name);
			String previousAlpha;
			if(position>0){
				previousAlpha = dataList.get(position-1).getData().Alpha;
			}else{
				previousAlpha = "";
			}
			// A letter header is shown when the letter differs from the previous row's; the first
			// row is compared with an empty string, so it shows unless its own Alpha is empty.
			if (!dataList.get(position).getData().Alpha.equals(previousAlpha)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha
						.setText(dataList.get(position).getData().Alpha);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			// No follow button on the signed-in user's own row.
			if(company.UserID.equals(Config.getUserId())){
				holder.btn_concern.setVisibility(View.GONE);
			}else{
				if (company.isCared()) {
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("已关注");
				} else if (!company.isCared()) {
					holder.btn_concern.setVisibility(View.VISIBLE);
					holder.btn_concern.setText("加关注");
				}
			}
			holder.btn_concern.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a login the dialog is built on the parent activity and can open the
					// login screen.
					if (!Config.islogined()) {
						new AlertDialog.Builder(getParent())
								.setTitle("未登录")
								.setMessage("是否要跳转到登录页面")
								.setPositiveButton("确定",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startActivity(new Intent(
														HuiHuiECompanyAcitivty.this,
														HuiHuiUserLoginActivity.class));
												dialog.cancel();
											}
										})
								.setNegativeButton("取消",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										}).setCancelable(true).create().show();
					} else {
						
						View popView = getLayoutInflater().inflate(R.layout.huihui_care_popup,null);
						
						// Each click creates a new popup and stores it in the shared field, so
						// careGone dismisses the latest one.
						popup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
						popup.setBackgroundDrawable(new BitmapDrawable());
						popup.setOutsideTouchable(true);
						popup.setFocusable(true);
						final Button btn_add = (Button) popView.findViewById(R.id.btn_care_add);
						final Button btn_remove = (Button) popView.findViewById(R.id.btn_care_remove);
						Button btn_cancle = (Button) popView.findViewById(R.id.btn_care_cancle);
						final RelativeLayout rela = (RelativeLayout) popView.findViewById(R.id.care_rela);
						
						// Tapping the popup's background closes it.
						rela.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(rela.isShown()){
									careGone();
								}
							}
						});
						
						// The popup offers add or remove based on the button text rather than on a
						// stored state.
						if(holder.btn_concern.getText().equals(
								"已关注")){
							btn_add.setVisibility(View.GONE);
							btn_remove.setVisibility(View.VISIBLE);
						}else if(holder.btn_concern.getText().equals(
								"加关注")){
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
								map.put("userid2", company.UserID);
								// Type 0 is sent from the add button and -1 from the remove
								// button; both send the same user and key fields.
								map.put("type", 0);
								map.put("serviceid", Config.getUniqueID());
								map.put("checkkey", Config.getUserCheckKey());
								HttpClients.PostData("https://service.exhibition.example//Exhibition/User/Follow2", map, Result.class, new Handler(){
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										int type = b.getInt("Type");
										if (type == 0) {
											Result r = (Result) b.getSerializable("Data");
											// Result 1 updates the button and saves the follow
											// locally; 101 calls PhoneOrQQCancel; every reply,
											// including a failed request, then closes the popup.
											if(r.Result==1){
												holder.btn_concern.setText("已关注");
												User.saveCollectionCare(Config.getUserId(), company);
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==0){
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==0){
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==101){
												Config.PhoneOrQQCancel(getParent());
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}
										}else{
											Toast.makeText(HuiHuiECompanyAcitivty.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
										}
										
										careGone();
									}
								});
					
						} });
						
						
						btn_remove.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("userid", Config.getUserId());
								map.put("userid2", company.UserID);
								map.put("type", -1);
								map.put("serviceid", Config.getUniqueID());
								map.put("checkkey", Config.getUserCheckKey());
								HttpClients.PostData("https://service.exhibition.example//Exhibition/User/Follow2", map, Result.class, new Handler(){
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										int type = b.getInt("Type");
										if (type == 0) {
											Result r = (Result) b.getSerializable("Data");
											// Here the popup closes only on Result 1 or a failed
											// request; other results leave it open.
											if(r.Result==1){
												holder.btn_concern.setText("加关注");
												careGone();
												company.delFromCollection();
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==0){
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==0){
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}else if(r.Result==101){
												Config.PhoneOrQQCancel(getParent());
												Toast.makeText(
														HuiHuiECompanyAcitivty.this, r.Message, Toast.LENGTH_SHORT).show();
											}
										}else{
											Toast.makeText(HuiHuiECompanyAcitivty.this, "服务器忙，请稍后重试", Toast.LENGTH_SHORT).show();
											careGone();
										}
										
										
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
				}
			});
			return convertView;
		}
		
		PopupWindow popup;
		/**
		 * Requires popup to be set; it is called only from handlers of a popup that has already
		 * been created.
		 */
		void careGone(){
			popup.setAnimationStyle(R.anim.sex_fade_gone);
			popup.dismiss();
		}

		private class Holder {
			ImageView img;
			Button btn_concern;
			TextView name;
			TextView signature;
			TextView alpha;
			ImageView isvip;
		}

	}

	/**
	 * 实现按拼音排序
	 */
	class MyComparator implements Comparator {

		char[] array = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
				'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
				'X', 'Y', 'Z' };

		@Override
		public int compare(Object o1, Object o2) {
			Image<User> c1 = (Image<User>) o1;
			Image<User> c2 = (Image<User>) o2;
			if(c1.getData().Name.equals("DS")||c2.getData().Name.equals("DS")){
				int i = 0;
				i++;
			}
			int res = 0;
			boolean isFinish = false;
			for (int i = 0; res == 0 && i < c1.getData().Alpha.length()
					&& i < c2.getData().Alpha.length(); i++) {
				// Each character is compared on its own.
				isFinish = false;
				for (int j = 0; j < array.length; j++) {

					// When both characters equal array[j], res goes up then down to 0 and the loop
					// moves to the next character.
					if (array[j] == c2.getData().Alpha.charAt(i)) {
						// 如果c2 = array[j]
						res++;
						isFinish = true;
					}
					if (array[j] == c1.getData().Alpha.charAt(i)) {// 如果c1 = array[j]
						res--;
						isFinish = true;
					}
					if (isFinish) {
						break;
					}
				}
			}
			return res;
		}
	}
	
	@Override
	protected void onDestroy() {
		recycleAll();
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		// Frees off-screen pictures while paused; onResume shows the list again and redraws.
		recycleInvisiable();
		super.onPause();
	}
	
	protected boolean isScrollingToBottom;
	private boolean isScrolling;
	private int firstVisibleIndex;
	private int lastVisibleIndex;
	@Override
	public void releaseMemory() {
		Log.e("OOM-ReleaseMemory", "Navigation 内存溢出，释放内存");
		int recycledImage = 0;
		if(isScrollingToBottom){
			for(int i=0;i<companylists.size();i++){
				if((i<firstVisibleIndex || i>lastVisibleIndex)&&companylists.get(i).isBitmapLoaded()){
					recycledImage++;
					companylists.get(i).recycle();
					if(recycledImage==lastVisibleIndex-firstVisibleIndex){
						break;
					}
				}
			}
		}else{
			for(int i=companylists.size()-1;i>-1;i--){
				if((i<firstVisibleIndex || i>lastVisibleIndex)&&companylists.get(i).isBitmapLoaded()){
					recycledImage++;
					companylists.get(i).recycle();
					if(recycledImage==lastVisibleIndex-firstVisibleIndex){
						break;
					}
				}
			}
		}
	}


	@Override
	public void recycleAll() {
		Log.e("Anti-OOM","Navigation 释放内存中的Bitmap");
		listview.setVisibility(View.GONE);
		for(int i=0;i<companylists.size();i++){
			companylists.get(i).recycle();
		}
	}

	@Override
	public void recycleInvisiable() {
		Log.e("Anti-OOM","Navigation 释放内存（删除不可见图片）");
		listview.setVisibility(View.GONE);
		// Keeps one row on each side of the visible range; with first 10 and last 18 it recycles
		// 0–8 and 19 to the end.
		for(int i=0;i<firstVisibleIndex-1;i++){
			companylists.get(i).recycle();
		}
		for(int i=lastVisibleIndex+1;i<companylists.size();i++){
			companylists.get(i).recycle();
		}
	}
	
	/**
	 * Queues a download into the row's own picture path at one third of the screen width; the
	 * handler refreshes only if the row is still visible and the list idle.
	 */
	private void downloadImage(final Image<User> user, final int itemPosition) {
		String URL = "http://service.exhibition.example//Exhibition/Home/Image";
		String targetPath = Static.ROOTPATH + "/" + user.getData().UserID + ".jpg";
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					if(!isScrolling && itemPosition<=lastVisibleIndex&&itemPosition>=firstVisibleIndex){
						adapter.notifyDataSetChanged();
					}
				}else if(msg.what==1){
					Log.e("ExpositionMessage","图片存储失败");
				}else if(msg.what==2){
					Log.e("ExpositionMessage","图片未下载，服务器忙");
				}else if(msg.what==3){
					Log.e("ExpositionMessage","图片未下载，网络异常");
				}else if(msg.what==4){
					// what 4 marks the company as having no server picture, so getView stops
					// requesting it.
					user.hasPictureInServer = false;
				}
			}
		};
		PictureDownloader.addDownloadTask(URL, user.getData().UserID, targetPath,Static.screenWidth/3, handler);
	}
}
