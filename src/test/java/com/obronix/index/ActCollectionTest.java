/*
 * Checks ActCollection, the list of accounts a user follows. Given INTENT_KEY_ID it shows that
 * user's list; with action "1" it shows the logged-in user's own tab. The list has one extra row
 * before and one after the data rows, so 9 follows give 11 rows. Users and follows are created
 * through People. popup reaches the adapter's private popup field by reflection to press buttons
 * inside it.
 */
package com.obronix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;
import com.obronix.login.HuiHuiUserLoginActivity;

import ht.IndividualPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActCollectionTest extends AppTest {

	/** The names the list shows, in order, each after its letter where a new letter starts. */
	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// populateItems builds the list's children. The loop skips position 0 and the last
		// position, the two rows around the data.
		shadowOf(list).populateItems();
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView alpha = (TextView) row.findViewById(R.id.collection_alpha);
			// The letter is visible only on the first row of each letter, so each letter appears
			// once before its names.
			if (alpha.getVisibility() == View.VISIBLE)
				b.append(alpha.getText()).append(' ');
			b.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(' ');
		}
		// trim drops the space left after the last name.
		return b.toString().trim();
	}

	/** Opens the follow popup of row i, presses the popup button id and waits for the row button to show label. */
	static void popup(ListView list, int i, int id, String label) throws Exception {
		TextView button = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.btn_concern);
		button.performClick();
		// With extra rows the list wraps its adapter in a HeaderViewListAdapter, so it is
		// unwrapped before the popup field is read.
		Object adapter = list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
		Field f = adapter.getClass().getDeclaredField("popup");
		f.setAccessible(true);
		((PopupWindow) f.get(adapter)).getContentView().findViewById(id).performClick();
		waitFor(() -> label.equals(button.getText().toString()));
	}

	@Test
	public void anotherUsersListIsSortedByLetterFiltersByPinyinAndOpensHomePages() throws Exception {
		QQInformation someone = People.register("acs");
		// Nine follows, three users and six companies, plus the two extra rows give the 11 awaited
		// below.
		for (String id : new String[] { "u01", "u02", "u03", "c01", "c02", "c03", "c04", "c05", "c06" })
			People.follow(someone, id, 0);
		ActCollection a = Robolectric.buildActivity(ActCollection.class,
				new Intent().putExtra(ActCollection.INTENT_KEY_ID, someone.ID)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.huihui_collectionlist);
		waitFor(() -> list.getAdapter().getCount() == 11);
		// The back button shows only when someone else's list is viewed.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_back).getVisibility());
		assertEquals("D 东方轮胎 L 李四 绿野家居 S 申城配件 W 王五 X 星辰电子 Y 远航汽车 云帆智能 Z 张三", rows(list));
		View bar = a.findViewById(R.id.huihui_fast_scroller);
		// The touch falls in the middle of the last of 27 equal bands of the bar, and the letter
		// shown for it is Z.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 26.5f / 27, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Z", ((TextView) a.findViewById(R.id.fast_position)).getText().toString());
		// The jump scrolls the list so that the Z row at position 9 is visible.
		assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 9);

		// a refresh that the stand-in refuses keeps the rows
		a.getIntent().putExtra(ActCollection.INTENT_KEY_ID, "nobody");
		a.onRefresh();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh still closes its progress dialog, and the list keeps its 11 rows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(11, list.getAdapter().getCount());

		EditText search = (EditText) a.findViewById(R.id.huihui_collection_search);
		// The search matches pinyin initials, full pinyin or the characters themselves; each query
		// here leaves one name under its letter.
		search.setText("zs");
		assertEquals("Z 张三", rows(list));
		search.setText("xingchen");
		assertEquals("X 星辰电子", rows(list));
		search.setText("王");
		assertEquals("W 王五", rows(list));

		// After the last filter only one data row is left, at position 1, and it opens u03's page.
		shadowOf(list).performItemClick(1);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(IndividualPage.class.getName(), page.getComponent().getClassName());
		assertEquals("u03", page.getStringExtra(IndividualPage.INTENT_KEY_USER_ID));
	}

	@Test
	public void myTabUnfollowsAndFollowsAgainFromARow() throws Exception {
		QQInformation me = People.register("acm");
		People.follow(me, "u01", 0);
		People.logIn(me);
		ActCollection a = Robolectric.buildActivity(ActCollection.class, new Intent().setAction("1")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.huihui_collectionlist);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// On the own tab the back button is gone rather than just hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btn_back).getVisibility());
		assertEquals("已关注", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.btn_concern)).getText().toString());

		popup(list, 1, R.id.btn_care_remove, "加关注");
		// People.following confirms that the change reached the follow list, not just the row's
		// label.
		assertEquals(0, People.following(me.ID).length);
		popup(list, 1, R.id.btn_care_add, "已关注");
		assertEquals("u01", People.following(me.ID)[0].UserID);

		a.findViewById(R.id.huihui_btn_concern).performClick();
		// The list's follow button opens the screen for adding people.
		assertEquals(HuiHuiAddPeopleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myTabLoggedOutAsksToLogIn() throws Exception {
		ActCollection a = Robolectric.buildActivity(ActCollection.class, new Intent().setAction("1")).setup().get();
		// Without a login the own tab asks first; confirming opens the login screen.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要跳转到登录页面", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HuiHuiUserLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
