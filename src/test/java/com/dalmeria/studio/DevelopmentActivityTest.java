/*
 * Starts the development screen through DalmeriaActivity.actionIntent with the method name Index
 * and checks the base activity's behaviour around it. That covers the option list, DbAdmin
 * browsing of the app's tables, arguments no method matches, value binding into a date picker, the
 * soft keyboard listener and posting the log. screen starts a fresh instance for the tests that
 * need a DalmeriaActivity to call into. The log test runs its own Backend on port 80 and always
 * stops it in finally so the port is freed.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.Novinarnica.AppTest;

import com.dalmeria.studio.data.DBAdmin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** J38: the development screen, started by its action intent. */
public class DevelopmentActivityTest extends AppTest
{
	@Test
	public void developmentScreenOffersItsOptionsAndBrowsesTheDatabase()
	{
		driver.launch();
		driver.start(DalmeriaActivity.actionIntent(context, DevelopmentActivity.class, "Index"));
		assertTrue(driver.visibleTexts().containsAll(Arrays.asList("Network options", "DbAdmin", "Reset Synchronization timer", "Clear log", "Send log to Acme", "Print key hash")));

		assertTrue(driver.clickText("DbAdmin") instanceof DBAdmin);
		// Tables are listed as database / table.
		assertTrue(driver.visibleTexts().containsAll(Arrays.asList("novinarnica / editions", "novinarnica / books", "novinarnica / my_publications")));
		driver.clickText("novinarnica / edition_categories");
		List<String> texts = driver.visibleTexts();
		// The chosen table's header is the last visible text and says at most 100 rows are shown.
		assertTrue(texts.get(texts.size() - 1).startsWith("edition_categories (first 100 rows)"));
	}

	private DalmeriaActivity screen()
	{
		// Each call starts a new development screen and returns it as the top activity.
		return (DalmeriaActivity) driver.start(DalmeriaActivity.actionIntent(context, DevelopmentActivity.class, "Index"));
	}

	/** Arguments that no method takes (a null, or a type no getData has) are only logged: the screens open. */
	@Test
	public void argumentsNoMethodTakesStillOpenTheScreen()
	{
		assertTrue(driver.start(DalmeriaActivity.actionIntent(context, DevelopmentActivity.class, null, "Index")) instanceof DevelopmentActivity);
		// The cast makes the varargs hold one null element instead of being a null array.
		screen().triggerActivity(DBAdmin.class, (Object) null);
		assertTrue(driver.rest() instanceof DBAdmin);
	}

	@Test
	public void aDateBindsToThePickerInItsMonth() throws Exception
	{
		DatePicker picker = new DatePicker(context);
		screen().setViewItemValue(picker, "2024-12-05");
		// DatePicker months count from zero, so month 12 in the string becomes 11.
		assertEquals(11, picker.getMonth());
	}

	@Test
	public void aNullKeyboardListenerStopsTheListening()
	{
		DalmeriaActivity screen = screen();
		final List<Boolean> heard = new ArrayList<>();
		screen.setSoftKeyboardStateListener(new SoftKeyboardStateListener()
		{
			public void onShow()
			{
				heard.add(true);
			}

			public void onHide()
			{
				heard.add(false);
			}
		});
		screen.setSoftKeyboardStateListener(null);
		// Dispatching a layout pass on the content view is what would report a keyboard change to
		// a listener still set.
		screen.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(heard.isEmpty());
	}

	/** The log server named by the code (no port, so 80) is the stand-in, through stubs/hosts. */
	@Test
	public void sendLogPostsTheLogAndComment() throws Exception
	{
		Backend logServer = new Backend(80);
		logServer.start();
		try
		{
			driver.start(DalmeriaActivity.actionIntent(context, DevelopmentActivity.class, "Index"));
			Log.i("Test", "a line of the log");
			driver.clickText("Send log to Acme");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("pada pri preuzimanju");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// rest lets the post finish before the server's logs are read.
			driver.rest();

			Map<String, String> log = logServer.logs().get(0);
			assertEquals("pada pri preuzimanju", log.get("comment"));
			// The posted log holds logcat lines in the form level letter, slash, tag.
			assertTrue(log.get("log").contains("I/Test: a line of the log"));
		}
		finally
		{
			logServer.stop();
		}
	}
}
