/*
 * Drives CaptureActivity under Robolectric by giving its camera one made-up preview frame that
 * holds a QR code, then checking which activity the scanner starts, or that it rejects the code
 * with a toast and keeps scanning. The static helpers are shared with other tests. startScanner
 * builds the scanner from a given intent. scan opens the camera through the surface callbacks when
 * it is not open yet, then pushes one frame. nextStarted and waitForStarted take the next activity
 * the application started. The scanner's behaviour depends on the action of the intent that
 * started it, so each test picks the intent first and scans second.
 */
package com.obronix.expositionapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obronix.bean.Exhibition;
import com.obronix.bean.Model;
import com.obronix.index.HuiHuiHeadActivity;

import ht.BarcodeCard;
import ht.IndividualPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest extends AppTest {

	@Test
	public void theHomeScanTileShowsMyPositionOnTheMap() throws Exception {
		HuiHuiHeadActivity home = Robolectric.buildActivity(HuiHuiHeadActivity.class).setup().get();
		// The tile is expected to start the scanner; nextStarted fails the test here if the click
		// started nothing.
		home.findViewById(R.id.huihui_sweep).performClick();
		CaptureActivity scanner = startScanner(nextStarted());
		// The fields after the colon are separated by commas; the map intent below reads the first
		// three as MapId "1", X0 500 and Y0 300.
		scan(scanner, "position:1,500,300,c03");
		Intent map = waitForStarted();
		assertEquals(MapViewer.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("MapId"));
		assertEquals(500, map.getIntExtra("X0", -1));
		assertEquals(300, map.getIntExtra("Y0", -1));
		// After handing off to the map, the scanner finishes instead of staying on the back stack.
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aModelsPositionIsShownOnItsMapWithMeWhenIAmOnTheSameMap() throws Exception {
		openExhibition("ex01");
		Robolectric.buildActivity(CarModels.class).setup();
		// The Model lookup gets an ID only once CarModels' load has stored md01 locally, so this
		// waits for that load to finish.
		waitFor(() -> new Model("md01").ID != null);
		CarModel model = Robolectric.buildActivity(CarModel.class,
				new Intent(RuntimeEnvironment.getApplication(), CarModel.class).putExtra("ModelID", "md01")).setup().get();
		// The intent this starts is reused for both scans below, so the target's map and position
		// travel in its extras, not in the scanned code.
		model.onClick_Location(null);
		Intent target = nextStarted();
		assertEquals("get_target_position", target.getAction());

		// Map 1 is both the target's map and mine, so the map intent carries the target at 420,440
		// and me at 500,300.
		scan(startScanner(target), "position:1,500,300");
		Intent map = waitForStarted();
		assertEquals("1", map.getStringExtra("MapId"));
		assertEquals(420, map.getIntExtra("X1", -1));
		assertEquals(440, map.getIntExtra("Y1", -1));
		assertEquals(0, map.getIntExtra("TargetType", -1));
		assertEquals(500, map.getIntExtra("X0", -1));
		assertEquals(300, map.getIntExtra("Y0", -1));

		// 我在另一层：只显示目标
		scan(startScanner(target), "position:2,160,300");
		map = waitForStarted();
		assertEquals("1", map.getStringExtra("MapId"));
		assertEquals(420, map.getIntExtra("X1", -1));
		// Map 2 differs from the target's map 1, so MapId stays the target's and no X0 is sent.
		assertFalse(map.hasExtra("X0"));
	}

	@Test
	public void aUserCardOpensThatUsersHomePage() throws Exception {
		// A code that starts with BarcodeCard.TAG_ID opens the user's page even under the
		// get_my_position action; here the number after the prefix resolves to user u01.
		scan(startScanner(new Intent("get_my_position")), BarcodeCard.TAG_ID + "13800000001");
		Intent page = waitForStarted();
		assertEquals(IndividualPage.class.getName(), page.getComponent().getClassName());
		assertEquals("u01", page.getStringExtra(IndividualPage.INTENT_KEY_USER_ID));
	}

	@Test
	public void aCodeThatIsNotAPositionCodeIsRejectedAndScanningGoesOn() throws Exception {
		CaptureActivity scanner = startScanner(new Intent("get_my_position"));
		// The first code has no position prefix and the second has a non-numeric X; both must be
		// refused.
		for (String text : new String[] { "hello", "position:1,x,300" }) {
			scan(scanner, text);
			// waitFor covers a toast posted after decoding finishes, and reset stops the next pass
			// from matching this pass's toast.
			waitFor(() -> "这不是位置二维码".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			assertFalse(scanner.isFinishing());
		}
		// The same scanner instance still takes a valid code after two refusals.
		scan(scanner, "position:2,40,300");
		assertEquals("2", waitForStarted().getStringExtra("MapId"));

		// 3D 地图要的是数字地图 ID 和公司 ID
		CaptureActivity forMap = startScanner(new Intent("获取我的位置"));
		// Under this action, a non-numeric map ID is refused even with four fields, and a
		// three-field code is refused too, although the action above accepted one.
		for (String text : new String[] { "position:A1,500,300,c03", "position:1,700,300" }) {
			scan(forMap, text);
			waitFor(() -> "这不是位置二维码".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			assertFalse(forMap.isFinishing());
		}
	}

	// ---------------------------------------------------------------- helpers for the map tests

	/** 像展会列表那样取回并存下展会，再选中它 */
	public static Exhibition openExhibition(String id) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Five empty filters and page 1 form the parameters for the list request.
		for (String k : new String[] { "type", "citycode", "time", "orderby", "key" })
			map.put(k, "");
		map.put("page", 1);
		// Only the exhibition whose ID matches is saved and made current; the first match returns.
		for (Exhibition e : standIn("http://service.exhibition-app.example/Exhibition/Home/List", map, Exhibition[].class))
			if (id.equals(e.ID)) {
				e.save();
				MyApplication.setExhibition(e, RuntimeEnvironment.getApplication());
				return e;
			}
		// No match fails the test, with the missing ID as the message.
		throw new AssertionError(id);
	}

	public static CaptureActivity startScanner(Intent intent) {
		// setClass changes the caller's intent in place but keeps its action and extras, so
		// callers can pass a bare action intent and reuse it.
		return Robolectric.buildActivity(CaptureActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), CaptureActivity.class)).setup().get();
	}

	/** 相机拍到一帧：画面中间是 text 的二维码（只有亮度平面） */
	public static void scan(CaptureActivity scanner, String text) throws Exception {
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		// The camera field stays null until the preview surface exists. Robolectric does not
		// create that surface by itself, so every registered callback is told it was created. The
		// callbacks are copied first in case one changes the list while it is being walked.
		if (f.get(scanner) == null) {
			SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				c.surfaceCreated(holder);
		}
		Camera camera = (Camera) f.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = Math.min(w, h);
		// The buffer has NV21 size: w*h brightness bytes plus w*h/2 colour bytes, so a 640x480
		// preview needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// Only the brightness plane is painted white; the colour bytes stay 0.
		Arrays.fill(frame, 0, w * h, (byte) 255);
		// The code is square, with the shorter side as its size, so it fits whole in the frame.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (qr.get(x, y))
					frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
		// Hands the frame to whatever preview callback the scanner registered, as a real camera
		// frame would be.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	public static Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	public static Intent waitForStarted() throws Exception {
		// peek leaves the intent in place for nextStarted; the wait covers starts made after
		// decoding off the test's thread.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	/** 扫码页为结果而开时的回答 */
	public static Intent waitForResult(Activity scanner) throws Exception {
		// The scanner finishing means its result has been set, so the result code and intent are
		// read only after that.
		waitFor(() -> scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		return shadowOf(scanner).getResultIntent();
	}
}
