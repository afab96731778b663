package air.Novinarnica.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.base.BaseCoverActivity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The edition screens run from Home against the backend stand-in: categories and lists (J11), search and sort
 * (J12), details (J15), the cover (J16), the archive (J17), add-ons and the free issue (J23).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionsTest extends AppTest
{
	private List<String> texts()
	{
		return driver.visibleTexts();
	}

	private boolean showsStart(String prefix)
	{
		for (String text : texts())
			if (text.startsWith(prefix))
				return true;
		return false;
	}

	private void search(String term)
	{
		driver.type(R.id.edit_search, term);
		driver.rest();
	}

	private List<String> spinner(int id)
	{
		Spinner spinner = (Spinner) driver.find(id);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add(String.valueOf(spinner.getItemAtPosition(i)));
		return items;
	}

	/** Taps the add-on's tile, which shows only its cover. */
	private Activity openAddOn()
	{
		((ViewGroup) driver.find(R.id.addons_list)).getChildAt(0).performClick();
		return driver.rest();
	}

	@Test
	public void categoriesOpenListsWithCoversAndRibbons() throws Exception
	{
		logIn("ribbons@example.org");
		backend.markPurchased("ribbons@example.org", "edition", 2);
		backend.markPurchased("ribbons@example.org", "publication", 103);
		driver.launch();
		driver.click(R.id.btn_editions);
		assertTrue(driver.top() instanceof EditionCategoriesActivity);
		assertTrue(texts().containsAll(List.of("Dnevne novine", "Magazini", "Stripovi")));

		driver.clickText("Stripovi");
		assertTrue(driver.top() instanceof EditionListActivity);
		assertTrue(driver.shows(R.string.No_editions_have_been_found));
		driver.back();

		driver.clickText("Magazini");
		assertTrue(texts().containsAll(List.of("Nedeljni magazin", "Poklon revija", context.getString(R.string.In_library),
				context.getString(R.string.Voucher_edition))));
		assertFalse(driver.shows("Jutarnji list"));
		ImageView cover = (ImageView) driver.find(R.id.list).findViewById(R.id.cover);
		assertNotNull(cover.getDrawable());
		// the cover, sized from the grid's cell, fits whole in its tile
		View tile = (View) cover.getParent();
		assertTrue(cover.getRight() <= tile.getWidth() - tile.getPaddingRight());
		driver.back();

		driver.clickText("Dnevne novine");
		driver.clickText("Jutarnji list");
		downloadIssue();
		driver.back();
		assertTrue(showsStart("Preuzeto:"));
	}

	@Test
	public void searchAndSortStayInTheirLists()
	{
		driver.launch();
		driver.click(R.id.btn_editions);
		search("magazin");
		assertTrue(driver.shows("Nedeljni magazin"));
		assertFalse(driver.shows("Dnevne novine"));
		driver.back();
		assertTrue(texts().containsAll(List.of("Dnevne novine", "Magazini")));

		driver.clickText("Magazini");
		int nedeljni = texts().indexOf("Nedeljni magazin"), poklon = texts().indexOf("Poklon revija");
		assertTrue("newest first", poklon < nedeljni);
		driver.select(R.id.spinner_sort, 0);
		assertTrue("by name", texts().indexOf("Nedeljni magazin") < texts().indexOf("Poklon revija"));

		// the edition of another category stays out, whichever column the term matches
		search("jutarnji");
		assertFalse(driver.shows("Jutarnji list"));
		search("O'Brien");
		assertTrue(driver.shows(R.string.No_editions_have_been_found));
	}

	@Test
	public void detailsShowTheIssueAndWhatTheUserMayDo()
	{
		openEdition("Dnevne novine", "Jutarnji list");
		assertTrue(driver.top() instanceof EditionDetailsActivity);
		assertTrue(texts().containsAll(List.of("Jutarnji list", "br. 103", "15.04.2024.", "50RSD", "900RSD", "Opis", "Detalji",
				"Besplatno", "Dnevne novine sa vestima iz zemlje i sveta.", "15.02.2024.", "15.01.2024.", "15.12.2023.")));
		assertTrue(texts().get(texts().indexOf("Veličina:") + 1).matches("\\d+[.,]\\d\\dMB"));
		assertEquals(View.GONE, driver.find(R.id.btn_download).getVisibility());
		assertEquals(View.VISIBLE, driver.find(R.id.purchase).getVisibility());

		// the free issue downloads without buying, and its tile among the similar issues says so
		driver.click(R.id.free);
		assertTrue(driver.shows("br. 101"));
		assertTrue(driver.shows(R.string.DOWNLOAD));
		assertEquals(View.GONE, driver.find(R.id.purchase).getVisibility());
		downloadIssue();
		driver.back();
		assertTrue(driver.shows("br. 103"));
		assertTrue(showsStart("Preuzeto:"));

		// offline, a downloaded issue shows from its download, any other asks for the network
		AppDriver.network(false);
		driver.clickText("15.01.2024.");
		assertTrue(texts().containsAll(List.of("br. 101", context.getString(R.string.READ))));
		driver.back();
		driver.clickText("15.02.2024.");
		assertTrue(driver.shows(R.string.Network_connection_is_required));
		AppDriver.network(true);

		// a gift
		driver.back();
		driver.back();
		driver.clickText("Poklon revija");
		assertTrue(driver.shows(R.string.DOWNLOAD));
	}

	@Test
	public void coverOpensFullScreen()
	{
		openEdition("Magazini", "Nedeljni magazin");
		Activity cover = driver.click(R.id.cover_wrap);
		assertTrue(cover instanceof BaseCoverActivity);
		assertNotNull(((ImageView) driver.find(R.id.image)).getDrawable());
		driver.click(R.id.image);
		assertEquals(View.INVISIBLE, driver.find(R.id.header).getVisibility());
		driver.click(R.id.image);
		driver.click(R.id.btn_back);
		assertTrue(driver.top() instanceof EditionDetailsActivity);
	}

	@Test
	public void archiveByYearAndMonth()
	{
		openEdition("Dnevne novine", "Jutarnji list");
		driver.click(R.id.btn_archive);
		assertTrue(driver.top() instanceof EditionArchiveActivity);
		assertEquals(List.of("2024", "2023"), spinner(R.id.spinner_year));
		assertEquals(List.of("Januar", "Februar", "April"), spinner(R.id.spinner_month));
		assertTrue(driver.shows("15.04.2024."));
		assertFalse(driver.shows(R.string.No_editions_have_been_found));

		driver.select(R.id.spinner_month, 0);
		assertTrue(driver.shows("15.01.2024."));
		assertFalse(driver.shows("15.04.2024."));

		driver.select(R.id.spinner_year, 1);
		assertEquals(List.of("Decembar"), spinner(R.id.spinner_month));
		assertTrue(driver.shows("15.12.2023."));
		driver.clickText("15.12.2023.");
		assertTrue(driver.top() instanceof EditionDetailsActivity);
		assertTrue(driver.shows("br. 104"));
	}

	@Test
	public void addOnOpensItsCoverThenTheReaderOnceTheIssueIsDownloaded() throws Exception
	{
		logIn("prilog@example.org");
		backend.markPurchased("prilog@example.org", "publication", 102);
		openEdition("Dnevne novine", "Jutarnji list");
		driver.clickText("15.02.2024.");
		assertTrue(driver.shows("br. 102"));

		assertTrue(driver.shows("Prilozi"));
		assertTrue(openAddOn() instanceof BaseCoverActivity);
		driver.back();
		downloadIssue();
		assertTrue(openAddOn() instanceof EditionReaderAcitivity);
		driver.back();

		driver.click(R.id.free);
		assertTrue(driver.shows("br. 101"));
	}
}
