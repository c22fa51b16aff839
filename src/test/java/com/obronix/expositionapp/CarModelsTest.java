/*
 * Exercises the car model screens. CarModels lays out the current exhibition's models in a
 * waterfall, pages them from the local T_Model table and opens CarModel on a tap. CarModel shows a
 * strip of photos and loads the chosen one into a WebView. CarModelInfo shows the introduction.
 * Tests choose the exhibition through MyApplication, insert T_Model rows directly through DBHelper
 * and read CarModels' private modelList by reflection. They call settle() after each setup before
 * asserting.
 */
package com.obronix.expositionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronix.bean.Exhibition;
import com.obronix.common.DBHelper;
import com.obronix.common.Static;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Jobs 28-30: the models waterfall, a model's photos and its introduction. */
@RunWith(RobolectricTestRunner.class)
public class CarModelsTest extends AppTest {

	private CarModels openModels(String exhibitionId) throws Exception {
		// A bare Exhibition with only its ID set is enough to be made current for CarModels.
		Exhibition e = new Exhibition();
		e.ID = exhibitionId;
		MyApplication.setExhibition(e, RuntimeEnvironment.getApplication());
		CarModels a = Robolectric.buildActivity(CarModels.class).setup().get();
		settle();
		return a;
	}

	private static void touch(View v, int action, long down, long at, float x, float y) {
		// metaState is 0. Every event of one gesture shares the same down time, so the view treats
		// them as one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	private static Intent tap(CarModels a, float x, float y) {
		View w = a.findViewById(R.id.waterFall);
		long t = SystemClock.uptimeMillis();
		touch(w, MotionEvent.ACTION_DOWN, t, t, x, y);
		// An up 50 ms after the down at the same point makes a tap, not a drag; idling runs the
		// posted click before the started activity is read.
		touch(w, MotionEvent.ACTION_UP, t, t + 50, x, y);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static int listed(CarModels a) throws Exception {
		Field f = CarModels.class.getDeclaredField("modelList");
		f.setAccessible(true);
		// The size of modelList is how many models the waterfall currently holds, which is what
		// paging grows.
		return ((List<?>) f.get(a)).size();
	}

	private static void addModel(String id, String exhibitionId) {
		// Paths is stored as an empty string, so these rows have no photos of their own.
		DBHelper.getDatabase().execSQL("insert into T_Model (ID, Name, Paths, ExhibitionId) values (?, ?, '', ?)",
				new Object[] { id, id, exhibitionId });
	}

	/** Opens md01 as a tap on the first picture of ex01's waterfall does. */
	private ActivityController<CarModel> openModel() throws Exception {
		// In ex01's waterfall, the first picture of the first column is md01.
		Intent it = tap(openModels("ex01"), 10, 10);
		assertEquals("md01", it.getStringExtra("ModelID"));
		ActivityController<CarModel> c = Robolectric.buildActivity(CarModel.class, it).setup();
		settle();
		return c;
	}

	private static String shown(CarModel c) {
		return shadowOf((WebView) c.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void listsTheExhibitionsModelsAndOpensTheTappedOne() throws Exception {
		// mdGone exists only locally, so the sync keeps two models and removes it from the table.
		addModel("mdGone", "ex01");
		CarModels a = openModels("ex01");
		assertEquals(2, listed(a));
		// The waterfall has three columns, so column + 10 lands in the second one; a width of 900
		// gives a tap at x = 310, which opens md02.
		int column = a.findViewById(R.id.waterFall).getWidth() / 3;
		assertEquals(CarModel.class.getName(), tap(a, 10, 10).getComponent().getClassName());
		assertEquals("md02", tap(a, column + 10, 10).getStringExtra("ModelID"));
		Cursor c = DBHelper.getDatabase().rawQuery("select ID from T_Model where ID = 'mdGone'", null);
		assertEquals("a model the server no longer sends is deleted", 0, c.getCount());
		c.close();
	}

	@Test
	public void pagesFifteenModelsAtATimeFromTheLocalTable() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 20; i++) {
			addModel("pg" + i, "ex02");
			// Each of the 20 models gets its own 40x30 picture under Static.ROOTPATH, named after
			// its ID.
			ImageIO.write(img, "jpg", new File(Static.ROOTPATH, "pg" + i + ".jpg"));
		}
		CarModels a = openModels("ex02");
		assertEquals(15, listed(a));
		// Timer threads that exist before the fling are noted, so any started by it can be told
		// apart.
		Set<Thread> timers = timerThreads();
		View w = a.findViewById(R.id.waterFall);
		long t = SystemClock.uptimeMillis();
		// A drag 300 px upward in 40 ms, 100 px every 10 ms, flings the waterfall to its end,
		// which loads the 5 remaining models.
		touch(w, MotionEvent.ACTION_DOWN, t, t, 100, 400);
		for (int i = 1; i <= 3; i++)
			touch(w, MotionEvent.ACTION_MOVE, t, t + 10 * i, 100, 400 - 100 * i);
		touch(w, MotionEvent.ACTION_UP, t, t + 40, 100, 100);
		waitFor(() -> listed(a) == 20);
		// the fling has ended, and its timer's thread with it
		waitFor(() -> timers.containsAll(timerThreads()));
	}

	private static Set<Thread> timerThreads() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on when given no name.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void showsTheModelsPhotosAndKeepsThemOnReturn() throws Exception {
		Intent it = tap(openModels("ex01"), 10, 10);
		ActivityController<CarModel> c = Robolectric.buildActivity(CarModel.class, it).setup();
		// left at once, while its photos still come down: back, each shows once
		c.pause();
		settle();
		c.resume();
		// The strip holds one thumbnail per photo; exactly 2 shows that the resume did not add
		// them twice.
		LinearLayout strip = c.get().findViewById(R.id.continer);
		assertEquals(2, strip.getChildCount());
		// The WebView gets an init call with two numbers and the file address of mp01.jpg or
		// mp02.jpg.
		assertTrue(shown(c.get()), shown(c.get()).matches("javascript:init\\(\\d+,\\d+,'file://.*/mp0[12]\\.jpg'\\)"));
		strip.getChildAt(0).performClick();
		String first = shown(c.get());
		strip.getChildAt(1).performClick();
		// Each thumbnail loads a different photo, so the two calls differ.
		assertNotEquals(first, shown(c.get()));

		// back from the introduction: the thumbnails come back from the saved photos, a square one
		// of twice the thumbnail's side too
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(Static.ROOTPATH, "mp01.jpg"));
		// A full stop and restart rebuilds the thumbnails from the files; none of the bitmaps
		// shown may be recycled.
		c.pause().stop().restart().start().resume();
		assertEquals(2, strip.getChildCount());
		for (int i = 0; i < 2; i++)
			assertFalse(((BitmapDrawable) ((ImageView) strip.getChildAt(i)).getDrawable()).getBitmap().isRecycled());

		// the model opened again: the saved photos once each, the first shown when the page has loaded
		CarModel again = Robolectric.buildActivity(CarModel.class, c.get().getIntent()).setup().get();
		settle();
		assertEquals(2, ((LinearLayout) again.findViewById(R.id.continer)).getChildCount());
		WebView page = again.findViewById(R.id.webView);
		page.loadUrl("file:///android_asset/ImageViewer.html");
		Object js = shadowOf(page).getJavascriptInterface("js");
		// The page's js interface is called by reflection, as ImageViewer.html does once it has
		// loaded; idling then runs the posted load of the first photo.
		js.getClass().getMethod("onload").invoke(js);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(again).startsWith("javascript:init("));
	}

	@Test
	public void showsTheModelsIntroductionAndPosition() throws Exception {
		CarModel c = openModel().get();
		c.onClick_Info(null);
		Intent info = shadowOf(c).getNextStartedActivity();
		DBHelper.getDatabase().execSQL("update T_Model set Introduce = ''"); // only the refresh can show it
		// Built from the intent onClick_Info started; settle lets its fetch finish before the
		// texts are read.
		CarModelInfo i = Robolectric.buildActivity(CarModelInfo.class, info).setup().get();
		settle();
		assertEquals("远航S7", ((TextView) i.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("中型电动轿车，展位B01左侧。", ((TextView) i.findViewById(R.id.tv_introduction)).getText().toString());
		i.findViewById(R.id.btn_car_model_back).performClick();
		assertTrue(i.isFinishing());

		c.onClick_Location(null);
		Intent scan = shadowOf(c).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("get_target_position", scan.getAction());
		// The scanner intent uses the key MapID here, while map intents use MapId; md01's stored
		// position gives 420,440.
		assertEquals("1", scan.getStringExtra("MapID"));
		assertEquals(420, scan.getIntExtra("X", 0));
		assertEquals(440, scan.getIntExtra("Y", 0));
		assertFalse(ShadowToast.showedToast("没有此模特位置信息"));
	}
}
