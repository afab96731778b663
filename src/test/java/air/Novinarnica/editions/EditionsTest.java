/*
 * Drives the edition screens from Home: categories and their lists, search and sort, an issue's
 * details with their purchase, free-issue and offline states, the full-screen cover, the archive
 * by year and month, and add-ons. Further tests use library pieces directly: image loading with
 * preloaders and cancellation, the record list adapter, and the locking horizontal scroll view
 * with its pages and dots. Purchases are marked on the backend after logIn, so a screen opened
 * afterwards fetches the bought state. AppDriver.network switches the network off, and the test
 * that does so turns it back on.
 */
package air.Novinarnica.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.API;
import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.base.BaseCoverActivity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.dalmeria.studio.view.WideLinearLayout;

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
		// Matches texts whose known part is only their beginning, such as a label followed by a
		// date.
		for (String text : texts())
			if (text.startsWith(prefix))
				return true;
		return false;
	}

	private void search(String term)
	{
		driver.type(R.id.edit_search, term);
		// rest lets the filtered list settle before it is checked.
		driver.rest();
	}

	private List<String> spinner(int id)
	{
		Spinner spinner = (Spinner) driver.find(id);
		List<String> items = new ArrayList<>();
		// Items are turned into strings in adapter order, so tests compare the lists in order.
		for (int i = 0; i < spinner.getCount(); i++)
			items.add(String.valueOf(spinner.getItemAtPosition(i)));
		return items;
	}

	/** Taps the add-on's tile, which shows only its cover. */
	private Activity openAddOn()
	{
		((ViewGroup) driver.find(R.id.addons_list)).getChildAt(0).performClick();
		// rest returns the activity the tap opened, which callers check by type.
		return driver.rest();
	}

	@Test
	public void categoriesOpenListsWithCoversAndRibbons() throws Exception
	{
		logIn("ribbons@example.org");
		// The two purchases give list tiles their ribbons.
		backend.markPurchased("ribbons@example.org", "edition", 2);
		backend.markPurchased("ribbons@example.org", "publication", 103);
		driver.launch();
		driver.click(R.id.btn_editions);
		assertTrue(driver.top() instanceof EditionCategoriesActivity);
		assertTrue(texts().containsAll(List.of("Dnevne novine", "Magazini", "Stripovi")));

		driver.clickText("Stripovi");
		assertTrue(driver.top() instanceof EditionListActivity);
		// An empty category still opens its list, which shows the no-editions message.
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
		// The cover's right edge must stay inside the tile's right padding.
		assertTrue(cover.getRight() <= tile.getWidth() - tile.getPaddingRight());
		driver.back();

		driver.clickText("Dnevne novine");
		driver.clickText("Jutarnji list");
		downloadIssue();
		driver.back();
		// Back on the details, the free issue's tile starts with the downloaded label.
		assertTrue(showsStart("Preuzeto:"));
	}

	@Test
	public void searchAndSortStayInTheirLists()
	{
		driver.launch();
		driver.click(R.id.btn_editions);
		// A search from the categories screen finds the edition across categories.
		search("magazin");
		assertTrue(driver.shows("Nedeljni magazin"));
		assertFalse(driver.shows("Dnevne novine"));
		driver.back();
		assertTrue(texts().containsAll(List.of("Dnevne novine", "Magazini")));

		driver.clickText("Magazini");
		int nedeljni = texts().indexOf("Nedeljni magazin"), poklon = texts().indexOf("Poklon revija");
		// The default order is newest first, and sort item 0 orders by name.
		assertTrue("newest first", poklon < nedeljni);
		driver.select(R.id.spinner_sort, 0);
		assertTrue("by name", texts().indexOf("Nedeljni magazin") < texts().indexOf("Poklon revija"));

		// the edition of another category stays out, whichever column the term matches
		search("jutarnji");
		// Search inside a category only matches that category's editions.
		assertFalse(driver.shows("Jutarnji list"));
		search("O'Brien");
		// A term with an apostrophe yields the no-editions message, not an error.
		assertTrue(driver.shows(R.string.No_editions_have_been_found));
	}

	@Test
	public void detailsShowTheIssueAndWhatTheUserMayDo()
	{
		openEdition("Dnevne novine", "Jutarnji list");
		assertTrue(driver.top() instanceof EditionDetailsActivity);
		assertTrue(texts().containsAll(List.of("Jutarnji list", "br. 103", "15.04.2024.", "50RSD", "900RSD", "Opis", "Detalji",
				"Besplatno", "Dnevne novine sa vestima iz zemlje i sveta.", "15.02.2024.", "15.01.2024.", "15.12.2023.")));
		// The value after the size label is megabytes with two decimals and either separator, e.g.
		// "12,34MB".
		assertTrue(texts().get(texts().indexOf("Veličina:") + 1).matches("\\d+[.,]\\d\\dMB"));
		// Issue 103 is not bought, so purchase shows and download is hidden.
		assertEquals(View.GONE, driver.find(R.id.btn_download).getVisibility());
		assertEquals(View.VISIBLE, driver.find(R.id.purchase).getVisibility());

		// the free issue downloads without buying, and its tile among the similar issues says so
		driver.click(R.id.free);
		// The free tile replaces the details with issue 101's, which offers the download without a
		// purchase.
		assertTrue(driver.shows("br. 101"));
		assertTrue(driver.shows(R.string.DOWNLOAD));
		assertEquals(View.GONE, driver.find(R.id.purchase).getVisibility());
		downloadIssue();
		driver.back();
		assertTrue(driver.shows("br. 103"));
		assertTrue(showsStart("Preuzeto:"));

		// offline, a downloaded issue shows from its download, any other asks for the network
		AppDriver.network(false);
		// Offline, issue 101's tile opens from its download. Issue 102, reached by its date, asks
		// for the network.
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
		// The gift issue offers its download directly.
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
		// A tap on the image hides the header. The second tap comes before btn_back returns to the
		// details.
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
		// Years come newest first. Months are only those with issues in that year, in calendar
		// order.
		assertEquals(List.of("2024", "2023"), spinner(R.id.spinner_year));
		assertEquals(List.of("Januar", "Februar", "April"), spinner(R.id.spinner_month));
		assertTrue(driver.shows("15.04.2024."));
		assertFalse(driver.shows(R.string.No_editions_have_been_found));

		// Month item 0 shows only the January issue.
		driver.select(R.id.spinner_month, 0);
		assertTrue(driver.shows("15.01.2024."));
		assertFalse(driver.shows("15.04.2024."));

		// Choosing 2023 reloads the month list to its single month.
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
		// Before the issue is downloaded, the add-on tile opens only a cover. Afterwards it opens
		// the reader.
		assertTrue(openAddOn() instanceof BaseCoverActivity);
		driver.back();
		downloadIssue();
		assertTrue(openAddOn() instanceof EditionReaderAcitivity);
		driver.back();

		driver.click(R.id.free);
		assertTrue(driver.shows("br. 101"));
	}

	/** A cover from the stand-in that notes how its load ended. */
	private ImageRecord cover(final String path, final List<String> outcomes)
	{
		// The listener logs the path followed by "shown" or "failed", so the order of outcomes can
		// be compared.
		ImageRecord image = new ImageRecord(API.getBaseURL(context) + path, 0, 0, false, ImageRecord.MODE_NONE);
		image.setOnLoadingCompleteListener(new TaskListener<Drawable>()
		{
			public void onSuccess(Drawable result) { outcomes.add(path + " shown"); }

			public void onError(int code) { outcomes.add(path + " failed"); }
		});
		return image;
	}

	@Test
	public void coverLoadsEndAsReportedAndCanBeCancelled()
	{
		List<String> outcomes = new ArrayList<>();
		ImageView tile = new ImageView(context);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the tile has no fixed size of its own.
		tile.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		// a missing cover, with a preloader fitted to a tile sized by its parent
		cover("nema.jpg", outcomes).setPreloader(R.drawable.ic_launcher, true).showImage(tile);
		assertTrue("the preloader, not a sliver scaled to -1 x -2", tile.getDrawable().getIntrinsicWidth() > 10);
		driver.rest();
		AppDriver.network(false);
		// Offline, this cover fails as well.
		cover("cover/101/123", outcomes).showImage(new ImageView(context));
		driver.rest();
		AppDriver.network(true);
		// a load that a reused tile cancels ends in neither
		cover("cover/102/123", outcomes).showImage(tile);
		// Cancelling by URL before rest means neither listener method runs for this load.
		ImageRecord.cancelLoading(API.getBaseURL(context) + "cover/102/123");
		driver.rest();
		// Only the two failures are logged, in the order they happened.
		assertEquals(List.of("nema.jpg failed", "cover/101/123 failed"), outcomes);

		// the reused tile then takes a drawable's id
		new ImageRecord(String.valueOf(R.drawable.ic_launcher), 0, 0, false, ImageRecord.MODE_NONE).showImage(tile);
		// A numeric string is taken as a drawable id, so the reused tile shows that drawable.
		assertNotNull(tile.getDrawable());
	}

	@Test
	public void listAdapterShowsRecordsGivenAfterAnEmptyStart()
	{
		DalmeriaActivity home = (DalmeriaActivity) driver.launch();
		ListView list = new ListView(home);
		// The adapter attaches itself to the list it is given.
		RecordSetAdapter adapter = new RecordSetAdapter(home, new RecordSet(), R.layout.base_list__fragment_item, list);
		assertSame(adapter, list.getAdapter());
		Record first = new Record("name", "Jutarnji list");
		// set replaces the empty start, add appends, and item 0 is the very Record given.
		adapter.set(new RecordSet(first));
		adapter.add(new RecordSet(new Record("name", "Poklon revija")));
		assertEquals(2, adapter.getCount());
		assertSame(first, adapter.getItem(0));
	}

	private void touch(View view, int action, float x, long time)
	{
		// x varies while y stays at 10. recycle returns the event to the pool after dispatch.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, 10, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void detailsPanelsPageWithinThemAndStayWhenLocked()
	{
		openEdition("Dnevne novine", "Jutarnji list");
		LockingHorizontalScrollView panels = (LockingHorizontalScrollView) driver.find(R.id.panels);
		assertTrue(panels.isFirst());

		// locked, a drag over the description moves nothing
		panels.setScrollable(false);
		long now = SystemClock.uptimeMillis();
		// A 200-pixel drag to the left leaves scrollX at 0 while the view is locked.
		touch(panels, MotionEvent.ACTION_DOWN, 300, now);
		touch(panels, MotionEvent.ACTION_MOVE, 100, now + 20);
		touch(panels, MotionEvent.ACTION_UP, 100, now + 40);
		assertEquals(0, panels.getScrollX());

		List<Integer> pages = new ArrayList<>();
		panels.setOnChangeListener((view, page, direction) -> pages.add(page));
		// last is the index of the final panel. Scrolling right from there reports that page once.
		int last = ((ViewGroup) panels.getChildAt(0)).getChildCount() - 1;
		panels.setPosition(last);
		panels.scrollRight();
		assertEquals(List.of(last), pages);

		// a pager given its pages before the first measure, and dots beside it
		LinearLayout row = new LinearLayout(context);
		LockingHorizontalScrollView pager = new LockingHorizontalScrollView(context);
		pager.addView(new WideLinearLayout(context));
		LinearLayout dots = new LinearLayout(context);
		dots.setId(R.id.tabs);
		row.addView(pager);
		row.addView(dots);
		pager.sizeOfscrolls = 1;
		pager.afterPrescrolls = 1;
		pager.setEndListener(new LockingHorizontalScrollView.EndListener()
		{
			public View setNewView(Integer position, Integer direction) { return new View(context); }

			public View setPrevPreloader() { return null; }

			public View setNextPreloader() { return new View(context); }
		});
		// one page at most: no more pages come, so the next preloader goes
		assertEquals(0, ((ViewGroup) pager.getChildAt(0)).getChildCount());
		// One appended view and one page, so the dots layout receives one dot.
		pager.appendView(new View(context));
		pager.setDotedLayout(context, R.id.tabs, R.drawable.circle_small, R.drawable.circle_small, 0);
		assertEquals(1, dots.getChildCount());
	}
}
