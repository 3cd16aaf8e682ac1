/*
 * Shows the full-version sale dialog, or opens the full-version store page directly when the full
 * version is already purchased. createTimer stores -1 as the sale's next time. It then fills the
 * dialog with the discount percent, a feature summary, a remind-me checkbox and a localized image,
 * and marks the guide activity busy while the dialog shows. The button and the image open the
 * store and finish the guide. Cancelling may instead reschedule the sale with a doubled interval
 * before finishing, and the dismiss listener ends the busy state.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.AppLog;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;

import app.R;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.model.options.PhotoLandscapeSettings;
import yo.host.ui.ImageLoader;
import yo.host.ui.StoreLauncher;

public class SaleGuide extends TimedGuide {
    /**
     * Mirrors the checkbox when the dialog closes. Only handleDismiss acts on it, by rescheduling
     * the sale.
     */
    private boolean remindMe = false;
    /**
     * Whether the stored next time was 0 when the dialog was built.
     */
    private boolean firstShow;

    public SaleGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void launch() {
        updateTimer();
    }

    private void updateTimer() {

        Host host = Host.getInstance();
        // An already purchased full version opens the store page with true as the second argument,
        // without showing the dialog or finishing the guide here.
        if (host.getModel().getBillingModel().isFullVersionPurchased()) {
            StoreLauncher.openFullVersion(controller.getGuideActivity().getContext(), true);
            return;
        }

        createTimer();
    }

    private void createTimer() {
        firstShow = PhotoLandscapeSettings.getNextTime(PhotoLandscapeSettings.SALE) == 0;
        // -1 is stored before anything is shown, and handleDismiss replaces it only when remind-me
        // is checked.
        PhotoLandscapeSettings.setNextTime(PhotoLandscapeSettings.SALE, -1);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.sale_dialog_layout, null);

        Host host = Host.getInstance();
        long percent = host.getPreferences().getSaleDiscount();

        TextView text = (TextView) view.findViewById(R.id.name);
        text.setText("Skycast - " + LocaleManager.translate("Full Version"));

        text = (TextView) view.findViewById(R.id.sale);
        text.setText(LocaleManager.format("Sale! {0}% off", "" + percent));

        // There are two summaries, a sentence plus one bullet or three bullets. The bullet form is
        // used when lookupTranslation finds an entry for "Forecast in notification area".
        final String F_PREVIEW = "No ads, no limitations, all landscapes available";
        String FP_PREVIEW = LocaleManager.translate(F_PREVIEW) + "\n- " + LocaleManager.translate("Forecast in notification area");

        String LP_PREVIEW = "- " + LocaleManager.translate("No advertising") + "\n- " + LocaleManager.translate("All landscapes available") + "\n- " + LocaleManager.translate("Forecast in notification area");

        if (LocaleManager.lookupTranslation("Forecast in notification area") != null) {
            FP_PREVIEW = LP_PREVIEW;
        }

        text = (TextView) view.findViewById(R.id.summary);
        text.setText(FP_PREVIEW);

        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.alert_checkbox);
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked(true);
        checkbox.setText(LocaleManager.translate("Remind Me Later"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getAppController().getContext());
        builder
                .setView(view)
                .setCancelable(true);

        final Dialog dialog = builder.create();

        Button button = (Button) view.findViewById(R.id.add_button);
        button.setText(LocaleManager.translate("Get Full Version"));
        button.setOnClickListener(view1 -> {
            openFullVersionStore();
            dialog.dismiss();
            finish();
        });

        ImageView icon = (ImageView) view.findViewById(R.id.image);
        // Tapping the image also opens the store, dismisses the dialog and finishes the guide,
        // after copying the checkbox state.
        icon.setOnClickListener(view12 -> {
            remindMe = checkbox.isChecked();
            openFullVersionStore();
            dialog.dismiss();
            finish();
        });

        String iconName = "http://images.example/img/forever/sale" + percent;
        // Chooses the image's locale: "uk" maps to "ru", and a locale that containsString does not
        // find in the list falls back to "en". For example, "de" ends in /de.png and "nl" ends in
        // /en.png.
        String locale = LocaleManager.normalizeLocale(LocaleManager.getLocale());
        if ("uk".equals(locale)) {
            locale = "ru";
        }
        String[] languages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",");
        if (! HexFormatter.INSTANCE.containsString(languages, locale)) {
            locale = "en";
        }
        iconName += "/" + locale + ".png";

        ImageLoader.load(this.controller.getGuideActivity().getActivity(), iconName, R.drawable.ic_yowindow, icon);
        dialog.setCanceledOnTouchOutside(true);
        // Only cancel, meaning back or outside touch, runs the remind logic; the buttons call
        // dismiss, which ends the busy state, and then finish the guide.
        dialog.setOnCancelListener(dialogInterface -> {
            remindMe = checkbox.isChecked();
            handleDismiss();
        });
        dialog.setOnDismissListener(dialogInterface -> {
            remindMe = checkbox.isChecked();
            controller.getGuideActivity().endBusy();
        });
        // beginBusy is paired with endBusy in the dismiss listener.
        controller.getGuideActivity().beginBusy();
        dialog.show();
    }

    private void openFullVersionStore() {
        StoreLauncher.openFullVersion((Context) this.controller.getGuideActivity().getActivity(), false);
    }

    private void handleDismiss() {
        AppLog.log("skipped, remindMe=" + this.remindMe);
        // The stored interval is doubled for later reminders, while this next time uses the old
        // interval. For example, an interval of 1 day at time T stores a next time of T plus 1 day
        // and an interval of 2 days.
        if (this.remindMe) {
            long dataTime = GmtCorrectionStore.getCurrentTime();
            long interval = PhotoLandscapeSettings.getInterval(PhotoLandscapeSettings.SALE);
            PhotoLandscapeSettings.setInterval(PhotoLandscapeSettings.SALE, interval * 2);
            PhotoLandscapeSettings.setNextTime(PhotoLandscapeSettings.SALE, dataTime + interval);
        }
        finish();
    }
}
