/*
 * Drives the fans list against the test server: 21 fresh accounts follow a new user, who is logged
 * in and opens ActFans for their own id. The test checks paging, a retry after a refused page, a
 * name filter, following a fan back, opening a fan's page and a refresh. Throughout, the adapter
 * count is two more than the number of fans shown: 22 for a first page of 20, 23 once the 21st
 * arrives, and 3 when the filter leaves one fan.
 */
package com.obronix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActFansTest extends AppTest {

	@Test
	public void fansComePageByPageFilterAndFollowBack() throws Exception {
		QQInformation me = People.register("afm");
		// Twenty-one fans make the second page hold exactly one, so the count goes from 22 to 23.
		QQInformation[] fans = new QQInformation[21];
		for (int i = 0; i < fans.length; i++) {
			fans[i] = People.register("aff");
			People.follow(fans[i], me.ID, 0);
		}
		People.logIn(me);
		ActFans a = Robolectric.buildActivity(ActFans.class, new Intent().putExtra(ActFans.FAN_USER_ID, me.ID)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.huihui_fanslist);
		waitFor(() -> list.getAdapter().getCount() == 2 + 20);
		// a next page that the stand-in refuses is asked for again by the next load
		setField(a, "userId", "nobody");
		a.onLoadMore();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		setField(a, "userId", me.ID);
		a.onLoadMore();
		waitFor(() -> list.getAdapter().getCount() == 2 + 21);
		// A third load asks past the last fan: the test waits for the progress dialog to close,
		// then checks that the count did not grow.
		a.onLoadMore();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2 + 21, list.getAdapter().getCount());

		EditText search = (EditText) a.findViewById(R.id.huihui_fans_search);
		search.setText(fans[20].Name);
		// Filtering acts on the rows already loaded, with no wait. The matching fan sits at
		// position 1, which the follow popup and the item click below both use.
		assertEquals(3, list.getAdapter().getCount());
		ActCollectionTest.popup(list, 1, R.id.btn_care_add, "已关注");
		assertEquals(fans[20].ID, People.following(me.ID)[0].UserID);
		// the session's check key goes over https
		assertTrue(logged("/Exhibition/User/Follow2", fans[20].ID).startsWith("POST https://"));

		shadowOf(list).performItemClick(1);
		assertEquals(fans[20].ID, shadowOf(a).getNextStartedActivity().getStringExtra(IndividualPage.INTENT_KEY_USER_ID));
		a.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 2 + 20);
		// A refresh reloads only the first page (22 rows) and empties the search box.
		assertEquals("", search.getText().toString());
	}
}
