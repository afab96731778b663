/*
 * Supplies edition sizing to the base measurement logic: a configured cover size is converted from
 * dp to pixels and passed with fixed values and the window width, and image lookups use a fixed
 * three-size list.
 */
package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.base.BaseMeasurements;

import android.content.Context;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;

public class EditionMeasurements extends BaseMeasurements {

	public EditionMeasurements(Context context, int windowWidth) {
		super(Global.getPxFromDp(Config.getInt(R.string.__cover_image_size, context)), 1.3214285F, 6, windowWidth, true);
	}

	@Override
	public ImageRecord getImageRecord(String path, float coverRatio) {
		return getImageRecord(path, coverRatio, new int[]{120, 210, 370});
	}
}
