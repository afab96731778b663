/*
 * Hosts a searchable, sortable grid list: a subclass supplies the list fragment and the searchable
 * columns, and the activity wires the search box and the sort spinner to that fragment. getData
 * must set the title and base conditions before onCreate runs prepareLayout, because the header
 * title is set there and the conditions feed both the first fragment and every search. Each change
 * to the search text becomes a WHERE fragment joined to the base conditions and pushed into the
 * fragment in R.id.frag. Spinner positions become Sort values that reach the fragment the same
 * way. onResume either replays a saved term or inserts the fragment, and onSaveInstanceState
 * stores the term for the next onCreate.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.filters.FilterSort;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * Basic implementation of the list activity.
 */
public abstract class BaseListActivity extends AppActivity {

    /**
     * Column names that SearchHelper ORs together in its LIKE condition.
     */
    protected abstract String[]  getSearchableFields();

    private SearchHelper         mSearchHelper;
    private BaseListFragment     mListFragment;
    private EditText             mEditSearch;

    private String               mTitle;
    /**
     * Starts empty rather than null, so the join in onSearch adds no literal "null" when getData
     * was never called.
     */
    private String               mConditions = "";


    /**
     * Kept from onCreate so that prepareLayout can hand it to SearchHelper, which reads the saved
     * search term from it.
     */
    Bundle mSavedState;
    public void getData(String pTitle, String pConditions) {
        mConditions = pConditions;
        mTitle = pTitle;
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        // Stored before prepareLayout runs, because the SearchHelper built there restores the
        // previous term from it.
        mSavedState = saveInstanceState;
        super.onCreate(saveInstanceState);
        prepareLayout();
    }

    public void prepareLayout() {
        setContentView(R.layout.base_list__);

        setHeaderTitle(mTitle);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        mEditSearch = (EditText) findViewById(R.id.edit_search);

        // Only landscape tablets give the filter bar extra side padding; other layouts keep the
        // padding from the XML.
        if (isTablet() && isLandscape()) {
            View filter = findViewById(R.id.filter);
            int padding = (int) getResources().getDimension(R.dimen.padding_extra_large);
            filter.setPadding(padding, 0, padding, 0);
        }
        mSearchHelper = new SearchHelper(mEditSearch, getSearchableFields(), mSavedState) {
            public void onSearch() {
                String condition = getCondition();
                // The base conditions are always kept, and the search condition is joined with AND
                // only when it is non-empty, e.g. "a=1" and "`name` LIKE '%x%' OR ..." give "a=1 AND
                // (`name` LIKE '%x%' OR ...)".
                String conditions = mConditions + ((!condition.equals("")) ? " AND (" + condition + ")" : "");
                // The fragment is looked up on every search rather than taken from mListFragment,
                // so a fragment restored by the fragment manager is still reached; before one is
                // inserted the lookup gives null and the search is dropped.
                BaseListFragment fragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
                if (fragment != null) {
                    fragment.setCondition(conditions);
                }
            }
        };
        FilterSort spinner = (FilterSort) findViewById(R.id.spinner_sort);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                BaseListFragment.Sort s = null;
                // Spinner positions 0, 1 and 2 map to NAME, DATE and NONE in that order.
                switch (position) {
                    case 0:
                        s = BaseListFragment.Sort.NAME;
                        break;
                    case 1:
                        s = BaseListFragment.Sort.DATE;
                        break;
                    case 2:
                        s = BaseListFragment.Sort.NONE;
                        break;
                }
                BaseListFragment fragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
                if (fragment != null) {
                    fragment.setSort(s);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public abstract BaseListFragment getInflationFragment();

    @Override
    public void onResume() {
        super.onResume();
        // With a non-empty saved term, reload writes it back into the search box, and the text
        // watcher runs onSearch against the fragment already in R.id.frag. Only without a term is
        // the list fragment created (once per activity instance) and made visible.
        if (mSearchHelper == null || !mSearchHelper.reload()) {
            if (mListFragment == null) {
                mListFragment = getInflationFragment();
                putFragment(R.id.frag, mListFragment, mConditions);

            }
            findViewById(R.id.frag).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mSearchHelper exists only after prepareLayout; the term saved here is read back by the
        // SearchHelper constructor on the next onCreate.
        if (mSearchHelper != null) {
            mSearchHelper.saveTerm(outState);
        }
    }
}
