/*
 * Shows the categories of a subclass-chosen model in a grid whose column count follows the
 * measured width. onResume registers a one-shot global layout listener on the wrapper. Once the
 * wrapper is measured, the listener fills the empty-list text, sizes the grid, loads the
 * categories from defineCategoryModel and binds them through a RecordSetAdapter. Taps are passed
 * to onCategoryClick, and subclasses supply the model, the empty message and the click handling.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.Type;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public abstract class BaseCategoriesFragment extends DalmeriaFragment<AppActivity> {

	private RecordSet mData;
	private ViewGroup mWrapper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_list__fragment, null);
	}

	public void onResume() {
		super.onResume();

		// The layout listener is registered once per view: again only when the view, and so its
		// wrapper, was recreated.
		if (isAttached() && mWrapper != findViewById(R.id.wrapper)) {

			mWrapper = (ViewGroup) findViewById(R.id.wrapper);

			mWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					if (isAttached()) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// The listener removes itself on its first call, so the grid is built
							// once per registration. The JELLY_BEAN branch uses the newer name of
							// the removal method, and older versions use the older name.
							mWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							mWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						TextView emptyList = (TextView) findViewById(R.id.emptyList);

						if (emptyList != null) {
							emptyList.setText(defineEmptyMessage());
						}

						// The width is only known after layout, which is why all of this waits for
						// the listener.
						int w = mWrapper.getMeasuredWidth();
						int imageSize = Global.getPxFromDp(Config.getInt(R.string.__category_image_size, getActivity()));
						// Each image is drawn 6dp smaller than its cell, which leaves a gap
						// between cells.
						final int imgWidth = imageSize - Global.getPxFromDp(6);
						// w / imageSize is already integer division, so floor changes nothing. For
						// example, a 650px wrapper with 200px cells gives 3 columns, and a wrapper
						// narrower than one cell gives 0.
						int num = (int) Math.floor(w / imageSize);

						GridView list = (GridView) findViewById(R.id.list);
						list.setNumColumns(num);

						BaseCategory model = defineCategoryModel();
						mData = model.getList();
						// To image record
						for (Record r : mData) {
							// Replaces the image string read from the table with an ImageRecord
							// built from it, changing the records held in mData.
							r.put("image", new ImageRecord(r.get("image"), null, null, false, ImageRecord.MODE_NONE));
						}

						// The adapter is created with the grid and is not kept in a field.
						new RecordSetAdapter(BaseCategoriesFragment.this, mData, R.layout.base_categories__fragment_item, list) {
							@Override
							public View each(Record data, Integer index, View item, View parent) {
								ImageView image = (ImageView) item.findViewById(R.id.image);
								// Forces each image to a square of imgWidth px, whatever the item
								// layout declares.
								image.getLayoutParams().height = imgWidth;
								image.getLayoutParams().width = imgWidth;
								return item;
							}

							@Override
							public void onClick(Record data, Integer index, View item, View parent) {
								onCategoryClick(data);
							}
						};

					}
				}
			});
		}
	}

	protected abstract void onCategoryClick(Record data);

	protected abstract BaseCategory defineCategoryModel();

	protected abstract int defineEmptyMessage();

	protected abstract Type defineType();
}
