/*
 * Shows one cover page: the ImageRecord passed in through getData is displayed in the inflated
 * image view, and tapping the image toggles the app header. getData must run before onCreateView,
 * because onCreateView and onDestroy use mImageRecord directly.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.Header;
import air.Novinarnica.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class BaseCoverFragment extends DalmeriaFragment<DalmeriaActivity> {

	private ImageRecord mImageRecord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.base_cover_fragment, null);

		ImageView image = (ImageView) v.findViewById(R.id.image);

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Header.toggleHeaderVisibility((AppActivity) getAppActivity());
			}
		});

		mImageRecord.showImage(image);

		return v;
	}

	public void onDestroy() {
		// Stops the image's loading before the record is released.
		mImageRecord.cancelLoading();
		mImageRecord = null;
		super.onDestroy();
	}

	public void getData(Record data) {
		// The "image" value must be an ImageRecord, as BaseCoverActivity builds it, or the cast
		// throws ClassCastException.
		mImageRecord = (ImageRecord) data.getObject("image");
	}
}
