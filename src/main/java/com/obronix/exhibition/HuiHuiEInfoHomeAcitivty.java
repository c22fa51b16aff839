/*
 * Shows an info screen with four tabs (news, company, product, car models) chosen through a row of
 * text labels with indicator images. onCreate adds the four tabs in a fixed order, hides the
 * models label when Type is "2" and then selects news by calling onClick directly. onClick serves
 * both as the click listener and as the initial selection. It resets every label and indicator,
 * highlights the tapped label, shows that label's indicator and switches to the matching tab
 * index. last_vId keeps a repeat tap on the current label from doing anything.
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

import com.obronix.common.Config;
import com.obronix.common.CrashHandler;
import com.obronix.expositionapp.CarModels;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

/**
 * @ClassName: HuiHuiEInfoHomeAcitivty
 * @Description: 信息资讯界面
 */
public class HuiHuiEInfoHomeAcitivty extends TabActivity implements
		View.OnClickListener {

	/**
	 * Each *_img is the indicator under its *_text label. All four pairs follow the tab order news,
	 * company, product, models, at indices 0 to 3.
	 */
	ImageView news_img, company_img, product_img, model_img;
	private TextView news_text, company_text, product_text, model_text;
	/**
	 * Id of the label selected last. It starts at 0, which no resource id equals, so the first
	 * onClick always proceeds.
	 */
	int last_vId = 0;
	private String type;
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler 处理未捕捉的异常
		crashHandler.init(this);
		setContentView(R.layout.huihui_infor_home);
		news_text = ((TextView) findViewById(R.id.infor_active));
		company_text = ((TextView) findViewById(R.id.infor_company));
		product_text = ((TextView) findViewById(R.id.infor_product));
		model_text = ((TextView) findViewById(R.id.infor_model));
		news_img = ((ImageView) findViewById(R.id.img_active));
		company_img = ((ImageView) findViewById(R.id.img_company));
		product_img = ((ImageView) findViewById(R.id.img_product));
		model_img = ((ImageView) findViewById(R.id.img_model));
		// The tabs are added at indices 0 to 3, and onClick's setCurrentTab calls rely on this
		// order.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("a")
				.setIndicator("1")
				.setContent(
						new Intent(HuiHuiEInfoHomeAcitivty.this,
								HuiHuiEInfoNewsAcitivty.class)));
		tabHost.addTab(tabHost.newTabSpec("b")
				.setIndicator("2")
				.setContent(
						new Intent(HuiHuiEInfoHomeAcitivty.this,
								HuiHuiECompanyAcitivty.class)));
		tabHost.addTab(tabHost.newTabSpec("c")
				.setIndicator("3")
				.setContent(
						new Intent(HuiHuiEInfoHomeAcitivty.this,
								HuiHuiEProductActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("d")
				.setIndicator("4")
				.setContent(
						new Intent(HuiHuiEInfoHomeAcitivty.this,
								CarModels.class)));
		if (MyApplication.getExhibition(this).Type != null) {
			type = MyApplication.getExhibition(this).Type;
		}
		// Type "1" keeps all four labels. Type "2" hides the models label so it cannot be tapped,
		// although tab 3 still exists. Null and other types keep all four labels, as "1" does.
		if ("1".equals(type)) {
		} else if ("2".equals(type)) {
			model_text.setVisibility(View.GONE);
		}
		// This runs after the tabs exist, highlights news and shows tab 0.
		onClick(findViewById(R.id.infor_active));
	}

	@Override
	public void onClick(View v) {
		// The keyboard is dismissed before the repeat check, so this happens even when the same
		// label is tapped again.
		Config.KeyBoardCancle(this);
		if (last_vId != v.getId()) {
			last_vId = v.getId();
			int defaultColor = Color.parseColor("#000000");
			int selectedColor = Color.parseColor("#c00000");
			news_text.setTextColor(defaultColor);
			company_text.setTextColor(defaultColor);
			product_text.setTextColor(defaultColor);
			model_text.setTextColor(defaultColor);
			// Type "2" keeps model_img GONE so the hidden models entry takes no space. Any other Type
			// shows the models entry, as Type "1" does.
			if (!"2".equals(type)) {
				news_img.setVisibility(View.INVISIBLE);
				company_img.setVisibility(View.INVISIBLE);
				product_img.setVisibility(View.INVISIBLE);
				model_img.setVisibility(View.INVISIBLE);
			} else if ("2".equals(type)) {
				news_img.setVisibility(View.INVISIBLE);
				company_img.setVisibility(View.INVISIBLE);
				product_img.setVisibility(View.INVISIBLE);
				model_img.setVisibility(View.GONE);
			}
			((TextView) v).setTextColor(selectedColor);
			// Every indicator was just hidden, so each case makes exactly one visible. For
			// example, infor_product shows product_img and moves to tab 2.
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.infor_active:
				news_img.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(0);
				break;
			case R.id.infor_company:
				company_img.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(1);
				break;
			case R.id.infor_product:
				product_img.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(2);
				break;
			case R.id.infor_model:
				model_img.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(3);
				break;
			default:
				break;
			}
		}

	}

}
