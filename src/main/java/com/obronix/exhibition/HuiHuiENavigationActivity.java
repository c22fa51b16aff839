/*
 * Hosts three embedded activities in a tab host and switches them from three custom labels rather
 * than from the tab indicators. onCreate adds tabs 0, 1 and 2 in that order and then calls onClick
 * with the first label, so the first tab starts highlighted. onClick keeps the id of the last view
 * it handled in last_vId and ignores a second click on that same view. Each accepted click resets
 * every label to black and hides every marker image before it lights up the chosen label and
 * marker.
 */
package com.obronix.exhibition;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obronix.expositionapp.HuiHuiBaiduActivity;
import com.obronix.expositionapp.R;

/**
 * 
 * 导航
 */
public class HuiHuiENavigationActivity extends TabActivity implements
		View.OnClickListener {
	TabHost tabHost;
	private TextView position_text, indoor_text, outdoor_text;
	ImageView position_img, indoor_img, outdoor_img;
	/**
	 * Id of the last view passed to onClick; starting at 0 lets the first call from onCreate
	 * through.
	 */
	int last_vId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_navigation);
		this.position_text = (TextView) findViewById(R.id.position_navigation);
		this.indoor_text = (TextView) (findViewById(R.id.indoor_navigation));
		this.outdoor_text = (TextView) findViewById(R.id.outdoor_navigation);
		this.position_img = (ImageView) findViewById(R.id.img_postion);
		this.indoor_img = (ImageView) findViewById(R.id.img_in);
		this.outdoor_img = (ImageView) findViewById(R.id.img_out);
		this.tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("a")
				.setIndicator("1")
				.setContent(
						new Intent(HuiHuiENavigationActivity.this,
								HuiHuiInsideMapActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("b")
				.setIndicator("2")
				.setContent(
						new Intent(HuiHuiENavigationActivity.this,
								HuiHuiIndoorPositionActiivty.class)));
		tabHost.addTab(tabHost
				.newTabSpec("c")
				.setIndicator("3")
				.setContent(
						new Intent(HuiHuiENavigationActivity.this,
								HuiHuiBaiduActivity.class)));
		// 初始化标签位置
		onClick(findViewById(R.id.position_navigation));
	}

	@Override
	public void onClick(View v) {
		// A repeat click on the same view returns before anything is reset, so the current tab is
		// not reselected.
		if (last_vId != v.getId()) {
			last_vId = v.getId();
		} else {
			return;
		}
		int defaultColor = Color.parseColor("#000000");// 没选中的颜色
		int selectedColor = Color.parseColor("#c00000");// 选中的颜色
		this.position_text.setTextColor(defaultColor);
		this.indoor_text.setTextColor(defaultColor);
		this.outdoor_text.setTextColor(defaultColor);
		position_img.setVisibility(ImageView.INVISIBLE);
		indoor_img.setVisibility(ImageView.INVISIBLE);
		outdoor_img.setVisibility(ImageView.INVISIBLE);
		// The indexes passed to setCurrentTab follow the order the tabs were added in onCreate: 0,
		// 1 and 2.
		switch (v.getId()) {
		// For the back button, all labels and markers have already been reset to unselected before
		// finish runs.
		case R.id.btn_back:
			finish();
			break;
		case R.id.position_navigation:
			position_img.setVisibility(ImageView.VISIBLE);
			this.position_text.setTextColor(selectedColor);
			tabHost.setCurrentTab(0);
			break;
		case R.id.indoor_navigation:
			indoor_img.setVisibility(ImageView.VISIBLE);
			this.indoor_text.setTextColor(selectedColor);
			tabHost.setCurrentTab(1);
			break;
		case R.id.outdoor_navigation:
			outdoor_img.setVisibility(ImageView.VISIBLE);
			this.outdoor_text.setTextColor(selectedColor);
			tabHost.setCurrentTab(2);
			break;
		}
	}
}
