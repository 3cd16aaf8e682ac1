/*
 * Builds the visual styling for HUD and widget controls. The constructor reads the display
 * density, pairs each styler object with a control class (and, for some, a name string) through
 * addHandler, and builds shared nine-slice grids, three-slice splits and cursor regions from the
 * UI atlas. It then registers six font styles whose sizes depend on density and the DisplayConfig
 * device flags. When a styler's handle method runs, it casts the control and creates fresh skin
 * objects from the shared grids and regions. It also sets paddings, sizes, fonts and the style
 * keys from which the skins take their colors and alphas.
 */
package yo.host.skin;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.core.display.font.FontStyle;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.HandlerRegistry;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.Tooltip;
import rs.lib.gl.control.TooltipSkin;
import rs.lib.gl.display.NineSliceImage;
import rs.lib.gl.display.ThreeSliceImage;
import rs.lib.gl.sprite.NineGrid;
import rs.lib.gl.sprite.RegionSplit;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.ColorRect;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import yo.app.hud.ButtonBar;
import yo.app.hud.HeaderLocationButton;
import yo.app.hud.ImagePairWidget;
import yo.app.hud.LandscapePanel;
import yo.app.hud.LocationButton;
import yo.app.hud.StateWidget;
import yo.app.social.SocialLinks;
import yo.lib.gl.GlResources;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.crumbBar.CrumbBar;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.forecastPanel.DayTileSeparator;
import yo.lib.gl.ui.forecastPanel.DayTileSkin;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TemperatureLayer;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.timeBar.TimeBarCursor;
import yo.lib.gl.ui.timeBar.TimeLayer;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.wallpaper.view2.WallpaperLayer;

/**
 * Declares the skins and font styles applied to UI widgets.
 */
 public final class SkinLoader extends HandlerRegistry {
	/**
	 * The one Palette instance created in this file; Palette's constructor is private, so outside
	 * code reads the static colors through this field.
	 */
	public static final Palette palette = new Palette();
	/**
	 * Used for the caption, title and label styles; the display and headline styles name
	 * "sans-serif-light" directly and body names "sans-serif".
	 */
	private static String fontFamily = "sans-serif";
	/**
	 * A fixed alpha read by both tint helpers and handed to the forecast panel through
	 * Palette.getBackgroundAlpha.
	 */
	private static float backgroundAlpha = 0.55F;
	/**
	 * lightColor reaches the forecast panel through the palette, while backgroundColor tints the
	 * fixed ColorRect skins.
	 */
	private static int lightColor = 0x7d7d7d;
	private static int backgroundColor = 0x7d7d7d;
	/**
	 * Returned by Palette.getWhiteColor and used as the font color of the phone inspector.
	 */
	private static int whiteColor = 0xffffff;
	private static int darkColor = 0x2b6794;
	private static float defaultAlpha = 1;
	/**
	 * Built once in the constructor and shared; each styler wraps a grid in a new NineSliceImage,
	 * so controls get their own image objects over the same grid.
	 */
	private final NineGrid roundRect;
	private final NineGrid roundTab;
	private final NineGrid roundTabInverted;
	/**
	 * Fetched once from the atlas; TimeBarStyler wraps each in a new TextureSprite2 for every time
	 * bar it styles.
	 */
	private TextureRegion cursorBody;
	private TextureRegion cursorShadow;
	private TextureRegion cursorDot;
	private TextureRegion cursorGlow;
	/**
	 * Built in the constructor; the live button and the time layer stripe each get a new
	 * ThreeSliceImage over these splits.
	 */
	private final RegionSplit timeStripe;
	private final RegionSplit liveButtonBg;
	/**
	 * Overwritten by the constructor before any use; every pixel size in this class is multiplied
	 * by it.
	 */
	private float density = 1;

	/**
	 * Order matters here: density is read first because the grids, splits and font sizes below
	 * multiply by it. The stylers are inner classes that read density and the atlas fields of this
	 * instance whenever they run.
	 */
	public SkinLoader(ViewController uiManager) {
		density = uiManager.getScale();
		// SkinnedButton gets six entries that differ only by name, with null for the unnamed
		// default; SkinControl gets two unnamed entries, ScreenStyler and ButtonDefaultStyler.
		addHandler(new BaseStyler(), SkinnedButton.class, null);
		addHandler(new ButtonStyler(), SkinnedButton.class, "game-button");
		addHandler(new AlarmButtonStyler(), SkinnedButton.class, "alarm-prompt-button");
		addHandler(new LiveButtonStyler(), SkinnedButton.class, "yo-live-button");
		addHandler(new TransparentButtonStyler(), SkinnedButton.class, "yo-transparent-button");
		addHandler(new TvButtonStyler(), SkinnedButton.class, "tv-button");
		addHandler(new TooltipStyler(), Tooltip.class, null);
		addHandler(new ScreenStyler(), SkinControl.class, null);
		addHandler(new DefaultSkinStyler(), HeaderLocationButton.class, null);
		addHandler(new PanelStyler(), ButtonBar.class, null);
		addHandler(new TimeLabelStyler(), TimeLabel.class, null);
		addHandler(new TimeIndicatorStyler(), TimeIndicator.class, null);
		addHandler(new InspectorFolderStyler(), InspectorFolder.class, null);
		addHandler(new TemperatureStyler(), TemperatureIndicator.class, null);

		// Each inspector type has a plain styler and a "background" variant that sets the same
		// fonts and also installs a rounded skin.
		addHandler(new PhoneInspectorStyler(), PhoneInspector.class, null);
		addHandler(new PhoneBackgroundStyler(), PhoneInspector.class, "background");
		addHandler(new ClassicInspectorStyler(), ClassicInspector.class, null);
		addHandler(new ClassicBackgroundStyler(), ClassicInspector.class, "background");
		addHandler(new CrumbBarStyler(), CrumbBar.class, null);
		addHandler(new IconStyler(), ImagePairWidget.class, null);
		addHandler(new WeatherStyler(), SocialLinks.class, null);
		addHandler(new TimeBarStyler(), TimeBar.class, null);
		addHandler(new ForecastPanelStyler(), ForecastPanel.class, null);
		addHandler(new DayTileStyler(), DayTile.class, null);
		addHandler(new DayTileSeparatorStyler(), DayTileSeparator.class, null);
		addHandler(new ButtonDefaultStyler(), SkinControl.class, null);
		addHandler(new WeatherPanelStyler(), WeatherStatePanel.class, null);
		// A separate InspectorStyler instance is registered for each of StateWidget and
		// WallpaperLayer.
		addHandler(new InspectorStyler(), StateWidget.class, null);
		addHandler(new InspectorStyler(), WallpaperLayer.class, null);
		addHandler(new LocationButtonStyler(), LocationButton.class, null);

		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;

		// The split offsets scale with density; at density 2 they are 30 and 4, split
		// horizontally.
		liveButtonBg = new RegionSplit(atlas.getRegion("live-button-up"), 15 * density, 2 * density, RegionSplit.HORIZONTAL);

		// The roundRect rectangle is not floored, so at density 1.5 it is 18, 18, 6, 7.5. The tab
		// grids below floor each value, giving 9, 9, 24, 9 at the same density.
		roundRect = new NineGrid(atlas.getRegion("round-rect"), new Rectangle(12*density, 12 * density, 4 * density, 5 * density));
		roundTab = new NineGrid(atlas.getRegion("round-tab"), new Rectangle((float)Math.floor(6 * density), (float)Math.floor(6 * density), (float)Math.floor(16 * density), (float)Math.floor(6 * density)));
		roundTabInverted = new NineGrid(atlas.getRegion("round-tab-inverted"), new Rectangle((float)Math.floor(6 *density), (float)Math.floor(6 * density), (float)Math.floor(16 * density), (float)Math.floor(6 * density)));
		
		// Unlike liveButtonBg, this split passes no orientation argument.
		timeStripe = new RegionSplit(atlas.getRegion("time-stripe-round"), 14 * density, 5 * density);
		
		cursorBody = atlas.getRegion("cursor");
		cursorShadow = atlas.getRegion("cursor-shadow");
		cursorDot = atlas.getRegion("cursor-dot");
		cursorGlow = atlas.getRegion("cursor-glow");

		// Sizes are computed once here from density and the device flags, so each FontStyle keeps
		// the size it had at construction.
		registerCaptionStyle(new FontStyle(fontFamily, getCaptionFontSize()));
		registerTitleStyle(new FontStyle(fontFamily, getTitleFontSize()));
		registerDisplayStyle(new FontStyle("sans-serif-light", getDisplayFontSize()));
		registerBodyStyle(new FontStyle("sans-serif", getBodyFontSize()));
		registerLabelStyle(new FontStyle(fontFamily, getLabelFontSize()));
		registerHeadlineStyle(new FontStyle("sans-serif-light", getHeadlineFontSize()));
	}

	/**
	 * 18 dp scaled, unless the device is a tablet or a special device, which get 21; at density 2
	 * that is 36 against 42.
	 */
	private int getTitleFontSize() {
		int result = (!DisplayConfig.isTablet && !DisplayConfig.isSpecialDevice) ? Math.round(18 * density) : Math.round(21 * density);
		return result;
	}

	/**
	 * Math.round on a float rounds half up: at density 1.5, a phone gets 22.5 → 23 and other
	 * devices 25.5 → 26.
	 */
	private int getCaptionFontSize() {
		int result = DisplayConfig.isPhone ? Math.round(15 * density) : Math.round(17 * density);
		return result;
	}

	/**
	 * The special-device check comes first, so a device flagged both special and phone gets 35
	 * scaled, not 29.
	 */
	private int getDisplayFontSize() {
		int fs;
		if (DisplayConfig.isSpecialDevice) {
			fs = Math.round(35 * density);
		} else if (!DisplayConfig.isPhone) {
			fs = Math.round(42 * density);
		} else {
			fs = Math.round(29 * density);
		}
		return fs;
	}

	/**
	 * Here the phone check comes first, so a phone that is also a special device gets 16 scaled,
	 * not 26.
	 */
	private int getBodyFontSize() {
		int result = DisplayConfig.isPhone ? Math.round(16 * density) : (DisplayConfig.isSpecialDevice ? Math.round(26 * density) : Math.round(32 * density));
		return result;
	}

	/**
	 * 12 scaled on phones, otherwise 18.
	 */
	private int getLabelFontSize() {
		return DisplayConfig.isPhone ? Math.round(12 * density) : Math.round(18 * density);
	}

	/**
	 * 43 scaled on phones, otherwise 50.
	 */
	private int getHeadlineFontSize() {
		return DisplayConfig.isPhone ? Math.round(43 * density) : Math.round(50 * density);
	}

	/**
	 * Nothing is released here; the grids, splits and regions are left as they are.
	 */
	@Override
	protected void onDisposed() {
	}

	/**
	 * Styles a SkinnedButton registered with no name: the shared button layout plus a rounded skin
	 * whose normal and pressed color and alpha come from style keys.
	 */
	private class BaseStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SkinnedButton b = (SkinnedButton)control;
			applyButtonStyle(b);

			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			skin.setPressedAlphaStyle("darkBackgroundAlpha");
			skin.setPressedColorStyle("darkBackgroundColor");
			b.setDefaultSkin(skin);
		}
	}

	/**
	 * Baseline layout shared by several button stylers, which call it first and then override
	 * parts. The touch area (44 dp) is larger than the minimum visual size (33 dp); at density 2
	 * that is 88 px against 66 px. It also sets the font and the "alpha"/"color" keys, which
	 * ButtonStyler then clears.
	 */
	private void applyButtonStyle(SkinnedButton b) {
		b.setPaddingTop(4 * density);
		b.setPaddingBottom(4 * density);
		b.setPaddingLeft(8 * density);
		b.setPaddingRight(8 * density);
		b.setLabelSpacing(6 * density);
		b.setMinWidth(33 * density);
		b.setMinHeight(33 * density);
		b.minTouchWidth = 44 * density;
		b.minTouchHeight = 44 * density;

		b.font = getFontStyle();
		b.setAlphaKey("alpha");
		b.setColorKey("color");
	}

	/**
	 * Styles buttons named "game-button": the base layout with a taller touch area, a white label
	 * and a rounded skin with fixed colors instead of style keys.
	 */
	private class ButtonStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SkinnedButton b = (SkinnedButton)control;
			applyButtonStyle(b);

			b.minTouchHeight = 60 * density;
			// Clearing both keys after applyButtonStyle leaves the label with the fixed white
			// color and alpha set below.
			b.setAlphaKey(null);
			b.setColorKey(null);

			TextField label = new TextField(getFontStyle());
			label.setColor(0xffffff);
			label.setAlpha(1);
			b.setTextField(label);

			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			// Normal and pressed states share one fixed color and differ only in alpha, 0.8
			// against 0.6.
			skin.setNormalAlpha(0.8F);
			skin.setNormalColor(0x113f6f);
			skin.setPressedColor(0x113f6f);
			skin.setPressedAlpha(0.6F);
			b.setDefaultSkin(skin);
		}
	}

	/**
	 * Styles buttons named "alarm-prompt-button" with a dark, fixed-color rounded skin.
	 */
	private class AlarmButtonStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SkinnedButton b = (SkinnedButton)control;
			applyButtonStyle(b);
			// 8 dp on all sides; this replaces the 4 dp top and bottom set by applyButtonStyle,
			// while left and right were already 8 dp.
			float padx = 8 * density;
			float pady = 8 * density;
			
			b.setPaddingLeft(padx);
			b.setPaddingRight(padx);
			b.setPaddingTop(pady);
			b.setPaddingBottom(pady);
			
			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			// The pressed state is darker than the normal one: alpha 0.4 normal, 0.8 pressed, with
			// the same fixed color.
			skin.setNormalAlpha(0.4F);
			skin.setNormalColor(0x222222);
			skin.setPressedAlpha(0.8F);
			skin.setPressedColor(0x222222);
			b.setDefaultSkin(skin);
		}
	}
	
	/**
	 * Does not call applyButtonStyle; it only sets the label style keys, a rounded default skin
	 * and the shared focus skin.
	 */
	private class LocationButtonStyler extends Handler2 {
		@Override
		public void handle(Control control) {
			LocationButton b = (LocationButton)control;
			b.setNormalStyle("alpha");
			b.setFocusedStyle("color");
			
			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			skin.setPressedAlphaStyle("darkBackgroundAlpha");
			skin.setPressedColorStyle("darkBackgroundColor");
			b.setDefaultSkin(skin);
			b.setFocusedSkin(createFocusSkin());
		}
	}

	/**
	 * Uses the fixed backgroundColor and backgroundAlpha rather than style keys; ScreenStyler uses
	 * it as the default skin.
	 */
	private ColorRect createTintDrawable() {
		ColorRect rect = new ColorRect();
		rect.setColor(SkinLoader.backgroundColor);
		rect.setAlpha(backgroundAlpha);
		return rect;
	}

	/**
	 * Built without an image. The normal state names style keys and also sets a fixed alpha of 0;
	 * the pressed state uses the dark style keys.
	 */
	private HighlightableButton createDarkBackgroundSkin() {
		HighlightableButton skin = new HighlightableButton();
		skin.setNormalAlphaStyle("darkBackgroundAlpha");
		skin.setNormalColorStyle("darkBackgroundColor");
		skin.setNormalAlpha(0);
		skin.setPressedAlphaStyle("darkBackgroundAlpha");
		skin.setPressedColorStyle("darkBackgroundColor");
		return skin;
	}

	/**
	 * Styles buttons named "yo-live-button": a three-slice background mirrored for right-to-left
	 * layouts, a focus skin, device-dependent paddings and a rewind icon as pending label.
	 */
	private class LiveButtonStyler extends Handler2 {

		@Override
		public void handle(Control c) {
			SkinnedButton b = (SkinnedButton)c;
			b.supportsRtl = true;

			SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
			ThreeSliceImage image = new ThreeSliceImage(liveButtonBg);
			if (LocaleManager.mirrorLayout) {
				// A horizontal scale of -1 flips the three-slice image when the layout is
				// mirrored.
				image.setScaleX(-1);
			}
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			skin.setPressedAlphaStyle("darkBackgroundAlpha");
			skin.setPressedColorStyle("darkBackgroundColor");
			b.setAlphaKey("alpha");
			b.setColorKey("color");
			// This overwrites the "skin" name assigned above, so the default skin ends up named
			// "liveButton upSkin".
			skin.name = "liveButton upSkin";

			b.setDefaultSkin(skin);

			ThreeSliceImage focusImage;
			// A second image over the same split, flipped the same way, so the focus skin has its
			// own display object.
			focusImage = new ThreeSliceImage(liveButtonBg);
			if (LocaleManager.mirrorLayout) {
				focusImage.setScaleX(-1);
			}
			HighlightableButton focusSkin = new HighlightableButton(focusImage);
			focusSkin.name = "skin";
			focusSkin.setNormalAlpha(1);
			focusSkin.setNormalColorStyle("focusColor");
			focusSkin.setPressedAlpha(1);
			b.setFocusedSkin(focusSkin);
			b.setFocusable(true);
			// The (int) casts truncate: at density 1.5, 12 dp gives 18.
			b.setLabelSpacing((int)(12 * density));
			float paddingLeft;
			float paddingRight;
			// Phones get no vertical padding and asymmetric horizontal padding, 5 dp left and 8 dp
			// right; other devices get 20 dp on each side and 10 dp top and bottom.
			if (DisplayConfig.isPhone) {
				b.setPaddingTop(0 * density);
				b.setPaddingBottom(0 * density);
				paddingLeft = 5 * density;
				paddingRight = 8 * density;
			} else {
				b.setPaddingTop((int)(10 * density));
				b.setPaddingBottom((int)(10 * density));
				paddingLeft = (int)(20 * density);
				paddingRight = (int)(20 * density);
			}
			// In a mirrored layout the left padding takes the right one's value
			if (LocaleManager.mirrorLayout) {
				paddingLeft = paddingRight;
			}
			// At density 1.5 on a phone, unmirrored padding is left (int)7.5 = 7 and right 12;
			// mirrored, both are 12.
			b.setPaddingLeft((int)paddingLeft);
			b.setPaddingRight((int)paddingRight);
			b.setTextField(new TextField(getFontStyle()));
			b.setMinWidth((int)(70 * density));
			b.setMinHeight((int)(35 * density));
			// The touch area is narrower than the 70 dp minimum width but taller than the 35 dp
			// minimum height.
			b.minTouchWidth = 30 * density;
			b.minTouchHeight = 75 * density;

			TextureSprite2 image2 = new TextureSprite2(atlas.getRegion("live-rewind"));
			b.setPendingLabel(image2);
			// Mirrored icons are flipped and their pivot moves by +12 dp; otherwise the pivot
			// moves by -5 dp.
			if (LocaleManager.mirrorLayout) {
				image2.setScaleX(-1);
				image2.setPivotX(image2.getPivotX() + 12 * density);
			} else {
				image2.setPivotX(image2.getPivotX() - 5 * density);
			}
			b.setFallbackColor(0xffffff);
			b.setAlignment(SkinnedButton.ALIGN_LEFT);
		}
	}

	/**
	 * Styles buttons named "yo-transparent-button": the base layout with the dark-background skin
	 * and the focus skin.
	 */
	private class TransparentButtonStyler extends Handler2 {

		@Override
		public void handle(Control c) {
			SkinnedButton b = (SkinnedButton)c;
			applyButtonStyle(b);
			b.setDefaultSkin(createDarkBackgroundSkin());
			b.setFocusedSkin(createFocusSkin());
		}
	}

	/**
	 * A ColorRect at full alpha whose color comes from the "focusColor" key; the location,
	 * transparent, TV and screen stylers each get a new one.
	 */
	private HighlightableButton createFocusSkin() {
		ColorRect image2 = new ColorRect();
		HighlightableButton skin2 = new HighlightableButton(image2);
		skin2.name = "skin";
		skin2.setNormalAlpha(1);
		skin2.setNormalColorStyle("focusColor");
		skin2.setPressedAlpha(1);
		return skin2;
	}

	/**
	 * Same rounded skin as BaseStyler builds, but left unnamed; shared by the TV, time indicator,
	 * weather panel, inspector and default SkinControl stylers.
	 */
	private DisplayObject createRoundRectSkin() {
		NineSliceImage image = new NineSliceImage(roundRect);
		HighlightableButton skin = new HighlightableButton(image);
		skin.setNormalAlphaStyle("backgroundAlpha");
		skin.setNormalColorStyle("backgroundColor");
		skin.setPressedAlphaStyle("darkBackgroundAlpha");
		skin.setPressedColorStyle("darkBackgroundColor");
		return skin;
	}

	/**
	 * Styles buttons named "tv-button" as focusable squares.
	 */
	private class TvButtonStyler extends Handler2 {

		@Override
		public void handle(Control c) {
			SkinnedButton b = (SkinnedButton)c;
			applyButtonStyle(b);
			
			// At density 2 the padding is 8 on every side and the minimum size 106 by 106.
			float pad = 4;
			pad *= density;
			b.setPaddingTop(pad);
			b.setPaddingBottom(pad);
			b.setPaddingLeft(pad);
			b.setPaddingRight(pad);
			float s = 53 * density;
			b.setMinWidth(s);
			b.setMinHeight(s);
			// Sets the same font style that applyButtonStyle already set.
			b.font = getFontStyle();
			b.setDefaultSkin(createRoundRectSkin());
			b.setFocusedSkin(createFocusSkin());
			b.setFocusable(true);
		}
	}

	/**
	 * Gives tooltips a pointer sprite, the font style and a fixed skin color.
	 */
	private class TooltipStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			Tooltip t = (Tooltip)control;
			TextureRegion region = GlResources.getInstance().uiAtlas.getRegion("tooltip-pointer");
			TextureSprite2 pointer = new TextureSprite2(region);
			// Putting the pivot at half the sprite width centers the pointer horizontally on its
			// position.
			pointer.setPivotX(pointer.getWidth() / 2.0F);
			t.setSkin(new TooltipSkin(pointer));
			t.setLabelStyle(getFontStyle());
			t.setSkinColor(0x67a130);
		}
	}

	/**
	 * Default skin for unnamed SkinControl: a fixed tint plus the focus skin.
	 */
	private class ScreenStyler extends Handler2 {
		@Override
		public void handle(Control control) {
			SkinControl b = (SkinControl)control;
			b.setDefaultSkin(createTintDrawable());
			b.setFocusedSkin(createFocusSkin());
		}
	}

	/**
	 * Registered for HeaderLocationButton; only the dark-background skin is set.
	 */
	private class DefaultSkinStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SkinControl b = (SkinControl)control;
			b.setDefaultSkin(createDarkBackgroundSkin());
		}
	}

	/**
	 * Styles the ButtonBar with no side inset, a tab skin as header view and the font style in its
	 * lowerButton field.
	 */
	private class PanelStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			ButtonBar b = (ButtonBar)control;

			b.sideInset = 0 * density;
			b.setHeaderView(createTabSkin());
			b.lowerButton = getFontStyle();
		}
	}
	
	private class TimeLabelStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			// Time labels are left with their default look
		}
	}
	
	/**
	 * Sets a rounded default skin and explicitly clears the transparent skin.
	 */
	private class TimeIndicatorStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			TimeIndicator b = (TimeIndicator)control;
			
			b.setDefaultSkin(createRoundRectSkin());
			b.setTransparentSkin(null);
		}
	}

	/**
	 * Assigns the rounded skin to the folder's public skin field instead of calling a setter.
	 */
	private class InspectorFolderStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			InspectorFolder folder = (InspectorFolder)control;
			
			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			skin.setPressedAlphaStyle("darkBackgroundAlpha");
			skin.setPressedColorStyle("darkBackgroundColor");
			
			folder.skin = skin;
		}
	}

	/**
	 * At density 2 on a phone, the size is 280×90 and the touch area 360×170. Other devices scale
	 * by 1.4 first, giving 392×126 and a touch area of 472×206.
	 */
	private class TemperatureStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			TemperatureIndicator b = (TemperatureIndicator)control;

			float w = 140 * density;
			float h = 45 * density;
			if (!DisplayConfig.isPhone) {
				w *= 1.4F;
				h *= 1.4F;
			}
			
			float pad = 20 * density;
			b.setSize(w, h);
			b.minTouchHeight = pad * 2 + h;
			b.minTouchWidth = pad * 2 + w;
			b.fontStyle = getTemperatureFontStyle();
		}
	}

	/**
	 * Gives outside code access to three of the private static style values.
	 */
	public static final class Palette {
		private Palette() {
		}

		public final float getBackgroundAlpha() {
			return backgroundAlpha;
		}

		public final int getLightColor() {
			return lightColor;
		}

		public final int getWhiteColor() {
			return whiteColor;
		}
	}

	/**
	 * The main and small fonts are both set to the small font style, and the font color is white.
	 */
	private class PhoneInspectorStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			PhoneInspector b = (PhoneInspector)control;

			b.fontStyle = getSmallFontStyle();
			b.smallFontStyle = getSmallFontStyle();
			b.temperatureFontStyle = getTemperatureFontStyle();
			b.windFontStyle = getWindFontStyle();
			b.fontColor = palette.getWhiteColor();
		}
	}

	/**
	 * Registered under the name "background". It sets the same fonts as PhoneInspectorStyler and
	 * also a rounded skin with only normal-state style keys.
	 */
	private class PhoneBackgroundStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			PhoneInspector b = (PhoneInspector)control;

			b.fontStyle = getSmallFontStyle();
			b.smallFontStyle = getSmallFontStyle();
			b.temperatureFontStyle = getTemperatureFontStyle();
			b.windFontStyle = getWindFontStyle();
			b.fontColor = palette.getWhiteColor();
			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton t = new HighlightableButton(image);
			t.setNormalAlphaStyle("backgroundAlpha");
			t.setNormalColorStyle("backgroundColor");
			t.name = "skin";
			b.skin = t;
		}
	}

	/**
	 * The classic inspector uses the regular font style for its main text, unlike the phone
	 * inspector.
	 */
	private class ClassicInspectorStyler extends Handler2 {
		@Override
		public void handle(Control control) {
			ClassicInspector b = (ClassicInspector)control;

			b.fontStyle = getFontStyle();
			b.smallFontStyle = getSmallFontStyle();
			b.temperatureFontStyle = getTemperatureFontStyle();
		}
	}

	/**
	 * The "background" variant of the classic inspector, adding a rounded skin with normal-state
	 * keys only.
	 */
	private class ClassicBackgroundStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			ClassicInspector b = (ClassicInspector)control;

			b.fontStyle = getFontStyle();
			b.smallFontStyle = getSmallFontStyle();
			b.temperatureFontStyle = getTemperatureFontStyle();
			NineSliceImage image = new NineSliceImage(roundRect);
			HighlightableButton t = new HighlightableButton(image);
			t.setNormalAlphaStyle("backgroundAlpha");
			t.setNormalColorStyle("backgroundColor");
			t.name = "skin";
			b.skin = t;
		}
	}

	/**
	 * Assigns the selected and normal crumb textures from the atlas.
	 */
	private class CrumbBarStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			CrumbBar b = (CrumbBar)control;

			SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
			TextureRegion region1 = atlas.getRegion("android-crumb-selected");
			b.setSelectedCrumbTexture(region1);
			TextureRegion normalRegion = atlas.getRegion("android-crumb");
			b.setCrumbTexture(normalRegion);
		}
	}

	/**
	 * Builds a new background sprite and a new icon sprite for each widget.
	 */
	private class IconStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			ImagePairWidget b = (ImagePairWidget)control;

			SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
			b.background = new TextureSprite2(atlas.getRegion("ic_circle_container_24dp"));
			b.icon = new TextureSprite2(atlas.getRegion("ic_refresh_white_24dp"));
		}
	}

	/**
	 * Assigns the small font style to the SocialLinks control.
	 */
	private class WeatherStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SocialLinks b = (SocialLinks)control;
			b.fontSource = getSmallFontStyle();
		}
	}

	/**
	 * Builds separate skins for today, tomorrow and the separator, then sizes the bar and its
	 * layers and gives the cursor its four sprites.
	 */
	private class TimeBarStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			TimeBar c = (TimeBar)control;

			NineSliceImage image = new NineSliceImage(roundRect);
			// Three corners are replaced on the today image while the bottom-right is kept; the
			// tomorrow image below is left unmodified.
			image.replaceTopLeft();
			image.replaceTopRight();
			image.replaceBottomLeft();
			HighlightableButton skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			c.setTodaySkin(skin);
			image = new NineSliceImage(roundRect);

			skin = new HighlightableButton(image);
			skin.name = "skin";
			skin.setNormalAlphaStyle("backgroundAlpha");
			skin.setNormalColorStyle("backgroundColor");
			c.setTomorrowSkin(skin);

			ColorRect rect = new ColorRect();
			HighlightableButton separatorSkin = new HighlightableButton(rect);
			separatorSkin.name = "skin";
			separatorSkin.setNormalAlphaStyle("darkBackgroundAlpha");
			separatorSkin.setNormalColorStyle("darkBackgroundColor");
			c.setSeparatorSkin(separatorSkin);


			// Values are floored to whole pixels. At density 1.5, a phone gets height 96, side
			// margin 37 and gap 6. Other devices get height 127 and side margin 60, with the same
			// gap.
			float height = (float)Math.floor(64 * density);
			float sideMargin = (float)Math.floor(25 * density);
			c.sideMargin = sideMargin;
			float gap = (float)Math.floor(4 * density);
			c.gap = gap;
			if (!DisplayConfig.isPhone) {
				height = (float)Math.floor(85 * density);
				sideMargin = (float)Math.floor(40 * density);
				c.sideMargin = sideMargin;
				gap = (float)Math.floor(4 * density);
				c.gap = gap;
				
			}
			c.setHeight(height);
			// A new three-slice image over the shared stripe split, assigned to the time layer
			// before the layer is resized.
			ThreeSliceImage timeStripeImage = new ThreeSliceImage(timeStripe);
			timeStripeImage.name = "timeStripe";
			c.getTimeLayer().setStripe(timeStripeImage);
			// 24 dp normally, 15 dp on phones.
			float timeLayerHeight = 24 * density;
			if (DisplayConfig.isPhone) {
				timeLayerHeight = 15 * density;
			}
			TimeLayer layer = c.getTimeLayer();
			layer.setHeight(timeLayerHeight);
			TimeBarCursor cursor = c.getCursor();
			cursor.setBody(new TextureSprite2(cursorBody));
			cursor.setShadow(new TextureSprite2(cursorShadow));
			cursor.setDot(new TextureSprite2(cursorDot));
			cursor.setGlow(new TextureSprite2(cursorGlow));
			TemperatureLayer temperatureLayer = c.getTemperatureLayer();
			temperatureLayer.fontStyle = getFontStyle();
			// 24 dp normally, 21.5 dp on phones.
			float height1 = 24 * density;
			if (DisplayConfig.isPhone) {
				height1 = 21.5F * density;
			}
			temperatureLayer.setHeight(height1);
			c.getTimeLayer().fontStyle = getSmallFontStyle();
		}
	}

	/**
	 * Passes the palette's light color and background alpha as plain values rather than a skin.
	 */
	private class ForecastPanelStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			ForecastPanel b = (ForecastPanel)control;

			b.background = palette.getLightColor();
			b.backgroundAlpha = palette.getBackgroundAlpha();
		}
	}

	/**
	 * A DayTile gets a default tab skin and a selected skin with a light front and a dark inverted
	 * back.
	 */
	private class DayTileStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			DayTile b = (DayTile)control;

			b.setDefaultSkin(createTabSkin());

			NineSliceImage image = new NineSliceImage(roundTab);
			HighlightableButton skinFront = new HighlightableButton(image);
			skinFront.name = "front";
			skinFront.setNormalAlphaStyle("backgroundAlpha");
			skinFront.setNormalColorStyle("backgroundColor");
			skinFront.setPressedAlphaStyle("backgroundAlpha");
			skinFront.setPressedColorStyle("backgroundColor");
			NineSliceImage image2 = new NineSliceImage(roundTabInverted);
			HighlightableButton skinBack = new HighlightableButton(image2);
			skinBack.name = "back";
			skinBack.setNormalAlphaStyle("darkBackgroundAlpha");
			skinBack.setNormalColorStyle("darkBackgroundColor");
			skinBack.setPressedAlphaStyle("darkBackgroundAlpha");
			skinBack.setPressedColorStyle("darkBackgroundColor");
			DayTileSkin skin = new DayTileSkin(skinFront, skinBack);
			skin.name = "skin";
			b.setSelectedSkin(skin);

			// The focused skin and the white focusedColor are set only when file logging is off;
			// otherwise neither is assigned here.
			if (!AppLog.fileLogging) {
				NineSliceImage image3 = new NineSliceImage(roundTab);
				HighlightableButton skinFront2 = new HighlightableButton(image3);
				skinFront2.name = "frontFocusedSkin";
				skinFront2.setNormalAlpha(1);
				skinFront2.setNormalColorStyle("focusColor");
				skinFront2.setPressedAlpha(1);
				NineSliceImage image4 = new NineSliceImage(roundTabInverted);
				HighlightableButton skinBack2 = new HighlightableButton(image4);
				skinBack2.name = "backFocusedSkin";
				skinBack2.setNormalAlphaStyle("darkBackgroundAlpha");
				skinBack2.setNormalColorStyle("darkBackgroundColor");
				DayTileSkin skin2 = new DayTileSkin(skinFront2, skinBack2);
				skin2.name = "skin";
				b.setFocusedSkin(skin2);
				b.focusedColor = 0xffffff;
			}
			b.smallFontStyle = getSmallFontStyle();
			b.mediumFontStyle = getFontStyle();
		}
	}

	/**
	 * Default tab skin plus a fixed tint as the selected skin.
	 */
	private class DayTileSeparatorStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			DayTileSeparator b = (DayTileSeparator)control;

			b.setDefaultSkin(createTabSkin());
			b.selectedSkin = createTintSkin();
		}
	}

	/**
	 * Inverse of the rounded skins: dark keys in the normal state and light keys when pressed.
	 */
	private HighlightableButton createTabSkin() {

		ColorRect rect = new ColorRect();
		HighlightableButton skin = new HighlightableButton(rect);
		skin.name = "skin";
		skin.setNormalAlphaStyle("darkBackgroundAlpha");
		skin.setNormalColorStyle("darkBackgroundColor");
		skin.setPressedAlphaStyle("backgroundAlpha");
		skin.setPressedColorStyle("backgroundColor");
		return skin;
	}

	/**
	 * Produces the same fixed tint as createTintDrawable, returned as a DisplayObjectContainer.
	 */
	private DisplayObjectContainer createTintSkin() {
		ColorRect rect = new ColorRect();
		rect.setColor(SkinLoader.backgroundColor);
		rect.setAlpha(backgroundAlpha);
		return rect;
	}

	
	/**
	 * Gives the weather state panel the shared rounded skin.
	 */
	private class WeatherPanelStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			WeatherStatePanel b = (WeatherStatePanel)control;
			
			b.setDefaultSkin(createRoundRectSkin());
		}
	}

	/**
	 * Casts to LandscapePanel and sets the rounded default skin.
	 */
	private class InspectorStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			LandscapePanel b = (LandscapePanel)control;
			
			b.setDefaultSkin(createRoundRectSkin());
		}
	}

	/**
	 * Also registered for unnamed SkinControl, like ScreenStyler; this one sets a rounded default
	 * skin and no focus skin.
	 */
	private class ButtonDefaultStyler extends Handler2 {

		@Override
		public void handle(Control control) {
			SkinControl b = (SkinControl)control;

			b.setDefaultSkin(createRoundRectSkin());
		}
	}
}
