/*
 * Shows the about screen, setting the version label to a fixed prefix plus this package's
 * versionName; if the package lookup fails, the trace is printed and the label keeps its layout
 * text.
 */
package com.obronix.expositionapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutApp  extends BaseActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app);

		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView)findViewById(R.id.app_version_name)).setText("慧汇"+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
}
