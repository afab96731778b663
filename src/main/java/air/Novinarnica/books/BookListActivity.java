/*
 * List screen for books: it supplies a BookListFragment and Book's searchable fields, and on each
 * resume shows the books left menu and the header refresh control.
 */
package air.Novinarnica.books;

import air.Novinarnica.Header;
import air.Novinarnica.base.BaseListActivity;
import air.Novinarnica.base.BaseListFragment;

public class BookListActivity extends BaseListActivity {
	@Override
	public void onResume() {
		super.onResume();
		
		showLeftMenuForBooks();
		Header.showRefresh(this);
	}
	
	@Override
	public BaseListFragment getInflationFragment() {
		return new BookListFragment();
	}
	
	
	@Override
	protected String[] getSearchableFields() {
		return Book.getSearchableFields();
	}
}
