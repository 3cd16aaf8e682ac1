/*
 * EditText that reports a back key release, checked before the soft keyboard handles the key, to
 * an ImeBackListener with the current text, then dispatches the event as a normal key and returns
 * that result.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class LocationSearchEditText extends AppCompatEditText {

    public LocationSearchEditText(Context context) {
        super(context);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release notifies, so one back press calls the listener once.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
            }
        }
        return super.dispatchKeyEvent(event);

    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    public abstract static class ImeBackListener
    {
        public abstract void onImeBack(LocationSearchEditText editText, String text);
    }

    /**
     * Null until setOnEditTextImeBackListener is called; until then back keys only pass through.
     */
    private ImeBackListener imeBackListener;
}
