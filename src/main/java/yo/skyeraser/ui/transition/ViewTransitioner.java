/*
 * Runs simple animations on one view held through a weak reference: fade in or out, slide down
 * from the top, height collapse, and a repeating scale pulse. Progress is reported through two
 * EventDispatcher fields: shown when a fade-in starts, and finished when an animation completes.
 * The animating flag is shared state. fadeIn, fadeOut and pulse set it, and stop clears it.
 * fadeIn's start callback and fadeOut's end callback act only while it is set, and a pulse keeps
 * looping until it is cleared. fadeOutAndHide is static and touches no instance state.
 */
package yo.skyeraser.ui.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;

import app.R;

public class ViewTransitioner {
    /**
     * Dispatched at the end of a slide, collapse or fade-in. It also fires at the end of a
     * fade-out while animating is set, and once a pulse stops.
     */
    public EventDispatcher finished = new EventDispatcher();
    public EventDispatcher shown;
    private android.animation.ValueAnimator currentAnimator;

    /**
     * Every instance method reads the view from here. Callers must make sure the view still
     * exists, because only pulse checks for null.
     */
    private WeakReference<View> viewRef;

    public ViewTransitioner(View view) {
        super();
        shown = new EventDispatcher();
        viewRef = new WeakReference<>(view);
    }

    /**
     * Fades in the tracked view, relaying its shown event, and slides the given view in from the top.
     */
    public void showWithSlide(final View view) {
        // A second transitioner on the tracked view does the fade. Only its shown event is relayed
        // to this object's shown; its finished event is not forwarded. This object's finished
        // therefore fires from the slide's end.
        ViewTransitioner transition = new ViewTransitioner(viewRef.get());
        transition.shown.add((Listener<Event>) event -> shown.dispatch((Object) null));
        transition.fadeIn();
        slideInFromTop(view);
    }

    private void slideInFromTop(final View view)
    {
        // The offset is the view's own current height, so it starts exactly one height above its
        // place. A view not yet laid out has height 0 and does not visibly move.
        int height = view.getHeight();
        Animation animation = new TranslateAnimation(0, 0, -height, 0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finished.dispatch((Object) null);
            }
        });

        view.startAnimation(animation);
    }

    public void collapse() {
        final View view = viewRef.get();
        final int height = view.getHeight();
        // The height at the start is captured once. Example: 120 px animates 120 → 0 over 200 ms,
        // and each frame writes the value into the layout params.
        ValueAnimator animator = ValueAnimator.ofInt(height, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once hidden with GONE, the original height (120 in the example) is restored. A
                // later show then gets the full size back instead of 0.
                view.setVisibility(View.GONE);
                android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
                finished.dispatch((Object) null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void fadeIn()
    {
        final View view = viewRef.get();

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);

        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view is set INVISIBLE before the animation starts, so it can't flash at full
                // opacity. It becomes visible, and shown fires, only if stop has not cleared
                // animating in between.
                if (animating) {
                    view.setVisibility(View.VISIBLE);
                    shown.dispatch((Object) null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // finished fires at the end of a fade-in whether or not stop was called.
                finished.dispatch((Object) null);
            }
        });
        view.setVisibility(View.INVISIBLE);
        animating = true;
        view.startAnimation(animation);
    }

    public void fadeOut()
    {
        final View view = viewRef.get();

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);

        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If stop clears animating before the fade-out ends, the view is not hidden and
                // finished is not dispatched.
                if (animating) {
                    view.setVisibility(View.INVISIBLE);
                    finished.dispatch((Object) null);
                }
            }
        });
        animating = true;
        view.startAnimation(animation);
    }

    /**
     * Uses a fixed 500 ms fade that sets the view to GONE at the end. It raises no events and uses
     * no instance state.
     */
    public static void fadeOutAndHide(final View view)
    {
        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        fadeOut.setDuration(500);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(fadeOut);
    }

    /**
     * Shared by all instance animations. Nothing resets it except stop, so after fadeIn or fadeOut
     * a pulse does nothing until stop is called.
     */
    private boolean animating;

    private void log(String message, Object... args)
    {
    }

    public void pulse() {
        final View view = viewRef.get();
        if (view != null) {
            // Only one pulse loop runs at a time. A call while any animation has set the flag is
            // ignored.
            if (animating) {
                return;
            }
            Context context = view.getContext();
            final Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
            inAnimation.setInterpolator(new AccelerateInterpolator());

            final Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
            outAnimation.setInterpolator(new DecelerateInterpolator());

            inAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Scale-up and scale-down alternate: each animation's end starts the other.
                    view.setAnimation(outAnimation);
                    outAnimation.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After stop, the loop ends only when the current scale-down finishes, and
                    // finished is dispatched then.
                    if (!animating) {
                        finished.dispatch((Object) null);
                    } else {
                        view.setAnimation(inAnimation);
                        inAnimation.start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            });

            view.setAnimation(inAnimation);
            animating = true;
            inAnimation.start();
        }
    }

    public void stop()
    {
        log("stop");
        // Clearing the flag ends a running pulse after its next scale-down and suppresses the
        // fadeIn and fadeOut callbacks that are guarded by it.
        animating = false;
        if (null != currentAnimator) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }
}
