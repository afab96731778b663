package com.dalmeria.studio.data;

import air.Novinarnica.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.view.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * ImageRecord is a map holding information of an image. It also provides
 * functions for caching retrieved images, applying and loading image to
 * ImageView or TouchImageView depending of existence of cached image.
 */
public class ImageRecord extends LinkedHashMap<String, Object> {

	private final static boolean DEBUG = true;
	private static final long serialVersionUID = 1L;
	private static final Record mTasks = new Record();
	public final static String MODE_NONE = null;
	public final static String MODE_MATCH = "match"; // sadrzaj je "skaliran"
														// tako da upadne u trazene dimenzije, PA SE IZVRSI
														// CROP ako je potrebno
	public final static String MODE_WRAP = "wrap"; // KEEP COMPLETE IMAGE,
													// PRESERVE ASPECT RATIO
	public final static String MODE_CLIP = "clip"; // sadrzaj je smanjen i
													// obrnut da uvek stane u
													// zadate dimenzije (NE
													// iskljucivo)

	public final static String URL_MANICURE = "http://manicure.example/";
	private final String mUniqueId;
	public int mWidth, mHeight;
	protected String mURL;
	protected Integer mResourceDrawable;
	protected final String mMode;
	private Integer mPreloader;
	protected final float mDensity;
	private final boolean mUseDensity;
	private final int MAX_TRIES = 3;
	private boolean useCache = true;
	private Boolean mAdjustPreloaderToImage = false;
	private Listener mListener;
	private AsyncListener mAsyncListener;
	private BeforeSaveBitmapListener mBeforeSaveBitmapListener;
	private String mCacheName = null;
	private AsyncTask<Object, File, BitmapDrawable> mTask = null;
	private int mAnimationResource = 0;
	private Animation.AnimationListener mAnimationListener;
	protected String mBackgoundColor = null;
	protected Integer mQuality = null;
	private Bitmap.CompressFormat mFormat = null;
	protected boolean mLocal;
	private TaskListener<Drawable> mOnLoadingCompleteListener;
	private Float mMaxDensity;

	/**
	 * Creates new ImageRecord object. The cache file format extension is
	 * determined by URL extension. To force own format, use
	 * {@link #setForcedExtension(Bitmap.CompressFormat)} method.
	 * 
	 * @param url
	 * @param width
	 * @param height
	 * @param useDensity
	 * @param mode
	 */

	public ImageRecord(String url, Integer width, Integer height, Boolean useDensity, String mode) {
		setURL(url);
		mWidth = width != null ? width : 0;
		mHeight = height != null ? height : 0;
		mDensity = useDensity ? Global.getDensity() : 1f;
		mUseDensity = useDensity;
		// A missing width or height forces MODE_NONE whatever mode was passed, so getManicureUrl
		// then returns the plain URL and no resize request is made.
		mMode = mWidth == 0 || mHeight == 0 ? MODE_NONE : mode;
		// Must stay the last step, because toString reads mURL, mWidth, mMode and mHeight. A
		// record built from a resource id or an empty URL gets "" as its id.
		mUniqueId = toString();
	}

	public void setMaximumDensity(Float factor) {
		mMaxDensity = factor;
	}

	public Float getMaximumDensity() {
		return mMaxDensity;
	}

	private void setURL(String url) {
		try {
			// A purely numeric string is taken as a drawable resource id, and mURL then stays
			// null, so no cache file or remote load is used for it.
			mResourceDrawable = Integer.parseInt(url);
		} catch (Exception e) {
			if (url == null || url.equals(""))
				return;
			// A leading '/' marks a local file path, which skips Global.validURL and makes
			// getManicureUrl return null.
			mLocal = url.length() > 0 && url.charAt(0) == '/';
			mURL = mLocal ? url : Global.validURL(url);
			mURL = mURL.replaceAll("#.*", "");
		}
	}

	/**
	 * Sets preloading drawable for ImageView.
	 * 
	 * @param resource
	 *            drawable
	 * @param adjust
	 *            preloader to image dimensions if set to true, uses original
	 *            preloader otherwise
	 * @return self object
	 */
	public ImageRecord setPreloader(int resource, Boolean adjust) {
		mAdjustPreloaderToImage = adjust;
		mPreloader = resource;
		return this;
	}

	public int getWidth() {
		return (int) (mWidth * getDensity());
	}

	public int getHeight() {
		return (int) (mHeight * getDensity());
	}

	public float getDensity() {
		// Example without density scaling: max 2 on a screen of 3 gives 2/3, so a width of 300
		// becomes 200 px. With density scaling, the smaller of screen density and max is used, for
		// example min(3, 2) = 2.
		if (mMaxDensity != null)
			return !mUseDensity && mMaxDensity < Global.getDensity() ? (mMaxDensity / Global.getDensity()) : Math.min(
							mDensity, mMaxDensity);
		else
			return mDensity;
	}

	/**
	 * Sets preloading drawable for ImageView. By default does not adjust to
	 * image dimensions
	 * 
	 * @param resID
	 *            - drawable
	 * @return self object
	 */
	public ImageRecord setPreloader(int resID) {
		return setPreloader(resID, false);
	}

	public boolean showImage(final ImageView imageView) {
		return showImage(imageView, 0);
	}

	private boolean showImage(final ImageView imageView, int displayed_try_number) {
		imageView.setImageResource(R.drawable.empty);
		// MODE_CLIP is left out because applyImage sizes the view to the bitmap afterwards. This
		// uses mDensity, so mMaxDensity does not affect the view size.
		if (mMode != MODE_NONE && mMode != MODE_CLIP && mWidth != 0
				&& mHeight != 0) {
			imageView.getLayoutParams().width = (int) (mWidth * mDensity);
			imageView.getLayoutParams().height = (int) (mHeight * mDensity);
		}
		if (mPreloader != null && mPreloader > 0) {
			// Only positive pixel sizes, as set just above, are scaled to: createScaledBitmap rejects
			// 0, and match_parent or wrap_content (-1, -2) would give a bitmap of a pixel or two.
			if (mAdjustPreloaderToImage && imageView.getLayoutParams().width > 0
					&& imageView.getLayoutParams().height > 0) {
				Bitmap preloadBitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(imageView.getContext()
								.getResources(), mPreloader),
						imageView.getLayoutParams().width,
						imageView.getLayoutParams().height, false);
				imageView.setImageBitmap(preloadBitmap);
			} else {
				imageView.setImageResource(mPreloader);
			}
		} else
			imageView.setImageDrawable(null);

		// Tags the view with the URL it now waits for (null for a resource id). applyImage drops a
		// result when the tag has since changed to another URL, for instance on a reused list row.
		imageView.setContentDescription(mURL);

		// nothing to load
		if ((mURL == null || mURL.equals("")) && mResourceDrawable == null) {
			return false;
		}

		if (mResourceDrawable != null) {
			Drawable res = imageView.getResources().getDrawable(
					mResourceDrawable);
			applyImage(imageView, res, true);
			return true;
		}

		// An existing absolute file is shown as is, with no scaling and no cache.
		if (mURL.matches("/.+") && new File(mURL).isFile()) {

			Drawable res = Drawable.createFromPath(mURL);
			applyImage(imageView, res, true);
			return true;

		} else {
			Drawable inCache;
			if ((inCache = tryCache()) != null) {
				// Passes false, so an image that is already at hand shows without the fade-in
				// animation.
				applyImage(imageView, inCache, false);
				return true;
			}
			try {

				getDrawable(imageView.getContext(),
						new ImageDownloaderListener() {

							@Override
							public void onComplete(BitmapDrawable drawable,
									boolean hasFailed) {
								applyImage(imageView, drawable, true);
								if (hasFailed)
									logError();
								else if (mOnLoadingCompleteListener != null)
									mOnLoadingCompleteListener
											.onSuccess(drawable);
							}
						}, displayed_try_number);
			} catch (Exception e) {
				LogCat.warning("Image record could not apply the image");
				e.printStackTrace();
			}
			return true;
		}

	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Returns the drawable's own bitmap rather than a new one.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Other drawables need a positive intrinsic size, because createBitmap rejects zero or
		// negative sizes.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public void applyImage(final ImageView imageView, Drawable drawable,
			boolean cancelRequest) {
		try {

			if (imageView != null && imageView.getLayoutParams() != null
					&& drawable != null) {

				if (mListener != null) {
					drawable = mListener.onImageLoad(imageView, drawable);
				}

				if (imageView.getContentDescription() == null
						|| imageView.getContentDescription().equals(mURL)) {

					// A null bitmap, as from a load that yielded nothing, leaves the view
					// unchanged.
					Bitmap b = drawableToBitmap(putDrawable(drawable));
					if (b != null) {

						if (imageView instanceof TouchImageView) {
							((TouchImageView) imageView).setImageBitmap(b);
							((TouchImageView) imageView).setZoom(1.0f);
						} else {
							imageView.setImageBitmap(b);
						}
						imageView.setVisibility(View.VISIBLE);
						if (mMode == MODE_CLIP) {
							// In MODE_CLIP the view takes the bitmap's own pixel size.
							imageView.getLayoutParams().width = b.getWidth();
							imageView.getLayoutParams().height = b.getHeight();
						}

						if (mAnimationResource != 0 && cancelRequest) {
							Animation fadeInAnimation = AnimationUtils
									.loadAnimation(imageView.getContext(),
											mAnimationResource);
							if (mAnimationListener != null)
								fadeInAnimation
										.setAnimationListener(mAnimationListener);
							fadeInAnimation.setFillAfter(true);
							imageView.startAnimation(fadeInAnimation);
						}
					}

				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets this imageRecord value to the given field in Record.
	 * 
	 * @param r
	 *            target record
	 * @param field
	 *            name of the filed which value should be used
	 */
	public static void setImage(Record r, String field, ImageRecord image) {
		// The field's current value is used as the new URL. A null value makes the clone reuse
		// this template's URL.
		r.put(field, image.clone(r.get(field)));
	}

	/**
	 * Sets this imageRecord value to the given field in all records in
	 * RecordSet.
	 * 
	 * @param rs
	 *            target recordset
	 * @param field
	 *            name of the filed which value should be used
	 */
	public static void setImage(RecordSet rs, String field, ImageRecord image) {
		for (Record r : rs) {
			setImage(r, field, image);
		}
	}

	/**
	 * Creates new ImageRecord object with same properties except resource url
	 * which can be changed
	 * 
	 * @param url
	 *            new URL
	 * @return new ImageRecord object
	 */

	public ImageRecord clone(String url) {
		// Whether density was used is inferred from mDensity != 1. Max density, preloader,
		// listeners, animation, quality, background and cache settings are not carried over.
		return new ImageRecord(url != null ? url : mURL, mWidth, mHeight, mDensity != 1, mMode);
	}

	public File getCacheStorage(Context context) {
		if (!useCache || mURL == null)
			return null;
		String name = mCacheName;
		if (name == null) {
			String pure = mURL.subSequence(mURL.indexOf("://") + 3,
					mURL.length()).toString();

			String connector = getConnector(mMode);
			String densityConnector = mMaxDensity != null ? mMaxDensity + "-"
					: "";
			String fname = pure.split("/")[pure.split("/").length - 1];
			name = pure.replace(
					fname,
					densityConnector + mWidth + connector + mHeight + "_"
							+ fname).replaceAll("[|<>]", "_");
		}

		String path = ImageRecord.getCachePath(context).getAbsolutePath();
		String filename = path + name;

		if (filename.length() > 127) {

			// Long names are hashed, and the first image extension found is appended so saveBitmap
			// can still infer the format from it.
			filename = path + Global.md5(name);
			ArrayList<String> matches = Global.match(
					"\\.(jpe?g|bmp|png|gif)\\b", name, Pattern.CASE_INSENSITIVE);
			if (matches != null && matches.size() > 0)
				filename += matches.get(0);
		}

		try {
			// After decoding, escaped sequences become real path characters, including '/' and
			// '.'. The check below therefore returns null for any file that resolves outside the
			// cache directory, and such images are not cached.
			filename = URLDecoder.decode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		File file = new File(filename);
		try {
			String base = ImageRecord.getCachePath(context).getCanonicalPath();
			if (!file.getCanonicalPath().startsWith(base))
				return null;
		} catch (IOException e) {
			return null;
		}

		return file;
	}

	public static File getCachePath(Context context) {

		// Uses the external cache when storage is mounted and the directory exists, otherwise the
		// internal cache.
		String cachePath = (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				&& context.getExternalCacheDir() != null ? context
				.getExternalCacheDir() :
				context.getCacheDir()).getPath();
		cachePath += File.separator + ".thumbs" + File.separator;
		return new File(cachePath);
	}

	public static void invalidateCache(Context context) {
		invalidateCache(context, null);
	}

	public static void invalidateCache(Context context, File path) {
		if (path == null)
			path = ImageRecord.getCachePath(context);

		// Children are deleted first, since a directory that still has entries cannot be deleted.
		// The cache root itself is removed as well.
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			for (File child : children) {
				invalidateCache(context, child);
			}
		}
		path.delete();
	}

	public String getManicureUrl() throws IllegalArgumentException {
		if (mLocal)
			return null;
		if (mWidth == 0 && mHeight == 0)
			return mURL;

		int width = getWidth();
		int height = getHeight();

		// Example: 100x50 at density 2 in "match" mode with quality 80 gives
		// "...?size=200x100&mode=match&q=80&src=" plus the source URL. Only '&' in the source is
		// escaped, as %26.
		String manicureUrl = URL_MANICURE + "?size="
				+ (width == 0 ? "" : width) + "x"
				+ (height == 0 ? "" : height);

		if (mMode != MODE_NONE) {
			manicureUrl += "&mode=" + mMode;
		}

		if (mBackgoundColor != null) {
			manicureUrl += "&bg=" + mBackgoundColor;
		}

		if (mQuality != null) {
			manicureUrl += "&q=" + mQuality;
		}

		return mMode != MODE_NONE ? manicureUrl += "&src="
				+ mURL.replace("&", "%26") : mURL;
	}

	public Bitmap readBitmapFromFile(File file) throws IOException {
		FileInputStream fs;
		fs = new FileInputStream(file);
		Bitmap b = BitmapFactory.decodeStream(new FlushedInputStream(fs));
		fs.close();
		return b;
	}

	private void saveBitmap(Bitmap bmp, File to) {
		String fn = to.getAbsolutePath();
		Bitmap.CompressFormat format = mFormat;
		try {
			to.getParentFile().mkdirs();

			if (format == null) {

				// MODE_WRAP always caches as PNG, which keeps transparency. Gif and bmp sources
				// are re-encoded as JPEG under their original extension.
				String extension = fn.substring(fn.lastIndexOf('.') + 1);

				if (mMode == MODE_WRAP || extension.equals("png"))
					format = Bitmap.CompressFormat.PNG;
				else if (extension.equals("jpg") || extension.equals("jpeg")
						|| extension.equals("gif") || extension.equals("bmp"))
					format = Bitmap.CompressFormat.JPEG;
				else if (Global.match("\\.jpe?g\\b", fn, Pattern.CASE_INSENSITIVE) != null) {
					format = Bitmap.CompressFormat.JPEG;
				} else if (Global.match("\\.png\\b", fn, Pattern.CASE_INSENSITIVE) != null) {
					format = Bitmap.CompressFormat.PNG;
				}
			}
			if (format != null) {
				new File(fn).getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(fn);
				bmp.compress(format,
						80, out);
				out.flush();
				out.close();

			} else {
				// An unknown format is only logged. The bitmap is still returned to the caller,
				// just not cached.
				throw new IOException("Uknown filetype for file: " + fn);
			}

			if (DEBUG) {
				LogCat.verbose("Image saved to: " + fn);
			}
		} catch (Exception e) {
			if (DEBUG) {
				LogCat.warning("Error saving image to: " + fn);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the Bitmap from the local file path, scaled down to the
	 * requested dimensions if needed
	 * 
	 * @param path
	 *            to the local file
	 * @param reqWidth
	 * @param reqHeight
	 * @return null if failed to resolve the file
	 */
	public static Bitmap decodeScaledFile(String path, int reqWidth,
			int reqHeight) {

		BitmapFactory.Options options = getImageOriginalDimension(path);
		int originalWidth = options.outWidth;
		int originalHeight = options.outHeight;

		if (originalHeight > reqWidth || originalWidth > reqHeight) {

			// Calculate ratios of height and width to requested height and width
			final int widthRatio = Math.round((float) originalWidth
					/ (float) reqWidth);
			final int heightRatio = Math.round((float) originalHeight
					/ (float) reqHeight);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			options.inSampleSize = widthRatio < heightRatio ? widthRatio
					: heightRatio;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);

	}

	public static BitmapFactory.Options getImageOriginalDimension(String path) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Reads only the header, so no pixel memory is allocated. outWidth and outHeight come back
		// as -1 when the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * In case you do not want ImageRecord to load any more data, you can cancel
	 * the loading at any moment by calling this function
	 */
	public boolean cancelLoading() {
		if (mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
			mTask = null;
			return true;
		}
		return false;
	}

	@SuppressLint({ "NewApi", "StaticFieldLeak" })
	public void getDrawable(final Context context,
			final ImageDownloaderListener imageDownloadListener,
			int displayed_try_number) throws IOException {
		if (mURL == null || mURL.equals("")) {
			imageDownloadListener.onComplete(null, false);
			return;
		}
		// A missing remote image ends as a null result, which onPostExecute reports as failed.
		mTask = new AsyncTask<Object, File, BitmapDrawable>() {

			@Override
			protected BitmapDrawable doInBackground(Object... params) {
				try {
					return syncLoad(context);
				} catch (final FileNotFoundException fe) {
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				// mTasks is static and keyed by URL, so it is shared by every record loading the
				// same URL.
				mTasks.remove(mURL);
				mTask = null;
			}

			@Override
			protected void onPostExecute(BitmapDrawable result) {
				mTasks.remove(mURL);
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				imageDownloadListener.onComplete(result, result == null);
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			mTask.execute();

		if (!mTasks.containsKey(mURL)) {
			try {
				mTasks.put(mURL, mTask);
			} catch (Exception e) {

			}
		}

	}

	public BitmapDrawable syncLoad(Context context) throws IOException,
			FileNotFoundException {
		File dest = getCacheStorage(context);

		Bitmap b;
		String data = getManicureUrl();
		// Order of sources: the cache file first, then the local file, then the remote image.
		// Offline with no cache file, or with no image from any source, it throws.
		if (dest != null && dest.exists() && !dest.isDirectory()) {
			LogCat.verbose("Reading image from FileCache\n"
					+ dest.getAbsolutePath());
			b = readBitmapFromFile(dest);
		} else {
			if (mLocal) {
				b = decodeScaledFile(mURL, (int) (mWidth * mDensity),
						(int) (mHeight * mDensity));
			}else if (Global.hasNetworkConnection(context)) {
				LogCat.verbose("Reading image from Remote\n" + data);

				b = RemoteContent.readImage(data);
				if (b == null)
					throw new FileNotFoundException();
			} else {
				b = null;
			}

			if (dest != null && b != null) {
				if (mBeforeSaveBitmapListener != null) {
					// The listener's output is what gets cached, so on later loads it is read back
					// from the cache rather than run again.
					b = mBeforeSaveBitmapListener
							.BeforeBitmapSaving(b);
				}

				saveBitmap(b, dest);
			} else {
				LogCat.verbose("Cache file could not be determined.");
			}
		}
		if (b == null)
			throw new FileNotFoundException();
		// Runs on every load, after the cache step, so its result is never written to the cache.
		if (mAsyncListener != null)
			b = mAsyncListener.onBitmapLoad(b);
		return new BitmapDrawable(context.getResources(), b);
	}

	private Drawable putDrawable(Drawable d) {
		return d;
	}

	private Drawable tryCache() {
		return null;
	}

	private String getConnector(String mode) {
		// The mode letter keeps the cache names and ids of one URL apart across modes and sizes:
		// "w" for wrap, "c" for clip and "x" otherwise.
		if (mode != null && mode.equals(MODE_WRAP))
			return "w";
		if (mode != null && mode.equals(MODE_CLIP))
			return "c";
		return "x";
	}

	private void logError() {
		if (mOnLoadingCompleteListener != null)
			mOnLoadingCompleteListener.onError(-1);
	}

	public static BitmapFactory.Options calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int originalWidth = options.outWidth;
		int originalHeight = options.outHeight;
		int inSampleSize = 1;

		// Example: 4000x3000 requested at 500x500 halves to 2000x1500. The size grows 1→2→4 and
		// stops because 500 is not greater than 500, so the decode is 1000x750. The result is a
		// power of two that keeps both sides at or above the request.
		if (originalHeight > reqHeight || originalWidth > reqWidth) {

			final int halfHeight = originalHeight / 2;
			final int halfWidth = originalWidth / 2;

			// Double the sample size while both halved dimensions still
			// exceed the requested ones
			while (halfHeight / inSampleSize > reqHeight
					&& halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return options;
	}

	public static int getScreenWidth(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			return getScreenDimension(context).x;
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			return getScreenDimension(context).y;
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
	}

	@SuppressLint("NewApi")
	private static Point getScreenDimension(Context context) {
		Point size = new Point();
		if (context != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getSize(size);
		}
		return size;
	}

	/**
	 * The task listener called immediately after data is loaded or if any error
	 * occurred while loading.
	 * 
	 * @param onLoadingCompleteListener
	 *            task listener instance
	 */
	public void setOnLoadingCompleteListener(
			TaskListener<Drawable> onLoadingCompleteListener) {
		mOnLoadingCompleteListener = onLoadingCompleteListener;
	}

	/**
	 * Gets current background color requested from manicure
	 * 
	 * @return background color used for the transparent areas on manicure
	 */
	public String getBackgoundColor() {
		return mBackgoundColor;
	}

	/**
	 * Sets current background color requested from manicure
	 * 
	 * @param backgoundColor
	 *            background color used for the transparent areas on manicure
	 */
	public void setBackgoundColor(String backgoundColor) {
		mBackgoundColor = backgoundColor;
	}

	/**
	 * Sets the quality requested from manicure, ignored if manicure is not
	 * used
	 * 
	 * @param quality
	 *            quality passed to manicure
	 */
	public void setQuality(Integer quality) {
		mQuality = quality;
	}

	/**
	 * Gets the current quality specified
	 * 
	 * @return current quality
	 */
	public Integer getQuality() {
		return mQuality;
	}

	public void setFormat(Bitmap.CompressFormat format) {
		mFormat = format;
	}

	public Integer getFormat() {
		return mQuality;
	}

	/**
	 * Removes the animation played when the uiImage is displayed if null is
	 * passed; other values are ignored.
	 * 
	 * @param anim
	 *            null to disable the animation
	 * @see android.view.animation.AnimationUtils
	 */
	public void setAnimation(Animation anim) {

		if (anim == null) {

			setAnimation(0);
		}
	}

	/**
	 * Allows an animation to be played when the uiImage is faded in.
	 * 
	 * @param resId
	 *            The resource id of the animation to use when the uiImage it
	 *            loaded.
	 * @see android.view.animation.AnimationUtils
	 */
	public void setAnimation(int resId) {

		mAnimationResource = resId;

	}

	public void setAnimationListener(Animation.AnimationListener listener) {

		mAnimationListener = listener;

	}

	public ImageRecord setListener(Listener listener) {

		mListener = listener;
		return this;

	}

	public ImageRecord setAsyncListener(AsyncListener listener) {

		mAsyncListener = listener;
		return this;

	}

	public ImageRecord setOnSaveBitmapListener(
			BeforeSaveBitmapListener listener) {

		mBeforeSaveBitmapListener = listener;
		return this;

	}

	public void setWidth(int width) {
		mWidth = width;
	}

	/**
	 * Sets the height of view to be resized. It is ignored if mode flag is set
	 * to MODE_NONE
	 * 
	 * @param height
	 *            to fit
	 */
	public void setHeight(int height) {
		mHeight = height;
	}

	/**
	 * Distabled caching of the asided URL. Image provider will NOT save the
	 * image locally, so every request will be resolved by sending request to
	 * RESTful image provider
	 */
	public void disableCache() {
		useCache = false;
	}

	/**
	 * Although image provider will cache with the filename determined by the
	 * URL, developer can set user-defined name to cache with. Null or empty
	 * name restores the default.
	 */
	public void setForcedCacheFilename(String cacheName) {
		mCacheName = cacheName == null || cacheName.equals("") ? null
				: cacheName;
	}

	public void setForcedExtension(Bitmap.CompressFormat fileFormat) {
		mFormat = fileFormat;
	}

	public interface Listener {
		public Drawable onImageLoad(ImageView imageview, Drawable drawable);
	}

	public interface AsyncListener {
		/**
		 * Do some operation with Bitmap (like image filtering and
		 * optimalization) in background thread and return modified Bitmap Image
		 * to underlying ImageRecord Rendered Image
		 * 
		 * @param originalBitmap
		 *            - result Bitmap of retrieved file
		 * @return modified Bitmap version
		 */
		public Bitmap onBitmapLoad(Bitmap originalBitmap);
	}

	public interface BeforeSaveBitmapListener {
		public Bitmap BeforeBitmapSaving(Bitmap b);

	}

	public String getURL() {
		return mURL;
	}

	public String getUniqueIdentifier() {
		return mUniqueId;
	}

	@Override
	public String toString() {
		return mURL != null && !mURL.equals("") ? mURL
				+ "#ImageRecord " + mWidth + getConnector(mMode) + mHeight : "";
	}

	/**
	 * Returns true if URL is actually not set
	 * 
	 * @return
	 */
	@Override
	public boolean isEmpty() {
		return mURL == null || mURL == "";
	}

	/**
	 * Cancels the running task currently trying to download the image
	 * 
	 * @param url
	 *            url of existing task if present, which is the image URL
	 *            returned by getURL() method of current class
	 */
	public static boolean cancelLoading(String url) {
		try {
			AsyncTask<?, ?, ?> task;
			if ((task = (AsyncTask<?, ?, ?>) mTasks.getObject(url)) != null) {
				mTasks.remove(url);
				// With false, a running doInBackground is not interrupted. AsyncTask then calls
				// onCancelled instead of onPostExecute, so no listener fires.
				return task.cancel(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void getDrawable(Context context, final TaskListener<BitmapDrawable> l) {
		try {
			getDrawable(context, new ImageDownloaderListener() {

				@Override
				public void onComplete(BitmapDrawable drawable, boolean hasFailed) {
					if (l != null && hasFailed)
						l.onError(-1);
					else if (l != null)
						l.onSuccess(drawable);
				}
			}, 0);
		} catch (IOException e) {
			e.printStackTrace();
			l.onError(-1);
		}

	}

	/**
	 * Cancels any running thread of displaying ImageRecord object
	 */
	public static void stopAllThreads() {
		if (mTasks.size() > 0 && mTasks != null) {
			for (int i = 0; i < mTasks.size(); i++) {
				if (mTasks.get(i) != null)
					((AsyncTask<?, ?, ?>) mTasks.get(i)).cancel(true);

			}
		}
	}

	public static Bitmap getCroppedBitmap(BitmapDrawable bmp) {
		if (bmp == null || bmp.getBitmap() == null)
			return null;
		Bitmap bitmap = bmp.getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The circle has radius width/2 and is centred. A taller image loses its top and bottom,
		// and a wider one keeps square corners on its sides. Only the alpha of the paint colour
		// matters.
		canvas.drawCircle(width / 2, height / 2, width / 2, paint);

		// SRC_IN keeps the bitmap's pixels only where the circle was drawn and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	
	private abstract class ImageDownloaderListener {

		/**
		 * The default just forwards to the loading-complete listener. showImage overrides it to
		 * apply the image first and then notify.
		 */
		public void onComplete(BitmapDrawable drawable, boolean hasFailed) {
			if (hasFailed)
				logError();
			else if (mOnLoadingCompleteListener != null)
				mOnLoadingCompleteListener.onSuccess(drawable);
		}
	}
}
