package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ SDK (an outside sign-in service that cannot be had here): the
 * login callback that controls.Auto_qq implements.
 */
public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
