/*
 * Drives the phone sign-up wizard screen by screen. The login screen leads to the phone entry, SMS
 * code, password, photo and gender, and nickname screens, and each screen is taken from the intent
 * its predecessor started. Where a step waits on the server, the test waits for the screen to
 * finish before it reads the next started activity, because that intent exists only after the
 * reply arrives. Besides the full path, the tests check each screen's rejection toasts, the resend
 * countdown and the terms links.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obronix.common.Config;
import com.obronix.common.Storage;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.BindPhotoActivity;
import com.obronix.expositionapp.HuiHuiLawActivity;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterTest extends AppTest {

	/**
	 * Builds and sets up an activity whose intent carries the extras, read as key and value pairs:
	 * open(C, "phone", p, "password", "x") puts phone=p and password=x, so the extras must come in
	 * pairs.
	 */
	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void registersThroughTheWizardAndIsLoggedIn() throws Exception {
		String phone = freshPhone(), name = freshName();
		// The wizard starts from the login screen so that the final assertion can check that this
		// screen was finished by the successful sign-up as well.
		HuiHuiUserLoginActivity login = Robolectric.buildActivity(HuiHuiUserLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		HuiHuiPhoneRegisterActivty register = next(login, HuiHuiPhoneRegisterActivty.class);
		type(register, R.id.phone, phone);
		((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
		// The check calls the server, so the next activity is read only once the screen has
		// finished.
		register.findViewById(R.id.btn_check).performClick();
		waitFor(() -> register.isFinishing());
		HuiHuiPhoneCodeActivity code = next(register, HuiHuiPhoneCodeActivity.class);
		// The code typed is the one issued for this phone, so the code step passes on the first
		// try.
		type(code, R.id.phone_code, smsCode(phone));
		code.findViewById(R.id.btn_code_ok).performClick();
		waitFor(() -> code.isFinishing());
		HuiHuiPhonePasswordActivity password = next(code, HuiHuiPhonePasswordActivity.class);
		type(password, R.id.phone_password, "secret1");
		password.findViewById(R.id.btn_next).performClick();
		HuiHuiPhoneInformationActivity info = next(password, HuiHuiPhoneInformationActivity.class);

		// Tapping the photo field leads to a crop screen, and confirming it leaves the cropped
		// bytes in the information screen's static data field; the end of the test compares those
		// bytes with the file saved under the new user's id.
		info.findViewById(R.id.phone_photo).performClick();
		BindPhotoActivity crop = photo(info);
		crop.findViewById(R.id.btn_ok).performClick();
		assertTrue(crop.isFinishing());
		byte[] figure = HuiHuiPhoneInformationActivity.data;
		assertNotNull(figure);

		info.findViewById(R.id.btn_girl).performClick();
		info.findViewById(R.id.btn_next).performClick();
		HuiHuiPhoneNameActivity nick = next(info, HuiHuiPhoneNameActivity.class);
		type(nick, R.id.phone_name, name);
		nick.findViewById(R.id.btn_finish).performClick();
		waitFor(() -> nick.isFinishing());

		// Finishing the nickname step logs the account in by phone, stores its name and gender,
		// and closes every earlier screen, the login screen included.
		assertTrue(Config.isPhonelogined());
		assertEquals(name, Config.getUserName());
		assertEquals("女", Config.getUserGender());
		assertTrue(info.isFinishing() && password.isFinishing() && login.isFinishing());
		// The avatar is stored as <userId>.jpg and must hold exactly the bytes the crop step
		// produced.
		assertArrayEquals(figure, Storage.getFile(Config.getUserId() + ".jpg"));
	}

	@Test
	public void eachStepRejectsBadInput() throws Exception {
		// Each screen here is opened directly with the extras it needs, so a rejection on one step
		// does not depend on the steps before it.
		HuiHuiPhoneRegisterActivty register = open(HuiHuiPhoneRegisterActivty.class);
		// Checks run in order: a 160-prefixed number fails on format before the terms box matters,
		// a fresh number fails only on the unchecked box, and 13800000001 fails as already
		// registered while the screen stays open.
		type(register, R.id.phone, "16012345678");
		click(register, R.id.btn_check, "手机号不存在或格式有误...");
		type(register, R.id.phone, freshPhone());
		click(register, R.id.btn_check, "请同意服务协议及相关政策...");
		((CheckBox) register.findViewById(R.id.checkbox)).setChecked(true);
		type(register, R.id.phone, "13800000001");
		click(register, R.id.btn_check, "该手机号已被注册,请换个手机号试试。");
		assertFalse(register.isFinishing());
		// 17x and 19x numbers are mobile numbers too
		type(register, R.id.phone, "17" + freshPhone().substring(2));
		register.findViewById(R.id.btn_check).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(HuiHuiPhoneCodeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		String phone = freshPhone();
		// The code screen is opened without the register step, so a code is requested for its
		// phone first.
		sendCode(phone);
		HuiHuiPhoneCodeActivity code = open(HuiHuiPhoneCodeActivity.class, "phone", phone);
		click(code, R.id.btn_code_ok, "验证码不能为空，请输入验证码...");
		type(code, R.id.phone_code, "x" + smsCode(phone));
		click(code, R.id.btn_code_ok, "验证码错误或服务器繁忙，请稍后再试");
		type(code, R.id.phone_code, smsCode(phone));
		code.findViewById(R.id.btn_code_ok).performClick();
		waitFor(() -> code.isFinishing());

		HuiHuiPhonePasswordActivity password = next(code, HuiHuiPhonePasswordActivity.class);
		// Both five and seventeen characters fail the password rule, and no next screen is started
		// for either.
		for (String bad : new String[] { "12345", "12345678901234567" }) {
			type(password, R.id.phone_password, bad);
			click(password, R.id.btn_next, "密码不符合规则，请重新填写.");
		}
		assertNull(shadowOf(password).getNextStartedActivity());

		// no gender ticked: the form's default (男) goes on
		HuiHuiPhoneInformationActivity info = open(HuiHuiPhoneInformationActivity.class, "phone", phone, "password", "secret1");
		// The photo step gets a picture that has no file path, and the form still moves on to the
		// name screen.
		info.findViewById(R.id.phone_photo).performClick();
		pickWithoutPath(info);
		info.findViewById(R.id.btn_next).performClick();
		Intent toName = shadowOf(info).getNextStartedActivity();
		assertEquals("男", toName.getStringExtra("sex"));

		// The name screen is built from the intent the information screen started, so it receives
		// whatever extras the earlier steps put there.
		HuiHuiPhoneNameActivity nick = Robolectric.buildActivity(HuiHuiPhoneNameActivity.class, toName).setup().get();
		// A single letter, an inner space and a symbol are each refused with the same toast.
		for (String bad : new String[] { "a", "a b", "名字@" }) {
			type(nick, R.id.phone_name, bad);
			click(nick, R.id.btn_finish, "昵称为空或含有特殊字符，请重新填写.");
		}
		String taken = freshName();
		// Registering another account under this name first makes the name taken; after the
		// refusal nobody is logged in.
		register(freshPhone(), "secret1", taken);
		type(nick, R.id.phone_name, taken);
		click(nick, R.id.btn_finish, "该用户名已存在,请换个吧..");
		assertFalse(Config.islogined());
	}

	@Test
	public void theCodeCanBeSentAgainAfterTheCountdown() throws Exception {
		String phone = freshPhone();
		sendCode(phone);
		String first = smsCode(phone);
		HuiHuiPhoneCodeActivity code = open(HuiHuiPhoneCodeActivity.class, "phone", phone);
		assertEquals(View.GONE, code.findViewById(R.id.btn_code_resend).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, code.findViewById(R.id.btn_code_resend).getVisibility());
		click(code, R.id.btn_code_resend, "验证码已发送.");
		String second = smsCode(phone);
		assertNotEquals(first, second);
		type(code, R.id.phone_code, second);
		code.findViewById(R.id.btn_code_ok).performClick();
		waitFor(() -> code.isFinishing());
		assertEquals(phone, shadowOf(code).getNextStartedActivity().getStringExtra("phone"));
	}

	@Test
	public void theTermsLinksOpenTheTermsAndThePrivacyPolicy() {
		HuiHuiPhoneRegisterActivty register = open(HuiHuiPhoneRegisterActivty.class);
		register.findViewById(R.id.serve).performClick();
		HuiHuiLawActivity terms = next(register, HuiHuiLawActivity.class);
		assertEquals("服务协议", ((TextView) terms.findViewById(R.id.law_title)).getText().toString());
		register.findViewById(R.id.privacy).performClick();
		HuiHuiLawActivity privacy = next(register, HuiHuiLawActivity.class);
		assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.law_title)).getText().toString());
	}
}
