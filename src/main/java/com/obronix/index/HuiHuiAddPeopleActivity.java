/*
 * Shows a screen with two ways to add people to follow: one opens HuiHuiSearchCareActivity, the
 * other opens CaptureActivity with the action get_my_position.
 */
package com.obronix.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.R;

public class HuiHuiAddPeopleActivity extends BaseActivity implements View.OnClickListener {

	public static final String ADD_CARE = "KEY_CARE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_addcare);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; only the two concern ids start an activity here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.concern_search:
			startActivity(new Intent(this, HuiHuiSearchCareActivity.class));
			break;
		case R.id.concern_sweep:
			startActivity(new Intent(this, CaptureActivity.class).setAction("get_my_position"));
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
