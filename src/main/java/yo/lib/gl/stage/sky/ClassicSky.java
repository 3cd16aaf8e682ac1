/*
 * Builds the classic sky as a stack of child boxes (gradient sheet, stars, moon, sun, planes,
 * clouds, overcast, lightning, rainbow) that share one SkyModel, and keeps its position, size,
 * scale and the visibility of some parts in step with that model. Model changes arrive through Sky
 * only while content is visible, so doContentVisible resyncs size and scale when the sky is shown
 * again. Layout stretches every Box child to the sky's full bounds, and textures come from the
 * load tasks passed in.
 */
package yo.lib.gl.stage.sky;

import rs.lib.event.DataEvent;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.sky.clouds.CloudsBox;
import yo.lib.gl.stage.sky.clouds.OvercastBox;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.gl.stage.sky.planes.PlaneBox;
import yo.lib.gl.stage.sky.planes.PlaneBoxContainer;
import yo.lib.gl.stage.sky.rainbow.RainbowBox;
import yo.lib.gl.stage.sky.space.MoonBox;
import yo.lib.gl.stage.sky.space.SunBox;
import yo.lib.gl.stage.sky.star.StarBox;

public class ClassicSky extends Sky {

	private final TextureAtlasLoadTask myAtlasLoadTask;
	private final TextureNode myOvercastTextureLoadTask;
	public SkySheetBox sheet;
	public StarBox starBox;
	public MoonBox moonBox;
	public SunBox sunBox;
	public PlaneBox planeBox;
	public CloudsBox cloudsBox;
	public OvercastBox overcastBox;
	public LighteningBox lightening;
	public RainbowBox rainbowBox;

	public ClassicSky(YoStage stage, TextureAtlasLoadTask atlasLoadTask, TextureNode overcastTextureLoadTask) {
		super(stage);
		myAtlasLoadTask = atlasLoadTask;
		myOvercastTextureLoadTask = overcastTextureLoadTask;
		name = "ClassicSky";

		// Children are added in this order, which is the order layoutExpandChildren visits them;
		// the sheet receives the model itself, the other boxes receive this sky.
		sheet = new SkySheetBox(myModel);
		addChild(sheet);

		starBox = new StarBox(this);
		addChild(starBox);

		moonBox = new MoonBox(this);
		addChild(moonBox);
		moonBox.setVisible(myModel.isMoonVisible());

		sunBox = new SunBox(this);
		addChild(sunBox);
		sunBox.setVisible(myModel.isSunVisible());

		PlaneBoxContainer planeList = new PlaneBoxContainer(this);
		addChild(planeList);

		planeBox = new PlaneBox(this);
		planeList.addChild(planeBox);

		cloudsBox = new CloudsBox(this);
		addChild(cloudsBox);
		cloudsBox.setVisible(myModel.isCloudsVisible());

		overcastBox = new OvercastBox(this);
		addChild(overcastBox);

		lightening = new LighteningBox(this);
		addChild(lightening);

		rainbowBox = new RainbowBox(this);
		addChild(rainbowBox);
	}

	public void init() {
		setScale(myModel.getScale());
	}

	@Override
	protected void doSkyModelChange(DataEvent event) {
		// Each flag updates only its own slice; delta.all refreshes everything, including moon,
		// sun and cloud visibility.
		SkyModelDelta delta = (SkyModelDelta)event.data;
		if (delta.location || delta.all) {
			setX(myModel.getX());
			setY(myModel.getY());
		}
		if (delta.size || delta.all) {
			// Height is rounded up here, e.g. 300.4 becomes 301, unlike the raw height passed in
			// doContentVisible.
			setSize(myModel.getWidth(), (int)Math.ceil(myModel.getHeight()));
			setScale(myModel.getScale());
		}
		if (delta.all) {
			moonBox.setVisible(myModel.isMoonVisible());
			sunBox.setVisible(myModel.isSunVisible());
			cloudsBox.setVisible(myModel.isCloudsVisible());
		}
	}

	@Override
	protected void doLayout() {
		// expand child boxes to the size of the sky
		layoutExpandChildren();
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value) {
			setSize(myModel.getWidth(), myModel.getHeight());
			setScale(myModel.getScale());
		}
	}

	public SpriteAtlas getAtlas() {
		return myAtlasLoadTask.getAtlas();
	}
	
	public Texture getOvercastTexture(){
		return myOvercastTextureLoadTask.getTexture();
	}
}
