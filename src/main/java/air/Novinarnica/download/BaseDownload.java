/*
 * Downloads a book or publication archive with a progress notification. The constructor picks the
 * server path segment and local folder name from defineType. start registers an application-wide
 * receiver that matches broadcasts by unique id, updates the notification on progress and ends it
 * through finish on success, error or cancel. The static helpers build per-user storage folders
 * from an md5 of the email and merge the logged-out and logged-in folders when listing downloads.
 */
package air.Novinarnica.download;

import air.Novinarnica.API;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.User;
import air.Novinarnica.base.Base;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.editions.EditionDetailsActivity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaNotification;
import com.dalmeria.studio.data.SharedStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class BaseDownload extends FileDownloader {

	public final static String BOOK = "bpx";
	public final static String PUBLICATION = "pbx";

	protected NotificationCompat.Builder mNotificationBuilder;
	protected String mTarget;
	protected String mSource;

	private int mCurrentProgress = 0;

	/**
	 * defineType is called while FileDownloader and this class are still being constructed, so an
	 * override must not read subclass fields. Any type other than PUBLICATION or BOOK leaves both
	 * mSource and mTarget null.
	 */
	public BaseDownload(Context context) {
		super(context);
		switch (defineType()) {
		case PUBLICATION:
			mSource = "zip";
			mTarget = PUBLICATION;
			break;
		case BOOK:
			mSource = "book-zip";
			mTarget = BOOK;
			break;
		default:
			mSource = mTarget = null;
			break;
		}
	}

	/**
	 * status is either 0, which removes the notification (cancel), or a string resource id shown
	 * as final, dismissible text with the progress bar removed.
	 */
	private void finish(int status) {
		
		SharedStorage.put(mContext, "isDownloadingActive", false);
		
		if (mNotificationBuilder != null) {

			if (status == 0) {
				NotificationManager manager = (NotificationManager) mContext.getSystemService(
						Context.NOTIFICATION_SERVICE);
				manager.cancel(null, defineUniqueId());

			} else {
				mNotificationBuilder.setProgress(0, 0, false);
				mNotificationBuilder.setContentInfo("");
				mNotificationBuilder.setContentText(mContext.getString(status));
				mNotificationBuilder.setOngoing(false);

				NotificationManager manager = (NotificationManager) mContext.getSystemService(
						Context.NOTIFICATION_SERVICE);
				manager.notify(defineUniqueId(), mNotificationBuilder.build());

			}
		}
	}

	@Override
	public void start() {
		// Registered on the application context so updates keep arriving after the starting
		// activity is gone; it unregisters itself on success, error or cancel.
		mContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Set before the id check, so broadcasts for any download mark the flag active.
				SharedStorage.put(context, "isDownloadingActive", true);

				// A broadcast without unique_id reads as 0 and is ignored unless this download's
				// id is 0.
				if (defineUniqueId() != intent.getIntExtra("unique_id", 0))
					return;

				TaskStatus status = (TaskStatus) intent.getSerializableExtra("status");
				// Success, error and cancel end this download, and with it this receiver.
				if (status == TaskStatus.SUCCESS || status == TaskStatus.ERROR || status == TaskStatus.CANCELED)
					mContext.getApplicationContext().unregisterReceiver(this);
				switch (status) {
				case PROGRESS:
				case MODIFICATION: {
					int i = 0;
					if (status == TaskStatus.MODIFICATION)
						i = 1;

					int progress = intent.getIntExtra("progress", 0);
					// Only forward progress is shown: after 40, a report of 35 or 40 is skipped,
					// while 55 updates the bar and text.
					if (mNotificationBuilder != null && progress > mCurrentProgress) {
						mNotificationBuilder.setProgress(100, progress, false);

						mNotificationBuilder.setContentText(progress + " %");

						int resId = R.string.starting_download;
						if (i != 0)
							resId = R.string.Book_optimization_in_progress_;

						mNotificationBuilder.setContentInfo(mContext.getString(resId));

						NotificationManager manager = (NotificationManager) mContext.getSystemService(
								Context.NOTIFICATION_SERVICE);
						manager.notify(defineUniqueId(), mNotificationBuilder.build());

						mCurrentProgress = progress;
					}
					break;
				}
				case SUCCESS: {
					finish(R.string.Download_complete);
					break;
				}
				case ERROR: {
					finish(R.string.Download_failed);
					// Cleanup runs on error and cancel but not on success, which keeps the
					// downloaded files.
					cleanUp();
					break;
				}
				case CANCELED: {
					finish(0);
					cleanUp();
					break;
				}
				default:
					break;
				}
			}
		}, getIntentFilter());

		String title = mContext.getString(R.string.Downloading_X, getName());
		DalmeriaNotification notification = new DalmeriaNotification(defineUniqueId(),
				R.drawable.ic_notify, title, getName(), mContext.getString(R.string.starting_download));
		notification.setLargeIcon(R.drawable.ic_launcher);

		notification.setSound(null);

		Class<? extends DalmeriaActivity> activityClass = null;
		
		switch (defineType()) {
		case PUBLICATION:
			activityClass = EditionDetailsActivity.class;
			break;
		case BOOK:
			activityClass = BooksDetailsActivity.class;
			break;

		default:
			break;
		}

		// For types other than PUBLICATION and BOOK, activityClass stays null here.
		notification.setTriggeredActivity(mContext, activityClass, getId());

		mNotificationBuilder = notification.dispatch(mContext, false);

		mNotificationBuilder.setProgress(100, 0, false);
		mNotificationBuilder.setOngoing(true);
		// The receiver is registered and the notification built before the download starts, so the
		// first broadcasts are not missed.
		super.start();
	}

	public static File getBasePathForDownloads(Context context, String addText) {
		return getBasePathForDownloads(context, addText, true);
	}

	/**
	 * Path is storage dir + separator + "/" + md5(email + "921") + separator + addText; with
	 * useEmail false the hash uses the suffix alone, giving one shared logged-out folder. A null
	 * addText yields only the storage dir plus a separator.
	 */
	public static File getBasePathForDownloads(Context context, String addText, boolean useEmail) {
		String email = "";
		if (useEmail)
			email = User.getEmail(context);

		String secret = Global.md5(email + "921");
		String path = ReadFile.getStorageDirectory(context)
				+ File.separator + (addText != null ? "/" + secret + File.separator + addText : "");

		File f = new File(path);
		// Only the parent folder (the hash folder) is created; the addText folder itself is not.
		if (!f.isDirectory())
			f.getParentFile().mkdirs();

		return f;
	}

	/**
	 * The logged-out folder is always listed and the logged-in one is added only when a user is
	 * logged in; entries are merged in that order, skipping any absolute path already collected.
	 */
	public static File[] getDownloadedList(Context context, String addText) {

		// Collect all folders with downloads, for logged in and not logged in
		// users
		List<File> paths = new ArrayList<File>();
		paths.add(getBasePathForDownloads(context, addText, false));
		if (User.isLoggedIn(context)) {
			paths.add(getBasePathForDownloads(context, addText, true));
		}

		// Aggregate list of files, skipping entries with the same absolute path
		List<File> aggregateFileList = new ArrayList<>();
		for (File path : paths) {
			File[] files = path.listFiles();
			if (files == null)
				continue;
			for (File file : files) {
				boolean isDuplicate = false;
				for (File f : aggregateFileList) {
					if (file.getAbsolutePath().equals(f.getAbsolutePath())) {
						isDuplicate = true;
						break;
					}
				}
				if (!isDuplicate) {
					aggregateFileList.add(file);
				}
			}
		}

		return aggregateFileList.toArray(new File[0]);

	}

	public static boolean isDownloading(Type type, int id) {
		return isRunning(Base.getUniqueId(type, id));
	}

	private static int defineUniqueId(Type type, int id) {
		return Base.getUniqueId(type, id);
	}

	@Override
	protected int defineUniqueId() {
		return defineUniqueId(defineType(), getId());
	}

	@Override
	protected String defineSource() {
		return API.getBaseURL(mContext) + mSource + "/" + getId();
	}

	/**
	 * A non-empty "<id>.x" folder in the logged-out location wins; otherwise the email-based
	 * location is returned, whether or not it exists. Example: id 42 of a publication gives
	 * …/pbx/42.x.
	 */
	@Override
	public File defineTarget() {

		File dirOld = new File(defineBasePath(false) + ".x");
		if (dirOld.exists() && dirOld.isDirectory() && dirOld.listFiles().length > 0) {
			return dirOld;
		}
		return new File(defineBasePath(true) + ".x");
	}

	public String defineBasePath(boolean email) {
		return getBasePathForDownloads(mContext, mTarget, email).getAbsolutePath() + File.separator
				+ getId();
	}

	public boolean isFileDownloaded() {
		return air.Novinarnica.base.Status.isDownloaded(defineTargetDirectory());
	}

	public File defineTargetDirectory() {
		return defineTarget();
	}

	protected abstract Type defineType();

	protected abstract int getId();

	protected abstract String getName();

	protected abstract View.OnClickListener onNotificationClickListener();

}
