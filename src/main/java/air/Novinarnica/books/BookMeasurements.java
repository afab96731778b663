/*
 * Sets up grid sizing for book covers from the configured cover size (converted from dp to px), a
 * fixed height-to-width ratio, the value 6 and the window width. Cover images are requested at one
 * of three fixed widths.
 */
package air.Novinarnica.books;

import air.Novinarnica.R;
import air.Novinarnica.base.BaseMeasurements;

import android.content.Context;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;

public class BookMeasurements extends BaseMeasurements {
	public BookMeasurements(Context context, int windowWidth) {
		super(
			Global.getPxFromDp(Config.getInt(R.string.__cover_image_size, context)),
			1.423076923076923f,
			6, 
			windowWidth,
			true
		);
	}
	
	@Override
	public ImageRecord getImageRecord(String path, float aspectRatio) {
		return getImageRecord(path, aspectRatio, new int[] {120, 210, 370});
	}
}
