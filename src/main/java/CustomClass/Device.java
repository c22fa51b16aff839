/*
 * Caches the screen size, display density and telephony device id in static fields on the first
 * init call; later init calls change nothing. Until init has run, the size getters return 0 and
 * getDeviceId returns null.
 */
package CustomClass;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Device {
	private static boolean isInited = false;
	private static int width;
	private static int height;
	private static float density;
	private static String deviceId;

	public static void init(Context c) {
		if (!isInited) {
			isInited = true;
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			height = dm.heightPixels;
			width = dm.widthPixels;
			density = dm.density;
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static int dip2px(float dpValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10dp at density 1.5
		// gives 15.0 + 0.5, which truncates to 15.
		return (int) (dpValue * density + 0.5f);
	}

	public static int px2dip(float pxValue) {
		return (int) (pxValue / density + 0.5f);
	}

	public static String getDeviceId() {
		return deviceId;
	}

}
