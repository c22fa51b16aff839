/*
 * Shows the personal page. On each resume it measures the cache folder, which is the parent of
 * Static.ROOTPATH, and refills the profile row from whichever login Config reports, checking QQ
 * before phone. Clicks open login or profile screens depending on login state, open the home page,
 * card, about screen or an outside page, start a version check, or delete the cache folder. Views
 * are looked up again on every resume rather than kept in fields, so the screen matches Config
 * each time it comes back.
 */
package com.obronix.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.common.Cleaner;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.AboutApp;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import ht.BarcodeCard;
import ht.IndividualPage;

import java.io.File;

public class HuiHuiPersonalActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_personal);

	}

	@Override
	protected void onResume() {

		super.onResume();
		// cache size in MB, rounded to two decimals
		String count = Math.round(Cleaner.getFileSize(
				new java.io.File(Static.ROOTPATH).getParentFile()) / (1024.0f * 1024.0f) * 100)
				/ 100.0f
				+ "M";
		// Example: 1,572,864 bytes is 1.5 MB; times 100 gives 150, rounded is 150, divided by 100
		// gives 1.5, shown as "1.5M". An empty folder gives "0.0M", which is shown as 0M instead.
		if ("0.0M".equals(count)) {

			((TextView) findViewById(R.id.byte_size)).setText("清除缓存 (0M)");
		} else {
			((TextView) findViewById(R.id.byte_size)).setText("清除缓存 (" + count
					+ ")");
		}
		ImageView me_img = (ImageView) findViewById(R.id.personal_img);
		ImageView sex_img = (ImageView) findViewById(R.id.me_id);
		TextView me_name = (TextView) findViewById(R.id.me_name);
		// QQ login wins when both flags are set. The avatar is a local file named after the
		// account ID under Static.ROOTPATH, and default_head is used when that file is missing or
		// cannot be decoded.
		if (Config.isQQlogined()) {
			findViewById(R.id.personal_lin).setVisibility(View.VISIBLE);
			Bitmap myImg = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ Config.getQQInfo().ID + ".jpg");
			if (myImg != null) {
				me_img.setImageBitmap(BitmapFactory.decodeFile(Static.ROOTPATH
						+ "/" + Config.getQQInfo().ID + ".jpg"));
			} else {
				me_img.setImageResource(R.drawable.default_head);
			}
			me_name.setText(Config.getQQInfo().Name);
			// Any gender value other than the male one shows the woman icon, including an empty
			// value.
			if (Config.getUserGender().equals("男")) {
				sex_img.setVisibility(View.VISIBLE);
				sex_img.setImageResource(R.drawable.man);
			} else {
				sex_img.setVisibility(View.VISIBLE);
				sex_img.setImageResource(R.drawable.woman);
			}

		} else if (Config.isPhonelogined()) {
			findViewById(R.id.personal_lin).setVisibility(View.VISIBLE);
			Bitmap myImg = BitmapFactory.decodeFile(Static.ROOTPATH + "/"
					+ Config.getPhoneInfo().ID + ".jpg");
			if (myImg != null) {
				me_img.setImageBitmap(BitmapFactory.decodeFile(Static.ROOTPATH
						+ "/" + Config.getPhoneInfo().ID + ".jpg"));
			} else {
				me_img.setImageResource(R.drawable.default_head);
			}
			me_name.setText(Config.getPhoneInfo().Name);
			if (Config.getUserGender().equals("男")) {
				sex_img.setVisibility(View.VISIBLE);
				sex_img.setImageResource(R.drawable.man);
			} else {
				sex_img.setVisibility(View.VISIBLE);
				sex_img.setImageResource(R.drawable.woman);
			}

		} else {

			// When logged out, the profile block is hidden and the row falls back to the default
			// avatar, the not-logged-in label and no gender icon.
			findViewById(R.id.personal_lin).setVisibility(View.GONE);
			me_img.setImageResource(R.drawable.default_head);
			me_name.setText("未登录");
			sex_img.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_personal:

			// The same button leads to login when neither login is active, and to the information
			// screen otherwise.
			if (!Config.isQQlogined() && !Config.isPhonelogined()) {
				Intent login = new Intent(HuiHuiPersonalActivity.this,
						HuiHuiUserLoginActivity.class);
				startActivity(login);
			} else {
				Intent information = new Intent(HuiHuiPersonalActivity.this,
						HuiHuiUserInformationActivity.class);
				startActivity(information);
			}
			break;

		case R.id.btn_homepage:
			// The home page gets the current user ID from Config under the key KEY_USER_ID.
			Intent home_page = new Intent(
					HuiHuiPersonalActivity.this,
					IndividualPage.class)
					.putExtra("KEY_USER_ID", Config.getUserId());
			startActivity(home_page);
			break;

		case R.id.btn_maxcard:
			Intent card = new Intent(HuiHuiPersonalActivity.this,
					BarcodeCard.class);
			startActivity(card);
			break;
		case R.id.btn_update:
			Config.checkForNewVersion(this,true);
			break;
		case R.id.btn_clear:
			// Deletes the same parent folder that onResume measures, then sets the label to zero
			// without measuring again.
			Cleaner.deleteFile(new File(Static.ROOTPATH).getParentFile());
			((TextView) findViewById(R.id.byte_size)).setText("清除缓存 (0M)");
			break;
		case R.id.btn_evaluate:
			// Opens the review page in whatever app handles a VIEW of that web address.
			Intent evaluate = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("http://apk.hiapk.com/html/2013/10/1921723.html?module=256&info=Z2FHbA%3D%3D"));
			startActivity(evaluate);
			break;
		case R.id.btn_about:
			Intent about = new Intent(HuiHuiPersonalActivity.this,
					AboutApp.class);
			startActivity(about);
		default:
			break;
		}
	}

}
