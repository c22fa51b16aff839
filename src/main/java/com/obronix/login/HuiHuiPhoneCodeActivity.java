/*
 * Runs the second step of phone verification. It takes the phone number from the extras under
 * "phone", shows that a code was sent, and starts a 60-second countdown that hides the resend
 * button until it ends. Next posts the device ID, the number and the typed code to the check
 * service, and a Result of 1 passes the number on to HuiHuiPhonePasswordActivity and closes this
 * screen. Resend posts a bind request and, on success, starts the countdown again. Both requests
 * answer through a Handler whose message data holds Type and Data.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;

public class HuiHuiPhoneCodeActivity extends BaseActivity {

	private EditText phone_code;
	private Button btn_resend, btn_ok;
	/**
	 * Stays empty when the screen starts without extras, and that empty value is then sent to both
	 * services.
	 */
	private String phone = "";
	/**
	 * One timer serves the whole screen: onCreate and a successful resend call start(), and
	 * onDestroy calls cancel().
	 */
	private TimeCount time;
	private TextView time_change;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_qq_code);
		Bundle bun = this.getIntent().getExtras();
		time_change = (TextView) this.findViewById(R.id.code_time);
		btn_resend = (Button) this.findViewById(R.id.btn_code_resend);
		btn_ok = (Button) this.findViewById(R.id.btn_code_ok);
		btn_ok.setText("下一步");
		phone_code = (EditText) this.findViewById(R.id.phone_code);
		// Counts down from 60,000 ms and calls onTick about once every 1,000 ms; onFinish then
		// swaps the countdown label for the resend button.
		time = new TimeCount(60000, 1000);
		if (bun != null) {
			phone = bun.getString("phone");
		}
		((TextView) this.findViewById(R.id.code_text)).setText("已经向手机号"
				+ phone + "发送了验证短信");
		time.start();
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only a non-empty code is sent; an empty field shows a toast and makes no
				// request.
				if (phone_code.getText().toString() != null
						&& !phone_code.getText().toString().equals("")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("serviceid", Config.getUniqueID());
					map.put("telphone", phone);
					map.put("code", phone_code.getText().toString());
					HttpClients.PostData("https://service.exhibition.example/Exhibition/User/TelphoneCodeCheck", map,
							QQInformation.class, new Handler() {

								@Override
								public void handleMessage(Message msg) {

									Bundle b = msg.getData();
									int type = b.getInt("Type");
									// Type 0 is the only value read as a reply, and any other Type
									// is shown as a busy server. Within a reply, a Result of 1
									// means the code was accepted.
									if (type == 0) {
										QQInformation tel = (QQInformation) b
												.getSerializable("Data");
										if (tel.Result == 1) {
											Intent code = new Intent(
													HuiHuiPhoneCodeActivity.this,
													HuiHuiPhonePasswordActivity.class);
											Bundle bun_phone = new Bundle();
											bun_phone.putString("phone", phone);
											code.putExtras(bun_phone);
											startActivity(code);
											// finish() removes this screen, so pressing Back on
											// the password step does not return to code entry.
											finish();
										} else {
											Toast.makeText(
													HuiHuiPhoneCodeActivity.this,
													"验证码错误或服务器繁忙，请稍后再试", Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										Toast.makeText(
												HuiHuiPhoneCodeActivity.this,
												"服务器繁忙，请稍后再试",
												Toast.LENGTH_SHORT).show();
									}

								}

							});

				} else {
					Toast.makeText(HuiHuiPhoneCodeActivity.this, "验证码不能为空，请输入验证码...",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		btn_resend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serviceid", Config.getUniqueID());
				// The bind request takes its check key and user ID from the QQ login info held by
				// Config.
				map.put("checkkey", Config.getQQInfo().CheckKey);
				map.put("userid", Config.getQQInfo().ID);
				map.put("telphone", phone);
				HttpClients.PostData("https://service.exhibition.example/Exhibition/User/BindTelphone", map,
						QQInformation.class,
						new Handler() {

							@Override
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								int type = b.getInt("Type");
								if (type == 0) {
									QQInformation qq_info = (QQInformation) b
											.getSerializable("Data");
									if (qq_info.Result == 1) {
										Toast.makeText(
												HuiHuiPhoneCodeActivity.this,
												"验证码已发送.", Toast.LENGTH_SHORT)
												.show();
										// Restarting the timer hides the resend button again
										// through onTick.
										time.start();
									} else {
										Toast.makeText(
												HuiHuiPhoneCodeActivity.this,
												"服务器繁忙，请稍后再试",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											HuiHuiPhoneCodeActivity.this,
											"服务器繁忙，请稍后再试", Toast.LENGTH_SHORT)
											.show();
								}
							}

						});

			}
		});
	}

	@Override
	protected void onDestroy() {
		// The countdown would go on updating this screen after it is gone.
		time.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When time runs out, only the resend button is visible; while counting, onTick
			// reverses this on every tick.
			time_change.setVisibility(View.GONE);
			btn_resend.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			time_change.setVisibility(View.VISIBLE);
			btn_resend.setVisibility(View.GONE);
			// Example: 42,300 ms left gives 42 by integer division.
			time_change.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}
}
