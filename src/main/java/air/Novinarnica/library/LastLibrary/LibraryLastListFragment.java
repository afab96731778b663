/*
 * Lists the user's most recently delivered books and publications together. getRecordSet reads
 * books from MyBook and publications from MyPublication, merges them, keeps 20, sets each record's
 * status by kind and assigns unique ids. A record with an empty current_position is treated as a
 * publication and any other value as a book, both for status and for clicks. Publication clicks go
 * through the hosting LibraryActivity, so this fragment must live in one.
 */
package air.Novinarnica.library.LastLibrary;

import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.books.MyBook;
import air.Novinarnica.editions.MyPublication;
import air.Novinarnica.library.LibraryActivity;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LibraryLastListFragment extends LastListFragment {

    @Override
    protected RecordSet getRecordSet(String filter) {
        MyBook book = new MyBook(getAppActivity());
        // Each query asks for at most 20 rows ordered by delivered DESC, so neither kind alone can
        // supply more than 20 records.
        RecordSet records = book.setImageBaseURL(book.find(new String[]{"*"}, null, "delivered DESC", 20, null));
        MyPublication publication = new MyPublication(getAppActivity());
        RecordSet myPublications = publication.setImageBaseURL(publication.find(new String[]{"*"}, null, "delivered DESC", 20, null));

        records = records.merge(myPublications);

        RecordSet latest = new RecordSet();
        records.sort("delivered").reverse();
        // Keep at most the 20 most recently delivered items
        int count = 0;
        for (Record rec : records) {
            if (count < 20) {
                latest.add(rec);
                count++;
            } else {
                break;
            }
        }

        for (Record rec : latest) {
            if (rec.get("current_position").equals("")) {
                air.Novinarnica.base.Status.setForPublication(rec, getAppActivity(), true);
            } else {
                air.Novinarnica.base.Status.setForBook(rec, getAppActivity(), true);
            }
        }

        latest = Base.setUniqueId(latest, Type.LAST);
        return latest;
    }

    /**
     * Left empty, so this list applies no sort of its own.
     */
    @Override
    public void doSort(RecordSet recordSet) {

    }

    @Override
    protected void onItemClick(Record record) {
        // The details screen gets a copy without the status field, and the list's own record is
        // left as it was.
        Record bookDetails = record.clone();
        bookDetails.remove("status");

        // As above, an empty current_position marks a publication for the edition handler; any
        // other value, a book at any reading position, opens book details.
        if (!record.get("current_position").equals("")) {
            BooksDetailsActivity.trigger(getAppActivity(), bookDetails);
        } else {
            ((LibraryActivity) getAppActivity()).onEditionClick(record);
        }

    }
}
