/*
 * Shows a dialog listing the records of a RecordSet as small cover views inside the layout's
 * holder; tapping a cover opens EditionReaderAcitivity for that record and closes the dialog.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.R;
import air.Novinarnica.editions.EditionReaderAcitivity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class DialogAddOn extends AlertDialog {

	private final DalmeriaActivity mActivity;
	private final RecordSet mData;
	private final String mBasePath;
	private final LinearLayout mListView;

	protected DialogAddOn(DalmeriaActivity activity, int layout, String basePath, RecordSet data) {
		super(activity);
		mActivity = activity;
		mData = data;
		mBasePath = basePath;
		show();
		setContentView(layout);
		mListView = (LinearLayout) findViewById(R.id.adds_on_popup_holder);
		setAddOns();
		show();
	}

	private void setAddOns(){
		for(final Record data : mData){
			// One z__cover_small view is inflated per record, filled by applyRecordOnLayout and
			// appended to the holder in the set's iteration order.
			View view = mActivity.getLayoutInflater().inflate(R.layout.z__cover_small,null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both "id" and "pdf_id" go through Integer.valueOf, so a record missing
					// either or holding non-numeric text throws NumberFormatException on tap.
					mActivity.triggerActivity(EditionReaderAcitivity.class, Integer.valueOf(data.get("id")), mBasePath, Integer.valueOf(data.get("pdf_id")), true);
					dismiss();
				}
			});
			mActivity.applyRecordOnLayout(data,view);
			mListView.addView(view);
		}
	}
}
