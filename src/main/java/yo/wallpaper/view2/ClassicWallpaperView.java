/*
 * Lays out the classic wallpaper. The inspector is created on demand at the top right, the
 * landscape panel is centred below it and the title is centred on screen. The stage is then sized
 * to the landscape stage, shifted up by the top offset, given a water reflection and optionally a
 * dark glass. It ends by requesting a render and updating the wallpaper. Until init() has created
 * the inspector holder, layout does nothing.
 */
package yo.wallpaper.view2;

import rs.lib.gl.GlThreadControllerImpl;
import rs.lib.AppLog;
import rs.lib.defer.ControllerRegistry;
import rs.lib.display.Stage;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.ColorRect;
import yo.lib.android.DeviceDpi;
import yo.lib.android.DeviceFlags;
import yo.lib.gl.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

public class ClassicWallpaperView extends BaseWallpaperView {
	private ClassicInspectorHolder myInspectorHolder;

	public ClassicWallpaperView(Wallpaper.WallpaperEngine wallpaper) {
		super(wallpaper);
	}
	
	@Override
	protected void createInspector() {
		myInspectorHolder = new ClassicInspectorHolder(wallpaper.getModel());
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (myInspectorHolder != null) {
			myInspectorHolder = null;
		}
		super.doBeforeChildrenDispose();

	}
	
	@Override
	protected void doLayout() {
		// A null holder means createInspector() has not run yet, or dispose has cleared the
		// holder; either way layout is skipped.
		if (myInspectorHolder == null) return;
		Stage landscape = wallpaper.getViewHolder().getLandscapeModel();
		float scale = landscape.getViewController().getScale();

		float y = 0; 
		float x = 0;
		// Margins scale with the view scale. At scale 2, the right margin is 20, the spacing is 5
		// and the inspector top is 180.
		float sidePanelWidth = 10f * scale;
		float panelSpacing = 2.5f * scale;
		
		x = sidePanelWidth;
		y = 90f * scale;

		boolean v = InspectorSettings.isVisible();
		Control inspector = myInspectorHolder.getInspector();
		if (v && inspector == null) {
			// The inspector is only built the first time it needs to be visible; after that it is
			// just shown or hidden.
			inspector = myInspectorHolder.createInspector();
			container.addChild(inspector);
			
		}
		if (inspector != null) inspector.setVisible(v);
		if (v) {
			inspector.validate();
			// Right-aligned: the x position is width minus margin minus inspector width, floored
			// to whole pixels.
			inspector.setX((float)Math.floor(getWidth() - x - inspector.getWidth()));
			inspector.setY((float)Math.floor(y));
			y += inspector.getHeight() + panelSpacing;
		}

		boolean landscapeLayerVisible = landscapeLayer != null;
		Control landscapeLayer2 = landscapeLayer;
		if (landscapeLayerVisible) {
			landscapeLayer2.validate();
			landscapeLayer2.setX((int)(getWidth() / 2 - landscapeLayer2.getWidth() / 2));
			landscapeLayer2.setY(y);
		}
		
		LocationTitleLabel titleLabel2 = titleLabel;
		if (titleLabel2.isVisible()) {
			titleLabel2.validate();
			titleLabel2.setX((float)Math.floor(getWidth() / 2 - titleLabel2.getWidth() / 2));
			titleLabel2.setY((float)Math.floor(getHeight() / 2 - titleLabel2.getHeight() / 2));
		}
		
		WallpaperViewState context = wallpaper.getViewHolder();
		int screenWidth = (int) landscape.getWidth();
		int screenHeight = (int) landscape.getHeight();
		// With a zero-sized landscape stage the error is logged and the rest of the layout is
		// skipped, leaving the stage, the covers and the shift as they were.
		if (screenWidth == 0 || screenHeight == 0) {
			AppLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + screenWidth + ", stage.height=" + screenHeight);
		} else {
			boolean fullWidth = DeviceFlags.get().fillScreen;
			ColorRect topPanel = createTopCover();
			// The top cover is attached to this view only on fill-screen devices, where it spans
			// the screen width and is 60*scale tall.
			DisplayUtil.nest(this, topPanel, fullWidth);
            if (fullWidth) topPanel.setSize(screenWidth, (int)(60 * scale));
			boolean reflectionEnabled = WallpaperSettings.isShiftEnabled();
			 int top = getTopOffset();
			stage.getStageModel().setScreenTopY(top);

			// The stage moves up by the top offset unless visibleFlag is set. A shift of 96 gives
			// y = -96; with the shift disabled, top is -1 and the offset is +1.
			setOffsetY(visibleFlag ? 0 : -top);
			YoStage stage = context.view.stage;
			stage.setSize(screenWidth, screenHeight);
			
			reflectionEnabled = WallpaperSettings.isShiftEnabled();
			// The reflection sits just below the stage and is top pixels tall. With a stage height
			// of 1920 and top 96, it sits at y 1920 with an offset of 1824.
			DisplayUtil.nest(bottomCover, waterLayer, reflectionEnabled);
			if (reflectionEnabled) {
				waterLayer.setX(0);
				waterLayer.setY(stage.getHeight());
				waterLayer.setSize(myWidth, top);
				waterLayer.setOffset(stage.getHeight() - top);
			}
      
			// The dark glass goes into bottomCover, so it moves with the stage shift; it is
			// covered to the full landscape size and its alpha is refreshed from the sun.
			boolean darkGlassEnabled = WallpaperSettings.isDarkGlass() &&
												! visibleFlag;
			if (darkGlassEnabled) {
				ColorRect darkGlassRect = createDarkGlass();
				darkGlassRect.setSize(screenWidth, screenHeight);
				updateDarkGlassAlpha(darkGlassRect);
			}
			DisplayUtil.nest(bottomCover, darkGlass, darkGlassEnabled);
		
			((GlThreadControllerImpl) ControllerRegistry.instance.currentController()).requestRender();
			wallpaper.updateWallpaper();
		}
	}

    /**
     * Uses the saved shift in pixels, or -1 when shifting is off. A saved -1 means guess three
     * quarters of an inch, so 320 dpi gives 240. visibleFlag forces 0.
     */
    private int getTopOffset () {
    	int result;
        if (WallpaperSettings.isShiftEnabled()) {
          	result = WallpaperSettings.getShiftPx();
            if (result == -1) {
              // guess shift
              result = (int)(0.75f * DeviceDpi.getInstance().getDpi()); // 3/4 inch
            }
          } else {
         	result = -1;
          }
      if (visibleFlag) result=0;
      return result;
    }

}
