/*
 * Runs a QQ sign-in for an activity and reports back through the caller's handler: message 0 once
 * a login succeeded and the avatar download was tried, message 1 when the user cancels the
 * nickname panel. The SDK login's token and open id are first posted to the service's login
 * endpoint. If that fails, the QQ profile is fetched and used to register, and a successful
 * registration is followed by a second login. An invalid or rejected nickname opens a panel where
 * the user enters a new one. The steps share state only through instance fields, so each must run
 * after the step that fills them.
 */
package com.obronix.expositionapp.controls;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.common.Storage;
import com.obronix.expositionapp.R;
import com.obronix.login.HuiHuiUserLoginActivity;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class Auto_qq {
	private Activity activity;
	/**
	 * Receives 0 when a login has finished and the avatar download was tried, and 1 when the
	 * nickname panel is cancelled.
	 */
	private Handler handler;

	/**
	 * Set by the SDK login callback and reused by every later register and login request, so they
	 * must be filled before getQQinfo or the nickname panel posts anything.
	 */
	private String access_token;
	private String open_id;
	 public  Tencent mTencent;
     private LinearLayout li;
     /**
      * Holds the QQ profile picture address before registration, but the account ID from the
      * service once a login succeeds.
      */
     private String photo_url = "";
     private String nickname;
     private String sex;
     private String checkey;
     private String loginname="";
     
	private IUiListener listener; 	
	
	//获得qq授权
	public Auto_qq(Activity ac,Handler h)
	{
		 
		this.activity = ac;
		this.handler = h;
		
		mTencent =  Tencent.createInstance("YOUR_QQ_APP_ID", ac.getApplicationContext());
        // A login starts only when there is no valid session; with one, the instance just logs out
        // and starts no flow.
        if(!mTencent.isSessionValid()){
			listener = new BaseUiListener();
			mTencent.login( ac, "all", listener);
        }else{
        	mTencent.logout(ac);
        }
        
	}
	 /**
	  * Receives the SDK login result; BaseApiListener also reuses it for re-authorisation.
	  */
	 private class BaseUiListener implements IUiListener {

			@Override
			public void onComplete(JSONObject response) {
				doComplete(response);
			}
			protected void doComplete(JSONObject values) {
				try {
					// If either key is missing, getString throws a JSONException that is only
					// printed, so no request is sent and handler gets no message.
					access_token = values.getString("access_token");
				   open_id = values.getString("openid");
				   HashMap<String, Object> map=new HashMap<String,Object>();
					map.put("accesstoken", access_token);
					map.put("openid", open_id);
					map.put("logintype",1);
					map.put("serviceid", Config.getUniqueID());
					// Tries the service login with the QQ credentials, logintype 1 and this
					// device's unique ID.
					HttpClients.<QQInformation>PostData("https://service.sample-host.example/Exhibition/User/UserLogin", map,QQInformation.class,
							new Handler() {
								@SuppressWarnings("unchecked")
								@Override
								public void handleMessage(android.os.Message msg) {
									Bundle b = msg.getData();
									int type = b.getInt("Type");
									// Only Type 0 is acted on; any other value ends the flow here
									// with no message to handler.
									if (type == 0) {
										QQInformation qq_login = (QQInformation) b.getSerializable("Data");
										// Result 1 means the account already exists, so the
										// profile comes from the reply and the flow goes straight
										// to getPicHandler.
										if(qq_login.Result == 1){
											HuiHuiUserLoginActivity.qqDialog = Config.createLoadingDialog(
													activity, "qq\u767b\u5f55\u4e2d..", true);
											HuiHuiUserLoginActivity.qqDialog.show();
											nickname = qq_login.Name;
											// From here on photo_url carries the service's account
											// ID, and that is what saveQQInfo stores.
											photo_url = qq_login.ID;
											checkey = qq_login.CheckKey;
											sex = qq_login.Gender;
											loginname = qq_login.LoginName;
											getPicHandler.sendEmptyMessage(0);
											
										}else{//登录未成功，先获取qq用户信息再注册
											// This dialog stays up through the profile fetch and
											// registration; nickNameRuleHandler dismisses it when
											// it shows the panel.
											HuiHuiUserLoginActivity.qqDialog = Config.createLoadingDialog(
													activity, "qq\u767b\u5f55\u4e2d..", true);
											HuiHuiUserLoginActivity.qqDialog.show();
											getQQinfo();
										}
									}
								}
				} );
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(UiError e) {
				String s = "onError:" + "code:" + e.errorCode + ", msg:"
		                + e.errorMessage + ", detail:" + e.errorDetail;
			}

			@Override
			public void onCancel() {
				Toast.makeText(
						activity.getApplicationContext(),
						"QQ\u6388\u6743\u53d6\u6d88",
						Toast.LENGTH_SHORT).show();
			}
		}
	 /**
	  * Final step shared by every successful login. It stores the account, hides the nickname
	  * panel and downloads the avatar, then tells handler the flow is done.
	  */
	 private Handler getPicHandler = new Handler() {
		    @Override
			public void handleMessage(android.os.Message msg) {
		    	Config.saveQQInfo(open_id, access_token, photo_url, nickname,checkey,sex,loginname, activity);
		    	// Committed synchronously, so a later read of UPDATE_COLLECTION_PAGE sees true
		    	// even if the image download fails.
		    	Config.sharedPreferences.edit().putBoolean("UPDATE_COLLECTION_PAGE",true).commit();
		    	// li is set only once the nickname panel has been shown, so it is still null when
		    	// the first login succeeded directly.
		    	if(li != null){
			    	li.setVisibility(View.GONE);
		    	}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("id", Config.getQQInfo().ID);
				params.put("width", Static.screenWidth);
				// The picture is requested by the ID just saved, at the current screen width.
				HttpClients.DownFile("http://service.sample-host.example/Exhibition/Home/Image", params,
						new Handler() {

							public void handleMessage(android.os.Message msg) {

								Bundle b = msg.getData();
								int type = b.getInt("Type");
								if (type == 0) {

									byte[] data = b.getByteArray("Data");
									// Saved under the account ID, for example an ID of 42 gives
									// "42.jpg".
									Storage.saveFile(Config
											.getQQInfo().ID + ".jpg", data);
								}
								// Sent whether or not the download returned Type 0, so the caller
								// always gets 0 after the attempt.
								handler.sendEmptyMessage(0);

							}

						});
		         }
		    
		    };
		 /**
		  * Passes needReAuth false, so the reAuth branch in BaseApiListener never runs for this
		  * request.
		  */
		 public void getQQinfo() {
			 IRequestListener requestListener = new BaseApiListener("get_simple_userinfo", false);
			 mTencent.requestAsync("user/get_simple_userinfo", null,
						"GET", requestListener, null);
	    }
		 private class BaseApiListener implements  IRequestListener{

			    /**
			     * Scope is used only when re-authorising; the constructor replaces both defaults.
			     */
			    private String mScope = "all";
			    private Boolean mNeedReAuth = false;

			    public BaseApiListener(String scope, boolean needReAuth) {
			        mScope = scope;
			        mNeedReAuth = needReAuth;
			    }

				@Override
				public void onComplete(JSONObject response, Object state) {
					String s = "IRequestListener.onComplete:" + response.toString();
		            doComplete(response, state);
				}

				/**
				 * All error callbacks are empty, so a failed profile request ends the flow with no
				 * message to handler.
				 */
				@Override
				public void onIOException(IOException e, Object state) {
				}

				@Override
				public void onMalformedURLException(
						MalformedURLException e, Object state) {
				}

				@Override
				public void onJSONException(JSONException e, Object state) {
				}

				@Override
				public void onConnectTimeoutException(
						ConnectTimeoutException e, Object state) {
				}

				@Override
				public void onSocketTimeoutException(SocketTimeoutException e,
						Object state) {
				}

				@Override
				public void onUnknowException(Exception e, Object state) {
				}

				@Override
				public void onHttpStatusException(HttpStatusException e,
						Object state) {
				}

				@Override
				public void onNetworkUnavailableException(
						NetworkUnavailableException e, Object state) {
				}
				 protected void doComplete(JSONObject response, Object state) {
					 
					 try {
						// Every key is read before anything is sent; a missing one jumps to the
						// catch, which logs the raw response and skips registration.
						int ret = response.getInt("ret");
						 sex = response.getString("gender");
						 photo_url = response.getString("figureurl_qq_1");
						 nickname = response.getString("nickname");
						// Only a listener built with needReAuth true takes this branch, and
						// getResHandler is still signalled afterwards.
						if (ret == 100030 && mNeedReAuth) {
						        Runnable r = new Runnable() {
						            public void run() {
						                mTencent.reAuth(activity, mScope, new BaseUiListener());
						            }
						        };
						        activity.runOnUiThread(r);
						}
						// Passes control to getResHandler, which belongs to the looper of the
						// thread that constructed this object, so registration starts there and
						// not in the SDK callback.
						getResHandler.sendEmptyMessage(0);
					} catch (JSONException e) {
					
						e.printStackTrace();
						Log.e("toddtest", response.toString());
					}

			        }
		}
	private Handler getResHandler = new Handler() {
	    @Override
		public void handleMessage(android.os.Message msg) {				  
		    // isName returns false for null too, because the pattern's matcher throws and the
		    // exception is caught. So a null nickname, or a one-letter name such as "A", opens the
		    // panel instead of registering.
		    if(!isName(nickname))
		    {
		    	nickNameRuleHandler.sendEmptyMessage(0); //显示修改昵称的界面
		    }else{
		    	
		    // Registration sends the QQ profile as fetched, with gender and picture address, plus
		    // this device's unique ID.
		    final HashMap<String,Object> map=new HashMap<String,Object>();
		    map.put("accesstoken", access_token);
			map.put("openid", open_id);
			map.put("logintype",1);
			map.put("nickname",nickname);
			map.put("figureurl_qq_1",photo_url);
			map.put("gender", sex);
			map.put("serviceid", Config.getUniqueID());
	    	HttpClients.<QQInformation>PostData("https://service.sample-host.example/Exhibition/User/UserRegister", map,QQInformation.class,
	    			new Handler(){
						@Override
						public void handleMessage(android.os.Message msg) {
							Bundle b=msg.getData();
								int t=b.getInt("Type");
								// Result codes other than 1 and 102 do nothing, and the loading
								// dialog stays up.
								if(t==0)
								{
								QQInformation qq_login=(QQInformation)b.getSerializable("Data");
									if(qq_login.Result == 1){ //注册成功后再登录
										
										HashMap<String,Object> loginParams = new HashMap<String,Object>();
										loginParams.put("accesstoken", access_token);
										loginParams.put("openid", open_id);
										loginParams.put("logintype",1);
										loginParams.put("serviceid", Config.getUniqueID());
										// Registering does not log in, so the same credentials go
										// to the login endpoint again, and only Result 1 moves on
										// to getPicHandler.
										HttpClients.<QQInformation>PostData("https://service.sample-host.example/Exhibition/User/UserLogin", loginParams,QQInformation.class,
												new Handler() {
													@SuppressWarnings("unchecked")
													@Override
													public void handleMessage(android.os.Message msg) {
														Bundle b = msg.getData();
														int type = b.getInt("Type");
														if (type == 0) {
															QQInformation qq_login = (QQInformation) b.getSerializable("Data");
															if(qq_login.Result == 1){
																nickname = qq_login.Name;
																photo_url = qq_login.ID;
																checkey = qq_login.CheckKey;
																sex = qq_login.Gender;
																loginname = qq_login.LoginName;							
																getPicHandler.sendEmptyMessage(0);
															}
														}
													}
						 } );
									}else if (qq_login.Result == 102){
										nickNameRuleHandler.sendEmptyMessage(0); //显示修改昵称的界面
									}
								}
						}
	    	});
	    }
	}
	};
	//昵称规则的dialog
	private Handler nickNameRuleHandler =new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) {

			// li is kept in the field so getPicHandler can hide the panel after a later login
			// succeeds.
			li = (LinearLayout)activity.findViewById(R.id.qq_lin);
			li.setVisibility(View.VISIBLE);
			Button btn_ok = (Button)activity.findViewById(R.id.qq_ok);
			Button btn_back = (Button)activity.findViewById(R.id.btn_qq_back);
			final EditText edit_name = (EditText)activity.findViewById(R.id.qq_edit);
			 btn_back.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tells the caller the QQ sign-in was abandoned before the panel is
						// hidden.
						handler.sendEmptyMessage(1);
						Toast.makeText(activity, "\u53d6\u6d88qq\u6ce8\u518c", Toast.LENGTH_SHORT).show();
						li.setVisibility(View.GONE);
					}
				});
			 
			 btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// An empty name is checked first so it gets its own message before the
					// character rule is applied.
					if(edit_name.getText().toString() == null || edit_name.getText().toString().equals("")){
						Toast.makeText(activity, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a..", Toast.LENGTH_SHORT).show();
					}else if(!isName(edit_name.getText().toString())){
						Toast.makeText(activity, "\u6635\u79f0\u542b\u6709\u7279\u6b8a\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u586b\u5199.", Toast.LENGTH_SHORT).show();
					}else{
						final HashMap<String,Object> map=new HashMap<String,Object>();
						// The typed name replaces the QQ nickname, so the registration below, and
						// any retry after a rejection, uses it.
						nickname = edit_name.getText().toString();
					    map.put("accesstoken", access_token);
						map.put("openid", open_id);
						map.put("logintype",1);
						map.put("nickname",nickname);
						map.put("figureurl_qq_1",photo_url);
						map.put("gender", sex);
						map.put("serviceid", Config.getUniqueID());
				    	// Same register-then-login sequence as getResHandler, but a 102 here shows
				    	// a message and leaves the panel open for another try.
				    	HttpClients.<QQInformation>PostData("https://service.sample-host.example/Exhibition/User/UserRegister", map,QQInformation.class,
				    			new Handler(){
									@Override
									public void handleMessage(android.os.Message msg) {
										Bundle b=msg.getData();
											int t=b.getInt("Type");
											if(t==0)
											{
											QQInformation qq_login=(QQInformation)b.getSerializable("Data");
												if(qq_login.Result == 1){ //注册成功后再登录
													
													HashMap<String,Object> loginParams = new HashMap<String,Object>();
													loginParams.put("accesstoken", access_token);
													loginParams.put("openid", open_id);
													loginParams.put("logintype",1);
													loginParams.put("serviceid", Config.getUniqueID());
													HttpClients.<QQInformation>PostData("https://service.sample-host.example/Exhibition/User/UserLogin", loginParams,QQInformation.class,
															new Handler() {
																@SuppressWarnings("unchecked")
																@Override
																public void handleMessage(android.os.Message msg) {
																	Bundle b = msg.getData();
																	int type = b.getInt("Type");
																	if (type == 0) {
																		QQInformation qq_login = (QQInformation) b.getSerializable("Data");
																		if(qq_login.Result == 1){
																			nickname = qq_login.Name;
																			photo_url = qq_login.ID;
																			checkey = qq_login.CheckKey;
																			sex = qq_login.Gender;
																			 loginname = qq_login.LoginName;
																			getPicHandler.sendEmptyMessage(0);
																			
																		}
																	}
																}
								 } );
															
												}else if (qq_login.Result == 102){
													    Toast.makeText(activity, "\u6635\u79f0\u5df2\u5b58\u5728\u6216\u542b\u6709\u7279\u6b8a\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u4fee\u6539..", Toast.LENGTH_SHORT).show();
												}
											}
									}
				    	});
					}
				}
			});
			 // Dismissed as soon as the panel is wired, before the user presses anything, so no
			 // loading dialog covers the panel.
			 HuiHuiUserLoginActivity.qqDialog.dismiss();
		}
	};
	   /**
	    * 验证昵称：2到20位字母、数字、下划线或汉字
	    */
     public static boolean isName(String names)
     {
         boolean flag=false;
         try
         {
             Pattern p = Pattern.compile("^[a-zA-Z0-9_\u4e00-\u9fa5]{2,20}$");
             Matcher m = p.matcher(names);
             flag = m.matches();
         }
         catch (Exception ex)
         {
             // Covers a null argument, whose matcher call throws, so callers always get a plain
             // false.
             flag=false;
         }
         return flag;
     }
    
}
