/*
 * Checks MapViewer, which shows a map page in a WebView and controls it by loading javascript:
 * URLs. RecordingWebView replaces Robolectric's WebView shadow for the whole class and keeps every
 * loaded URL in order. pageLoaded plays the page's part: it calls the js interface's onload from
 * another thread, after which the viewer sends init and the marker calls. Tests select ex01
 * through openExhibition, open the viewer with map and position extras, and match the recorded
 * calls.
 */
package com.obronix.expositionapp;

import static com.obronix.expositionapp.CaptureActivityTest.nextStarted;
import static com.obronix.expositionapp.CaptureActivityTest.openExhibition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.TextView;

import com.obronix.common.DBHelper;
import com.obronix.common.Static;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapViewerTest.RecordingWebView.class)
public class MapViewerTest extends AppTest {

	/** 记下 WebView 载入的每个地址（页面里的 JS 调用也是这样发的） */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The same list is returned to tests and reset by pageLoaded, so it holds only the calls
		 * made since the last page load.
		 */
		final List<String> urls = new ArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// Recording before calling super keeps getLastLoadedUrl working as before.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	@Test
	public void theMapShowsMeTheTargetAndTheAd() throws Exception {
		openExhibition("ex01");
		// X0/Y0 is my position, X1/Y1 the target's, and TargetType 2 gives the exhibitor icon
		// asserted below.
		MapViewer viewer = open(new Intent().putExtra("MapId", "1").putExtra("X0", 500).putExtra("Y0", 300)
				.putExtra("X1", 160).putExtra("Y1", 160).putExtra("TargetType", 2));
		List<String> urls = pageLoaded(viewer);
		// Index 0 holds the page address that pageLoaded put back; init, my marker and the target
		// marker follow.
		waitFor(() -> urls.size() >= 4);
		// The map image is the file in Static.ROOTPATH named after MapId 1.
		assertEquals("javascript:init(320,240,'file://" + Static.ROOTPATH + "/1.jpg')", urls.get(1));
		// The patterns pin the exact text the viewer builds, spacing included.
		assertTrue(urls.get(2), urls.get(2).matches("javascript:addLightningImg\\(500,300,\\d+,\\d+,'location_myself.png', 500\\)"));
		assertTrue(urls.get(3), urls.get(3).matches("javascript:addLightningImg\\(160,160,\\d+,\\d+,'location_exhibitor.png',500\\)"));

		// 广告显示 5 秒后隐去
		WebView ad = (WebView) viewer.findViewById(R.id.ad);
		waitFor(() -> "http://service.example/Exhibition/Page/ad-map".equals(shadowOf(ad).getLastLoadedUrl()));

		viewer.findViewById(R.id.bt_myslef).performClick();
		// The my-position button opens the scanner with the get_my_position action.
		assertEquals("get_my_position", nextStarted().getAction());
	}

	@Test
	public void theButtonsMarkRestaurantsToiletsAndServiceDesks() throws Exception {
		openExhibition("ex01");
		MapViewer viewer = open(new Intent().putExtra("MapId", "1"));
		pageLoaded(viewer);
		int[] buttons = { R.id.bt_restaurant, R.id.bt_wc, R.id.bt_service };
		String[] marks = { "addLightningImg\\(160,440,.*'location_restaurant.png'", "addLightningImg\\(840,440,.*'location_wc.png'",
				"addLightningImg\\(840,160,.*'location_service.png'" };
		for (int i = 0; i < 3; i++) {
			viewer.findViewById(buttons[i]).performClick();
			// Each button reloads the page, so onload is played again, and the last call must
			// place that service's mark: restaurant at 160,440, toilet at 840,440, service desk at
			// 840,160.
			List<String> urls = pageLoaded(viewer);
			String mark = ".*" + marks[i] + ".*";
			waitFor(() -> urls.get(urls.size() - 1).matches(mark));
		}
		Cursor c = DBHelper.getDatabase().rawQuery("select count(*) from T_ExhibitionService where ExhibitionMapID='1'", null);
		c.moveToNext();
		// One T_ExhibitionService row for each of the three kinds was stored for map 1.
		assertEquals(3, c.getInt(0));
		c.close();
	}

	@Test
	public void theIntroScreensHallChooserOpensTheHallsMap() throws Exception {
		openExhibition("ex01");
		EIntroduceAcitivty intro = Robolectric.buildActivity(EIntroduceAcitivty.class).setup().get();
		assertEquals("杭州国际消费电子博览会", ((TextView) intro.findViewById(R.id.introduce_title)).getText().toString());
		// The hall chooser lists T_InsideMap rows, so the test waits until both halls of ex01 are
		// stored.
		waitFor(() -> {
			Cursor c = DBHelper.getDatabase().rawQuery("select * from T_InsideMap where ExhibitionID='ex01'", null);
			int n = c.getCount();
			c.close();
			return n == 2;
		});
		intro.findViewById(R.id.introduce_indoor_navigation).performClick();
		AlertDialog halls = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1号馆 2层", halls.getListView().getAdapter().getItem(1));
		shadowOf(halls).clickOnItem(1);
		Intent map = nextStarted();
		assertEquals(MapViewer.class.getName(), map.getComponent().getClassName());
		// Item 1, the second hall, opens map 2.
		assertEquals("2", map.getStringExtra("MapId"));
	}

	static MapViewer open(Intent intent) {
		return Robolectric.buildActivity(MapViewer.class, intent.setClass(RuntimeEnvironment.getApplication(), MapViewer.class))
				.setup().get();
	}

	/** 页面载完：ImageViewer.html 从它的 JS 线程调 js.onload() */
	static List<String> pageLoaded(MapViewer viewer) throws Exception {
		WebView wv = (WebView) viewer.findViewById(R.id.webView);
		RecordingWebView shadow = Shadow.extract(wv);
		// The viewer must already have loaded ImageViewer.html. The list is then reset to just
		// that address, so the later calls have fixed indices.
		assertEquals("file:///android_asset/ImageViewer.html", shadow.getLastLoadedUrl());
		shadow.urls.clear();
		shadow.urls.add(shadow.getLastLoadedUrl());
		Object js = shadow.getJavascriptInterface("js");
		Method onload = js.getClass().getMethod("onload");
		// setAccessible allows the call even when the interface class is not public.
		onload.setAccessible(true);
		// onload runs on its own thread, like the JavaScript bridge. join waits only for onload
		// itself, so work it posts can still be pending, which is why callers use waitFor.
		Thread bridge = new Thread(() -> {
			try {
				onload.invoke(js);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		return shadow.urls;
	}
}
