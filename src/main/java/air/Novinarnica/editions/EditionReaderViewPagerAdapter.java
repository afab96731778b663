/*
 * Pairs page records into two-page spreads when the activity is in landscape and leaves them
 * unchanged in portrait, before handing them to the generic pager adapter.
 */
package air.Novinarnica.editions;

import air.Novinarnica.AppActivity;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public abstract class EditionReaderViewPagerAdapter extends ViewPagerAdapter {

	public EditionReaderViewPagerAdapter(DalmeriaActivity activity,
			int startPosition, RecordSet data) {
		super(activity, startPosition, parseData(activity, data));
	}

	private static RecordSet parseData(DalmeriaActivity activity, RecordSet data) {
		if (((AppActivity)activity).isLandscape()) {
			RecordSet rData = new RecordSet();
			// Starts with an empty-string "left", so the first page lands on the right: five pages
			// give ("", p1), (p2, p3), (p4, p5).
			Record record = new Record("left", "");
			for (Record r : data) {
				if (!record.containsKey("left")) {
					record.put("left", r.get("image"));
				} else {
					record.put("right", r.get("image"));
					rData.add(record);
					record = new Record();
				}
			}

			// With four pages the loop leaves (p4) pending, which becomes (p4, null).
			if (!record.isEmpty()) {
				record.put("right", null);
				rData.add(record);
			}

			return rData;
		}

		return data;
	}

	@Override
	public void onPageChanged(int previousPageNum, int currentPageNum) {
	}
}
