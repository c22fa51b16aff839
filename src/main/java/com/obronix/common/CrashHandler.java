/*
 * Records a crash once per process, reports it to a web endpoint and reopens the app's index
 * screen. init must run first: it makes the singleton the default uncaught-exception handler,
 * opens a writer and a reader on log.txt, and opens an appending stream on logX.txt. On the first
 * uncaught exception, the handler writes the stack trace into log.txt through the writer and reads
 * it back through the reader into ERROR_INFO. It then appends a header and that text to logX.txt,
 * posts the device fields to the server, launches an activity and exits.
 */
package com.obronix.common;

import NvWa.Network.HttpClients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;

import com.obronix.expositionapp.HuiHuiIndexGroupActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

// 异常处理
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * Created eagerly when the class loads, so getInstance always returns the same object.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	private String log = "";

	private PrintWriter writer;
	private FileInputStream fis;
	private FileOutputStream fos;
	/**
	 * Formatted once in init, so every crash record carries the time init ran, not the time of the
	 * crash.
	 */
	private String time;

	private CrashHandler() {
	}
	// 单例

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context ctx) {
		mContext = ctx;
		// The previous default handler is not kept, so only this object sees uncaught exceptions
		// from here on.
		Thread.setDefaultUncaughtExceptionHandler(this);
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formater = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
		time = formater.format(date);
		try {
			// A PrintWriter on a path truncates log.txt, so the file holds only this run's stack
			// trace. The reader on the same file is opened now but only read after the writer
			// closes. logX.txt is opened in append mode and keeps records across runs. If opening
			// fails, the remaining streams stay null.
			writer = new PrintWriter(mContext.getFilesDir() + "/log.txt");
			fis = new FileInputStream(mContext.getFilesDir() + "/log.txt");
			fos = new FileOutputStream(mContext.getFilesDir() + "/logX.txt",
					true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	private String ERROR_INFO = "";
	/**
	 * Static, so only the first uncaught exception in the process is recorded. Later ones, on any
	 * thread, skip the block and return without exiting.
	 */
	private static boolean notFirst = false;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		if (!notFirst) {
			notFirst = true;
			log += "\n\n\n" + time;
			log += getHardwareInfo() + "\n";
			log += getAppVersionName() + "\n";

			// The writer must be flushed and closed before the read loop below; otherwise fis
			// could see an empty or partial file.
			ex.printStackTrace(writer);
			ex.printStackTrace();
			writer.flush();
			writer.close();

			// Reads log.txt in chunks of up to 1000 bytes until read returns -1; for example, a
			// 2500-byte trace takes reads of 1000, 1000 and 500.
			byte[] stringBuffer = new byte[1000];
			try {
				int n;
				while (true) {
					n = fis.read(stringBuffer);
					if (n == -1)
						break;
					ERROR_INFO = ERROR_INFO + new String(stringBuffer, 0, n);
				}
				log += "\n" + ERROR_INFO;
				// At this point log holds the blank-line separator, the init time, the device
				// block, the version line and the trace, written as one record to logX.txt.
				fos.write(log.getBytes());
				fos.flush();
				fis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// upload blocks until the client reports back, so the report goes out before
			// System.exit ends the process.
			upload();
			// FLAG_ACTIVITY_NEW_TASK lets the start work when mContext is not an Activity.
			mContext.startActivity(new Intent(mContext,HuiHuiIndexGroupActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("JUMP", "asldfkjlk"));
			System.exit(0);
		}
	}

	/**
	 * Filled by getHardwareInfo and sent by upload; the screen size stays 0 when it cannot be
	 * measured.
	 */
	private int ScreenWidth;
	private int ScreenHeight;
	private String PhoneType;
	private int SDK_VERSION;
	private String SDK_VERSION_NAME;
	private String AppVersion;

	/**
	 * Sends the fields filled by getHardwareInfo, so that method must run first; otherwise the
	 * screen size is sent as 0. Null strings become "" before they go into the map. It returns once
	 * the request has ended, since the process exits right after.
	 */
	public void upload() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (PhoneType == null)
			PhoneType = "";
		if (SDK_VERSION_NAME == null)
			SDK_VERSION_NAME = "";
		if (ERROR_INFO == null)
			ERROR_INFO = "";
		if (AppVersion == null)
			AppVersion = "";
		map.put("ScreenWidth", ScreenWidth);
		map.put("ScreenHeight", ScreenHeight);
		map.put("PhoneType", PhoneType);
		map.put("SDK_VERSION", SDK_VERSION);
		map.put("SDK_VERSION_NAME", SDK_VERSION_NAME);
		map.put("ERROR_INFO", ERROR_INFO);
		map.put("APP_VERSION", AppVersion);
		map.put("Type", 1);
		// Counted down by the first message the client sends to the handler below. await has no
		// timeout, so upload waits until that happens.
		final CountDownLatch ended = new CountDownLatch(1);
		HttpClients.PostData("http://service.expoapp.example//Exhibition/Home/AppErrorLog", map, String.class, new Handler(Looper.getMainLooper()) {
			// Overriding sendMessageAtTime catches every send or post to this handler before it
			// reaches the main looper's queue. Returning true reports the message as queued
			// without running it.
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// The crashed thread may be the main one, which handles no more messages.
				ended.countDown();
				return true;
			}
		});
		try {
			ended.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
    /**
     * 获取APPVersionName 
     */
    public String getAppVersionName() {
	PackageManager packageManager = mContext.getPackageManager();
	PackageInfo packInfo = null;
	try {
	    packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException e) {
	    
	}
	// This string becomes the version line of the crash header.
	return "APP_VERSION: " + packInfo.versionName;
    }
	
	/** 
     * 获取相关设备的信息
     */
	public String getHardwareInfo() {

		try {
			// The cast works only when mContext is an Activity. Otherwise the exception is
			// swallowed and the screen fields keep their value, which is 0 if never set.
			Display d = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			ScreenWidth = dm.widthPixels;
			ScreenHeight = dm.heightPixels;
		} catch (Exception e) {
		}
		// Stored in fields because upload reads these fields rather than calling this method.
		PhoneType = android.os.Build.MODEL;
		SDK_VERSION = android.os.Build.VERSION.SDK_INT;
		SDK_VERSION_NAME = android.os.Build.VERSION.RELEASE;

		String info = "\n<DEVICE_INFO>";
		info += "\nScreenWidht: " + ScreenWidth;
		info += "\nScreenHeight: " + ScreenHeight;
		info += "\nPhone: " + android.os.Build.MODEL;
		info += "\nSDK_VERSION: " + android.os.Build.VERSION.SDK_INT;
		info += "\nSDK_VERSION_NAME: " + android.os.Build.VERSION.RELEASE;

		return info;
	}
		
}
