/*
 * Tests exhibition search on HuiHuiSearchActivity. A query sent with Enter starts
 * HuiHuiExhibitionActivity with an empty action and puts the key in its static huihui_key, and
 * that screen then lists the matching exhibitions. Each query goes into a history list whose last
 * row clears it. An empty or fruitless query only shows a toast. Because huihui_key is static,
 * forgetTheKey resets it after every test.
 */
package com.obronix.index;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.*;
import com.obronix.exhibition.HuiHuiExhibitionActivity;
import com.obronix.expositionapp.*;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

	/**
	 * Holds the last started intent. It is a field so that waitFor's lambda can assign it.
	 */
	private Intent started;

	@After
	public void forgetTheKey() {
		HuiHuiExhibitionActivity.huihui_key = "";
	}

	static HuiHuiSearchActivity open() {
		return Robolectric.buildActivity(HuiHuiSearchActivity.class).setup().get();
	}

	static void search(HuiHuiSearchActivity s, String text) {
		EditText box = s.findViewById(R.id.huihui_search_infor);
		box.setText(text);
		// Only the ACTION_UP of Enter is dispatched, and that is what makes the screen search.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private void waitForAStart() throws Exception {
		// Polls lastStarted until some activity has been started.
		waitFor(() -> (started = lastStarted()) != null);
		assertStarted(HuiHuiExhibitionActivity.class, started);
		assertEquals("", started.getAction());
	}

	@Test
	public void searchesKeepsTheQueryInTheHistoryAndClearsIt() throws Exception {
		HuiHuiSearchActivity s = open();
		assertEquals(0, ((ListView) s.findViewById(R.id.huihui_search_list)).getCount());
		search(s, "杭州");
		waitForAStart();
		HuiHuiExhibitionActivity results = Robolectric.buildActivity(HuiHuiExhibitionActivity.class, started).setup().get();
		// ex01 and ex03 are the exhibitions the server matches for this query, in that order.
		waitFor(() -> ids(results).equals(List.of("ex01", "ex03")));
		assertEquals("搜索结果", text(results, R.id.huihui_title));

		HuiHuiSearchActivity again = open();
		ListView history = again.findViewById(R.id.huihui_search_list);
		// The history holds the query, followed by the row that clears it.
		assertEquals(List.of("杭州", "清除搜索记录"), List.of(history.getItemAtPosition(0), history.getItemAtPosition(1)));
		// The key is cleared before the tap, so the assert below proves that the history row sets
		// it again.
		HuiHuiExhibitionActivity.huihui_key = "";
		tapRow(history, 0);
		waitForAStart();
		assertEquals("杭州", HuiHuiExhibitionActivity.huihui_key);

		// Row 1 is the clear row. It empties the list at once, and a newly opened screen stays
		// empty too.
		tapRow(history, 1);
		assertEquals(0, history.getCount());
		assertEquals(0, ((ListView) open().findViewById(R.id.huihui_search_list)).getCount());
	}

	@Test
	public void anEmptyOrFruitlessSearchOnlyTellsSo() throws Exception {
		HuiHuiSearchActivity s = open();
		search(s, "");
		assertEquals("为空", ShadowToast.getTextOfLatestToast());
		search(s, "没有这个展会");
		waitFor(() -> "未搜到您需要的数据..".equals(ShadowToast.getTextOfLatestToast()));
		// Neither search started any activity.
		assertNull(lastStarted());
	}
}
