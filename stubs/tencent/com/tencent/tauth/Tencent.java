package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Tencent QQ SDK (an outside sign-in service that cannot be had here), with only
 * the members controls.Auto_qq calls. The QQ account it signs in is given by system properties
 * (set by the run or the test): stub.qq.openid, stub.qq.nickname, stub.qq.gender and
 * stub.qq.figureurl; stub.qq.cancel=true makes the user cancel the authorisation. Each login
 * hands out a new access token.
 */
public class Tencent {
	private final String appId;
	private String accessToken;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		// Only tests for a token; the real SDK also tests the expiry, which this stub never
		// records.
		return accessToken != null;
	}

	/** 授权结果在主线程回调，和真正的授权页返回时一样 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		// The activity and scope are ignored and no authorisation page opens, unlike the real SDK.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (Boolean.getBoolean("stub.qq.cancel")) {
					listener.onCancel();
					return;
				}
				String openId = System.getProperty("stub.qq.openid");
				if (openId == null) {
					listener.onError(new UiError(-1, "no QQ account", "stub.qq.openid is not set"));
					return;
				}
				accessToken = UUID.randomUUID().toString().replace("-", "");
				try {
					JSONObject response = new JSONObject();
					response.put("ret", 0);
					response.put("openid", openId);
					response.put("access_token", accessToken);
					response.put("expires_in", 7776000);
					listener.onComplete(response);
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), appId));
				}
			}
		});
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void logout(Context context) {
		accessToken = null;
	}

	/** 只支持 user/get_simple_userinfo，在后台线程回调 */
	public void requestAsync(final String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		// params and httpMethod are ignored and no HTTP request is made, unlike the real SDK.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = new JSONObject();
					if (accessToken == null || !graphPath.equals("user/get_simple_userinfo")) {
						response.put("ret", 100030);
						response.put("msg", "no authorisation for " + graphPath);
					} else {
						response.put("ret", 0);
						response.put("nickname", System.getProperty("stub.qq.nickname", ""));
						response.put("gender", System.getProperty("stub.qq.gender", "男"));
						response.put("figureurl_qq_1", System.getProperty("stub.qq.figureurl", ""));
					}
					listener.onComplete(response, state);
				} catch (JSONException e) {
					listener.onJSONException(e, state);
				}
			}
		}).start();
	}
}
