package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.base.BaseMeasurements;

import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.ViewHolder;

/**
 * Raprezents list fragment with archive of edition
 */
public class EditionArchiveFragment extends BaseListFragment{
	
	private RecordSet mOriginal = new RecordSet();
	
	/**
	 * Sets the loaded dataset as original data for this fragment
	 * @param data
	 */
	public void putOriginalData(RecordSet data) {
		// Replaces the whole list. getRecordSet then rewrites these same records in place on every
		// refresh; it reads them from mOriginal, which a refresh started earlier cannot replace.
		mData = mOriginal = data;
		
		refreshList();
	}

	/**
	 * @param query
	 * 		none
	 * @return	RecordSet updated
	 */
	@Override
	protected RecordSet getRecordSet(String query) {
		// The query is ignored. Each record's id is overwritten with its publication_id, so status
		// and unique ids are keyed by publication.
		for(Record record : mOriginal){
			record.put("id",record.getInt("publication_id"));
			air.Novinarnica.base.Status.setForPublication(record, getAppActivity(),  true);
		}
		
		return Base.setUniqueId(mOriginal, Type.PUBLICATION);
	}

	/**
	 * Represents the appereance of each item from list
	 * @param item
	 * @param itemId
	 */
	@Override
	protected void eachListItem(Record item, Integer itemId, View rootView) {
		TextView name = (TextView) ViewHolder.getViewHolder(rootView).get("name");
		// Archive rows are labelled with the published text, not the edition name.
		name.setText(item.get("published"));
		name.setLines(1);	//	Sets only one line
	}

	@Override
	protected BaseMeasurements defineMeasurements(int windowWidth) {
		if (getActivity() != null) {
			return new EditionMeasurements(getActivity(), windowWidth);
		}
		
		return null;
	}

	/**
	 * Action performed on clicking one item in archive
	 * @param item
	 */
	@Override
	protected void onItemClick(Record item) {
		// Opens details for the record's publication_id.
		EditionDetailsActivity.trigger(getAppActivity(), item);
	}

	/**
	 * @param set
	 * 		RecordSet that will be used for a sort
	 * 		
	 */
	@Override
	public void doSort(RecordSet set) {}
	
	/**
	 * Sorting the archive list
	 * @param year
	 * @param month
	 */
	public void sort(int year, int month){
		((EditionArchiveActivity) getAppActivity()).getDataFromRemote(year, month);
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
