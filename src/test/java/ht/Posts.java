package ht;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obronix.bean.BbsPost;
import com.obronix.bean.BbsPosts;
import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;

import NvWa.Network.HttpClients;

import java.util.HashMap;
import java.util.Random;

/** Test set-up through the stand-in: fresh accounts, follows and posts, made as the app makes them. */
final class Posts {
	static final String HOST = "http://service.example/Exhibition/";
	private static final Random random = new Random();

	/** Sends one request with the app's client and waits for the reply. */
	static <T> T call(boolean upload, String path, HashMap<String, Object> map, Class<T> c) throws Exception {
		final Bundle[] reply = new Bundle[1];
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		};
		if (upload)
			HttpClients.UploadData(HOST + path, map, c, h, 30000);
		else
			HttpClients.PostData(HOST + path, map, c, h);
		AppTest.waitFor(() -> reply[0] != null);
		assertEquals(0, reply[0].getInt("Type"));
		return c.cast(reply[0].getSerializable("Data"));
	}

	/** A new QQ account (nickname prefix + digits), logged in on the stand-in; not stored in the app. */
	static QQInformation newUser(String prefix) throws Exception {
		String openid = "T" + Math.abs(random.nextLong());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("openid", openid);
		map.put("nickname", prefix + random.nextInt(100000000));
		map.put("gender", "男");
		assertEquals(1, call(false, "User/UserRegister", map, QQInformation.class).Result);
		map = new HashMap<String, Object>();
		map.put("openid", openid);
		map.put("logintype", 1);
		map.put("serviceid", Config.getUniqueID());
		QQInformation u = call(false, "User/UserLogin", map, QQInformation.class);
		assertEquals(1, u.Result);
		return u;
	}

	/** Stores the login as the QQ login does. */
	static void logIn(QQInformation u) {
		Config.saveQQInfo(u.OpenId, u.AccessToken, u.ID, u.Name, u.CheckKey, u.Gender, u.LoginName, null);
	}

	private static HashMap<String, Object> session(QQInformation u) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", u.ID);
		map.put("checkkey", u.CheckKey);
		map.put("serviceid", Config.getUniqueID());
		return map;
	}

	/** me follows target on the stand-in and in the local follow list, as a home page's follow button does. */
	static void follow(QQInformation me, QQInformation target) throws Exception {
		HashMap<String, Object> map = session(me);
		map.put("userid2", target.ID);
		map.put("type", 0);
		assertEquals(1, call(false, "User/Follow2", map, Result.class).Result);
		User user = new User();
		user.UserID = target.ID;
		user.Name = target.Name;
		User.saveCollectionCare(me.ID, user);
	}

	/** A post by u, in 汇聊 or (zhadui non-null) on a group board, with the given pictures. */
	static void share(QQInformation u, String content, String zhadui, byte[]... images) throws Exception {
		HashMap<String, Object> map = session(u);
		map.put("content", content);
		map.put("imagecount", images.length);
		for (int i = 0; i < images.length; i++)
			map.put("image" + (i + 1), images[i]);
		if (zhadui != null)
			map.put("zhadui", zhadui);
		assertEquals(1, call(true, "Weibo/New", map, Result.class).Result);
	}

	static void comment(QQInformation u, long post, String content) throws Exception {
		HashMap<String, Object> map = session(u);
		map.put("weiboid", post + "");
		map.put("content", content);
		assertEquals(1, call(false, "Weibo/CommentAdd", map, Result.class).Result);
	}

	/** The newest posts of a user as the stand-in lists them. */
	static BbsPost[] of(QQInformation u) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", u.ID);
		map.put("time", 0);
		return call(false, "Weibo/List", map, BbsPosts.class).Data;
	}
}
