package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import i.a.a.a.f_2;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;

import app.R;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.event.data.model.SpeedDialState;
import yo.host.ui.landscape.event.data.model.ViewModeState;
import yo.lib.android.BaseFragment;
import yo.skyeraser.ui.transition.ViewTransitioner;

/**
 * Controls the activity's speed-dial FAB and its pulse hints. The view model is shared with the
 * parent fragment.
 */
public class LandscapeSpeedDialFragment extends BaseFragment {
    private LandscapeOrganizerViewModel viewModel;
    private SpeedDialView speedDial;
    private f_2 showcase;
    private ButtonGroup childButtons;
    private ButtonGroup fabButtons;

    {
        setLogTag("SpeedDialFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The overlay and the FAB belong to the activity layout, not to this fragment's inflated
        // view.
        SpeedDialOverlayLayout overlay = getActivity().findViewById(R.id.speedDialOverlay);

        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);

        speedDial = getActivity().findViewById(R.id.speedDial);
        speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setOverlayLayout(overlay);
        speedDial.setOnActionSelectedListener(speedDialActionItem -> {
            // The browse item calls onCameraClick. Returning false lets the speed dial handle
            // closing the menu itself.
            switch (speedDialActionItem.a()) {
                case R.id.browse: {
                    viewModel.onCameraClick();
                    break;
                }
                case R.id.device_gallery:
                    viewModel.onBrowseForPhoto();
                    break;
                case R.id.camera:
                    viewModel.onOpenCamera();
                    break;
            }
            return false;
        });

        speedDial.getMainFab().setOnClickListener(v -> {
            viewModel.toggleFabMenu();
        });

        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean open) {
                // Child views exist only after the toggle, so the pulse is posted to run after
                // layout. It is skipped once childButtons is set.
                if (shouldShowSpeedDial()) {
                    speedDial.post(() -> showChildButtons());
                }
                viewModel.onFloatingHidden(open);
            }
        });

        viewModel.getSpeedDialState().observe(this, speedDialState -> {
            updateSpeedDial(speedDialState);
        });
        viewModel.getViewModeState().observe(this, this::onOverlayChanged);

        viewModel.updateFab();

        return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onTipRequested();
    }

    /**
     * Returns false once the child pulse has started, so the buttons pulse at most once per active
     * overlay.
     */
    private boolean shouldShowSpeedDial() {
        if (childButtons != null) return false;

        ViewModeState value = viewModel.getViewModeState().getValue();
        return value == null ? false : value.shown;
    }

    private void updateSpeedDial(SpeedDialState state) {
        if (state != null) {
            speedDial.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        }

        // A null state, or a state without buttons, clears the menu. Visibility is applied only
        // for a non-null state.
        if (state == null || !state.hasButtons) {
            speedDial.c();
            return;
        }

        // Removes all items before re-adding them so repeated updates do not duplicate entries.
        speedDial.a();
        if (state.showBrowse) {
            speedDial.a(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white).a(LocaleManager.translate("Browse")).a(ContextCompat.getColor(getActivity(), R.color.fab_color)).create());
        }

        if (state.showGallery) {
            speedDial.a(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library)
                    .a(LocaleManager.translate("Photos"))
                    .a(state.galleryColor)
                    .create());
        }

        if (state.showCamera) {
            speedDial.a(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera)
                    .a(LocaleManager.translate("Camera"))
                    .a(state.cameraColor)
                    .create());
        }

        ViewModeState viewModeState = viewModel.getViewModeState().getValue();
        // Outside an active, shown overlay the menu is updated at once. Otherwise it waits until
        // the FAB hint's pulse has finished.
        if (viewModeState == null || !viewModeState.active || !viewModeState.shown) {
            speedDial.a(true);
        } else if (fabButtons != null) {
            dismissTutorial(() -> {
                speedDial.a(true);
            });
        }
    }

    private void onOverlayChanged(ViewModeState value) {
        if (childButtons == null && value!=null && value.active) {
            if (value.showTip) {
                showShowcase(null);
                showFabHint();
            }
            else if (value.shown) {
            }
        }
        else if (value==null || !value.active) {
            if (childButtons != null) {
                childButtons.hide();
                childButtons = null;
            }

            if (showcase != null) {
                showcase.b();
                showcase = null;
            }
            hideHint();
        }
    }

    private void showFabHint() {
        if (fabButtons != null) return;

        fabButtons = new ButtonGroup();
        fabButtons.buttons.add(new ViewTransitioner(speedDial));
        fabButtons.show();
    }

    private void hideHint() {
        dismissTutorial(null);
    }

    /**
     * Runs onDone at once when no hint is active. Otherwise it runs when the first button's
     * transition finishes.
     */
    private void dismissTutorial(Runnable onDone) {
        if (fabButtons == null) {
            if (onDone != null) onDone.run();
            return;
        }

        fabButtons.buttons.get(0).finished.addOnce((Listener<Event>) e -> {
            if (onDone != null) {
                onDone.run();
            }
        });
        fabButtons.hide();
        fabButtons = null;
    }

    private void showShowcase(Runnable firstStart) {
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        showcase = new f_2.a_2(getActivity())
                .a(speedDial)
                .a(backgroundColor)
                .a(true)
                .b(true)
                .a(new i.a.a.a.e_2() {
                    @Override
                    public void a(f_2 showcaseView) {
                        AppLog.logTagged("SpeedDialFragment", "onShowcaseDisplayed");
                        if (firstStart != null) {
                            firstStart.run();
                        }
                    }

                    @Override
                    public void b(f_2 showcaseView) {
                        AppLog.logTagged("SpeedDialFragment", "onShowcaseDismissed");
                        showcase = null;
                    }
                })
                .a();
        showcase.a(getActivity());
    }

    /**
     * Pulses the two children three and four from the end, which assumes at least four children
     * after the menu opens.
     */
    private void showChildButtons() {
        int childCount = speedDial.getChildCount();
        childButtons = new ButtonGroup();
        childButtons.buttons.add(new ViewTransitioner(speedDial.getChildAt(childCount - 3)));
        childButtons.buttons.add(new ViewTransitioner(speedDial.getChildAt(childCount - 4)));
        childButtons.show();
    }

    private static class ButtonGroup {
        public List<ViewTransitioner> buttons = new ArrayList<>();

        public void show() {
            for (ViewTransitioner button: buttons) {
                button.pulse();
            }
        }

        public void hide() {
            for (ViewTransitioner button: buttons) {
                button.stop();
            }
        }

    }

}
