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
	 * img1 to img4 are the indicators under textView1 to textView4. All four pairs follow the tab
	 * order news, company, product, models, at indices 0 to 3.
	 */
	ImageView img1, img2, img3, img4;
	private TextView textView1, textView2, textView3, textView4;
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
		textView1 = ((TextView) findViewById(R.id.infor_active));
		textView2 = ((TextView) findViewById(R.id.infor_company));
		textView3 = ((TextView) findViewById(R.id.infor_product));
		textView4 = ((TextView) findViewById(R.id.infor_model));
		img1 = ((ImageView) findViewById(R.id.img_active));
		img2 = ((ImageView) findViewById(R.id.img_company));
		img3 = ((ImageView) findViewById(R.id.img_product));
		img4 = ((ImageView) findViewById(R.id.img_model));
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
		// Type "2" hides the models label. Type "1" and any other value leave it visible.
		if ("1".equals(type)) {
		} else if ("2".equals(type)) {
			textView4.setVisibility(View.GONE);
		}
		// Selects the news tab. This must come after type is read, because onClick uses type to
		// reset the indicators.
		onClick(findViewById(R.id.infor_active));
	}

	@Override
	public void onClick(View v) {
		// Runs on every click, including a repeat of the highlighted item.
		Config.KeyBoardCancle(this);
		if (last_vId != v.getId()) {
			last_vId = v.getId();
			int defaultColor = Color.parseColor("#000000");
			int selectedColor = Color.parseColor("#c00000");
			textView1.setTextColor(defaultColor);
			textView2.setTextColor(defaultColor);
			textView3.setTextColor(defaultColor);
			textView4.setTextColor(defaultColor);
			// Type "2" keeps img4 GONE so the hidden models entry takes no space. Any other Type
			// shows the models entry, as Type "1" does.
			if (!"2".equals(type)) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);
				img4.setVisibility(View.INVISIBLE);
			} else if ("2".equals(type)) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.INVISIBLE);
				img3.setVisibility(View.INVISIBLE);
				img4.setVisibility(View.GONE);
			}
			((TextView) v).setTextColor(selectedColor);
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.infor_active:
				img1.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(0);
				break;
			case R.id.infor_company:
				img2.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(1);
				break;
			case R.id.infor_product:
				img3.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(2);
				break;
			case R.id.infor_model:
				img4.setVisibility(View.VISIBLE);
				tabHost.setCurrentTab(3);
				break;
			default:
				break;
			}
		}

	}

}
