package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.base.BaseMeasurements;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

/**
 * Fragment that controlls the population and appereance of each item in a list fragment based on edition
 * @see {@link BaseListFragment}
 */
public class EditionListFragment extends BaseListFragment {

	/**
	 * @inheritDoc
	 * @param query
	 * 	 		String gathered from user input
	 * @return	RecordSet filtered by query
	 */
	@Override
	protected RecordSet getRecordSet(String query) {
		// Gets the grid data for the search query from local storage.
		RecordSet data = new Edition(getActivity()).findForGrid(query);
		
		// ids and status are rewritten only when fewer than 70 rows come back. Larger sets keep
		// their row ids and get no status.
		if (data.size() < 70) {
			for (Record item : data) {
				item.put("id", item.getInt("publication_id"));
				air.Novinarnica.base.Status.setForPublication(item, getAppActivity(), true);					
			}
		}
		
		// Unique ids follow the publication ids, which download broadcasts carry.
		data = Base.setUniqueId(data, Type.PUBLICATION);
		
		return data;
	}

	/**
	 * Options and measurements controller
	 * @param windowWidth
	 */
	@Override
	protected BaseMeasurements defineMeasurements(int windowWidth) {
		if (getActivity() != null) {
			return new EditionMeasurements(getActivity(), windowWidth);
		}
		
		return null;
	}

	/**
	 * Action performed on clicking one edition
	 * @param item
	 */
	@Override
	protected void onItemClick(Record item) {
		// Logs the clicked record.
		item.debug();
		
		// item must contain publication_id.
		EditionDetailsActivity.trigger(getAppActivity(), item);
	}
	
	@Override
	protected int defineEmptyMessage() {
		return R.string.No_editions_have_been_found;
	}

	@Override
	protected int defineLayoutOfItem() {
		return R.layout.base_list__fragment_item;
	}

}
