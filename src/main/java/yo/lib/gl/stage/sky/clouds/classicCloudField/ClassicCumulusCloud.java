/*
 * Wraps one cloud texture sprite whose uniform scale comes from a pseudo depth through the host
 * field. That scale also sets the cloud's reported size and drift speed.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.TextureRegion;

public class ClassicCumulusCloud extends DisplayObjectContainer {
	private AmelieCloud myAmelieCloud;
	private float myZ;
	public TextureSprite2 image;
	private ClassicCloudField myHost;
	public ClassicCumulusCloud(ClassicCloudField host, TextureRegion texture){
		image = new TextureSprite2(texture);
		image.name = "cloud_body";
		addChild(image);
		myHost = host;
	}

	@Override
	public void doDispose(){
		if(myAmelieCloud != null){
			myAmelieCloud.dispose();
			myAmelieCloud = null;
		}
	}

	/**
	 * The host's depth-to-scale mapping sets both axes, so the cloud keeps its aspect ratio.
	 */
	public void setPseudoZ(float value){
		float scale = myHost.getScaleForZ(value);
		setScaleX(scale);
		setScaleY(scale);
		myZ = value;
	}

	public float getPseudoZ(){
		return myZ;
	}

	/**
	 * Matches the per-second drift the host applies in tickCloud.
	 */
	public float getSpeed(){
		float scale = myHost.getScaleForZ(myZ);
		return myHost.getSpeed() * scale;
	}

	public void setAmelieCloud(AmelieCloud value){
		myAmelieCloud = value;
	}

	public AmelieCloud getAmelieCloud(){
		return myAmelieCloud;
	}

	public float getWidth(){
		return image.getWidth() * getScaleX();
	}

	/**
	 * Uses scaleX because setPseudoZ keeps both scales equal.
	 */
	public float getHeight(){
		return image.getHeight() * getScaleX();
	}
	public ClassicCloudField getHost(){
		return myHost;
	}
}
