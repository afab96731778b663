package air.Novinarnica.base;

import air.Novinarnica.AppActivity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Helps the implementation of the search in small situations. This is the basic version of such feature.
 */
public abstract class SearchHelper {
	private String                 mTerm;
	private final AppActivity mActivity;
	private final EditText         mEditSearch;
	private final String[]         mFields;

	/**
	 * Creates the search helper. searchableFields represents list of the columns from the table to be included in
	 * filtering and search. Pass NULL as the state to just create the search and empty it.
	 */
	public SearchHelper(final EditText searchBox, String[] searchableFields, final Bundle state) {
		// The search box must belong to an AppActivity, otherwise this cast throws.
		mActivity = (AppActivity) searchBox.getContext();
		mEditSearch = searchBox;
		mFields = searchableFields;
		// Reads the "term" key written by saveTerm. A missing state or term starts from "".
		if (state != null)
			mTerm = state.getString("term");
		if (mTerm == null)
			mTerm = "";
		mEditSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Every text change, including the setText in reload, runs onSearch again.
				mTerm = mEditSearch.getText().toString();
				onSearch();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mActivity.setKeyboardAction(mEditSearch, EditorInfo.IME_ACTION_SEARCH, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.hideKeyboard();
			}
		});
	}

	/**
	 * This action is performed when user initiates the search or filtering.
	 */
	public abstract void onSearch();

	/**
	 * Get WHERE condition for the search. Override this method to change thr search algorithm. By default, this
	 * method searches on basis of the * fields passed into constructor.
	 */
	protected String getCondition() {
		if (mTerm.equals(""))
			return "";
		// Single quotes are doubled so the term stays inside the SQL literal, and % makes it a
		// substring match, e.g. O'Neil gives '%O''Neil%'. Fields are backtick-quoted and joined
		// with OR. No fields yields "".
		String term = "'%" + mTerm.replaceAll("'", "''") + "%'";
		StringBuilder where = new StringBuilder();
		for (String field : mFields) {
			if (where.length() > 0)
				where.append(" OR ");
			where.append("`" + field + "` LIKE " + term);
		}
		return where.toString();
	}

	/**
	 * Reload the last search. Note that search, once successful, is always performed when the term changes. If there
	 * is no term which may be used for the search, do nothing and return FALSE.
	 */
	public boolean reload() {
		if (mTerm != null && !mTerm.equals("")) {
			mEditSearch.setText(mTerm);
			return true;
		}
		return false;
	}

	/** This will save state of your search. Pass a non-null Bundle to save. */
	public void saveTerm(Bundle outState) {
		// Saves the box's current text, and outState must be non-null.
		outState.putString("term", mEditSearch.getText().toString());
	}
}
