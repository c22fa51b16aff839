/*
 * Asks for a password for the phone number passed in by the previous screen. It then forwards the
 * number and the password to HuiHuiPhoneInformationActivity, and publishes itself statically so a
 * later screen can close it.
 */
package com.obronix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

public class HuiHuiPhonePasswordActivity extends BaseActivity {
	private EditText phone_password;
	
	String phone;
	/**
	 * Set in onCreate so the final name screen can finish this screen once registration and login
	 * succeed.
	 */
	public static Activity activity_password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_phone_password);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			phone = bun.getString("phone");
		}
		
		activity_password=this;
		phone_password = (EditText) findViewById(R.id.phone_password);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Length must be 6 to 16 inclusive: "12345" is rejected and "123456" accepted. The
				// characters themselves are not checked.
				if (phone_password.getText()==null||phone_password.getText().toString().length() < 6 || phone_password.getText().toString().length() > 16) 
				{
					Toast.makeText(HuiHuiPhonePasswordActivity.this, "密码不符合规则，请重新填写.", Toast.LENGTH_SHORT).show();
					return;
				}		
		
				Intent password = new Intent(HuiHuiPhonePasswordActivity.this, HuiHuiPhoneInformationActivity.class);
				Bundle bun_phone = new Bundle();
				bun_phone.putString("phone", phone);
				bun_phone.putString("password", phone_password.getText().toString());
				password.putExtras(bun_phone);
				startActivity(password);
			}
		});
		
	}
}
