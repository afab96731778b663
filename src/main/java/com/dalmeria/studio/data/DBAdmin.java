/*
 * Builds a plain screen in code that lists every table of the app's SQLite databases as a button.
 * __DBAdmin walks databaseList, skips journal side files, opens each database read-only and asks
 * sqlite_master for its table names. A button reopens its database, reads at most ROW_LIMIT rows
 * of its table and shows them as text below the buttons, with columns separated by bars.
 */
package com.dalmeria.studio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;

/**
 * Development screen: a button for each table of the app's databases; a button shows up to 100
 * rows of its table below the list.
 */
public class DBAdmin extends DalmeriaActivity {

	private static final int ROW_LIMIT = 100;

	private TextView mRows;

	/**
	 * All views are made here in code, without a layout resource.
	 */
	public void __DBAdmin() {
		ScrollView scroll = new ScrollView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		scroll.addView(layout);
		setContentView(scroll);

		for (final String database : databaseList()) {
			// Files ending in -journal, -wal or -shm belong to a database and are not opened on
			// their own.
			if (database.matches(".*-(journal|wal|shm)")) {
				continue;
			}
			SQLiteDatabase db = open(database);
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
			while (cursor.moveToNext()) {
				// Final copies so each button's listener shows its own database and table.
				final String table = cursor.getString(0);
				Button button = new Button(this);
				button.setText(database + " / " + table);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showRows(database, table);
					}
				});
				layout.addView(button);
			}
			cursor.close();
			// Each database is closed once its names are read; the buttons reopen it when tapped.
			db.close();
		}

		// Added after every button, so the rows appear at the end of the scroll.
		mRows = new TextView(this);
		mRows.setTypeface(Typeface.MONOSPACE);
		layout.addView(mRows);
	}

	private SQLiteDatabase open(String database) {
		// Read-only, so nothing on this screen changes the data.
		return SQLiteDatabase.openDatabase(getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private void showRows(String database, String table) {
		SQLiteDatabase db = open(database);
		// The table name is put in double quotes so names with spaces or keywords still work.
		Cursor cursor = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT " + ROW_LIMIT, null);
		StringBuilder text = new StringBuilder(table + " (first " + ROW_LIMIT + " rows)\n\n");
		text.append(TextUtils.join(" | ", cursor.getColumnNames())).append('\n');
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Blob cells print "[blob]" because getString cannot read them; a NULL cell prints
				// as "null".
				text.append(i > 0 ? " | " : "").append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "[blob]" : cursor.getString(i));
			}
			text.append('\n');
		}
		cursor.close();
		db.close();
		mRows.setText(text);
	}

	/**
	 * The base class's hooks are left empty for this screen.
	 */
	@Override
	protected void beforeAction() {
	}

	@Override
	protected void afterAction() {
	}

	@Override
	protected void onAlways() {
	}

	@Override
	protected void startApplication() {
	}
}
