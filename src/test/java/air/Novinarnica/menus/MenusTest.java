/*
 * Opens the right and left drawers from Home and follows their items. It covers About with the
 * synced texts, the share and website intents, the offline guard on network-only items, and a
 * category list reached from the left menu. drawerOpen is called right after a menu button click
 * and forces a frame before asking DrawerLayout, since the open state is only read once the slide
 * has run.
 */
package air.Novinarnica.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.about.AboutActivity;
import air.Novinarnica.about.TextsActivity;
import air.Novinarnica.editions.EditionListActivity;
import air.Novinarnica.home.HomeActivity;
import air.Novinarnica.library.downloaded.DownloadedActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer menus and About, run from Home against the backend stand-in.
 */
public class MenusTest extends AppTest
{
	/** Draws the window once, as the screen's next frame would, so the drawer's slide can settle. */
	private boolean drawerOpen(int gravity)
	{
		View root = driver.top().getWindow().getDecorView();
		// The bitmap matches the decor view's size so the whole window is drawn into it.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		driver.rest();
		return ((DrawerLayout) driver.find(R.id.main_drawer)).isDrawerOpen(gravity);
	}

	@Test
	public void rightMenuOpensAboutWithTheSyncedTextsAndLinks()
	{
		driver.launch();
		driver.click(R.id.btn_right_menu);
		assertTrue(drawerOpen(GravityCompat.END));

		assertTrue(driver.click(R.id.menu_about) instanceof AboutActivity);
		// The title is checked by prefix only, so the part after the version mark is left
		// unchecked.
		assertTrue(driver.text(R.id.txt_about_title).startsWith("Novinarnica\n2014, v"));
		assertTrue(driver.click(R.id.btn_about_us) instanceof TextsActivity);
		assertTrue(driver.shows("Novinarnica: novine, časopisi i knjige na jednom mestu."));

		driver.back();
		driver.click(R.id.btn_share_this_app);
		driver.click(R.id.btn_website);
		// Share goes out as a chooser and the website as a view intent; both are recorded in order
		// in the driver's systemIntents instead of being started.
		assertEquals(Intent.ACTION_CHOOSER, driver.systemIntents.get(0).getAction());
		assertEquals("http://www.newsstand.example", driver.systemIntents.get(1).getDataString());
	}

	@Test
	public void rightMenuOfflineKeepsToWhatWorksOffline()
	{
		driver.launch();
		AppDriver.network(false);
		// Without network the editions item stays on Home and only toasts, while the downloaded
		// item still opens.
		driver.click(R.id.menu_editions);
		assertTrue(driver.top() instanceof HomeActivity);
		assertEquals(context.getString(R.string.Network_connection_is_required), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.click(R.id.menu_downloaded) instanceof DownloadedActivity);
	}

	@Test
	public void leftMenuOpensACategorysList()
	{
		driver.launch();
		Activity categories = driver.click(R.id.btn_editions);
		driver.click(R.id.btn_left_menu);
		assertTrue(drawerOpen(GravityCompat.START));

		// The first row of the categories screen's menu_items list is the first category in the
		// synced order.
		TextView first = (TextView) ((ViewGroup) categories.findViewById(R.id.menu_items)).getChildAt(0);
		assertEquals("Dnevne novine", first.getText().toString());
		first.performClick();
		// performClick only asks for the start, so rest runs it and returns the new top activity.
		Activity list = driver.rest();
		assertTrue(list instanceof EditionListActivity);
		assertTrue(driver.shows("Jutarnji list"));
		// The list holds only the chosen category's editions.
		assertFalse(driver.shows("Nedeljni magazin"));
	}
}
