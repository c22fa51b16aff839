/*
 * Saves a phone login and then a QQ login over it, and checks three things: the second replaces
 * the first as the current user, logout clears the user fields, and a stored preference outside
 * the login (a category's city code) survives logout.
 */
package com.obronix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obronix.expositionapp.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTest {

	@Test
	public void oneLoginAtATimeAndLogoutClearsOnlyIt() {
		Config.sharedPreferences.edit().putString("0CITY_CODE", "0571").commit();
		Config.savePhoneInfo("13800000009", "u9", "张三", "key9", "男", "13800000009", null);
		assertTrue(Config.isPhonelogined());
		assertEquals("u9", Config.getUserId());
		assertEquals("key9", Config.getUserCheckKey());

		Config.saveQQInfo("open", "token", "q7", "李四", "key7", "女", "q7login", null);
		assertTrue(Config.isQQlogined());
		assertFalse(Config.isPhonelogined());
		assertEquals("q7", Config.getUserId());
		assertEquals("女", Config.getUserGender());
		assertEquals("q7login", Config.getUserLoginName());

		Config.logout();
		assertFalse(Config.islogined());
		assertEquals("", Config.getUserId());
		// After logout the check key reads back as null, while the id and gender read back as
		// empty strings.
		assertNull(Config.getUserCheckKey());
		assertEquals("", Config.getUserGender());
		assertEquals("0571", Config.sharedPreferences.getString("0CITY_CODE", null));
	}
}
