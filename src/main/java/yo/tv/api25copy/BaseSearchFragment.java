/*
 * Builds the search screen in code: a SearchBar above a vertical list of row views inside a
 * ScrollView. The rows are rebuilt from the provider's ObjectAdapter whenever it reports a change,
 * and each row view is created and bound by the adapter's presenter for that item. Query changes
 * and submissions from the bar, from setSearchQuery and from speech all go to the ResultProvider.
 * Title, provider and a pending query set before the view exists are kept in fields and applied in
 * onCreateView.
 */
package yo.tv.api25copy;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.SpeechRecognitionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A search screen: the search bar on top and the result rows below it. The ResultProvider gives
 * the rows and hears every change of the query; a click on a row goes to the item click listener
 * with the row's header as the item.
 */
public class BaseSearchFragment extends Fragment {

    /**
     * Supplies the result rows and receives the queries; the boolean results of its two callbacks
     * are ignored here.
     */
    public interface ResultProvider {
        ObjectAdapter getResultsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    private SearchBar searchBar;
    private LinearLayout rowsView;
    private ResultProvider provider;
    private ObjectAdapter resultsAdapter;
    private OnItemViewClickedListener itemClickedListener;
    private SpeechRecognitionCallback speechRecognitionCallback;
    private String title;
    /**
     * Holds a query asked for before onCreateView; only the most recent one is kept, together with
     * its submit flag.
     */
    private String pendingQuery;
    private boolean pendingSubmit;
    /**
     * These are parallel lists: the holder at index i was made by the presenter at index i, so
     * clearRows can give each holder back to its own presenter.
     */
    private final List<Presenter.ViewHolder> rowHolders = new ArrayList<>();
    private final List<Presenter> rowPresenters = new ArrayList<>();

    /**
     * Any change the adapter reports, including item range changes that DataObserver routes to
     * onChanged by default, rebuilds all rows.
     */
    private final ObjectAdapter.DataObserver adapterObserver = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            updateRows();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        searchBar = new SearchBar(inflater.getContext());
        searchBar.setTitle(title);
        searchBar.setSearchBarListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchQueryChange(String query) {
                if (provider != null) provider.onQueryTextChange(query);
            }

            @Override
            public void onSearchQuerySubmit(String query) {
                if (provider != null) provider.onQueryTextSubmit(query);
            }

            @Override
            public void onKeyboardDismiss(String query) {
            }
        });
        searchBar.setOnSpeechOrbClickedListener(v -> startRecognition());
        root.addView(searchBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(inflater.getContext());
        rowsView = new LinearLayout(inflater.getContext());
        rowsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rowsView);
        // Zero height with weight 1 gives the scroll view all the height the search bar leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Builds rows for an adapter that was set before the view existed.
        updateRows();
        if (pendingQuery != null) {
            String query = pendingQuery;
            // The field is cleared before the call; with searchBar now set, setSearchQuery applies
            // the query instead of storing it again.
            pendingQuery = null;
            setSearchQuery(query, pendingSubmit);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // This must run before rowsView is set to null, because clearRows does nothing without it.
        clearRows();
        searchBar = null;
        rowsView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The observer stays registered while the view is re-created, since updateRows just
        // returns while there is no view; it is dropped only here or when the adapter changes.
        if (resultsAdapter != null) resultsAdapter.unregisterObserver(adapterObserver);
        super.onDestroy();
    }

    public void setTitle(String title) {
        this.title = title;
        if (searchBar != null) searchBar.setTitle(title);
    }

    public String getTitle() {
        return title;
    }

    public void setResultProvider(ResultProvider provider) {
        this.provider = provider;
        // The adapter is read once, here; a different adapter returned by the provider later is
        // picked up only by another call to this method.
        ObjectAdapter adapter = provider == null ? null : provider.getResultsAdapter();
        // Passing the same adapter again causes no second registration and no rebuild; a null
        // provider unregisters the observer and empties the rows.
        if (adapter != resultsAdapter) {
            if (resultsAdapter != null) resultsAdapter.unregisterObserver(adapterObserver);
            resultsAdapter = adapter;
            if (resultsAdapter != null) resultsAdapter.registerObserver(adapterObserver);
            updateRows();
        }
    }

    public void setOnItemClickedListener(OnItemViewClickedListener listener) {
        this.itemClickedListener = listener;
    }

    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        this.speechRecognitionCallback = callback;
    }

    public Intent getRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Partial results let the recognizer report text while the user is still speaking.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        if (title != null) intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title);
        return intent;
    }

    /**
     * The recognizer's best match becomes the query.
     */
    public void setSearchQuery(Intent intent, boolean submit) {
        // A null intent or an empty result list leaves the query unchanged.
        ArrayList<String> matches = intent == null ? null : intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches != null && !matches.isEmpty()) {
            setSearchQuery(matches.get(0), submit);
        }
    }

    public void setSearchQuery(String query, boolean submit) {
        if (searchBar == null) {
            // With no view yet, the query is stored and applied in onCreateView, and the provider
            // hears nothing until then.
            pendingQuery = query;
            pendingSubmit = submit;
            return;
        }
        searchBar.setSearchQuery(query);
        // Without a provider, the text still appears in the bar.
        if (provider == null) return;
        if (submit) {
            provider.onQueryTextSubmit(query);
        } else {
            provider.onQueryTextChange(query);
        }
    }

    public void startRecognition() {
        if (speechRecognitionCallback != null) {
            speechRecognitionCallback.recognizeSpeech();
            return;
        }
        // Without a callback, the platform recognizer activity is started, and its result comes
        // back with request code 0.
        startActivityForResult(getRecognizerIntent(), 0);
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }

    public SearchOrbView getSpeechOrbView() {
        // These three getters need the view: searchBar is null before onCreateView and after
        // onDestroyView.
        return searchBar.getSpeechOrbView();
    }

    public View getSearchBarItemsView() {
        return searchBar.getItemsView();
    }

    public View getSearchTextEditor() {
        return searchBar.getSearchTextEditor();
    }

    private void clearRows() {
        if (rowsView == null) return;
        // Each holder is unbound by its own presenter before its view is removed.
        for (int i = 0; i < rowHolders.size(); i++) {
            rowPresenters.get(i).onUnbindViewHolder(rowHolders.get(i));
        }
        rowHolders.clear();
        rowPresenters.clear();
        rowsView.removeAllViews();
    }

    private void updateRows() {
        if (rowsView == null) return;
        clearRows();
        if (resultsAdapter == null) return;
        int n = resultsAdapter.size();
        for (int i = 0; i < n; i++) {
            final Object item = resultsAdapter.get(i);
            Presenter presenter = resultsAdapter.getPresenter(item);
            final Presenter.ViewHolder holder = presenter.onCreateViewHolder(rowsView);
            presenter.onBindViewHolder(holder, item);
            // Rows are made focusable and clickable so the remote's D-pad can reach and press each
            // one.
            holder.view.setFocusable(true);
            holder.view.setClickable(true);
            holder.view.setOnClickListener(v -> onRowClicked(holder, item));
            rowHolders.add(holder);
            rowPresenters.add(presenter);
            rowsView.addView(holder.view);
        }
    }

    private void onRowClicked(Presenter.ViewHolder holder, Object item) {
        if (itemClickedListener == null) return;
        Row row = item instanceof Row ? (Row) item : null;
        // A Row with a header reports the header as the clicked item; any other item reports
        // itself.
        Object clicked = row != null && row.getHeaderItem() != null ? row.getHeaderItem() : item;
        // The row view holder is passed only when the presenter produced a
        // RowPresenter.ViewHolder; otherwise it is null.
        RowPresenter.ViewHolder rowHolder = holder instanceof RowPresenter.ViewHolder ? (RowPresenter.ViewHolder) holder : null;
        itemClickedListener.onItemClicked(holder, clicked, rowHolder, row);
    }
}
