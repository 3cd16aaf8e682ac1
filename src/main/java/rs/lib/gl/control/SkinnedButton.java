/*
 * A skinned button control that swaps between default, pressed and focused skin children, lays out
 * an optional texture label and text field inside padding, and reports presses through pressEvent.
 * Pointer events reach onPressStart and onPressEnd through motionListener, and these change state
 * through setState. setState marks the skin dirty and invalidates, so the next doLayout picks the
 * skin in updateSkin and then positions the skin, label and text. Label and text colour and alpha
 * come from fallback values or from keys looked up on the stage's ViewController, and
 * updateListener reapplies them on controller changes while textRefCount is nonzero. An optional
 * ClickController toggles a dense flag on a HighlightableButton default skin by comparing its
 * index with the button's vertical position.
 */
package rs.lib.gl.control;

import android.view.MotionEvent;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.KeyInput;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;

public class SkinnedButton extends Control {
	public static int ALIGN_LEFT = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_RIGHT = 2;
	public static int STATE_UP = 1;
	public static int STATE_DOWN = 2;
	
	/**
	 * Label requested through setPendingLabel; it becomes the shown label only when the next
	 * layout runs updateLabel.
	 */
	private TextureSprite2 pendingLabel;
	/**
	 * Created on the first non-null label and kept afterwards; the colour tint goes on this holder
	 * while alpha goes on the label itself.
	 */
	private DisplayObjectContainer labelHolder;
	private String alphaKey;
	private String colorKey;
	private ClickController controller;
	public FontStyle font;
	/**
	 * Skin currently added as child 0, or null; updateSkin compares against it to avoid re-adding
	 * the same object.
	 */
	private DisplayObject currentSkin;
	private DisplayObject defaultSkin;
	private DisplayObject pressedSkin;
	private DisplayObject focusedSkin;
	private TextField textField;
	private String text;
	private TextureSprite2 label;

	private Listener motionListener = new Listener() {

		@Override
		public void onEvent(Object event) {
			onMotion((Event)event);			
		}
		
		public void onMotion(Event event) {
			PointerEvent pointerEvent = (PointerEvent)event;
			if (interactive) {
				if (pointerEvent.isDown()) {
					pointerEvent.consumed = true;
					onPressStart(pointerEvent);
				}
				else if (pointerEvent.isMove()) {
					onPressMove(pointerEvent);
				}
				else if (pointerEvent.isUp()) {
					pointerEvent.consumed = true;
					onPressEnd(pointerEvent);
				}
			}
				
			// This assignment runs last for every event, interactive or not, so the event leaves
			// with this button's holdEvents value.
			pointerEvent.holdEvents = holdEvents;
		}
	};

	/**
	 * Registered on the ViewController's change signal only while on stage and textRefCount is
	 * nonzero.
	 */
	private Listener updateListener = (Listener<Event>)event -> refresh();

	private Listener transformListener = (Listener<Event>)event -> updateSkinOcclusion();
	
	public boolean holdEvents = false;
	private boolean skinDirty = false;
    private boolean labelDirty = false;
    private int state = STATE_UP;
    private int alignment = ALIGN_CENTER;
    /**
     * A value of -1 means no fallback colour, and NaN alpha means no fallback alpha, so keyed
     * values are used instead.
     */
    private int fallbackColor = - 1;
    private float fallbackAlpha = Float.NaN;
    /**
     * When true, the pressed state rotates the skin a half turn about its centre instead of
     * switching to pressedSkin.
     */
    private boolean flipOnPress = false;
    private float labelSpacing = 0;
    private float paddingLeft = 0;
    private float paddingTop = 0;
    private float paddingRight = 0;
    private float paddingBottom = 0;
    private boolean interactive = true;

    private int textRefCount = 0;
	
    public EventDispatcher pressEvent = new EventDispatcher();
    public EventDispatcher stateEvent = new EventDispatcher();

	public SkinnedButton() {
		setInteractive(true);
	}

	@Override
	public void doStageAdded() {

		ViewController m = getStage().getViewController();
		// Pairs with the removal in doStageRemoved; updateTextRefCount only registers while a
		// stage exists, so keys set off stage are picked up here.
		if (textRefCount != 0) m.getChanged().add(updateListener);

        super.doStageAdded();

        getOnMotion().add(motionListener);
		// Styles are applied only after attaching because applyLabelStyle and applyTextStyle
		// return early without a stage.
		refresh();
	}
	
	@Override
	public void doStageRemoved() {
		ViewController m = getStage().getViewController();		
		if (textRefCount != 0) m.getChanged().remove(updateListener);
		getOnMotion().remove(motionListener);
		super.doStageRemoved();
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		updateSkinOcclusion();
	}

	private void onPressStart(PointerEvent e) {
		setState(STATE_DOWN);
		e.holdEvents = true;
	}
	
	private void onPressMove(PointerEvent e) {
		updatePressVisual();
	}
	
	private void onPressEnd(PointerEvent e) {
		// A release with no matching press, for example after dragged reset the state, fires
		// nothing.
		if (!ObjectUtils.equal(state, STATE_DOWN)) {
			e.holdEvents = true;
			return;
		}
		
		setState(STATE_UP);
		
		// A cancelled gesture restores the up state without a press; a normal release counts only
		// if isHit still holds.
		if (e.getMotionEvent().getAction() != MotionEvent.ACTION_CANCEL) {
			if (isHit()) {
				pressEvent.dispatch(null);
			}
		}
	}
	
	@Override
	protected void doKeyAction(KeyInput e) {
		super.doKeyAction(e);
		// Key actions always count as a press and leave the up/down state unchanged.
		e.consumed = true;
		pressEvent.dispatch(null);
	}

	@Override
	public void dragged () {
		super.dragged();
		updateDragState();
	}

	private void updateDragState () {
		// Dragging abandons a pending press: once state is up, onPressEnd skips the dispatch.
		if (ObjectUtils.equal(state, STATE_DOWN)) setState(STATE_UP);
	}
	
	private void updatePressVisual() {
		if (currentSkin instanceof Pressable) {
			((Pressable)currentSkin).setPressed(state == STATE_DOWN && isHit());
		}
	}

	@Override
	public void doLayout () {
		// validation started
		if (myIsAllInvalid || skinDirty) updateSkin();
		if (labelDirty) updateLabel();

		// update size
		updateSize ();

		// update skin
		DisplayObject skin = currentSkin;
		if (skin != null) {
			DisplayUtil.INSTANCE.setSize2(skin, actualWidth, actualHeight);
			
			if (skin instanceof HighlightableButton) ((HighlightableButton)skin).apply();

			// Example: a 101 by 40 button gets position and pivot (50, 20) and rotation PI,
			// flipping the skin upside down about its centre.
			if (flipOnPress && ObjectUtils.equal(state, STATE_DOWN)) {
				skin.setX((float)Math.floor(getWidth() / 2));
				skin.setY((float)Math.floor(getHeight() / 2));
				skin.setPivotX((float)Math.floor(getWidth() / 2));
				skin.setPivotY((float)Math.floor(getHeight() / 2));
				skin.setRotation((float)Math.PI);
			}
			else {
				skin.setX(0);
				skin.setY(0);
				skin.setPivotX(0);
				skin.setPivotY(0);
				skin.setRotation(0);
			}
		}

        boolean mirrored = supportsRtl && LocaleManager.mirrorLayout;
		float x = 0;
		float y;

        // update label
		TextureSprite2 label = this.label;
        if (label != null) {
			// With right alignment the label goes after the text: paddingLeft 8, text width 60 and
			// spacing 4 give x = 72.
			if (ObjectUtils.equal(alignment, ALIGN_LEFT))  {
				x = paddingLeft;
				if (mirrored) {
					x = getWidth() - label.getWidth() - paddingRight;
				}
			}
			else if (ObjectUtils.equal(alignment, ALIGN_CENTER)) {
				x = getWidth() / 2 - label.getWidth() / 2;
			}

			if (ObjectUtils.equal(alignment, ALIGN_RIGHT)) {
				x = paddingLeft + (textField != null ? textField.getWidth() : 0) + labelSpacing;
			}

			// The label is centred on the full height, without padding.
			y = getHeight() / 2 - label.getHeight() / 2;
            label.setX((float)Math.floor(x));
            label.setY((float)Math.floor(y));
        }

        TextField tf = this.textField;
        if (tf != null) {
            if (label != null) {
                // With centre alignment and a label, x keeps the label's unfloored x, so the text
                // starts where the label starts.
                if (ObjectUtils.equal(alignment, ALIGN_LEFT)) {
                    x = label.getX() + label.getWidth() + labelSpacing;
					if (mirrored) {
						x = label.getX() - labelSpacing - tf.getWidth();
					}
                }
                else if (ObjectUtils.equal(alignment, ALIGN_RIGHT)) {
                    x = paddingLeft;
                }
            }
            else {
                x = paddingLeft;
                if (ObjectUtils.equal(alignment, ALIGN_CENTER)) x = getWidth() / 2 - tf.getWidth() / 2;
                // Without a label, right alignment places the text flush with the right edge.
                if (ObjectUtils.equal(alignment, ALIGN_RIGHT)) x = getWidth() - tf.getWidth();
            }

			// Centres the text inside the vertical padding: height 48, text 20, top 4, bottom 8
			// give 4 + (48 - 20 - 12) / 2 = 12.
			y = paddingTop + (actualHeight - tf.getHeight() - paddingTop - paddingBottom) / 2;
            tf.setX((float)Math.floor(x));
            tf.setY((float)Math.floor(y));
        }
	}

	/**
	 * Measures only when a dimension is not explicit: label 24 wide, spacing 4, text 60 and
	 * padding 8 + 8 give width 104. Label height counts only when width is measured; doLayout
	 * ignores the returned flag.
	 */
	private boolean updateSize () {
		boolean changed = false;

		boolean isExplicitWidthNaN = Float.isNaN(explicitWidth);
		boolean isExplicitHeightNaN = Float.isNaN(explicitHeight);

		if (isExplicitWidthNaN || isExplicitHeightNaN) {
			float width = 0;
			float height = 0;

			TextureSprite2 label = this.label;
			if (label != null && isExplicitWidthNaN) {
				width += label.getWidth() + labelSpacing;
				height = label.getHeight();
			}

			TextField tf = textField;
			if (tf != null) {
				if (isExplicitWidthNaN) {
					width += tf.getWidth();
				}
				if (isExplicitHeightNaN) {
					height = Math.max(height, tf.getHeight());
				}
			}

			width += paddingLeft + paddingRight;
			height += paddingTop + paddingBottom;

			changed = setSizeInternal(width, height, false);
		}

		return changed;
	}

	private void setState(int value) {
		// Repeated values are ignored, so stateEvent fires only on a real transition.
		if (state != value) {
			state = value;
			skinDirty = true;
			updatePressVisual();
			stateEvent.dispatch(null);
			invalidate();
		}
	}

	public void setDefaultSkin(DisplayObject value) {
		if (defaultSkin != value) {
			defaultSkin = value;
			skinDirty = true;
			invalidate();
		}
	}

	public DisplayObject getDefaultSkin() {
		return defaultSkin;
	}

	public void setFocusedSkin(DisplayObject value) {
		// Unlike setDefaultSkin, this invalidates even when the same skin is passed.
		focusedSkin = value;
		skinDirty = true;
		invalidate();
	}

	@Override
	public void setFocused (boolean value) {
		super.setFocused(value);
		// Focus changes the styles because focus forces white, fully opaque label and text.
		refresh();
	}

	private void updateSkin() {
		skinDirty = false;

		DisplayObject skin;
        // pressedSkin is used only without flipOnPress, and a focused skin overrides both choices
        // while focused.
        if (state == STATE_DOWN && !flipOnPress && pressedSkin != null) {
			skin = pressedSkin;
        }
        else {
			skin = defaultSkin;
        }

		if (myIsFocused && focusedSkin != null) {
			skin = focusedSkin;
		}

		if (currentSkin != skin) {
			if (currentSkin != null) removeChild(currentSkin);

            currentSkin = skin;

			// Inserted at index 0 so the skin draws beneath the label holder and text field.
			if (skin != null) addChildAt(skin, 0);
		}
	}

	public TextField ensureTextField() {
		if (textField == null) {
			textField = new TextField(font);
			addChild(textField);
			applyTextStyle();
			invalidate();
		}

		return textField;
	}

	public void setTextField(TextField value) {
		if (textField != null) removeChild(textField);
		textField = value;
		if (text != null && value != null) value.setText(text);
		if (value != null) addChild(value);
		invalidateAll();
	}

	public TextField getTextField() {
		return textField;
	}

	public void setText(String value) {
        // Compares references; the text is always stored, but it is pushed into a field only when
        // one exists or a font allows creating one, and setTextField copies it later.
        if (text != value) {
            text = value;
            if (textField != null || font != null) {
                ensureTextField().setText(value);
                invalidate();
            }
        }
    }

	public void setPendingLabel(TextureSprite2 value) {
		pendingLabel = value;
		labelDirty = true;
		invalidate();
	}

	public TextureSprite2 getPendingLabel() {
		return pendingLabel;
	}

	private void updateLabel() {
		labelDirty = false;

		TextureSprite2 l = pendingLabel;

		// The old label leaves the holder before replacement; the holder stays when the label is
		// cleared.
		if (label != null) { labelHolder.removeChild(label); }
		label = l;

		if (l != null) {
			if (labelHolder == null) {
				labelHolder = new DisplayObjectContainer();
				addChild(labelHolder);
			}
			labelHolder.addChild(l);
			applyLabelStyle();
		}
	}

	public void setAlignment(int value) {
        if (alignment != value) {
            alignment = value;
            invalidate();
        }
    }

	/**
	 * Applied at once without invalidation, since colour does not affect layout.
	 */
	public void setFallbackColor(int value) {
		if (fallbackColor != value) {
			fallbackColor = value;
			applyLabelStyle();
		}
	}

	public void setLabelSpacing(float value) {
		if (labelSpacing != value) {
			labelSpacing = value;
			invalidate();
		}
	}

	public void setPaddingLeft(float value) {
		if (paddingLeft != value) {
			paddingLeft = value;
			invalidate();
		}
	}
	
	public void setPaddingTop(float value) {
		if (paddingTop != value) {
			paddingTop = value;
			invalidate();
		}
	}
	
	public void setPaddingRight(float value) {
		if (paddingRight != value) {
			paddingRight = value;
			invalidate();
		}
	}
	
	public void setPaddingBottom(float value) {
		if (paddingBottom != value) {
			paddingBottom = value;
			invalidate();
		}
	}
	
	public void setPaddingStart(float value) {
		// The mirroring check happens at call time, so a later locale change does not move the
		// stored padding.
		if (supportsRtl && LocaleManager.mirrorLayout) setPaddingRight(value);
		else setPaddingLeft(value);
	}

	public void setPaddingEnd(float value) {
		if (supportsRtl && LocaleManager.mirrorLayout) setPaddingLeft(value);
		else setPaddingRight(value);
	}
	
	public void setInteractiveEnabled(boolean value) {
		// The interactive field also gates the pointer handling in motionListener.
		if (interactive != value) {
			interactive = value;
			setInteractive(value);
			invalidate();
		}
	}

	public void setAlphaKey(String value) {
		if (!ObjectUtils.equal(alphaKey, value)) {
			alphaKey = value;
			updateTextRefCount(value);
		}
	}

	public void setColorKey(String value) {
		if (!ObjectUtils.equal(colorKey, value)) {
			colorKey = value;
			updateTextRefCount(value);
		}
	}

	private void updateTextRefCount(String value) {
		// Counts +1 for each non-null key set and -1 for each null; the listener is added when the
		// count reaches 1 with a non-null value and removed at 0.
		textRefCount += (value == null) ? -1 : 1;

		if (getStage() != null) {
			ViewController ctrl = getStage().getViewController();

			if (textRefCount == 1 && value != null) {
				ctrl.getChanged().add(updateListener);
			} else if (textRefCount == 0) {
				ctrl.getChanged().remove(updateListener);
			}
		}
	}

	private void refresh() {
		applyLabelStyle();
		applyTextStyle();
	}
	
	private void applyLabelStyle() {
		TextureSprite2 label = this.label;
		if (label == null) return;
		if (getStage() == null) return;

		ViewController ctrl = getStage().getViewController();
		int colorLight = fallbackColor;
		float alpha = fallbackAlpha;

		// keyed values are used only when no fallback is set
		if (colorKey != null) {
			int c = ctrl.getIntValue(colorKey);
			if (colorLight == -1 && c != -1) colorLight = c;
		}

		if (alphaKey != null) {
			float a = ctrl.getFloatValue(alphaKey);
			if (Float.isNaN(alpha) && !Float.isNaN(a)) alpha = a;
		}

		// Focus overrides any keyed or fallback values with white at full alpha.
		if (myIsFocused) {
			colorLight = 0xffffff;
			alpha = 1;
		}

		if (colorLight != -1) {
			labelHolder.setColorLight(colorLight);
		}

		if (!Float.isNaN(alpha)) label.setAlpha(alpha);
	}

	private void applyTextStyle() {
		if (textField == null) return;
		if (getStage() == null) return;

		ViewController ctrl = getStage().getViewController();

		// Unlike the label, text reads the keys directly with no fallback values; -1 and NaN
		// results leave the field unchanged.
		int colorLight = ctrl.getIntValue(colorKey);
		float alpha = ctrl.getFloatValue(alphaKey);

		if (myIsFocused) {
			colorLight = 0xffffff;
			alpha = 1;
		}

		if (colorLight != -1) textField.setColor(colorLight);
		if (!Float.isNaN(alpha)) textField.setAlpha(alpha);
	}

	public void setController(ClickController value) {
		if (controller == value) return;
		// The listener moves from the old controller to the new one, so only the current
		// controller drives occlusion.
		if (controller != null) controller.indexSignal.remove(transformListener);

		controller = value;

		if (value != null) {
			controller.indexSignal.add(transformListener);
			updateSkinOcclusion();
		}
	}

	private void updateSkinOcclusion() {
		if (controller != null && defaultSkin instanceof HighlightableButton) {
			HighlightableButton buttonSkin = (HighlightableButton)defaultSkin;
			if (buttonSkin.getNormalAlpha() != 0) {
				// Dense when the controller has an index and the button's bottom passes it: world
				// y 300 plus height 60 against index 340 gives dense. Skins whose normal alpha is
				// 0 are left unchanged.
				boolean dense = controller.getIndex() != -1 && myWorldTransform[5] + getHeight() > controller.getIndex();
				buttonSkin.setDense(dense);
			}
		}
	}

	public int getState() {
		return state;
	}
}
