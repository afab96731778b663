/*
 * Drives the book screens through the app driver against the backend object that AppTest provides:
 * category lists with search and sort, the details screen and its purchase gate, details read from
 * a download while offline, the preview, downloading, and reading text and PDF books. Helpers open
 * a details screen by book id, confirm a download, open the reader from the same button, and find
 * rows on the reader's current page. The backend's statistics log is read back to check which page
 * percentages a reading session sent. Order matters: read() only yields a reader once download()
 * has finished for that book.
 */
package air.Novinarnica.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.books.reader.BookReaderActivity;
import air.Novinarnica.books.reader.InlineImageSpan;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.NovDecoder;
import air.Novinarnica.download.ZIP;
import air.Novinarnica.editions.EditionReaderAcitivity;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The book screens against the backend stand-in: categories and lists (J13), details (J25), the preview (J26),
 * downloads (J28), reading a text book (J29) and a PDF book (J30).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest extends AppTest
{
	/**
	 * FREE is book 11, the title detailsShowTheBookAndItsGate finds on openBook(11); the tests
	 * find all three titles by their visible text.
	 */
	private static final String FREE = "Priče iz grada", PAID = "Tiha reka", PDF = "Vodič kroz baštu";

	/** The details of a book, as a notification or the library opens them (after the app's start and sync). */
	private void openBook(int id)
	{
		// Launches only when no activity is up, so a second call in the same test opens fresh
		// details over the current stack, and the screen reloads its state after a purchase or a
		// network change.
		if (driver.top() == null)
			driver.launch();
		driver.start(DalmeriaActivity.actionIntent(context, BooksDetailsActivity.class, null, id));
	}

	private void download()
	{
		// The download button first opens a confirmation, and btn_ok accepts it.
		driver.click(R.id.btn_download);
		driver.click(R.id.btn_ok);
	}

	private BookReaderActivity read()
	{
		// Once the book is downloaded, the download button opens the reader, so this cast fails if
		// the download has not finished.
		return (BookReaderActivity) driver.click(R.id.btn_download);
	}

	private boolean showsStart(String prefix)
	{
		// Matches texts whose known part is only their beginning, such as a label followed by a
		// date or size.
		return driver.visibleTexts().stream().anyMatch(text -> text.startsWith(prefix));
	}

	private static ViewPager pager(BookReaderActivity reader)
	{
		return reader.findViewById(R.id.pages);
	}

	private void turnTo(BookReaderActivity reader, int page)
	{
		pager(reader).setCurrentItem(page);
		// rest lets the page change settle before the numbering or the statistics are read.
		driver.rest();
	}

	/** The rows the reader's current page shows. */
	private static ListView page(BookReaderActivity reader)
	{
		// In scroll mode the book is a single page, so this list holds every row that is laid out.
		return reader.getActiveFragment().getView().findViewById(R.id.list);
	}

	/** The shown row of the current page that holds this text. */
	private static TextView row(BookReaderActivity reader, String text)
	{
		ListView list = page(reader);
		// Only children laid out now are searched, so the text must be on screen. Image rows are
		// FrameLayouts, and the instanceof check skips them.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof TextView && ((TextView) list.getChildAt(i)).getText().toString().contains(text))
				return (TextView) list.getChildAt(i);
		// Failing here names the missing text, where a null would only fail later.
		throw new AssertionError("no row " + text);
	}

	/** The percentages of the reading statistics the stand-in received for a book. */
	private static List<String> percents(int bookId)
	{
		List<String> percents = new ArrayList<>();
		// Only book events with this id are kept, in the order the backend logged them, so a test
		// can take the events added after a known count.
		for (Map<String, String> event : backend.statistics())
			if (event.get("model").equals("book") && event.get("id").equals(String.valueOf(bookId)))
				percents.add(event.get("percent"));
		return percents;
	}

	@Test
	public void categoriesListsSearchAndSort()
	{
		driver.launch();
		driver.click(R.id.btn_books);
		assertTrue(driver.visibleTexts().containsAll(List.of("Proza", "Priručnici")));
		driver.clickText("Proza");
		assertTrue(driver.top() instanceof BookListActivity);
		List<String> texts = driver.visibleTexts();
		// The default order puts PAID before FREE, and sort item 0 reverses them.
		assertTrue("newest first", texts.indexOf(PAID) < texts.indexOf(FREE));
		// The PDF book belongs to another category, so it never appears in this list.
		assertFalse(driver.shows(PDF));
		driver.select(R.id.spinner_sort, 0);
		texts = driver.visibleTexts();
		assertTrue("by name", texts.indexOf(FREE) < texts.indexOf(PAID));

		// This term matches PAID but not FREE. rest lets the filtered list settle before it is
		// checked.
		driver.type(R.id.edit_search, "ilić");
		driver.rest();
		assertTrue(driver.shows(PAID));
		assertFalse(driver.shows(FREE));
		// This term matches only the PDF book, which is outside the category, so the list shows
		// the no-books message.
		driver.type(R.id.edit_search, "bašt");
		driver.rest();
		assertTrue(driver.shows(R.string.No_books_have_been_found));
		// Clearing the term restores the full list so FREE can be tapped.
		driver.type(R.id.edit_search, "");
		driver.rest();
		driver.clickText(FREE);
		assertTrue(driver.top() instanceof BooksDetailsActivity);
	}

	@Test
	public void detailsShowTheBookAndItsGate() throws Exception
	{
		openBook(11);
		assertTrue(driver.visibleTexts().containsAll(List.of(FREE, "Ana Perić", "Izdavač Plus", "2020", "Zbirka kratkih priča, besplatna za sve čitaoce.")));
		assertTrue(driver.shows("Izdavač: Izdavač Plus\nGodina: 2020\nPismo: latinica\nISBN: 978-86-0000-011-1\nBroj strana: 24"));
		assertTrue(driver.shows(R.string.DOWNLOAD));
		assertEquals(View.GONE, driver.find(R.id.purchase).getVisibility());
		// The free book's archive panel holds two children.
		assertEquals(2, ((ViewGroup) driver.find(R.id.archive)).getChildCount());

		// Book 12 has a price, so purchase shows and download stays hidden until it is bought.
		openBook(12);
		assertTrue(driver.shows("300RSD"));
		assertEquals(View.VISIBLE, driver.find(R.id.purchase).getVisibility());
		assertFalse(driver.shows(R.string.DOWNLOAD));

		logIn("kupac.knjige@example.org");
		// The purchase is recorded on the backend after login, and the reopened details fetch it,
		// so download replaces purchase.
		backend.markPurchased("kupac.knjige@example.org", "book", 12);
		openBook(12);
		assertTrue(driver.shows(R.string.DOWNLOAD));
		assertEquals(View.GONE, driver.find(R.id.purchase).getVisibility());
	}

	@Test
	public void downloadedBookShowsItsOwnDetailsOffline()
	{
		openBook(11);
		download();
		// With the network off, the details come from the download: the button reads READ and the
		// info block starts as it did online.
		AppDriver.network(false);
		openBook(11);
		assertTrue(driver.visibleTexts().containsAll(List.of(FREE, "Ana Perić", "Izdavač Plus", context.getString(R.string.READ))));
		assertTrue(driver.onScreen(R.id.btn_download));
		assertTrue(showsStart("Izdavač: Izdavač Plus\nGodina: 2020"));
	}

	@Test
	public void previewReadsTheOpeningInScrollMode()
	{
		openBook(12);
		// For a paid book the preview opens as a single scrolling page, with the contents and
		// pagination buttons hidden.
		BookReaderActivity preview = (BookReaderActivity) driver.click(R.id.txt_preview);
		assertTrue(driver.visibleTexts().containsAll(List.of("Reka", "Povratak")));
		assertEquals(1, preview.mBook.getPages().size());
		assertEquals(View.GONE, driver.find(R.id.btn_contents).getVisibility());
		assertEquals(View.GONE, driver.find(R.id.btn_pagination).getVisibility());
	}

	@Test
	public void textBookDownloadsIntoALayoutForEachFontSize() throws Exception
	{
		driver.launch();
		driver.click(R.id.btn_books);
		driver.clickText("Proza");
		driver.clickText(FREE);
		driver.click(R.id.btn_download);
		List<Runnable> held = new ArrayList<>();
		// While the override is set, the download's tasks are stored instead of run, so the 0%
		// state can be seen. The override is cleared at once so that later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		driver.find(R.id.btn_ok).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		driver.rest();
		assertTrue(driver.shows("0%"));
		// Back on the list, the book's tile shows the same progress.
		driver.back();
		assertTrue(driver.shows("0%"));

		for (Runnable task : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		driver.rest();
		assertTrue(showsStart("Preuzeto:"));
		// Downloads go into a folder named by the book id under the book base path.
		File book = new File(BaseDownload.getBasePathForDownloads(context, BaseDownload.BOOK), "11");
		assertTrue(new File(book, "images/jutro.jpg").isFile());
		assertTrue(new File(book, "cover.jpeg").isFile());
		// data.json is a ZIP read through NovDecoder. Besides list.json it must hold the sp, np
		// and lp layout entries and data.json.json.
		ZIP data = new ZIP(new File(book, "data.json").getPath());
		data.setDecoder(new NovDecoder());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = data.unzip())
		{
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
				entries.add(entry.getName());
		}
		assertTrue(entries.containsAll(List.of("list.json", "sp.json", "np.json", "lp.json", "data.json.json")));

		// an image inside a paragraph takes its own size in the text
		InlineImageSpan inline = new InlineImageSpan(new ImageSpan((Drawable) null, new File(book, "images/jutro.jpg").getPath()));
		// A positive width shows that the span measured the image found at the downloaded path.
		assertTrue(inline.getSize(new Paint(), "x", 0, 1, null) > 0);
	}

	@Test
	public void textBookReadsInBothModesAtEachFontSize()
	{
		openBook(11);
		download();
		BookReaderActivity reader = read();

		// scroll mode: the whole book in one list, with its image and a footnote that opens
		assertEquals(1, reader.mBook.getPages().size());
		ListView list = page(reader);
		ImageView image = null;
		// The image row is a FrameLayout whose first child is the ImageView. If no such row is
		// laid out, image stays null and the next line throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof FrameLayout)
				image = (ImageView) ((FrameLayout) list.getChildAt(i)).getChildAt(0);
		assertNotNull(image.getDrawable());
		// Jumping to the chapter through the contents puts its paragraph row on screen.
		driver.click(R.id.btn_contents);
		driver.clickText("Veče");
		Spanned note = (Spanned) row(reader, "Uveče").getText();
		// The footnote is a ClickableSpan in the paragraph's text. Calling its onClick opens the
		// note dialog, which btn_ok then closes.
		note.getSpans(0, note.length(), ClickableSpan.class)[0].onClick(row(reader, "Uveče"));
		driver.rest();
		assertTrue(driver.shows("Ulična svetla i danas pali gradska služba."));
		driver.click(R.id.btn_ok);

		// paginated: pages laid out for each font size, each turned to its last page
		driver.click(R.id.btn_pagination);
		// sizes and buttons are parallel arrays: buttons[i] selects the font size whose pixel
		// value sizes[i] gives.
		int[] sizes = { R.dimen.content_small, R.dimen.content_medium, R.dimen.content_large };
		int[] buttons = { R.id.btn_txt_small, R.id.btn_txt_medium, R.id.btn_txt_big };
		// Holds the first item's height at the previous font size, so each pass checks that the
		// height grows with the font.
		int titleHeight = 0;
		for (int i = 0; i < 3; i++)
		{
			driver.click(R.id.btn_text_size);
			// Choosing a size returns the reader to use from then on, so reader is reassigned.
			reader = (BookReaderActivity) driver.click(buttons[i]);
			assertEquals(3, reader.mBook.getPages().size());
			int height = reader.mBook.getPages().get(0).get(0).getInt("height");
			assertTrue(height > titleHeight);
			titleHeight = height;
			for (int page = 0; page < 3; page++)
			{
				turnTo(reader, page);
				// The numbering shows index plus one over the page count, e.g. "2 / 3" at index 1.
				assertEquals((page + 1) + " / 3", driver.text(R.id.numbering_day));
			}
			// Rows use exactly the chosen dimension, checked on the last page after the turns.
			assertEquals(context.getResources().getDimensionPixelSize(sizes[i]), (int) row(reader, "Uveče").getTextSize());
		}

		driver.click(R.id.btn_mode);
		// The mode button switches rows to the dark text colour.
		assertEquals(context.getColor(R.color.mode_txt_dark), row(reader, "Veče").getCurrentTextColor());
	}

	@Test
	public void readerReopensOnTheSavedPageAndTheBookmarkClosesTheContents()
	{
		// Pagination is set before opening, so the reader lays out pages from the start.
		Book.setPaginated(context, true);
		openBook(11);
		download();
		BookReaderActivity reader = read();
		driver.click(R.id.btn_contents);
		driver.clickText("Nastavi čitanje");
		// The contents entry closes the contents panel even before any page has been saved.
		assertEquals(View.GONE, driver.find(R.id.toc).getVisibility());

		// Leaving from index 2 saves it, and the reopened reader starts there, shown as "3 / 3".
		turnTo(reader, 2);
		driver.back();
		reader = read();
		assertEquals(2, pager(reader).getCurrentItem());
		assertEquals("3 / 3", driver.text(R.id.numbering_day));
		driver.click(R.id.btn_contents);
		driver.clickText("Nastavi čitanje");
		assertEquals(View.GONE, driver.find(R.id.toc).getVisibility());
		// The same entry closes the contents again without moving off the saved page.
		assertEquals(2, pager(reader).getCurrentItem());
	}

	@Test
	public void readingStatisticsSendThePageAndKeepTheCurrentOneAfterTheQueue()
	{
		Book.setPaginated(context, true);
		openBook(11);
		download();
		// Turning to index 1 and leaving saves that page, and the events logged so far form the
		// baseline.
		turnTo(read(), 1);
		driver.back();
		int before = percents(11).size();
		read();
		driver.back();
		List<String> opened = percents(11).subList(before, percents(11).size());
		// The reopening sends the saved page: index 1 of 3 pages gives 33.
		assertTrue(opened.contains("33"));

		// read offline, then online: what was queued goes with what this opening sends
		AppDriver.network(false);
		read();
		driver.back();
		// Offline, nothing reaches the backend, so the count does not change.
		assertEquals(before + opened.size(), percents(11).size());
		AppDriver.network(true);
		read();
		// Online again, both the queued offline opening and this one are sent. That adds two
		// batches to the one counted already: before + 3 × opened.size().
		assertEquals(before + 3 * opened.size(), percents(11).size());
	}

	@Test
	public void pdfBookDownloadsAndReadsItsPages()
	{
		openBook(13);
		// A PDF book offers no preview.
		assertNull(driver.find(R.id.txt_preview));
		download();
		// For a PDF book the download button opens the edition reader, with one pager item and one
		// thumbnail per page.
		EditionReaderAcitivity reader = (EditionReaderAcitivity) driver.click(R.id.btn_download);
		assertEquals(3, reader.getViewPager().getAdapter().getCount());
		assertEquals(3, ((ViewGroup) reader.findViewById(R.id.navigation_holder)).getChildCount());
		reader.getViewPager().setCurrentItem(2);
		driver.rest();
		// Index 2 of 3 pages gives 66, just as index 1 gave 33 for the text book.
		assertTrue(percents(13).contains("66"));
	}
}
