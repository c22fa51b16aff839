/*
 * Shared Robolectric steps for the exhibition screen tests: open a category list and wait for its
 * rows, read the IDs and texts shown, tap rows, collect the activity a tap started, run the main
 * looper, and start a hub's tab screen by hand. lastStarted drains the application's queue of
 * started activities, so each call sees only the starts made since the previous one, and tapRow
 * and openHub rely on that.
 */
package com.obronix.exhibition;

import static com.obronix.expositionapp.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import CustomClass.Image;
import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.obronix.bean.Exhibition;
import com.obronix.expositionapp.R;
import java.time.Duration;
import java.util.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** Steps of the exhibition screens that the tests of this area share. */
public final class ExhibitionSteps {

	/** IDs of the exhibitions a list screen shows, top down. */
	public static List<String> ids(HuiHuiExhibitionActivity a) {
		ListView list = a.findViewById(R.id.huihui_exhibition_list);
		List<String> l = new ArrayList<>();
		// Footer views such as the load-more button are left out, so only data rows are read; each
		// row item is an Image wrapping an Exhibition.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			l.add(((Image<Exhibition>) list.getItemAtPosition(i)).getData().ID);
		return l;
	}

	/** Opens a category's list as its home tile does and waits for the server's rows. */
	public static HuiHuiExhibitionActivity openList(String category, String... expected) throws Exception {
		HuiHuiExhibitionActivity a = Robolectric.buildActivity(HuiHuiExhibitionActivity.class, new Intent(category))
				.setup().get();
		// Waits until the IDs equal the expected list exactly and in order, so a partial or stale
		// list keeps the wait going.
		waitFor(() -> ids(a).equals(List.of(expected)));
		return a;
	}

	/** Taps a list row; returns the intent of the screen it opened. */
	public static Intent tapRow(AdapterView<?> list, int position) {
		// The row view is made fresh from the adapter so the row need not be on screen, and
		// performItemClick then runs the item listener as a real tap would.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return lastStarted();
	}

	/**
	 * Picks an exhibition in its category's list as a user does: the list saves it and the row makes
	 * it the current exhibition. Returns the intent of the hub that the row opened.
	 */
	public static Intent openHub(String category, String id) throws Exception {
		HuiHuiExhibitionActivity a = Robolectric.buildActivity(HuiHuiExhibitionActivity.class, new Intent(category))
				.setup().get();
		waitFor(() -> ids(a).contains(id));
		return tapRow(a.findViewById(R.id.huihui_exhibition_list), ids(a).indexOf(id));
	}

	/** The last activity started since the previous call (or null). */
	public static Intent lastStarted() {
		Intent last = null;
		// Loops until getNextStartedActivity returns null and keeps only the last intent; the
		// drained starts are gone for later calls.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last;
	}

	/** Runs the main looper for the given time, for delayed posts and layout passes. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Taps a hub's menu label and starts the screen of the tab it shows inside the hub (Robolectric's
	 * TabHost records tabs but starts none), for the screens whose code reaches their hub through getParent().
	 */
	public static <T extends Activity> T tab(TabActivity host, int label, Class<T> screen) {
		host.findViewById(label).performClick();
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		assertStarted(screen, intent);
		ActivityController<T> c = Robolectric.buildActivity(screen, intent);
		// setParent comes before setup so that getParent() already returns the hub while the
		// screen is being created.
		shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}

	public static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static void assertStarted(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}
}
