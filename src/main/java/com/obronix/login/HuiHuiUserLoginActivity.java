/*
 * Logs a user in from the phone and password fields or through Auto_qq, or opens phone
 * registration. A phone login posts the fields and waits for a Handler message whose Bundle
 * carries Type and a QQInformation under Data; on success the user is saved through Config, the
 * icon download starts and the screen closes. The QQ path reports back through qqHandler and
 * shares the static qqDialog with Auto_qq, and onCreate sets activity_userlogin so another screen
 * can close this one.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;
import com.obronix.expositionapp.controls.Auto_qq;

import java.util.HashMap;

/**
 * 登录页：手机号加密码登录、QQ 登录，或进入手机注册。
 */
public class HuiHuiUserLoginActivity extends BaseActivity {
	/** 注册完成后由 HuiHuiPhoneNameActivity 关闭 */
	public static Activity activity_userlogin;
	/** QQ 登录时的加载框，由 Auto_qq 创建 */
	public static Dialog qqDialog;

	private EditText edit_phone;
	private EditText edit_password;

	/** Auto_qq 的结果：0 登录成功，1 取消了昵称修改 */
	private Handler qqHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is acted on: the loading dialog, if Auto_qq made one, is closed and the
			// screen finishes, while what 1 leaves the screen open.
			if (msg.what == 0) {
				if (qqDialog != null) {
					qqDialog.dismiss();
				}
				Toast.makeText(HuiHuiUserLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_user_login);
		activity_userlogin = this;
		edit_phone = (EditText) findViewById(R.id.phone_user_id);
		edit_password = (EditText) findViewById(R.id.phone_user_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.btn_qq:
			new Auto_qq(this, qqHandler);
			break;
		case R.id.btn_register:
			startActivity(new Intent(this, HuiHuiPhoneRegisterActivty.class));
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void login() {
		String phone = edit_phone.getText().toString().trim();
		String password = edit_password.getText().toString();
		// The phone is trimmed but the password is not, so a password of spaces passes this check.
		if (phone.equals("") || password.equals("")) {
			Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("serviceid", Config.getUniqueID());
		map.put("logintype", 2);
		map.put("username", phone);
		map.put("password", password);
		final Dialog dialog = Config.createLoadingDialog(this, "登录中..", true);
		dialog.show();
		HttpClients.PostData("https://api.example/Exhibition/User/UserLogin", map, QQInformation.class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Dismissed first so that every outcome below, a network failure included, takes
				// the loading dialog down.
				dialog.dismiss();
				Bundle b = msg.getData();
				// A Type other than 0 means the request itself failed, and the method returns
				// before Data is read.
				if (b.getInt("Type") != 0) {
					Toast.makeText(HuiHuiUserLoginActivity.this, "网络连接异常，请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				}
				QQInformation tel = (QQInformation) b.getSerializable("Data");
				// A Result other than 1 is a refused login; the server's Message is shown when it
				// sent one.
				if (tel.Result != 1) {
					Toast.makeText(HuiHuiUserLoginActivity.this, tel.Message != null ? tel.Message : "手机号或密码错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				Config.savePhoneInfo(tel.MobilePhone, tel.ID, tel.Name, tel.CheckKey, tel.Gender, tel.LoginName,
						HuiHuiUserLoginActivity.this);
				Config.downloadIcon(tel.ID);
				Toast.makeText(HuiHuiUserLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
