/*
 * Opens the navigation screen for company c01 and checks that its single event is listed. Tapping
 * the event opens a dialog, and each of the dialog's three choices is checked by the intent it
 * starts.
 */
package ht;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obronix.exhibition.HuiHuiEGroupActivity;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.MyApplication;
import com.obronix.expositionapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {

	@Test
	public void aCompanysEventOpensItsHubOrTheMap() throws Exception {
		Navigation guide = Robolectric.buildActivity(Navigation.class,
				new Intent().putExtra(Navigation.INTENT_KEY_ID, "c01")).setup().get();
		ListView list = (ListView) guide.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// Lays out the list's rows so that getChildAt returns the first event's view.
		shadowOf(list).populateItems();
		assertEquals("星辰X1 新品发布会", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

		// Choice 0 opens the group hub with action 活动 and makes ce01 the current exhibition.
		list.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Idling runs the work the choice posted, so the intent exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent hub = shadowOf(guide).getNextStartedActivity();
		assertEquals(HuiHuiEGroupActivity.class.getName(), hub.getComponent().getClassName());
		assertEquals("活动", hub.getAction());
		assertEquals("ce01", MyApplication.getExhibition(guide).ID);

		list.getChildAt(0).performClick();
		// Choice 1 opens a geo URI built from the event's coordinates with its title as the query.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent map = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:30.237,120.263?q=星辰X1 新品发布会", map.getData().toString());

		list.getChildAt(0).performClick();
		// Choice 2 starts the get_my_position action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("get_my_position", shadowOf(guide).getNextStartedActivity().getAction());
	}
}
