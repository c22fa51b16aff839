/*
 * Fetches a system message when the service is created and posts it as a status-bar notification
 * that opens HuiHuiWebViewActivity at the message's URL. The request is sent from onCreate, while
 * onHandleIntent does nothing, so intents sent to the service do no work of their own.
 */
package com.obronix.expositionapp;

import NvWa.Network.HttpClients;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obronix.bean.SystemMessage;

import java.util.HashMap;

public class HttpTaskService extends IntentService {
	public HttpTaskService() {
		super("HttpTaskService");
	}

	public HttpTaskService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		// Sent before super.onCreate; the reply comes back through a Handler and raises the
		// notification from there.
		downSystemMessage();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * 下载系统消息
	 * **/
	private void downSystemMessage() {

		HashMap<String, Object> params = new HashMap<String, Object>();

		HttpClients.PostData("http://api.example/Exhibition/Home/SystemMessage",
				params, SystemMessage.class, new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						Bundle bundle = msg.getData();
						int type = bundle.getInt("Type");
						if (type == 0) {
							SystemMessage sm = (SystemMessage) bundle
									.getSerializable("Data");
							// Only a Type 0 reply raises a notification; other replies are
							// dropped.
							sendNotification(sm.title, sm.URL);
						}
					};
				});
	}

	/** 发送通知 **/
	private void sendNotification(String title, String URL) {
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);

		// 创建一个Notification
		Notification notification = new Notification();
		notification.icon = R.drawable.default_info;// 设置状态栏中的小图片
		notification.defaults = Notification.DEFAULT_SOUND;// 设置默认声音
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		// Values are in milliseconds: wait 100, vibrate 50, pause 100, vibrate 50, pause 100.
		notification.vibrate = new long[] { 100, 50, 100, 50, 100 };// 设置震动
		notification.tickerText = title;// 第一次提示消息的时候显示在通知栏上

		Intent webviewIntent = new Intent(getApplicationContext(),
				HuiHuiWebViewActivity.class);

		Bundle bundle = new Bundle();
		// The detail URL reaches the web view activity under the key url.
		bundle.putString("url", URL);
		webviewIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, webviewIntent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(getApplicationContext(), title,
				"点击查看详细内容", pendingIntent);
		// Posts with id 0 every time, so a newer message replaces the earlier notification instead
		// of adding another.
		nm.notify(0, notification);
	}

}
