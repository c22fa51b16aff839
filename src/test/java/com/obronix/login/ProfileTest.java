/*
 * Exercises the logged-in user's profile screen. It shows the account the server returns, and each
 * row opens a shared edit screen that has one text box and an OK button, while sex is chosen in a
 * panel on the profile itself. An edit is judged by its toast and by whether the edit screen
 * finished. A fresh profile screen then reads back what the server kept. Further tests cover the
 * avatar upload, logout, and a session key made stale by a second login.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obronix.bean.QQInformation;
import com.obronix.common.Config;
import com.obronix.common.Storage;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.BindPhotoActivity;
import com.obronix.expositionapp.R;
import com.obronix.index.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

	/**
	 * Settles pending work after setup so that the fields are filled from the server reply before
	 * a test reads them.
	 */
	private static HuiHuiUserInformationActivity profile() throws Exception {
		HuiHuiUserInformationActivity p = Robolectric.buildActivity(HuiHuiUserInformationActivity.class).setup().get();
		settle();
		return p;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Edits a field on its edit screen; returns the screen once the check or the reply toasted. */
	private static HuiHuiUserInfoUpdateActivity edit(HuiHuiUserInformationActivity p, int row, String value, String toast) throws Exception {
		// The row click starts the edit screen, which is then built from the profile's started
		// intent.
		p.findViewById(row).performClick();
		HuiHuiUserInfoUpdateActivity u = next(p, HuiHuiUserInfoUpdateActivity.class);
		type(u, R.id.set_editText, value);
		click(u, R.id.login_ok, toast);
		return u;
	}

	@Test
	public void showsTheProfileAndSavesEditedFields() throws Exception {
		String name = freshName();
		// The helper returns the phone, which shows both as the login name and as the phone field.
		String phone = loggedInUser(name);
		HuiHuiUserInformationActivity p = profile();
		assertEquals(phone, text(p, R.id.user_loginname));
		assertEquals(name, text(p, R.id.user_nickname));
		assertEquals("女", text(p, R.id.user_sex));
		assertEquals(phone, text(p, R.id.user_phone));

		String newName = freshName();
		// A save that succeeds finishes the edit screen; a refused one leaves it open, which the
		// next test relies on.
		assertTrue(edit(p, R.id.set_nickname, newName, "修改成功..").isFinishing());
		assertTrue(edit(p, R.id.set_mail, "me@mail.example", "修改成功..").isFinishing());
		assertTrue(edit(p, R.id.set_company, "星辰", "修改成功..").isFinishing());
		assertTrue(edit(p, R.id.set_post, "经理", "修改成功..").isFinishing());
		assertTrue(edit(p, R.id.set_signature, "你好", "修改成功..").isFinishing());
		// The sex label changes only once the reply arrives, hence the wait before the stored name
		// and gender are compared.
		p.findViewById(R.id.set_sex).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.sex_relative).getVisibility());
		p.findViewById(R.id.btn_boy).performClick();
		waitFor(() -> "男".equals(text(p, R.id.user_sex)));
		assertEquals(newName, Config.getUserName());
		assertEquals("男", Config.getUserGender());

		// what the server now holds
		HuiHuiUserInformationActivity again = profile();
		// Read from a new screen, so these values come from a fresh load, not from fields the
		// edits just set.
		String[] shown = { text(again, R.id.user_nickname), text(again, R.id.user_sex), text(again, R.id.user_mail),
				text(again, R.id.user_company), text(again, R.id.user_post), text(again, R.id.user_signature) };
		assertArrayEquals(new String[] { newName, "男", "me@mail.example", "星辰", "经理", "你好" }, shown);
	}

	@Test
	public void theEditScreenChecksEachField() throws Exception {
		String taken = freshName();
		register(freshPhone(), "secret1", taken);
		String name = freshName();
		loggedInUser(name);
		HuiHuiUserInformationActivity p = profile();
		// The checks are the empty value, an inner space, a nickname another account holds and a
		// malformed mail address; only the taken name is asserted to keep the screen open.
		edit(p, R.id.set_nickname, "", "不能为空，请重新填写!");
		edit(p, R.id.set_nickname, "a b", "昵称为空或含有特殊字符，请重新填写.");
		assertFalse(edit(p, R.id.set_nickname, taken, "昵称已存在，请重新修改..").isFinishing());
		edit(p, R.id.set_mail, "me@mail", "邮箱不存在或格式有误...");
		// Saving the user's current nickname counts as a success and finishes the screen.
		assertTrue(edit(p, R.id.set_nickname, name, "修改成功..").isFinishing());
		assertEquals(name, Config.getUserName());
		p.findViewById(R.id.set_signature).performClick();
		EditText box = next(p, HuiHuiUserInfoUpdateActivity.class).findViewById(R.id.set_editText);
		// 250 characters are set but the signature box keeps 200, so its length limit is enforced
		// by the field itself.
		box.setText(new String(new char[250]).replace('\0', '字'));
		assertEquals(200, box.getText().length());
	}

	@Test
	public void uploadsANewAvatar() throws Exception {
		loggedInUser(freshName());
		HuiHuiUserInformationActivity p = profile();
		// The first tap is answered with a picture that has no file path, and the second with a
		// real photo whose crop is then saved.
		p.findViewById(R.id.set_photo).performClick();
		pickWithoutPath(p);
		p.findViewById(R.id.set_photo).performClick();
		BindPhotoActivity crop = photo(p);
		crop.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> crop.isFinishing());
		byte[] saved = Storage.getFile(Config.getUserId() + ".jpg");

		// the server serves the same picture
		HashMap<String, Object> map = new HashMap<>();
		map.put("id", Config.getUserId());
		assertArrayEquals(saved, picture("http://api.example/Exhibition/Home/Image", map));
	}

	@Test
	public void logsOut() throws Exception {
		loggedInUser(freshName());
		HuiHuiUserInformationActivity p = profile();
		// Logout takes effect at once, without waiting for a server reply.
		p.findViewById(R.id.user_exit).performClick();
		assertFalse(Config.islogined());
		assertTrue(p.isFinishing());
	}

	@Test
	public void aStaleSessionLeadsToTheLoginScreen() throws Exception {
		String phone = loggedInUser(freshName());
		// the same account logs in elsewhere: the key kept here is stale
		HashMap<String, Object> map = new HashMap<>();
		map.put("logintype", 2);
		map.put("username", phone);
		map.put("password", "secret1");
		// Logging in again with logintype 2 and the same phone and password issues a new session,
		// so the key held locally no longer works.
		People.call(false, "User/UserLogin", map, QQInformation.class);
		HuiHuiUserInformationActivity p = profile();
		// The profile load fails on the stale key, so the screen logs out, finishes and starts the
		// login screen.
		waitFor(() -> p.isFinishing());
		assertFalse(Config.islogined());
		assertEquals(HuiHuiUserLoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}
}
