/*
 * Drives the downloaded screen end to end. Each test first downloads items through the catalogue
 * with download, then opens the screen from Home and switches between its editions and books tabs.
 * The header delete button enters and leaves selection mode. check finds the row checkbox of
 * whatever activity is on top, so it only works while the list in selection mode is showing.
 * Results are read back from the latest toast, the visible texts and the publication downloads
 * directory on disk.
 */
package air.Novinarnica.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.editions.EditionDetailsActivity;

import android.widget.CheckBox;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The downloaded screen (job J32): its two tabs, the chosen delete and the full clear. */
public class DownloadedTest extends AppTest
{
	/**
	 * Starts from Home on every call, so calls can be chained; the final OK confirms the download
	 * dialog before returning.
	 */
	private void download(int categoriesButton, String category, String item)
	{
		driver.launch();
		driver.click(categoriesButton);
		driver.clickText(category);
		driver.clickText(item);
		driver.click(R.id.btn_download);
		driver.click(R.id.btn_ok);
	}

	private CheckBox check()
	{
		// findViewWithTag returns the first matching view in the tree, so this is the first row's
		// checkbox.
		return driver.top().getWindow().getDecorView().findViewWithTag("+check");
	}

	private String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void downloadsShowOpenAndDelete()
	{
		download(R.id.btn_editions, "Magazini", "Poklon revija");
		download(R.id.btn_books, "Priručnici", "Vodič kroz baštu");
		driver.launch();
		driver.click(R.id.btn_download);
		assertTrue(driver.visibleTexts().contains("Poklon revija"));
		assertTrue(driver.clickText("Poklon revija") instanceof EditionDetailsActivity);
		assertTrue(driver.visibleTexts().contains(context.getString(R.string.READ)));
		driver.back();
		driver.click(R.id.tab_books);
		assertTrue(driver.clickText("Vodič kroz baštu") instanceof BooksDetailsActivity);
		driver.back();

		// selection mode: nothing chosen is refused, the chosen issue goes
		driver.click(R.id.tab_editions);
		driver.click(R.id.btn_header_delete);
		driver.click(R.id.btn_delete_download);
		assertEquals(context.getString(R.string.please_select_atleast_one_to_delete), toast());
		driver.top().getWindow().getDecorView().findViewWithTag("+check").performClick();
		driver.click(R.id.btn_delete_download);
		driver.click(R.id.btn_ok);
		assertEquals(context.getString(R.string.Content_has_been_successfully_deleted), toast());
		// The deleted issue's directory under the publication downloads path must be gone from
		// storage, not only from the list.
		assertFalse(new File(BaseDownload.getBasePathForDownloads(context, BaseDownload.PUBLICATION), "301").exists());
		assertTrue(driver.visibleTexts().contains("Vodič kroz baštu"));
		driver.click(R.id.tab_editions);
		// With its only issue deleted, reopening the editions tab shows the empty toast instead of
		// a list.
		assertEquals(context.getString(R.string.no_publications), toast());

		// a chosen book still shows as chosen when the list is rebuilt on leaving and entering selection
		driver.click(R.id.btn_header_delete);
		check().performClick();
		// Leaving and re-entering selection rebuilds the list, yet the book chosen before must
		// still be checked.
		driver.click(R.id.btn_header_delete);
		driver.click(R.id.btn_header_delete);
		assertTrue(check().isChecked());
		driver.click(R.id.btn_header_delete);

		// the storage bar clears everything
		driver.click(R.id.storage);
		driver.click(R.id.btn_ok);
		assertTrue(driver.visibleTexts().contains(context.getString(R.string.No_books_have_been_found)));
	}
}
