/*
 * Shows one of two text pages, the service agreement or the privacy policy, chosen by the intent's
 * action.
 */
package com.obronix.expositionapp;

import android.os.Bundle;
import android.widget.TextView;

public class HuiHuiLawActivity extends BaseActivity {
	
	private TextView title;
	private TextView content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_law);
		
		title = (TextView) findViewById(R.id.law_title);
		content = (TextView) findViewById(R.id.law_content);
		
		String type = "";
		// A null action is treated as empty, so neither branch matches and the layout's own texts
		// stay.
		if(getIntent().getAction()!=null)
			type=getIntent().getAction();
		
		if("1".equals(type)){
			title.setText("服务协议");
			content.setText("服务协议");
		}
		else if("2".equals(type)){
			title.setText("隐私政策");
			content.setText("隐私政策");
		}
	}
	
	
}
