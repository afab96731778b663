/*
 * Lists the edition categories, loading them through the EditionCategory model with the
 * publication type.
 */
package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.BaseCategoriesFragment;
import air.Novinarnica.base.BaseCategory;

import com.dalmeria.studio.data.Record;

/**
 * Represents the content of every other subcategory of editions
 * @see 	{@link BaseCategoryActivity} for more info
 */
public class EditionCategoriesFragment extends BaseCategoriesFragment {

	@Override
	protected Type defineType() {
		return Type.PUBLICATION;
	}

	@Override
	protected BaseCategory defineCategoryModel() {
		return new EditionCategory(getActivity());
	}

	@Override
	protected void onCategoryClick(Record item) {
		// Opens EditionListActivity with the category name and a filter condition built from the
		// category id, so the list shows only that category.
		getAppActivity().triggerActivity(EditionListActivity.class, item.get("name"), BaseCategory.getCondtionForCategory(item.getInt("id")));
	}

	@Override
	protected int defineEmptyMessage() {
		return R.string.No_editions_have_been_found;
	}

}
