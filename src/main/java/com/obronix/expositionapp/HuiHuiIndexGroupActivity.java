/*
 * Hosts the app's four main screens as tabs in a TabHost and drives a custom bottom bar that
 * highlights the selected tab. onCreate initialises Config, records the screen size in Static and
 * uploads device information once. It then builds tabs a to d, whose indices 0 to 3 match the bar
 * buttons handled by onMenuClick. onNewIntent lets other screens reopen this activity on a chosen
 * page through the INTENT_KEY_PAGE extra, and Back returns to the first tab before leaving.
 */
package com.obronix.expositionapp;

import NvWa.Network.HttpClients;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obronix.bean.User;
import com.obronix.common.AppUtils;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.index.ActCollection;
import com.obronix.index.HuiHuiHeadActivity;
import com.obronix.login.HuiHuiPersonalActivity;

import ht.ZhaDui;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class HuiHuiIndexGroupActivity extends TabActivity{
	/**
	 * 页面代码： 0 主页 1 汇聊 2 关注 3 我的
	 */
	public static final String INTENT_KEY_PAGE = "0";
 

	private TabHost tabHost;
	 
	private TextView head_text;
	private TextView talk_text;
	private TextView concern_text;
	private TextView me_text;
	private ImageView head_img;
	private ImageView talk_img;
	private ImageView concern_img;
	private ImageView me_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_index);
		// 初始化Config
		Config.init(getApplicationContext());

		// Config.init above must come before this call and before the later reads of
		// Config.sharedPreferences and Config.getUserId.
		Config.checkForNewVersion(this, false);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The screen size must be stored before upload() runs, because upload sends
		// Static.screenWidth and Static.screenHeight.
		Static.screenWidth = dm.widthPixels;
		Static.screenHeight = dm.heightPixels;
		head_img = (ImageView) findViewById(R.id.index_img);
		head_text = (TextView) findViewById(R.id.index_text);
		talk_img = (ImageView) findViewById(R.id.talk_img);
		talk_text = (TextView) findViewById(R.id.talk_text);
		concern_img = (ImageView) findViewById(R.id.concern_img);
		concern_text = (TextView) findViewById(R.id.concern_text);
		me_img = (ImageView) findViewById(R.id.me_img);
		me_text = (TextView) findViewById(R.id.me_text);
		// InfoUploaded is set only after the server answers with Type 0, so a failed upload is
		// retried on the next onCreate.
		if (!Config.sharedPreferences.getBoolean("InfoUploaded", false))
			upload();

		User.getCareData(this, Config.getUserId());

		tabHost = getTabHost();
		// Tabs are added in the order the bar expects: index 0 HuiHuiHeadActivity, 1 ZhaDui with a
		// title extra and hide_button set, 2 ActCollection with action "1", and 3
		// HuiHuiPersonalActivity.
		tabHost.addTab(tabHost.newTabSpec("a")
				.setIndicator("1")
				.setContent(new Intent(this, HuiHuiHeadActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("b")
				.setIndicator("2")
				.setContent(
						new Intent(this, ZhaDui.class)
								.putExtra("KEY_TITLE", "汇聊")
								.putExtra("hide_button", true)));
		tabHost.addTab(tabHost.newTabSpec("c")
				.setIndicator("3")
				.setContent(new Intent(this, ActCollection.class).setAction("1")));
		tabHost.addTab(tabHost.newTabSpec("d").setIndicator("4")
				.setContent(new Intent(this, HuiHuiPersonalActivity.class)));
		// This runs only after all four tabs exist, so setCurrentTab(0) has a tab to show and the
		// home button starts highlighted.
		onMenuClick(findViewById(R.id.huihui_index));

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent so getIntent below reads the new extras, and a
		// missing extra gives 0, the home page. For example, an extra of 2 goes through the
		// concern button and shows tab 2.
		setIntent(intent);
		switch (getIntent().getIntExtra(INTENT_KEY_PAGE, 0)) {
		case 0:
			onMenuClick(findViewById(R.id.huihui_index));
			break;
		case 1:
			onMenuClick(findViewById(R.id.huihui_talk));
			break;
		case 2:
			onMenuClick(findViewById(R.id.huihui_concern));
			break;
		case 3:
			onMenuClick(findViewById(R.id.huihui_me));
			break;
		default:
			// Unknown page codes switch to the first tab without changing the bar colours.
			tabHost.setCurrentTab(0);
			break;
		}
	}

	int last_vId = 0;

	/**
	 * Hides the soft keyboard, resets every label and icon to gray, then turns only the clicked
	 * button's pair red and shows its tab. An id that is not one of the four buttons leaves all
	 * buttons gray and the current tab unchanged.
	 */
	public void onMenuClick(View v) {
 
		Config.KeyBoardCancle(this);
		last_vId = v.getId();

		int gray = Color.parseColor("#929292");
		int nvwared = Color.parseColor("#c00000");

		head_text.setTextColor(gray);
		talk_text.setTextColor(gray);
		concern_text.setTextColor(gray);
		me_text.setTextColor(gray);
		head_img.setImageResource(R.drawable.huihui_home_gray);
		talk_img.setImageResource(R.drawable.huihui_chat_gray);
		concern_img.setImageResource(R.drawable.huihui_attention_gray);
		me_img.setImageResource(R.drawable.huihui_me_gray);

		switch (v.getId()) {
		case R.id.huihui_index:
			head_text.setTextColor(nvwared);
			head_img.setImageResource(R.drawable.huihui_home_red);
			tabHost.setCurrentTab(0);
			break;
		case R.id.huihui_talk:
			talk_text.setTextColor(nvwared);
			talk_img.setImageResource(R.drawable.huihui_chat_red);

			tabHost.setCurrentTab(1);
			break;
		case R.id.huihui_concern:
			concern_text.setTextColor(nvwared);
			concern_img.setImageResource(R.drawable.huihui_attention_red);

			tabHost.setCurrentTab(2);
			break;
		case R.id.huihui_me:
			me_text.setTextColor(nvwared);
			me_img.setImageResource(R.drawable.huihui_me_red);
			tabHost.setCurrentTab(3);
			break;

		default:
			break;
		}
	}

	 
	/**
	 * Schedules AppUtils.checkForUpdate on this thread's looper 100 ms later.
	 */
	void downloadData() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				AppUtils.checkForUpdate(HuiHuiIndexGroupActivity.this, 0);

			}
		}, 100);
	}

	/**
	 * Returns the package's version name prefixed with "APP_VERSION: ".
	 */
	private String getAppVersionName() {
		// 版本号
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "APP_VERSION: " + packInfo.versionName;
	}

	/**
	 * Posts the screen size, device model, Android release, SDK level and app version in one map,
	 * with a null model or release replaced by an empty string. The reply comes to a Handler
	 * created here on the UI thread.
	 */
	void upload() {
		String PhoneType = Build.MODEL;
		String SDK_VERSION_NAME = Build.VERSION.RELEASE;
		int SDK_VERSION = Build.VERSION.SDK_INT;
		String AppVersion = getAppVersionName();

		HashMap<String, Object> map = new HashMap<String, Object>();
		if (PhoneType == null)
			PhoneType = "";
		if (SDK_VERSION_NAME == null)
			SDK_VERSION_NAME = "";
		if (AppVersion == null)
			AppVersion = "";
		map.put("ScreenWidth", Static.screenWidth);
		map.put("ScreenHeight", Static.screenHeight);
		map.put("PhoneType", PhoneType);
		map.put("SDK_VERSION", SDK_VERSION);
		map.put("SDK_VERSION_NAME", SDK_VERSION_NAME);
		map.put("ERROR_INFO", "");
		map.put("APP_VERSION", AppVersion);
		map.put("Type", 0);
		HttpClients.PostData(
				"http://service.expo.example//Exhibition/Home/AppErrorLog",
				map, String.class, new Handler() {

					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							Config.sharedPreferences.edit()
									.putBoolean("InfoUploaded", true).commit();
						}
					}
				});

	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the activity only from tab 0; from any other tab it first returns to tab 0.
		if(tabHost.getCurrentTab()==0)
			super.onBackPressed();
		else
			tabHost.setCurrentTab(0);
	}

}
