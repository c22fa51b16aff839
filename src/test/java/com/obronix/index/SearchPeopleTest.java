/*
 * Tests people search. HuiHuiAddPeopleActivity's buttons start the scanner and
 * HuiHuiSearchCareActivity. A search with a key that matches starts HuiHuiSearchResultActivty and
 * leaves the key in that class's static field. The result list loads 20 people per page and adds
 * the next page once when scrolled to its end. A row can be followed from its popup or tapped to
 * open that user's page. An empty or unmatched key only shows a toast and starts nothing.
 */
package com.obronix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SearchPeopleTest extends AppTest {

	/**
	 * Builds a fresh search screen, types the key and presses OK. It returns without waiting,
	 * because results come back from the server later.
	 */
	static HuiHuiSearchCareActivity search(String key) {
		HuiHuiSearchCareActivity s = Robolectric.buildActivity(HuiHuiSearchCareActivity.class).setup().get();
		((EditText) s.findViewById(R.id.search_edittext)).setText(key);
		s.findViewById(R.id.search_add_ok).performClick();
		return s;
	}

	@Test
	public void addPeopleSearchesPageByPageAndFollowsAResult() throws Exception {
		String key = "sp";
		// Five random letters after "sp" (for example "spqwert") make a key that only the accounts
		// registered here match, since their nicknames start with it.
		for (int i = 0; i < 5; i++)
			key += (char) ('a' + new Random().nextInt(26));
		// Twenty-one matches leave one for the second page: 20, then 21.
		QQInformation[] found = new QQInformation[21];
		for (int i = 0; i < found.length; i++)
			found[i] = People.register(key);
		QQInformation me = People.register("spm");
		People.logIn(me);

		HuiHuiAddPeopleActivity add = Robolectric.buildActivity(HuiHuiAddPeopleActivity.class).setup().get();
		add.findViewById(R.id.concern_sweep).performClick();
		Intent scan = shadowOf(add).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("get_my_position", scan.getAction());
		add.findViewById(R.id.concern_search).performClick();
		assertEquals(HuiHuiSearchCareActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		HuiHuiSearchCareActivity s = search(key);
		// The result screen is started only after the server answers. peek leaves the intent in
		// place so it can be taken below.
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals(key, HuiHuiSearchResultActivty.key);
		HuiHuiSearchResultActivty r = Robolectric.buildActivity(HuiHuiSearchResultActivty.class,
				shadowOf(s).getNextStartedActivity()).setup().get();
		ListView list = (ListView) r.findViewById(R.id.resut_list);
		waitFor(() -> list.getAdapter().getCount() == 20);
		// Selecting row 19, the last one loaded, and then idling the main looper lays the list out
		// at its end before the scroll events are sent.
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		// the list stops at its end twice before the next page comes: that page is added once
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// With one match on the second page, a second append would show 22 instead of 21.
		settle();
		assertEquals(21, list.getAdapter().getCount());

		// Row 20 is the 21st account; following it makes it the only entry in me's following list.
		ActCollectionTest.popup(list, 20, R.id.btn_care_add, "已关注");
		assertEquals(found[20].ID, People.following(me.ID)[0].UserID);
		shadowOf(list).performItemClick(20);
		assertEquals(found[20].ID, shadowOf(r).getNextStartedActivity().getStringExtra(IndividualPage.INTENT_KEY_USER_ID));
	}

	@Test
	public void anEmptyKeyOrNobodyFoundSaysSo() throws Exception {
		// The empty-key toast appears at once, without any request.
		HuiHuiSearchCareActivity s = search("");
		assertEquals("搜索不能为空.", ShadowToast.getTextOfLatestToast());
		// A key that includes nanoTime matches no one. The toast needs a server reply, hence the
		// wait.
		search("nobody" + System.nanoTime());
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("您所查找"));
		assertEquals("您所查找的联系人不存在", ShadowToast.getTextOfLatestToast());
		// Only s, the empty-key screen, is checked for a start; the second search's screen is not
		// kept.
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
