// Stand-in for androidx.leanback (an AAR, not served as a jar): the search row: a speech orb and a text editor in an items view; the listener hears the
// query as it changes and when it is submitted.
package androidx.leanback.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchBar extends LinearLayout {

    public interface SearchBarListener {
        void onSearchQueryChange(String query);

        void onSearchQuerySubmit(String query);

        void onKeyboardDismiss(String query);
    }

    private final SearchOrbView speechOrbView;
    private final LinearLayout itemsView;
    private final EditText searchTextEditor;
    private SearchBarListener listener;
    private String searchQuery = "";
    private boolean settingQuery;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        speechOrbView = new SearchOrbView(context);
        speechOrbView.setImageResource(android.R.drawable.ic_btn_speak_now);
        int orb = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(speechOrbView, new LayoutParams(orb, orb));
        itemsView = new LinearLayout(context);
        LayoutParams itemsParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        itemsParams.setMarginStart(orb / 3);
        addView(itemsView, itemsParams);
        searchTextEditor = new EditText(context);
        searchTextEditor.setSingleLine(true);
        searchTextEditor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        itemsView.addView(searchTextEditor, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchTextEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchQuery = s.toString();
                if (!settingQuery && listener != null) listener.onSearchQueryChange(searchQuery);
            }
        });
        searchTextEditor.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP;
            // onKeyboardDismiss is never called here; leanback calls it when the editor's keyboard
            // is dismissed.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                if (listener != null) listener.onSearchQuerySubmit(searchQuery);
                return true;
            }
            return false;
        });
    }

    public void setSearchBarListener(SearchBarListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the text without telling the listener of a change.
     */
    public void setSearchQuery(String query) {
        // The flag silences the listener for this text; leanback's setSearchQuery reports a
        // changed query through onSearchQueryChange.
        settingQuery = true;
        searchQuery = query == null ? "" : query;
        searchTextEditor.setText(searchQuery);
        searchTextEditor.setSelection(searchQuery.length());
        settingQuery = false;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setTitle(String title) {
        // The title becomes the hint as is; leanback folds it into a localized search hint that
        // also changes in speech mode.
        searchTextEditor.setHint(title);
    }

    public void setOnSpeechOrbClickedListener(OnClickListener listener) {
        speechOrbView.setOnOrbClickedListener(listener);
    }

    public SearchOrbView getSpeechOrbView() {
        return speechOrbView;
    }

    public LinearLayout getItemsView() {
        return itemsView;
    }

    public EditText getSearchTextEditor() {
        return searchTextEditor;
    }
}
