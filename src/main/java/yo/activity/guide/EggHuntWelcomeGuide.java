/*
 * Shows a one-time welcome dialog for the egg hunt effect as a timed guide. showWelcomeDialog logs
 * an analytics event, marks the model's welcome as seen and saves it, and only then builds and
 * shows the dialog. It runs the given callback when the dialog is dismissed, and launch passes
 * finish as that callback.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;

import app.AppController;
import app.R;
import yo.host.model.settings.EggHuntSettings;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

/**
 * Shows a dialog about new egg hunt effect
 */

public class EggHuntWelcomeGuide extends TimedGuide {
    public EggHuntWelcomeGuide(GuideController guideController) {
        super(guideController);
    }

    @Override
    protected void launch() {
        showWelcomeDialog(() -> EggHuntWelcomeGuide.this.finish());
    }

    public void showWelcomeDialog(Runnable callback) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "welcome");
        Engine.getInstance().firebaseAnalytics.logEvent("eggHunt", bundle);

        AppController controller = getMainFragment().getAppViewController();
        EggHuntModel model = controller.getView().currentView.stage.getModel().eggHuntModel;
        // The flag is set and saved before the dialog appears, so the welcome counts as seen even
        // if the app stops while the dialog is up.
        model.welcomeSeen = true;

        EggHuntSettings.save(model);

        String title = LocaleManager.translate("Easter egg hunt");
        // The egg count is passed as a ready-made string into the {0} slot of the translated text.
        String message = LocaleManager.format("Try to find {0} eggs we have hidden in YoWindow", "10");

        View view = LayoutInflater.from(getMainFragment().getContext()).inflate(R.layout.new_feature_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getActivity());
        builder.setView(view).setTitle(title).setMessage(message).setCancelable(true);
        Dialog dialog = builder.create();

        Button okButton = (Button) view.findViewById(R.id.ok_button);
        okButton.setText(LocaleManager.translate("Start"));
        // Both the button and the image only dismiss the dialog; the dismiss listener below does
        // the rest.
        okButton.setOnClickListener(v -> dialog.dismiss());

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getMainFragment().getResources(), R.drawable.easter_egg_preview_640, null));
        imageView.setOnClickListener(v -> dialog.dismiss());

        // Outside touches are ignored, but the dialog is cancelable, so the back key still closes
        // it. A cancel also dismisses, so the callback runs on every way out.
        dialog.setCanceledOnTouchOutside(false);
        // The callback may be null, in which case dismissing does nothing more.
        dialog.setOnDismissListener(dialogInterface -> { if (callback != null) callback.run(); });
        dialog.show();
    }
}
