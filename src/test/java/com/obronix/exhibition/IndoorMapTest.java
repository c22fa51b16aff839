/*
 * Exercises the indoor map screens of exhibition ex01. These are the building list that opens a
 * set of floors, and the 3D map where areas are tapped and toilets highlighted. Position codes are
 * scanned there, routes are made on one floor and across floors, and an exhibitor page is opened.
 * No GL thread runs, so openMap calls the renderer's surface and frame callbacks by hand with a
 * GL10 that draws nothing. tap projects an area's centre to the screen through the renderer's own
 * matrices, which it reads by reflection, so the touch lands where the map code hit-tests. Scanner
 * results are handed back through receiveResult, carrying the 地图ID and 公司ID extras the scanner
 * returns.
 */
package com.obronix.exhibition;

import static com.obronix.expositionapp.CaptureActivityTest.nextStarted;
import static com.obronix.expositionapp.CaptureActivityTest.openExhibition;
import static com.obronix.expositionapp.CaptureActivityTest.scan;
import static com.obronix.expositionapp.CaptureActivityTest.startScanner;
import static com.obronix.expositionapp.CaptureActivityTest.waitForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import NvWa.Navigation.GLUI.GLArea;
import NvWa.Navigation.GLUI.GLMap;
import NvWa.Navigation.MapDBHelper;
import NvWa.Navigation.MapUI;
import NvWa.Navigation.TextureFactory;
import NvWa.Navigation.VMap;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLU;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obronix.bean.User;
import com.obronix.bean.UserResult;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.CaptureActivity;
import com.obronix.expositionapp.R;

import ht.IndividualPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class IndoorMapTest extends AppTest {

	@Before
	public void resetMaps() throws Exception {
		// MapDBHelper keeps its database in a static that would outlive one test in the same
		// sandbox; clearing it together with the VMap cache makes each test load its maps anew.
		setStatic(MapDBHelper.class, "db", null);
		VMap.clearCache();
	}

	@Test
	public void theBuildingListOpensAllFloorsOfTheBuildingIn3D() throws Exception {
		openExhibition("ex01");
		HuiHuiENavigationActivity nav = Robolectric.buildActivity(HuiHuiENavigationActivity.class).setup().get();
		HuiHuiInsideMapActivity list = ExhibitionSteps.tab(nav, R.id.position_navigation, HuiHuiInsideMapActivity.class);
		// continer is filled only once the building list arrives, so the wait polls its child
		// count.
		waitFor(() -> list.continer.getChildCount() > 0);
		TextView building = (TextView) list.continer.getChildAt(0);
		assertEquals("1号馆", building.getText().toString());
		building.performClick();
		Intent intent = nextStarted();
		assertEquals("ex01", intent.getStringExtra("eId"));
		assertEquals(IndoorMapActivity.ACTION_SHOWBUILDING, intent.getIntExtra("action", -1));
		// The building's floors travel as a serializable list of map ids, here 1 and 2. The map
		// screen turns them into one MapUI with a GLMap per floor, in that order.
		assertEquals(Arrays.asList(1, 2), intent.getSerializableExtra("idList"));

		IndoorMapActivity map = Robolectric.buildActivity(IndoorMapActivity.class, intent).setup().get();
		waitFor(() -> map.uiList != null);
		assertEquals(2, map.uiList.get(0).uiMapList.size());
		assertEquals(1, map.uiList.get(0).uiMapList.get(0).map.Floor);
		assertEquals(2, map.uiList.get(0).uiMapList.get(1).map.Floor);
		assertEquals(false, map.dialog.isShowing());
	}

	@Test
	public void tappingAnAreaShowsItAndTheToiletButtonHighlightsToilets() throws Exception {
		IndoorMapActivity map = openMap(1, 2);
		// Tapping c01 selects it and shows the info panel; tapping the toilet afterwards puts c01
		// back to the default status.
		tap(map, area(map, 0, "c01"));
		assertEquals(View.VISIBLE, map.findViewById(R.id.rl_info).getVisibility());
		assertEquals("星辰电子", ((TextView) map.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(GLArea.STATUS_HIGHTLIGHT, area(map, 0, "c01").Status);

		// A null id finds the first area of polygon Type 3 on the floor, and the name shown then
		// confirms that it is the toilet.
		GLArea toilet = area(map, 0, null);
		tap(map, toilet);
		assertEquals("厕所", ((TextView) map.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(GLArea.STATUS_DEFAULT, area(map, 0, "c01").Status);

		map.findViewById(R.id.btn_highlightWC).performClick();
		// highLightType is private to the renderer and is read by reflection; a frame is drawn
		// afterwards so the highlight drawing runs once.
		assertEquals(TextureFactory.厕所.byteValue(), get(map.renderer, "highLightType"));
		map.renderer.onDrawFrame(gl);
	}

	@Test
	public void scanningAPositionCodeMarksMeOnThe3DMap() throws Exception {
		IndoorMapActivity map = openMap(1, 2);
		map.findViewById(R.id.btn_location).performClick();
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		// The locate button asks the scanner for a result under request code 1, while route checks
		// code 2 for the navigate button.
		assertEquals(1, request.requestCode);
		CaptureActivity scanner = startScanner(request.intent);
		// The scanned code names map 1 and company c03, which come back in the result's 地图ID and
		// 公司ID extras.
		scan(scanner, "position:1,500,300,c03");
		Intent result = waitForResult(scanner);
		assertEquals(1, result.getIntExtra("地图ID", -1));
		assertEquals("c03", result.getStringExtra("公司ID"));

		shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, result);
		// After the result the screen keeps only the scanned map, so the wait is for uiMapList to
		// shrink from two floors to one.
		waitFor(() -> map.uiList.get(0).uiMapList.size() == 1);
		assertEquals(GLArea.STATUS_MYLOCATION, area(map, 0, "c03").Status);
	}

	@Test
	public void aRouteToTheSelectedAreaOnTheSameFloor() throws Exception {
		// Both ends are on map 1, so the route keeps a single floor and has a path.
		MapUI route = route("c01", 1, "c03");
		assertEquals(1, route.uiMapList.size());
		assertNotNull(route.path);
	}

	@Test
	public void aRouteToTheSelectedAreaOnAnotherFloor() throws Exception {
		// The target is on map 2 while the start is on map 1, so the route spans two floors.
		MapUI route = route("c01", 2, "c04");
		assertEquals(2, route.uiMapList.size());
		assertNotNull(route.path);
	}

	@Test
	public void withNoMapOrNoTargetYetTheButtonsWait() throws Exception {
		// the navigation screen opens with no map: the next-floor button waits for one
		openExhibition("ex01");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), IndoorMapActivity.class).putExtra("eId", "ex01")
				.putExtra("action", IndoorMapActivity.ACTION_NAVIGATE);
		// ACTION_NAVIGATE with no idList opens the screen with no map; the click on next must not
		// throw.
		Robolectric.buildActivity(IndoorMapActivity.class, i).setup().get().findViewById(R.id.btn_next).performClick();

		// "go there" before an area is chosen: the scanned position closes its loading dialog
		IndoorMapActivity map = openMap(1, 2);
		map.findViewById(R.id.btn_navigate).performClick();
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		// The result is built by hand with the same extras a scan of map 1 and company c01 would
		// give.
		shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("地图ID", 1).putExtra("公司ID", "c01"));
		assertFalse(map.dialog.isShowing());
	}

	@Test
	public void theDetailButtonOpensTheSelectedCompanysPage() throws Exception {
		IndoorMapActivity map = openMap(1);
		tap(map, area(map, 0, "c02"));
		map.findViewById(R.id.btn_detail).performClick();
		Intent page = nextStarted();
		// The exhibitor page is matched by class name, and the company id travels under
		// IndividualPage.INTENT_KEY_USER_ID.
		assertEquals(IndividualPage.class.getName(), page.getComponent().getClassName());
		assertEquals("c02", page.getStringExtra(IndividualPage.INTENT_KEY_USER_ID));
	}

	// ---------------------------------------------------------------- helpers

	/** 我在 from 的展位，选中 mapId 图上 to 的展位，点"去这里"，扫到的位置码交回地图页 */
	MapUI route(String from, int mapId, String to) throws Exception {
		IndoorMapActivity map = openMap(1, 2);
		// mapId counts from 1 while area takes a 0-based index into uiMapList, so map 2 is index
		// 1.
		tap(map, area(map, mapId - 1, to));
		map.findViewById(R.id.btn_navigate).performClick();
		ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
		// Request code 2 marks the navigate request, as opposed to 1 for the locate button.
		assertEquals(2, request.requestCode);
		// The current MapUI is kept so that the wait below can tell by identity when the screen
		// has replaced it with the routed one.
		MapUI before = map.uiList.get(0);
		shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("地图ID", 1).putExtra("公司ID", from));
		waitFor(() -> map.uiList.get(0) != before);
		assertEquals(GLArea.STATUS_MYLOCATION, area(map, 0, from).Status);
		assertEquals(to, map.selArea.polygon.ID);
		assertEquals(false, map.dialog.isShowing());
		// A frame is drawn with the route in place, so the path drawing runs at least once before
		// the MapUI is returned.
		map.renderer.onDrawFrame(gl);
		return map.uiList.get(0);
	}

	/** GL 线程对渲染器做的事，由一个什么也不画的 GL10 代替 */
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(p, m, args) -> m.getReturnType() == int.class ? Integer.valueOf(0) : null);

	/** 展会 ex01 的 3D 地图页（显示整栋楼），展商名已由展商列表存下 */
	static IndoorMapActivity openMap(Integer... ids) throws Exception {
		openExhibition("ex01");
		// The exhibitor list is stored before the map screen is built, so the screen can look up
		// names for the areas that are tapped.
		saveCompanies("ex01");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), IndoorMapActivity.class).putExtra("eId", "ex01")
				.putExtra("action", IndoorMapActivity.ACTION_SHOWBUILDING)
				.putExtra("idList", new ArrayList<Integer>(Arrays.asList(ids)));
		IndoorMapActivity map = Robolectric.buildActivity(IndoorMapActivity.class, i).setup().get();
		waitFor(() -> map.uiList != null);
		// The callbacks run on the test thread in the order a GL thread would call them: created,
		// then changed to a 480 by 800 surface, then one frame.
		map.renderer.onSurfaceCreated(gl, null);
		map.renderer.onSurfaceChanged(gl, 480, 800);
		map.renderer.onDrawFrame(gl);
		return map;
	}

	static void saveCompanies(String eid) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("eid", eid);
		// Each user in the list reply gets ExhibitionID set to eid before it is saved.
		for (User u : standIn("http://service.exhibition.example/Exhibition/Companys/List2", params, UserResult.class).Data) {
			u.ExhibitionID = eid;
			u.saveCompany();
		}
	}

	/** 第 floor 层上 ID 为 id 的区域；id 为 null 时是那层的厕所 */
	static GLArea area(IndoorMapActivity map, int floor, String id) {
		// Only uiList's first MapUI is searched; the first match wins, and a miss fails the test
		// with the id as the message.
		for (GLArea a : map.uiList.get(0).uiMapList.get(floor).areaList)
			if (id == null ? a.polygon.Type == 3 : id.equals(a.polygon.ID))
				return a;
		throw new AssertionError(id);
	}

	/** 在屏幕上点区域的中心：把它在地板上的点投影到屏幕 */
	static void tap(IndoorMapActivity map, GLArea area) throws Exception {
		GLMap floor = null;
		for (GLMap m : map.uiList.get(0).uiMapList)
			if (m.areaList.contains(area))
				floor = m;
		float x = 0, y = 0;
		// topArray holds x, y, z triples; the centre is the mean x and y over n = length/3
		// vertices, divided by 65536. For example, x values 0 and 131072 give a mean of 65536 and
		// a coordinate of 1.0.
		int n = area.topArray.length / 3;
		for (int k = 0; k < n; k++) {
			x += area.topArray[k * 3];
			y += area.topArray[k * 3 + 1];
		}
		int[] view = (int[]) get(map.renderer, "viewM");
		float[] win = new float[3];
		// gluProject maps the centre, at the height of the floor's first vertex, through the
		// renderer's model and projection matrices and its viewport to window coordinates, whose y
		// grows upward.
		GLU.gluProject(x / n / 65536f, y / n / 65536f, floor.topArray[2] / 65536f, (float[]) get(map.renderer, "modelM"), 0,
				(float[]) get(map.renderer, "projM"), 0, view, 0, win, 0);
		View v = map.findViewById(R.id.mapView);
		long t = SystemClock.uptimeMillis();
		// Touch y grows downward, so window y is flipped with view[3] - 1 - win[1], view[3] being
		// the viewport height; with a height of 800, window y 100 becomes 699.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, win[0], view[3] - 1 - win[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, win[0], view[3] - 1 - win[1], 0));
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
