/*
 * Tests the Weibo post-detail screen: reading a post with its comments, replying to and deleting
 * comments through the dialog a tapped comment opens, paging comments at the end of the list, and
 * the empty-comment, emoticon and friend-mention inputs. open builds the screen for a post id and
 * waits until the first load is done and the post header is in the list. The other helpers reach
 * into the screen's adapter and list view. Data is prepared through People before the screen
 * opens, and stored comment counts are read back from People after each change.
 */
package ht;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.obronix.index.People;
import com.obronix.bean.BbsComment;
import com.obronix.bean.QQInformation;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest extends AppTest {

	static Weibo open(long post) throws Exception {
		Weibo w = Robolectric.buildActivity(Weibo.class, new Intent().putExtra("KEY_ID", post + "")).setup().get();
		// Loading runs in the background. The wait also requires the header to be attached,
		// because tapComment counts rows from it.
		waitFor(() -> !w.isLoading && w.headView.getParent() != null);
		return w;
	}

	/** The dialog a tap on the comment at position i opens, with its items. */
	static AlertDialog tapComment(Weibo w, int i) {
		shadowOf(Looper.getMainLooper()).idle();
		// Child 0 of the list is the post header, so comment i is child i + 1. Idling first makes
		// sure the rows are laid out.
		w.listView.getChildAt(i + 1).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static int count(Weibo w) {
		return ((BaseAdapter) w.listAdapter).getCount();
	}

	static String comment(Weibo w, int i) {
		return ((BbsComment) ((BaseAdapter) w.listAdapter).getItem(i)).Content;
	}

	static String items(AlertDialog d) {
		return Arrays.toString(shadowOf(d).getItems());
	}

	@Test
	public void commentReplyAndDelete() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙");
		People.post(a, "the post", null);
		long id = People.posts(a)[0].ID;
		People.comment(a, id, "by the author");
		People.logIn(b);
		Weibo w = open(id);
		assertEquals("the post", ((TextView) w.headView.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(1, count(w));
		EditText et = w.findViewById(R.id.et_content);

		AlertDialog d = tapComment(w, 0);
		// Another user's comment offers only a reply. Choosing it prefills "@name " so the typed
		// text follows the mention.
		assertEquals("[评论@" + a.Name + "]", items(d));
		shadowOf(d).clickOnItem(0);
		et.append("hi");
		assertEquals("@" + a.Name + " hi", et.getText().toString());

		w.findViewById(R.id.bt_send).performClick();
		waitFor(() -> count(w) == 2);
		assertEquals("", et.getText().toString());
		assertEquals("评论:2        赞:0", ((TextView) w.headView.findViewById(R.id.tv_detail)).getText().toString());
		assertEquals(2, People.posts(a)[0].Comment);

		// Newest comments come first, so position 0 is now b's own reply, which adds the delete
		// item ahead of the reply item.
		d = tapComment(w, 0);
		assertEquals("[删除评论, 评论@" + b.Name + "]", items(d));
		shadowOf(d).clickOnItem(0);
		waitFor(() -> count(w) == 1);
		assertEquals(1, People.posts(a)[0].Comment);
		// After the delete the author's comment is the only one left, and the stored count drops
		// back to 1.
		assertEquals("by the author", comment(w, 0));
	}

	@Test
	public void commentsPageWhenScrolledToTheEnd() throws Exception {
		QQInformation a = People.register("甲");
		People.post(a, "popular", null);
		long id = People.posts(a)[0].ID;
		// 21 comments are one more than a page of 20, and the newest come first. So c20 heads the
		// first page and c0 arrives only with the second.
		for (int i = 0; i < 21; i++)
			People.comment(a, id, "c" + i);
		Weibo w = open(id);
		assertEquals(20, count(w));
		assertEquals("c20", comment(w, 0));
		AbsListView.OnScrollListener l = w.scrollListener;
		// The listener is driven by hand: first visible 10 plus visible count 12 reaches the total
		// of 22, so the last row is in view, and the idle scroll state that follows asks for the
		// next page.
		l.onScroll(w.listView, 10, 12, 22);
		l.onScrollStateChanged(w.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> count(w) == 21);
		assertEquals("c0", comment(w, 20));
	}

	@Test
	public void emptyCommentEmoticonsAndFriends() throws Exception {
		QQInformation a = People.register("甲");
		People.post(a, "quiet", null);
		People.logIn(a);
		Weibo w = open(People.posts(a)[0].ID);
		EditText et = w.findViewById(R.id.et_content);
		w.findViewById(R.id.bt_send).performClick();
		// An empty comment is refused with a toast only, and no dialog is opened.
		assertEquals("不能发送空评论", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		w.findViewById(R.id.ib_emotion).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView emotions = w.findViewById(R.id.gv_emotion);
		assertEquals(View.VISIBLE, emotions.getVisibility());
		assertEquals(32, emotions.getAdapter().getCount());
		emotions.getChildAt(1).performClick();
		assertEquals("[害羞]", et.getText().toString());
		assertEquals(1, et.getText().getSpans(0, 4, ImageSpan.class).length);
		// Back with the emoticon grid open must close the grid and not the screen.
		w.onBackPressed();
		assertEquals(View.GONE, emotions.getVisibility());
		assertFalse(w.isFinishing());

		w.findViewById(R.id.ib_friend).performClick();
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(FriendList.class.getName(), pick.getComponent().getClassName());
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("张三"));
		// The FriendList result is faked with the "Data" list of names, so no FriendList activity
		// has to run.
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Data", names));
		assertEquals("[害羞]@张三 ", et.getText().toString());
		// The emoticon code takes indices 0 to 3, so the mention "@张三" spans [4, 7) and carries
		// the coloured span.
		assertEquals(1, et.getText().getSpans(4, 7, ForegroundColorSpan.class).length);
	}
}
