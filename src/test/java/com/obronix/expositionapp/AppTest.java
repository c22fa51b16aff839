package com.obronix.expositionapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import NvWa.Network.HttpClients;

import com.obronix.common.Config;
import com.obronix.common.DBHelper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Base of the Robolectric tests: the app keeps state in statics, which live on from one test to the
 * next in the same sandbox, so they are reset before each test; replies of the stand-in server
 * arrive on HttpClients' threads and are waited for on the main looper.
 */
public abstract class AppTest {

	@Before
	public void resetApp() throws Exception {
		setStatic(DBHelper.class, "db", null);
		setStatic(MyApplication.class, "exhibition", null);
		setStatic(MyApplication.class, "company", null);
		Config.init(RuntimeEnvironment.getApplication());
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Posts through the app's HttpClients and returns the reply bundle ("Type", "Data"). */
	public static Bundle standInReply(String url, HashMap<String, Object> map, Class<?> c) throws Exception {
		final Bundle[] reply = new Bundle[1];
		HttpClients.PostData(url, map, c, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		});
		waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/** The decoded reply of a post that must reach the stand-in. */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T standIn(String url, HashMap<String, Object> map, Class<T> c) throws Exception {
		Bundle b = standInReply(url, map, c);
		if (b.getInt("Type") != 0)
			fail("no reply from " + url);
		return (T) b.getSerializable("Data");
	}

	/** Runs the main looper until the condition holds (a view it reads may not exist yet), for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call())
					return;
			} catch (NullPointerException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}
}
