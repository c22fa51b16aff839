/*
 * Tests the exhibitors tab of an exhibition hub. It covers rows sorted by pinyin under
 * first-letter heads, a search box matching name, full pinyin or initials, opening a row's
 * personal page, and a follow button that asks for a login and then adds or removes a follow
 * through a popup. Each test first makes ex01 the current exhibition with openHub, and directory
 * then opens the info hub and starts the tab by hand.
 */
package com.obronix.exhibition;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import CustomClass.Image;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.*;
import android.view.View;
import android.widget.*;
import com.obronix.bean.*;
import com.obronix.expositionapp.*;
import com.obronix.index.People;
import com.obronix.login.HuiHuiUserLoginActivity;
import ht.IndividualPage;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorDirectoryTest extends AppTest {

	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	/** The info tabs install the app's crash handler, which ends the process: the test run keeps its own. */
	@After
	public void keepTheTestsCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/** Opens the exhibitors tab of the hub of ex01 and waits for its four exhibitors. */
	static HuiHuiECompanyAcitivty directory() throws Exception {
		HuiHuiEInfoHomeAcitivty info = Robolectric.buildActivity(HuiHuiEInfoHomeAcitivty.class).setup().get();
		HuiHuiECompanyAcitivty c = tab(info, R.id.infor_company, HuiHuiECompanyAcitivty.class);
		// Waits for all four exhibitors so that later reads by index see the full list.
		waitFor(() -> names(c).size() == 4);
		return c;
	}

	static List<String> names(HuiHuiECompanyAcitivty c) {
		ListView list = c.findViewById(R.id.viplocal_listview);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			l.add(((Image<User>) list.getItemAtPosition(i)).getData().Name);
		return l;
	}

	static View row(HuiHuiECompanyAcitivty c, int i) {
		ListView list = c.findViewById(R.id.viplocal_listview);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void sortsByPinyinUnderLetterHeadsAndFindsByNameOrPinyin() throws Exception {
		openHub("展会", "ex01");
		HuiHuiECompanyAcitivty c = directory();
		assertEquals(List.of("绿野家居", "星辰电子", "远航汽车", "云帆智能"), names(c));
		// A head shows only where the first letter changes: 远航 and 云帆 share Y, so the fourth row
		// has none.
		String[] heads = { "L", "X", "Y", null };
		for (int i = 0; i < 4; i++) {
			TextView head = row(c, i).findViewById(R.id.collection_alpha);
			assertEquals(heads[i], head.getVisibility() == View.VISIBLE ? head.getText().toString() : null);
		}
		EditText search = c.findViewById(R.id.et_companySearch);
		// Initials, full pinyin and Chinese text each narrow the list to one name, and clearing
		// the box brings all four back.
		String[][] finds = { { "yf", "云帆智能" }, { "xingchen", "星辰电子" }, { "家居", "绿野家居" } };
		for (String[] find : finds) {
			search.setText(find[0]);
			assertEquals(List.of(find[1]), names(c));
		}
		search.setText("");
		assertEquals(4, names(c).size());

		Intent page = tapRow(c.findViewById(R.id.viplocal_listview), 1);
		assertStarted(IndividualPage.class, page);
		assertEquals("c01", page.getStringExtra("KEY_USER_ID"));
		// A pause and resume, as on returning from that page, must leave the list shown.
		c.onPause();
		c.onResume();
		assertEquals(View.VISIBLE, c.findViewById(R.id.viplocal_listview).getVisibility());
	}

	static View popupButton(int id) {
		// Reads a button from the last popup the app showed, which is the follow popup opened by
		// the previous tap.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	@Test
	public void followingAnExhibitorNeedsALoginThenFollowsAndUnfollows() throws Exception {
		openHub("展会", "ex01");
		Button follow = row(directory(), 1).findViewById(R.id.btn_concern);
		follow.performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未登录", shadowOf(login).getTitle().toString());
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click, which must start the login screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertStarted(HuiHuiUserLoginActivity.class, lastStarted());

		People.logIn(People.register("看展"));
		// A User with only UserID c01 is used to ask isCared about that exhibitor after each
		// change.
		User c01 = new User();
		c01.UserID = "c01";
		// The directory is opened again after login so that its rows are rebuilt for the logged-in
		// user.
		follow = row(directory(), 1).findViewById(R.id.btn_concern);
		assertEquals("加关注", follow.getText().toString());
		follow.performClick();
		// While the exhibitor is not followed the popup offers only add, and once followed it
		// offers only remove.
		assertEquals(View.GONE, popupButton(R.id.btn_care_remove).getVisibility());
		popupButton(R.id.btn_care_add).performClick();
		waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已关注", follow.getText().toString());
		assertTrue(c01.isCared());

		follow.performClick();
		assertEquals(View.GONE, popupButton(R.id.btn_care_add).getVisibility());
		popupButton(R.id.btn_care_remove).performClick();
		waitFor(() -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加关注", follow.getText().toString());
		assertFalse(c01.isCared());
	}
}
