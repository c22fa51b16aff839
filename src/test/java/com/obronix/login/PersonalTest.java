/*
 * Tests the personal tab HuiHuiPersonalActivity. It covers the header and buttons when logged out
 * and logged in, the cache size and clearing, rating the app, the about screen and update checks.
 * meTab gives the tab HuiHuiIndexGroupActivity as its parent for the update tests. When the
 * installed version name is older than the server's, the shell offers an update at start. After
 * the offer is declined, the next start stays quiet while the button still asks. Accepting
 * downloads the package but starts no install.
 */
package com.obronix.login;

import static com.obronix.login.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obronix.common.Config;
import com.obronix.common.Static;
import com.obronix.expositionapp.AboutApp;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import ht.BarcodeCard;
import ht.IndividualPage;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest extends AppTest {

	/**
	 * A standalone tab with no parent.
	 */
	private static HuiHuiPersonalActivity me() {
		return Robolectric.buildActivity(HuiHuiPersonalActivity.class).setup().get();
	}

	/** The 我的 tab inside the app's shell (Robolectric starts no tab content: the tab gets the shell as parent). */
	private static HuiHuiPersonalActivity meTab() {
		HuiHuiIndexGroupActivity shell = Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup().get();
		HuiHuiPersonalActivity me = me();
		shadowOf(me).setParent(shell);
		return me;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view and takes the intent it started.
	 */
	private static Intent started(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theHeaderLeadsToLoginOrToTheProfile() throws Exception {
		HuiHuiPersonalActivity out = me();
		// Logged out, the header shows the logged-out text, hides personal_lin and leads to login.
		assertEquals("未登录", text(out, R.id.me_name));
		assertEquals(View.GONE, out.findViewById(R.id.personal_lin).getVisibility());
		assertEquals(HuiHuiUserLoginActivity.class.getName(), started(out, R.id.btn_personal).getComponent().getClassName());

		String name = freshName();
		// Logs in through the login screen; a tab built afterwards shows the name.
		loggedInUser(name);
		HuiHuiPersonalActivity in = me();
		assertEquals(name, text(in, R.id.me_name));
		assertEquals(View.VISIBLE, in.findViewById(R.id.me_id).getVisibility());
		assertEquals(HuiHuiUserInformationActivity.class.getName(), started(in, R.id.btn_personal).getComponent().getClassName());
		Intent home = started(in, R.id.btn_homepage);
		assertEquals(IndividualPage.class.getName(), home.getComponent().getClassName());
		// The home page gets the user id under "KEY_USER_ID".
		assertEquals(Config.getUserId(), home.getStringExtra("KEY_USER_ID"));
		assertEquals(BarcodeCard.class.getName(), started(in, R.id.btn_maxcard).getComponent().getClassName());
	}

	@Test
	public void clearsTheImageCache() throws Exception {
		// 2 MiB in ROOTPATH plus 1 MiB in CATCHPATH make the 3.0M shown.
		Files.write(new File(Static.ROOTPATH, "ex01.jpg").toPath(), new byte[2 * 1024 * 1024]);
		Files.write(new File(Static.CATCHPATH, "ex01_320.jpg").toPath(), new byte[1024 * 1024]);
		// Logs in as me01, so its picture me01.jpg survives the clear while the other cached files
		// are deleted.
		Config.saveQQInfo("o1", "", "me01", "我", "k1", "男", "me01", null);
		File mine = new File(Static.ROOTPATH, "me01.jpg");
		Files.write(mine.toPath(), new byte[1024]);
		HuiHuiPersonalActivity me = me();
		assertEquals("清除缓存 (3.0M)", text(me, R.id.byte_size));
		me.findViewById(R.id.btn_clear).performClick();
		assertEquals("清除缓存 (0M)", text(me, R.id.byte_size));
		assertFalse(new File(Static.ROOTPATH, "ex01.jpg").exists());
		assertFalse(new File(Static.CATCHPATH, "ex01_320.jpg").exists());
		assertTrue(mine.exists());
	}

	@Test
	public void ratesTheAppAndShowsItsVersion() {
		HuiHuiPersonalActivity me = me();
		Intent rate = started(me, R.id.btn_evaluate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating opens a VIEW intent on an http link.
		assertTrue(rate.getData().toString().startsWith("http://"));
		Intent about = started(me, R.id.btn_about);
		assertEquals(AboutApp.class.getName(), about.getComponent().getClassName());
		AboutApp a = Robolectric.buildActivity(AboutApp.class, about).setup().get();
		// AboutApp shows version 1.0 after its prefix.
		assertEquals("慧汇1.0", text(a, R.id.app_version_name));
	}

	@Test
	public void checksForAnUpdate() throws Exception {
		// Uses meTab, because the update check runs with the shell as the tab's parent.
		HuiHuiPersonalActivity me = meTab();
		me.findViewById(R.id.btn_update).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版", ShadowToast.getTextOfLatestToast());
		// When the app is current, there is a toast and no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offersANewerVersionAtStartUntilDeclinedAndOnTheButton() throws Exception {
		// this copy of the app is older than the one the server names
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		// Building the shell checks for updates by itself.
		Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否更新？", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// declined: the next start stays quiet, the button asks again
		ShadowAlertDialog.reset();
		HuiHuiPersonalActivity me = meTab();
		// Gives a start-up check a second to answer and run on the main looper before checking
		// that no dialog appeared.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		me.findViewById(R.id.btn_update).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// accepted: the package is fetched, but one not signed like the app is not installed
		shadowOf(me).clearNextStartedActivities();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the download's progress dialog has closed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(me).getNextStartedActivity());
	}
}
