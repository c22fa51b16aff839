/*
 * Tests the individual page for a company, for a person, and for an unknown id. A page counts as
 * loaded once its title no longer reads 主页. Its tags, buttons and menu entries are then clicked,
 * and each started intent is checked for its target and extras. Follow and unfollow are checked
 * against the server's following list and the collection screen, and following while logged out
 * leads to the login screen.
 */
package ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obronix.bean.QQInformation;
import com.obronix.bean.User;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.HuiHuiCompanyProActivity;
import com.obronix.expositionapp.HuiHuiPersonDtailActivity;
import com.obronix.expositionapp.R;
import com.obronix.index.ActCollection;
import com.obronix.index.ActFans;
import com.obronix.index.People;
import com.obronix.login.HuiHuiUserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndividualPageTest extends AppTest {

	/**
	 * The title changes only after the page's data arrived, so returning after the wait means the
	 * header and tags are filled.
	 */
	static IndividualPage open(String userId) throws Exception {
		IndividualPage page = Robolectric.buildActivity(IndividualPage.class,
				new Intent().putExtra(IndividualPage.INTENT_KEY_USER_ID, userId)).setup().get();
		waitFor(() -> !"主页".equals(text(page, R.id.tv_title)));
		return page;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Idles the main looper so that work the click posted has run; the result is null when nothing
	 * was started.
	 */
	static Intent click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void companyPageShowsItsHeaderAndTagsLeadToItsPages() throws Exception {
		// Company c01 shows its name and phone together in the header, one news item and two
		// products in its counters.
		IndividualPage page = open("c01");
		assertEquals("星辰电子", text(page, R.id.tv_title));
		assertEquals("企业", text(page, R.id.tvUp1));
		assertEquals("星辰电子 13900000001", text(page, R.id.tv_my_name));
		// The counters and their labels are joined with spaces so that a single comparison covers
		// all four.
		assertEquals("1 新鲜事 2 产品", text(page, R.id.tvUp3) + " " + text(page, R.id.tvDown3) + " "
				+ text(page, R.id.tvUp4) + " " + text(page, R.id.tvDown4));
		// Only a company page shows the fifth tag; a person's page leaves it invisible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.llTag5).getVisibility());

		Intent detail = click(page, R.id.llTag1);
		HuiHuiPersonDtailActivity d = Robolectric.buildActivity(HuiHuiPersonDtailActivity.class, detail).setup().get();
		assertEquals(View.VISIBLE, d.findViewById(R.id.company_lin).getVisibility());
		assertEquals("星辰电子|星辰X1 新品首发", text(d, R.id.company_name) + "|" + text(d, R.id.company_intro));

		assertEquals("c01", click(page, R.id.llTag3).getStringExtra("company_id_jhj"));
		Intent products = click(page, R.id.llTag4);
		assertEquals(HuiHuiCompanyProActivity.class.getName(), products.getComponent().getClassName());
		assertEquals("c01", products.getStringExtra("companyId"));
		Intent guide = click(page, R.id.bt_navigation);
		assertEquals(Navigation.class.getName(), guide.getComponent().getClassName());
		assertEquals("c01", guide.getStringExtra("ID"));

		click(page, R.id.llTag5);
		// The fifth tag opens a popup held in the private field pw; its content lives outside the
		// activity's view tree, so it is reached through reflection.
		Field f = IndividualPage.class.getDeclaredField("pw");
		f.setAccessible(true);
		View more = ((PopupWindow) f.get(page)).getContentView();
		more.findViewById(R.id.llTag6).performClick();
		Intent follows = shadowOf(page).getNextStartedActivity();
		assertEquals(ActCollection.class.getName(), follows.getComponent().getClassName());
		assertEquals("c01", follows.getStringExtra(ActCollection.INTENT_KEY_ID));

		click(page, R.id.bt_menu);
		// The menu's add-to-contact entry starts an ACTION_INSERT with the company phone and name,
		// and choosing it closes the menu.
		Intent contact = click(page, R.id.menu_add_to_contact);
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("13900000001 星辰电子", contact.getStringExtra("phone") + " " + contact.getStringExtra("name"));
		assertEquals(View.GONE, page.findViewById(R.id.ll_menu).getVisibility());
	}

	@Test
	public void personPageShowsPostsAndItsMenuAtsAndGoesHome() throws Exception {
		QQInformation author = People.register("ipa");
		People.post(author, "今天去看展", null);
		People.logIn(People.register("ipv"));
		IndividualPage page = open(author.ID);
		assertEquals("个人", text(page, R.id.tvUp1));
		// The list is filled asynchronously, so the counters are read only once it holds two
		// items.
		waitFor(() -> page.lv.getAdapter().getCount() == 2);
		assertEquals("1", text(page, R.id.tvUp2));
		assertEquals("今天去看展", text(page, R.id.tv_content));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.llTag5).getVisibility());
		Intent posts = click(page, R.id.llTag2);
		// The posts tag passes the title "<name>的微博", mode 2 and the author's id.
		assertEquals(author.Name + "的微博 2 " + author.ID, posts.getStringExtra("KEY_TITLE") + " "
				+ posts.getIntExtra("KEY_MODE", -1) + " " + posts.getStringExtra("USER"));
		assertEquals(author.ID, click(page, R.id.llTag3).getStringExtra(ActCollection.INTENT_KEY_ID));
		assertEquals(author.ID, click(page, R.id.llTag4).getStringExtra(ActFans.FAN_USER_ID));

		click(page, R.id.bt_menu);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_menu).getVisibility());
		// A person's menu hides add-to-contact and offers an @ entry, which opens NewShare with
		// the author's name as the only list item.
		assertEquals(View.GONE, page.findViewById(R.id.menu_add_to_contact).getVisibility());
		assertEquals("@她", text(page, R.id.menu_at));
		Intent at = click(page, R.id.menu_at);
		assertEquals(NewShare.class.getName(), at.getComponent().getClassName());
		assertEquals(Arrays.asList(author.Name), at.getStringArrayListExtra("ID_LIST"));
		Intent home = click(page, R.id.menu_return_first_page);
		// Going home passes 0 under the extra key "0".
		assertEquals(0, home.getIntExtra("0", -1));
	}

	@Test
	public void followAndUnfollowFromAPageShowInMyFollowingList() throws Exception {
		QQInformation other = People.register("ipf");
		QQInformation me = People.register("ipm");
		People.logIn(me);
		IndividualPage page = open(other.ID);
		TextView care = (TextView) page.findViewById(R.id.bt_care);
		assertEquals("加关注", care.getText().toString());
		care.performClick();
		waitFor(() -> "已关注".equals(care.getText().toString()));
		assertEquals(other.ID, People.following(me.ID)[0].UserID);

		// Action "1" makes the collection screen list whom the logged-in user follows; with one
		// followed user it holds three items, and the followed user is at position 1.
		ActCollection mine = Robolectric.buildActivity(ActCollection.class, new Intent().setAction("1")).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.huihui_collectionlist);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(other.Name, ((CustomClass.Image<User>) list.getItemAtPosition(1)).getData().Name);

		click(page, R.id.bt_menu);
		assertEquals("取消关注", text(page, R.id.menu_care));
		click(page, R.id.menu_care);
		waitFor(() -> "加关注".equals(care.getText().toString()));
		assertEquals(0, People.following(me.ID).length);
		// onRefresh is called directly to reload, and after the unfollow the count drops from
		// three to two.
		mine.onRefresh();
		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void aPageOfNobodyKnownLeavesItsButtonsIdle() throws Exception {
		People.logIn(People.register("ipn"));
		// The page for an unknown id never changes its title, so the wait is on the not-found
		// toast instead.
		IndividualPage page = Robolectric.buildActivity(IndividualPage.class,
				new Intent().putExtra(IndividualPage.INTENT_KEY_USER_ID, "nobody")).setup().get();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// With no user loaded, navigation starts nothing, the menu stays hidden and the follow
		// button starts nothing.
		assertNull(click(page, R.id.bt_navigation));
		click(page, R.id.bt_menu);
		assertEquals(View.GONE, page.findViewById(R.id.ll_menu).getVisibility());
		assertNull(click(page, R.id.bt_care));
	}

	@Test
	public void followingNeedsALoginAfterWhichPagesKnowWhomIFollow() throws Exception {
		// Following while logged out starts the login screen.
		Intent login = click(open("u03"), R.id.bt_care);
		assertEquals(HuiHuiUserLoginActivity.class.getName(), login.getComponent().getClassName());
		QQInformation me = People.register("ipl");
		People.follow(me, "u03", 0);
		People.logIn(me);
		User u03 = new User();
		u03.UserID = "u03";
		// isCared turns true only once the logged-in user's following list has been loaded, so the
		// wait comes before a new page reads it.
		waitFor(() -> u03.isCared());
		assertEquals("取消关注", text(open("u03"), R.id.bt_care));
	}
}
