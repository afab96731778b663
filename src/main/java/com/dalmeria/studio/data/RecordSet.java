/*
 * Holds an ordered list of Records, as produced by Record.convert for JSON arrays of objects and
 * by SQLModel.find for query results. Sorting, reversing and merging work in place and return the
 * same set, so calls can be chained, and toJSONArray goes back out through Record.toJSON.
 */
package com.dalmeria.studio.data;

import android.util.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of Records. sort, reverse and merge change the set in place and return it.
 */
public class RecordSet extends ArrayList<Record> {

	private static final long serialVersionUID = 1L;

	public RecordSet() {
	}

	public RecordSet(Record... records) {
		Collections.addAll(this, records);
	}

	/**
	 * Records are kept; maps and JSON objects (a parsed JSON array) are converted to Records.
	 */
	public RecordSet(List<?> list) {
		// Items that do not convert to a Record, such as text, numbers or nulls, are skipped, so
		// the set can be shorter than the list.
		for (Object item : list) {
			Object record = Record.convert(item);
			if (record instanceof Record) {
				add((Record) record);
			}
		}
	}

	public RecordSet sort(String key) {
		return sort(key, true);
	}

	/**
	 * Stable sort on the values under key: numerically when both are numbers, else as text
	 * ignoring case. A null key leaves the order as it is.
	 */
	public RecordSet sort(final String key, boolean ascending) {
		if (key == null) {
			return this;
		}

		Comparator<Record> comparator = new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				// A missing key reads as "", which is not a number, so such records compare as
				// text; e.g. "9" sorts before "10" numerically, but "10" sorts before "b" as text.
				String x = a.get(key), y = b.get(key);
				try {
					return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
				} catch (NumberFormatException e) {
					return x.compareToIgnoreCase(y);
				}
			}
		};

		// Collections.sort is stable, and the reversed comparator still gives 0 for ties, so equal
		// values keep their earlier order either way.
		Collections.sort(this, ascending ? comparator : Collections.reverseOrder(comparator));
		return this;
	}

	public RecordSet reverse() {
		Collections.reverse(this);
		return this;
	}

	public RecordSet merge(RecordSet other) {
		// Adds the same Record objects, not copies, after this set's own.
		addAll(other);
		return this;
	}

	/**
	 * A copy holding a copy of each record, so editing the copies leaves this set's records as
	 * they are.
	 */
	@Override
	public RecordSet clone() {
		RecordSet copy = new RecordSet();
		for (Record record : this) {
			// Record.clone is shallow, so nested records and sets inside each copy stay shared
			// with the original; null entries stay null.
			copy.add(record == null ? null : record.clone());
		}
		return copy;
	}

	public void debug() {
		Log.d("RecordSet", toString());
	}

	public JSONArray toJSONArray() {
		return (JSONArray) Record.toJSON(this);
	}

	/**
	 * A plain ArrayList (not a RecordSet) of the same records.
	 */
	public ArrayList<Record> toArrayList() {
		return new ArrayList<Record>(this);
	}
}
