/*
 * Follows the system-message chain by hand through Robolectric. Idling the main looper delivers
 * the boot broadcast and later the notification's PendingIntent. The service is built and started
 * explicitly, because Robolectric only records startService calls. Each hop's output becomes the
 * next hop's input: start intent, notification, page intent, loaded URL.
 */
package com.obronix.expositionapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 6: the broadcast starts HttpTaskService, whose notification of the server's message opens its page. */
@RunWith(RobolectricTestRunner.class)
public class SystemMessageTest extends AppTest {

	@Test
	public void theReceiverStartsTheServiceWhichNotifiesTheServersMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The start intent is resolved through the package manager, so the check holds whether or
		// not it names the service class.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(HttpTaskService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);

		// flags 0, startId 1.
		Robolectric.buildService(HttpTaskService.class, start).create().startCommand(0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification comes after the server's reply, so the test waits for it.
		waitFor(() -> nm.size() > 0);
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("欢迎使用展会导览", n.tickerText.toString());

		// Sending the content intent starts the page; idling delivers it.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(HuiHuiWebViewActivity.class.getName(), page.getComponent().getClassName());
		HuiHuiWebViewActivity web = Robolectric.buildActivity(HuiHuiWebViewActivity.class, page).setup().get();
		assertEquals("http://service.example/Exhibition/Page/welcome",
				shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
	}
}
