/*
 * Maps Record and RecordSet values onto one SQLite table per subclass. Each model resolves its
 * Database and Table lazily. getDatabase shares one SQLiteOpenHelper per database name across all
 * models through a static map, and marks the calling model as opener so the helper's create and
 * upgrade callbacks can ask that model for the full list of tables. Reads come back as Records
 * with text values (blobs as byte arrays) and writes go through save; saveAll and repopulate wrap
 * several writes in one transaction so they apply all or none.
 */
package com.dalmeria.studio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A model over one SQLite table. Each subclass names its database (setDatabase), every model of
 * that database (registeredModels, whose tables are created together) and its own table
 * (setTable). Every table gets an "id INTEGER PRIMARY KEY" column besides the declared ones.
 * The database is opened on the first query, never by the constructor (registeredModels builds
 * models), and shared by all models of that database.
 */
public abstract class SQLModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by database name and guarded by synchronized blocks on itself in getDatabase, since
	 * two threads must not change mOpener on a shared helper at once.
	 */
	private static final HashMap<String, Helper> sHelpers = new HashMap<String, Helper>();

	private final transient Context mContext;
	/**
	 * Transient and filled lazily by getTable, so it is rebuilt from setTable after the model is
	 * deserialized.
	 */
	private transient Table mTable;

	public SQLModel(Context context) {
		this(context, null);
	}

	public SQLModel(Context context, Record record) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * True logs every statement.
	 */
	protected boolean debugEnabled() {
		return false;
	}

	protected abstract Database setDatabase();

	protected abstract SQLModel[] registeredModels();

	protected abstract Table setTable();

	/**
	 * Called when the stored schema is older than the database version. False (not handled)
	 * drops every registered table and creates them anew.
	 */
	protected boolean onUpgrade(int oldVersion, int newVersion) {
		return false;
	}

	public Table getTable() {
		if (mTable == null) {
			// setTable is called once per model instance; later calls reuse the same Table.
			mTable = setTable();
		}
		return mTable;
	}

	private void log(String text) {
		if (debugEnabled()) {
			Log.d("SQLModel", getTable().getName() + ": " + text);
		}
	}

	private SQLiteDatabase getDatabase() {
		Database database = setDatabase();
		// Helpers live in a static map, so they keep the application context when there is one,
		// rather than an Activity.
		Context app = mContext.getApplicationContext() != null ? mContext.getApplicationContext() : mContext;

		synchronized (sHelpers) {
			Helper helper = sHelpers.get(database.mName);
			// A helper made for another application context is replaced, so the new helper opens
			// the database afresh.
			if (helper == null || helper.mApp != app) {
				helper = new Helper(app, database);
				sHelpers.put(database.mName, helper);
			}
			// The model opening the database answers onCreate/onUpgrade
			helper.mOpener = this;
			try {
				// SQLiteOpenHelper runs onCreate or onUpgrade inside this call when the file is
				// new or its version is older, which is why mOpener is set before the call and
				// cleared after it.
				return helper.getWritableDatabase();
			} finally {
				helper.mOpener = null;
			}
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		final Context mApp;
		SQLModel mOpener;

		Helper(Context app, Database database) {
			super(app, database.mName, null, database.mVersion);
			mApp = app;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All registered models' tables are created in one go, whichever model opened the
			// database first.
			for (SQLModel model : mOpener.registeredModels()) {
				db.execSQL(model.getTable().createSQL());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the opening model's onUpgrade decides; if it returns false, every registered
			// table is dropped and recreated, losing the stored rows.
			if (!mOpener.onUpgrade(oldVersion, newVersion)) {
				for (SQLModel model : mOpener.registeredModels()) {
					db.execSQL("DROP TABLE IF EXISTS " + model.getTable().getName());
				}
				onCreate(db);
			}
		}
	}

	public RecordSet find(String[] columns) {
		return find(columns, null);
	}

	public RecordSet find(String[] columns, String where) {
		return find(columns, where, null, null, null);
	}

	/**
	 * Rows matching the SQL condition where (none: all rows), in the given order (none: the table's
	 * default), at most limit rows from offset. Missing (NULL) columns are left out of the records.
	 */
	public RecordSet find(String[] columns, String where, String order, Integer limit, Integer offset) {
		// Example: limit 20 with offset 40 gives "40,20", which SQLite reads as skip 40, then take
		// 20; an offset without a limit is ignored.
		String limits = limit == null ? null : (offset == null ? "" : offset + ",") + limit;
		String orderBy = order != null ? order : getTable().mOrder;
		log("SELECT WHERE " + where + " ORDER BY " + orderBy + " LIMIT " + limits);

		RecordSet result = new RecordSet();
		// An empty where is passed as null, so it selects every row instead of producing an empty
		// WHERE clause.
		Cursor cursor = getDatabase().query(getTable().getName(), columns, where == null || where.equals("") ? null : where, null, null, null, orderBy, limits);
		try {
			while (cursor.moveToNext()) {
				Record row = new Record();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
					// NULL columns get no key, so get gives "" and isEmpty is true for them.
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row.put(cursor.getColumnName(i), cursor.getBlob(i));
						break;
					default:
						// Integers and reals are read as text too, so callers use getInt or
						// getFloat to read numbers back.
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				result.add(row);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * The first matching row, or an empty record.
	 */
	public Record read(String[] columns, String where) {
		RecordSet rows = find(columns, where, null, 1, null);
		// The empty record is new and its isEmpty("id") is true, which tells callers that nothing
		// matched.
		return rows.isEmpty() ? new Record() : rows.get(0);
	}

	/**
	 * Writes the record's values of the table's columns, updating the row with its id or inserting
	 * one (a record without id gets a new id). Other keys of the record are not stored.
	 * 
	 * @return the row's id
	 */
	public Integer save(Record record) throws InvalidKeyException, IOException {
		ContentValues values = new ContentValues();
		// columnNames takes the first word of each definition, so "title TEXT NOT NULL" stores the
		// record's title key; keys absent from the record stay out of values and are left
		// untouched on update.
		for (String column : getTable().columnNames()) {
			if (!record.containsKey(column)) {
				continue;
			}
			Object value = record.getObject(column);
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Boolean) {
				// SQLite has no boolean type, so true and false are stored as 1 and 0.
				values.put(column, (Boolean) value ? 1 : 0);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(column, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).doubleValue());
			} else if (value instanceof byte[]) {
				values.put(column, (byte[]) value);
			} else {
				values.put(column, value.toString());
			}
		}

		// isEmpty treats a missing id, "", "0" and null alike, so a record with id 0 is inserted
		// as new.
		Integer id = record.isEmpty("id") ? null : record.getInt("id");
		log("SAVE " + id + " " + values);
		try {
			SQLiteDatabase db = getDatabase();
			// update returns the number of changed rows; zero means no row had that id, so the
			// record is inserted below with its id kept.
			if (id != null && db.update(getTable().getName(), values, "id = ?", new String[] { id.toString() }) > 0) {
				return id;
			}
			if (id != null) {
				values.put("id", id);
			}
			// insertOrThrow returns the new row id as a long, cast to int here; the SQLException
			// it throws is rethrown as IOException.
			return (int) db.insertOrThrow(getTable().getName(), null, values);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public void saveAll(RecordSet records) throws InvalidKeyException, IOException {
		saveAll(records, false);
	}

	/**
	 * Saves each record through save(), all or none; with removeNonExisting, rows whose id is not
	 * among the records are deleted.
	 */
	public void saveAll(RecordSet records, boolean removeNonExisting) throws InvalidKeyException, IOException {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			HashSet<String> ids = new HashSet<String>();
			for (Record record : records) {
				// save returns an Integer while find reads ids as text, so ids are kept as strings
				// for the comparison below; e.g. 7 and "7" match.
				ids.add(save(record).toString());
			}
			if (removeNonExisting) {
				for (Record row : find(new String[] { "id" })) {
					if (!ids.contains(row.get("id"))) {
						delete(row.getInt("id"));
					}
				}
			}
			// Without this call endTransaction rolls everything back, which is what happens when a
			// save throws.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces the table's rows with the records, through the overridable saveAll, all or none.
	 */
	public void repopulate(RecordSet records) throws InvalidKeyException, IOException {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			log("DELETE ALL");
			db.delete(getTable().getName(), null, null);
			// saveAll opens a nested transaction; on Android an inner transaction that ends
			// without success makes the outer one roll back too, so the delete is undone if any
			// save fails.
			saveAll(records, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(Integer id) {
		log("DELETE " + id);
		getDatabase().delete(getTable().getName(), "id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Keeps only the first max rows in the table's default order; max of 0 or less keeps all.
	 */
	public void truncateCache(Integer max) {
		if (max == null || max <= 0) {
			return;
		}
		String table = getTable().getName();
		String order = getTable().mOrder != null ? " ORDER BY " + getTable().mOrder : "";
		log("TRUNCATE " + max);
		// Example: max 50 keeps the 50 rows that come first in the default order and deletes the
		// rest; with no default order, which rows are kept depends on the order SQLite returns
		// them in.
		getDatabase().execSQL("DELETE FROM " + table + " WHERE id NOT IN (SELECT id FROM " + table + order + " LIMIT ?)", new Object[] { max });
	}

	public static class Database {
		private final String mName;
		private final int mVersion;

		public Database(String name, int version) {
			mName = name;
			mVersion = version;
		}
	}

	/**
	 * A table: its name, its column definitions ("name TYPE [constraints]") and its default order
	 * (may be null).
	 */
	public static class Table {
		private final String mName;
		private final String[] mColumns;
		private final String mOrder;

		public Table(String name, String[] columns) {
			this(name, columns, null);
		}

		public Table(String name, String[] columns, String order) {
			mName = name;
			mColumns = columns;
			mOrder = order;
		}

		public String getName() {
			return mName;
		}

		String[] columnNames() {
			String[] names = new String[mColumns.length];
			for (int i = 0; i < names.length; i++) {
				// Leading spaces are trimmed first, so the split does not yield an empty first
				// word.
				names[i] = mColumns[i].trim().split("\\s+")[0];
			}
			return names;
		}

		String createSQL() {
			// Example: Table("news", {"title TEXT", "views INTEGER"}) gives CREATE TABLE IF NOT
			// EXISTS news (id INTEGER PRIMARY KEY, title TEXT, views INTEGER).
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName + " (id INTEGER PRIMARY KEY");
			for (String column : mColumns) {
				sql.append(", ").append(column);
			}
			return sql.append(")").toString();
		}
	}
}
