/*
 * Phone variant of the wallpaper layout. The inspector spans the width between narrow margins
 * below the corner area, and the landscape panel and the title are placed as in the classic
 * layout. The top cover goes inside bottomCover and the dark glass goes on this view, so only the
 * top cover moves with the stage shift. The top offset defaults to one inch and ignores
 * visibleFlag; that flag only zeroes the stage offset.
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

public class PhoneWallpaperView extends BaseWallpaperView {
	private PhoneInspectorHolder myInspectorHolder;
	
	public PhoneWallpaperView(Wallpaper.WallpaperEngine wallpaper) {
		super(wallpaper);
	}
	
	@Override
	protected void createInspector() {
		myInspectorHolder = new PhoneInspectorHolder(wallpaper.getModel());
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
		// Skips layout until createInspector() has made the holder, and again after dispose clears
		// it.
		if (myInspectorHolder == null) return;
		Stage landscape = wallpaper.getViewHolder().getLandscapeModel();
		float scale = landscape.getViewController().getScale();

		float y = 0;
		float x = 0;
		float sidePanelWidth = 2.5f * scale;
		float panelSpacing = 2.5f * scale;
		
		x = sidePanelWidth;
		float widthAwareScale = 25f/8*scale;
		// The inspector top is cornerSize + spacing + 18*(25/8*scale). At scale 2 this is
		// cornerSize + 5 + 112.5.
		y = cornerSize + panelSpacing + 18*widthAwareScale;

		boolean v = InspectorSettings.isVisible();
		Control inspector = myInspectorHolder.getInspector();
		if (v && inspector == null) {
			inspector = myInspectorHolder.createInspector();
			container.addChild(inspector);
			
		}
		if (inspector != null) inspector.setVisible(v);
		if (v) {
			inspector.validate();
			inspector.setX(x);
			inspector.setY((float)Math.floor(y));
			// The width fills the view minus a margin on each side; at scale 2 that is the width
			// minus 10.
			inspector.setWidth(getWidth() - x * 2);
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
		
		int screenWidth = (int) landscape.getWidth();
		int screenHeight = (int) landscape.getHeight();
		// A zero-sized landscape stage logs an error and leaves the stage, the covers and the
		// shift untouched.
		if (screenWidth == 0 || screenHeight == 0) {
			AppLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + screenWidth + ", stage.height=" + screenHeight);
		} else {
			boolean fullWidth = DeviceFlags.get().fillScreen;
			ColorRect topPanel = createTopCover();
			DisplayUtil.nest(bottomCover, topPanel, fullWidth);
            if (fullWidth) topPanel.setSize(screenWidth, (int)(60 * scale));
			boolean reflectionEnabled = WallpaperSettings.isShiftEnabled();
			WallpaperViewState context = wallpaper.getViewHolder();

			 int top = getTopOffset();
			stage.getStageModel().setScreenTopY(top);

			// visibleFlag keeps the stage at 0, but getTopOffset still returns the full shift, so
			// the reflection and the screen-top value keep that value.
			setOffsetY(visibleFlag ? 0 : -top);
			YoStage item = context.view.stage;
			item.setSize(screenWidth, screenHeight);
			
			DisplayUtil.nest(bottomCover, waterLayer, reflectionEnabled);
			// The reflection is top pixels tall, starts at the stage's bottom edge and is offset
			// by the stage height minus top.
			if (reflectionEnabled) {
				waterLayer.setX(0);
				waterLayer.setY(item.getHeight());
				waterLayer.setSize(myWidth, top);
				waterLayer.setOffset(item.getHeight() - top);
			}
      
			boolean darkGlassEnabled = WallpaperSettings.isDarkGlass() &&
												! visibleFlag;
			if (darkGlassEnabled) {
				createDarkGlass().setSize(screenWidth, screenHeight);
				updateDarkGlassAlpha(darkGlass);
			}
			// This nests onto the view itself rather than bottomCover, so the dark glass stays put
			// while the stage slides.
			DisplayUtil.nest(this, darkGlass, darkGlassEnabled);
			((GlThreadControllerImpl) ControllerRegistry.instance.currentController()).requestRender();
			wallpaper.updateWallpaper();
		}
	}
  
  /**
   * Uses the saved shift in pixels, or -1 when shifting is off. A saved -1 means guess one inch,
   * so 320 dpi gives 320.
   */
  private int getTopOffset () {
    int result;
    if (WallpaperSettings.isShiftEnabled()) {
      result = WallpaperSettings.getShiftPx();
      if (result == -1) {
        // guess shift
        result = (int)(1.0f * DeviceDpi.getInstance().getDpi()); // one inch
      }
    } else {
      result = -1;
    } 
    return result;
  }

}
