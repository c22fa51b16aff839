/*
 * Tests the exhibition list screen: paging, reopening offline, row and group-button navigation,
 * city filtering with the A-Z bar, a search with a city, time filtering and sort direction. Each
 * test opens a category through ExhibitionSteps and waits for the server's rows, whose IDs depend
 * on category, city, time and order. huihui_key is a static search term on the screen, so it is
 * cleared after every test to keep later tests unfiltered.
 */
package com.obronix.exhibition;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.*;
import android.widget.*;
import com.obronix.common.*;
import com.obronix.expositionapp.*;
import com.obronix.expositionapp.controls.QuickAlphabeticBar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionListTest extends AppTest {

	@After
	public void forgetTheSearch() {
		HuiHuiExhibitionActivity.huihui_key = "";
	}

	/**
	 * Called right after a next-page request: the footer button must already read loading, then
	 * change to the end text once the empty page returns.
	 */
	static void assertTheNextPageEndsTheList(Button more) throws Exception {
		assertEquals("加载中..", more.getText().toString());
		// the data fits on page 1, so page 2 is empty: the end of the list
		waitFor(() -> more.getText().toString().equals("没有更多数据了.."));
	}

	@Test
	public void listsACategoryPageByPageAndKeepsItForOffline() throws Exception {
		HuiHuiExhibitionActivity a = openList("展会", "ex01", "ex02", "ex03");
		assertEquals("展会", text(a, R.id.huihui_title));
		// a scroll that stops at the end of the list asks for the next page
		ListView list = a.findViewById(R.id.huihui_exhibition_list);
		// Selecting the last row and idling lets layout show it, so the idle scroll state below
		// arrives with the list at its end.
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTheNextPageEndsTheList(a.findViewById(R.id.loadmore_btn));
		assertEquals(List.of("ex01", "ex02", "ex03"), ids(a));

		// Only create runs here and the check is immediate, so the three rows must come from what
		// the first screen kept, not from a new response.
		HuiHuiExhibitionActivity again = Robolectric.buildActivity(HuiHuiExhibitionActivity.class, new Intent("展会"))
				.create().get();
		assertEquals(List.of("ex01", "ex02", "ex03"), ids(again));
		Button more = openList("活动", "ex04", "ex05").findViewById(R.id.loadmore_btn);
		more.performClick();
		assertTheNextPageEndsTheList(more);
	}

	@Test
	public void aRowOpensItsHubAndItsGroupButtonTheGroupTab() throws Exception {
		HuiHuiExhibitionActivity a = openList("活动", "ex04", "ex05");
		ListView list = a.findViewById(R.id.huihui_exhibition_list);
		Intent hub = tapRow(list, 1);
		assertStarted(HuiHuiEGroupActivity.class, hub);
		// A plain row opens the hub with no action, while the group button below sends the action
		// that jumps to the group tab.
		assertNull(hub.getAction());
		assertEquals("外滩灯光艺术周", MyApplication.getExhibition(a).Title);

		list.getAdapter().getView(0, null, list).findViewById(R.id.exhibition_zhadui).performClick();
		Intent group = lastStarted();
		assertStarted(HuiHuiEGroupActivity.class, group);
		assertEquals("跳到扎堆", group.getAction());
		assertEquals("ex04", MyApplication.getExhibition(a).ID);
	}

	@Test
	public void filtersByACityRememberedPerCategory() throws Exception {
		HuiHuiExhibitionActivity a = openList("展会", "ex01", "ex02", "ex03");
		// The city picker is opened only after all three cities are stored in T_CityList.
		waitFor(() -> DatabaseUtils.queryNumEntries(DBHelper.getDatabase(), "T_CityList") == 3);
		a.findViewById(R.id.btn_exhibition_city).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.huihui_city_lin).getVisibility());
		ListView cities = a.findViewById(R.id.huihui_citylist);
		String[] names = { "全部地区", "杭州", "上海" }, letters = { null, "H", "S" };
		for (int i = 0; i < 3; i++) {
			View row = cities.getAdapter().getView(i, null, cities);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.city_name)).getText().toString());
			TextView letter = row.findViewById(R.id.city_alpha);
			assertEquals(letters[i], letter.getVisibility() == View.VISIBLE ? letter.getText().toString() : null);
		}

		// the A-Z bar jumps to a letter's first city and shows the letter while touched
		idleFor(100);
		QuickAlphabeticBar bar = a.findViewById(R.id.huihui_fast_scroller);
		TextView shown = a.findViewById(R.id.fast_position);
		for (int i = 2; i > 0; i--) {
			// Touches the middle of the letter's band: the bar is split into 27 equal bands, # and
			// then A to Z, so S is band 19 and H is band 8.
			float y = bar.getHeight() * ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letters[i]) + 0.5f) / 27;
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
			assertEquals(letters[i], shown.getText().toString());
			// Each letter selects its first city, here position 2 for S and position 1 for H.
			assertEquals(i, cities.getSelectedItemPosition());
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		}
		assertEquals(View.GONE, shown.getVisibility());

		tapRow(cities, 2);
		waitFor(() -> ids(a).equals(List.of("ex02")));
		assertEquals("上海", text(a, R.id.huihui_city_text));
		assertEquals(View.GONE, a.findViewById(R.id.huihui_city_lin).getVisibility());
		// The pick is saved under the category name followed by CITY_CODE, so the other category
		// opened below still shows all regions.
		assertEquals("021", Config.sharedPreferences.getString("展会CITY_CODE", ""));

		HuiHuiExhibitionActivity again = openList("展会", "ex02");
		assertEquals("上海", text(again, R.id.huihui_city_text));
		HuiHuiExhibitionActivity events = openList("活动", "ex04", "ex05");
		assertEquals("全部地区", text(events, R.id.huihui_city_text));
	}

	@Test
	public void aSearchTakesTheCityPickedBeforeTheCitiesCameAndKeepsIt() throws Exception {
		HuiHuiExhibitionActivity.huihui_key = "展";
		// Opened with an empty category and a search term; settle after the tap lets the cities
		// arrive while the picker is already open.
		HuiHuiExhibitionActivity a = Robolectric.buildActivity(HuiHuiExhibitionActivity.class, new Intent("")).create().get();
		a.findViewById(R.id.btn_exhibition_city).performClick();
		settle();
		ListView cities = a.findViewById(R.id.huihui_citylist);
		assertEquals("上海", ((TextView) cities.getAdapter().getView(2, null, cities).findViewById(R.id.city_name)).getText().toString());
		tapRow(cities, 2);
		waitFor(() -> ids(a).equals(List.of("ex02")));
		// the search's next request keeps the city, which is not saved
		a.findViewById(R.id.btn_exhibition_sort).performClick();
		settle();
		assertEquals(List.of("ex02"), ids(a));
		// Nothing is stored under the empty category's key, so a search does not remember its
		// city.
		assertEquals("", Config.sharedPreferences.getString("CITY_CODE", ""));
	}

	@Test
	public void filtersByTime() throws Exception {
		HuiHuiExhibitionActivity a = openList("展会", "ex01", "ex02", "ex03");
		// the next page is still on its way when a time is picked: the list is that time's alone
		a.findViewById(R.id.loadmore_btn).performClick();
		a.findViewById(R.id.btn_exhibition_time).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.exhibition_rela).getVisibility());
		a.findViewById(R.id.btn_exihibition_today).performClick();
		settle();
		assertEquals(List.of("ex01"), ids(a));
		// The empty-list notice stays hidden because the today result has a row.
		assertEquals(View.GONE, a.findViewById(R.id.huihui_exhibition_none).getVisibility());
		assertEquals("今天", text(a, R.id.huihui_time_text));
		assertEquals(View.GONE, a.findViewById(R.id.exhibition_rela).getVisibility());
	}

	@Test
	public void sortsByTimeOneWayThenTheOther() throws Exception {
		HuiHuiExhibitionActivity a = openList("展会", "ex01", "ex02", "ex03");
		ImageView arrow = a.findViewById(R.id.img_sort);
		a.findViewById(R.id.btn_exhibition_sort).performClick();
		// The second order is the exact reverse of the first, so each tap flips the direction
		// along with the arrow.
		waitFor(() -> ids(a).equals(List.of("ex02", "ex01", "ex03")));
		assertEquals(R.drawable.huihui_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.btn_exhibition_sort).performClick();
		waitFor(() -> ids(a).equals(List.of("ex03", "ex01", "ex02")));
		assertEquals(R.drawable.huihui_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}
}
