/*
 * Drives the second step of binding a phone number. The number arrives in the launching Intent's
 * extras under "phone", and a 60-second TimeCount keeps the resend button hidden. The confirm
 * button posts the typed code, together with the current session's identity, to the bind-check
 * service. Both click handlers build the same identity map from Config, preferring the QQ session
 * over the phone session. Each handler reacts through a Handler that reads "Type" and a
 * QQInformation under "Data". On success, a masked copy of the number is written into
 * HuiHuiUserInformationActivity._phone before the screen closes.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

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

/**
 * QQ手机登录方式，验证码填写界面.
 */
public class HuiHuiQQPhoneCodeActivity extends BaseActivity {
	private TextView time_change;		//倒计时控件
	private Button btn_resend;			//重发验证码按钮
	private Button btn_ok;				//立即验证按钮
	private EditText phone_code;		//输入验证码编辑框
	/**
	 * Starts empty so the prompt and the resend request still work when no extras are passed;
	 * Bundle.getString can still set it to null if the "phone" key is absent.
	 */
	private String phone = "";			//手机号码
	/**
	 * Shared by onCreate, the resend handler and onDestroy; the same instance is restarted rather
	 * than recreated.
	 */
	private TimeCount time;				//倒计时器对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_qq_code);
		
		//接收传过来的手机号
		Bundle bun = getIntent().getExtras();
		
		time_change = (TextView) this.findViewById(R.id.code_time);
		btn_resend = (Button) this.findViewById(R.id.btn_code_resend);
		btn_ok = (Button) this.findViewById(R.id.btn_code_ok);
		phone_code = (EditText) this.findViewById(R.id.phone_code);
		// 构造CountDownTimer对象
		time = new TimeCount(60000, 1000);

		// 读取传入的手机号并显示
		if (bun != null) {
			// Read before the prompt text is built and before time.start(), so the first countdown
			// tick and the prompt both refer to this number.
			phone = bun.getString("phone");
		}
		((TextView) this.findViewById(R.id.code_text)).setText("已经向手机号"
				+ phone + "发送了验证短信");
		
		//启动倒计时器
		time.start();

		//立即绑定点击事件
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty box shows a toast and sends nothing; any other text, including spaces,
				// is posted as typed.
				if (phone_code.getText().toString() != null
						&& !phone_code.getText().toString().equals("")) {
					// 封装上传参数
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("serviceid", Config.getUniqueID());
					// Only one identity is sent: the QQ session wins when both flags are set, and
					// when neither is set the request carries just serviceid and code.
					if (Config.isQQlogined()) {
						map.put("checkkey", Config.getQQInfo().CheckKey);
						map.put("userid", Config.getQQInfo().ID);
					} else if (Config.isPhonelogined()) {
						map.put("checkkey", Config.getPhoneInfo().CheckKey);
						map.put("userid", Config.getPhoneInfo().ID);
					}
					map.put("code", phone_code.getText().toString());
					HttpClients.PostData(
							"https://service.example/Exhibition/User/BindTelphoneCodeCheck",
							map, QQInformation.class, new Handler() {
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									// Type 0 is the only case in which the reply object under
									// "Data" is read; every other value takes the busy toast in
									// the outer else.
									int type = b.getInt("Type");
									if (type == 0) {
										QQInformation phone_info = (QQInformation) b
												.getSerializable("Data");
										// Result 1 means bound, 101 hands the activity to
										// Config.PhoneOrQQCancel, and any other value is reported
										// as a wrong code or busy server.
										if (phone_info.Result == 1) {
											// After this toast a masked copy of the number goes
											// into HuiHuiUserInformationActivity._phone, keeping
											// the first three and last three of eleven characters:
											// 13812345678 becomes 138*****678, so phone must hold
											// at least 11 characters.
											Toast.makeText(
													HuiHuiQQPhoneCodeActivity.this,
													"绑定成功", Toast.LENGTH_SHORT)
													.show();
											//更新个人信息中显示的手机号（中间打码）
											HuiHuiUserInformationActivity._phone = phone.substring(0, 3) + "*****" + phone.substring(8, 11);
											// Runs only after _phone is assigned, so the masked
											// value is already in place when this screen closes.
											finish();
										} else if(phone_info.Result == 101){
											Config.PhoneOrQQCancel(HuiHuiQQPhoneCodeActivity.this);
										} else {
											Toast.makeText(
													HuiHuiQQPhoneCodeActivity.this,
													"验证码错误或服务器繁忙，请稍后再试",
													Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(
												HuiHuiQQPhoneCodeActivity.this,
												"服务器繁忙，请稍后再试",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				} else {
					Toast.makeText(HuiHuiQQPhoneCodeActivity.this, "验证码不能为空，请输入验证码...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		//重新发送验证码点击事件
		btn_resend.setOnClickListener(new View.OnClickListener() {

			// Asks the bind service to send a fresh code to the same number; the button is only
			// shown after onFinish, and a Result of 1 restarts the countdown, whose first tick
			// hides it again.
			public void onClick(View v) {
				// 封装上传参数
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serviceid", Config.getUniqueID());
				if (Config.isQQlogined()) {
					map.put("checkkey", Config.getQQInfo().CheckKey);
					map.put("userid", Config.getQQInfo().ID);
				} else if (Config.isPhonelogined()) {
					map.put("checkkey", Config.getPhoneInfo().CheckKey);
					map.put("userid", Config.getPhoneInfo().ID);
				}
				map.put("telphone", phone);
				HttpClients.PostData(
						"https://service.example/Exhibition/User/BindTelphone",
						map, QQInformation.class, new Handler() {
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								int type = b.getInt("Type");
								if (type == 0) {
									QQInformation phone_info = (QQInformation) b
											.getSerializable("Data");
									if (phone_info.Result == 1) {
										Toast.makeText(
												HuiHuiQQPhoneCodeActivity.this,
												"验证码已发送.",
												Toast.LENGTH_SHORT).show();
										// 启动倒计时
										time.start();
									} else {
										Toast.makeText(
												HuiHuiQQPhoneCodeActivity.this,
												"服务器繁忙，请稍后再试",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(
											HuiHuiQQPhoneCodeActivity.this,
											"服务器繁忙，请稍后再试",
											Toast.LENGTH_SHORT).show();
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

	/**
	 * 定义一个倒计时的内部类
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * onCreate passes 60000 and 1000, giving roughly one tick per second for a minute.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			time_change.setVisibility(View.GONE);
			btn_resend.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Visibility is reapplied on every tick so that a restart after onFinish swaps the
			// resend button back out for the countdown text.
			time_change.setVisibility(View.VISIBLE);
			btn_resend.setVisibility(View.GONE);
			// Integer division drops the remainder, e.g. 45300 ms left shows as 45.
			time_change.setText((millisUntilFinished / 1000) + "秒后可重新发送");
		}
	}
}
