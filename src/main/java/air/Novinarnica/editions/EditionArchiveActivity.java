/*
 * Shows one edition's archive, filtered by year and, when the edition allows it, by month.
 * prepareLayout loads the archive once with no year or month. The first good response fills the
 * year list and both spinners, and every response becomes publication previews handed to the
 * archive fragment. Picking a year reloads for that year; picking a month goes through the
 * fragment's sort back into getDataFromRemote. The userIsInteracting flag keeps selections made by
 * code from starting another load.
 */
package air.Novinarnica.editions;

import air.Novinarnica.API;
import air.Novinarnica.AppLoader;
import air.Novinarnica.R;
import air.Novinarnica.base.BaseListActivity;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.filters.FilterSortByMounth;
import air.Novinarnica.filters.FilterSortByYear;

import android.view.View;
import android.widget.AdapterView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.ArrayList;

/**
 * Activity showing archive of edition
 */
public class EditionArchiveActivity extends BaseListActivity {


	private EditionArchiveFragment mArchiveFragment;
	private Boolean mHasMonthlySearch = false;
	private Integer mEditionID;
	private boolean userIsInteracting = false;
	private boolean isFirstTime = true;
	private final  ArrayList<SpinnerData> mAvailable = new ArrayList<SpinnerData>();
	private SpinnerData mCurrentSelection;
	
	private FilterSortByYear spinner_year = null;
	private FilterSortByMounth spinner_month = null;
	
	/**
	 * Keeps the monthly-search flag and edition id that every later request reads. The years
	 * argument is not stored, because the year list is taken from the first archive response
	 * instead.
	 */
	public void getData(Boolean hasMonthlySearch, Integer editionID, ArrayList<String> availableYears) {
		mHasMonthlySearch = hasMonthlySearch;
		mEditionID = editionID;
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Set on any touch and cleared by the spinner listeners after they act, so a spinner
		// selection counts only if a real touch came before it.
		userIsInteracting = true;
	}
	
	@Override
	public void prepareLayout() {
		setContentView(R.layout.edition_archive__);
		
		showLeftMenuForEditions();
		
		spinner_year = (FilterSortByYear) findViewById(R.id.spinner_year);
		getDataFromRemote(null,null);
		
		spinner_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The mArchiveFragment check drops picks made before the fragment exists. The flag
				// is cleared at the end so the setSelection and setMonthsData calls below cannot
				// set off a second load.
				if (userIsInteracting == true && mArchiveFragment != null) {
					mCurrentSelection = mAvailable.get(position);
					Integer year = Integer.valueOf(mCurrentSelection.getYear());
					// The request uses the last entry of that year's months: for months
					// {"1","2","3"} it loads month 3.
					Integer month = Integer.valueOf(mCurrentSelection.getMonths()[mCurrentSelection.getMonths().length - 1]);
					if(mHasMonthlySearch)
						getDataFromRemote(year, month);
					else
						getDataFromRemote(year, null);
					spinner_year.setSelection(position, false);
					setMonthsData(mCurrentSelection.getMonths());
					userIsInteracting = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		spinner_month = (FilterSortByMounth) findViewById(R.id.spinner_month);
		
		// Without monthly search no month listener is attached. INVISIBLE hides the spinner but
		// keeps its space in the layout.
		if (mHasMonthlySearch)
			spinner_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (userIsInteracting == true) {
							Integer year = Integer.valueOf(mCurrentSelection.getYear());
							// The position indexes the months of the year chosen last, so
							// mCurrentSelection must already be set by the first response or by a
							// year pick.
							Integer month = Integer.valueOf(mCurrentSelection.getMonths()[position]);
							mArchiveFragment.sort(year, month);
							userIsInteracting = false;
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
			});
		else
			spinner_month.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Gets data for choosen month and year
	 * @param year
	 * @param month
	 */
	public void getDataFromRemote(Integer year,Integer month) {
		new AppLoader<Record>(this) {

			@Override
			public Record doInBackground() throws Exception {
				return API.publicationsArchive(EditionArchiveActivity.this, mEditionID, year, month);
			}

			@Override
			public void onSuccess(Record data) {
				if (mArchiveFragment != null) {
					PublicationPreview[] previews = PublicationPreview.getPublicationPreviews(data.getRecordSet("archive"));
					// Only the first good response builds mAvailable and the spinners. isFirstTime
					// is cleared only after that succeeds, so if reading "available" throws, the
					// next response tries again.
					if(isFirstTime)
					{try{
						RecordSet recordSet = data.getRecordSet("available");
						String[] years=new String[recordSet.size()];
						if(recordSet!=null)
						{
							for(int i=0;i<recordSet.size();i++){
								Record spinnerData = recordSet.get(i);
								mAvailable.add(new SpinnerData(spinnerData.get("year"), (String[])spinnerData.getObject("months")));
								years[i]=spinnerData.get("year");
							}
							// The first available entry becomes the current year, and its months
							// fill the month spinner.
							mCurrentSelection = mAvailable.get(0);
							setYearSpinner(years);
							setMonthsData((mCurrentSelection.getMonths()));
							isFirstTime=false;
						}
					}catch(Exception e){}}
					RecordSet recordSet = PublicationPreview.getRecordSet(EditionArchiveActivity.this, previews);
					// The sorted set replaces the fragment's whole list, so each load shows only
					// the chosen period.
					recordSet.sort("date", false);
					mArchiveFragment.putOriginalData(recordSet);
				}
			}
			
			@Override
			public View defineWrapper() {
				return findViewById(R.id.wrapper);
			}
		};
	}

	
	@Override
	public BaseListFragment getInflationFragment() {
		// The fragment is kept so the loader callback and the year listener can reach it.
		mArchiveFragment = new EditionArchiveFragment();
		return mArchiveFragment;
	}
	
	/**
	 * Represents a data for one row in spinner
	 */
	private class SpinnerData {
		private final String mYear;
		private final String[] mMonths;	
		public SpinnerData(String year, String[] months) {
			mYear = year;
			mMonths = months;
		}
		public String getYear() {
			return mYear;
		}
		public String[] getMonths() {
			return mMonths;
		}
	}
	/**
	 * Sets the year spinner
	 * @param years
	 */
	private void setYearSpinner(String[] years)
	{
		spinner_year.setYears(years);
	}
	/**
	 * Sets up the month spinner
	 * @param months
	 */
	private void setMonthsData(String[] months){
		spinner_month.setMonths(months);
	}
	
	@Override
	protected String[] getSearchableFields() {
		return Edition.getSearchableFields();
	}

}
