/*
 * Lets the user edit one profile field, chosen by the integer "type" extra, and saves it to the
 * server. onCreate labels the screen and prefills the editor from the "value" extra. The confirm
 * button then checks the new text with checkEmail or isName where the field needs it and posts it
 * through HttpClients.PostData with the stored user id and check key. Each request's Handler reads
 * the reply bundle. On success it copies the new text into a static field of
 * HuiHuiUserInformationActivity, where that screen can read it, and closes this one.
 */
package com.obronix.login;

import NvWa.Network.HttpClients;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuiHuiUserInfoUpdateActivity extends BaseActivity{
	
	/**
	 * Single editor shared by all field types; its text is the input that gets validated, sent,
	 * and stored on success.
	 */
	private EditText editText;
	/**
	 * Field value passed in by the launching intent; comparing the editor against it lets an
	 * unchanged edit close without a request.
	 */
	private String value = "";
	/**
	 * Selects the field: 1 account, 2 nickname, 5 email, 6 company, 7 position, 11 signature,
	 * matching the titles set in onCreate. Any other value leaves the labels untouched, and the
	 * confirm button does nothing beyond the unchanged and empty checks.
	 */
	private int type;
	
	//后台修改用户信息的id和校验量
	private String alter_key, alter_id;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.huihui_user_new);
		 
		 editText = (EditText) findViewById(R.id.set_editText);
		 
		 // Without extras, type stays 0 and value stays empty, so no branch below matches.
		 Bundle bun = this.getIntent().getExtras();
		 if (bun != null) {
			type = bun.getInt("type");
			value = bun.getString("value");
		 }
		 
		 TextView update_title = (TextView) findViewById(R.id.user_detail);
		 TextView content = (TextView) findViewById(R.id.set_style);
		 if (type == 1) {
			 update_title.setText("账号");
			 editText.setText(value);
			 content.setText(value);
		 }
		 else if (type == 2) {
			 update_title.setText("昵称");
			 editText.setText(value);
			 content.setText("好名字可以让你的朋友更容易记住你(请不要使用特殊符号(如空格,@..))");
		 }
		 else if (type == 5) {
			 update_title.setText("邮箱");
			 editText.setText(value);
			 content.setText("邮箱可以让你的朋友更好的联系你");
		 }
		 else if (type == 6) {
			 update_title.setText("公司");
			 editText.setText(value);
			 content.setText("请输入您所在公司的名称");
		 }
		 else if (type == 7) {
			 update_title.setText("职位");
			 editText.setText(value);
			 content.setText("请输入您所在公司的职务");
		 }
		 else if (type == 11) {
			 // The signature gets a taller multi-line box, 350 pixels high, with text anchored to
			 // the top and a hard 200-character cap that matches the hint shown below it.
			 editText.getLayoutParams().height = 350;
			 editText.setSingleLine(false);
			 editText.setGravity(Gravity.TOP);
			 editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
			 update_title.setText("个性签名");
			 editText.setText(value);
			 content.setText("个性签名可以更好的显示出你的性格和风格!请限制在200字以内.");
		 }
		 
		 // Puts the cursor after the prefilled text so that typing appends to it.
		 editText.setSelection(value.length());
		 
		 // The check key and user id are read once here and reused in every request the button
		 // sends.
		 alter_key = Config.getUserCheckKey();
		 alter_id = Config.getUserId();

		 
		 findViewById(R.id.login_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Unchanged text counts as success: the same success toast is shown and the
					// screen closes with no request.
					if (value.equals(editText.getText().toString())) {
						Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
						finish();
					}
					else if (editText.getText() == null || "".equals(editText.getText().toString())) {
						Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "不能为空，请重新填写!", Toast.LENGTH_SHORT).show();
					}
					else if (type == 1){
					}
					else if (type == 2){
						// The nickname must pass isName first; for example, "a b" fails because of
						// the space, and only a toast is shown.
						if (!isName(editText.getText().toString())) {
							Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "昵称为空或含有特殊字符，请重新填写.", Toast.LENGTH_LONG).show();
						}
						else {
							// Every request carries the device id, check key and user id, plus
							// "key", which names the server-side field that "value" replaces.
							HashMap<String, Object> map = new HashMap<String, Object>();
							 map.put("serviceid", Config.getUniqueID());
							 map.put("checkkey", alter_key);
							 map.put("userid", alter_id);
							 map.put("key", "name");
							 map.put("value", editText.getText().toString());
							 HttpClients.PostData("https://service.app.example/Exhibition/User/UpdateUserInfo", map,QQInformation.class, new Handler() {
								 
								 public void handleMessage(Message msg) {
									 
									 Bundle b = msg.getData();
									 // This local type shadows the field. It is the request status
									 // from the reply bundle, and only 0 leads to reading the
									 // parsed QQInformation stored under "Data".
									 int type = b.getInt("Type");
									 if (type == 0) {
										 QQInformation alter_info = (QQInformation) b.getSerializable("Data");
										 // Result 1 means saved. The new nickname goes to the
										 // profile screen's static field and to the preference
										 // that matches the current login kind, QQ or phone.
										 if (alter_info.Result == 1) {
											 HuiHuiUserInformationActivity._nickname = editText.getText().toString();
											 if (Config.isQQlogined()) {
												 Config.sharedPreferences.edit().putString("QQName", editText.getText().toString()).commit();
											 } else if (Config.isPhonelogined()) {
												 Config.sharedPreferences.edit().putString("PHONEName", editText.getText().toString()).commit();
											 }
											 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
											 finish();
										 }
										 else if (alter_info.Result == 101) {
											 // Result 101 hands off to Config.PhoneOrQQCancel with
											 // this activity and does not close the screen here.
											 Config.PhoneOrQQCancel(HuiHuiUserInfoUpdateActivity.this);
										 }else if (alter_info.Result == 102) {
											 // Result 102 is handled only for nicknames and
											 // reports that the name is already taken.
											 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "昵称已存在，请重新修改..", Toast.LENGTH_SHORT).show();
											 
										 }
										 else {
											 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
										 }
									 }
									 else {
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
									 }
								 }
								 
							 });
						}
						 
					}
					else if (type == 5){
						if (!checkEmail(editText.getText().toString())) {
							Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "邮箱不存在或格式有误...", Toast.LENGTH_SHORT).show();
						}
						else {
							HashMap<String, Object> map = new HashMap<String, Object>();
							 map.put("serviceid", Config.getUniqueID());
							 map.put("checkkey", alter_key);
							 map.put("userid", alter_id);
							 map.put("key", "email");
							 map.put("value", editText.getText().toString());
							 HttpClients.PostData("https://service.app.example/Exhibition/User/UpdateUserInfo", map,QQInformation.class, new Handler() {
								 
								 public void handleMessage(Message msg) {
									 
									 Bundle b = msg.getData();
									 int type = b.getInt("Type");
									 if (type == 0) {
										 QQInformation alter_info = (QQInformation) b.getSerializable("Data");
										 if (alter_info.Result == 1) {
											 // Only the static mail field is updated; unlike the
											 // nickname, no preference is written.
											 HuiHuiUserInformationActivity._mail = editText.getText().toString();
											 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
											 finish();
										 }
										 else if (alter_info.Result == 101) {
											 Config.PhoneOrQQCancel(HuiHuiUserInfoUpdateActivity.this);
										 }else {
											 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
										 }
									 }
									 else {
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
									 }
								 }
								 
							 });
						}
					}
					else if (type == 6){
						// The company has no local format check, so any non-empty, changed text is
						// sent.
						HashMap<String, Object> map = new HashMap<String, Object>();
						 map.put("serviceid", Config.getUniqueID());
						 map.put("checkkey", alter_key);
						 map.put("userid", alter_id);
						 map.put("key", "company");
						 map.put("value", editText.getText().toString());
						 HttpClients.PostData("https://service.app.example/Exhibition/User/UpdateUserInfo", map,QQInformation.class, new Handler() {
							 
							 public void handleMessage(Message msg) {
								 
								 Bundle b = msg.getData();
								 int type = b.getInt("Type");
								 if (type == 0) {
									 QQInformation alter_info = (QQInformation) b.getSerializable("Data");
									 if (alter_info.Result == 1) {
										 HuiHuiUserInformationActivity._company = editText.getText().toString();
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
										 finish();
									 }
									 else if (alter_info.Result == 101) {
										 Config.PhoneOrQQCancel(HuiHuiUserInfoUpdateActivity.this);
									 }else {
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
									 }
								 }
								 else {
									 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
								 }
							 }
							 
						 });
					}
					else if (type == 7){
						// The position likewise goes out unchecked, under the key "post".
						HashMap<String, Object> map = new HashMap<String, Object>();
						 map.put("serviceid", Config.getUniqueID());
						 map.put("checkkey", alter_key);
						 map.put("userid", alter_id);
						 map.put("key", "post");
						 map.put("value", editText.getText().toString());
						 HttpClients.PostData("https://service.app.example/Exhibition/User/UpdateUserInfo", map,QQInformation.class, new Handler() {
							 
							 public void handleMessage(Message msg) {
								 
								 Bundle b = msg.getData();
								 int type = b.getInt("Type");
								 if (type == 0) {
									 QQInformation alter_info = (QQInformation) b.getSerializable("Data");
									 if (alter_info.Result == 1) {
										 HuiHuiUserInformationActivity._post = editText.getText().toString();
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
										 finish();
									 }
									 else if (alter_info.Result == 101) {
										 Config.PhoneOrQQCancel(HuiHuiUserInfoUpdateActivity.this);
									 }else {
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
									 }
								 }
								 else {
									 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
								 }
							 }
							 
						 });
					}
					else if (type == 11){
						// The signature is sent unchecked here; the 200-character filter set in
						// onCreate is its only limit.
						HashMap<String, Object> map = new HashMap<String, Object>();
						 map.put("serviceid", Config.getUniqueID());
						 map.put("checkkey", alter_key);
						 map.put("userid", alter_id);
						 map.put("key", "signature");
						 map.put("value", editText.getText().toString());
						 HttpClients.PostData("https://service.app.example/Exhibition/User/UpdateUserInfo", map,QQInformation.class, new Handler() {
							 
							 public void handleMessage(Message msg) {
								 
								 Bundle b = msg.getData();
								 int type = b.getInt("Type");
								 if (type == 0) {
									 QQInformation alter_info = (QQInformation) b.getSerializable("Data");
									 if (alter_info.Result == 1) {
										 HuiHuiUserInformationActivity._signature = editText.getText().toString();
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "修改成功..", Toast.LENGTH_SHORT).show();
										 finish();
									 }
									 else if (alter_info.Result == 101) {
										 Config.PhoneOrQQCancel(HuiHuiUserInfoUpdateActivity.this);
									 }else {
										 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
									 }
								 }
								 else {
									 Toast.makeText(HuiHuiUserInfoUpdateActivity.this, "服务器忙，请稍后再试...", Toast.LENGTH_SHORT).show();
								 }
							 }
							 
						 });
					}
			}
						
		});

	}
	
	public static boolean checkEmail(String email){
		boolean flag = false;
		 try{
			   String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			   Pattern regex = Pattern.compile(check);
			   Matcher matcher = regex.matcher(email);
			   flag = matcher.matches();
		   }catch(Exception e){
			   flag = false;
		   }
		 return flag;
	}
	
	
	 /**
	  * Accepts 2 to 20 characters, each an ASCII letter, digit, underscore or a CJK ideograph in
	  * U+4E00 to U+9FA5. For example, "张三" and "abc_1" pass, while "a" is too short and "a@b"
	  * contains a symbol outside the class.
	  */
	 public static boolean isName(String names){
	        boolean flag = false;
	        try{
	                Pattern p = Pattern.compile("^[a-zA-Z0-9_\u4e00-\u9fa5]{2,20}$");
	                Matcher m = p.matcher(names);
	                flag = m.matches();
	        }catch(Exception e){
	                flag = false;
	        }
	        return flag;
	 }
	
	
}
