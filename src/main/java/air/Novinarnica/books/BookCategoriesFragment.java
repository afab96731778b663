/*
 * Lists book categories through a BookCategory model. Clicking a category opens BookListActivity,
 * titled with the category's name and filtered by the condition that BookCategory builds from the
 * category's id.
 */
package air.Novinarnica.books;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.BaseCategoriesFragment;
import air.Novinarnica.base.BaseCategory;

import com.dalmeria.studio.data.Record;

public class BookCategoriesFragment extends BaseCategoriesFragment {
	@Override
	protected BaseCategory defineCategoryModel() {
		return new BookCategory(getActivity());
	}

	@Override
	protected void onCategoryClick(Record category) {
		getAppActivity()
			.triggerActivity(
				BookListActivity.class,
				category.get("name"),
				BookCategory.getCondtionForCategory(category.getInt("id"))
			);
	}
	
	
	@Override
	protected Type defineType() {
		return Type.BOOK;
	}


	@Override
	protected int defineEmptyMessage() {
		return R.string.No_books_have_been_found;
	}
}
