/*
 * Looks up users by a typed key when the confirm button is tapped. The request posts the key with
 * page 1. The handler then opens HuiHuiSearchResultActivty with the key, or shows a message
 * matched to the returned Result code. An empty field is rejected before any request is made.
 */
package com.obronix.index;

import NvWa.Network.HttpClients;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.obronix.bean.UserResult;
import com.obronix.common.Config;
import com.obronix.expositionapp.BaseActivity;
import com.obronix.expositionapp.R;

import java.util.HashMap;

public class HuiHuiSearchCareActivity extends BaseActivity{
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huihui_search_friend);
		final EditText edit=(EditText) findViewById(R.id.search_edittext);
		findViewById(R.id.search_add_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks empty input, so no request and no loading dialog happen without a key.
				if (edit.getText()!=null&&!"".equals(edit.getText().toString())) {
					final Dialog dialog=Config.createLoadingDialog(HuiHuiSearchCareActivity.this, "正在查找联系人..", false);
					dialog.show();
					
					HashMap<String,Object> map=new HashMap<String,Object>();
					map.put("key", edit.getText().toString());
					map.put("page",1);
					HttpClients.PostData("http://api.expo.example/Exhibition/User/Search",map,UserResult.class, new Handler(){
						public void handleMessage(Message msg) {
							Bundle bundle=msg.getData();
							// Type 0 means a parsed UserResult arrived; any other Type gives the
							// server-busy message.
							int type=bundle.getInt("Type");
							if (type==0) {
								
								UserResult userresult=(UserResult) bundle.getSerializable("Data");
								// Result 1 with non-null Data means at least one match; Result 1
								// with null Data means the contact was not found.
								if (userresult.Result==1) {
									if (userresult.Data!=null) {
										// The result screen reads the key from this static field,
										// so it is set just before startActivity.
										HuiHuiSearchResultActivty.key=edit.getText().toString();
										startActivity(new Intent(HuiHuiSearchCareActivity.this,HuiHuiSearchResultActivty.class));
									}else {
										Toast.makeText(HuiHuiSearchCareActivity.this, "您所查找的联系人不存在", Toast.LENGTH_SHORT).show();
									}
									dialog.dismiss();
									
								}else if (userresult.Result==0) {
									dialog.dismiss();
									Toast.makeText(HuiHuiSearchCareActivity.this, "请到登陆界面重新登陆..", Toast.LENGTH_SHORT).show();
								}else if (userresult.Result==101) {						
									dialog.dismiss();
									Toast.makeText(HuiHuiSearchCareActivity.this, "登录状态异常", Toast.LENGTH_SHORT).show();
									Config.PhoneOrQQCancel(HuiHuiSearchCareActivity.this);
								}
								
								
							}else {
								dialog.dismiss();
								Toast.makeText(HuiHuiSearchCareActivity.this, "服务器繁忙，请稍后再试..", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}else {
					Toast.makeText(HuiHuiSearchCareActivity.this, "搜索不能为空.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
