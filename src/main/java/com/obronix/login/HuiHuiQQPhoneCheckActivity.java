/*
 * Binds a mobile number to the account that is already logged in. The number is validated locally,
 * then posted with the session's checkkey and userid, taken from the QQ login if there is one and
 * otherwise from the phone login. On Result 1 the screen closes and HuiHuiQQPhoneCodeActivity
 * opens with the number, and the other results map to a Config call or to toasts.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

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

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuiHuiQQPhoneCheckActivity extends BaseActivity {
	private EditText phone_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_qq_check);

		phone_num = (EditText) findViewById(R.id.phone);
		findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isMobileNumber(phone_num.getText().toString()))
				{
					Toast.makeText(HuiHuiQQPhoneCheckActivity.this, "手机号不存在或格式有误...", Toast.LENGTH_SHORT).show();
					return;
				}
				
		
				HashMap<String, Object> map = new HashMap<String, Object>();		
				map.put("serviceid", Config.getUniqueID());
				// QQ login takes precedence over phone login. When neither is active, checkkey and
				// userid are left out and only serviceid and telphone are sent.
				if (Config.isQQlogined()) 
				{
					map.put("checkkey", Config.getQQInfo().CheckKey);
					map.put("userid", Config.getQQInfo().ID);
				}
				else if(Config.isPhonelogined())
				{
					map.put("checkkey", Config.getPhoneInfo().CheckKey);
					map.put("userid", Config.getPhoneInfo().ID);
				}
				map.put("telphone", phone_num.getText().toString());			

				HttpClients.PostData("https://api.example/Exhibition/User/BindTelphone", map, QQInformation.class, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						int type = b.getInt("Type");
						if (type == 0) {
							QQInformation phone_info = (QQInformation) b.getSerializable("Data");
							// Result 1 means a code was sent. 101 is handed to
							// Config.PhoneOrQQCancel, and 103 means the number already belongs to
							// another account.
							if (phone_info.Result == 1) {	
								Toast.makeText(HuiHuiQQPhoneCheckActivity.this, "验证码已发送.", Toast.LENGTH_SHORT).show();
								
								// finish() only schedules closing, so the intent below is still
								// built and started from this instance.
								finish();
						
								Intent phone = new Intent(HuiHuiQQPhoneCheckActivity.this, HuiHuiQQPhoneCodeActivity.class);
								Bundle bun_phone = new Bundle();
								bun_phone.putString("phone", phone_num.getText().toString());
								phone.putExtras(bun_phone);
								startActivity(phone);
								
							} 
							else if (phone_info.Result==101)
							{
								Config.PhoneOrQQCancel(HuiHuiQQPhoneCheckActivity.this);
							}
							else if(phone_info.Result==103)
							{
								Toast.makeText(HuiHuiQQPhoneCheckActivity.this, "对不起,您的手机号码已被注册,请换个手机号绑定!", Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(HuiHuiQQPhoneCheckActivity.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}
						else{
							Toast.makeText(HuiHuiQQPhoneCheckActivity.this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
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
		// Uses the same 11-digit rule as HuiHuiPhoneRegisterActivty.isMobileNumber: a leading 1,
		// then 3, 4, 5, 7, 8 or 9, then nine digits. Any exception gives false.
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
