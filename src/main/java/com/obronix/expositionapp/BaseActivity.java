/*
 * Gives activities a shared click handler that finishes the page when btn_back is clicked;
 * subclasses must register themselves as that view's listener.
 */
package com.obronix.expositionapp;

import android.app.Activity;
import android.view.View;

/**
 * 大部分页面的基类：布局里的返回按钮 btn_back 关闭页面。
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
