/*
 * Covers the start sequence and what follows it. That includes the first sync filling the
 * catalogue tables, the offline first run with tap-to-retry, an offline start with data, and the
 * backend's status notice and update dialog. It also covers refresh from the header and after a
 * long pause, logout on a rejected token, and exit by double Back. Network state is toggled
 * through AppDriver.network, and tables are emptied with repopulate to prove that a later import
 * refills them.
 */
package air.Novinarnica.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.API;
import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.books.Book;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.home.HomeActivity;

import android.app.Activity;
import android.view.View;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J1 start and sync, J2 refresh, J3 forced logout, J36 exit. */
public class SynchronizationTest extends AppTest
{
	private int editions()
	{
		// Counts rows by fetching only the id column of every stored edition.
		return new Edition(context).find(new String[] { "id" }).size();
	}

	@Test
	public void startSyncsTheCatalogueAndOpensHome() throws Exception
	{
		Activity home = driver.launch();

		// Fetches the same catalogue the launch imported, so the stored counts and the about text
		// can be compared with it.
		Record catalogue = API.synchronize(context);
		assertTrue(home instanceof HomeActivity);
		assertEquals(catalogue.getRecord("data").getRecordSet("editions").size(), editions());
		assertEquals(catalogue.getRecord("data").getRecordSet("books").size(), new Book(context).find(new String[] { "id" }).size());
		assertEquals(catalogue.getRecord("texts").get("about"), SynchronizationManager.getAboutText(context));
		// No user is logged in, so the not-logged-in menu shows and the member menu is gone.
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_menu_not_logged_in).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_menu).getVisibility());
	}

	@Test
	public void firstStartOfflineAsksToTapAndRetries()
	{
		AppDriver.network(false);
		driver.launch();
		// The error text joins the first-run message and the retry hint with a blank line, and it
		// is the first visible text.
		assertEquals(context.getString(R.string.Network_connection_is_required_upon_first_application_run) + "\n\n" + context.getString(R.string.Tap_screen_to_try_again),
				driver.visibleTexts().get(0));

		// Tapping while still offline only toasts; the next tap after the network returns
		// completes the sync and opens Home.
		driver.click(R.id.txt_error);
		assertEquals(context.getString(R.string.Network_connection_still_not_available), ShadowToast.getTextOfLatestToast());

		AppDriver.network(true);
		assertTrue(driver.click(R.id.txt_error) instanceof HomeActivity);
		assertTrue(editions() > 0);
	}

	@Test
	public void offlineWithDataGoesHomeAndRefreshAsksForNetwork()
	{
		driver.launch();
		// Two Backs leave Home (the first only asks to exit), so the next launch starts over with
		// the catalogue already stored.
		driver.back();
		driver.back();
		AppDriver.network(false);

		assertTrue(driver.launch() instanceof HomeActivity);
		driver.click(R.id.btn_header_refresh);
		assertEquals(context.getString(R.string.Network_connection_is_required), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusShowsTheNoticeOrTheUpdateDialog()
	{
		try
		{
			backend.status(false, "Servis će biti nedostupan u nedelju.");
			driver.launch();
			assertTrue(driver.shows("Servis će biti nedostupan u nedelju."));
			// A plain notice only needs OK to go on to Home.
			assertTrue(driver.click(R.id.btn_ok) instanceof HomeActivity);
			driver.back();
			driver.back();

			backend.status(true, "Izašla je nova verzija.");
			driver.launch();
			assertTrue(driver.shows("Izašla je nova verzija."));
			driver.click(R.id.btn_ok);
			// With an update, OK sends a view intent for the app's store page, and Cancel closes
			// the app so no activity is left.
			assertEquals("https://play.google.com/store/apps/details?id=air.Novinarnica", driver.systemIntents.get(0).getDataString());
			driver.click(R.id.btn_cancel);
			assertNull(driver.top());
		}
		finally
		{
			// Cleared whatever the asserts do, so later launches see no status.
			backend.status(null, null);
		}
	}

	@Test
	public void refreshReimportsFromTheHeaderAndAfterTwoDaysAway() throws Exception
	{
		Activity home = driver.launch();
		// Empties the editions table so only a fresh import can make the count positive again.
		new Edition(context).repopulate(new RecordSet());

		Activity reloaded = driver.click(R.id.btn_header_refresh);
		// Refresh rebuilds Home as a new activity, not the same one.
		assertNotSame(home, reloaded);
		assertTrue(reloaded instanceof HomeActivity);
		assertTrue(editions() > 0);

		new Edition(context).repopulate(new RecordSet());
		driver.click(R.id.btn_download);
		// Backdates Home's last pause by 49 hours, 176,400,000 ms, so returning to it from the
		// downloaded screen counts as a long absence and reimports.
		ReflectionHelpers.setField(reloaded, "mLastPause", System.currentTimeMillis() - 49 * 60 * 60 * 1000L);
		driver.back();
		assertTrue(editions() > 0);
	}

	@Test
	public void syncWithAStaleTokenLogsOut()
	{
		SharedStorage.put(context, User.USER_TOKEN, "token-the-server-no-longer-knows");

		Activity home = driver.launch();

		// The server rejects the stored token, so the sync logs the user out with a toast yet
		// still opens Home.
		assertEquals(context.getString(R.string.profile_deactivated), ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLoggedIn(context));
		assertTrue(home instanceof HomeActivity);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_menu_not_logged_in).getVisibility());
		// one Home: Back asks to exit, then leaves
		assertTrue(driver.back() instanceof HomeActivity);
		// Only one Home is on the stack, so the second Back leaves the app.
		assertNull(driver.back());
	}

	@Test
	public void backTwiceOnHomeLeaves()
	{
		driver.launch();

		assertTrue(driver.back() instanceof HomeActivity);
		assertEquals(context.getString(R.string.Tap_again_to_exit_application), ShadowToast.getTextOfLatestToast());
		assertNull(driver.back());
	}
}
