/*
 * Shows one page of an edition as a zoomable bitmap, or two pages side by side in landscape,
 * decoding the image files off the UI thread. The hosting activity must call getData before the
 * view is created, since onCreateView and the loaders read the page record and size it stores;
 * onAttach stores the screen size used to pick a sample size. Loading starts on the first resume,
 * and again whenever sendRefreshBroadcast fires while the fragment is resumed. Decoded pages go
 * through convertToNegativeOrPositive, which flips their colours, unless isNightMode() is true.
 * Zoom changes tell the activity whether the pager may still fling.
 */
package air.Novinarnica.editions;

import air.Novinarnica.R;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.ReadFile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.TouchImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditionReaderFragment extends DalmeriaFragment<EditionReaderAcitivity> {

	private Record mData = null;
	private Integer mPosition;
	private boolean mImageisSet = false;
	private AsyncTask<Void, Bitmap, Bitmap> mTask = null;
	private View mHolder;
	/**
	 * RGB_565 uses two bytes per pixel and has no alpha, so the XOR inversion only touches colour
	 * bits.
	 */
	private final Bitmap.Config mBitmapConfig = Bitmap.Config.RGB_565;
	private int mScreenWidth;
	private int mScreenHeight;
	private Bitmap mBitmap;
	private TouchImageView mImage;
	/**
	 * Width and height each page is scaled to; in landscape the merged bitmap is twice this width.
	 */
	private int[] mImageDimension;

	/**
	 * Used as both the start and minimum zoom, so an unzoomed page reports a zoom below 1 to the
	 * listener.
	 */
	public static final float DEFAULT_ZOOM = 0.9999f;
	private static final String REFRESH_FILTER = "EditionReaderFragment_REFRESH_FILTER";
	private BroadcastReceiver mRefreshReceiver = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EditionReaderAcitivity editionReaderActivity = (EditionReaderAcitivity) activity;
		mScreenWidth = editionReaderActivity.getScreenWidth();
		mScreenHeight = editionReaderActivity.getScreenHeight();
	}

	/**
	 * Must run before onCreateView and startLoadingImage, which read mData and mImageDimension
	 * without a null check.
	 */
	public void getData(Integer position, Record data, Integer iwidth,
			Integer iheight) {
		mPosition = position;
		this.mData = data;
		mImageDimension = new int[] { iwidth, iheight };
		for (int i = 0; i < mImageDimension.length; i++)
			mImageDimension[i] *= 1;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.edition_reader_fragment, null);
		mImage = (TouchImageView) root.findViewById(R.id.img_download);
		// The check below compares this limit with the merged width: a 2100 pixel page gives 4200,
		// which is above a 4096 limit, so the view falls back to software rendering.
		int[] maxTextureSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		// The merged landscape bitmap may exceed the GPU texture limit, so render it in software
		if (getAppActivity().isLandscape()) {
			if (maxTextureSize[0] <= mImageDimension[0] * 2) {
				mImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		setRetainInstance(false);
		mHolder = root.findViewById(R.id.image_holder);
		mImage.setZoom(DEFAULT_ZOOM);
		mImage.setMinZoom(DEFAULT_ZOOM);
		mImage.setMaxZoom(4.5f);
		mImage.setOnZoomChangedListener(new TouchImageView.OnZoomChangedListener() {

			@Override
			public void onZoomChanged(float zoom) {
				if (getAppActivity() != null) {
					// Fling is blocked only while the image is scaled past 1, so panning a zoomed
					// page does not turn the page; back at or below 1 the pager swipes again.
					if (mImage.scaled && !(zoom <= 1f))
						getAppActivity().disableFlingOnPager();
					else
						getAppActivity().enableFlingOnPager();

					getAppActivity().hideHeaderAndFooter();
				}
			}
		});

		mImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAppActivity().toogleHeaderFooter();
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resumed fragment holds its own receiver, so one refresh broadcast reloads every
		// visible page and updates its background colour.
		mRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (getActivity() != null) {
					startLoadingImage();
					setBackground();
				}
			}
		};

		getActivity().registerReceiver(mRefreshReceiver, new IntentFilter(REFRESH_FILTER));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering in onPause pairs with registering in onResume, so at most one receiver per
		// fragment is live.
		if (mRefreshReceiver != null) {
			getActivity().unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}

	@Override
	public void onDestroyView() {
		mImage.setImageDrawable(null);
		mBitmap = null;
		// A cancelled AsyncTask does not call onPostExecute, so a late decode cannot set a bitmap
		// on the destroyed view.
		if (mTask != null && !mTask.isCancelled())
			mTask.cancel(true);
		super.onDestroyView();
		System.gc();
	}

	@Override
	protected void onFirstResume() {
		super.onFirstResume();

		startLoadingImage();
	}

	public void startLoadingImage() {
		if (getActivity() == null)
			return;

		// Landscape records hold "left" and "right" paths, built by EditionReaderViewPagerAdapter;
		// portrait records hold one "image" path.
		if (getAppActivity().isLandscape()) {
			final String left = mData.get("left");
			final String right = mData.get("right");
			mTask = new AsyncTask<Void, Bitmap, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return mergeBitmaps(left, right);
				}
				@Override
				protected void onPostExecute(Bitmap result) {
					mBitmap = result;
					mImage.setImageBitmap(mBitmap);
				};
			}.execute();
		} else {
			mTask = new AsyncTask<Void, Bitmap, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return makeBitmap(1, mData.get("image"), false);
				}
				@Override
				protected void onPostExecute(Bitmap result) {
					mBitmap = result;
					mImage.setImageBitmap(mBitmap);
				};
			}.execute();
		}

		setBackground();
	}

	/**
	 * A dotThrds of 0 copies the file to a temp path and decodes from there; any other value
	 * decodes from an in-memory byte array, scales it to mImageDimension if asked and inverts its
	 * colours unless isNightMode() is true. Returns null if the file cannot be read.
	 */
	private Bitmap makeBitmap(int dotThrds, String imagePath,
			boolean needScaledBitmap) {

		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = mBitmapConfig;
		options.inDither = true;
		options.inMutable = true;

		if (dotThrds == 0) {
			String path = decodeBitmapAndSave(imagePath);
			// The bounds-only pass fills outWidth and outHeight without allocating pixels;
			// Global.calculateInSampleSize uses them with the screen size before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Global.calculateInSampleSize(options,
					mScreenWidth, mScreenHeight);
			options.inJustDecodeBounds = false;

			bmp = BitmapFactory.decodeFile(path, options);
		} else {

			byte[] byteArray = decodeBitmap(imagePath);
			options.inJustDecodeBounds = true;
			if (byteArray != null) {
				BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
						options);
				options.inSampleSize = Global.calculateInSampleSize(options,
						mScreenWidth, mScreenHeight);
				options.inJustDecodeBounds = false;
				bmp = null;
				if (needScaledBitmap) {
					bmp = scaleBitmap(BitmapFactory.decodeByteArray(byteArray,
							0, byteArray.length, options), mImageDimension[0],
							mImageDimension[1], mBitmapConfig);
				} else {
					bmp = BitmapFactory.decodeByteArray(byteArray, 0,
							byteArray.length, options);
				}
			}

			if (!isNightMode() && bmp != null) {
				bmp = convertToNegativeOrPositive(false, bmp);

			}

		}

		return bmp;
	}

	private byte[] decodeBitmap(String imagePath) {
		try {
			return ReadFile.getBytes(new File(imagePath));
		} catch (IOException e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Every call writes the same temp file, so synchronizing stops two loaders from writing it at
	 * once. Returns null on an IOException.
	 */
	private synchronized String decodeBitmapAndSave(String imagePath) {
		try {
			File basePath = BaseDownload.getBasePathForDownloads(getActivity(), null);
			File imageFile = new File(basePath.getAbsolutePath() + "tmp.jpeg");
			byte[] byteArray = ReadFile.getBytes(new File(imagePath));
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(imageFile));

			out.write(byteArray);
			out.flush();
			out.close();
			return imageFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws the left page at x 0 and the right at x equal to one page width on a filled
	 * background; a page that fails to load leaves its half as plain background.
	 */
	private Bitmap mergeBitmaps(String left, String right) {
		int width = mImageDimension[0];
		Bitmap mergedBitmap = Bitmap.createBitmap(mImageDimension[0] * 2,
				mImageDimension[1], mBitmapConfig);
		Canvas canvas = new Canvas(mergedBitmap);
		canvas.drawColor(Color.parseColor("#f0f3fb"));
		Bitmap bmp = makeBitmap(1, left, true);
		if (bmp != null)
			canvas.drawBitmap(bmp, 0, 0, null);

		bmp = makeBitmap(1, right, true);
		if (bmp != null)
			canvas.drawBitmap(bmp, width, 0, null);

		return mergedBitmap;
	}

	public void setBackground() {
		mHolder.setBackgroundColor(getAppActivity().getResources().getColor(isNightMode() ? R.color.bg_app : R.color.bg_gray_dark));
	}

	/**
	 * Inverts the RGB channels of the bitmap in place.
	 * 
	 * @param showInView
	 *            <code>true</code> to also show the result in the image view
	 * @param bmp
	 *            bitmap to invert, may be <code>null</code>
	 * @return the same bitmap
	 */
	public Bitmap convertToNegativeOrPositive(boolean showInView, Bitmap bmp) {

		if (bmp != null) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int array[] = new int[width * height];
			bmp.getPixels(array, 0, width, 0, 0, width, height);
			for (int i = 0; i < array.length; i++) {
				// XOR with 0x00FFFFFF flips the three colour bytes and keeps alpha: 0xFF102030
				// becomes 0xFFEFDFCF, and applying it twice restores the pixel.
				array[i] = array[i] ^ 0x00FFFFFF;
			}
			bmp.setPixels(array, 0, width, 0, 0, width, height);
			if (showInView)
				mImage.setImageBitmap(bmp);

		}
		return bmp;
	}

	public boolean isImageSet() {
		return mImageisSet;
	}

	public void setImageSetFrag(boolean flag) {
		this.mImageisSet = flag;
	}

	/**
	 * The two axes scale independently, so aspect ratio is not kept. A 400x600 source drawn to
	 * 800x1100 uses 2.0 and about 1.833. A null source (a page that did not decode) gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int w, int h,
			Bitmap.Config config) {
		if (source == null)
			return null;
		final Bitmap out = Bitmap.createBitmap(w, h, config);

		final float scaleX = (float) w / source.getWidth();
		final float scaleY = (float) h / source.getHeight();

		final Matrix m = new Matrix();
		m.setScale(scaleX, scaleY, 0, 0);

		final Canvas canvas = new Canvas(out);
		canvas.setMatrix(m);
		canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return out;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void resetZoom() {
		mImage.setZoom(DEFAULT_ZOOM);
	}

	private boolean isNightMode() {
		// The stored flag is negated and defaults to true, so with no saved value this returns
		// false and makeBitmap inverts pages.
		return !SharedStorage.getBoolean(getActivity(),  EditionReaderAcitivity.NIGHT_MODE_ON, true);
	}

	/**
	 * Reaches only fragments that are resumed, because receivers exist only between onResume and
	 * onPause.
	 */
	public static void sendRefreshBroadcast(Context context) {
		context.sendBroadcast(new Intent(REFRESH_FILTER));
	}
}
