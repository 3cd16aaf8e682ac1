/*
 * Invites the user to add a photo landscape and, if they agree, walks them to the landscape button
 * and then the landscape organizer. launch clears the next reminder time and shows a dialog with a
 * Remind Me Later checkbox. Choosing to add leads to updateTimer, which shows a button guide and,
 * on its action, opens the organizer. organizerState tracks the flow: 0 idle, 1 button guide
 * requested, 2 organizer opened by the guide. remindMeLater is copied from the checkbox on each
 * way out of the dialog and decides in scheduleReminder whether the next reminder is booked.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;

import yo.activity.MainFragment;
import app.AppController;
import app.R;
import yo.app.hud.ButtonGuideController;
import yo.app.hud.LandscapeGuideHelper;
import yo.host.settings.GmtCorrectionStore;
import yo.host.model.options.PhotoLandscapeSettings;

public class PhotoLandscapeGuide extends TimedGuide {

    public PhotoLandscapeGuide(GuideController guideController) {
        super(guideController);
    }

    @Override
    protected void launch() {
        Engine.getInstance().firebaseAnalytics.logEvent("photo_landscape_guide_launch", new Bundle());
        // The next time is set to -1 while the guide runs; scheduleReminder writes a real time if
        // a reminder is wanted.
        PhotoLandscapeSettings.setNextTime(PhotoLandscapeSettings.PHOTO_LANDSCAPE, -1);
        this.createDialog();
    }

    private Listener guideState = new Listener() {
        @Override
        public void onEvent(Object object) {
            handleEvent((Event) object);
        }

        public void handleEvent(Event e) {
            ButtonGuideController.ButtonGuideEvent guideEvent = (ButtonGuideController.ButtonGuideEvent) e;
            ButtonGuideController guide = guideEvent.guide;
            // The listener removes itself, so one button guide reports at most once.
            guide.onFinish.remove(this);

            // Only RESULT_ACTION leads to scheduleReminder, and only on a later callSoon pass; the
            // isDisposed check skips it if the guide was torn down in the meantime.
            boolean myOk = guideEvent.result == ButtonGuideController.RESULT_ACTION;
            Engine.getInstance().mainThreadController.callSoon(() -> {
                if (!PhotoLandscapeGuide.this.isDisposed() && myOk) {
                    PhotoLandscapeGuide.this.scheduleReminder();
                }
                return null;
            });
        }
    };
    private int organizerState = 0;
    private boolean remindMeLater = false;

    private void createDialog() {
        View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.create_photo_landscape_dialog_layout, null);

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.alert_checkbox);
        checkBox.setVisibility(View.VISIBLE);
        // The box is checked by default, so leaving the dialog without touching it keeps reminders
        // on.
        checkBox.setChecked(true);
        String checkboxText = LocaleManager.translate("Remind Me Later");
        checkBox.setText(checkboxText);

        String title = LocaleManager.translate("Add your photo to YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getAppController().getActivity());
        builder.setView(dialogView).setTitle(title).setCancelable(true);
        Dialog dialog = builder.create();

        Button addButton = (Button) dialogView.findViewById(R.id.add_button);
        addButton.setText(LocaleManager.translate("Add"));
        // The Add button does not read the checkbox itself; the dismiss listener copies its state
        // right after.
        addButton.setOnClickListener(view -> {
            PhotoLandscapeGuide.this.onAddClicked();
            dialog.dismiss();
        });

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.paris_welcome_640, null));
        imageView.setOnClickListener(view -> {
            PhotoLandscapeGuide.this.remindMeLater = checkBox.isChecked();
            PhotoLandscapeGuide.this.onAddClicked();
            dialog.dismiss();
        });

        dialog.setCanceledOnTouchOutside(true);
        // A cancel by back key or outside touch counts as skipping: the checkbox decides whether a
        // reminder is booked, and scheduleReminder finishes the guide.
        dialog.setOnCancelListener(dialogInterface -> {
            PhotoLandscapeGuide.this.remindMeLater = checkBox.isChecked();
            PhotoLandscapeGuide.this.scheduleReminder();
        });

        // Every dismissal, whether after Add, the image or a cancel, ends by copying the checkbox
        // into remindMeLater.
        dialog.setOnDismissListener(dialogInterface -> {
            PhotoLandscapeGuide.this.remindMeLater = checkBox.isChecked();
        });

        dialog.show();
    }

    private void onAddClicked() {
        this.updateTimer();
    }

    public void updateTimer() {
        // goal of this method is to show 2nd guide (how to open landscapes drawer)
        this.organizerState = 1;
        Engine.getInstance().firebaseAnalytics.logEvent("photo_landscape_button_discovery", new Bundle());
        MainFragment main = controller.getGuideActivity();
        AppController mainController = main.getAppViewController();
        mainController.getThreadController().callSoon(() -> {
            // The guide may have finished before this deferred call runs, in which case no button
            // guide appears.
            if (isFinished()) return null;

            LandscapeGuideHelper buttonHelper = mainController.getView().currentView.getForecastHolder().getAdHolder();
            ButtonGuideController buttonGuide = new ButtonGuideController(buttonHelper);
            buttonGuide.setText(LocaleManager.translate("Tap \"Landscape\" button to open landscapes drawer"));
            buttonGuide.state = ButtonGuideController.ACTION_SHOW;
            // The action opens the organizer on a later main-thread pass but finishes the guide at
            // once; the posted call checks isDisposed, so a disposed guide opens nothing.
            buttonGuide.action = () -> {
                Engine.getInstance().mainThreadController.callSoon(() -> {
                    if (isDisposed()) return null;
                    Bundle args = new Bundle();
                    args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
                    main.openLandscapeOrganizer(args);
                    PhotoLandscapeGuide.this.organizerState = 2;
                    return null;
                });
                PhotoLandscapeGuide.this.finish();
            };
            // guideState learns how the button guide ended and may schedule a reminder.
            buttonGuide.onFinish.add(guideState);
            buttonGuide.show();
            return null;
        });
    }

    /** The guide opened the landscape organizer and waits for it to close. */
    public boolean isWaitingForOrganizer() {
        return this.organizerState == 2;
    }

    /**
     * The organizer opened by the guide was closed; when its photo buttons were not discovered
     * there, the guide reminds again later.
     */
    public void onOrganizerFinish(boolean notDiscovered) {
        // Resetting to 0 ends the wait; a missed discovery forces remindMeLater on, whatever the
        // checkbox said.
        this.organizerState = 0;
        if (notDiscovered) {
            this.remindMeLater = true;
            scheduleReminder();
        }
    }

    private void scheduleReminder() {
        AppLog.log("skipped, remindMe=" + this.remindMeLater);
        // When the photo guide is already done, this returns without booking a reminder and
        // without calling finish.
        if (GmtCorrectionStore.isPhotoLandscapeGuideDone()) return;
        if (this.remindMeLater) {
            // The reminder uses the old interval while the stored one doubles. For example, with
            // an interval of 10 the next time is now plus 10 and the stored interval becomes 20,
            // so each reminder waits twice as long as the one before.
            long server = GmtCorrectionStore.getCurrentTime();
            long interval = PhotoLandscapeSettings.getInterval(PhotoLandscapeSettings.PHOTO_LANDSCAPE);
            PhotoLandscapeSettings.setInterval(PhotoLandscapeSettings.PHOTO_LANDSCAPE, interval * 2);
            long nextTime = server + interval;
            PhotoLandscapeSettings.setNextTime(PhotoLandscapeSettings.PHOTO_LANDSCAPE, nextTime);
        }
        this.finish();
    }

    public void onDialogDismissed(boolean added) {
        this.organizerState = 0;
        // Finishes directly when the user added a photo or turned reminders off; otherwise it
        // books the next reminder, which also finishes.
        if (this.remindMeLater && (added != true)) {
            this.scheduleReminder();
        } else {
            this.finish();
        }
    }
}
