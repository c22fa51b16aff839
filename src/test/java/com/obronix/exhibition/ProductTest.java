/*
 * Covers the product screens of exhibition ex01. These are the list with its prices and keyword
 * search, and the category filter screen, which writes its picks into the list screen's static
 * cateid, cid and filter. The detail screen is also covered, with its photo gallery, comments page
 * and exhibitor page. products opens the hub and waits for exactly p01 to p06 before a test acts.
 * The filter test pauses the list, runs the filter screen, then resumes the list so that it
 * reloads with the picks.
 */
package com.obronix.exhibition;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import CustomClass.Image;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import com.obronix.bean.Product;
import com.obronix.common.Storage;
import com.obronix.expositionapp.*;
import com.obronix.expositionapp.controls.HuiHuiExpandableListAdapter;
import ht.IndividualPage;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductTest extends AppTest {

	@After
	public void forgetTheFilter() {
		// These statics are shared by the list and filter screens and would carry a filter into
		// the next test in the sandbox, so each is reset to empty.
		HuiHuiEProductActivity.cateid = "";
		HuiHuiEProductActivity.cid = "";
		HuiHuiEProductActivity.filter = "";
	}

	static List<String> ids(HuiHuiEProductActivity p) {
		ListView list = p.findViewById(R.id.exposition_cate_list);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			l.add(((Image<Product>) list.getItemAtPosition(i)).getData().ID);
		return l;
	}

	static ActivityController<HuiHuiEProductActivity> products() throws Exception {
		openHub("展会", "ex01");
		ActivityController<HuiHuiEProductActivity> c = Robolectric.buildActivity(HuiHuiEProductActivity.class).setup();
		// The wait holds until the exact ordered ids arrive; any other reply ends in the wait's
		// timeout.
		waitFor(() -> ids(c.get()).equals(List.of("p01", "p02", "p03", "p04", "p05", "p06")));
		return c;
	}

	@Test
	public void listsAndSearchesTheExhibitionsProducts() throws Exception {
		HuiHuiEProductActivity p = products().get();
		ListView list = p.findViewById(R.id.exposition_cate_list);
		// A priced product shows ￥ before its amount, while p02's row shows 面议 in the price field.
		assertEquals("￥2999", text(list.getAdapter().getView(0, null, list), R.id.price));
		assertEquals("面议", text(list.getAdapter().getView(1, null, list), R.id.price));

		Button button = p.findViewById(R.id.btn_search);
		EditText key = p.findViewById(R.id.edit_search);
		key.setText("音箱");
		// The button reads 搜  索 while the field holds text and 筛  选 once the search has run and
		// cleared the field; clicked with an empty field it opens the filter screen, as the next
		// test shows.
		assertEquals("搜  索", button.getText().toString());
		button.performClick();
		waitFor(() -> ids(p).equals(List.of("p03")));
		assertEquals("筛  选", button.getText().toString());
		assertEquals("", key.getText().toString());

		key.setText("没有这种产品");
		button.performClick();
		// An unmatched keyword gives the toast and an empty list instead of keeping the earlier
		// results.
		waitFor(() -> "未查到您需要的数据,请重新搜索..".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ids(p).size());

		// a search made before the first page has come: the search's products show
		HuiHuiEProductActivity early = Robolectric.buildActivity(HuiHuiEProductActivity.class).create().get();
		((EditText) early.findViewById(R.id.edit_search)).setText("音箱");
		early.findViewById(R.id.btn_search).performClick();
		settle();
		assertEquals(List.of("p03"), ids(early));
	}

	static void tap(ExpandableListView list, int group, int child) {
		// getChildView builds a fresh row view for the child, and performClick runs the handler
		// the adapter set on it.
		list.getExpandableListAdapter().getChildView(group, child, false, null, list).performClick();
	}

	/** The check boxes of a group's rows (x or -) and the group's summary. */
	static String checked(ExpandableListView list, int group) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getChildrenCount(group); i++)
			s.append(((CheckBox) a.getChildView(group, i, false, null, list).findViewById(R.id.checkbox)).isChecked() ? "x" : "-");
		// One character per row, x when checked and - when not, then a space and the group's
		// checkedInfo text; rows 1 and 2 checked give -xx-- followed by their names.
		return s + " " + text(a.getGroupView(group, true, null, list), R.id.checkedInfo);
	}

	@Test
	public void filtersByCategoryWhereNoFilterExcludesThePicks() throws Exception {
		ActivityController<HuiHuiEProductActivity> products = products();
		products.get().findViewById(R.id.btn_search).performClick();
		assertStarted(HuiHuiProductFilterActivity.class, lastStarted());
		// The list is paused while the filter screen is in front, so the later resume is like
		// returning to it.
		products.pause();

		HuiHuiProductFilterActivity f = Robolectric.buildActivity(HuiHuiProductFilterActivity.class).setup().get();
		ExpandableListView list = f.findViewById(R.id.filter_list);
		waitFor(() -> list.getExpandableListAdapter() instanceof HuiHuiExpandableListAdapter);
		assertEquals("类别", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.title));
		assertEquals("x---- 不限", checked(list, 0));
		// Row 0 is 不限; picking rows 1 and 2 unchecks it, and the summary names the picks in row
		// order.
		tap(list, 0, 1);
		tap(list, 0, 2);
		assertEquals("-xx-- 手机数码,智能家居", checked(list, 0));
		tap(list, 0, 0); // 不限 drops the picks
		assertEquals("x---- 不限", checked(list, 0));
		tap(list, 0, 0); // and stays when tapped again
		assertEquals("x---- 不限", checked(list, 0));
		tap(list, 0, 2);
		tap(list, 0, 2); // no pick left: 不限 again
		assertEquals("x---- 不限", checked(list, 0));
		// Row 2 is picked again and stays picked; group 1 was never touched and still shows 不限.
		tap(list, 0, 2);
		assertEquals("x---- 不限", checked(list, 1));

		waitFor(() -> f.findViewById(R.id.ad_webview).getVisibility() == View.VISIBLE);
		assertEquals("http://service.example/Exhibition/Page/ad-filter",
				shadowOf((WebView) f.findViewById(R.id.ad_webview)).getLastLoadedUrl());
		f.findViewById(R.id.btn_certain).performClick();
		assertTrue(f.isFinishing());
		// Confirming writes each picked category id followed by a comma, here only pc02 for row 2,
		// and cid stays empty with group 1 at 不限.
		assertEquals("pc02,", HuiHuiEProductActivity.cateid);
		assertEquals("", HuiHuiEProductActivity.cid);
		products.resume();
		// On resume the list reloads under the filter and shows only p03 and p04.
		waitFor(() -> ids(products.get()).equals(List.of("p03", "p04")));
	}

	@Test
	public void aProductShowsItsPhotosAndLeadsToCommentsAndItsExhibitor() throws Exception {
		HuiHuiEProductActivity p = products().get();
		Intent detail = tapRow(p.findViewById(R.id.exposition_cate_list), 0);
		assertStarted(HuiHuiProductDetailActivity.class, detail);
		// The detail intent carries the product id as its action, not as an extra.
		assertEquals("p01", detail.getAction());
		HuiHuiProductDetailActivity d = Robolectric.buildActivity(HuiHuiProductDetailActivity.class, detail).setup().get();
		Gallery photos = d.findViewById(R.id.myGallery);
		// The gallery is ready once both photos are stored under their ids pi01 and pi02 and its
		// adapter holds two.
		waitFor(() -> Storage.hasFile("pi01") && Storage.hasFile("pi02") && photos.getAdapter().getCount() == 2);
		assertEquals("星辰X1 手机", text(d, R.id.product_detail_title));
		assertEquals("2999", text(d, R.id.product_detail_price));
		assertEquals("6.5英寸屏幕，5000mAh电池。", text(d, R.id.product_detail_content));
		// A second detail screen that has only been created already shows both photos, with no
		// wait for downloads.
		HuiHuiProductDetailActivity again = Robolectric.buildActivity(HuiHuiProductDetailActivity.class, detail).create().get();
		assertEquals(2, ((Gallery) again.findViewById(R.id.myGallery)).getAdapter().getCount());

		d.findViewById(R.id.btn_write).performClick();
		Intent comments = lastStarted();
		assertStarted(HuiHuiWebViewActivity.class, comments);
		HuiHuiWebViewActivity web = Robolectric.buildActivity(HuiHuiWebViewActivity.class, comments).setup().get();
		assertEquals("http://service.example/Exhibition/Page/p01-comments",
				shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

		d.findViewById(R.id.btn_navigate).performClick();
		Intent exhibitor = lastStarted();
		assertStarted(IndividualPage.class, exhibitor);
		assertEquals("c01", exhibitor.getStringExtra("KEY_USER_ID"));
	}

	@Test
	public void aProductWithoutIdHasNoDetails() {
		// Built with no intent, the detail screen has no product id, so it shows the toast and
		// finishes.
		HuiHuiProductDetailActivity d = Robolectric.buildActivity(HuiHuiProductDetailActivity.class).setup().get();
		assertEquals("无详情", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}
}
