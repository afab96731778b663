/*
 * Appends text pieces to one SpannableStringBuilder, applying the given spans over each piece
 * alone, and hands out a copy as a Spannable.
 */
package com.dalmeria.studio;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

/**
 * Builds styled text piece by piece: each piece gets its own spans, covering just that piece
 * (spans already in a Spanned piece are kept).
 */
public class SpannableBuilder {

	private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

	public SpannableBuilder() {
	}

	public SpannableBuilder(CharSequence text, Object... spans) {
		append(text, spans);
	}

	public SpannableBuilder append(CharSequence text, Object... spans) {
		// E.g. after "ab", appending "cd" with a bold span puts bold on positions 2 to 4 only.
		int start = mBuilder.length();
		mBuilder.append(text);

		for (Object span : spans)
			mBuilder.setSpan(span, start, mBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return this;
	}

	public Spannable toSpannable() {
		// A SpannableString copy, so later appends do not change what was returned.
		return new SpannableString(mBuilder);
	}
}
