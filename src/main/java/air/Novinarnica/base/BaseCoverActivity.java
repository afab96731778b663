/*
 * Full-screen pager of cover images, in which a ViewPagerAdapter on R.id.preview_pager creates one
 * BaseCoverFragment per record in mPages. getData builds mPages. Its first page is the item's
 * cover URL, taken from Book for type 1 and from Edition for any other type. It is followed by one
 * page per extra id under the content host.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.books.Book;
import air.Novinarnica.editions.Edition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.util.ArrayList;

public class BaseCoverActivity extends AppActivity {

	private ViewPagerAdapter mAdapter;
	private RecordSet mPages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(null, null);
		setContentView(R.layout.base_cover__);

		onClick(R.id.btn_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new ViewPagerAdapter(this, R.id.preview_pager, mPages) {

			@Override
			public Fragment getFragment(RecordSet rs, int position) {
				BaseCoverFragment frag = new BaseCoverFragment();
				return frag.setData(rs.get(position));
			}

			@Override
			public void onPageChanged(int oldPage, int newPage) {
			}
		};

	}

	@Override
	public void onDestroy() {
		// Drops the adapter reference before the activity is torn down.
		mAdapter = null;
		super.onDestroy();
	}

	public void getData(Integer type, Integer id) {
		getData(type, id, new ArrayList<Integer>());
	}

	public void getData(Integer type, Integer id, ArrayList<Integer> extraIds) {

		// Each page image is sized to the full screen width and height.
		final int w = ImageRecord.getScreenWidth(this);
		final int h = ImageRecord.getScreenHeight(this);

		// Only type 1 selects Book, and every other value uses Edition's cover prefix.
		String pathTocover = type == 1 ? new Book(this).getImageBaseURL(id) : new Edition(this).getImageBaseURL(id);

		// The first page is always the cover, with "?f=.jpeg" appended to its URL.
		mPages = new RecordSet(
				new Record("image", new ImageRecord(
						pathTocover + "?f=.jpeg",
						w, h, false, ImageRecord.MODE_NONE))
				);

		for (Integer page : extraIds) {

			// For host H, id 15 and page 3 on Android, where File.separator is "/", the URL is H +
			// "15/3/1800".
			mPages.add(new Record("image", new ImageRecord(
					getString(R.string.__host_content)
							+ id
							+ File.separator
							+ page
							+ File.separator
							+ "1800",
					w, h, false, ImageRecord.MODE_NONE)));

		}
	}
}
