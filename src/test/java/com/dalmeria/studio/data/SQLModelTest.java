/*
 * Exercises the app's SQLite models under Robolectric: tables are filled with repopulate from
 * RecordSets, read back with find and read, and single rows are changed with save. Each test fills
 * the tables it later reads, and both build their models on the application context. The checks
 * pin the stored forms the app relies on: values read back as text, the search column, category
 * lists and ids taken from other keys.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.base.BaseCategory;
import air.Novinarnica.books.Book;
import air.Novinarnica.books.BookCategory;
import air.Novinarnica.books.MyBook;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.editions.MyPublication;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own models (AppModel: database "novinarnica", version 16) on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SQLModelTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void catalogueSyncRepopulatesFindsAndReadsEditions() throws Exception {
		// the first query creates every registered table
		assertTrue(new BookCategory(mContext).getList().isEmpty());

		// records as SynchronizationManager hands them over: id set, categories imploded, extra keys
		Edition editions = new Edition(mContext);
		// The first record carries a price object, which is expected to be dropped (no price
		// column on read), and is_gift false. The second has the larger publication_id, so it
		// sorts first under the default order.
		editions.repopulate(new RecordSet(
				new Record("id", 1, "name", "Šumadijske novosti", "categories", "0,1,0", "publication_id", 101, "pdf_id", 1001,
						"is_gift", false, "purchased", true, "price", new Record("rsd", 50)),
				new Record("id", 2, "name", "Magazin", "categories", "0,2,12,0", "publication_id", 202, "pdf_id", 2002, "is_gift", true)));

		// default order publication_id DESC
		RecordSet all = editions.find(new String[] { "*" });
		assertEquals(2, all.size());
		assertEquals(Integer.valueOf(2), all.get(0).getInt("id"));

		Record first = editions.read(new String[] { "*" }, "id = 1");
		// Base's saveAll fills the search column with the folded name (and the editions' missing author)
		assertEquals("sumadijske novosti;", first.get("search"));
		assertFalse(first.containsKey("price"));
		// A stored false is expected to read as empty and a stored true as not empty, matching the
		// 1/0 text that RecordTest checks.
		assertTrue(first.isEmpty("is_gift"));
		assertFalse(first.isEmpty("purchased"));
		// Edition 1's only row gives its publication_id, 101; an edition with no row gives 0.
		assertEquals(101, Edition.getNewestPublication(mContext, 1));
		assertEquals(0, Edition.getNewestPublication(mContext, 99));

		// a category's condition matches ",1," but not ",12,"
		RecordSet inFirst = editions.find(new String[] { "id" }, BaseCategory.getCondtionForCategory(1));
		assertEquals(1, inFirst.size());
		// find gives column values as text, hence "1" rather than the number 1.
		assertEquals("1", inFirst.get(0).get("id"));

		// the next sync replaces the rows
		editions.repopulate(new RecordSet(new Record("id", 3, "name", "Novi list", "categories", "", "publication_id", 301)));
		all = editions.find(new String[] { "id" });
		assertEquals(1, all.size());
		assertEquals("3", all.get(0).get("id"));
	}

	@Test
	public void savingUpdatesOnlyTheGivenColumnsAndTheLibraryTablesKeepTheirIds() throws Exception {
		Book books = new Book(mContext);
		books.repopulate(new RecordSet(new Record("id", 11, "name", "Roman", "categories", "0,3,0", "desc", "<p>O knjizi</p>")));

		// BooksDetailsActivity saves a book it opens; columns the record lacks keep their values
		assertEquals(Integer.valueOf(11), books.save(new Record("id", 11, "name", "Roman", "author", "Čeda Ćirić", "year", "2014")));
		Record book = books.read(new String[] { "*" }, "id = 11");
		assertEquals("0,3,0", book.get("categories"));
		assertEquals("<p>O knjizi</p>", book.get("desc"));
		assertEquals("Roman;ceda ciric", book.get("search"));
		assertEquals("0", book.get("current_position"));
		// Still one row, so saving an existing id updates that row and inserts nothing.
		assertEquals(1, books.find(new String[] { "id" }).size());

		// the library tables take their ids from book_id / publication_id; my_books has no search column
		new MyBook(mContext).repopulate(new RecordSet(
				new Record("book_id", 11, "name", "Roman", "delivered", "2024-01-02"),
				new Record("book_id", 12, "name", "Priručnik", "delivered", "2024-03-04")));
		new MyPublication(mContext).repopulate(new RecordSet(
				new Record("publication_id", 101, "name", "Jutarnji list", "date", "2024-01-15", "delivered", "2024-02-01")));

		// Ordered by delivered DESC, so book 12, delivered later, comes first; its id column holds
		// the book_id it was given.
		RecordSet myBooks = new MyBook(mContext).find(new String[] { "*" }, null, "delivered DESC", 20, null);
		assertEquals("12", myBooks.get(0).get("id"));
		assertEquals("11", myBooks.get(1).get("id"));
		// LibraryLastListFragment tells books ("0") from publications ("") by current_position
		assertEquals("0", myBooks.get(0).get("current_position"));
		// With a null condition read returns the only row: its id comes from publication_id, and
		// current_position reads as empty text.
		Record publication = new MyPublication(mContext).read(new String[] { "*" }, null);
		assertEquals("101", publication.get("id"));
		assertEquals("", publication.get("current_position"));
	}
}
