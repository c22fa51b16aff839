/*
 * Drives the exhibition hub and the screens under its tabs with Robolectric. Each test makes an
 * exhibition current with openHub, builds a screen and clicks tab labels through tab, then checks
 * which activity starts and with which extras. The simple exhibition ex03 gets an intro page and a
 * group tab. The full ex01 gets info, group and map tabs plus a home view. The info screen's four
 * tabs and the news banner and list are checked against the server's replies.
 */
package com.obronix.exhibition;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.obronix.bean.Exhibition;
import com.obronix.common.Static;
import com.obronix.expositionapp.*;
import ht.ZhaDui;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HubTest extends AppTest {

	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	/** The info tabs install the app's crash handler, which ends the process: the test run keeps its own. */
	@After
	public void keepTheTestsCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/** The launcher sets the screen width that the news banner is sized by. */
	@Before
	public void screenWidthAsTheLauncherSetsIt() {
		Static.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * setup runs the hub through create, start and resume, so its tabs exist when read; the
	 * intent's action picks the starting tab.
	 */
	static HuiHuiEGroupActivity hub(Intent intent) {
		return Robolectric.buildActivity(HuiHuiEGroupActivity.class, intent).setup().get();
	}

	@Test
	public void aSimpleExhibitionHasItsIntroPageAndGroup() throws Exception {
		HuiHuiEGroupActivity g = hub(openHub("展会", "ex03"));
		assertEquals(0, g.getTabHost().getCurrentTab());
		assertEquals(View.GONE, g.findViewById(R.id.huihui_map).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.huihui_intro).getVisibility());
		tab(g, R.id.huihui_intro, HuiHuiEintroActivity.class);
		// tab's result is used as the started group screen, whose intent must carry mode 1, the
		// group id zd03 and the exhibition title.
		Intent group = tab(g, R.id.huihui_together, ZhaDui.class).getIntent();
		assertEquals(1, group.getIntExtra("KEY_MODE", 0));
		assertEquals("zd03", group.getStringExtra("ZHADUI"));
		assertEquals("杭州春季家居展", group.getStringExtra("KEY_TITLE"));
	}

	@Test
	public void theIntroShowsTheDetailPageAndOpensTheMap() throws Exception {
		// openHub is called only to make ex03 current; the intro screen is then built with no
		// intent and reads the exhibition back through MyApplication.
		openHub("展会", "ex03");
		HuiHuiEintroActivity intro = Robolectric.buildActivity(HuiHuiEintroActivity.class).setup().get();
		WebView page = intro.findViewById(R.id.huihui_web);
		assertEquals("http://service.example/Exhibition/Page/ex03", shadowOf(page).getLastLoadedUrl());
		intro.findViewById(R.id.btn_web_navigation).performClick();
		Intent map = lastStarted();
		Exhibition e = MyApplication.getExhibition(intro);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI standard puts latitude first, so LocationY fills the first slot and
		// LocationX the second, with the title as the query.
		assertEquals("geo:" + e.LocationY + "," + e.LocationX + "?q=杭州春季家居展", map.getData().toString());
	}

	@Test
	public void aFullExhibitionHasInfoGroupAndMapsAndAHomeButton() throws Exception {
		Intent intent = openHub("展会", "ex01");
		HuiHuiEGroupActivity g = hub(intent);
		assertEquals(0, g.getTabHost().getCurrentTab());
		assertEquals(View.GONE, g.findViewById(R.id.huihui_intro).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.huihui_map).getVisibility());
		tab(g, R.id.huihui_sms, HuiHuiEInfoHomeAcitivty.class);
		assertEquals("zd01", tab(g, R.id.huihui_together, ZhaDui.class).getIntent().getStringExtra("ZHADUI"));
		tab(g, R.id.huihui_map, HuiHuiENavigationActivity.class);
		// Setting the 跳到扎堆 action on the intent and building a second hub from it makes that hub
		// open on tab 1 instead of tab 0; g was already built and is not affected.
		assertEquals(1, hub(intent.setAction("跳到扎堆")).getTabHost().getCurrentTab());

		View home = g.findViewById(R.id.huihui_code);
		// A down then an up touch at (1,1), inside the home view, make up the tap.
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent index = lastStarted();
		assertStarted(HuiHuiIndexGroupActivity.class, index);
		// Masking with the flag checks that its bit is set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, index.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void theInfoTabsAreNewsExhibitorsProductsAndModels() throws Exception {
		openHub("展会", "ex01");
		HuiHuiEInfoHomeAcitivty info = Robolectric.buildActivity(HuiHuiEInfoHomeAcitivty.class).setup().get();
		assertEquals(0, info.getTabHost().getCurrentTab());
		// labels and screens are paired by index: clicking labels[i] must start screens.get(i) and
		// make tab i current.
		int[] labels = { R.id.infor_active, R.id.infor_company, R.id.infor_product, R.id.infor_model };
		List<Class<? extends Activity>> screens = List.of(HuiHuiEInfoNewsAcitivty.class, HuiHuiECompanyAcitivty.class,
				HuiHuiEProductActivity.class, CarModels.class);
		for (int i = 0; i < 4; i++) {
			tab(info, labels[i], screens.get(i));
			assertEquals(i, info.getTabHost().getCurrentTab());
		}
		assertEquals(View.VISIBLE, info.findViewById(R.id.img_model).getVisibility());
	}

	/** Opens the news of an exhibition picked in its list and waits for the server's page. */
	static HuiHuiEInfoNewsAcitivty readNews(String id, int count) throws Exception {
		openHub("展会", id);
		HuiHuiEInfoNewsAcitivty news = Robolectric.buildActivity(HuiHuiEInfoNewsAcitivty.class).setup().get();
		ViewPager banner = news.findViewById(R.id.vp);
		// The banner is ready only when its adapter exists and holds count pages; a server reply
		// with another number of pages ends in the wait's timeout.
		idleFor(1000);
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == count);
		idleFor(100);
		return news;
	}

	@Test
	public void newsOpenTheirPageAndWhenSavedShowFirstWithTitlesAndPictures() throws Exception {
		// ex02 is read first with 2 pages, then ex01 with 4, which leaves ex01 current for the
		// news screen built later without a hub.
		readNews("ex02", 2);
		((ViewPager) readNews("ex01", 4).findViewById(R.id.vp)).getChildAt(0).performClick();
		Intent page = lastStarted();
		assertStarted(HuiHuiWebViewActivity.class, page);
		assertEquals("http://service.example/Exhibition/Page/n01", page.getStringExtra("url"));

		HuiHuiEInfoNewsAcitivty news = Robolectric.buildActivity(HuiHuiEInfoNewsAcitivty.class).setup().get();
		idleFor(100);
		// the first saved news leads the banner, with the picture saved under its id
		ViewPager banner = news.findViewById(R.id.vp);
		// The banner's first child must be an ImageView holding a BitmapDrawable; otherwise the
		// casts fail.
		Bitmap first = ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap();
		assertTrue(shadowOf(first).getCreatedFromPath().contains(new File(Static.ROOTPATH, "n01.jpg").getPath().replace("/", "")));

		// five saved news fill the banner, the sixth is a row
		ListView list = news.findViewById(R.id.information_info_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		String title = text(row, R.id.exposition_information_info_title);
		// The row at position 1 may hold either of two news, so both the expected content and the
		// expected page id (n04 or n06) are chosen by the title shown.
		Map<String, String> contents = Map.of("参观须知", "请携带身份证件入场。", "申城配件新品陶瓷刹车片", "展会期间订货享优惠。");
		assertEquals(contents.get(title), text(row, R.id.exposition_information_info_content));
		String url = tapRow(list, 1).getStringExtra("url");
		// The page id is the URL's last path segment, the text after its final slash.
		assertEquals(title.equals("参观须知") ? "n04" : "n06", url.substring(url.lastIndexOf('/') + 1));
	}
}
