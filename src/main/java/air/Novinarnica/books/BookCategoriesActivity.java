/*
 * Supplies BaseCategoryActivity with the book parts it needs: the books left menu, a
 * BookListFragment, a BookCategoriesFragment, the searchable fields from Book and the Books title.
 */
package air.Novinarnica.books;

import air.Novinarnica.R;
import air.Novinarnica.base.BaseCategoriesFragment;
import air.Novinarnica.base.BaseCategoryActivity;
import air.Novinarnica.base.BaseListFragment;

public class BookCategoriesActivity extends BaseCategoryActivity{
	@Override
	protected void defineLeftMenu() {
		showLeftMenuForBooks();
	}
	
	
	@Override
	protected BaseListFragment defineListFragment() {
		return new BookListFragment();
	}


	@Override
	protected BaseCategoriesFragment defineCategoriesFragment() {
		return new BookCategoriesFragment();
	}


	@Override
	protected String[] getSearchableFields() {
		return Book.getSearchableFields();
	}


	@Override
	protected int defineTitle() {
		return R.string.Books;
	}	
}
