/*
 * Passes each bitmap through unchanged and keeps the given context; the shared Companion always
 * reports processing as unsupported.
 */
package yo.imaging;

import android.content.Context;
import android.graphics.Bitmap;

public final class BitmapProcessor {
	public static final Companion companion = new Companion();
	private final Context context;

	public BitmapProcessor(Context context) {
		this.context = context;
	}

	public final Bitmap process(Bitmap bitmap) {
		return bitmap;
	}

	public static final class Companion {
		private Companion() {
		}

		public final boolean isSupported() {
			return false;
		}
	}
}
