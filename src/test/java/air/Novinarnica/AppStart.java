/*
 * Runs as a plain Java program. main starts a Backend on port 18765, runs this class's single test
 * through JUnitCore and prints each failure trace. It then stops the server and exits with 0 on
 * success and 1 on failure. The test launches the app with an AppDriver, writes
 * target/start/screen.png, and prints the top activity's class and every visible text.
 */
package air.Novinarnica;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the backend stand-in, then runs the app under Robolectric from
 * its launcher intent until it rests, saves a PNG of the screen and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	public static void main(String[] args) throws Exception
	{
		backend.Backend server = new backend.Backend(18765);
		server.start();
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		server.stop();
		// System.exit ends the JVM even if threads are still running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		AppDriver driver = new AppDriver();
		Activity screen = driver.launch();
		File png = new File("target/start/screen.png");
		driver.screenshot(png);
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("PNG: " + png.getAbsolutePath());
		for (String text : driver.visibleTexts())
			System.out.println("  " + text.replace('\n', ' '));
	}
}
