/*
 * Scales a view between 1 and a given factor, and can also fade its alpha between minAlpha and 1,
 * using a progress value from 0 to 1. setVisible either jumps straight to progress 0 or 1, or
 * starts a TimeAnimator. onTimeUpdate then eases from the current progress to the target over
 * durationMs with an accelerate-decelerate curve, while a ViewPropertyAnimator animates alpha
 * alongside.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ScaleAnimator implements TimeAnimator.TimeListener {
	public boolean fadeEnabled = false;
	public float minAlpha = 0.8f;

	private final View animatedView;
	private final int durationMs;
	private ViewPropertyAnimator alphaAnimator;
	private final float scaleRange;
	private float scaleDelta;
	private float currentScale = 0f;
	private float startScale;
	private final TimeAnimator timeAnimator = new TimeAnimator();
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	public ScaleAnimator(View view, float scale, int durationMs) {
		this.animatedView = view;
		this.durationMs = durationMs;

		// Progress 0 maps to scale 1 and progress 1 to the full factor; e.g. scale 1.2 at progress
		// 0.5 gives 1.1.
		scaleRange = scale - 1f;
		timeAnimator.setTimeListener(this);
	}

	public void setProgress(float value) {
		currentScale = value;
		float scale = currentScale * scaleRange + 1f;
		animatedView.setScaleX(scale);
		animatedView.setScaleY(scale);
		if(fadeEnabled) {
			// e.g. minAlpha 0.8 at progress 0.5 gives alpha 0.9.
			float alpha = minAlpha + (1f - minAlpha) * value;
			animatedView.setAlpha(alpha);
		}
	}

	private void cancelAnimation() {
		timeAnimator.end();
	}

	@Override
	public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {
		float fraction = 1f;
		// Once elapsed time reaches durationMs the fraction stays 1 and the animator ends, so the
		// last frame lands exactly on the target.
		if (totalTime >= durationMs) {
			this.timeAnimator.end();
		}
		else {
			fraction = (float)((double)totalTime / (double)durationMs);
		}
		if (interpolator != null) {
			fraction = interpolator.getInterpolation(fraction);
		}
		// Maps the eased fraction from startScale to startScale + scaleDelta; e.g. from 0.25
		// toward 1, delta 0.75, so halfway gives about 0.625.
		setProgress(fraction * scaleDelta + startScale);
	}

	public void setVisible(boolean value, boolean instant) {
		// Ending the running animation first makes a reversal start from the current progress
		// instead of jumping.
		cancelAnimation();

		float targetProgress = value ? 1f : 0f;
		float targetAlpha = minAlpha + (1f - minAlpha) * targetProgress;

		if(alphaAnimator != null) {
			alphaAnimator.cancel();
		}

		if(instant) {
			setProgress(targetProgress);
			if(fadeEnabled) {
				animatedView.setAlpha(targetAlpha);
			}
		}
		else if (currentScale != targetProgress) {
			startScale = currentScale;
			scaleDelta = targetProgress - startScale;
			timeAnimator.start();

			if(fadeEnabled) {
				alphaAnimator = animatedView.animate();
				alphaAnimator.alpha(targetAlpha);
				alphaAnimator.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						alphaAnimator = null;
					}
				});
			}
		}
	}
}
