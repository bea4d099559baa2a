/*
 * Installs a recording default handler once for the class and restores the old one afterwards. The
 * test crashes a named thread, checks that the throwable reached that handler, then searches the
 * whole files folder for a log that holds the message, exception class and test method.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest extends AppTestSupport {

	private static Thread.UncaughtExceptionHandler before;
	private static Throwable handedOn;

	/** BaseApplication.onCreate hands crashes on to the default handler it finds: one that only records here. */
	@BeforeClass
	public static void recordHandedOn() {
		// The old handler is saved so that later test classes get it back.
		before = Thread.getDefaultUncaughtExceptionHandler();
		// This runs before each test's application is created, so the recorder is the handler that
		// crashes are passed on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
	}

	@AfterClass
	public static void restore() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Override
	protected boolean startCamera() {
		// The camera is not needed for this test.
		return false;
	}

	@Test
	public void uncaughtExceptionOnAThreadLeavesACrashLog() throws Exception {
		RuntimeException crash = new IllegalStateException("相机线程崩溃");
		Thread thread = new Thread(() -> {
			throw crash;
		}, "camera-worker");
		thread.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so handedOn is
		// set once join returns.
		thread.join();
		assertSame(crash, handedOn);
		String log = null;
		// pop takes from the head and addAll appends to the tail, so the folders are searched
		// breadth-first, stopping at the first file that contains the message.
		Deque<File> todo = new ArrayDeque<>();
		todo.add(app.getFilesDir());
		while (!todo.isEmpty() && log == null) {
			File file = todo.pop();
			File[] children = file.listFiles();
			// listFiles returns null for anything that is not a directory, which routes plain
			// files to the read branch.
			if (children != null) {
				todo.addAll(java.util.Arrays.asList(children));
			} else if (file.isFile()) {
				String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				log = text.contains("相机线程崩溃") ? text : null;
			}
		}
		assertNotNull("no crash log under " + app.getFilesDir(), log);
		// The lambda's stack frame carries the enclosing test method's name, which is why that
		// name appears in the trace.
		assertTrue(log, log.contains("java.lang.IllegalStateException") && log.contains("uncaughtExceptionOnAThreadLeavesACrashLog"));
	}
}
