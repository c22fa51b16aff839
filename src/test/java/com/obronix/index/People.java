package com.obronix.index;

import static org.junit.Assert.assertEquals;

import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/** Accounts, follows and posts made on the stand-in for the social tests, through the app's HttpClients. */
public final class People {
	private static final String API = "http://api.example/Exhibition/";
	private static int next;

	/** A fresh QQ account named prefix + a unique number, logged in on the stand-in (not yet in the app). */
	public static QQInformation register(String prefix) throws Exception {
		String openid = "T" + UUID.randomUUID();
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("openid", openid);
		m.put("nickname", prefix + (System.currentTimeMillis() % 100000000L) + next++);
		m.put("gender", "女");
		assertEquals(1, call("User/UserRegister", m, QQInformation.class).Result);
		m = new HashMap<String, Object>();
		m.put("logintype", 1);
		m.put("openid", openid);
		QQInformation u = call("User/UserLogin", m, QQInformation.class);
		u.OpenId = openid;
		return u;
	}

	/** Makes u the app's logged-in user. */
	public static void logIn(QQInformation u) {
		Config.saveQQInfo(u.OpenId, "", u.ID, u.Name, u.CheckKey, u.Gender, u.LoginName, null);
	}

	/** who follows (type 0) or unfollows (-1) target on the stand-in. */
	public static void follow(QQInformation who, String target, int type) throws Exception {
		HashMap<String, Object> m = session(who);
		m.put("userid2", target);
		m.put("type", type);
		assertEquals(1, call("User/Follow2", m, Result.class).Result);
	}

	/** Everyone id follows, as the stand-in has it. */
	public static com.obronix.bean.User[] following(String id) throws Exception {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("userid", id);
		return call("User/FollowList2", m, com.obronix.bean.UserResult.class).Data;
	}

	public static void post(QQInformation who, String content) throws Exception {
		HashMap<String, Object> m = session(who);
		m.put("content", content);
		m.put("imagecount", 0);
		assertEquals(1, AppTest.standIn(true, API + "Weibo/New", m, Result.class).Result);
	}

	public static HashMap<String, Object> session(QQInformation who) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("userid", who.ID);
		m.put("checkkey", who.CheckKey);
		m.put("serviceid", Config.getUniqueID());
		return m;
	}

	static <T extends Serializable> T call(String path, HashMap<String, Object> m, Class<T> c) throws Exception {
		return AppTest.standIn(API + path, m, c);
	}
}
