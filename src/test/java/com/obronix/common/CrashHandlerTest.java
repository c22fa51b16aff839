/*
 * Drives CrashHandler.uncaughtException on a worker thread and checks the results: the crash text
 * in log.txt; device info, app version and crash text in logX.txt; a report on the server; and a
 * restart intent for HuiHuiIndexGroupActivity in a new task. Crashed intercepts that restart by
 * throwing, which ends the handler before it can exit the process, and the worker swallows the
 * throw. The previous default handler is restored after each test.
 */
package com.obronix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obronix.exhibition.HuiHuiEInfoHomeAcitivty;
import com.obronix.expositionapp.AppTest;
import com.obronix.expositionapp.HuiHuiIndexGroupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Job 7: a crash is written to the log files, reported to AppErrorLog (Type 1) and restarts the app. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends AppTest {

	/**
	 * Stands in for the crashed screen: the restart it is asked for ends the handler before its System.exit; it notes
	 * the report that the server has by then.
	 */
	public static class Crashed extends Activity {
		Intent restart;
		String mark, reportAtRestart;

		@Override
		public void startActivity(Intent intent) {
			restart = intent;
			try {
				// The report is read at restart time, so the test proves it was sent before the
				// restart, not after.
				reportAtRestart = logged("APPERRORLOG", mark);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			throw new IllegalStateException("restart");
		}
	}

	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aCrashIsLoggedReportedAndRestartsTheApp() throws Exception {
		// Opening this screen is what installs the handler as the default one, as the next
		// assertion checks.
		Robolectric.buildActivity(HuiHuiEInfoHomeAcitivty.class).setup();
		CrashHandler handler = CrashHandler.getInstance();
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

		Crashed screen = Robolectric.buildActivity(Crashed.class).setup().get();
		handler.init(screen);
		// Reset so that state left by other tests does not carry into this crash.
		setStatic(CrashHandler.class, "notFirst", false);
		String mark = "crash-" + UUID.randomUUID();
		screen.mark = mark;
		// A separate thread keeps the crash off the test thread, and join waits until the handler
		// has finished or thrown.
		Thread worker = new Thread(() -> {
			try {
				handler.uncaughtException(Thread.currentThread(), new RuntimeException(mark));
			} catch (IllegalStateException restarted) {
			}
		});
		worker.start();
		worker.join();

		assertTrue(read(new File(screen.getFilesDir(), "log.txt")).contains(mark));
		String logX = read(new File(screen.getFilesDir(), "logX.txt"));
		assertTrue(logX, logX.contains("<DEVICE_INFO>") && logX.contains("APP_VERSION: 1.0") && logX.contains(mark));
		assertEquals(HuiHuiIndexGroupActivity.class.getName(), screen.restart.getComponent().getClassName());
		assertTrue((screen.restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the report has reached the server before the restart (and the exit after it)
		String report = screen.reportAtRestart;
		assertTrue(report, report != null && report.contains("\"Type\":1"));
	}
}
