/*
 * Holds the shared display tree for a live-wallpaper view. The stage sits inside bottomCover, and
 * a Control container holds the title label, the landscape panel and any inspector that subclasses
 * add. The stage field must be set before init(), which nests the stage, builds the children,
 * wires the listeners, calls createInspector() and requests a render. Visibility, resize and
 * visibleFlag changes all call invalidate(), so each subclass doLayout() re-reads the current
 * state. Stage-model changes keep the dark glass alpha in step with the sun's elevation.
 */
package yo.wallpaper.view2;

import rs.lib.gl.GlThreadControllerImpl;
import rs.lib.Engine;
import rs.lib.tween.Tween;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.Control;
import rs.lib.gl.display.Box;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.ColorRect;
import rs.lib.texture.ReflectionView;
import rs.lib.ui.UiScale;
import rs.lib.util.FloatFormatter;
import yo.app.hud.LandscapePanel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;

public abstract class BaseWallpaperView extends Box {
	protected Control container;
	protected ReflectionView waterLayer;
	public YoStage stage;
	protected LocationTitleLabel titleLabel;
	protected Wallpaper.WallpaperEngine wallpaper;
	protected int cornerSize;
	protected ColorRect topCover;
	protected ColorRect bottomCoverGlass;
	protected DisplayObjectContainer bottomCover;
	/**
	 * When set, the stage is not shifted up and the dark glass is not shown.
	 */
	protected boolean visibleFlag;
	protected LandscapePanel landscapeLayer;
	protected ColorRect darkGlass;
	
	/**
	 * Vertices 0 and 1 get colour 0 and vertices 2 and 3 get 0xff000000, so the rect blends
	 * between these two values.
	 */
	public BaseWallpaperView(Wallpaper.WallpaperEngine wallpaper) {
        this.wallpaper = wallpaper;
        bottomCoverGlass = new ColorRect();
        bottomCoverGlass.name = "bottom_cover";
        bottomCover = new DisplayObjectContainer();
        addChild(bottomCover);
        bottomCoverGlass.setVertexColor24(0, 0);
        bottomCoverGlass.setVertexColor24(1, 0);
        bottomCoverGlass.setVertexColor24(2, 0xff000000);
        bottomCoverGlass.setVertexColor24(3, 0xff000000);
	}

    /**
     * Order matters: stage is dereferenced here, and waterLayer mirrors the stage's landscape
     * container, so stage must already be assigned.
     */
    public void init() {
        cornerSize = UiScale.getCornerSize(Engine.getInstance().getContext());
		bottomCover.addChild(stage);
        container = new Control();
        this.addChild(container);
        
        titleLabel = new LocationTitleLabel(this);
        DisplayUtil.nest(container, titleLabel, true);

        waterLayer = new ReflectionView();
        waterLayer.setSource(stage.getLandscapeContainer());

        landscapeLayer = new WallpaperLayer(stage);
        container.addChild(landscapeLayer);

        // Both panel signals just call invalidate(), so the view is laid out again whenever the
        // panel shows, hides or changes size.
        landscapeLayer.onVisibleChange.add(visibilityListener);
        landscapeLayer.onResize.add(resizeListener);
        
        YoStageModel model = stage.getStageModel();
        model.onChange.add(stageModelListener);
        
        // This is called only after the label and panel are in place, so a subclass's doLayout can
        // return early until this hook has run.
        createInspector();
        
        ((GlThreadControllerImpl) getThreadController()).requestRender();
    }

    
	protected abstract void createInspector();
	
	@Override
	protected void doBeforeChildrenDispose() {
		// landscapeLayer is null if init() never ran; the has() check makes sure the stage-model
		// listener is only removed if it was added.
		if (landscapeLayer != null) {
			landscapeLayer.onVisibleChange.remove(visibilityListener);
			landscapeLayer.onResize.remove(resizeListener);
		}
        YoStageModel stageModel = stage.getStageModel();
        if (stageModel.onChange.has(stageModelListener)) stageModel.onChange.remove(stageModelListener);
	}

	/**
	 * Setting the same value again does nothing; a real change marks layout dirty so the next
	 * doLayout recomputes the shift and the dark glass.
	 */
	public void setVisibleFlag(boolean v) {
		if (visibleFlag == v) return;
		visibleFlag = v;
		invalidate();
	}

	/**
	 * Built once and cached in topCover. Vertices 0 and 1 are half-alpha black (0x80000000) and
	 * vertices 2 and 3 are fully transparent.
	 */
	protected ColorRect createTopCover() {
		ColorRect coverReflection = topCover;
		if (coverReflection != null) return coverReflection;
		topCover = coverReflection = new ColorRect();
        coverReflection.name = "top_cover";
		int color1 = 0x80000000;
        coverReflection.setVertexColor24(0, color1);
        coverReflection.setVertexColor24(1, color1);
        coverReflection.setVertexColor24(2, 0x00000000);
        coverReflection.setVertexColor24(3, 0x00000000);
        return coverReflection;
	}
	
	/**
	 * Built once and cached in darkGlass, with the same 0x60000000 on all four vertices, so the
	 * tint is uniform; the alpha is set separately.
	 */
	protected ColorRect createDarkGlass() {
		ColorRect darkGlass2 = darkGlass;
		if (darkGlass2 != null) return darkGlass2;
		darkGlass = darkGlass2 = new ColorRect();
        darkGlass2.name = "darkGlass";
		int rgb = 0x60000000;
        darkGlass2.setVertexColor24(0, rgb);
        darkGlass2.setVertexColor24(1, rgb);
        darkGlass2.setVertexColor24(2, rgb);
        darkGlass2.setVertexColor24(3, rgb);
        return darkGlass2;
	}
	
	private float offsetY = 0;
	private Tween offsetTween;
	
	/**
	 * The first real change places bottomCover directly, because no tween exists yet. Later
	 * changes animate over 250 ms, cancelling any running tween first. For example, moving from 0
	 * to -96 jumps at once, and a later return to 0 slides there.
	 */
	protected void setOffsetY(float v) {
		if (offsetY != v) {
			offsetY = v;
			if (offsetTween == null) {
				offsetTween = Tween.create(bottomCover, "y", new float[0]);
				offsetTween.setDuration(250L);
				bottomCover.setY(v);
			} else {
				offsetTween.setValues(new float[]{v});
				if (offsetTween.isRunning()) offsetTween.cancel();
				offsetTween.start();
			}
		}
	}

	/**
	 * Sun elevation is mapped from the range 3..5 onto alpha 0..1; for example, an elevation of 4
	 * gives an alpha of 0.5.
	 */
	protected void updateDarkGlassAlpha(ColorRect darkGlass) {
		float alpha = (float) stage.getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		alpha = FloatFormatter.mapRange(alpha, 3, 5, 0, 1);
        darkGlass.setAlpha(alpha);
	}


	/**
	 * Runs on every stage-model change but acts only once the dark glass exists.
	 */
	private Listener stageModelListener = new Listener() {
		public void onEvent (Object e) {
			onStageModelChanged((Event)e);
		}

        public void onStageModelChanged (Event e) {
            if (darkGlass != null) {
                updateDarkGlassAlpha(darkGlass);
            }
        }
	};
	
	private Listener visibilityListener = (Listener<Event>) event -> invalidate();

	private Listener resizeListener = (Listener<Event>) event -> invalidate();
	
	public Wallpaper.WallpaperEngine getWallpaper() {
		return wallpaper;
	}
	
}
