/*
 * Tests the ZhaDui post list in three uses: the timeline of followed users (KEY_TITLE with
 * hide_button), a group board (KEY_MODE 1 with ZHADUI) and one user's posts (KEY_MODE 2 with
 * USER). open builds the screen and waits for the latest dialog to close. contents and row then
 * find posts by the tv_content text of the rows on screen. Posts, follows and logins are arranged
 * through People before a screen opens. Likes and deletes are checked both on screen and in the
 * stored posts.
 */
package ht;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import CustomClass.MyListView;

import com.obronix.index.People;
import com.obronix.bean.BbsPost;
import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;
import com.obronix.login.HuiHuiUserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZhaDuiTest extends AppTest {

	/** The 汇聊 tab's intent. */
	static Intent timeline() {
		return new Intent().putExtra("KEY_TITLE", "汇聊").putExtra("hide_button", true);
	}

	static ZhaDui open(Intent intent) throws Exception {
		ZhaDui z = Robolectric.buildActivity(ZhaDui.class, intent).setup().get();
		// This assumes setup has shown a dialog while loading; with none, getLatestDialog gives
		// null and the wait fails.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return z;
	}

	/** Contents of the rows on screen, top down. */
	static List<String> contents(Activity z) {
		// Pending main-looper work runs first so the list has laid out its current rows.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = z.findViewById(R.id.listView);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(R.id.tv_content);
			// Rows without a tv_content view, such as a header or footer, are skipped.
			if (tv != null)
				l.add(tv.getText().toString());
		}
		return l;
	}

	static View row(Activity z, String content) {
		ListView lv = z.findViewById(R.id.listView);
		// Only rows laid out now are searched, so a post scrolled off screen ends in the
		// AssertionError below.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(R.id.tv_content);
			if (tv != null && tv.getText().toString().equals(content))
				return lv.getChildAt(i);
		}
		throw new AssertionError("no row " + content);
	}

	@Test
	public void timelineShowsWhomIFollow() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙"), c = People.register("丙");
		// c is not followed, so only a's post may show. In "a [微笑] @name" the emoticon code sits
		// at [2, 6) and the mention starts at 7 and runs to the end, which the span checks below
		// trace.
		People.post(a, "a [微笑] @" + b.Name, null);
		People.post(c, "c", null);
		People.follow(b, a.ID, 0);
		People.logIn(b);
		ZhaDui z = open(timeline());
		assertEquals("汇聊", ((TextView) z.findViewById(R.id.tv_title)).getText().toString());
		// hide_button hides the back button on this tab.
		assertEquals(View.GONE, z.findViewById(R.id.bt_back).getVisibility());
		assertEquals(List.of("a [微笑] @" + b.Name), contents(z));
		Spanned text = (Spanned) ((TextView) row(z, "a [微笑] @" + b.Name).findViewById(R.id.tv_content)).getText();
		ImageSpan[] smiles = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, smiles.length);
		assertEquals(2, text.getSpanStart(smiles[0]));
		assertEquals(6, text.getSpanEnd(smiles[0]));
		ForegroundColorSpan[] names = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, names.length);
		assertEquals(7, text.getSpanStart(names[0]));
		assertEquals(text.length(), text.getSpanEnd(names[0]));
	}

	@Test
	public void loggedOutTimelineAsksToLogInAndLoadsAfterLogin() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙");
		People.post(a, "after login", null);
		People.follow(b, a.ID, 0);
		// Logging out before setup makes the screen ask for a login instead of loading.
		Config.logout();
		ActivityController<ZhaDui> c = Robolectric.buildActivity(ZhaDui.class, timeline()).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未登录", shadowOf(d).getTitle().toString());
		// The positive button is expected to open the login screen.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HuiHuiUserLoginActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		People.logIn(b);
		// Logging in and then pausing and resuming mimics coming back from the login screen; the
		// list must load on that resume.
		c.pause().resume();
		waitFor(() -> contents(c.get()).size() == 1);
		assertEquals(List.of("after login"), contents(c.get()));
	}

	@Test
	public void groupBoardShowsItsPostsAndReloadsAfterSharing() throws Exception {
		QQInformation a = People.register("甲");
		People.post(a, "zd03 one", "zd03");
		People.post(a, "zd02 one", "zd02");
		ZhaDui z = open(new Intent().putExtra("KEY_MODE", 1).putExtra("ZHADUI", "zd03").putExtra("KEY_TITLE", "扎堆"));
		// Board zd03 must show its own post and none from zd02.
		assertTrue(contents(z).contains("zd03 one"));
		assertFalse(contents(z).contains("zd02 one"));
		z.findViewById(R.id.bt_share).performClick();
		Intent share = shadowOf(z).getNextStartedActivity();
		assertEquals(NewShare.class.getName(), share.getComponent().getClassName());
		// The share button hands the board to NewShare as KEY_MODE 1 and KEY_ID, the same extras
		// NewShareTest sends.
		assertEquals(1, share.getIntExtra("KEY_MODE", -1));
		assertEquals("zd03", share.getStringExtra("KEY_ID"));
		// The post is stored before the OK result comes in, so RESULT_OK has to make the board
		// reload to show it.
		People.post(a, "zd03 two", "zd03");
		shadowOf(z).receiveResult(share, Activity.RESULT_OK, null);
		waitFor(() -> contents(z).contains("zd03 two"));
		List<String> l = contents(z);
		// indexOf equal to lastIndexOf shows the reload replaced the rows instead of adding the
		// old post a second time. The new post must come above the old one.
		assertEquals(l.indexOf("zd03 one"), l.lastIndexOf("zd03 one"));
		assertTrue(l.indexOf("zd03 two") < l.indexOf("zd03 one"));
	}

	@Test
	public void personalPostsPageByTime() throws Exception {
		QQInformation a = People.register("甲");
		for (int i = 0; i < 21; i++)
			People.post(a, "p" + i, null);
		ZhaDui z = open(new Intent().putExtra("KEY_MODE", 2).putExtra("USER", a.ID));
		MyListView lv = z.findViewById(R.id.listView);
		// With pages of 20, the list holds 20 posts plus 2 items that are not posts.
		assertEquals(20 + 2, lv.getCount());
		assertEquals("p20", contents(z).get(0));
		// The first scroll brings in the 21st post. The second finds nothing more, so the count
		// stays at 21 + 2.
		scrollToTheEnd(lv);
		assertEquals(21 + 2, lv.getCount());
		scrollToTheEnd(lv);
		assertEquals(21 + 2, lv.getCount());
		List<String> l = contents(z);
		// The oldest post, p0, ends up last because posts are ordered newest first.
		assertEquals("p0", l.get(l.size() - 1));
	}

	/** Scrolls to the last post, lets the list come to rest with its footer in view and waits for the next page. */
	static void scrollToTheEnd(MyListView lv) throws Exception {
		// With one item ahead of the posts and the footer last, count - 2 is the last post: for 20
		// posts, 22 - 2 = 20.
		lv.setSelection(lv.getCount() - 2);
		// 100 ms passes so the selection settles before the idle scroll state is sent, which
		// should start loading the next page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TextView footer = lv.findViewById(R.id.ending_tipsTextView);
		// The footer switches to its loading text at once and back to its idle text when the page
		// arrives, which is what the wait watches.
		assertEquals("正在加载...", footer.getText().toString());
		waitFor(() -> footer.getText().toString().equals("加载更多"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void likeAndUnlike() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙");
		People.post(a, "like me", null);
		People.logIn(b);
		ZhaDui z = open(new Intent().putExtra("KEY_MODE", 2).putExtra("USER", a.ID));
		View zan = row(z, "like me").findViewById(R.id.bt_zan);
		zan.performClick();
		// The count on the button changes before the stored Zan does, so it is checked at once and
		// the stored value is awaited afterwards.
		assertEquals("1", ((TextView) zan.findViewById(R.id.tv_zan)).getText().toString());
		waitFor(() -> People.posts(a)[0].Zan == 1);
		zan.performClick();
		assertEquals("0", ((TextView) zan.findViewById(R.id.tv_zan)).getText().toString());
		waitFor(() -> People.posts(a)[0].Zan == 0);
		// A second click undoes the like, both in the stored count and in the isZan flag.
		assertFalse(BbsPost.get(People.posts(a)[0].ID + "").isZan());
	}

	@Test
	public void deleteMyPost() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙");
		People.post(a, "theirs", null);
		People.post(b, "mine", null);
		People.follow(b, a.ID, 0);
		People.logIn(b);
		ZhaDui z = open(timeline());
		// Another user's post keeps its delete button INVISIBLE, which still takes up its space in
		// the row.
		assertEquals(View.INVISIBLE, row(z, "theirs").findViewById(R.id.bt_delete).getVisibility());
		long id = People.posts(b)[0].ID;
		row(z, "mine").findViewById(R.id.bt_delete).performClick();
		// Deleting asks for confirmation, and the positive button gives it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !contents(z).contains("mine"));
		assertEquals(List.of("theirs"), contents(z));
		assertEquals(0, People.posts(b).length);
		// BbsPost.get gives null for a deleted id.
		assertNull(BbsPost.get(id + ""));
	}

	@Test
	public void rowOpensAuthorCommentsAndPicture() throws Exception {
		QQInformation a = People.register("甲");
		// The byte array becomes the post's one picture, and its stored Images id names the file
		// the viewer opens.
		People.post(a, "with picture", "zd05", new byte[] { 1, 2, 3 });
		ZhaDui z = open(new Intent().putExtra("KEY_MODE", 1).putExtra("ZHADUI", "zd05"));
		View row = row(z, "with picture");
		// A tap on the row's root opens the author's page, passing the ID as KEY_USER_ID.
		row.findViewById(R.id.root).performClick();
		Intent home = shadowOf(z).getNextStartedActivity();
		assertEquals(IndividualPage.class.getName(), home.getComponent().getClassName());
		assertEquals(a.ID, home.getStringExtra("KEY_USER_ID"));
		row.findViewById(R.id.bt_comment).performClick();
		Intent detail = shadowOf(z).getNextStartedActivity();
		assertEquals(Weibo.class.getName(), detail.getComponent().getClassName());
		assertEquals(People.posts(a)[0].ID + "", detail.getStringExtra("KEY_ID"));
		GridView gv = row.findViewById(R.id.gridView);
		assertEquals(1, gv.getChildCount());
		gv.getChildAt(0).performClick();
		Intent view = shadowOf(z).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The picture is handed to an outside viewer as ACTION_VIEW on a local file named after
		// the Images id with ".jpg".
		assertTrue(view.getData().getPath().endsWith("/" + People.posts(a)[0].Images + ".jpg"));
	}
}
