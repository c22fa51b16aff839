/*
 * Runs the first step of unbinding a phone number. It shows the number received under the "phone"
 * extra and, on a button press, posts only the session identity from Config to the unbind service.
 * When the reply's Result is 1, it opens HuiHuiQQPhoneUnbindCodeActivity, passing the number as
 * the Intent's action string rather than as an extra, and closes itself. Any other outcome leaves
 * the screen open with a busy toast.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;

/**
 * QQ手机登录方式，登录后解除绑定手机界面.
 */
public class HuiHuiQQPhoneUnbindActivity extends BaseActivity {
	/**
	 * Stays empty when no extras arrive, so the prompt then shows just the two string resources
	 * joined.
	 */
	private String phone = "";		//手机号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_qq_unbind);
		
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			phone = bun.getString("phone");
		}
		
		((TextView) this.findViewById(R.id.unbind_text)).setText(getString(R.string.unbind_first) + phone+ getString(R.string.unbind_last));
		(this.findViewById(R.id.btn_alter)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 封装上传参数
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serviceid", Config.getUniqueID());
				// The QQ session takes precedence; with neither login active, only serviceid is
				// posted.
				if (Config.isQQlogined()) {
					map.put("checkkey", Config.getQQInfo().CheckKey);
					map.put("userid", Config.getQQInfo().ID);
				} else if (Config.isPhonelogined()) {
					map.put("checkkey", Config.getPhoneInfo().CheckKey);
					map.put("userid", Config.getPhoneInfo().ID);
				}
				HttpClients.PostData(
						"https://service.example/Exhibition/User/UnBindTelphone",
						map, QQInformation.class, new Handler() {
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								int type = b.getInt("Type");
								if (type == 0) {
									QQInformation phone_info = (QQInformation) b
											.getSerializable("Data");
									// Type 0 with Result 1 is the only path that leaves this
									// screen.
									if (phone_info.Result == 1) {
										Toast.makeText(
												HuiHuiQQPhoneUnbindActivity.this,
												"验证码已发送.",
												Toast.LENGTH_SHORT).show();
										// 跳转到手机号解绑验证码输入界面
										startActivity(new Intent(
												HuiHuiQQPhoneUnbindActivity.this,
												HuiHuiQQPhoneUnbindCodeActivity.class)
												.setAction(phone));
										// The number travels in setAction because
										// HuiHuiQQPhoneUnbindCodeActivity reads getAction, not
										// extras; finishing here keeps this step out of the back
										// stack.
										finish();
									} else {
										Toast.makeText(
												HuiHuiQQPhoneUnbindActivity.this,
												"服务器繁忙，请稍后再试",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											HuiHuiQQPhoneUnbindActivity.this,
											"服务器繁忙，请稍后再试",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
	}

}
