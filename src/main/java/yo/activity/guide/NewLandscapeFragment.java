/*
 * Shows new landscapes as a vertical list of categories, each holding a horizontal row of square
 * thumbnails. The data comes from NewLandscapesViewModel: the fragment observes its landscape
 * items, asks it to refresh on create and on each resume, and calls onExit when stopped. Every row
 * shares one view pool and one thumbnail loader, both set up in onCreateView. Tapping a thumbnail
 * passes that landscape to the view model as the selection and clears showingList, which is later
 * handed to the loader's reset when the view is destroyed.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.display.Point2;

import app.R;
import yo.host.ui.landscape.LandscapeEntry;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.host.ui.landscape.thumbnail.ItemSizeCalculator;
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader;

public class NewLandscapeFragment extends androidx.fragment.app.Fragment {
    private NewLandscapesViewModel viewModel;
    private NewLandscapeFragment.CategoryAdapter categoryAdapter;
    private RecyclerView recyclerView;
    private View progressBar;
    /**
     * Shared by every row's horizontal list, so thumbnail views scrolled out of one category can
     * be reused in another.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Computed once per view creation and used both for the loader and for each item's width and
     * height.
     */
    private int landscapeSize;
    private LandscapeThumbnailLoader landscapeLoader;

    /**
     * Stays true unless a thumbnail is tapped; passed to landscapeLoader.reset in onDestroyView.
     */
    private boolean showingList = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.new_landscapes_fragment, container, false);

        // Sized before any adapter exists, since item creation reads landscapeSize.
        landscapeSize = ItemSizeCalculator.calculateItemSize(getActivity());
        landscapeLoader = new LandscapeThumbnailLoader(getActivity());
        landscapeLoader.setSize(new Point2(landscapeSize, landscapeSize));

        progressBar = content.findViewById(R.id.progress_bar);
        recyclerView = content.findViewById(R.id.categories);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        viewModel = ViewModelProviders.of(this).get(NewLandscapesViewModel.class);
        // Each posted list replaces the categories and hides the progress bar.
        viewModel.getLandscapeItems().observe(this, (lst) -> showLandscapes(lst));
        // Starts empty, so nothing is bound until the view model posts its first list.
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        recyclerView.setAdapter(categoryAdapter);

        viewModel.refreshShowcase();

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logTagged("NewLandscapeFragment", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreateView has already asked
        // for a refresh.
        viewModel.refreshShowcase();
    }

    @Override
    public void onStop() {
        // Called before super.onStop.
        viewModel.onExit();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        AppLog.logTagged("NewLandscapeFragment", "onDestroyView");
        landscapeLoader.reset(showingList);
        super.onDestroyView();
    }

    /**
     * Shows either the progress bar or the list, never both.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void showLandscapes(List<LandscapeViewModel> landscapes) {
        setLoading(false);

        categoryAdapter.categories = landscapes;
        // Rebinds every category row; each row then passes its list to its own adapter.
        categoryAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends RecyclerView.Adapter<NewLandscapeFragment.CategoryViewHolder> {
        private List<LandscapeViewModel> categories;

        public CategoryAdapter(List<LandscapeViewModel> categories) {
            this.categories = categories;
        }

        @NonNull
        @Override
        public NewLandscapeFragment.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View categoryView = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false);
            return new NewLandscapeFragment.CategoryViewHolder(categoryView);
        }

        @Override
        public void onBindViewHolder(@NonNull NewLandscapeFragment.CategoryViewHolder holder, int position) {
            holder.bind(position, categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final RecyclerView list;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            list = itemView.findViewById(R.id.list);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            list.setLayoutManager(layoutManager);
            list.setRecycledViewPool(recycledViewPool);
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // While a row is dragged or settling, the outer vertical list is frozen so it
                    // does not scroll along. It unfreezes when the row becomes idle.
                    NewLandscapeFragment.this.recyclerView.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                }

            });
        }

        public void bind(int position, LandscapeViewModel category) {
            title.setText(category.title);

            // A recycled holder already has an adapter, so later binds only swap the landscape
            // list into it.
            if (list.getAdapter() == null) {
                LandscapeAdapter adapter = new LandscapeAdapter(category.landscapes);
                list.setAdapter(adapter);
            }
            else {
                ((LandscapeAdapter) list.getAdapter()).setLandscapes(category.landscapes);
            }
        }
    }

    private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {
        /**
         * The empty default is replaced by the constructor argument.
         */
        private List<LandscapeEntry> landscapes = Collections.emptyList();

        public LandscapeAdapter(List<LandscapeEntry> landscapes) {
            this.landscapes = landscapes;
        }

        @NonNull
        @Override
        public LandscapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View landscapeView = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false);

            ViewGroup.LayoutParams params = landscapeView.getLayoutParams();
            // Items are squares of landscapeSize, the same size given to the loader.
            params.width = Math.round(landscapeSize);
            params.height = Math.round(landscapeSize);

            return new LandscapeViewHolder(landscapeView);
        }

        @Override
        public void onBindViewHolder(@NonNull LandscapeViewHolder holder, int position) {
            holder.bind(position, landscapes.get(position));
        }

        @Override
        public int getItemCount() {
            return landscapes.size();
        }

        public void setLandscapes(List<LandscapeEntry> landscapes) {
            this.landscapes = landscapes;
            notifyDataSetChanged();
        }
    }

    private class LandscapeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;

        public LandscapeViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bind(int position, LandscapeEntry landscape) {
            String manifestUrl = landscape.thumbnailUrl;

            // The placeholder is set first so that a recycled view never keeps the previous
            // thumbnail. Entries with an empty or null thumbnailUrl keep the placeholder.
            thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
            if (!TextUtils.isEmpty(manifestUrl)) {
                landscapeLoader.loadThumbnail(itemView.getContext(), position, landscape, thumbnail);
            }

            itemView.setOnClickListener((v) -> openLandscape(landscape));
        }

        private void openLandscape(LandscapeEntry landscape) {
            // Cleared before the selection is posted, so the later reset is told the list is no
            // longer shown.
            showingList = false;
            viewModel.setSelectedLandscape(landscape);
        }

    }

}
