/*
 * Checks the two tabs of exhibition ex01's navigation screen. The exhibitor locator lists
 * companies in order by their pinyin initials and passes the chosen booth's map id, coordinates
 * and target type to the scanner. When a company has several booths it first asks which one. The
 * outdoor page loads the exhibition's detail page and opens a geo map link.
 */
package com.obronix.exhibition;

import static com.obronix.expositionapp.CaptureActivityTest.nextStarted;
import static com.obronix.expositionapp.CaptureActivityTest.openExhibition;
import static com.obronix.exhibition.ExhibitionSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.obronix.bean.Company;
import com.obronix.bean.Exhibition;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.HuiHuiBaiduActivity;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {

	@Test
	public void theExhibitorLocatorSendsTheChosenBoothToTheScanner() throws Exception {
		openExhibition("ex01");
		HuiHuiENavigationActivity nav = Robolectric.buildActivity(HuiHuiENavigationActivity.class).setup().get();
		HuiHuiIndoorPositionActiivty locator = tab(nav, R.id.indoor_navigation, HuiHuiIndoorPositionActiivty.class);
		ListView list = (ListView) locator.findViewById(R.id.viplocal_listview);
		// The list fills from the server's reply on another thread, so its count is polled until
		// all four companies are in.
		waitFor(() -> list.getAdapter().getCount() == 4);
		String[] names = new String[4];
		for (int i = 0; i < 4; i++)
			names[i] = ((Company) list.getAdapter().getItem(i)).Name;
		// 按拼音首字母排：L X Y Y
		assertEquals("绿野家居", names[0]);
		assertEquals("星辰电子", names[1]);

		// 远航汽车有两个位置：先选
		click(list, "远航汽车");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the chooser is the company's second booth; clicking it must start the scanner
		// aimed at that booth.
		assertEquals("1号馆1层 B01 试驾区", chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser).clickOnItem(1);
		Intent scan = nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("get_target_position", scan.getAction());
		// MapID travels as a String while X, Y and TargetType are ints; reading one with the wrong
		// getter would give only the default.
		assertEquals("1", scan.getStringExtra("MapID"));
		assertEquals(620, scan.getIntExtra("X", -1));
		assertEquals(500, scan.getIntExtra("Y", -1));
		assertEquals(2, scan.getIntExtra("TargetType", -1));

		// 只有一个位置：直接去扫码
		click(list, "绿野家居");
		// A company with one booth starts the scanner with no dialog, so the wait is on the
		// application's list of started activities.
		waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		scan = nextStarted();
		assertEquals("2", scan.getStringExtra("MapID"));
		assertEquals(160, scan.getIntExtra("X", -1));
	}

	@Test
	public void theOutdoorPageShowsTheExhibitionAndOpensAMap() throws Exception {
		Exhibition e = openExhibition("ex01");
		HuiHuiENavigationActivity nav = Robolectric.buildActivity(HuiHuiENavigationActivity.class).setup().get();
		HuiHuiBaiduActivity outdoor = tab(nav, R.id.outdoor_navigation, HuiHuiBaiduActivity.class);
		assertEquals(e.DetailUrl, shadowOf((WebView) outdoor.findViewById(R.id.huihui_web)).getLastLoadedUrl());
		outdoor.findViewById(R.id.btn_web_navigation).performClick();
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI has the same form as the hub intro's: LocationY first, then LocationX, with
		// the title as the query.
		assertEquals("geo:" + e.LocationY + "," + e.LocationX + "?q=" + e.Title, map.getData().toString());
	}

	/**
	 * Clicks, by position, every row whose company Name equals name; a name that is not in the
	 * list clicks nothing.
	 */
	static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Company) list.getAdapter().getItem(i)).Name))
				list.performItemClick(null, i, i);
	}
}
