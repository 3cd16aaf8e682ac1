/*
 * Leads the user to newly added landscapes, either directly with a button guide or, when opened
 * from a notification, through a dialog that lists them first. launch calls postLaunch at once
 * unless openedFromNotification is set; in that case createTimer builds and shows the dialog. The
 * dialog's contents come from the NewLandscapesViewModel of the fragment in
 * R.id.fragment_container. Picking a landscape, pressing OK or cancelling records which landscape
 * to scroll to and calls postLaunch, while dismissing removes that fragment and finishes the
 * guide. postLaunch switches to the home location if needed and shows a button guide whose action
 * opens the landscape organizer with the stored scroll extras.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.collect.CollectionUtils;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;

import yo.activity.MainFragment;
import app.AppController;
import app.R;
import yo.app.hud.ButtonGuideController;
import yo.app.hud.LandscapeGuideHelper;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeViewModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * Guide that points the user to newly added landscapes.
 */
public class NewLandscapesGuide extends TimedGuide {
    /**
     * Dialog shown by createTimer. The dismiss listener clears it, so onFinish only cancels a
     * dialog that is still held.
     */
    private Dialog dialog;
    private Button okButton;
    /**
     * Landscape id passed to the organizer as extra_scroll_to_landscape. It is set either by the
     * selection observer or by onOkPressed.
     */
    private String scrollToLandscapeId;
    /**
     * Passed as extra_scroll_to_middle. onOkPressed always sets it true, while the selection
     * observer sets it true only when the chosen landscape's category is "newww".
     */
    private boolean scrollToMiddle;
    /**
     * Set by the caller before launch; when true, launch takes the dialog path instead of going
     * straight to the button guide.
     */
    public boolean openedFromNotification = false;

    public NewLandscapesGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.log("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        AppLog.log("NewLandscapesGuide.doFinish(), myDialog=" + dialog);
        if (dialog != null) {
            // Clearing the show listener first means any later show callback of this dialog does
            // nothing.
            dialog.setOnShowListener(null);
            dialog.cancel();
        }
    }

    @Override
    protected void launch() {
        AppLog.log("NewLandscapesGuide.launch(), this.instant=" + startImmediately);
        AppLog.log("log...\n" + debugLog);
        if (!openedFromNotification) {
            postLaunch();
        } else {
            createTimer();
        }
    }

    /**
     * Builds and shows the new-landscapes dialog used on the notification path. The OK button
     * stays disabled until the view model holds a landscape list.
     */
    private void createTimer() {
        AppLog.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");

        Bundle bundle = new Bundle();

        Engine.getInstance().firebaseAnalytics.logEvent("new_landscapes_open_intern_notif", bundle);


        String title = LocaleManager.translate("New landscapes added");
        LayoutInflater inflater = LayoutInflater.from(controller.getGuideActivity().getMainActivity());
        View view = inflater.inflate(R.layout.new_landscapes_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getGuideActivity().getActivity());
        builder
                .setView(view)
                .setTitle(title)
                .setCancelable(true);

        Dialog dialog = builder.create();

        okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setEnabled(false);
        okButton.setText(LocaleManager.translate("Try"));
        // OK records the scroll target and queues postLaunch, then dismisses the dialog, which
        // runs the dismiss listener.
        okButton.setOnClickListener(view1 -> {
            onOkPressed();
            dialog.dismiss();
        });

        FragmentManager fragmentManager = controller.getGuideActivity().getFragmentManager();
        // Without a fragment manager the dialog is never shown: profiling builds throw, and other
        // builds log and return.
        if (fragmentManager == null) {
            if (BuildFlags.profilingEnabled) throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            AppLog.assertLabeled("FragmentManager null in NewLandscapesGuide");
            return;
        }

        // Dismissal is the dialog's single exit. It removes whatever fragment sits in
        // R.id.fragment_container, clears the field and finishes the guide, and after dispose it
        // does nothing.
        dialog.setOnDismissListener(di -> {
            AppLog.log("NewLandscapesGuide, dialog.onDismiss()");

            if (disposed) return;

            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            this.dialog = null;
            finish();
        });

        // Back or an outside touch counts as OK, so the landscape picked by getSelectedLandscapeId
        // becomes the scroll target.
        dialog.setOnCancelListener(di -> {
            if (disposed) return;
            onOkPressed();
        });

        dialog.setOnShowListener(di -> {

            AppLog.log("NewLandscapesGuide, dialog.onShow()");

            // Returns after reporting the case when the hosting activity is already destroyed, so
            // no fragment or view model is touched.
            if (controller.getGuideActivity().getActivity().isDestroyed()) {
                Crashlytics.logException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
                return;
            }



            Fragment fragment = controller.getGuideActivity().getFragmentManager().findFragmentById(R.id.fragment_container);

            // The view model is scoped to the fragment in R.id.fragment_container, the same one
            // findScrollLandscapeId reads.
            NewLandscapesViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapesViewModel.class);

            // Tapping a landscape dismisses the dialog and scrolls to it. The first list entry
            // whose categoryId equals the selection's category decides scrollToMiddle, which is
            // true only for "newww".
            viewModel.getSelectedLandscape().observe(fragment, selected -> {
                dialog.dismiss();
                scrollToLandscapeId = selected.id;
                String type = selected.categoryId;
                LandscapeViewModel model = ((LandscapeViewModel) CollectionUtils.find(viewModel.getLandscapeItems().getValue(), new CollectionUtils.Predicate<LandscapeViewModel>() {
                    @Override
                    protected boolean condition() {
                        return ((LandscapeViewModel) item).categoryId.equals(type);
                    }
                }));
                scrollToMiddle = model.categoryId.equals("newww");
                postLaunch();
            });

            // An empty list closes the dialog at once, and any other list enables OK.
            viewModel.getLandscapeItems().observe(fragment, landscapes -> {
                if (landscapes.isEmpty()) {
                    dialog.dismiss();

                } else {
                    okButton.setEnabled(true);
                }
            });

            List<LandscapeViewModel> landscapes = viewModel.getLandscapeItems().getValue();
            if (landscapes != null) {
                okButton.setEnabled(true);
                if (landscapes.isEmpty()) {
                    dialog.dismiss();
                }
            }
        });

        this.dialog = dialog;
        this.dialog.show();
    }

    private void onOkPressed() {
        // Takes the first landscape of the first list entry, skipping a leading "newww" entry when
        // another entry follows. With no items it is null.
        scrollToLandscapeId = findScrollLandscapeId();
        scrollToMiddle = true;
        postLaunch();
    }

    private String findScrollLandscapeId() {
        Fragment fragment = controller.getGuideActivity().getFragmentManager().findFragmentById(R.id.fragment_container);
        NewLandscapesViewModel viewModel = ViewModelProviders.of(fragment).get(NewLandscapesViewModel.class);

        return viewModel.getSelectedLandscapeId();
    }

    /**
     * Deferred to the thread controller, and dropped if the guide has finished by the time it
     * runs.
     */
    private void postLaunch() {
        this.getAppController().getThreadController().callSoon(()-> {
            if (!isFinished()) {
                showLaunchNotification();
            }
            return null;
        });
    }

    private void showLaunchNotification() {
        MainFragment mainFragment = controller.getGuideActivity();
        AppController appController = mainFragment.getAppViewController();
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        // Switches to the home location first when another location is selected, then attaches the
        // button guide to the current view's forecast holder.
        if (!Location.ID_HOME.equals(locationManager.getSelectedId())) {
            appController.atomicSelectLocation(Location.ID_HOME, true);
        }

        LandscapeGuideHelper helper = appController.getView().currentView.getForecastHolder().getAdHolder();

        ButtonGuideController buttonGuide = new ButtonGuideController(helper);
        buttonGuide.setText(LocaleManager.translate("New landscapes added"));
        buttonGuide.state = ButtonGuideController.ACTION_HIDE;
        // Tapping the guide finishes this guide immediately. Opening the organizer is queued on
        // the main thread and skipped if the guide is disposed by then; that queued step also
        // marks the fixed home's landscapes as notified and passes both scroll extras.
        buttonGuide.action = ()-> {
            Engine.getInstance().mainThreadController.callSoon(()-> {
                if (!isDisposed()) {
                    Engine.getInstance().firebaseAnalytics.logEvent("new_landscapes_open_organizer", null);

                    LocationManager locationManagerT = Host.getInstance().getModel().getLocationManager();
                    locationManagerT.markAllLandscapesNotified(locationManagerT.getFixedHomeId());

                    Bundle bundle = new Bundle();
                    bundle.putString("extra_scroll_to_landscape", scrollToLandscapeId);
                    bundle.putBoolean("extra_scroll_to_middle", scrollToMiddle);
                    mainFragment.openLandscapeOrganizer(bundle);
                }
                return null;
            });
            this.finish();

        };
        buttonGuide.show();
    }
}
