/*
 * Makes bulk reads and skips loop over the wrapped stream until the requested count is met or the
 * stream ends.
 */
package com.pridevia.imageloader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream whose bulk read and skip keep going until the full count is done or the
 * stream ends, so a decoder never sees a short read from a slow network stream.
 */
public class BlockingFilterInputStream extends FilterInputStream {

	public BlockingFilterInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Returns fewer than count bytes only at the end of the stream, and -1 when nothing was left.
	 */
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			int n = super.read(buffer, offset + total, count - total);
			if (n == -1) {
				break;
			}
			total += n;
		}
		// Example: for count 10, underlying reads of 4 and then 6 give 10. If the stream ends
		// after the 4, this returns 4 and the next call returns -1. A count of 0 returns 0.
		return (total == 0 && count > 0) ? -1 : total;
	}

	/**
	 * A skip of 0 may just mean no data is there yet, so one byte is read to tell that from the
	 * end of the stream.
	 */
	@Override
	public long skip(long count) throws IOException {
		long total = 0;
		while (total < count) {
			long n = super.skip(count - total);
			if (n == 0) {
				if (read() == -1) {
					break;
				}
				// The byte just read counts as one byte skipped.
				n = 1;
			}
			total += n;
		}
		return total;
	}
}
