/*
 * Reads "preview_mode" from the arguments and calls setMode before super.onCreate runs; setBitmap
 * only forwards a ready bitmap to setPreloadedBitmap.
 */
package yo.skyeraser.ui.actions;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * A preview screen whose mode comes from the "preview_mode" argument (1 preview, 2 horizon
 * level, 3 pan and crop); a bitmap may be handed over to be shown as it is.
 */
public class PhotoFragment extends PreviewFragment2 {

    public PhotoFragment() {
        this("PhotoFragment");
    }

    protected PhotoFragment(String tag) {
        super(tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without the key, setMode is not called and the parent's own mode stays.
        if (args != null && args.containsKey("preview_mode")) {
            setMode(args.getInt("preview_mode", 1));
        }
        super.onCreate(savedInstanceState);
    }

    public void setBitmap(Bitmap bitmap) {
        setPreloadedBitmap(bitmap);
    }
}
