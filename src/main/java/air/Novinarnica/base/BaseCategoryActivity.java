/*
 * Screen that switches the R.id.frag container between a categories grid and a search result list.
 * A SearchHelper watches the search box: an empty condition shows the categories, and any other
 * condition is applied to the visible BaseListFragment or opens a new one. onResume lets the
 * helper restore a search and falls back to the categories when the container is empty. The term
 * is kept across recreation through onSaveInstanceState.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.Header;
import air.Novinarnica.R;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;

public abstract class BaseCategoryActivity extends AppActivity {

	private EditText mEditSearch;
	private SearchHelper mSearchHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_categories__);
		setHeaderTitle(defineTitle());

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		Header.showRefresh(this);

		mEditSearch = (EditText) findViewById(R.id.edit_search);

		// On landscape tablets the search box is narrowed to a third of the screen width.
		if (isTablet() && isLandscape()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditSearch.getLayoutParams();
			params.width = (ImageRecord.getScreenWidth(this) / 3);
		}

		// savedInstanceState is handed over so the helper can restore a term saved by saveTerm.
		mSearchHelper = new SearchHelper(mEditSearch, getSearchableFields(), savedInstanceState) {
			@Override
			public void onSearch() {

				String cond = getCondition();

				if (cond.equals("")) {
					showCategories();
				} else {

					DalmeriaFragment<?> fragment = getActiveFragment();

					// When a result list is already shown, only its condition is swapped, so a new
					// search does not replace the fragment.
					if (fragment instanceof BaseListFragment) {
						((BaseListFragment) fragment).setCondition(cond);
					} else {
						BaseListFragment listFragment = defineListFragment();
						listFragment.setData(cond);
						putFragment(R.id.frag, listFragment);
					}
				}
			}
		};
	}

	protected abstract String[] getSearchableFields();

	protected abstract BaseListFragment defineListFragment();

	protected abstract BaseCategoriesFragment defineCategoriesFragment();

	protected abstract int defineTitle();

	protected abstract void defineLeftMenu();

	public void onResume() {
		super.onResume();

		defineLeftMenu();

		// When reload reports true, onResume stops here and does not put in the categories.
		if (mSearchHelper.reload()) {
			return;
		}

		// Runs only when the container is empty, so a fragment still held by the fragment manager
		// after recreation is kept.
		if (getActiveFragment() == null) {
			showCategories();
		}

	}

	private void showCategories() {
		putFragment(R.id.frag, defineCategoriesFragment());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mSearchHelper.saveTerm(outState);
	}

	private DalmeriaFragment<?> getActiveFragment() {
		return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(R.id.frag);
	}

	@Override
	public void onBackPressed() {

		// On the results list, Back only clears the search box instead of leaving the screen.
		if (getActiveFragment() instanceof BaseListFragment) {
			mEditSearch.setText("");
		} else {
			super.onBackPressed();
		}
	}

}
