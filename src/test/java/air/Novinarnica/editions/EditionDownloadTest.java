/*
 * Tests an edition's download from its details screen through reading and deletion: progress on
 * details and grid, the page reader in portrait and landscape, deletion, offline statistics, the
 * completion notification, refusals, stopping, and the storage limit. confirmHeld overrides the
 * AsyncTask executor so the download's tasks wait, and release runs them later, so a test can
 * inspect the screen mid-download. Downloads are found under the publication base folder by id,
 * and one counts only once its data.json exists. Reader pages are compared with their thumbnails
 * by colour, since each page is a solid colour.
 */
package air.Novinarnica.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.FileDownloader;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.SharedStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading, reading and deleting an edition from its details screen, against the backend
 * stand-in (jobs J21, J22, J24, J34, J35).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionDownloadTest extends AppTest
{
	/** The free issue 101 of "Jutarnji list", through the free tile of its newest (paid) issue. */
	private void openFreeIssue()
	{
		openEdition("Dnevne novine", "Jutarnji list");
		// The free tile replaces these details with those of issue 101.
		driver.click(R.id.free);
	}

	/** Confirms the download dialog with the download held back, as on a slow network. */
	private List<Runnable> confirmHeld()
	{
		List<Runnable> held = new ArrayList<>();
		// Only tasks queued by the confirmation are stored. The override is removed at once, and
		// rest lets the screen show its 0% state.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		driver.find(R.id.btn_ok).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		driver.rest();
		return held;
	}

	private void release(List<Runnable> held)
	{
		// The held tasks run on the real pool in the order they were queued, and rest waits for
		// the download and the screen update.
		for (Runnable task : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		driver.rest();
	}

	private File downloaded(int publicationId)
	{
		// The folder name is the publication id, e.g. "101" for the free issue.
		return new File(BaseDownload.getBasePathForDownloads(context, BaseDownload.PUBLICATION), String.valueOf(publicationId));
	}

	/** How many downloads the storage holds (the details screen makes an empty folder for an offline cover). */
	private int downloads()
	{
		// A folder counts only if it holds data.json, so empty cover folders and refused downloads
		// are left out.
		return BaseDownload.getBasePathForDownloads(context, BaseDownload.PUBLICATION).listFiles((dir, name) -> new File(dir, name + "/data.json").exists()).length;
	}

	/** The "opened" reading statistics the stand-in received for a publication. */
	private static int opened(int publicationId)
	{
		int sent = 0;
		// Only "opened" actions for this publication are counted, so tests compare counts taken
		// before and after.
		for (Map<String, String> event : backend.statistics())
			if (event.get("model").equals("publication") && event.get("id").equals(String.valueOf(publicationId)) && event.get("action").equals("opened"))
				sent++;
		return sent;
	}

	private static Bitmap bitmap(View image)
	{
		// Throws ClassCastException unless the view is an ImageView that shows a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/** The shown bitmap of a reader page (a spread in landscape). */
	private static Bitmap page(EditionReaderAcitivity reader, int position)
	{
		ViewPager pager = reader.getViewPager();
		// The adapter's item for the position is cast to EditionReaderFragment to read its bitmap.
		return ((EditionReaderFragment) pager.getAdapter().instantiateItem(pager, position)).getBitmap();
	}

	/** Page colours are solid: a decoded page matches its plain thumbnail at (x, y) given as fractions. */
	private static void assertColour(int expected, Bitmap page, float x, float y)
	{
		// x and y are fractions of the size, e.g. .75 on a 1000-pixel-wide spread samples column
		// 750.
		int actual = page.getPixel((int) (page.getWidth() * x), (int) (page.getHeight() * y));
		// Shifts 0, 8 and 16 compare blue, green and red separately, with alpha ignored. Each
		// channel may differ by up to 15 between the decoded page and the thumbnail.
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 16);
	}

	private static int centre(Bitmap bitmap)
	{
		// Integer division picks the middle pixel, e.g. (50, 75) in a 100 × 150 bitmap.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void downloadShowsProgressOnDetailsAndGrid()
	{
		openEdition("Magazini", "Poklon revija");
		driver.click(R.id.btn_download);
		// The confirmation names the edition and its number on two lines.
		assertTrue(driver.visibleTexts().toString().contains("Poklon revija\nbr. 1"));

		List<Runnable> held = confirmHeld();
		assertTrue(driver.shows("0%"));
		// Mid-download, the details show the percentage and a stop label on the still-visible
		// download button.
		assertTrue(driver.shows(R.string.STOP));
		assertTrue(driver.onScreen(R.id.btn_download));
		driver.back();
		assertTrue(driver.shows("0%"));

		release(held);
		// After release, the progress is gone and the grid tile shows the voucher label.
		assertFalse(driver.shows("0%"));
		assertTrue(driver.visibleTexts().toString().contains(context.getString(R.string.Voucher_edition) + ":"));
		driver.clickText("Poklon revija");
		assertTrue(driver.shows(R.string.READ));
		assertEquals(View.VISIBLE, driver.find(R.id.btn_delete).getVisibility());
		// Issue 301's download keeps two page files under 3001/pages.
		assertEquals(2, new File(downloaded(301), "3001/pages").list().length);
	}

	@Test
	public void readerShowsThePagesInOrderAndKeepsThePage()
	{
		openFreeIssue();
		downloadIssue();
		EditionReaderAcitivity reader = (EditionReaderAcitivity) driver.click(R.id.btn_download);
		ViewGroup thumbs = reader.findViewById(R.id.navigation_holder);
		assertEquals(3, reader.getViewPager().getAdapter().getCount());
		assertEquals(3, thumbs.getChildCount());
		// Pages 0 and 1 match the centre colours of their thumbnails.
		assertColour(centre(bitmap(thumbs.getChildAt(0))), page(reader, 0), .5f, .5f);
		assertColour(centre(bitmap(thumbs.getChildAt(1))), page(reader, 1), .5f, .5f);

		// a tap on the page shows the bars, a thumbnail jumps to its page
		View footer = reader.findViewById(R.id.edition_footer);
		View image = ((EditionReaderFragment) reader.getViewPager().getAdapter().instantiateItem(reader.getViewPager(), 0)).getView().findViewById(R.id.img_download);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap on the first page's image.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		driver.rest();
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Tapping the third thumbnail moves the pager to index 2.
		thumbs.getChildAt(2).performClick();
		driver.rest();
		assertEquals(2, reader.getViewPager().getCurrentItem());
		assertColour(centre(bitmap(thumbs.getChildAt(2))), page(reader, 2), .5f, .5f);

		// night mode inverts the page
		driver.click(R.id.btn_switch_mode);
		// XOR with 0xFFFFFF inverts red, green and blue, e.g. 0xFF3366CC becomes 0xFFCC9933. Alpha
		// stays as it is, and assertColour ignores it anyway.
		assertColour(centre(bitmap(thumbs.getChildAt(2))) ^ 0xFFFFFF, page(reader, 2), .5f, .5f);

		// Back hides the bars, then leaves; the reader opens again on the same page
		driver.back();
		assertEquals(View.GONE, footer.getVisibility());
		driver.back();
		reader = (EditionReaderAcitivity) driver.click(R.id.btn_download);
		// The reopened reader kept index 2.
		assertEquals(2, reader.getViewPager().getCurrentItem());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeReaderShowsSpreadsAndALastLonePage()
	{
		openEdition("Magazini", "Poklon revija");
		downloadIssue();
		EditionReaderAcitivity reader = (EditionReaderAcitivity) driver.click(R.id.btn_download);
		ViewGroup thumbs = reader.findViewById(R.id.navigation_holder);
		// two pages: the first alone on the right, then the second alone on the left
		assertEquals(2, reader.getViewPager().getAdapter().getCount());
		// At .75 the sample falls in the right half, where the first page sits alone. At .25 it
		// falls in the left half, where the second page sits.
		assertColour(centre(bitmap(thumbs.getChildAt(0))), page(reader, 0), .75f, .5f);
		assertColour(centre(bitmap(thumbs.getChildAt(1))), page(reader, 1), .25f, .5f);
		thumbs.getChildAt(1).performClick();
		driver.rest();
		assertEquals(1, reader.getViewPager().getCurrentItem());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeSpreadWithAPageThatDoesNotDecodeStillShows() throws Exception
	{
		openEdition("Magazini", "Poklon revija");
		downloadIssue();
		// not the last listed page, which the reader takes the page size from
		try (FileOutputStream out = new FileOutputStream(new File(downloaded(301), "3001/pages").listFiles()[0]))
		{
			// Three bytes that do not decode as an image overwrite the first listed page file.
			out.write(new byte[] { 1, 2, 3 });
		}
		EditionReaderAcitivity reader = (EditionReaderAcitivity) driver.click(R.id.btn_download);
		// Both spreads still produce a bitmap.
		assertTrue(page(reader, 0) != null && page(reader, 1) != null);
	}

	@Test
	public void deleteFromDetailsRemovesTheFiles()
	{
		openFreeIssue();
		downloadIssue();
		assertEquals(1, downloads());
		assertTrue(driver.onScreen(R.id.btn_delete));
		driver.click(R.id.btn_delete);
		// The confirmation names the edition with its number and says how much space the deletion
		// frees.
		assertEquals(context.getString(R.string.Are_you_sure_you_want_to_delete_X_, "Jutarnji list br. 101"), driver.text(R.id.txt_message));
		assertTrue(driver.visibleTexts().toString().contains(context.getString(R.string.Delete_will_free)));
		driver.click(R.id.btn_ok);
		assertEquals(context.getString(R.string.Content_has_been_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.shows(R.string.DOWNLOAD));
		// After the deletion no folder holds data.json, and the details offer the download again.
		assertEquals(0, downloads());
	}

	@Test
	public void statisticsReadOfflineAreSentLaterWithTheCurrentOne()
	{
		openFreeIssue();
		downloadIssue();
		int before = opened(101);
		AppDriver.network(false);
		// Offline, this opening is queued instead of sent.
		driver.click(R.id.btn_download);
		driver.back();
		AppDriver.network(true);
		driver.click(R.id.btn_download);

		// Online, the queued opening goes out together with the new one, so exactly two arrive.
		assertEquals(2, opened(101) - before);
	}

	@Test
	public void downloadNotificationOpensTheDetails()
	{
		openFreeIssue();
		downloadIssue();
		driver.back();
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// The first posted notification is the download's.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(context.getString(R.string.Download_complete), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// the finished download no longer listens for downloads
		assertFalse(shadowOf((Application) context).getReceiversForIntent(new Intent(FileDownloader.getBroadcastFilter())).stream()
				.anyMatch(receiver -> receiver.getClass().getEnclosingClass() == BaseDownload.class));
		// The notification's saved intent opens the details of issue 101, now showing READ.
		assertTrue(driver.start(shadowOf(notification.contentIntent).getSavedIntent()) instanceof EditionDetailsActivity);
		assertTrue(driver.shows("br. 101"));
		assertTrue(driver.shows(R.string.READ));
	}

	@Test
	public void downloadRefusals() throws Exception
	{
		// a paid issue offers no download
		openEdition("Dnevne novine", "Jutarnji list");
		// The newest issue is paid, so no download button shows.
		assertFalse(driver.shows(R.string.DOWNLOAD));

		// bought, it does: not offline, and a server that refuses it shows the error
		logIn("citalac@example.org");
		backend.markPurchased("citalac@example.org", "publication", 102);
		driver.start(DalmeriaActivity.actionIntent(context, EditionDetailsActivity.class, null, 102));
		AppDriver.network(false);
		// Offline, the download is refused with a toast instead of starting.
		driver.click(R.id.btn_download);
		assertEquals(context.getString(R.string.Download_required_internet_connection), ShadowToast.getTextOfLatestToast());
		AppDriver.network(true);

		// With this token stored, the server refuses the download. The test expects an error
		// dialog, the Error status, and no data.json left behind.
		SharedStorage.put(context, User.USER_TOKEN, "isteklo");
		downloadIssue();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(context.getString(R.string.Error), driver.text(R.id.status));
		assertEquals(0, downloads());
	}

	@Test
	public void stopCancelsAndASecondDownloadWaits()
	{
		openEdition("Magazini", "Poklon revija");
		driver.click(R.id.btn_download);
		List<Runnable> held = confirmHeld();
		// A second tap while the tasks are held stops the download. Releasing them afterwards
		// leaves no download and the DOWNLOAD label.
		driver.click(R.id.btn_download);
		assertTrue(driver.shows(R.string.DOWNLOAD));
		release(held);
		assertTrue(driver.shows(R.string.DOWNLOAD));
		assertEquals(0, downloads());

		driver.click(R.id.btn_download);
		held = confirmHeld();
		driver.back();
		driver.back();
		driver.clickText("Dnevne novine");
		driver.clickText("Jutarnji list");
		driver.click(R.id.free);
		// While one download is held, a download of another issue is refused with a toast. The
		// held tasks are released last so that none stay pending.
		driver.click(R.id.btn_download);
		assertEquals(context.getString(R.string.Cant_download_while_downloading), ShadowToast.getTextOfLatestToast());
		release(held);
	}

	@Test
	public void overTheLimitTheChosenDownloadsGoFirst() throws Exception
	{
		File base = BaseDownload.getBasePathForDownloads(context, BaseDownload.PUBLICATION);
		// Twenty folders, ids 1 to 20, each with a minimal data.json naming its publication, fill
		// the storage so that the next download reaches the limit.
		for (int id = 1; id <= 20; id++)
		{
			File data = new File(base, id + "/data.json");
			data.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(data))
			{
				out.write(("{\"publication\": {\"publication_id\": " + id + ", \"name\": \"Izdanje " + id + "\", \"number\": \"br. " + id + "\"}}").getBytes("UTF-8"));
			}
		}
		openFreeIssue();
		downloadIssue();
		assertTrue(driver.shows(R.string.over_limit));
		// Choosing the second entry and confirming deletes it and completes the download, which
		// leaves the count at 20.
		driver.click(R.id.checkbox2);
		driver.click(R.id.btn_ok);
		assertTrue(new File(downloaded(101), "data.json").exists());
		assertEquals(20, downloads());

		// at the limit again: with nothing chosen, nothing is deleted and nothing downloaded
		driver.back();
		driver.back();
		driver.back();
		driver.clickText("Magazini");
		driver.clickText("Poklon revija");
		downloadIssue();
		driver.click(R.id.btn_ok);
		// Confirming with no entry chosen only shows a toast, so the count stays at 20.
		assertEquals(context.getString(R.string.please_select_atleast_one_to_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(20, downloads());
	}
}
