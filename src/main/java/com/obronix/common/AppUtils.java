/*
 * Static helpers for pinyin matching of Chinese text through pinyin4j, a self-update flow, a
 * bitmap crop and a log writer opened at class load. In the update flow, checkForUpdate fetches a
 * version string on a worker thread and posts 0 (differs), 1 (same) or 2 (error) to a Handler on
 * the calling thread. On 0, alertUpdate shows a dialog whose confirm button calls download.
 * download installs the file only after isSignedLikeInstalled accepts it. Callers must pass an
 * Activity, since toasts and dialogs cast the context to one.
 */
package com.obronix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class AppUtils {

	static String[] tempStr = null;
	static String tmpStr = null;
	static char[] c = null;
	static boolean tag;

	/**
	 * Shared format without tone marks, so contains gets plain syllables such as "bei" rather than
	 * "bei3".
	 */
	static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static {
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * Despite its name it returns the whole first pinyin reading of the first character,
	 * uppercased, in the library's default format with tone number; "北京" gives "BEI3". When the
	 * first character has no pinyin, the entire input is uppercased, so "abc" gives "ABC".
	 */
	public static String getFirstLetter(String str) {
		String temp = null;
		c = str.toCharArray();
		if (c.length > 0) {
			tempStr = PinyinHelper.toHanyuPinyinStringArray(c[0]);
			if (tempStr != null) {
				temp = tempStr[0];
			} else {
				temp = str;
			}
		}
		return temp.toUpperCase();
	}

	/**
	 * Builds two lowercase keys from strCharacter: the joined first readings of each character and
	 * their initials, with non-Chinese characters kept as they are. It then tests the lowercased
	 * search as a substring of either key. "北京" yields "beijing" and "bj", so "BJ" and "jing" both
	 * match; an empty search matches anything.
	 */
	public static boolean contains(String strCharacter, String strSearch)
			throws BadHanyuPinyinOutputFormatCombination {

		char[] tmpC = strCharacter.toCharArray();
		String tmpPy_all = "";
		String tmpPy_head = "";
		for (char temp : tmpC) {
			String[] tmpPy = PinyinHelper
					.toHanyuPinyinStringArray(temp, format);
			if (tmpPy != null && tmpPy.length > 0) {
				tmpPy_all += tmpPy[0];
				tmpPy_head += tmpPy[0].charAt(0);
			} else {
				tmpPy_all += String.valueOf(temp).toLowerCase();
				tmpPy_head += String.valueOf(temp).toLowerCase();
			}
		}
		if (tmpPy_all.contains(strSearch.toLowerCase())
				|| tmpPy_head.contains(strSearch.toLowerCase()))
			return true;
		else
			return false;
	}

	/**
	 * toastMode 0 silences the up-to-date and connection-error toasts but never the update dialog.
	 * The Handler binds to the caller's Looper, so results are handled on that thread while the
	 * request runs on a new one.
	 */
	public static final void checkForUpdate(final Context activityContext,
			final int toastMode) {
		Handler handler = new Handler() {
			public void handleMessage(Message m) {
				if (m.what == 0) {
					alertUpdate(activityContext);
				} else if (m.what == 1) {
					if (toastMode != 0)
						Toast.makeText((Activity) activityContext, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248",
								Toast.LENGTH_SHORT).show();
				} else {
					if (toastMode != 0)
						Toast.makeText((Activity) activityContext,
								"\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001",
 Toast.LENGTH_SHORT)
								.show();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					String version;
					URL url = new URL(
							"http://service.exhibition.example/Exhibition/version.txt");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setReadTimeout(10 * 1000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					InputStream instream = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// One read of up to 30 bytes; unfilled bytes stay zero, so a 5-byte reply is
					// followed by 25 zeros and the cut below keeps just those 5 characters.
					byte[] buffer = new byte[30];
					instream.read(buffer, 0, 30);
					bos.write(buffer);
					version = new String(bos.toByteArray(), "UTF-8");
					// the version text ends at the first zero byte of the buffer
					version = version.substring(0, version.indexOf((byte) 0));
					instream.close();
					// Any difference from the installed versionName, older or newer, posts 0; any
					// exception above posts 2.
					if (null != version
							&& version.equals(Static.context
									.getPackageManager().getPackageInfo(
											Static.context.getPackageName(), 0).versionName)) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer; failures are only
	 * printed.
	 */
	public static final void install(Context context, String filePath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + filePath),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is shown on the calling thread and updated from the worker. The file always goes
	 * to Download/Exhibition.apk on external storage and is overwritten; setMax uses the reported
	 * content length.
	 */
	public static final void download(final String urlString,
			final String title, final Context activityContext) {
		final ProgressDialog pd = new ProgressDialog(activityContext,
				ProgressDialog.THEME_TRADITIONAL);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream intream;
				OutputStream output;
				HttpURLConnection conn;
				String filePath = Environment.getExternalStorageDirectory()
						+ "/Download/Exhibition.apk";
				String fileDirectory = Environment.getExternalStorageDirectory()
						+ "/Download";
				File updateFile;
				try {
					URL url = new URL(urlString);
					updateFile = new File(filePath);
					if (!updateFile.exists()) {
						new File(fileDirectory).mkdirs();
						updateFile.createNewFile();
					}
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10 * 1000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					intream = conn.getInputStream();
					output = new FileOutputStream(updateFile);
					pd.setMax(conn.getContentLength());
					byte[] buffer = new byte[1024];
					int sum = 0;
					int len = 0;
					while ((len = intream.read(buffer)) != -1) {
						output.write(buffer, 0, len);
						sum += len;
						pd.setProgress(sum);
					}
					output.flush();
					output.close();
					intream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even after a failed download: the dialog closes, and a missing or
					// partial file fails the archive check, so install is skipped.
					pd.cancel();
					if (isSignedLikeInstalled(activityContext, filePath))
						install(activityContext, filePath);
				}
			}
		}).start();
	}

	/**
	 * Accepts the archive only when it parses, has signatures and this app's package name, and its
	 * signature array equals the installed one element by element; any exception gives false.
	 */
	private static boolean isSignedLikeInstalled(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opened when the class loads, truncating log.txt at the external storage root; on failure
	 * writer stays null.
	 */
	public static PrintWriter writer;
	static {
		try {
			writer = new PrintWriter(Environment.getExternalStorageDirectory()
					.toString() + "/log.txt");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows nothing once the Hint preference is false. Cancel stores false, so later checks skip
	 * the dialog; OK starts the download.
	 */
	@SuppressWarnings("deprecation")
	private static final void alertUpdate(final Context activityContext) {
		if (Static.context.getSharedPreferences("Config", Context.MODE_PRIVATE)
				.getBoolean("Hint", true))
			new AlertDialog.Builder((Activity) activityContext)
					.setTitle("\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u662f\u5426\u66f4\u65b0\uff1f")
					.setNegativeButton("\u53d6\u6d88",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Static.context
											.getSharedPreferences("Config",
													Context.MODE_PRIVATE)
											.edit()
											.putBoolean("Hint", false)
											.commit();
								}
							})
					.setPositiveButton("\u786e\u5b9a",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									download(
											"http://service.exhibition.example/Exhibition/Exhibition.apk",
											"\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u7b49", activityContext);
								}
							}).create().show();

	}

	public static final void checkForSystemMessage() {
	}

	/**
	 * Center-crops to the target aspect ratio, then scales. Cross-multiplying avoids division: for
	 * a 100×100 target and a 400×200 bitmap, 20000 < 40000, so a 200-wide strip from x = 100 is
	 * kept and scaled to 100×100.
	 */
	public static final Bitmap clipBitmap(int width, int height, Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Bitmap clippedBitmap;
		if (width * bitmapHeight < height * bitmapWidth)
			clippedBitmap = Bitmap.createBitmap(bitmap,
					(bitmapWidth - width * bitmapHeight / height) / 2, 0,
					width * bitmapHeight / height, bitmapHeight);
		else
			clippedBitmap = Bitmap.createBitmap(bitmap, 0,
					(bitmapHeight - height * bitmapWidth / width) / 2,
					bitmapWidth, height * bitmapWidth / width);
		return Bitmap.createScaledBitmap(clippedBitmap, width, height, true);
	}
}
