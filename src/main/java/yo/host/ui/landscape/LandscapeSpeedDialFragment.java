/*
 * Drives the activity's speed-dial button for the landscape organizer from the parent fragment's
 * LandscapeOrganizerViewModel. FabState updates decide visibility and which actions (browse,
 * photos, camera) are rebuilt into the menu before it opens. ViewModeState updates drive the
 * tutorial: a showcase mask, a pulsing main button and, after the menu opens, pulsing child
 * buttons. All of these are torn down when the mode turns inactive. Action picks, main-button
 * clicks and toggles go back to the view model. The views are looked up in the activity, so its
 * layout must contain speedDial and speedDialOverlay, and this fragment must be nested in the
 * organizer fragment.
 */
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

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;

import app.R;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.event.model.events.FabState;
import yo.host.ui.landscape.event.model.events.ViewModeState;
import yo.lib.android.BaseFragment;
import yo.skyeraser.ui.transition.ViewTransitioner;

public class LandscapeSpeedDialFragment extends BaseFragment {
    private LandscapeOrganizerViewModel viewModel;
    private SpeedDialView speedDial;
    private MaterialShowcaseView showcase;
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
        // Both views come from the activity layout, not from the view this method inflates.
        SpeedDialOverlayLayout overlay = getActivity().findViewById(R.id.speedDialOverlay);

        // Scoped to the parent fragment, so this fragment shares the organizer's view model
        // instance.
        viewModel = ViewModelProviders.of(getParentFragment()).get(LandscapeOrganizerViewModel.class);

        speedDial = getActivity().findViewById(R.id.speedDial);
        speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setOverlayLayout(overlay);
        // Each action id is forwarded to one view model call. Returning false lets the dial close
        // after a pick.
        speedDial.setOnActionSelectedListener(speedDialActionItem -> {
            switch (speedDialActionItem.getId()) {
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

        // Clicks on the main button only ask the view model to toggle. In this class the dial
        // opens or closes only in updateSpeedDial, in response to FabState.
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
                // The pulse is posted so the children added by opening exist before
                // showChildButtons counts them. It happens once, while childButtons is still null.
                if (shouldShowSpeedDial()) {
                    speedDial.post(() -> showChildButtons());
                }
                viewModel.onFloatingHidden(open);
            }
        });

        viewModel.getFabState().observe(this, speedDialState -> {
            updateSpeedDial(speedDialState);
        });
        viewModel.getViewModeState().observe(this, this::onOverlayChanged);

        // A hint is requested once when the view is created; a tip is requested again on every
        // resume.
        viewModel.onHintRequested();

        return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onTipRequested();
    }

    /**
     * Returns false once child buttons are pulsing, and also when the view mode is unknown or not
     * expanded.
     */
    private boolean shouldShowSpeedDial() {
        if (childButtons != null) return false;

        ViewModeState value = viewModel.getViewModeState().getValue();
        return value == null ? false : value.expanded;
    }

    /**
     * A null or non-expanded state closes the menu. Otherwise the items are rebuilt in browse,
     * photos, camera order, each only when its flag is set, and the menu is opened.
     */
    private void updateSpeedDial(FabState state) {
        if (state != null) {
            speedDial.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        }

        if (state == null || !state.expanded) {
            speedDial.close();
            return;
        }

        // The items are cleared first, so repeated FabState updates do not stack duplicate items.
        speedDial.clearActionItems();
        if (state.openEnabled) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white).setLabel(LocaleManager.translate("Browse")).setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color)).create());
        }

        if (state.galleryAvailable) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library)
                    .setLabel(LocaleManager.translate("Photos"))
                    .setFabBackgroundColor(state.galleryColor)
                    .create());
        }

        if (state.openCameraEnabled) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera)
                    .setLabel(LocaleManager.translate("Camera"))
                    .setFabBackgroundColor(state.cameraColor)
                    .create());
        }

        ViewModeState viewModeState = viewModel.getViewModeState().getValue();
        // Opens at once unless the view mode is both active and expanded. In that case, any
        // pulsing main-button hint is stopped first, and the open waits for its finished event.
        if (viewModeState == null || !viewModeState.active || !viewModeState.expanded) {
            speedDial.open(true);
        } else {
            dismissTutorial(() -> {
                speedDial.open(true);
            });
        }
    }

    /**
     * An active, pending mode with no child pulse shows the showcase and pulses the main button. A
     * null or inactive mode stops the child pulse, hides the showcase and ends the main-button
     * hint.
     */
    private void onOverlayChanged(ViewModeState value) {
        if (childButtons == null && value!=null && value.active) {
            if (value.pending) {
                showShowcase(null);
                showFabHint();
            }
            else if (value.expanded) {
            }
        }
        else if (value==null || !value.active) {
            if (childButtons != null) {
                childButtons.hide();
                childButtons = null;
            }

            if (showcase != null) {
                showcase.hide();
                showcase = null;
            }
            hideHint();
        }
    }

    /**
     * At most one main-button pulse runs at a time; later calls return while one exists.
     */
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
     * With no hint running, onDone runs immediately. Otherwise it is attached once to the first
     * transitioner's finished event before the stop, and the field is cleared so a second call
     * runs onDone at once.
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

    /**
     * The mask targets the dial and closes on any touch. Dismissal clears the showcase field, and
     * firstStart, null from the only caller here, would run on display.
     */
    private void showShowcase(Runnable firstStart) {
        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(speedDial)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                        AppLog.logTagged("SpeedDialFragment", "onShowcaseDisplayed");
                        if (firstStart != null) {
                            firstStart.run();
                        }
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        AppLog.logTagged("SpeedDialFragment", "onShowcaseDismissed");
                        showcase = null;
                    }
                })
                .build();
        showcase.show(getActivity());
    }

    /**
     * Pulses the two children three and four from the end. Does nothing when there are fewer than
     * four children after the menu opens.
     */
    private void showChildButtons() {
        int childCount = speedDial.getChildCount();
        if (childCount < 4) return;
        childButtons = new ButtonGroup();
        // With 5 children, this pulses the children at indices 2 and 1.
        childButtons.buttons.add(new ViewTransitioner(speedDial.getChildAt(childCount - 3)));
        childButtons.buttons.add(new ViewTransitioner(speedDial.getChildAt(childCount - 4)));
        childButtons.show();
    }

    /**
     * Groups transitioners so they start pulsing and stop together.
     */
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
