package com.obronix.expositionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.obronix.bean.QQInformation;
import com.obronix.bean.Result;
import com.obronix.bean.User;
import com.obronix.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {

	@Test
	public void opensOnHomeAndTheMenuSwitchesTabs() {
		HuiHuiIndexGroupActivity a = Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup().get();
		TabHost tabs = a.getTabHost();
		assertEquals(0, tabs.getCurrentTab());
		int[] items = { R.id.huihui_talk, R.id.huihui_concern, R.id.huihui_me, R.id.huihui_index };
		int[] expected = { 1, 2, 3, 0 };
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			assertEquals(expected[i], tabs.getCurrentTab());
		}
	}

	@Test
	public void storesWhomTheLoggedInUserFollows() throws Exception {
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("logintype", 2);
		login.put("username", "13900000002");
		login.put("password", "expo1234");
		QQInformation me = standIn("http://api.example/Exhibition/User/UserLogin", login, QQInformation.class);
		HashMap<String, Object> follow = new HashMap<String, Object>();
		follow.put("userid", me.ID);
		follow.put("userid2", "c04");
		follow.put("type", 0);
		follow.put("serviceid", Config.getUniqueID());
		follow.put("checkkey", me.CheckKey);
		assertEquals(1, standIn("http://api.example/Exhibition/User/Follow2", follow, Result.class).Result);
		Config.savePhoneInfo(me.MobilePhone, me.ID, me.Name, me.CheckKey, me.Gender, me.LoginName, null);
		waitFor(() -> !User.getCollectionList(me.ID).isEmpty());
		User.delAllCollectionCare();

		Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		waitFor(() -> !User.getCollectionList(me.ID).isEmpty());
		assertEquals("c04", User.getCollectionList(me.ID).get(0).UserID);
	}

	@Test
	public void sendsTheDeviceInfoOnce() throws Exception {
		Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		waitFor(() -> Config.sharedPreferences.getBoolean("InfoUploaded", false));
		assertTrue(Config.sharedPreferences.getBoolean("InfoUploaded", false));
	}
}
