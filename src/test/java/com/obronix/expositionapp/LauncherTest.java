/*
 * Checks the tabbed home activity. Menu items switch TabHost tabs, and an INTENT_KEY_PAGE extra
 * delivered to the running activity chooses a tab. Setting the activity up also starts background
 * work: it stores whom the logged-in user follows and uploads device info, which the tests observe
 * through User and Config.sharedPreferences.
 */
package com.obronix.expositionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TabHost;

import com.obronix.bean.QQInformation;
import com.obronix.bean.User;
import com.obronix.common.Config;
import com.obronix.index.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {

	@Test
	public void opensOnHomeAndTheMenuSwitchesTabs() {
		HuiHuiIndexGroupActivity a = Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup().get();
		TabHost tabs = a.getTabHost();
		assertEquals(0, tabs.getCurrentTab());
		int[] items = { R.id.huihui_talk, R.id.huihui_concern, R.id.huihui_me, R.id.huihui_index };
		// Each click starts from the tab the previous one chose, so the last item must bring the
		// host back to tab 0.
		int[] expected = { 1, 2, 3, 0 };
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			assertEquals(expected[i], tabs.getCurrentTab());
		}
	}

	@Test
	public void anIntentForAPageOpensThatTab() {
		ActivityController<HuiHuiIndexGroupActivity> c = Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		// newIntent goes to the activity that is already running, so the tab changes without
		// recreating it.
		c.newIntent(new Intent().putExtra(HuiHuiIndexGroupActivity.INTENT_KEY_PAGE, 3));
		assertEquals(3, c.get().getTabHost().getCurrentTab());
		c.newIntent(new Intent().putExtra(HuiHuiIndexGroupActivity.INTENT_KEY_PAGE, 0));
		assertEquals(0, c.get().getTabHost().getCurrentTab());
	}

	@Test
	public void storesWhomTheLoggedInUserFollows() throws Exception {
		QQInformation me = People.register("启");
		People.follow(me, "c04", 0);
		People.logIn(me);
		waitFor(() -> !User.getCollectionList(me.ID).isEmpty());
		// Clearing the local follows after login means the later check can pass only if the
		// activity setup loads them again.
		User.delAllCollectionCare();

		Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		waitFor(() -> !User.getCollectionList(me.ID).isEmpty());
		assertEquals("c04", User.getCollectionList(me.ID).get(0).UserID);
	}

	@Test
	public void sendsTheDeviceInfoOnce() throws Exception {
		Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		// InfoUploaded defaults to false, so it becomes true only once the upload has recorded
		// itself.
		waitFor(() -> Config.sharedPreferences.getBoolean("InfoUploaded", false));
		assertTrue(Config.sharedPreferences.getBoolean("InfoUploaded", false));
	}
}
