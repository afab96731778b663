/*
 * Wraps a stream so that skip keeps calling the wrapped stream's skip until all requested bytes
 * are passed or the stream ends.
 */
package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for BitmapFactory.decodeStream whose skip() skips all the bytes asked for: a
 * network stream may skip fewer (or none) before its data arrives, which breaks image decoding.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;

		while (skipped < n) {
			// Asks only for what is still missing, e.g. n = 10 after 4 skipped asks for 6.
			long step = in.skip(n - skipped);

			if (step == 0) {
				// nothing skipped: read one byte to tell a slow stream from the end of it
				if (read() < 0)
					break;
				// The byte just read counts as one skipped byte.
				step = 1;
			}

			skipped += step;
		}

		// Less than n only when the stream ended first.
		return skipped;
	}
}
