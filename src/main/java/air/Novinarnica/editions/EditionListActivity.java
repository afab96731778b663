package air.Novinarnica.editions;

import air.Novinarnica.Header;
import air.Novinarnica.base.BaseListActivity;
import air.Novinarnica.base.BaseListFragment;

/**
 * Represends activity that shows list of categorized content of a concrete category wich was
 * selected in {@link EditionCategoriesActivity}
 */
public class EditionListActivity extends BaseListActivity {

	/**
	 * Shows the editions left menu and the refresh button
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The menu and refresh button are set again on every resume.
		showLeftMenuForEditions();
		
		Header.showRefresh(this);		
	}
	
	/**
	 * @return	The fragment that wil handle the data gathering
	 */
	@Override
	public BaseListFragment getInflationFragment() {
		// A new fragment is made on each call.
		return new EditionListFragment();
	}

	@Override
	protected String[] getSearchableFields() {
		return Edition.getSearchableFields();
	}
}
