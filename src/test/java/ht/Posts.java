package ht;

import static org.junit.Assert.assertEquals;

import com.obronix.bean.BbsPost;
import com.obronix.bean.BbsPosts;
import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.expositionapp.AppTest;
import com.obronix.index.People;

import java.io.Serializable;
import java.util.HashMap;

/** Test set-up through the stand-in: fresh accounts, follows and posts, made as the app makes them. */
final class Posts {
	static final String HOST = "http://service.example/Exhibition/";

	/** Sends one request with the app's client and waits for the reply. */
	static <T extends Serializable> T call(boolean upload, String path, HashMap<String, Object> map, Class<T> c) throws Exception {
		return AppTest.standIn(upload, HOST + path, map, c);
	}

	private static HashMap<String, Object> session(QQInformation u) {
		return People.session(u);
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
