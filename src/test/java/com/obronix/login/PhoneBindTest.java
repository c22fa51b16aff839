/*
 * Tests phone binding from the profile screen HuiHuiUserInformationActivity. An account without a
 * phone binds one through the check and code screens. A phone user unbinds through the unbind and
 * unbind-code screens and then binds another phone. Each code is read from the server's log by
 * smsCode, and each step asserts its toast. clearQQAccount clears every property named in
 * QQLoginTest.KEYS after each test.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest extends AppTest {

	@After
	public void clearQQAccount() {
		for (String k : QQLoginTest.KEYS)
			System.clearProperty(k);
	}

	/**
	 * Types into a box, clicks the button and checks the toast that follows.
	 */
	private static void enter(Activity a, int box, String text, int button, String toast) throws Exception {
		type(a, box, text);
		click(a, button, toast);
	}

	@Test
	public void bindsAPhoneToAQQAccount() throws Exception {
		// A logged-in account with no phone, so the phone row is empty and set_phone opens the
		// check screen.
		QQLoginTest.qqUser(freshName());
		ActivityController<HuiHuiUserInformationActivity> profile = Robolectric.buildActivity(HuiHuiUserInformationActivity.class).setup();
		HuiHuiUserInformationActivity p = profile.get();
		// Lets the profile finish loading before its row is read.
		settle();
		TextView phoneRow = p.findViewById(R.id.user_phone);
		assertEquals("", phoneRow.getText().toString());

		p.findViewById(R.id.set_phone).performClick();
		HuiHuiQQPhoneCheckActivity check = next(p, HuiHuiQQPhoneCheckActivity.class);
		// Ten digits fail the format check; 13800000001 is already registered on the server.
		enter(check, R.id.phone, "1380000000", R.id.btn_check, "手机号不存在或格式有误...");
		enter(check, R.id.phone, "13800000001", R.id.btn_check, "对不起,您的手机号码已被注册,请换个手机号绑定!");
		String phone = freshPhone();
		enter(check, R.id.phone, phone, R.id.btn_check, "验证码已发送.");
		HuiHuiQQPhoneCodeActivity code = next(check, HuiHuiQQPhoneCodeActivity.class);
		// A wrong code keeps the screen open, so the right code is entered on the same screen.
		enter(code, R.id.phone_code, "x", R.id.btn_code_ok, "验证码错误或服务器繁忙，请稍后再试");
		enter(code, R.id.phone_code, smsCode(phone), R.id.btn_code_ok, "绑定成功");
		assertTrue(code.isFinishing());
		// Pausing and resuming refreshes the row. The phone is masked as its first 3 digits, five
		// stars and its last 3, for example 15812345678 becomes 158*****678.
		profile.pause().resume();
		assertEquals(phone.substring(0, 3) + "*****" + phone.substring(8), phoneRow.getText().toString());
	}

	@Test
	public void unbindsThePhoneAndBindsANewOne() throws Exception {
		// A phone user, so set_phone opens the unbind screen instead of the check screen.
		String phone = loggedInUser(freshName());
		HuiHuiUserInformationActivity p = Robolectric.buildActivity(HuiHuiUserInformationActivity.class).setup().get();
		settle();
		p.findViewById(R.id.set_phone).performClick();
		HuiHuiQQPhoneUnbindActivity unbind = next(p, HuiHuiQQPhoneUnbindActivity.class);
		assertEquals(unbind.getString(R.string.unbind_first) + phone + unbind.getString(R.string.unbind_last),
				((TextView) unbind.findViewById(R.id.unbind_text)).getText().toString());
		unbind.findViewById(R.id.btn_alter).performClick();
		// btn_alter has a code sent to the current phone and finishes this screen; the next screen
		// is then taken from it.
		waitFor(() -> unbind.isFinishing());
		HuiHuiQQPhoneUnbindCodeActivity code = next(unbind, HuiHuiQQPhoneUnbindCodeActivity.class);
		enter(code, R.id.phone_code, "x", R.id.btn_code_ok, "验证码错误或服务器繁忙，请稍后再试");
		enter(code, R.id.phone_code, smsCode(phone), R.id.btn_code_ok, "解绑成功");

		// After unbinding, the code screen goes straight to the check screen to bind another
		// phone.
		HuiHuiQQPhoneCheckActivity check = next(code, HuiHuiQQPhoneCheckActivity.class);
		String other = freshPhone();
		enter(check, R.id.phone, other, R.id.btn_check, "验证码已发送.");
		HuiHuiQQPhoneCodeActivity bind = next(check, HuiHuiQQPhoneCodeActivity.class);
		enter(bind, R.id.phone_code, smsCode(other), R.id.btn_code_ok, "绑定成功");
	}
}
