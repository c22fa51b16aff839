/*
 * Starts phone registration. The user enters a mobile number and must tick the agreement box, and
 * two underlined texts open the service and privacy terms. A valid number is posted to the server
 * check. Only when the server answers Result 1 does the flow move to HuiHuiPhoneCodeActivity with
 * the number as an extra, and this screen closes so it is not returned to.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.HuiHuiLawActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuiHuiPhoneRegisterActivty extends BaseActivity {
	private EditText phone_num;
	private TextView serve, privacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_phone_register);
		serve = (TextView) findViewById(R.id.serve);
		privacy = (TextView) findViewById(R.id.privacy);
		final CheckBox agree = (CheckBox) findViewById(R.id.checkbox);
		// Both texts open the same law screen, told apart only by the intent action "1" or "2".
		serve.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		serve.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(HuiHuiPhoneRegisterActivty.this, HuiHuiLawActivity.class).setAction("1"));
			}
		});

		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(HuiHuiPhoneRegisterActivty.this, HuiHuiLawActivity.class).setAction("2"));
			}
		});

		phone_num = (EditText) findViewById(R.id.phone);
		findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number format is checked before the agreement box, so a bad number is
				// reported first even when the box is unchecked.
				if (!isMobileNumber(phone_num.getText().toString())) {
					Toast.makeText(HuiHuiPhoneRegisterActivty.this, "手机号不存在或格式有误...", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!agree.isChecked()) {
					Toast.makeText(HuiHuiPhoneRegisterActivty.this, "请同意服务协议及相关政策...", Toast.LENGTH_SHORT).show();
					return;
				}

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serviceid", Config.getUniqueID());
				map.put("telphone", phone_num.getText().toString());

				// Result 1 moves on, and 102 means the number is already registered. Any other
				// result, or a non-zero Type, shows the busy message.
				HttpClients.PostData("https://api.example/Exhibition/User/GetTelphoneCodeCheck", map, QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							QQInformation tel = (QQInformation) b.getSerializable("Data");
							if (tel.Result == 1) {
								Intent phone = new Intent(HuiHuiPhoneRegisterActivty.this, HuiHuiPhoneCodeActivity.class);
								Bundle bun_phone = new Bundle();
								// The number is read from the field again when the reply arrives
								// rather than captured at click time, so it is the field's text at
								// that moment.
								bun_phone.putString("phone", phone_num.getText().toString());
								phone.putExtras(bun_phone);
								startActivity(phone);
								// Finishing here means pressing back on the code screen skips this
								// screen.
								finish();
							}

							else if (tel.Result == 102) {
								Toast.makeText(HuiHuiPhoneRegisterActivty.this, "该手机号已被注册,请换个手机号试试。", Toast.LENGTH_SHORT).show();
							}

							else {
								Toast.makeText(HuiHuiPhoneRegisterActivty.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(HuiHuiPhoneRegisterActivty.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		});
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNumber(String mobiles) {
		// Requires exactly 11 digits: a leading 1, a second digit from 3, 4, 5, 7, 8 or 9, then
		// nine more. "13812345678" passes, "12812345678" fails on the second digit and
		// "1381234567" fails on length. Any exception, such as one from a null argument, yields
		// false.
		boolean flag = false;
		try {
			Pattern p = Pattern.compile("^1[345789][0-9]\\d{8}$");
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

}
