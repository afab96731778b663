/*
 * Runs one file download per subclass instance on a background AsyncTask, followed by an optional
 * post-download step. It reports each stage as an app-wide broadcast keyed by the subclass's
 * unique id. start builds the task: onPreExecute registers the instance in the static mTasks map,
 * doInBackground feeds byte counts into updateProgress, and the finish or cancel callbacks send a
 * forced final broadcast and remove the entry. Receivers made by getListener filter broadcasts by
 * id, forward them to a DownloadListener and keep the last percentage in mProgress for
 * getProgress.
 */
package air.Novinarnica.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.SharedStorage;

import java.io.File;

public abstract class FileDownloader {
	protected final Context mContext;
	
	private static final int BROADCAST_INTERVAL = 250;
	protected long mLastBroadcastTimestamp = 0;
	
	public FileDownloader (Context context) {
		mContext = context.getApplicationContext();
	}
	
	public void start () {
		// Set before the task is built because doInBackground, updateProgress and cleanUp all read
		// it.
		mPostDownloadModification = setPostDownloadModification();
		
		mTask = new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				synchronized (mTasks) {
					// Registered on the UI thread before the work begins, so isRunning and getById
					// see the download and unforced broadcasts are allowed.
					mTasks.put(defineUniqueId(), FileDownloader.this);
				}
				
				// One Intent is reused for every broadcast of this task; later steps only
				// overwrite STATUS and PROGRESS.
				mIntent = new Intent(FileDownloader.getBroadcastFilter());
				mIntent.putExtra(UNIQUE_ID, defineUniqueId());
				mIntent.putExtra(STATUS, TaskStatus.INITIALIZING);
				mIntent.putExtra(SOURCE, defineSource());
				mIntent.putExtra(TARGET, defineTarget().getAbsolutePath());
				
				sendBroadcast(true);
			}
			
			@Override
			protected Boolean doInBackground(Void... v) {
				boolean downloaded = RemoteContent.downloadToFilesystem(mContext, this, defineSource(), defineTarget().getAbsolutePath(), 
					new UpdateListener() {
						// Each current() value is added to total, and the percentage is
						// total*100/fileLenght in long division: with a length of 2000, two calls
						// of 500 give 25 and then 50.
						long fileLenght = 0;
						long total = 0;
						
						@Override
						public void fileLenght(long fileLenght) {
							this.fileLenght = fileLenght;
						}
						
						@Override
						public void current(int progress) {
							total += progress;
							updateProgress(total * 100 / fileLenght, false);
						}
				});
				if (!downloaded) return false;
				
				// The post-download step runs only after an uncancelled success, and any exception
				// it throws turns the result into failure.
				if (!isCancelled() && mPostDownloadModification != null) {
					try {
						downloaded = mPostDownloadModification.modification(this, downloaded);
					} catch (Exception e) {
						e.printStackTrace();
						downloaded = false;
					}
				}
				
				return downloaded;
			}
					
			@Override
			protected void onPostExecute (Boolean result) {
				mIntent.putExtra(STATUS, result? TaskStatus.SUCCESS: TaskStatus.ERROR);
				mIntent.putExtra(PROGRESS, 0);
				
				SharedStorage.put(mContext, "isDownloadingActive", false);
				
				// Forced, so it goes out even though killTask next removes the entry that unforced
				// broadcasts need.
				sendBroadcast(true);
				killTask();
			}
			
			@Override
			protected void onCancelled() {
				mIntent.putExtra(STATUS, TaskStatus.CANCELED);
				mIntent.putExtra(PROGRESS, 0);
				
				sendBroadcast(true);
				
				SharedStorage.put(mContext, "isDownloadingActive", false);
				killTask();
				// Unlike ERROR, cancellation also removes the post-download step's output.
				cleanUp();
			}
			
			@Override
			protected void onCancelled(Boolean result) {
				onCancelled();
			}
		};
		
		// From Honeycomb on, the thread pool is named explicitly so several downloads run at once
		// instead of queueing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mTask.execute();
		}
	}
	
	private AsyncTask<Void, Void, Boolean> mTask;
	protected Intent mIntent;
	protected PostDownloadModification mPostDownloadModification;
	/**
	 * Static and keyed by unique id, so the randomly drawn scale stays fixed for the whole task
	 * and is reused if the same id runs again.
	 */
	protected static SparseArray<Double> mPostDownloadScales = new SparseArray<Double>();
	
	/**
	 * Maps a 0-100 stage percentage onto the overall bar with s from
	 * getPostDownloadEstimatedScale: the download fills the first 1-s and the modification the
	 * last s. With s = 0.2, 50% downloaded becomes 40 and 50% modified becomes 90. Only values
	 * above the last sent integer reach the Intent, so the bar never moves back.
	 */
	protected double updateProgress (double progress, boolean modification) {		
		if (mPostDownloadModification != null) {
			double indexScale = getPostDownloadEstimatedScale();
			if (modification) progress = progress * indexScale + (1 - indexScale) * 100;
			else progress *= 1 - indexScale;
		}
		
		if (progress <= mIntent.getIntExtra(PROGRESS, 0)) return progress;
		
		mIntent.putExtra(STATUS, modification? TaskStatus.MODIFICATION: TaskStatus.PROGRESS);
		mIntent.putExtra(PROGRESS, (int) progress);
		
		sendBroadcast(false);
		return progress;
	}
	
	private void sendBroadcast (boolean force) {
		// The download thread reads the map the UI thread changes, so both hold its lock.
		synchronized (mTasks) {
			// Unforced broadcasts stop as soon as killTask has removed this id, which silences
			// progress after a cancel.
			if (!force && mTasks.get(defineUniqueId()) == null) return;
		}
		
		if (force || System.currentTimeMillis() - mLastBroadcastTimestamp > BROADCAST_INTERVAL) {
			mLastBroadcastTimestamp = System.currentTimeMillis();
			// A copy, as a parcelled broadcast would be: the download thread goes on changing mIntent.
			mContext.sendBroadcast(new Intent(mIntent));
		}
	}
	
	/**
	 * Reads estimatedSize as a percentage range and draws a value in it once per id: {10, 30}
	 * gives a value between 0.10 and 0.30, and {0, 0} gives 0.
	 */
	protected double getPostDownloadEstimatedScale () {
		if (mPostDownloadModification == null) return 0.;
		
		if (mPostDownloadScales.get(defineUniqueId()) == null) {
			int[] range = mPostDownloadModification.estimatedSize();
			mPostDownloadScales.put(defineUniqueId(), range[0] / 100.f + (range[1] - range[0]) / 100.f * Math.random());
		}
		
		return mPostDownloadScales.get(defineUniqueId());
	}
	
	/**
	 * Clears this id from both static maps under the mTasks lock; a second call does nothing.
	 */
	protected void killTask () {
		synchronized (mTasks) {
			if (mTasks.get(defineUniqueId()) != null) {
				mTasks.remove(defineUniqueId());
				mProgress.delete(defineUniqueId());
			}
		}
	}
	
	/**
	 * killTask runs first so the download thread's progress broadcasts stop before CANCELED goes
	 * out. mTask.cancel(true) then leads to onCancelled, which broadcasts CANCELED again and runs
	 * cleanUp. If start never ran, mIntent is null and the exception is swallowed.
	 */
	public void cancel () {
		killTask();
		if (mPostDownloadModification != null) mPostDownloadModification.cleanUp();
		
		try {
			mIntent.putExtra(STATUS, TaskStatus.CANCELED);
			sendBroadcast(true);
			
			mTask.cancel(true);
		} catch (Exception e) { }
	}
	
	public static void cancel (int id) {
		if (mTasks.get(id) != null) {
			mTasks.get(id).cancel();
			mProgress.delete(id);
		}
	}
	
	private final static SparseArray<FileDownloader> mTasks = new SparseArray<FileDownloader>();
	/**
	 * Written only by getListener receivers and cleared on final states and by killTask.
	 */
	private final static SparseIntArray mProgress = new SparseIntArray();
	
	public static FileDownloader getById (int id) {
		return mTasks.get(id);
	}
	
	public static IntentFilter getIntentFilter () {
		return new IntentFilter(getBroadcastFilter());
	}
	
	public static boolean isRunning (Integer id) {
		return mTasks.get(id) != null;
	}
	
	/**
	 * SparseIntArray yields 0 for an absent id, so callers get 0 rather than null.
	 */
	public static Integer getProgress (int id) {
		return mProgress.get(id);
	}
	
	public static final String UNIQUE_ID = "unique_id", STATUS = "status", SOURCE = "source", TARGET = "target", PROGRESS = "progress";
	
	/**
	 * Registers the receiver with the given context and returns it, and the caller must unregister
	 * it. Broadcasts with another UNIQUE_ID are skipped, a missing extra reads as -1, and
	 * INITIALIZING has no case.
	 */
	public static final BroadcastReceiver getListener (Context context, final Integer uniqueId, final DownloadListener downloadListener) {
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { 
				if (uniqueId.equals(intent.getIntExtra(UNIQUE_ID, -1))) {
					switch ((TaskStatus) intent.getSerializableExtra(STATUS)) {
						case PROGRESS: {
							downloadListener.onProgressUpdate(intent.getIntExtra(PROGRESS, 0), false);
							mProgress.put(uniqueId, intent.getIntExtra(PROGRESS, 0));	
							break;
						}
						
						case MODIFICATION: {
							downloadListener.onProgressUpdate(intent.getIntExtra(PROGRESS, 0), true);
							mProgress.put(uniqueId, intent.getIntExtra(PROGRESS, 0));	
							break;
						}
						
						case SUCCESS: {
							downloadListener.onSuccess();
							mProgress.delete(uniqueId);
							break;
						}
						
						case ERROR: {
							Log.w("FileDownloader", "An error has occured");
							downloadListener.onError();
							mProgress.delete(uniqueId);
							break;
						}
						case CANCELED: {
							downloadListener.onCancelled();
							mProgress.delete(uniqueId);
							
							break;
						}
					}
				}
			}
		};

		context.registerReceiver(broadcastReceiver, getIntentFilter());
		return broadcastReceiver;
	}
	
	protected abstract String defineSource ();
	protected abstract File defineTarget ();
	/**
	 * Must return the same value on every call, since it keys both static maps, the scale map and
	 * every broadcast.
	 */
	protected abstract int defineUniqueId ();
	
	public static enum TaskStatus { INITIALIZING, PROGRESS, MODIFICATION, SUCCESS, ERROR, CANCELED };
	
	public abstract PostDownloadModification setPostDownloadModification ();
	/**
	 * modification runs on the download thread and returns the final success, estimatedSize gives
	 * the {min, max} percent of the bar reserved for it, and cleanUp removes its output on cancel.
	 */
	public static interface PostDownloadModification {
		public boolean modification (AsyncTask<Void, Void, Boolean> task, boolean generalSuccess) throws Exception;
		public void cleanUp ();
		public int[] estimatedSize ();
	}
	
	public void cleanUp () {
		if (mPostDownloadModification != null) {
			LogCat.info("Post download modification cleanUp()");
			mPostDownloadModification.cleanUp();
		}
	}
	
	/**
	 * A single action for every download, so each listener receives every download's broadcasts
	 * and filters them by id.
	 */
	public static String getBroadcastFilter () {
		return "com.dalmeria.studio.FileDownloaderIntentFilter";
	}
}
