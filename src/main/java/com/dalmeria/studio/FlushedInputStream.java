package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip(n) keeps skipping until n bytes are skipped or the stream ends,
 * as the bitmap decoder expects.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		// An n of 0 or less returns 0 at once.
		while (total < n) {
			long skipped = in.skip(n - total);
			// skip may return 0 before the end; reading one byte tells a stalled stream from an
			// ended one.
			if (skipped == 0) {
				if (read() < 0) break; // end of stream
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
