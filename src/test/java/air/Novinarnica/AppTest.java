/*
 * Base class for the app tests. One Backend serves the whole test class, started before its first
 * test and stopped after its last. Each test instance gets a fresh AppDriver, which starts on
 * Wi-Fi. logIn works through API calls and writes the session straight into SharedStorage with no
 * screen involved. openEdition and downloadIssue walk the UI.
 */
package air.Novinarnica;

import android.content.Context;

import com.dalmeria.studio.data.SharedStorage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Base of the job tests: the backend stand-in runs in-process for the test class, on the port the
 * app's settings name, and each test drives the app through its own AppDriver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/**
	 * Static because JUnit's class hooks are static; every test in a class talks to this one
	 * instance.
	 */
	protected static Backend backend;

	protected final Context context = RuntimeEnvironment.getApplication();
	protected final AppDriver driver = new AppDriver();

	@BeforeClass
	public static void startBackend() throws Exception
	{
		backend = new Backend();
		backend.start();
	}

	@AfterClass
	public static void stopBackend()
	{
		backend.stop();
	}

	/** Registers the user on the stand-in and stores its token as User.login does after API.login; gives the token. */
	protected String logIn(String email) throws Exception
	{
		API.register(context, email, "lozinka", 0);
		// The login response's token field, stored below under the same keys the app reads.
		String token = API.login(context, email, "lozinka").get("token");
		SharedStorage.put(context, User.USER_TOKEN, token);
		SharedStorage.put(context, User.USER_EMAIL, email);
		return token;
	}

	/** From the launcher through the editions' category grid to the details of an edition's newest issue. */
	protected void openEdition(String category, String edition)
	{
		driver.launch();
		driver.click(R.id.btn_editions);
		// clickText matches trimmed visible text exactly, so these names must be the labels as
		// shown.
		driver.clickText(category);
		driver.clickText(edition);
	}

	/** Downloads the issue shown on the details screen, confirming the dialog. */
	protected void downloadIssue()
	{
		driver.click(R.id.btn_download);
		driver.click(R.id.btn_ok);
	}
}
