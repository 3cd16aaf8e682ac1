/*
 * Shows a rating prompt dialog in one of two forms, chosen by the five_star_trick preference. In
 * the plain form, a rate button marks five-star as shown and opens the store page through the
 * owning fragment. In the trick form, a rating bar sends high ratings to the store and lower ones
 * to the fragment's photo controller, then hides the dialog. Each call to show records the prompt
 * as rated in GmtCorrectionStore.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.locale.LocaleManager;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import app.R;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;

public class FiveStarDialog implements DialogInterface.OnClickListener {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private AlertDialog dialog;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            GmtCorrectionStore.markFiveStarShown();
            fragment.openPlayStore();
        }
    };
    /**
     * Lowest rating that leads to the store. A rating of 4 or 5 opens it, while a rating of 3.5
     * opens the photo controller instead.
     */
    private int threshold = 4;
    private final MainFragment fragment;
    public static boolean enabled = true;

    public FiveStarDialog(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void reset() {
    }

    public void show(boolean debug) {
        // The preference switches the layout: the title and rating bar appear only in trick mode,
        // and the rate button appears only in plain mode.
        boolean fiveStarTrick = Host.getInstance().getPreferences().getBoolean("five_star_trick");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.five_star_dialog_layout, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setVisibility(fiveStarTrick ? View.VISIBLE : View.GONE);
        Button rateButton = (Button)view.findViewById(R.id.rate_button);
        if (!fiveStarTrick) {
            rateButton.setText(LocaleManager.translate("Rate YoWindow"));
            rateButton.setOnClickListener(rateClickListener);
        } else {
            titleTextView.setText(LocaleManager.translate("Rate YoWindow"));
            rateButton.setVisibility(View.GONE);
        }
        RatingBar bar = (RatingBar) view.findViewById(R.id.ratingBar);
        if (fiveStarTrick) {
            // The listener fires when the user changes the rating, and the dialog is hidden right
            // after acting on it.
            bar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (rating >= threshold) {
                    GmtCorrectionStore.markFiveStarShown();
                    fragment.openPlayStore();
                }
                else {
                    fragment.getPhotoController().open();
                }
                GmtCorrectionStore.markRated();
                dialog.hide();
            });
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }
        String message = LocaleManager.translate("Thank you!");
        String text = message + " :-)";
        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_thanks);
        thankYouTextView.setText(text);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
        // Runs as soon as the dialog appears, so the prompt counts as rated even if the user
        // closes it without choosing.
        GmtCorrectionStore.markRated();
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.hide();
    }

    private MainActivity getActivity() {
        return fragment.getMainActivity();
    }

}
