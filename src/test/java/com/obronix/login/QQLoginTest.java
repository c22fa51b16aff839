/*
 * Tests QQ sign-in from the login screen, with the account that sign-in sees set through system
 * properties named in KEYS. On first use an account is registered and logged in, and later it goes
 * straight in under the same user id. A nickname that is invalid or taken makes the screen show a
 * panel asking for another. The properties are cleared after each test so one test's account does
 * not carry into the next.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QQLoginTest extends AppTest {
	/**
	 * Setting stub.qq.cancel makes the sign-in report a cancellation instead of an account.
	 */
	static final String[] KEYS = { "stub.qq.openid", "stub.qq.nickname", "stub.qq.gender", "stub.qq.figureurl", "stub.qq.cancel" };

	@After
	public void clearQQAccount() {
		for (String k : KEYS)
			System.clearProperty(k);
	}

	/** The QQ account the stand-in signs in; returns its openid. */
	static String qqAccount(String nickname) {
		// The openid is built from a fresh name, so each call sets up a new account; the figure
		// URL embeds the same openid.
		String openid = "OPENID" + freshName().toUpperCase();
		System.setProperty("stub.qq.openid", openid);
		System.setProperty("stub.qq.nickname", nickname);
		System.setProperty("stub.qq.gender", "男");
		System.setProperty("stub.qq.figureurl", "http://qzapp.example/qq/" + openid + "/40");
		return openid;
	}

	private static HuiHuiUserLoginActivity clickQQ() {
		HuiHuiUserLoginActivity a = Robolectric.buildActivity(HuiHuiUserLoginActivity.class).setup().get();
		a.findViewById(R.id.btn_qq).performClick();
		return a;
	}

	/** A new QQ user, registered and logged in through the login screen. */
	static void qqUser(String nickname) throws Exception {
		qqAccount(nickname);
		HuiHuiUserLoginActivity a = clickQQ();
		waitFor(() -> a.isFinishing());
	}

	@Test
	public void aNewQQUserIsRegisteredAndLoggedIn() throws Exception {
		String name = freshName();
		String openid = qqAccount(name);
		HuiHuiUserLoginActivity a = clickQQ();
		waitFor(() -> a.isFinishing());
		assertTrue(Config.isQQlogined());
		assertEquals(openid, Config.getQQInfo().OpenId);
		assertEquals(name, Config.getUserName());
		assertEquals("男", Config.getUserGender());
		// A successful sign-in leaves the static qqDialog closed.
		assertFalse(HuiHuiUserLoginActivity.qqDialog.isShowing());
		String id = Config.getUserId();

		// the next time the same QQ account logs straight in
		Config.logout();
		HuiHuiUserLoginActivity again = clickQQ();
		waitFor(() -> again.isFinishing());
		assertEquals(id, Config.getUserId());
	}

	@Test
	public void aBadOrTakenNicknameIsAskedForAgain() throws Exception {
		String taken = freshName();
		register(freshPhone(), "secret1", taken);
		// A nickname with a space and a symbol is refused, so the nickname panel appears; a taken
		// name is then refused with the same toast.
		qqAccount("QQ 用户!");
		HuiHuiUserLoginActivity a = clickQQ();
		View panel = a.findViewById(R.id.qq_lin);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		type(a, R.id.qq_edit, taken);
		click(a, R.id.qq_ok, "昵称已存在或含有特殊字符，请重新修改..");
		String name = freshName();
		type(a, R.id.qq_edit, name);
		a.findViewById(R.id.qq_ok).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(name, Config.getQQInfo().Name);
	}

	@Test
	public void cancellingSignsNobodyIn() throws Exception {
		// The cancel toast shows and nobody is signed in; the same screen is then reused for a
		// real account.
		System.setProperty("stub.qq.cancel", "true");
		HuiHuiUserLoginActivity a = clickQQ();
		waitFor(() -> "QQ授权取消".equals(ShadowToast.getTextOfLatestToast()));

		System.clearProperty("stub.qq.cancel");
		qqAccount("QQ 用户!");
		a.findViewById(R.id.btn_qq).performClick();
		waitFor(() -> a.findViewById(R.id.qq_lin).getVisibility() == View.VISIBLE);
		// The panel's back button hides it without logging in and leaves the login screen open.
		a.findViewById(R.id.btn_qq_back).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.qq_lin).getVisibility());
		assertFalse(Config.islogined());
		assertFalse(a.isFinishing());
	}
}
