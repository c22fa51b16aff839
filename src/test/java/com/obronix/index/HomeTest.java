/*
 * Checks the home screen HuiHuiHeadActivity. Each of its four tiles starts
 * HuiHuiExhibitionActivity with the category as the intent action, and the search bar and scanner
 * start their own screens. The recently viewed list shows the last three hubs opened through
 * ExhibitionSteps.openHub, newest first. Tapping a row, or its group button, makes that exhibition
 * current in MyApplication and opens HuiHuiEGroupActivity.
 */
package com.obronix.index;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.*;
import com.obronix.exhibition.*;
import com.obronix.expositionapp.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	@Test
	public void tilesOpenTheCategoriesTheSearchAndTheScanner() {
		HuiHuiHeadActivity a = Robolectric.buildActivity(HuiHuiHeadActivity.class).setup().get();
		int[] tiles = { R.id.huihui_exhibition, R.id.huihui_active, R.id.huihui_shoppingmall, R.id.huihui_market };
		String[] categories = { "展会", "活动", "商场", "市场" };
		for (int i = 0; i < tiles.length; i++) {
			a.findViewById(tiles[i]).performClick();
			Intent list = lastStarted();
			assertStarted(HuiHuiExhibitionActivity.class, list);
			assertEquals(categories[i], list.getAction());
		}
		a.findViewById(R.id.huihui_search_lin).performClick();
		assertStarted(HuiHuiSearchActivity.class, lastStarted());
		a.findViewById(R.id.huihui_sweep).performClick();
		Intent scan = lastStarted();
		assertStarted(CaptureActivity.class, scan);
		assertEquals("get_my_position", scan.getAction());
	}

	/**
	 * Reads the title text of row i in the recently viewed list.
	 */
	static String title(LinearLayout rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.exhibition_title)).getText().toString();
	}

	@Test
	public void theLastThreeViewedReopenTheirHubOrGroup() throws Exception {
		// Four hubs are opened, so the oldest (ex03) falls off. Row 0 is the newest (ex08) and row
		// 2 the oldest kept (ex04).
		openHub("展会", "ex03");
		openHub("活动", "ex04");
		openHub("商场", "ex06");
		openHub("市场", "ex08");
		ActivityController<HuiHuiHeadActivity> home = Robolectric.buildActivity(HuiHuiHeadActivity.class).setup();
		LinearLayout rows = home.get().findViewById(R.id.native_line_add);
		assertEquals(3, rows.getChildCount());
		assertEquals("四季青服装市场", title(rows, 0));
		assertEquals("西湖草坪音乐会", title(rows, 2));

		// A plain row tap starts the hub with no action and makes ex04 the current exhibition.
		rows.getChildAt(2).performClick();
		Intent hub = lastStarted();
		assertStarted(HuiHuiEGroupActivity.class, hub);
		assertNull(hub.getAction());
		assertEquals("ex04", MyApplication.getExhibition(home.get()).ID);

		// Pausing and resuming rebuilds the rows. The just-viewed ex04 moves to the top, which
		// pushes ex08 to row 1.
		home.pause().resume();
		assertEquals("西湖草坪音乐会", title(rows, 0));
		// The row's group button starts the same activity, but with an action that goes straight
		// to its group.
		rows.getChildAt(1).findViewById(R.id.exhibition_zhadui).performClick();
		Intent group = lastStarted();
		assertStarted(HuiHuiEGroupActivity.class, group);
		assertEquals("跳到扎堆", group.getAction());
		assertEquals("ex08", MyApplication.getExhibition(home.get()).ID);

		// one viewed exhibition is no longer stored: it gets no row
		com.obronix.common.DBHelper.getDatabase().execSQL("replace into T_Exhibition_Looked (ID,UpdateOn) values (?,?)",
				new Object[] { "gone", System.currentTimeMillis() });
		// The newest looked entry is now "gone", which has no stored exhibition. The three newest
		// entries are taken first and the missing one is dropped, so two rows remain and the older
		// ex03 does not fill in.
		home.pause().resume();
		assertEquals(2, rows.getChildCount());
		// Each remaining row still opens its own exhibition: the current exhibition's title
		// matches the row's title.
		for (int i = 0; i < 2; i++) {
			rows.getChildAt(i).performClick();
			assertEquals(title(rows, i), MyApplication.getExhibition(home.get()).Title);
		}
	}
}
