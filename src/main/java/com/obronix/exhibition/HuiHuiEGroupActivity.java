/*
 * Builds a bottom-menu tab screen whose tabs depend on the exhibition's Type. With "0" it hosts an
 * intro page and ZhaDui; with "1" it hosts the info home, ZhaDui and navigation. onCreate adds the
 * tabs for the type, then selects the first entry through onMenuClick. onMenuClick repaints every
 * entry gray, highlights the chosen one and switches to its tab index. The home entry is handled
 * separately: a touch listener colours it while pressed and, on release, returns to
 * HuiHuiIndexGroupActivity.
 */
package com.obronix.exhibition;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obronix.common.Config;
import com.obronix.expositionapp.HuiHuiEintroActivity;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import ht.ZhaDui;

public class HuiHuiEGroupActivity extends TabActivity {

	private ImageView sms_img, map_img, code_img, together_img, intro_img;
	private TextView sms_text, map_text, code_text, together_text, intro_text;
	/**
	 * type stays null unless the exhibition's Type is non-null. With null, or any value other than
	 * "0" or "1", neither branch runs, so no tab is added and no entry is selected.
	 */
	private String type;
	private TabHost tabHost;
	final int defaultColor = Color.parseColor("#929292");
	final int selectedColor = Color.parseColor("#c00000");
	/**
	 * Id of the entry selected last. It starts at 0, which no generated resource id equals, so the
	 * first onMenuClick always repaints.
	 */
	int last_vId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_exhibition_group);
		sms_img = ((ImageView) findViewById(R.id.sms_img));
		sms_text = ((TextView) findViewById(R.id.sms_text));
		map_img = ((ImageView) findViewById(R.id.map_img));
		map_text = ((TextView) findViewById(R.id.map_text));
		code_img = ((ImageView) findViewById(R.id.code_img));
		code_text = ((TextView) findViewById(R.id.code_text));
		together_img = ((ImageView) findViewById(R.id.together_img));
		together_text = ((TextView) findViewById(R.id.together_text));

		intro_img = ((ImageView) findViewById(R.id.intro_img));
		intro_text = ((TextView) findViewById(R.id.intro_text));

		tabHost = getTabHost();
		if (MyApplication.getExhibition(this).Type != null) {
			type = MyApplication.getExhibition(this).Type;
		}
		// Type "0" gives two tabs: 0 is intro and 1 is ZhaDui. The sms and map entries are hidden
		// because they point at tabs 0 and 2 of the type "1" layout.
		if ("0".equals(type)) {
			findViewById(R.id.huihui_map).setVisibility(View.GONE);
			findViewById(R.id.huihui_sms).setVisibility(View.GONE);
			findViewById(R.id.huihui_intro).setVisibility(View.VISIBLE);
			tabHost.addTab(tabHost.newTabSpec("a")
					.setIndicator("1")
					.setContent(
							new Intent(HuiHuiEGroupActivity.this,
									HuiHuiEintroActivity.class)));
			// The ZhaDui tab is passed mode 1 and the exhibition's ZhaDuiID and Title.
			Intent i = new Intent(HuiHuiEGroupActivity.this, ZhaDui.class);
			i.putExtra("KEY_MODE", 1);
			i.putExtra("ZHADUI", MyApplication.getExhibition(this).ZhaDuiID);
			i.putExtra("KEY_TITLE", MyApplication.getExhibition(this).Title);
			tabHost.addTab(tabHost.newTabSpec("b")
					.setIndicator("2")
					.setContent(
							i));

			// Selection happens only after every tab is added, so setCurrentTab gets an index that
			// exists. The special action opens ZhaDui at tab 1; otherwise intro opens at tab 0.
			if (getIntent().getAction() != null
					&& getIntent().getAction().equals("跳到扎堆")) {
				onMenuClick(findViewById(R.id.huihui_together));

			} else {
				onMenuClick(findViewById(R.id.huihui_intro));
			}
		} else if ("1".equals(type)) {
			findViewById(R.id.huihui_map).setVisibility(View.VISIBLE);
			findViewById(R.id.huihui_sms).setVisibility(View.VISIBLE);
			findViewById(R.id.huihui_intro).setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("a")
					.setIndicator("1")
					.setContent(
							new Intent(HuiHuiEGroupActivity.this,
									HuiHuiEInfoHomeAcitivty.class)));
			Intent i = new Intent(HuiHuiEGroupActivity.this, ZhaDui.class);
			i.putExtra("KEY_MODE", 1);
			i.putExtra("ZHADUI", MyApplication.getExhibition(this).ZhaDuiID);
			i.putExtra("KEY_TITLE", MyApplication.getExhibition(this).Title);
			tabHost.addTab(tabHost.newTabSpec("b")
					.setIndicator("2")
					.setContent(
							i));
			tabHost.addTab(tabHost.newTabSpec("c")
					.setIndicator("3")
					.setContent(
							new Intent(HuiHuiEGroupActivity.this,
									HuiHuiENavigationActivity.class)));

			if (getIntent().getAction() != null
					&& getIntent().getAction().equals("跳到扎堆")) {
				onMenuClick(findViewById(R.id.huihui_together));

			} else {
				onMenuClick(findViewById(R.id.huihui_sms));
			}
		}
		// The home entry reacts to raw touches, not clicks. It turns red on press and gray on
		// release. Returning true consumes every event, so no click listener on it fires.
		findViewById(R.id.huihui_code).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							code_text.setTextColor(selectedColor);
							code_img.setImageResource(R.drawable.huihui_home_red);
							break;
						case MotionEvent.ACTION_UP:
							code_text.setTextColor(defaultColor);
							code_img.setImageResource(R.drawable.huihui_home_gray);
							// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
							// HuiHuiIndexGroupActivity in the task, this one included, instead of
							// stacking another copy.
							startActivity(new Intent(
									HuiHuiEGroupActivity.this,
									HuiHuiIndexGroupActivity.class).putExtra("0", 0).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							break;
						default:
							break;
						}
						return true;
					}
				});
	}

	public void onMenuClick(View v) {
		// A repeat click on the entry already selected does nothing, not even dismissing the
		// keyboard. For example, tapping intro twice repaints only once.
		if (last_vId != v.getId()) {
			last_vId = v.getId();
			sms_text.setTextColor(defaultColor);
			map_text.setTextColor(defaultColor);
			code_text.setTextColor(defaultColor);
			together_text.setTextColor(defaultColor);
			intro_text.setTextColor(defaultColor);
			sms_img.setImageResource(R.drawable.huihui_sms_gray);
			map_img.setImageResource(R.drawable.huihui_map_gray);
			code_img.setImageResource(R.drawable.huihui_home_gray);
			together_img.setImageResource(R.drawable.huihui_together_gray);
			intro_img.setImageResource(R.drawable.huihui_sms_gray);
			Config.KeyBoardCancle(this);

			// sms and intro share tab 0 because each type shows only one of them. An unmatched id,
			// such as the home entry's, leaves every entry gray and the tab unchanged, but still
			// updates last_vId.
			switch (v.getId()) {
			case R.id.huihui_sms:
				sms_text.setTextColor(selectedColor);
				sms_img.setImageResource(R.drawable.huihui_sms_red);
				tabHost.setCurrentTab(0);
				break;
			case R.id.huihui_map:
				map_text.setTextColor(selectedColor);
				map_img.setImageResource(R.drawable.huihui_map_red);
				tabHost.setCurrentTab(2);
				break;
			case R.id.huihui_intro:
				intro_text.setTextColor(selectedColor);
				intro_img.setImageResource(R.drawable.huihui_sms_red);
				tabHost.setCurrentTab(0);
				break;
			case R.id.huihui_together:
				together_text.setTextColor(selectedColor);
				together_img.setImageResource(R.drawable.huihui_together_red);
				tabHost.setCurrentTab(1);
				break;
			default:
				break;
			}
		}
	}

}
