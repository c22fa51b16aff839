package expo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obronix.expositionapp.HuiHuiIndexGroupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for an Android device: starts the manifest's launcher activity under Robolectric,
 * draws the first screen into target/start-screen.png and prints the texts it shows. Robolectric's
 * TabHost does not start the activities of its tabs, so the host starts the current tab's activity
 * (with the launcher as its parent) and draws it into the tab content, as the device would. It is
 * the start command of the README (mvn test -Dtest=StartApp), not a test.
 */
public class StartApp {

	@Test
	public void start() {
		// Robolectric's native graphics, which can draw the screen, are not built for Linux on Arm:
		// there the texts are still printed
		boolean draws = !System.getProperty("os.arch").equals("aarch64") || !System.getProperty("os.name").equals("Linux");
		System.setProperty("robolectric.graphicsMode", draws ? "NATIVE" : "LEGACY");
		for (Failure failure : JUnitCore.runClasses(Screen.class).getFailures())
			throw new AssertionError(failure.getMessage(), failure.getException());
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {

		@Test
		public void start() throws Exception {
			TabActivity activity = Robolectric.buildActivity(HuiHuiIndexGroupActivity.class).setup().get();
			TabHost.TabSpec spec = shadowOf(activity.getTabHost()).getSpecByTag(activity.getTabHost().getCurrentTabTag());
			Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			shadowOf(tab.get()).setParent(activity);
			tab.setup();
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			View root = activity.getWindow().getDecorView();
			View content = activity.findViewById(android.R.id.tabcontent);
			View page = tab.get().getWindow().getDecorView();
			page.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
			page.layout(0, 0, content.getWidth(), content.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			int[] at = new int[2];
			content.getLocationInWindow(at);
			canvas.translate(at[0], at[1]);
			page.draw(canvas);
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			List<String> texts = new ArrayList<String>();
			collectTexts(page, texts);
			collectTexts(root, texts);
			System.out.println("Screen saved to " + png.getAbsolutePath());
			System.out.println("Texts shown: " + texts);
		}
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
