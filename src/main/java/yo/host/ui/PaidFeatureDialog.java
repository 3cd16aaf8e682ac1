/*
 * Builds and shows a dialog that offers a paid feature. The user can open the store, start a
 * trial, or, in the free edition, watch a rewarded video; a successful trial or video runs the
 * onAccept callback passed to show. Callers set state through the constructor, the setters and,
 * optionally, setupRewardedVideo before calling show, which reads that state to decide which boxes
 * appear. Both cancel and dismiss end in the dismiss listener, which disposes any rewarded-video
 * controller and dispatches an event on events.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.DisplayConfig;
import rs.lib.event.EventDispatcher;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Event;
import rs.lib.locale.LocaleManager;
import rs.lib.util.HexFormatter;

import app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
    private final Activity activity;
    private String title;
    private String summary;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Dialog dialog;
    /**
     * Runs on every close, because cancel also leads to dismiss. After finishReward the video
     * field is already null, so the controller is not disposed twice.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface p1) {
            if (rewardedVideo != null) {
                rewardedVideo.dispose();
                rewardedVideo = null;
            }
            events.dispatch(null);
        }
    };
    /**
     * Saved by show so that the trial button, the fallback button and finishReward can all grant
     * the feature later.
     */
    private Runnable onAccept;
    private int unlockCode;
    public boolean freeEdition = true;
    public EventDispatcher events = new EventDispatcher();
    private int trialDaysLeft;
    private String languages;
    private String imageFolder;
    private RewardedVideoWithFallbackController rewardedVideo;
    /**
     * -1 means no bundled image: the image view stays hidden unless a remote image is loaded, and
     * no placeholder is given to it.
     */
    private int imageResId = -1;

    public PaidFeatureDialog(Activity activity, String title, String summary, int unlockCode) {
        this.activity = activity;
        this.title = title;
        this.summary = summary;
        this.unlockCode = unlockCode;
    }
    
    /**
     * Must run before show; otherwise rewardedVideo is null and the reward button falls back to
     * granting the feature directly.
     */
    public void setupRewardedVideo(RewardedVideoOwner owner, InterstitialOwner interstitial) {
        this.rewardedVideo = new RewardedVideoWithFallbackController(activity, owner, interstitial);
        this.rewardedVideo.onFinish.add((Listener<Event>) e -> {
            finishReward(((RewardedVideoWithFallbackController.FinishEvent)e).success);
        });
    }
    
    public void show(final Runnable onAccept) {
        this.onAccept = onAccept;
        final View view = LayoutInflater.from(activity).inflate(R.layout.paid_feature_dialog_layout, null);
        view.findViewById(R.id.yowindow_box).setVisibility(freeEdition ? View.GONE : View.VISIBLE);
        if (!freeEdition) {
            String name = LocaleManager.translate("YoWindow Weather");
            ((TextView)view.findViewById(R.id.app_name)).setText(name);
        }
        ((TextView) view.findViewById(R.id.title)).setText(title);
        TextView summaryView = ((TextView) view.findViewById(R.id.summary));
        summaryView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
        if (summary != null) summaryView.setText(summary);
        TextView fullVersionNotice = ((TextView) view.findViewById(R.id.full_version_notice));
        fullVersionNotice.setVisibility(freeEdition ? View.VISIBLE : View.GONE);
        if (freeEdition) fullVersionNotice.setText(LocaleManager.translate("Available in Full Version"));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setView(view)
                .setCancelable(true);
        dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);

        Button addButton = view.findViewById(R.id.add_button);
        addButton.setText(LocaleManager.translate("Get Full Version"));
        addButton.setOnClickListener(v -> {
            StoreLauncher.openStore(activity, unlockCode);
            dialog.dismiss();
        });
        ImageView imageView = view.findViewById(R.id.image);
        if (imageResId != -1) {
            imageView.setImageDrawable(activity.getResources().getDrawable(imageResId));
            imageView.setOnClickListener(v -> {
                StoreLauncher.openStore(activity, unlockCode);
                dialog.dismiss();
            });
        }
        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The image shows in portrait on phones and in any orientation on larger devices, but only
        // when a bundled image is set.
        imageView.setVisibility(imageResId != -1 && (isPortrait || !DisplayConfig.isPhone) ? View.VISIBLE : View.GONE);
        // Picks which remote image to load. "uk" is first mapped to "ru". With languages
        // "en,de,ru" and locale "ru" the result is "ru"; with locale "fr" it falls back to "en";
        // with languages "de" and locale "fr" it becomes null and no remote image loads.
        String locale = LocaleManager.normalizeLocale(LocaleManager.getLocale());
        if ("uk".equals(locale)) {
            locale = "ru";
        }
        if (this.languages != null) {
            String[] langList = this.languages.split(",");
            locale = HexFormatter.INSTANCE.containsString(langList, locale) ? locale : null;
            if (locale == null && HexFormatter.INSTANCE.containsString(langList, "en")) {
                locale = "en";
            }
        } else {
            locale = null;
        }
        if (locale != null) {
            // The path is the folder followed by, for example, "/en.jpg". The bundled resource
            // serves as the placeholder while the image downloads.
            String path = this.imageFolder + "/" + locale + ".jpg";
            ImageLoader.load(this.activity, path, this.imageResId, imageView);
        }
        // Any nonzero day count, including a negative one, shows the trial box.
        boolean trialAvailable = this.trialDaysLeft != 0;
        view.findViewById(R.id.trial_box).setVisibility(trialAvailable ? View.VISIBLE : View.GONE);
        if (trialAvailable) {
            TextView watchVideoText = view.findViewById(R.id.trial_days_left_notice);
            watchVideoText.setText(LocaleManager.format("{0} days left", this.trialDaysLeft + ""));
            Button tryButton = view.findViewById(R.id.try_button);
            tryButton.setText(LocaleManager.translate("Try"));
            tryButton.setOnClickListener(v -> {
                onAccept.run();
                dialog.cancel();
            });
        }
        View rewardBox = view.findViewById(R.id.reward_box);
        // The reward box appears only in the free edition, and there only when no trial is
        // offered.
        rewardBox.setVisibility(freeEdition ? View.VISIBLE : View.GONE);
        if (freeEdition) {
            boolean isRewardAvailable = !trialAvailable;
            rewardBox.setVisibility(isRewardAvailable ? View.VISIBLE : View.GONE);
            if (isRewardAvailable) {
                TextView watchVideoText = view.findViewById(R.id.watch_reward_text);
                watchVideoText.setText(LocaleManager.translate("Watch a short video to unlock the feature"));
                // isRewardAvailable is reused here: without a rewarded-video controller the
                // explanation text is hidden, and the button reads Try and grants the feature at
                // once.
                isRewardAvailable = this.rewardedVideo != null;
                watchVideoText.setVisibility(isRewardAvailable ? View.VISIBLE : View.GONE);
                Button watchVideoButton = view.findViewById(R.id.watch_reward_video);
                watchVideoButton.setText(isRewardAvailable ? LocaleManager.translate("Watch now") : LocaleManager.translate("Try"));
                // A final copy is needed because the click lambda can only capture effectively
                // final locals.
                final boolean isRewardAvailableCopy = isRewardAvailable;
                watchVideoButton.setOnClickListener(v -> {
                    if (isRewardAvailableCopy) showRewardVideo();
                    else {
                        onAccept.run();
                        dialog.cancel();
                    }
                });
            }
        }
        String text = LocaleManager.translate("Not now");
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        TextView notNowView = (TextView) view.findViewById(R.id.not_now);
        notNowView.setText(content);
        notNowView.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showRewardVideo() {
        this.rewardedVideo.show();
    }
    
    /**
     * The feature is granted only on success. The controller is disposed and the dialog cancelled
     * either way, which in turn fires the dismiss listener.
     */
    private void finishReward(boolean success) {
        if (success) {
            onAccept.run();
        }
        this.rewardedVideo.dispose();
        this.rewardedVideo = null;
        this.dialog.cancel();
    }

    public void setImageResId(int value) {
        this.imageResId = value;
    }

    public void setImageFolder(String folder, String languages) {
        this.imageFolder = folder;
        this.languages = languages;
    }

    public void setTrialDaysLeft(int days) {
        this.trialDaysLeft = days;
    }
}
