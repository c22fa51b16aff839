/*
 * Tests phone login on HuiHuiUserLoginActivity with accounts registered on the test server. The
 * right password logs in, stores the user's name and phone in Config, and sends the password over
 * https. A missing field or a wrong password logs nobody in and leaves the screen open.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obronix.common.Config;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	@Test
	public void logsInWithPhoneAndPassword() throws Exception {
		String name = freshName();
		String phone = freshPhone();
		// Registration goes through the server only, so the app stays logged out until the screen
		// logs in.
		register(phone, "secret1", name);
		login(phone, "secret1");
		assertTrue(Config.isPhonelogined());
		assertEquals(name, Config.getUserName());
		assertEquals(phone, Config.getPhoneInfo().MobilePhone);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// the password goes over https
		assertTrue(logged("/Exhibition/User/UserLogin", phone).startsWith("POST https://"));
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldLogsNobodyIn() throws Exception {
		String phone = freshPhone();
		register(phone, "secret1", freshName());
		HuiHuiUserLoginActivity a = Robolectric.buildActivity(HuiHuiUserLoginActivity.class).setup().get();
		type(a, R.id.phone_user_id, phone);
		// Only the phone is typed; the check is local and its toast shows at once.
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.phone_user_password, "secret2");
		a.findViewById(R.id.btn_login).performClick();
		// A wrong password is only known from the server's reply, hence the wait.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Config.islogined());
		// The screen stays open, whereas a successful login finishes it.
		assertFalse(a.isFinishing());
	}
}
