/*
 * Test helpers that create accounts on the test server and act for them, sending each request
 * through AppTest.standIn (the app's own client) to a path under API. register creates an account
 * and logs it in on the server only. logIn copies that account into the app's Config. follow,
 * post, comment, following and posts work on the server directly, using the parameters from
 * session. Each write asserts a Result of 1, so a refused request fails the test at once.
 */
package com.obronix.index;

import static org.junit.Assert.assertEquals;

import com.obronix.bean.BbsPost;
import com.obronix.bean.BbsPosts;
import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/** Accounts, follows and posts made on the stand-in for the tests, through the app's HttpClients. */
public final class People {
	private static final String API = "http://api.example/Exhibition/";
	/**
	 * Counter appended to nicknames, so that two registrations in the same millisecond still
	 * differ. It is static and never reset, so it is shared by every test in the JVM.
	 */
	private static int next;

	/** A fresh QQ account named prefix + a unique number, logged in on the stand-in (not yet in the app). */
	public static QQInformation register(String prefix) throws Exception {
		String openid = "T" + UUID.randomUUID();
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("openid", openid);
		// Example: prefix "aff", a clock value mod 100000000 of 12345678 and a counter of 3 give
		// "aff123456783". Every name starts with its prefix, which is what the searches by prefix
		// rely on.
		m.put("nickname", prefix + (System.currentTimeMillis() % 100000000L) + next++);
		m.put("gender", "女");
		assertEquals(1, call(false, "User/UserRegister", m, QQInformation.class).Result);
		m = new HashMap<String, Object>();
		m.put("logintype", 1);
		m.put("openid", openid);
		// The openid that was sent is set on the reply, because logIn saves u.OpenId.
		QQInformation u = call(false, "User/UserLogin", m, QQInformation.class);
		u.OpenId = openid;
		return u;
	}

	/** Makes u the app's logged-in user. */
	public static void logIn(QQInformation u) {
		// Only screens built after this call act as u; register alone leaves the app logged out.
		Config.saveQQInfo(u.OpenId, "", u.ID, u.Name, u.CheckKey, u.Gender, u.LoginName, null);
	}

	/** who follows (type 0) or unfollows (-1) target on the stand-in. */
	public static void follow(QQInformation who, String target, int type) throws Exception {
		HashMap<String, Object> m = session(who);
		m.put("userid2", target);
		m.put("type", type);
		assertEquals(1, call(false, "User/Follow2", m, Result.class).Result);
	}

	/** Everyone id follows, as the stand-in has it. */
	public static com.obronix.bean.User[] following(String id) throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("userid", id);
		// Asked by userid alone, with no session fields.
		return call(false, "User/FollowList2", m, com.obronix.bean.UserResult.class).Data;
	}

	/** A post by who, in 汇聊 or (zhadui non-null) on a group board, with the given pictures. */
	public static void post(QQInformation who, String content, String zhadui, byte[]... images) throws Exception {
		HashMap<String, Object> m = session(who);
		m.put("content", content);
		// Pictures go as image1 … imageN, numbered from 1, next to their count.
		m.put("imagecount", images.length);
		for (int i = 0; i < images.length; i++)
			m.put("image" + (i + 1), images[i]);
		if (zhadui != null)
			m.put("zhadui", zhadui);
		// Sent as an upload, since the map may carry byte arrays.
		assertEquals(1, call(true, "Weibo/New", m, Result.class).Result);
	}

	public static void comment(QQInformation who, long post, String content) throws Exception {
		HashMap<String, Object> m = session(who);
		// The post id is sent as a string.
		m.put("weiboid", post + "");
		m.put("content", content);
		assertEquals(1, call(false, "Weibo/CommentAdd", m, Result.class).Result);
	}

	/** The newest posts of a user as the stand-in lists them. */
	public static BbsPost[] posts(QQInformation who) throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("userid", who.ID);
		m.put("time", 0);
		return call(false, "Weibo/List", m, BbsPosts.class).Data;
	}

	/**
	 * The three fields that write requests carry to act as who. serviceid is the same device id
	 * that Config gives the app.
	 */
	public static HashMap<String, Object> session(QQInformation who) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("userid", who.ID);
		m.put("checkkey", who.CheckKey);
		m.put("serviceid", Config.getUniqueID());
		return m;
	}

	/** Sends one request under API with the app's client (UploadData when upload) and waits for the reply. */
	public static <T extends Serializable> T call(boolean upload, String path, HashMap<String, Object> m, Class<T> c)
			throws Exception {
		// Returns the reply parsed as class c.
		return AppTest.standIn(upload, API + path, m, c);
	}
}
