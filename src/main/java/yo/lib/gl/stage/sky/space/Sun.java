/*
 * Holds the sun sprite: a half-scaled body disc taken from the "moon_back" region with a crown on
 * top, both centre-pivoted and exposed for scaling and tinting.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;

public class Sun extends DisplayObjectContainer {
	private TextureSprite2 myBody;
	private TextureSprite2 myCrown;

	public Sun (SpriteAtlas atlas) {
		name = "Sun";
		myBody = new TextureSprite2(atlas.getRegion("moon_back"));
		myBody.setPivotX(myBody.getWidth() / 2);
		myBody.setPivotY(myBody.getHeight() / 2);
		myBody.setScaleX(0.5f);
		myBody.setScaleY(0.5f);
		addChild(myBody);
		myCrown = new TextureSprite2(atlas.getRegion("crown"));
		myCrown.setPivotX(myCrown.getWidth() / 2);
		myCrown.setPivotY(myCrown.getHeight() / 2);
		addChild(myCrown);
	}
	
	public TextureSprite2 getBody () {
		return myBody;
	}

	public TextureSprite2 getCrown () {
		return myCrown;
	}

}
