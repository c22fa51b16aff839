/*
 * Sets up the shared state for the app's Robolectric tests. Before each test it clears the static
 * database handle and the current exhibition and company, then reinitialises Config against the
 * application; after each test it runs settle. Helpers send a request through HttpClients and
 * return the decoded reply, find lines in the server log, set private fields by reflection, and
 * poll a condition while running the main looper.
 */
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

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Base of the Robolectric tests: the app keeps state in statics, which live on from one test to the
 * next in the same sandbox, so they are reset before each test; replies of the stand-in server
 * arrive on HttpClients' threads and are waited for on the main looper.
 */
public abstract class AppTest {

	@Before
	public void resetApp() throws Exception {
		// Nulling these statics makes the next use open the database and load the exhibition and
		// company anew, instead of reusing the previous test's ones.
		setStatic(DBHelper.class, "db", null);
		setStatic(MyApplication.class, "exhibition", null);
		setStatic(MyApplication.class, "company", null);
		Config.init(RuntimeEnvironment.getApplication());
	}

	/** A reply still on its way (the map page, say, asks again for maps it has) is handled in its own test, not the next. */
	@After
	public void awaitReplies() throws Exception {
		settle();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null target only works for a static field; set on an instance field with null throws
		// NullPointerException.
		f.set(null, value);
	}

	protected static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Sends through the app's HttpClients (UploadData when upload, else PostData) and returns the decoded reply. */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T standIn(boolean upload, String url, HashMap<String, Object> map, Class<T> c)
			throws Exception {
		// The Handler built in reply is bound to the main looper, so HttpClients' message is only
		// handled while waitFor runs that looper.
		return (T) reply(url, handler -> {
			if (upload)
				HttpClients.UploadData(url, map, c, handler, 30000);
			else
				HttpClients.PostData(url, map, c, handler);
		}).getSerializable("Data");
	}

	/** A picture as HttpClients.DownFile fetches it ({id, width?}). */
	public static byte[] picture(String url, HashMap<String, Object> param) throws Exception {
		return reply(url, handler -> HttpClients.DownFile(url, param, handler)).getByteArray("Data");
	}

	private static Bundle reply(String url, Consumer<Handler> send) throws Exception {
		// The one-slot array lets the anonymous Handler store the bundle where this method can
		// read it after the wait.
		final Bundle[] reply = new Bundle[1];
		send.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		});
		waitFor(() -> reply[0] != null);
		// A Type other than 0 fails the test and names the URL; on 0 the payload is read under the
		// Data key.
		if (reply[0].getInt("Type") != 0)
			fail("no reply from " + url);
		return reply[0];
	}

	public static <T extends Serializable> T standIn(String url, HashMap<String, Object> map, Class<T> c) throws Exception {
		return standIn(false, url, map, c);
	}

	/** The stand-in's last log line (target/stub-server.log) that holds every one of the parts, or null. */
	public static String logged(String... parts) throws Exception {
		String last = null;
		// The whole log is read on each call, and the last matching line wins over earlier ones; a
		// missing log file throws.
		for (String l : Files.readAllLines(Paths.get("target/stub-server.log"), StandardCharsets.UTF_8))
			if (Arrays.stream(parts).allMatch(l::contains))
				last = l;
		return last;
	}

	/** Waits until no request or download of the app is running and its replies are handled. */
	public static void settle() throws Exception {
		waitFor(() -> {
			// A live thread whose name starts with http, or is PictureDownloader, counts as a
			// request or download still running; the wait ends only when none is left and the main
			// looper is idle.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.isAlive() && (t.getName().startsWith("http") || t.getName().equals("PictureDownloader")))
					return false;
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Runs the main looper until the condition holds (a view it reads may not exist yet), for at most 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round first runs what is due on the main looper and then checks the condition.
			// A NullPointerException from the condition counts as not yet, until the 15 s deadline
			// passes and it is rethrown.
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
			// Sleeping 20 ms between rounds lets background threads post their replies.
			Thread.sleep(20);
		}
	}
}
