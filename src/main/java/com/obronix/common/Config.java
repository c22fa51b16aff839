/*
 * Keeps the app's process-wide state in static fields and in the "Config" preferences file. init
 * must run first, since it sets the context, preferences and paths that every other method reads.
 * Saving either login first wipes both key sets, and the getters then read the QQ keys when their
 * check key is non-empty and the phone keys otherwise. The remaining methods are helpers for
 * dialogs, the keyboard, styled message text, dates and starting other activities.
 */
package com.obronix.common;

import CustomClass.Device;
import CustomClass.PictureDownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronix.bean.QQInformation;
import com.obronix.bean.User;
import com.obronix.expositionapp.R;
import com.obronix.login.HuiHuiUserLoginActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 全局配置：偏好设置、登录状态、设备标识和几个界面工具。
 * QQ 登录存在键 "QQ"+字段 下，手机登录存在键 "PHONE"+字段 下；同一时间只存其中一种。
 */
public class Config {

	/**
	 * Null until init runs, and every login getter and saver reads it without a null check.
	 */
	public static SharedPreferences sharedPreferences;

	/** 表情文字，如 [微笑] */
	public static Pattern emotionPattern = Pattern.compile("\\[[^\\[\\]]+\\]");
	/** @好友，昵称规则同注册 */
	public static Pattern friendPattern = Pattern.compile("@[a-zA-Z0-9_\\u4e00-\\u9fa5]+");

	/**
	 * Every key written by saveQQInfo and savePhoneInfo must appear in these arrays, or clearLogin
	 * and logout leave it behind.
	 */
	private static final String[] QQ_KEYS = { "QQOpenId", "QQAccessToken", "QQID", "QQName",
			"QQCheckKey", "QQGender", "QQLoginName" };
	private static final String[] PHONE_KEYS = { "PHONENumber", "PHONEID", "PHONEName",
			"PHONECheckKey", "PHONEGender", "PHONELoginName" };

	/**
	 * Cached after the first successful getUniqueID call.
	 */
	private static String uniqueID;

	/**
	 * 初始化：偏好设置、缓存目录、数据库和屏幕信息。
	 */
	public static void init(Context c) {
		// Set first because the later steps and getUniqueID read Static.context.
		Static.context = c;
		sharedPreferences = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		File base = c.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so images and
		// cache then go under internal storage.
		if (base == null) {
			base = c.getFilesDir();
		}
		Static.ROOTPATH = new File(base, "huihui/image").getPath();
		Static.CATCHPATH = new File(base, "huihui/cache").getPath();
		new File(Static.ROOTPATH).mkdirs();
		new File(Static.CATCHPATH).mkdirs();
		DBHelper.init(c);
		try {
			// A SecurityException is swallowed, so init still finishes and goes on to load the
			// default bitmap.
			Device.init(c);
		} catch (SecurityException e) {
			// the device id needs a permission that newer systems no longer grant; the screen
			// size is set before it is asked for
		}
		// Decoded only once per process, even if init is called again.
		if (Static.defaultBitmap == null) {
			Static.defaultBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_info);
		}
	}

	/**
	 * 设备标识，作为 serviceid 和 devicenumber 发送。
	 */
	public static synchronized String getUniqueID() {
		// Synchronized, so two first callers cannot each create and store a different ID. The ID
		// is a random UUID without dashes, 32 hex characters, kept in preferences so it survives
		// restarts. Before init it returns "" and caches nothing.
		if (uniqueID == null && Static.context != null) {
			SharedPreferences sp = Static.context.getSharedPreferences("Config", Context.MODE_PRIVATE);
			uniqueID = sp.getString("UniqueID", null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("UniqueID", uniqueID).commit();
			}
		}
		return uniqueID == null ? "" : uniqueID;
	}

	public static boolean isQQlogined() {
		// A login counts only when its check key is stored and non-empty; the other fields are not
		// consulted.
		return sharedPreferences.getString("QQCheckKey", "").length() > 0;
	}

	public static boolean isPhonelogined() {
		return sharedPreferences.getString("PHONECheckKey", "").length() > 0;
	}

	public static boolean islogined() {
		return isQQlogined() || isPhonelogined();
	}

	public static QQInformation getQQInfo() {
		QQInformation info = new QQInformation();
		info.OpenId = sharedPreferences.getString("QQOpenId", null);
		info.AccessToken = sharedPreferences.getString("QQAccessToken", null);
		info.ID = sharedPreferences.getString("QQID", null);
		info.Name = sharedPreferences.getString("QQName", null);
		info.CheckKey = sharedPreferences.getString("QQCheckKey", null);
		info.Gender = sharedPreferences.getString("QQGender", null);
		info.LoginName = sharedPreferences.getString("QQLoginName", null);
		return info;
	}

	public static QQInformation getPhoneInfo() {
		QQInformation info = new QQInformation();
		info.MobilePhone = sharedPreferences.getString("PHONENumber", null);
		info.ID = sharedPreferences.getString("PHONEID", null);
		info.Name = sharedPreferences.getString("PHONEName", null);
		info.CheckKey = sharedPreferences.getString("PHONECheckKey", null);
		info.Gender = sharedPreferences.getString("PHONEGender", null);
		info.LoginName = sharedPreferences.getString("PHONELoginName", null);
		return info;
	}

	/** 当前登录的信息，QQ 优先 */
	private static QQInformation getLoginInfo() {
		// With neither login stored this reads the phone keys, so the getters below return null
		// fields; only getUserId and getUserGender turn null into "".
		return isQQlogined() ? getQQInfo() : getPhoneInfo();
	}

	/** 未登录时为 "" */
	public static String getUserId() {
		String id = islogined() ? getLoginInfo().ID : null;
		return id == null ? "" : id;
	}

	public static String getUserCheckKey() {
		return getLoginInfo().CheckKey;
	}

	public static String getUserName() {
		return getLoginInfo().Name;
	}

	public static String getUserLoginName() {
		return getLoginInfo().LoginName;
	}

	public static String getUserGender() {
		String gender = getLoginInfo().Gender;
		return gender == null ? "" : gender;
	}

	public static void saveQQInfo(String openId, String accessToken, String id, String name,
			String checkKey, String gender, String loginName, Activity activity) {
		// Clearing first removes both key sets, so the QQ and phone keys are never stored
		// together.
		clearLogin();
		sharedPreferences.edit().putString("QQOpenId", openId).putString("QQAccessToken", accessToken)
				.putString("QQID", id).putString("QQName", name).putString("QQCheckKey", checkKey)
				.putString("QQGender", gender).putString("QQLoginName", loginName).commit();
		// Called only after the commit, with the id of the new login.
		User.getCareData(activity, id);
	}

	public static void savePhoneInfo(String mobilePhone, String id, String name, String checkKey,
			String gender, String loginName, Activity activity) {
		clearLogin();
		sharedPreferences.edit().putString("PHONENumber", mobilePhone).putString("PHONEID", id)
				.putString("PHONEName", name).putString("PHONECheckKey", checkKey)
				.putString("PHONEGender", gender).putString("PHONELoginName", loginName).commit();
		User.getCareData(activity, id);
	}

	private static void clearLogin() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (String key : QQ_KEYS) {
			editor.remove(key);
		}
		for (String key : PHONE_KEYS) {
			editor.remove(key);
		}
		// All removals go into one commit.
		editor.commit();
	}

	/** 退出登录，本地的关注列表一并清除 */
	public static void logout() {
		clearLogin();
		// Unlike clearLogin alone, this also clears the local care list through User.
		User.delAllCollectionCare();
	}

	/**
	 * 登录失效（或未登录时要求登录）：清除登录信息并打开登录页。
	 */
	public static void PhoneOrQQCancel(Activity activity) {
		logout();
		// Without an activity the stored context is used, and starting an activity from a
		// non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		Context context = activity != null ? activity : Static.context;
		Intent intent = new Intent(context, HuiHuiUserLoginActivity.class);
		if (activity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 加载对话框，调用者自己 show 和 dismiss。
	 */
	public static Dialog createLoadingDialog(Context ctx, String msg, boolean cancelable) {
		// When this activity is embedded in a parent activity, the dialog is built on the parent
		// so it attaches to the outer window.
		if (ctx instanceof Activity && ((Activity) ctx).getParent() != null) {
			ctx = ((Activity) ctx).getParent();
		}
		View view = LayoutInflater.from(ctx).inflate(R.layout.huihui_dialog, null);
		((ImageView) view.findViewById(R.id.img)).startAnimation(AnimationUtils.loadAnimation(ctx,
				R.anim.huihui_dialog_rotate));
		((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
		Dialog dialog = new Dialog(ctx, R.style.huihui_rotate_dialog);
		dialog.setCancelable(cancelable);
		dialog.setContentView(view);
		return dialog;
	}

	public static void hideSoftInput(Context context, EditText et) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/** 切换页面时收起键盘 */
	public static void KeyBoardCancle(Activity activity) {
		// Does nothing when no view has focus, because there is no window token to hide the
		// keyboard from.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 把表情文字换成表情图片，@好友 标红。
	 */
	public static CharSequence getSpannableString(String content) {
		SpannableString sp = new SpannableString(content == null ? "" : content);
		// The icon side is 24 sp in pixels: a scaledDensity of 2 gives 2 * 16 * 1.5 = 48.
		int size = (int) (Static.context.getResources().getDisplayMetrics().scaledDensity * 16 * 1.5f);
		Matcher smMatcher = emotionPattern.matcher(sp);
		// Bracketed text whose name is not in Static.emotionMap stays as plain text.
		while (smMatcher.find()) {
			Integer id = Static.emotionMap.get(smMatcher.group());
			if (id != null) {
				Drawable drawable = Static.context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, size, size);
				sp.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), smMatcher.start(),
						smMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		// Friend names are coloured after the emotions are placed, and both kinds of span live on
		// the same text.
		Matcher frMatcher = friendPattern.matcher(sp);
		while (frMatcher.find()) {
			sp.setSpan(new ForegroundColorSpan(Color.RED), frMatcher.start(), frMatcher.end(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return sp;
	}

	public static String getDateStr(long time) {
		// The format has no year, so times from different years print alike.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	/** 用地图应用打开 geo: 地址 */
	public static void openMap(Activity activity, String geo) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
	}

	/**
	 * 检查新版本；手动检查时重新允许更新提示。
	 */
	public static void checkForNewVersion(Activity activity, boolean userTriggered) {
		if (userTriggered) {
			// A manual check sets Hint back to true before asking; the mode passed on is 1 for
			// manual and 0 for automatic.
			sharedPreferences.edit().putBoolean("Hint", true).commit();
		}
		AppUtils.checkForUpdate(activity.getParent() != null ? activity.getParent() : activity,
				userTriggered ? 1 : 0);
	}

	/**
	 * Stand-in for the Baidu push SDK login: the push service is an outside SDK that is not part
	 * of this build, so this does nothing.
	 */
	public static void loginBaiduPush(Context context) {
	}

	/** 下载用户头像到 ROOTPATH/<id>.jpg */
	public static void downloadIcon(String userId) {
		// The image is requested at a third of the screen width, and the Handler is bound to the
		// main looper so this can be called from any thread.
		PictureDownloader.addDownloadTask("http://api.example//Exhibition/Home/Image", userId,
				Static.ROOTPATH + "/" + userId + ".jpg", Static.screenWidth / 3,
				new Handler(Looper.getMainLooper()));
	}
}
