/*
 * Displays a text tooltip beside a target rectangle, with a skin that draws a background and an
 * arrow pointing at the target. The content label is rebuilt each time the tooltip joins a stage
 * from the stored label style, padding, text and max width, and an optional timer then fades it
 * out after displayDuration. positionRelativeTo places it above or below the target and keeps it
 * within the stage margins. Hiding runs an alpha tween; once alpha reaches zero the tween listener
 * removes the tooltip from its parent and fires onHide with the tooltip as owner.
 */
package rs.lib.gl.control;

import rs.lib.tween.Tween;
import rs.lib.tween.TweenEvent;
import rs.lib.tween.TweenListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.texture.text.TextField;
import rs.lib.timer.RsTimer;

public class Tooltip extends SkinControl {
    public static int ALIGN_ABOVE = 1;
    public static int ALIGN_BELOW = 2;
    public boolean dismissed;
    private TooltipSkin skin;
    private String text;
    private LabeledControl contentView;
    private FontStyle labelStyle;
    private Rectangle targetRect;
    private Tween fadeTween;
    private RsTimer fadeTimer;
    /**
     * Any pointer motion on the tooltip marks it dismissed and starts the fade-out.
     */
    private Listener motionListener = (Listener<Event>) event -> {
        dismissed = true;
        animateVisible(false);
    };

    private Listener timerListener = (Listener<Event>) event -> animateVisible(false);
    private TooltipEvent tooltipEvent;
    public EventDispatcher onHide = new EventDispatcher();
    private int align;
    private int contentPadding;
    private int screenMargin;
    private int verticalGap;
    private long fadeDuration;
    private long displayDuration;
    private Point2 tmpPoint;

    public Tooltip() {
        tooltipEvent = new TooltipEvent();
        align = ALIGN_BELOW;
        this.contentPadding = 8;
        this.screenMargin = 8;
        this.verticalGap = 2;
        this.fadeDuration = 1000;
        // -1 means no auto-hide timer is created.
        this.displayDuration = -1;
        this.tmpPoint = new Point2();
    }

    @Override
    protected void doInit() {
        super.doInit();
        setVisible(false);
        setInteractive(true);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        float scale = getStage().getViewController().getScale();
        TextField label = new TextField(labelStyle);
        // A fresh label and content view are built on every stage add, so style and text set
        // earlier take effect here; text set later goes through setText.
        contentView = new LabeledControl(label);
        ((HorizontalLayout) contentView.getLayoutAlgorithm()).setPadding(contentPadding * scale);
        if (text != null) {
            contentView.setText(text);
        }
        setContent(contentView);
        if (!Float.isNaN(this.myMaxWidth)) {
            // The label may use the max width minus the scaled padding on both sides, for example
            // 200 - 2*8*1.5 = 176 at scale 1.5.
            float labelWidth = myMaxWidth - ((contentPadding * 2) * scale);
            contentView.getLabel().setMaxWidth(labelWidth);
        }


        if (displayDuration != -1) {
            // The timer's tick starts the fade-out.
            fadeTimer = new RsTimer(displayDuration, 1);
            fadeTimer.getTickSignal().add(timerListener);
            fadeTimer.start();
        }
        getOnMotion().add(motionListener);
    }

    @Override
    protected void doStageRemoved() {
        // Listeners and the tween are detached before removal so no fade or dismissal keeps
        // running for a tooltip that has left the stage; onHide is dispatched here as well.
        getOnMotion().remove(motionListener);
        if (fadeTimer != null) {
            fadeTimer.getTickSignal().remove(timerListener);
            fadeTimer = null;
        }

        if (fadeTween != null) {
            this.fadeTween.stop();
        }
        super.doStageRemoved();
        removeTooltip();
    }

    public void setLabelStyle(FontStyle value) {
        this.labelStyle = value;
        return;
    }

    public void setSkinColor(int value) {
        this.skin.setColor(value);
    }

    private void removeTooltip() {
        if (parent != null) {
            parent.removeChild(this);
        }
        onHide.dispatch(this.tooltipEvent);
        return;
    }

    public void setText(String value) {
        text = value;
        if (contentView != null) {
            contentView.setText(value);
        }
        return;
    }

    public void setSkin(TooltipSkin value) {
        skin = value;
        setDefaultSkin(value);
        return;
    }

    // Places the tooltip above or below the target, kept inside the stage margins
    public void positionRelativeTo(Rectangle target) {
        int x;
        int y;
        targetRect = target;
        float scale = getStage().getViewController().getScale();
        int margin = (int) (screenMargin * scale);
        // Validating first makes getWidth and getHeight reflect the current content before they
        // are used.
        validate();
        x = (int) (target.getX() + (target.getWidth() / 2) - (getWidth() / 2));
        if (align == ALIGN_BELOW) {
            y = (int) (target.getY() + target.getHeight());
            y += verticalGap * scale + skin.getArrow().getHeight();
        } else if (align == ALIGN_ABOVE) {
            y = (int) (target.getY() - getHeight());
            y -= verticalGap * scale + skin.getArrow().getHeight();
        } else {
            throw new Error("Unexpected align=" + align);
        }

        // Left and top clamps run before the right and bottom ones, so a tooltip larger than the
        // stage minus its margins ends up pinned by xMax or yMax. For example, a stage 400 wide, a
        // tooltip 100 wide, margin 8 and a target centred at 20 give x = -30, clamped to 8.
        if (x < margin) {
            x = margin;
        }
        int xMax = (int) (getStage().getWidth() - getWidth() - margin);
        if (x > xMax) {
            x = xMax;
        }
        if (y < margin) {
            y = margin;
        }
        int yMax = (int) (getStage().getHeight() - getHeight() - margin);
        if (y > yMax) {
            y = yMax;
        }
        // The anchor is the target's centre relative to the tooltip's left edge (20 - 8 = 12 in
        // the example above), so the arrow still points at the target after clamping.
        skin.setAnchorX(target.getX() + (target.getWidth() / 2) - x);
        skin.setAlign(align);
        setX(x);
        setY(y);
        return;
    }

    public void setScreenMargin(int value) {
        if (screenMargin != value) {
            screenMargin = value;
            invalidate();
        }
        return;
    }

    public void setAlign(int value) {
        if (align != value) {
            align = value;
            invalidate();
        }
        return;
    }


    public void animateVisible(boolean value) {
        // Hiding an already hidden tooltip does nothing; the tween is created once and reused, and
        // only its target alpha changes between 1 and 0.
        if (isVisible() || value) {

            if (fadeTween == null) {
                Tween tween = Tween.create(this, "alpha", new float[0]);
                tween.setDuration(fadeDuration);
                fadeTween = tween;
                fadeTween.setListener(new TweenListener() {
                    @Override
                    public void onTweenEvent(TweenEvent event) {
                        // Visibility follows alpha on each tween event, and reaching zero detaches
                        // the tooltip and fires onHide.
                        setVisible(getAlpha() != 0);
                        if (!isVisible()) {
                            removeTooltip();
                        }
                        return;
                    }
                });
            }
            float to = (value) ? 1 : 0;
            fadeTween.setValues(new float[]{to});
            if (fadeTween.isRunning()) {
                fadeTween.stop();
            }
            if (value) {
                setVisible(true);
            }
            fadeTween.start();
        }
        return;
    }

    /**
     * Takes effect on the next stage add, where the timer is created.
     */
    public void setDisplayDuration(long value) {
        if (displayDuration != value) {
            displayDuration = value;
        }
        return;
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Keeps alpha consistent with visibility, which the tween listener relies on when it
        // derives visibility back from alpha.
        setAlpha((value) ? 1 : 0);
        return;
    }

    public class TooltipEvent extends Event {
        public Tooltip owner;

        public TooltipEvent() {
            super("RsTooltip");
            owner = Tooltip.this;
        }
    }

}
