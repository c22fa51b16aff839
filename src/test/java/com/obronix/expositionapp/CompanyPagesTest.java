/*
 * Checks a company's news list and product list. Each screen takes the company ID from its intent,
 * fills its ListView in the background, and a tapped row starts the matching page. text, tapRow
 * and assertStarted come from ExhibitionSteps.
 */
package com.obronix.expositionapp;

import static com.obronix.exhibition.ExhibitionSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import com.obronix.exhibition.HuiHuiProductDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CompanyPagesTest extends AppTest {

	static CInformationActivity news(String company) {
		Intent i = new Intent().putExtra(CInformationActivity.INTENT_KEY_COMPANTID, company);
		return Robolectric.buildActivity(CInformationActivity.class, i).setup().get();
	}

	@Test
	public void aCompanysNewsOpenTheirPage() throws Exception {
		CInformationActivity a = news("c01");
		ListView list = a.findViewById(R.id.company_activity_list);
		waitFor(() -> list.getCount() == 1);
		// A row built with a null convertView is inflated fresh, so its texts can be read without
		// laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("星辰X1 发布会预告", text(row, R.id.exposition_information_info_title));
		assertEquals("星辰电子将于展会首日下午发布星辰X1。", text(row, R.id.exposition_information_info_content));
		Intent page = tapRow(list, 0);
		assertStarted(HuiHuiWebViewActivity.class, page);
		assertEquals("http://service.example/Exhibition/Page/n02", page.getStringExtra("url"));

		// c04 has no news, so the empty text is shown instead of rows; the wait covers the
		// background load.
		CInformationActivity none = news("c04");
		waitFor(() -> none.findViewById(R.id.company_activity_text).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aCompanysProductsOpenTheirDetails() throws Exception {
		// This screen reads the company from the literal key companyId, not from a constant.
		Intent i = new Intent().putExtra("companyId", "c01");
		HuiHuiCompanyProActivity a = Robolectric.buildActivity(HuiHuiCompanyProActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.product_list);
		waitFor(() -> list.getCount() == 2);
		assertEquals("星辰平板 Pad", text(list.getAdapter().getView(1, null, list), R.id.title));
		assertEquals("面议", text(list.getAdapter().getView(1, null, list), R.id.price));
		Intent detail = tapRow(list, 1);
		assertStarted(HuiHuiProductDetailActivity.class, detail);
		// The product's ID arrives as the intent action: p02 for the second row.
		assertEquals("p02", detail.getAction());
	}
}
