/*
 * Checks one View against a built-in rule code or a custom listener. validates() returns the
 * rule's error message when the check fails, and null when it passes. Built-in rules read the view
 * given to setView, so setView must be called before validates for them to have any effect.
 */
package com.dalmeria.studio;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class Rule {

	public static final int NOT_EMPTY = 1;
	public static final int EMAIL = 2;
	public static final int NUMERIC = 3;
	public static final int POSITIVE = 4;
	public static final int FILESAFE = 5;

	private final String mMessage;
	private final int mRule;
	private View mView;
	private OnValidationListener mValidationListener;

	public Rule(int rule, String message) {
		mMessage = message;
		mRule = rule;
	}
	
	/**
	 * Listener rules ignore the view and the rule code. validates hands the whole result to
	 * onValidate.
	 */
	public Rule(OnValidationListener validationListener) {
		mMessage = null;
		mRule = -1;
		mValidationListener = validationListener;
	}

	public void setView(View view) {
		mView = view;
	}

	public View getView() {
		return mView;
	}

	/**
	 * The listener is tried first, then EditText, then CheckBox. Any other view, or a null view,
	 * passes. EditText text is trimmed, so "   " fails NOT_EMPTY.
	 */
	public String validates() {
		if (mValidationListener != null) {
			return mValidationListener.onValidate();
		} else if (mView instanceof EditText) {
			String value = ((EditText) mView).getText().toString().trim();
			try {
				switch (mRule) {
				case EMAIL:
					if (!Patterns.EMAIL_ADDRESS.matcher(value)
							.matches()) {
						return mMessage;
					}
					break;
				case NOT_EMPTY:
					if (value.equals("")) {
						return mMessage;
					}
					break;
				case NUMERIC:
					// The parsed value is unused: "12a" makes parseInt throw and the catch below
					// returns the message, while "-5" passes.
					Integer.parseInt(value);
					break;
				case POSITIVE:
					// "0" fails here, and "abc" fails through the catch.
					if (Integer.parseInt(value) < 1) {
						return mMessage;
					}
					break;
				case FILESAFE:
					if (value == null || Global.match("^[a-zA-Z0-9_ ]+$", value, 0) == null) {
						return mMessage;
					}
					break;
				}
			} catch (Exception e) {
				return mMessage;
			}
		} else if (mView instanceof CheckBox) {
			// For a CheckBox, NOT_EMPTY means the box must be checked. Other rule codes pass.
			if (mRule == NOT_EMPTY && !((CheckBox) mView).isChecked()) {
				return mMessage;
			}
		}
		return null;
	}
	
	public interface OnValidationListener {
		public String onValidate();
	}
}
