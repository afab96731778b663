/*
 * Fills in the shared category screen for editions: the editions left menu, the category and list
 * fragments, the searchable edition columns and the Editions title.
 */
package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.base.BaseCategoriesFragment;
import air.Novinarnica.base.BaseCategoryActivity;
import air.Novinarnica.base.BaseListFragment;

/**
 * Activity showing categories and content for selected category
 */
public class EditionCategoriesActivity extends BaseCategoryActivity {

	@Override
	protected void defineLeftMenu() {
		showLeftMenuForEditions();
	}

	@Override
	protected BaseListFragment defineListFragment() {
		return new EditionListFragment();
	}

	@Override
	protected BaseCategoriesFragment defineCategoriesFragment() {
		return new EditionCategoriesFragment();
	}

	@Override
	protected String[] getSearchableFields() {
		return Edition.getSearchableFields();
	}

	@Override
	protected int defineTitle() {
		return R.string.Editions;
	}

}
