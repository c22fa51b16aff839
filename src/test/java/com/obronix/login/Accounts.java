/*
 * Helpers for the login and profile tests. freshPhone and freshName make values unlikely to
 * repeat. register walks the server's phone registration steps, using the code that smsCode reads
 * back from the server's log. login drives the real login screen, and loggedInUser chains register
 * and login. next, type and click drive screens. pickWithoutPath and photo answer a screen's
 * gallery or camera request with a prepared result.
 */
package com.obronix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.BindPhotoActivity;
import com.obronix.expositionapp.R;
import com.obronix.index.People;

import ht.MediaStand;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Random;

import javax.imageio.ImageIO;

/** Test helpers of the account screens: fresh phones and names, SMS codes from the stand-in's log, users, clicks. */
final class Accounts {
	private static final Random random = new Random();

	static String freshPhone() {
		// "158" followed by an eight-digit zero-padded number, so always 11 digits (for example 42
		// gives "15800000042").
		return String.format("158%08d", random.nextInt(100000000));
	}

	static String freshName() {
		// Masking off the sign bit keeps the base-36 text free of a minus sign, giving "t" plus at
		// most 13 digits.
		return "t" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/** The last code the stand-in "sent" to the phone (SMS lines of target/stub-server.log). */
	static String smsCode(String phone) throws Exception {
		// The trailing space stops one phone from matching a longer one; for example "SMS
		// 1380000000 " does not match 13800000001. The code is the last word of the line, and null
		// means no SMS was logged.
		String l = AppTest.logged("SMS " + phone + " ");
		return l == null ? null : l.substring(l.lastIndexOf(' ') + 1);
	}

	/** Asks the stand-in for a registration code for the phone; returns the map to go on with. */
	static HashMap<String, Object> sendCode(String phone) throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		map.put("telphone", phone);
		// The reply is ignored: this step only makes the server send a code.
		People.call(false, "User/GetTelphoneCodeCheck", map, QQInformation.class);
		return map;
	}

	/** A new phone account (registered past the wizard), not logged in. */
	static void register(String phone, String password, String nickname) throws Exception {
		// The same map carries telphone and then code forward through the request, check and
		// registration steps, in that order.
		HashMap<String, Object> map = sendCode(phone);
		map.put("code", smsCode(phone));
		People.call(false, "User/TelphoneCodeCheck", map, QQInformation.class);
		map.put("nickname", nickname);
		map.put("password", password);
		map.put("gender", "女");
		// Registers with an empty picture, sent as an upload.
		map.put("figure", new byte[0]);
		assertEquals(1, People.call(true, "User/UserRegisterByTelphone", map, QQInformation.class).Result);
	}

	/** Logs in on the login screen. */
	static void login(String phone, String password) throws Exception {
		HuiHuiUserLoginActivity a = Robolectric.buildActivity(HuiHuiUserLoginActivity.class).setup().get();
		type(a, R.id.phone_user_id, phone);
		type(a, R.id.phone_user_password, password);
		a.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself only on success; a failed login leaves it open.
		AppTest.waitFor(() -> a.isFinishing());
	}

	/** A fresh phone user, logged in; returns the phone (the password is "secret1"). */
	static String loggedInUser(String nickname) throws Exception {
		String phone = freshPhone();
		register(phone, "secret1", nickname);
		login(phone, "secret1");
		assertTrue(Config.isPhonelogined());
		return phone;
	}

	/** Starts the activity the screen started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		// Takes the intent off the queue, so each start can be followed only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks and checks the toast that follows (at once or after a reply). */
	static void click(Activity a, int id, String toast) throws Exception {
		// Reset first, so that a toast from before the click cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Picks, on the screen's photo chooser, a gallery picture that has no file path; the screen says so. */
	static void pickWithoutPath(Activity a) throws Exception {
		// Registers MediaStand for the media authority, so the screen's lookup of the returned uri
		// reaches it.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		a.findViewById(R.id.btn_photo_gallery).performClick();
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		ShadowToast.reset();
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStand.withoutPath()));
		assertEquals("格式错误", ShadowToast.getTextOfLatestToast());
	}

	/** Answers the screen's camera request with a photo; returns the crop screen it opens. */
	static BindPhotoActivity photo(Activity a) throws Exception {
		a.findViewById(R.id.btn_photo_camera).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// Writes a 400x300 JPEG to userhead.jpg under Static.ROOTPATH, where the screen reads the
		// camera's photo. It then answers the request with RESULT_OK and no data.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(Static.ROOTPATH, "userhead.jpg"));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The screen then starts BindPhotoActivity, which is built and returned.
		return next(a, BindPhotoActivity.class);
	}
}
