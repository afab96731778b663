/*
 * Pulls changes since the last stored sync time from a remote JSON feed and writes them into local
 * SQLModels, matched by table name. The public execute calls the private one, which sends "/time:"
 * plus a 14-digit time and reads the response. readBasic then checks its meta error and app
 * version, and the sync.data tables are parsed into SynchronizationTable objects. The listener may
 * replace that table list. apply then saves each table through its model and stores the server's
 * time in default SharedPreferences, but only while mSuccessfull is still true. executeAsync runs
 * the same steps in a RemoteAsyncTask and routes each outcome to a SyncListener callback.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode  {

	/**
	 * mDataRoot keeps the whole response and is handed to onCompleted.
	 */
	private Record mDataRoot, mDataMeta, mDataAppversion;
	private String mDataMessage;
	/**
	 * Static, so it is shared by every instance. When it is non-null, getLastSyncTime returns it
	 * instead of the stored preference. setForceTime only clears it.
	 */
	private static String mForceTime;
	/**
	 * mSuccessfull is set true at the start of each run. It is cleared by a thrown exception, a
	 * failed record, missing package info or a rejected async result. apply persists the time only
	 * while it stays true. mWorking makes a second call return -1 while a run is in progress.
	 */
	private boolean mSuccessfull = true, mWorking = false;
	private int mTotalRecords = 0;
	private String mTime = null;
	private final Context mContext;
	private final HashMap<String, SQLModel> mTableModels = new HashMap<String, SQLModel>();
	private ArrayList<SynchronizationTable> mTables = new ArrayList<SynchronizationTable>();
	public static final String SHARED_KEY_LAST_UPDATE = "sync_time";
	public static final String DEFAULT_TIME = "19700101000000";

	public Synchronization(Context context) {
		mContext = context;
		// defineUsedModels is called from this constructor, so it runs before the subclass's own
		// fields are initialized.
		SQLModel[] models = defineUsedModels(mContext);
		for (SQLModel model : models) {
			// If two models report the same table name, the later one replaces the earlier in the
			// map.
			mTableModels.put(model.getTable().getName(), model);
		}
	}

	/**
	 * Returns -1 when a run is already working; otherwise returns the response's sync.changes
	 * count.
	 */
	private int execute(Record requestPostValues)
			throws MetaErrorException,
			AppVersionException, Exception {
		if (mWorking) {
			return -1;
		}

		mWorking = true;
		mSuccessfull = true;

		try {
			mTotalRecords = 0;
			mTables = new ArrayList<SynchronizationTable>();

			mTime = getLastSyncTime(mContext);
			// Separators such as dashes, spaces and colons are stripped. matches() then needs
			// exactly 14 digits, so 13 or 15 digits throw.
			mTime = mTime.replaceAll("[^0-9]", "");

			if (!mTime.matches("^[0-9]{14}")) {
				throw new Exception("Supplied time is not in the valid format");
			}

			String url = defineURL(mContext);
			url += "/time:" + mTime;

			Record post = new Record(RemoteContent.readJSON(url, null,
					requestPostValues, mContext));
			
			LogCat.info("Synchornization: " + url);

			// readBasic either throws or returns null, so this block runs whenever no exception
			// was raised.
			Exception error = readBasic(post);

			if (error == null) {
				// The server's sync time replaces the request time, and apply later stores it.
				mTime = mDataRoot.getRecord("sync").get("time");

				LogCat.info("    Synchronized at: " + mTime);

				mTotalRecords = mDataRoot.getRecord("sync").getInt("changes");

				LogCat.info("    Total records: " + mTotalRecords);

				mDataMessage = mDataRoot.get("message");

				if (mDataMessage == null || mDataMessage.equals("")) {
					LogCat.info("    No message from the feed");
				} else {
					LogCat.info("    Message: " + mDataMessage);
				}

				Object data = mDataRoot.getRecord("sync").getObject("data");
				// Tables are read only when "data" is a non-empty Record. They are appended to
				// mTables, which each run starts empty.
				if (data instanceof Record && ((Record) data).isEmpty() == false) {
					RecordSet tables = ((Record) data).getRecordSet("table");
					for (Record table : tables) {
						mTables.add(new SynchronizationTable(table.get("name"), table.getInt("cache"), table.getRecordSet("records")));
					}
				}

				LogCat.info("-------------------");
			}
			// mWorking is reset on both paths so later calls are not blocked.
			mWorking = false;
			return mTotalRecords;
		} catch (Exception ex) {
			mSuccessfull = false;
			mWorking = false;
			throw ex;
		}
	}
	
	public void setForceTime() {
				mForceTime = null;
	}

	/**
	 * Throws MetaErrorException when meta.error is present. Throws AppVersionException when
	 * appversion.number is higher than the installed versionCode. Missing package info only clears
	 * mSuccessfull and logs.
	 */
	private Exception readBasic(Record post) throws NullPointerException, MetaErrorException, AppVersionException
	{
		mDataRoot = post;
		mDataMeta = mDataRoot.getRecord("meta");

		if (mDataMeta.getObject("error") != null) {
			throw new MetaErrorException(mDataMeta.getInt("error"));
		}
		try {
			mDataAppversion = mDataRoot.getRecord("appversion");
			if (mDataAppversion != null && mDataAppversion.getInt("number") > mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode) {
				throw new AppVersionException(mDataAppversion.getInt("number"), mDataAppversion.get("message"), mDataAppversion.getBool("force"));
			}
		} catch (PackageManager.NameNotFoundException ex) {
			mSuccessfull = false;
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Tables whose name has no model are logged and skipped, and that does not clear mSuccessfull.
	 */
	private void apply() throws InvalidKeyException, IOException  {
		for (int i = 0; i < mTables.size(); i++) {
			SynchronizationTable table = mTables.get(i);
			String tableName = table.getName();
			SQLModel model = mTableModels.get(tableName);
			if (model != null) {
				Integer recordCount = table.synchronize(model);
				if (recordCount != null) {
					LogCat.verbose("Table `" + tableName + "` synchronized a total of " + recordCount + " records");
				}
			} else {
				LogCat.error("Model handler for table `" + tableName + "` not found");
			}
		}
		if (mSuccessfull) {
			// commit() writes synchronously, so the new time is stored before apply returns.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(SHARED_KEY_LAST_UPDATE, mTime).commit();
		}
	}
	

	public int getTotalRecords() {
		return mTotalRecords;
	}

	public String getMessage() {
		return (mDataMessage != null ? mDataMessage : "");
	}

	public ArrayList<SynchronizationTable> getTables() {
		return mTables;
	}

	public static void resetTime(Context context) {
		LogCat.warning("Time has been reseted!");
		// With the key removed, the next run sends DEFAULT_TIME unless a forced time is set.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SHARED_KEY_LAST_UPDATE).commit();
	}

	public static String getLastSyncTime(Context context) {
		if (mForceTime == null) {
			return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME);
		} else {
			return mForceTime;
		}
	}

	public static boolean hasBeenCompletedAtLeastOnce(Context context) {
		String sync = PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME);
		return (sync != DEFAULT_TIME);
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract SQLModel[] defineUsedModels(Context context);

	protected abstract String defineURL(Context context);

	/**
	 * An inner class so that a failed execute can clear the outer mSuccessfull.
	 */
	public class SynchronizationRecord {
		private final Integer mId, mType;
		private final Record mFields;
		public final static int INSERT = 1;
		public final static int UPDATE = 2;
		public final static int DELETE = 3;

		public SynchronizationRecord(Integer id, String type, Record fields) {
			// Unknown types are treated as updates
			Integer typeId = UPDATE;
			if (type.equals("INSERT")) {
				typeId = INSERT;
			} else if (type.equals("UPDATE")) {
				typeId = UPDATE;
			} else if (type.equals("DELETE")) {
				typeId = DELETE;
			}
			mId = id;
			mType = typeId;
			mFields = loadFields(fields);
		}

		private Record loadFields(Record fields) {
			// The record's id is placed in the field set before the server's fields are merged in.
			return new Record("id", mId).merge(fields);
		}

		/**
		 * INSERT and UPDATE both go through save. A failure is logged and clears mSuccessfull
		 * instead of propagating. A null model does nothing.
		 */
		public void execute(SQLModel model) {
			if (model != null) {
				try {
					switch (mType) {
					case INSERT:
					case UPDATE:
						model.save(mFields);
						break;
					case DELETE:
						model.delete(mId);
						break;
					}
				} catch (Exception e) {
					LogCat.error(e.toString() + ": " + e.getMessage());
					mSuccessfull = false;
					e.printStackTrace();
				}
			}
		}

		public Integer getId() {
			return mId;
		}

		public Integer getType() {
			return mType;
		}

		public Record getFields() {
			return mFields;
		}
	}

	public class SynchronizationTable {
		private final Integer mCache;
		private final String mName;
		private final ArrayList<SynchronizationRecord> mRecords = new ArrayList<Synchronization.SynchronizationRecord>();

		public SynchronizationTable(String name, Integer cache, RecordSet records) {
			mName = name;
			mCache = cache;
			for (Record record : records) {
				mRecords.add(new SynchronizationRecord(record.getInt("id"), record.get("type"), record.getRecord("fields")));
			}
		}

		/**
		 * Deletes run at once, in list order. Inserts and updates are collected and written by one
		 * saveAll after the loop, so any delete lands before the batch save. Example: INSERT,
		 * DELETE, UPDATE gives one delete, saveAll with 2 records, and a return of 3.
		 * truncateCache runs afterwards only when cache > 0. A null model returns null.
		 */
		public Integer synchronize(SQLModel model) throws InvalidKeyException, IOException {
			RecordSet collection = new RecordSet();
			Integer recordCount = mRecords.size();
			if (model != null) {
				for (int i = 0; i < recordCount; i++) {
					SynchronizationRecord record = mRecords.get(i);
					switch (record.mType) {
					case SynchronizationRecord.INSERT:
					case SynchronizationRecord.UPDATE:
						collection.add(record.mFields);
						break;
					case SynchronizationRecord.DELETE:
						model.delete(record.mId);
						break;
					}
				}
				model.saveAll(collection);
				if (mCache > 0) {
					model.truncateCache(mCache);
				}
				return recordCount;
			} else {
				LogCat.error("Error in model while synchronizing table " + mName);
				return null;
			}
		}

		public String getName() {
			return mName;
		}

		public Integer getCache() {
			return mCache;
		}

		public ArrayList<SynchronizationRecord> getRecords() {
			return mRecords;
		}

	}

	public class MetaErrorException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds the server's meta.error code.
		 */
		public Integer mErrorCode;

		public MetaErrorException(Integer errorCode) {
			mErrorCode = errorCode;
		}

		public final Integer getCode() {
			return mErrorCode;
		}

	}

	public class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String mMessage;
		private final boolean mForce;
		private final Integer mVersion;

		public AppVersionException(Integer version, String message, boolean force) {
			mForce = force;
			mVersion = version;
			mMessage = message;
		}

		@Override
		public final String getMessage() {
			return mMessage; 
		}

		public final Integer getVersion() {
			return mVersion; 
		}

		public final boolean getIsForced() {
			return mForce;
		}

	}


	/**
	 * Marker result for a finished async run, since the task's result type is Exception.
	 */
	private class Valid extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public void execute(final Integer miliseconds, final SyncListener listener) throws MetaErrorException, AppVersionException, Exception {
		final long start = System.currentTimeMillis();
		// -1: another run is still working, and applies its own tables.
		if (execute(listener.postData()) == -1) {
			return;
		}

		if (listener != null) {
			// The returned list replaces mTables, so the listener can drop or reorder tables
			// before apply.
			mTables = listener.onAfterExecute(getContext(), mTables);
		}

		apply();

		// Keep the synchronization running for at least the given duration
		if (miliseconds != null) {
			// With 2000 ms requested and a run that took 500 ms, ms is 1500. A run longer than the
			// limit gives ms ≤ 0 and no sleep.
			long ms = miliseconds  - System.currentTimeMillis() + start;
			if (ms > 0) {
				Thread.currentThread().sleep(ms);
			}
		}
	}

	/**
	 * Call order is onPreExecute, postData, onAfterExecute, then onCompleted or an error callback.
	 */
	public void executeAsync(final Integer miliseconds, final SyncListener listener) {
		new RemoteAsyncTask<Exception>() {
			@Override
			protected void onPreExecute() {
				listener.onPreExecute();
			}

			protected void onStarted() {

			}

			// Only MetaErrorException and AppVersionException come back as results. Any other
			// exception is thrown on to RemoteAsyncTask.
			protected Exception doInBackground() throws Exception {
				try {
					Synchronization.this.execute(miliseconds, listener);
					onStarted();
					return new Valid();
				} catch (MetaErrorException e) {
					return e;
				} catch (AppVersionException e) {
					return e;
				}
			}

			@Override
			protected void onSuccess(Exception result) { 
				// For a meta or version error, the listener's return value decides whether
				// onCompleted still runs. apply never ran in those cases, so no new time was
				// stored. A false return clears mSuccessfull.
				boolean valid = result instanceof Valid;
				if (!valid) {
					if (result instanceof MetaErrorException) {
						valid = listener.onError_Meta(Synchronization.this.getContext(), ((MetaErrorException)result).getCode(), (MetaErrorException)result);
					} else if (result instanceof AppVersionException) {
						valid = listener.onAppVersionMissmatch(Synchronization.this.getContext(), ((AppVersionException)result).getVersion(), ((AppVersionException)result).getMessage(), ((AppVersionException)result).getIsForced(), (AppVersionException)result);
					} 
				}
				if (valid) {
					listener.onCompleted(Synchronization.this.getContext(), Synchronization.this.getTables(), Synchronization.this.getMessage(), mDataRoot);
				} else {
					mSuccessfull = false;
				}
			}

			@Override
			protected void onCancelled() {
			}

			protected void onError_NoNetwork() {
				listener.onError_NoNetwork(Synchronization.this.getContext());
			}

			// A timeout is reported through onError_Unknown, the same as other errors.
			protected void onError_NetworkTimeout() {
				listener.onError_Unknown(Synchronization.this.getContext());
			}

			protected void onError_Other(Exception exception) {
				listener.onError_Unknown(Synchronization.this.getContext());
			}

		}.execute(getContext(), null);
	}

	public interface SyncListener 
	{
		public void onPreExecute();
		public Record postData();
		public void onCompleted(Context context, ArrayList<SynchronizationTable> tables, String message, Record root);
		public ArrayList<SynchronizationTable> onAfterExecute(Context context, ArrayList<SynchronizationTable> tbls);
		public boolean onError_Meta(Context context, int code, MetaErrorException ex);
		public boolean onAppVersionMissmatch(Context context, Integer version, String message, boolean is_forced, AppVersionException ex);
		public void onError_NoNetwork(Context context);
		public void onError_Unknown(Context context);
	}

}
