/*
 * A location search panel with an edit field, a suggestion list, and progress, error, no-results,
 * hint and use-current-location sections, whose visibility setState switches between five states.
 * init must run once after the layout's children exist, because it looks up every child view and
 * wires the listeners that every other method relies on. User actions leave the view only as
 * dispatches on the public EventDispatcher fields, for example typing through onQueryChanged,
 * submitting, swiping a row away and clicking rows, and dispose clears them all. An inner adapter
 * maps each LocationItem to a view type that picks the row layout and whether the row can be
 * swiped, and a view holder binds the item's fields.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import rs.lib.android.util.ViewMatrixUtil;
import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;
import rs.lib.collect.CollectionUtils;
import rs.lib.locale.LocaleManager;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;

import app.R;

/**
 * Most public methods assert the main thread, so call them only from there, and only after init.
 */
public class LocationSearchView extends RelativeLayout {

  // View states accepted by setState()
  private static final int NORMAL = 0;
  private static final int LOADING = 1;
  private static final int ERROR = 2;
  private static final int NO_RESULTS = 3;
  private static final int HOME = 4;

  /**
   * Handles swipe-to-remove on suggestionList; created and attached in init.
   */
  private ItemTouchHelper touchHelper;

  /**
   * Set at the start of init and reported by isInitialized, so callers can tell whether the child
   * view fields have been filled.
   */
  private boolean initialized;
  private View buttonSection;
  private View separatorView;
  private View suggestionsSection;
  private LocationSearchEditText editor;
  private RecyclerView suggestionList;
  private LayoutInflater inflater;
  private View hintSection;
  private View voiceButton;
  private View clearButton;
  private boolean voiceEnabled;
  /**
   * Tracked by hand rather than asked of the input method: set true on an editor click and after
   * showKeyboard's delayed call, and false on IME back and on a forced hide.
   */
  private boolean keyboardShown;
  private View progressSection;
  private View errorSection;
  private TextView errorMessage;
  private View noResultsSection;
  /**
   * Starts at NORMAL, so a first setState(NORMAL) returns early and leaves every section as the
   * layout declared it.
   */
  private int currentState = 0;
  private TextView messageView;

  public EventDispatcher<Object> onBackClick = new EventDispatcher();
  public EventDispatcher<String> onQueryChanged = new EventDispatcher();
  public EventDispatcher<LocationItem> onItemClick = new EventDispatcher<>();
  public EventDispatcher<LocationItem> onItemInfoClick = new EventDispatcher<>();
  public EventDispatcher<String> onSubmit = new EventDispatcher();
  public EventDispatcher onVoiceClick = new EventDispatcher();
  public EventDispatcher<Object> onClearClick = new EventDispatcher();
  public EventDispatcher<Event> onRetryClick = new EventDispatcher<>();
  public EventDispatcher<LocationItem> onIconClick = new EventDispatcher<>();
  public EventDispatcher<LocationItem> onUseCurrentClick = new EventDispatcher<>();
  public EventDispatcher<Integer> onItemRemoved = new EventDispatcher<>();
  public EventDispatcher<Object> onUseCurrentLocation = new EventDispatcher<>();
  /**
   * True only while requestEditorFocus runs, so the focus listener ignores the focus change that
   * call causes.
   */
  private boolean suppressFocusChange;

  public LocationSearchView(Context context) {
    this(context, null);
  }

  public LocationSearchView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LocationSearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void init() {
    this.initialized = true;

    this.separatorView = this.findViewById(R.id.separator);

    this.inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");

    // Returning true consumes any touch that no child handles, so it stops at this panel and does
    // not reach the views behind it.
    this.setOnTouchListener((v, event) -> {
        logDebug("onTouch: intercepting");
        return true;
      }
    );

    this.buttonSection = this.findViewById(R.id.button_section);
    Button useCurrentButton = this.buttonSection.findViewById(R.id.use_current_button);
    useCurrentButton.setText(LocaleManager.translate("Use current location"));
    useCurrentButton.setOnClickListener(v -> {
        this.onUseCurrentLocation.dispatch(null);
      }
    );
    this.hintSection = this.findViewById(R.id.hint_section);
    this.editor = this.findViewById(R.id.editor);
    this.setDefaultHint();
    // Pressing back while the keyboard is up clears the flag, so the next focus gain shows the
    // keyboard again.
    this.editor.setOnEditTextImeBackListener(new LocationSearchEditText.ImeBackListener() {
      @Override
      public void onImeBack(LocationSearchEditText ctrl, String text) {
        keyboardShown = false;
      }
    });
    this.editor.setOnClickListener(v -> {
        this.keyboardShown = true;
      }
    );
    this.editor.addTextChangedListener(
      new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Swaps the trailing button on every edit: any text shows the clear button, and an empty
          // field shows the voice button.
          boolean hasText = s.length() > 0;
          if (hasText) {
            showClearButton();
          } else {
            showVoiceButton();
          }
          // Any edit hides the hint and forwards the full current text, including the empty string
          // produced when the search is cleared.
          hintSection.setVisibility(View.GONE);
          onQueryChanged.dispatch(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });

    // Only one action id is consumed: it dispatches the trimmed text, or an empty string when the
    // editor has no text. Any other action returns false and falls through to default handling.
    this.editor.setOnEditorActionListener((v, actionId, event) -> {
        boolean consumed = false;
        if (actionId == 3) {
          String text = editor.getText() == null ? "" : editor.getText().toString().trim();
          onSubmit.dispatch(text);
          consumed = true;
        }
        return consumed;
      }
    );
    // Focus gained while keyboardShown is false shows the keyboard. Every other case calls
    // hideKeyboard(false), which only logs, because that method acts only when force is true.
    this.editor.setOnFocusChangeListener((v, hasFocus) -> {
        if (LocationSearchView.this.suppressFocusChange) return;
        if (hasFocus && !keyboardShown) {
          showKeyboard();
        }
        else {
          hideKeyboard(false);
        }
      }
    );

    View backButton = this.findViewById(R.id.back_button);
    backButton.setOnClickListener(v -> {
        this.onBackClick.dispatch(null);
      }
    );

    // Mirrors the back arrow horizontally when the resource flag marks a right-to-left layout.
    boolean isRTL = this.getContext().getResources().getBoolean(R.bool.is_rtl);
    if (isRTL) {
      backButton.setRotationY(180.0f);
    }

    this.voiceButton = this.findViewById(R.id.voice_button);
    this.voiceButton.setOnClickListener(v -> {
        this.onVoiceClick.dispatch(null);
      }
    );

    this.clearButton = this.findViewById(R.id.clear_button);
    this.clearButton.setOnClickListener(v -> {
        clearSearch();
      }
    );

    this.suggestionsSection = this.findViewById(R.id.suggestions_section);

    this.suggestionList = this.findViewById(R.id.suggestion_list);
    LinearLayoutManager manager = new LinearLayoutManager(this.getContext(), 1, false);
    this.suggestionList.setLayoutManager(manager);


    // No drag directions and swipes to either side, so rows can be swiped away but never
    // reordered.
    ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // The cast holds because the adapter only ever creates SuggestionViewHolder rows.
        SuggestionViewHolder holder = (SuggestionViewHolder)viewHolder;

        // Only swipeable rows may be swiped away
        if (!holder.swipeable) return 0;

        return super.getMovementFlags(recyclerView, viewHolder);
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // A holder that has already left the adapter reports NO_POSITION and is ignored.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        LocationAdapter adapter = (LocationAdapter)suggestionList.getAdapter();
        List<LocationItem> itemList = adapter.items;
        // A position past the list end means the list changed under the swipe. Profiling builds
        // throw, and other builds log an analytics assert and return without removing anything.
        if (pos > itemList.size() - 1) {
          String error = String.format("Removing item that does NOT exist anymore: %d count %d", pos, itemList.size());
          if (BuildFlags.profilingEnabled) {
            throw new RuntimeException(error);
          }
          else {
            AppLog.logAnalyticsAssert("Recent remove problem", error);
            return;
          }
        }
        // Listeners receive the position before the item leaves the adapter list, then the list
        // entry is removed and the row is animated out.
        onItemRemoved.dispatch(pos);
        itemList.remove(pos);
        adapter.notifyItemRemoved(pos);
      }
    };
    this.touchHelper = new ItemTouchHelper(callback);

    this.touchHelper.attachToRecyclerView(this.suggestionList);

    this.suggestionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Starting to drag the list while the keyboard is marked shown forces it closed, so the
        // keyboard does not hide the rows being scrolled.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && keyboardShown) {
          hideKeyboard(true);
        }
      }
    });

    this.progressSection = this.findViewById(R.id.progress_section);

    this.errorSection = this.findViewById(R.id.error_section);
    Button retryButton = this.findViewById(R.id.retry_button);
    retryButton.setText(LocaleManager.translate("Retry"));
    retryButton.setOnClickListener(v -> {
        onRetryClick.dispatch((Event)null);
      }
    );
    this.errorMessage = this.findViewById(R.id.erro_message);
    this.errorMessage.setText(LocaleManager.translate("Error"));

    this.noResultsSection = this.findViewById(R.id.no_results_section);
    this.messageView = this.noResultsSection.findViewById(R.id.message);
  }

  private void logDebug(String message, Object... args) {
  }

  /**
   * Shows the soft keyboard after a short delay posted to the editor, and sets keyboardShown only
   * once that delayed call runs.
   */
  public void showKeyboard() {
    ObjectUtils.assertMainThread();

    AppLog.logTagged("LocationSearchView", "showKeyboard:");

    editor.postDelayed(() -> {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
      keyboardShown = true;
    }, 100l);
  }

  /**
   * Acts only when force is true and keyboardShown is set. It clears editor focus, hides the
   * keyboard for the editor's window and resets the flag. With force false it only logs.
   */
  public void hideKeyboard(boolean force) {
    AppLog.logFormatted("LocationSearchView", "hideKeyboard: force=%b", force);

    if (force && keyboardShown) {
      editor.clearFocus();
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
      keyboardShown = false;
    }
  }

  /**
   * Returns to NORMAL, empties the editor, and then tells listeners. The empty setText also fires
   * the text watcher, which dispatches onQueryChanged with an empty string.
   */
  public void clearSearch() {
    setState(NORMAL);
    resetEditor();
    onClearClick.dispatch(null);
  }

  private void resetEditor() {
    updateVoiceButton();
    editor.setText("");
  }

  private void showClearButton() {
    this.voiceButton.setVisibility(View.GONE);
    this.clearButton.setVisibility(View.VISIBLE);
  }

  private void showVoiceButton() {
    this.voiceButton.setVisibility(View.VISIBLE);
    this.clearButton.setVisibility(View.GONE);
  }

  /**
   * Forces the keyboard closed, empties the editor and returns to NORMAL, then explicitly hides
   * suggestions and the separator, because setState returns early when the state is already
   * NORMAL.
   */
  public void reset() {
    ObjectUtils.assertMainThread();
    hideKeyboard(true);
    editor.setText("");
    this.setState(NORMAL);
    suggestionsSection.setVisibility(GONE);
    separatorView.setVisibility(GONE);
    updateVoiceButton();
  }

  /**
   * Shows the voice button only when voice input is enabled, and always hides the clear button.
   */
  private void updateVoiceButton() {
    int visibilty = voiceEnabled ? VISIBLE : GONE;
    voiceButton.setVisibility(visibilty);
    clearButton.setVisibility(GONE);
  }

  /**
   * With suppress true, the focus listener skips the change that requestFocus triggers, so no
   * keyboard is shown. The flag is then reset so later focus changes are handled normally.
   */
  public void requestEditorFocus(boolean suppress) {
    this.suppressFocusChange = suppress;
    ObjectUtils.assertMainThread();
    editor.requestFocus();
    this.suppressFocusChange = false;
  }

  public void notifyItemChanged(int pos) {
    ObjectUtils.assertMainThread();

    suggestionList.getAdapter().notifyItemChanged(pos);
  }

  /**
   * Builds a new adapter from items when the list has none yet or when homeShown is true.
   * Otherwise the existing adapter is left as it is. Either way, the suggestions section and
   * separator are made visible.
   */
  public void showItems(List<LocationItem> items, boolean homeShown) {
    ObjectUtils.assertMainThread();

    RecyclerView.Adapter current = suggestionList.getAdapter();
    boolean create = current == null || homeShown;
    if (create) {
      LocationAdapter adapter = new LocationAdapter(items);
      suggestionList.setAdapter(adapter);
    }


    this.suggestionsSection.setVisibility(VISIBLE);
    separatorView.setVisibility(VISIBLE);
  }

  public void hideSuggestions() {
    ObjectUtils.assertMainThread();
    suggestionsSection.setVisibility(GONE);
  }

  /**
   * Only updates the voice button; the clear button is left as it is.
   */
  public void setVoiceEnabled(boolean enabled) {
    ObjectUtils.assertMainThread();
    this.voiceEnabled = enabled;
    int visibility = voiceEnabled ? VISIBLE : GONE;
    voiceButton.setVisibility(visibility);
  }

  /**
   * text must be non-null. Non-empty text puts the cursor at its end.
   */
  public void setText(String text) {
    ObjectUtils.assertMainThread();

    editor.setText(text);
    if (text.length() > 0) {
      editor.setSelection(this.editor.getText().length());
    }
  }

  /**
   * Sets the message before switching state, so the error section appears with the new text.
   */
  public void showError(String message) {
    ObjectUtils.assertMainThread();
    errorMessage.setText(message);
    setState(ERROR);
  }

  public void showNoResults(String message) {
    ObjectUtils.assertMainThread();
    messageView.setText(message);
    setState(NO_RESULTS);
  }

  /**
   * Requires an adapter created by showItems. It replaces the list reference without notifying the
   * RecyclerView, so callers must send the matching notify calls.
   */
  public void setItems(List<LocationItem> items) {
    ObjectUtils.assertMainThread();

    LocationAdapter adapter = (LocationAdapter)suggestionList.getAdapter();
    adapter.setItems(items);
  }

  public void notifyItemMoved(int oldPosition, int newPosition) {
    ObjectUtils.assertMainThread();
    suggestionList.getAdapter().notifyItemMoved(oldPosition, newPosition);
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** Scrolls the list so that the row at the position shows. */
  public void scrollTo(int position) {
    ObjectUtils.assertMainThread();
    // Does nothing when there is no adapter or the position is outside 0 to itemCount-1.
    if (suggestionList.getAdapter() == null || position < 0 || position >= suggestionList.getAdapter().getItemCount()) return;
    suggestionList.scrollToPosition(position);
  }

  /** Empties the list, keeping its adapter. */
  public void clearItems() {
    ObjectUtils.assertMainThread();
    LocationAdapter adapter = (LocationAdapter)suggestionList.getAdapter();
    if (adapter == null) return;
    // Unlike setItems, this notifies the list, so the rows disappear immediately.
    adapter.setItems(new ArrayList<LocationItem>());
    adapter.notifyDataSetChanged();
  }

  /** Lets the user type, or not. */
  public void setInputEnabled(boolean enabled) {
    editor.setEnabled(enabled);
  }

  public void showHint(String hintKey) {
    hintSection.setVisibility(VISIBLE);
    TextView text = hintSection.findViewById(R.id.hint);
    text.setText(hintKey);
  }

  /**
   * Calls removeAll on each of the twelve public dispatchers.
   */
  public void dispose() {
    this.onUseCurrentLocation.removeAll();
    this.onBackClick.removeAll();
    this.onClearClick.removeAll();
    this.onIconClick.removeAll();
    this.onQueryChanged.removeAll();
    this.onItemClick.removeAll();
    this.onItemInfoClick.removeAll();
    this.onSubmit.removeAll();
    this.onVoiceClick.removeAll();
    this.onRetryClick.removeAll();
    this.onUseCurrentClick.removeAll();
    this.onItemRemoved.removeAll();
  }

  public void setEditorHint(String hintKey) {
    editor.setHint(hintKey);
  }

  public void setDefaultHint() {
    editor.setHint(LocaleManager.translate("Location Search"));
  }

  /**
   * Ignores a call for the current state. NORMAL, LOADING, ERROR and NO_RESULTS each set all seven
   * sections explicitly, and any other value throws before currentState changes.
   */
  public void setState(int newState) {
    logDebug("setSubscriptionState: current=%d, new=%d", currentState, newState);
    ObjectUtils.assertMainThread();

    if (currentState == newState) return;

    switch (newState) {
      case NORMAL:
        errorSection.setVisibility(GONE);
        progressSection.setVisibility(GONE);
        noResultsSection.setVisibility(GONE);
        suggestionsSection.setVisibility(GONE);
        hintSection.setVisibility(GONE);
        separatorView.setVisibility(GONE);
        buttonSection.setVisibility(GONE);
        break;
      case LOADING:
        errorSection.setVisibility(GONE);
        progressSection.setVisibility(VISIBLE);
        noResultsSection.setVisibility(GONE);
        suggestionsSection.setVisibility(GONE);
        hintSection.setVisibility(GONE);
        separatorView.setVisibility(VISIBLE);
        buttonSection.setVisibility(GONE);
        break;
      case ERROR:
        errorSection.setVisibility(VISIBLE);
        progressSection.setVisibility(GONE);
        noResultsSection.setVisibility(GONE);
        suggestionsSection.setVisibility(GONE);
        hintSection.setVisibility(GONE);
        separatorView.setVisibility(VISIBLE);
        buttonSection.setVisibility(GONE);
        break;
      case NO_RESULTS:
        errorSection.setVisibility(GONE);
        progressSection.setVisibility(GONE);
        noResultsSection.setVisibility(VISIBLE);
        suggestionsSection.setVisibility(GONE);
        hintSection.setVisibility(GONE);
        separatorView.setVisibility(VISIBLE);
        buttonSection.setVisibility(GONE);
        break;
      // HOME hides nothing. It sets the "Home" hint and calls showItems with an empty list and
      // homeShown true, which always installs a new, empty adapter and shows the suggestions and
      // separator. It then shows the button section.
      case HOME:
        setEditorHint(LocaleManager.translate("Home"));
        showItems(Collections.emptyList(), true);
        buttonSection.setVisibility(VISIBLE);
        break;
      default:
        throw new IllegalArgumentException("Unknown state " + newState);
    }

    this.currentState = newState;

  }

  /**
   * Uses CollectionUtils.find with a predicate on each item's home flag, over the read-only list
   * from getItems.
   */
  public LocationItem getHomeItem() {
    return CollectionUtils.find(getItems(), new CollectionUtils.Predicate<LocationItem>() {
      @Override
      protected boolean condition() {
        return this.item.home;
      }
    });
  }

  /**
   * Returns an unmodifiable view over the adapter's list, or an empty list before any adapter
   * exists.
   */
  public List<LocationItem> getItems() {
    LocationAdapter adapter = (LocationAdapter)suggestionList.getAdapter();
    return adapter == null?
      Collections.emptyList():Collections.unmodifiableList(adapter.items);
  }

  public boolean isKeyboardShown() {
    return this.keyboardShown;
  }

  private class LocationAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by setItems and shrunk in place by onSwiped, so it must be a mutable list whenever
     * rows can be swiped.
     */
    private List<LocationItem> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindSuggestion((SuggestionViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return this.createSuggestionHolder(parent, viewType);
    }

    private LocationAdapter(List<LocationItem> items) {
      this.items = items;
    }

    /**
     * Home items get type 0 whatever their removable flag is. Other items get type 1 when
     * removable and type 2 otherwise. For example, home=false and removable=true gives 1.
     */
    @Override
    public int getItemViewType(int position) {
      LocationItem item = items.get(position);
      boolean isHome = item.home;
      return isHome?0:item.removable?1:2;
    }

    /**
     * Type 0 uses the home layout, and types 1 and 2 share the recent layout. Only type 1 is
     * swipeable, which getMovementFlags checks.
     */
    public LocationSearchView.SuggestionViewHolder createSuggestionHolder(ViewGroup parent, int viewType) {
      boolean swipeable = viewType == 1;
      boolean isHome = viewType == 0;
      int layout = isHome ? R.layout.location_search_home_item : R.layout.location_search_recent_item;
      View suggestion = LocationSearchView.this.inflater.inflate(layout, parent, false);
      LocationSearchView.SuggestionViewHolder holder = new LocationSearchView.SuggestionViewHolder(suggestion, swipeable);
      return holder;
    }

    public void bindSuggestion(LocationSearchView.SuggestionViewHolder holder, int position) {
      holder.bind(position, items.get(position));
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    public void setItems(List<LocationItem> items) {
      this.items = items;
    }
  }

  private class SuggestionViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final ImageView iconView;
    private final View infoButton;
    private final TextView summaryView;
    private final ProgressBar progressBar;
    private final Button useCurrentButton;
    public boolean swipeable;
    private final View useCurrentContainer;
    private final View weatherSection;
    private final TextView timeView;

    /**
     * Several of the looked-up views exist in only one of the two row layouts, so some fields may
     * be null; bind checks summaryView, weatherSection and timeView for that.
     */
    public SuggestionViewHolder(View itemView, boolean swipeable) {
      super(itemView);
      this.titleView = itemView.findViewById(R.id.title);
      this.iconView = itemView.findViewById(R.id.icon);
      this.infoButton = itemView.findViewById(R.id.info_button);
      this.summaryView = itemView.findViewById(R.id.summary);
      this.progressBar = itemView.findViewById(R.id.progress_bar);
      this.useCurrentButton = itemView.findViewById(R.id.use_current_button);
      this.useCurrentContainer = itemView.findViewById(R.id.use_current_button_container);
      this.swipeable = swipeable;
      this.weatherSection = itemView.findViewById(R.id.weather);
      this.timeView = itemView.findViewById(R.id.time);
    }

    /**
     * Rebinds every click listener on each call, so a recycled row always dispatches the item it
     * currently shows.
     */
    public void bind(int index, LocationItem item) {
      boolean isHome = item.home;

      titleView.setText(item.title);

      boolean loading = item.loading;

      // The icon shows only for a nonzero resource id while the item is not loading.
      boolean iconVisible = item.iconResId != 0 && !loading;
      iconView.setVisibility(iconVisible?View.VISIBLE:View.GONE);
      if (iconVisible) {
        iconView.setImageResource(item.iconResId);
      }

      infoButton.setVisibility(item.showInfo?VISIBLE:GONE);
      infoButton.setOnClickListener(v -> {
          onItemInfoClick.dispatch(item);
        }
      );

      // The icon is clickable only when it is visible and the item is removable. Otherwise it is
      // disabled and its listener is cleared.
      boolean iconActive = iconVisible && item.removable;
      if (iconActive) {
        iconView.setEnabled(true);
        iconView.setOnClickListener(v -> {
            onIconClick.dispatch(item);
          }
        );
      } else {
        iconView.setEnabled(false);
        iconView.setOnClickListener(null);
      }

      itemView.setOnClickListener(v -> {
          onItemClick.dispatch(item);
        }
      );

      boolean summaryVisible = !TextUtils.isEmpty(item.hint);
      // The use-current button applies only to home rows, which use the layout that contains it.
      boolean useCurrentVisible = isHome && item.showCurrentLocation;

      if (summaryView != null) summaryView.setVisibility(summaryVisible?VISIBLE:GONE);
      if (summaryVisible) {
        summaryView.setText(item.hint);
      }

      if (isHome) {
        progressBar.setVisibility(loading?VISIBLE:GONE);
        useCurrentButton.setVisibility(item.showCurrentLocation ? View.VISIBLE : View.GONE);
      }

      if (useCurrentVisible) {
        useCurrentButton.setCompoundDrawablesWithIntrinsicBounds(item.currentLocationIcon, 0, 0, 0);
        // The horizontal padding defaults to the double content margin dimension and becomes 64dp
        // when currentLocationClickable is set.
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        if (item.currentLocationClickable) {
          padding = ViewMatrixUtil.dpToPx(getContext(), 64);
        }
        useCurrentButton.setPadding(padding, 0, padding, 0);
        useCurrentButton.setText(item.currentLocationTitle);
        useCurrentButton.setOnClickListener(v -> {
            onUseCurrentClick.dispatch(item);
          }
        );
      }

      if (weatherSection != null) {
        // The section shows while weather is loading or when weather is present, but the
        // temperature and icon need actual weather. For example, weatherLoading=true with
        // weather=null shows only the spinner.
        boolean weatherVisible = item.weatherLoading || item.weather != null;
        weatherSection.setVisibility(weatherVisible ? VISIBLE : GONE);
        boolean temperatureVisible = item.weather != null;
        TextView temperatureView = weatherSection.findViewById(R.id.temperature);
        temperatureView.setVisibility(temperatureVisible ? VISIBLE : GONE);
        ImageView weatherIconView = weatherSection.findViewById(R.id.icon);
        weatherIconView.setVisibility(temperatureVisible ? VISIBLE : GONE);
        if (temperatureVisible) {
          temperatureView.setText(item.weather.getTemperature());
          weatherIconView.setImageResource(item.weather.getIconResId());
        }
        ProgressBar pi = weatherSection.findViewById(R.id.progress);
        pi.setVisibility(item.weatherLoading ? VISIBLE : GONE);
      }

      // The time shows only when the row layout has a time view and the item has time text.
      boolean timeVisible = timeView != null && item.timeText != null;

      if (timeView != null) timeView.setVisibility(timeVisible ? View.VISIBLE : View.GONE);
      if (timeVisible) {
        timeView.setText(item.timeText);
      }
    }
  }
}
