/*
 * Drives the NewShare compose screen under Robolectric from start to send. One test writes a post
 * with an emoticon, a friend mention and a gallery picture. Two others take text or pictures
 * handed over by another app through ACTION_SEND and ACTION_SEND_MULTIPLE. The media provider is
 * reset before each test and pictures are registered in MediaStand. The screens NewShare starts
 * (FriendList, Gallery, ZD_Album) are built by hand from its next started intent, and their
 * results are fed back with answer, because Robolectric only records started activities and does
 * not run them. Each test ends with send and then reads the stored post back through People.posts.
 */
package ht;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obronix.index.People;
import com.obronix.bean.BbsPost;
import com.obronix.bean.QQInformation;
import com.obronix.bean.User;
import com.obronix.common.Static;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NewShareTest extends AppTest {

	@Before
	public void media() {
		// The picture list is static, so without this a test would see pictures added by the test
		// before it, and the single-folder count in Gallery would no longer hold.
		MediaStand.pictures.clear();
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
	}

	static void idle() {
		// Runs every task posted to the main looper, so work that a click only posts takes effect
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the activity's last request for a result with what the started activity gave back. */
	static void answer(Activity from, Activity to) {
		ShadowActivity s = shadowOf(to);
		// The request is the intent the caller started for a result, and the code and data are
		// what the other activity set. Call it only after that activity has set its result (after
		// bt_sure or onBackPressed), or the caller gets an empty answer.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
	}

	static void send(NewShare ns) throws Exception {
		ns.findViewById(R.id.bt_send).performClick();
		// The click does not finish the activity at once, so the test polls for isFinishing
		// instead of asserting right after it.
		waitFor(ns::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ns).getResultCode());
	}

	@Test
	public void composeWithEmoticonFriendAndPictureIntoAGroup() throws Exception {
		QQInformation a = People.register("甲"), b = People.register("乙");
		// b follows a, which makes a the one friend FriendList should list; the wait makes sure
		// the follow is stored before any screen loads.
		People.follow(b, a.ID, 0);
		People.logIn(b);
		waitFor(() -> User.getCollectionList(b.ID).size() == 1);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
		// Both pictures go into one folder, which is why Gallery later shows a single folder.
		MediaStand.add(new File(dir, "1.jpg"), 0xff0000);
		MediaStand.add(new File(dir, "2.jpg"), 0x00ff00);
		// KEY_MODE 1 with KEY_ID asks for a post into group zd04; the last assertions check that
		// the stored post carries that ZhaDuiID.
		NewShare ns = Robolectric.buildActivity(NewShare.class, new Intent().putExtra("KEY_MODE", 1).putExtra("KEY_ID", "zd04")).setup().get();
		EditText et = ns.findViewById(R.id.et_context);

		ns.findViewById(R.id.ib_emotion).performClick();
		idle();
		GridView emotions = ns.findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, emotions.getVisibility());
		// 32 emoticons are expected. The first one inserts the four-character code "[微笑]", which
		// is why the ImageSpan is looked for in [0, 4).
		assertEquals(32, emotions.getAdapter().getCount());
		emotions.getChildAt(0).performClick();
		assertEquals("[微笑]", et.getText().toString());
		assertEquals(1, et.getText().getSpans(0, 4, ImageSpan.class).length);

		// The window has to resize for the keyboard. The next steps shrink the root to mimic that
		// and expect a global-layout listener in NewShare to hide the emoticon grid.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				ns.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		View root = ns.findViewById(R.id.root);
		root.layout(0, 0, root.getWidth(), root.getHeight() / 2); // the keyboard opens
		// Calling layout directly goes through no traversal, so the global-layout callback has to
		// be fired by hand.
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.GONE, emotions.getVisibility());

		ns.findViewById(R.id.ib_friend).performClick();
		// The friend's avatar file is written under Static.ROOTPATH as <ID>.jpg before FriendList
		// starts, so the row has a picture for the recycle check below.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(Static.ROOTPATH, a.ID + ".jpg"));
		// FriendList is built from the intent NewShare started, and keeping its controller lets
		// the test pause and resume it.
		ActivityController<FriendList> flc = Robolectric.buildActivity(FriendList.class, shadowOf(ns).peekNextStartedActivity()).setup();
		FriendList fl = flc.get();
		ListView friends = fl.findViewById(R.id.listView);
		assertEquals(1, friends.getAdapter().getCount());
		// the rows still draw their avatars after the screen was paused
		flc.pause().resume();
		ImageView avatar = friends.getChildAt(0).findViewById(R.id.iv_icon);
		assertFalse(((BitmapDrawable) avatar.getDrawable()).getBitmap().isRecycled());
		// Picking the row and pressing bt_sure sets FriendList's result, which answer then
		// delivers to NewShare.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		fl.findViewById(R.id.bt_sure).performClick();
		answer(ns, fl);
		// Expected text is the emoticon code, "@" with the name, and a space. The red span starts
		// at index 4, right after the four-character code, and ends just before the trailing
		// space.
		String text = "[微笑]@" + a.Name + " ";
		assertEquals(text, et.getText().toString());
		ForegroundColorSpan[] red = et.getText().getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertEquals(4, et.getText().getSpanStart(red[0]));
		assertEquals(text.length() - 1, et.getText().getSpanEnd(red[0]));

		ns.findViewById(R.id.ib_picture).performClick();
		// Item 1 of the picture dialog is expected to start the camera. Cancelling must leave the
		// picture strip (continer) hidden.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(ns).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(ns).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, ns.findViewById(R.id.continer).getVisibility());

		ns.findViewById(R.id.ib_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Item 0 opens Gallery, whose grid should show one folder because both files sit in
		// DCIM/Camera.
		ActivityController<Gallery> gc = Robolectric.buildActivity(Gallery.class, shadowOf(ns).peekNextStartedActivity()).setup();
		gc.windowFocusChanged(true);
		idle();
		GridView folders = gc.get().findViewById(R.id.gridView);
		assertEquals(1, folders.getAdapter().getCount());
		folders.getChildAt(0).performClick();
		ActivityController<ZD_Album> ac = Robolectric.buildActivity(ZD_Album.class, shadowOf(gc.get()).peekNextStartedActivity()).setup();
		idle();
		// A tap at (5, 5) on the album's first view picks a picture. Back then finishes ZD_Album
		// with its result, Gallery finishes on receiving it, and Gallery's own result reaches
		// NewShare, so the choice is passed back up two levels.
		tap(((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0), 5, 5);
		ac.get().onBackPressed();
		answer(gc.get(), ac.get());
		assertTrue(gc.get().isFinishing());
		answer(ns, gc.get());
		assertEquals(View.VISIBLE, ns.findViewById(R.id.continer).getVisibility());

		send(ns);
		BbsPost p = People.posts(b)[0];
		assertEquals(text, p.Content);
		assertEquals("zd04", p.ZhaDuiID);
		// The one picked picture gives one id in the comma-separated Images list.
		assertEquals(1, p.Images.split(",").length);
	}

	/**
	 * A down and an up 50 ms apart at the same point make a tap for views that read raw touch
	 * positions; idle runs what the up posted.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void sharedTextFromAnotherAppGoesToTheTimeline() throws Exception {
		QQInformation b = People.register("乙");
		People.logIn(b);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "seen elsewhere");
		// The manifest has to route a plain-text ACTION_SEND to NewShare. With no KEY_ID the post
		// goes to the timeline, which the empty ZhaDuiID below shows.
		assertEquals(NewShare.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(send, 0).get(0).activityInfo.name);
		NewShare ns = Robolectric.buildActivity(NewShare.class, send).setup().get();
		assertEquals("seen elsewhere", ((EditText) ns.findViewById(R.id.et_context)).getText().toString());
		send(ns);
		BbsPost p = People.posts(b)[0];
		assertEquals("seen elsewhere", p.Content);
		assertEquals("", p.ZhaDuiID);
	}

	@Test
	public void sharedPicturesFromAnotherApp() throws Exception {
		QQInformation b = People.register("乙");
		People.logIn(b);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pictures");
		// Both content Uris come from MediaStand and are later passed as EXTRA_STREAM.
		Uri one = MediaStand.add(new File(dir, "1.jpg"), 0x0000ff), two = MediaStand.add(new File(dir, "2.jpg"), 0xffff00);
		Intent single = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one);
		NewShare ns = Robolectric.buildActivity(NewShare.class, single).setup().get();
		// A single shared image makes the picture strip visible as soon as the screen is set up.
		assertEquals(View.VISIBLE, ns.findViewById(R.id.continer).getVisibility());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(one);
		uris.add(two);
		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		assertEquals(NewShare.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(multiple, 0).get(0).activityInfo.name);
		// a large photo goes up at no more than 720 x 720 pixels, as near that as a power of two allows
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "2.jpg"));
		ns = Robolectric.buildActivity(NewShare.class, multiple).setup().get();
		send(ns);
		String[] images = People.posts(b)[0].Images.split(",");
		assertEquals(2, images.length);
		int widest = 0;
		// Each uploaded image is fetched back by its id and decoded, and the widest is kept so the
		// check does not depend on the order of the ids.
		for (String image : images) {
			HashMap<String, Object> id = new HashMap<String, Object>();
			id.put("id", image);
			widest = Math.max(widest, ImageIO.read(new ByteArrayInputStream(picture("http://api.example/Exhibition/Weibo/Image", id))).getWidth());
		}
		// One halving (sample size 2) turns 2000 x 1500 into 1000 x 750, so 1000 is the width
		// expected for the large photo.
		assertEquals(1000, widest);
	}
}
