/*
 * Lists the user's own books for the library's books tab, with the date sort reversed; each book
 * is marked with its status and given a book-type unique id, and a tap opens the book's details.
 */
package air.Novinarnica.library;

import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.books.BookListFragment;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.books.MyBook;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LibraryBookListFragment extends BookListFragment {

    @Override protected RecordSet getRecordSet(String nameContains) {
        RecordSet books = new MyBook(getAppActivity()).findForGrid(nameContains).sort("date").reverse();
        for (Record book : books) {
            air.Novinarnica.base.Status.setForBook(book, getAppActivity(), true);
        }
        return Base.setUniqueId(books, Type.BOOK);
    }

    @Override protected void onItemClick(Record book) {
        // A clone is sent without status, so the details screen gets no list status and the listed
        // record keeps it.
        Record bookDetails = book.clone();
        bookDetails.remove("status");
        BooksDetailsActivity.trigger(getAppActivity(), bookDetails);
    }

    @Override
    public void doSort(RecordSet recordSet) {

    }
}
