/*
 * Stream helpers: closeSilently ignores null and never passes on an IOException or
 * RuntimeException thrown by close.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
	private IoUtils() {
	}

	/**
	 * Closes the stream, if any, and ignores an error in closing.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException | RuntimeException e) {
			// nothing to do
		}
	}
}
