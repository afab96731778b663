/*
 * Supplies the grid of editions for this list: getRecordSet loads editions matching the filter and
 * gives them unique ids for Type.LAST, and for small result sets it also rewrites each record's id
 * and status. Clicks open edition details, and items are sized with the edition measurements.
 */
package air.Novinarnica.library.LastLibrary;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.base.BaseMeasurements;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.editions.EditionDetailsActivity;
import air.Novinarnica.editions.EditionMeasurements;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LastListFragment extends BaseListFragment {

    @Override
    protected RecordSet getRecordSet(String filter) {
        RecordSet recordSet = new Edition(getActivity()).findForGrid(filter);
        recordSet = Base.setUniqueId(recordSet, Type.LAST);
        // Below 70 records, each record's id is replaced by its publication_id after
        // Base.setUniqueId has run, and the record gets its publication status. With 70 or more,
        // records are returned as setUniqueId left them, with no status set.
        if (recordSet.size() < 70) {
            for (Record rec : recordSet) {
                rec.put("id", rec.getInt("publication_id"));
                air.Novinarnica.base.Status.setForPublication(rec, getAppActivity(), true);
            }
        }

        return recordSet;
    }

    @Override
    protected BaseMeasurements defineMeasurements(int width) {
        // Returns null while the fragment has no activity, because the measurements need one.
        return getActivity() != null ? new EditionMeasurements(getActivity(), width) : null;
    }

    @Override
    protected void onItemClick(Record record) {
        EditionDetailsActivity.trigger(getAppActivity(), record);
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
