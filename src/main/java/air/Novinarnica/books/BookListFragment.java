/*
 * Loads the books matching a criteria string from Book, gives each an id unique under Type.BOOK,
 * and attaches a Status that drives the download, gift and purchase badges. Clicking an item opens
 * BooksDetailsActivity with that record.
 */
package air.Novinarnica.books;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.base.BaseMeasurements;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class BookListFragment extends BaseListFragment {
	@Override
	protected RecordSet getRecordSet(String criteria) {
		RecordSet rs = Base.setUniqueId(
			new Book(getActivity())
				.findForGrid(criteria),
			Type.BOOK
		);
		
		// Each Status builds a BookDownload target and checks the disk, so they are attached here
		// only when there are fewer than 300 records; larger sets get none here and rely on
		// setStatus.
		if (rs.size() < 300) {
			for(Record record : rs) {
				air.Novinarnica.base.Status.setForBook(record, getAppActivity(), true);
			}
		}
	
		return rs;
	}


	@Override
	protected void setStatus(Record record) {
		air.Novinarnica.base.Status.setForBook(record, getAppActivity(), true);
	}


	@Override
	protected BaseMeasurements defineMeasurements(int windowWidth) {
		// Returns null while the fragment has no activity.
		if (getActivity() != null) {
			return new BookMeasurements(getActivity(), windowWidth);
		}
		
		return null;
	}


	@Override
	protected void onItemClick(Record item) {
		BooksDetailsActivity.trigger(getAppActivity(), item);
	}


	@Override
	protected int defineEmptyMessage() {
		return R.string.No_books_have_been_found;
	}


	@Override
	protected int defineLayoutOfItem() {
		return R.layout.base_list__fragment_item;
	}
}
