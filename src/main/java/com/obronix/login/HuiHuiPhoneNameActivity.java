/*
 * Finishes phone registration by collecting a nickname, registering the account, and then logging
 * straight in with the same phone number and password. Phone, password and gender arrive as intent
 * extras from the earlier screens. The picture bytes come from the static
 * HuiHuiPhoneInformationActivity.data. The login request is sent only from inside the registration
 * reply handler, so the two calls always run in that order. After a successful login the account
 * is saved, the picture is written to a file, the shared picture is cleared and every earlier
 * screen of the flow is closed along with this one.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Storage;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuiHuiPhoneNameActivity extends BaseActivity {
	private EditText edit_name;
	/**
	 * Filled from the launching intent's extras in onCreate and stay null when there are none.
	 * They are sent unchanged in both the registration and the login request.
	 */
	String phone, password;
	String sex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_phone_name);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			phone = bun.getString("phone");
			password = bun.getString("password");
			sex = bun.getString("sex");
		}
		edit_name = (EditText) findViewById(R.id.phone_name);
		findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rejects empty text and anything isName refuses, so no request is made. For
				// example "ab" passes, while "a" or "a b" fails.
				if (edit_name.getText() == null || edit_name.getText().toString().equals("") || !isName(edit_name.getText().toString())) 
				{
					Toast.makeText(HuiHuiPhoneNameActivity.this, "昵称为空或含有特殊字符，请重新填写.", Toast.LENGTH_LONG).show();
					return;
				}
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("serviceid", Config.getUniqueID());
				// The same logintype value 2 is sent again in the login request below.
				map.put("logintype", 2);
				map.put("nickname", edit_name.getText().toString());
				map.put("password", password);
				map.put("telphone", phone);

				// Replaces a missing picture with an empty array so the figure field always holds
				// a byte array. The same array is later written out as the avatar file.
				if (HuiHuiPhoneInformationActivity.data == null) {
					HuiHuiPhoneInformationActivity.data = new byte[0];
				}
				map.put("figure", HuiHuiPhoneInformationActivity.data);
				map.put("gender", sex);
				// Data is read only when Type is 0. Result 1 starts the login, 102 reports a
				// nickname that is already taken, and anything else shows a busy message.
				HttpClients.UploadData("https://api.example/Exhibition/User/UserRegisterByTelphone", map, QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							QQInformation tel = (QQInformation) b.getSerializable("Data");
							if (tel.Result == 1) {

								// Registration succeeded, log in with the new account
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("serviceid", Config.getUniqueID());
								map.put("logintype", 2);
								// The phone number serves as the login username, paired with the
								// password chosen on the password screen.
								map.put("username", phone);
								map.put("password", password);
								HttpClients.PostData("https://api.example/Exhibition/User/UserLogin", map, QQInformation.class, new Handler() {
									@Override
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										int type = b.getInt("Type");
										if (type == 0) {
											QQInformation tel = (QQInformation) b.getSerializable("Data");
											if (tel.Result == 1) {
												// Saves the account from the login reply, not from
												// the registration reply. Its ID also names the
												// avatar file written next.
												Config.savePhoneInfo(tel.MobilePhone, tel.ID, tel.Name, tel.CheckKey, tel.Gender, tel.LoginName, HuiHuiPhoneNameActivity.this);

												Storage.saveFile(tel.ID + ".jpg", HuiHuiPhoneInformationActivity.data);
												
												Toast.makeText(HuiHuiPhoneNameActivity.this, "恭喜注册成功！", Toast.LENGTH_LONG).show();

												// Cleared only after the file is written, so a
												// failed registration or login keeps the picture for
												// another attempt.
												HuiHuiPhoneInformationActivity.data = null;
												
												// Each earlier screen stored itself in a static
												// field. Finishing them here together with this
												// screen closes the whole registration chain.
												if(!HuiHuiPhoneInformationActivity.activity_information.isFinishing())
												HuiHuiPhoneInformationActivity.activity_information.finish();
												if(!HuiHuiPhonePasswordActivity.activity_password.isFinishing())
													HuiHuiPhonePasswordActivity.activity_password.finish();
												if(!HuiHuiUserLoginActivity.activity_userlogin.isFinishing())
												HuiHuiUserLoginActivity.activity_userlogin.finish();
												
												finish();

											}
											else
											{
												Toast.makeText(HuiHuiPhoneNameActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
											}										 
										}
										else
										{
											Toast.makeText(HuiHuiPhoneNameActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
										}										 
									}
								});

							} else if (tel.Result == 102) {
								Toast.makeText(HuiHuiPhoneNameActivity.this, "该用户名已存在,请换个吧..", Toast.LENGTH_SHORT).show();
							} else {

								Toast.makeText(HuiHuiPhoneNameActivity.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();

							}
						} else {

							Toast.makeText(HuiHuiPhoneNameActivity.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();

						}

					}
				}, 0);
			}
		});

	}
	
	public static boolean isName(String names) {
		boolean flag = false;
		try {
			Pattern p = Pattern.compile("^[a-zA-Z0-9_\u4e00-\u9fa5]{2,20}$");
			Matcher m = p.matcher(names);
			flag = m.matches();
		} catch (Exception e) {
		}
		return flag;

	}
}
