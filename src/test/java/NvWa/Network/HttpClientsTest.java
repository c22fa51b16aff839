package NvWa.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obronix.bean.BbsPosts;
import com.obronix.bean.Exhibition;
import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.bean.Share;
import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;

/** The app's wire format against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest extends AppTest {
	private static final String ROOT = "http://service.example/Exhibition/";

	private Bundle reply;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			reply = msg.getData();
		}
	};

	private Bundle await() throws Exception {
		waitFor(() -> reply != null);
		Bundle b = reply;
		reply = null;
		return b;
	}

	private QQInformation login(String phone, String password) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("logintype", 2);
		map.put("username", phone);
		map.put("password", password);
		return standIn(ROOT + "User/UserLogin", map, QQInformation.class);
	}

	private HashMap<String, Object> session(QQInformation user) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("serviceid", Config.getUniqueID());
		map.put("userid", user.ID);
		map.put("checkkey", user.CheckKey);
		return map;
	}

	@Test
	public void gzipRoundTripAndPlainBodiesFail() throws Exception {
		byte[] json = "{\"id\":\"ex01\"}".getBytes("utf-8");
		assertArrayEquals(json, GZipUtils.decompress(GZipUtils.compress(json)));
		try {
			GZipUtils.decompress(json);
			throw new AssertionError("a plain body must not pass as gzip");
		} catch (IOException expected) {
		}
	}

	@Test
	public void postUploadAndDownloadSpeakTheStandInsFormat() throws Exception {
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("page", 1);
		query.put("type", "市场");
		query.put("citycode", "");
		query.put("time", "");
		query.put("orderby", "");
		query.put("key", "");
		Exhibition[] markets = standIn(ROOT + "Home/List", query, Exhibition[].class);
		assertEquals(2, markets.length);
		for (Exhibition e : markets)
			assertEquals("市场", e.CateName);

		QQInformation user = login("13800000001", "123456");
		assertEquals(1, user.Result);
		HashMap<String, Object> small = new HashMap<String, Object>();
		small.put("id", user.ID);
		small.put("width", 100);
		HttpClients.DownFile(ROOT + "Home/Image", small, handler);
		byte[] figure = await().getByteArray("Data");
		assertTrue(figure.length >= 100);
		HashMap<String, Object> upload = session(user);
		upload.put("figure", figure);
		HttpClients.UploadData("https://service.example/Exhibition/User/UploadUserFigure", upload, QQInformation.class, handler, 6000);
		assertEquals(1, ((QQInformation) await().getSerializable("Data")).Result);

		HttpClients.DownFile(ROOT + "Home/Image", user.ID, handler);
		assertArrayEquals(figure, await().getByteArray("Data"));
	}

	@Test
	public void aStaleCheckKeyIsRefused() throws Exception {
		QQInformation first = login("13800000003", "654321");
		QQInformation second = login("13800000003", "654321");
		assertEquals(101, standIn(ROOT + "User/GetUserInfo", session(first), QQInformation.class).Result);
		assertEquals(1, standIn(ROOT + "User/GetUserInfo", session(second), QQInformation.class).Result);
	}

	@Test
	public void aTimeCursorPastTheLastPostEndsTheList() throws Exception {
		QQInformation user = login("13900000004", "expo1234");
		HashMap<String, Object> post = session(user);
		post.put("content", "第一条");
		post.put("imagecount", 0);
		HttpClients.UploadData(ROOT + "Weibo/New", post, Share.class, handler, 30000);
		assertEquals(1, ((Share) await().getSerializable("Data")).Result);

		HashMap<String, Object> list = new HashMap<String, Object>();
		list.put("userid", user.ID);
		list.put("time", 0);
		BbsPosts page = standIn(ROOT + "Weibo/List", list, BbsPosts.class);
		assertTrue(page.Data.length >= 1);
		list.put("time", page.Data[page.Data.length - 1].CreateTime);
		assertEquals(0, standIn(ROOT + "Weibo/List", list, BbsPosts.class).Data.length);
	}
}
