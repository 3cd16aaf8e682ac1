/*
 * Subclasses pass as any AnimatorListener while overriding just the callbacks they need, such as
 * onAnimationEnd, which a cancelled ObjectAnimator also calls.
 */
package rs.lib.animation;

/**
 * An animator listener with empty methods, to override the ones needed.
 */
public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
