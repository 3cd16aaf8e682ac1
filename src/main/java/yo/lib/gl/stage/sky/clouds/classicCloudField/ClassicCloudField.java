/*
 * Keeps a layer of drifting cumulus sprites inside a child content box and sizes their number from
 * width × height × density. It can cross-fade between a current and a next density/horizon-gap
 * pair. Setters only store values and clear validity flags. doValidate then does one of three
 * things: rebuilds everything once, rebalances the counts, or re-applies the fade alpha and color
 * transform. Sprites are pooled in myCloudCache, whose leading myClouds.size() entries are the
 * active clouds, and tick moves and wraps them each frame before forwarding time to AmelieClouds.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.gl.display.Box;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.core.BuildFlags;
import rs.lib.texture.TextureRegion;
import rs.lib.RandomIndexPicker;
import rs.lib.FloatRange;
import rs.lib.util.ObjectUtils;
import rs.lib.util.HexFormatter;

public class ClassicCloudField extends Box {
	private boolean myLightingEnabled;
	/**
	 * Fade progress from the current state toward the next one; reflectTransitionPhase turns it
	 * into the alpha of the transition clouds.
	 */
	private float myTransitionPhase;
	/**
	 * Subset of myClouds whose alpha follows the fade; balanceClouds sizes it to the difference
	 * between the current and next counts.
	 */
	private ArrayList<ClassicCumulusCloud> myTransitionClouds;
	private float myDensity;
	private float myHorizonGap;
	private float myNextDensity;
	private float myNextHorizonGap;
	/**
	 * Counts last computed by balanceClouds; an unchanged pair makes it return early, and clear()
	 * zeroes both to force a recount.
	 */
	private int myCount;
	private int myNextCount;
	private float mySpeed;
	private float myMaxCloudHeight;
	/**
	 * Product of a scale and the depth it belongs to, so dividing by any z yields that depth's
	 * scale.
	 */
	private float myIdentityScaleZ;
	/**
	 * When false, the next validation clears and rebuilds the whole field instead of doing partial
	 * updates.
	 */
	private boolean myIsAllValid;
	private boolean myIsTransitionValid;
	private boolean myIsCloudCountValid;
	private boolean myIsColorTransformValid;
	private float[] myColorTransformVector;
	public boolean debugLayout;
	private Point2 myTempPoint;
	private SpriteAtlas myAtlas;
	private String myTextureNamePrefix;
	private RandomIndexPicker myCloudRandomIndexPicker;
	private Box myContentBox;
	private ArrayList<ClassicCumulusCloud> myClouds;
	/**
	 * Every cloud ever created; indices below myClouds.size() hold the active clouds and the rest
	 * are idle for reuse.
	 */
	private ArrayList<ClassicCumulusCloud> myCloudCache;
	/**
	 * Depths for new clouds are drawn uniformly from this range.
	 */
	private FloatRange myZRange;
	private AmelieClouds myAmelieClouds;
	public ClassicCloudField(SpriteAtlas atlas, String textureNamePrefix, int numClouds){
		myLightingEnabled = false;
		myTransitionPhase = 1;
		myTransitionClouds = new ArrayList<ClassicCumulusCloud>();
		myDensity = 0.5f;
		myHorizonGap = 0;
		myNextDensity = 0.5f;
		myNextHorizonGap = 0;
		myCount = 0;
		myNextCount = 0;
		mySpeed = - 12;
		myMaxCloudHeight = 400;
		myIdentityScaleZ = 1;
		myIsAllValid = false;
		myIsTransitionValid = false;
		myIsCloudCountValid = false;
		myIsColorTransformValid = false;
		myColorTransformVector = ColorTransform.instance.identity();
		debugLayout = false;
		myTempPoint = new Point2();
		myAtlas = atlas;
		myTextureNamePrefix = textureNamePrefix;
		// Picks texture indices for new clouds from numClouds variants.
		myCloudRandomIndexPicker = new RandomIndexPicker(numClouds, numClouds, numClouds);
		name = "ClassicCloudField";
		myContentBox = new Box();
		addChild(myContentBox);
		myClouds = new ArrayList<ClassicCumulusCloud>();
		myCloudCache = new ArrayList<ClassicCumulusCloud>();
		myZRange = new FloatRange(1000, 20000);
		myAmelieClouds = new AmelieClouds(this);
	}

	@Override
	protected void doDispose(){
		myAmelieClouds.dispose();
		int count = myClouds.size();
		for(int i = 0; i < count; i++){
			ClassicCumulusCloud cloud = myClouds.get(0);
			if(!cloud.isDisposed()){
				cloud.dispose();
			}
		}
		myCloudCache.clear();
		myCloudCache = null;
		myClouds.clear();
		myClouds = null;
		myTransitionClouds.clear();
		myTransitionClouds = null;
		super.doDispose();
	}

	@Override
	public void setSize(float width, float height){
		if(myWidth != width || myHeight != height){
			super.setSize(width, height);
			float adjustedWidth = width / 2;
			// The content area is taller than the field by myMaxCloudHeight; height 600 with the
			// default 400 gives 1000.
			float oh = height + myMaxCloudHeight;
			if(myIsCloudCountValid){
				if(BuildFlags.profilingEnabled && height < 0){
					AppLog.assertFailed("height is less than zero, width=" + width + ", height=" + height);
				}
				ArrayList<ClassicCumulusCloud> clouds = new ArrayList<ClassicCumulusCloud>();
				float h = oh - myHorizonGap;
				int cloudCount = computeCloudCount(myDensity, h);
				float xLimit = - oh;
				int count = myClouds.size();
				for(int i = 0; i < count; i++){
					ClassicCumulusCloud cloud = myClouds.get(i);
					// A cloud is collected only while the field would still hold more than the new
					// count, and only if its y lies beyond -oh.
					if(clouds.size() + cloudCount < myClouds.size() && cloud.getY() < xLimit){
						clouds.add(cloud);
					}
				}
				int removalCount = clouds.size();
				for(int i = 0; i < removalCount; i++){
					removeCloud(clouds.get(i));
				}
				// Clouds are added only once the content box has a numeric height.
				if(!Float.isNaN(myContentBox.getHeight())){
					int delta = cloudCount - myClouds.size();
					if(delta > 0){
						for(int i = 0; i < delta; i++){
							ClassicCumulusCloud cloud = randomizeCloud();
							addCloud(cloud);
							// With width 800 and cloud width 100, x falls in [-500, 500), so a new
							// cloud can start partly off either edge.
							float a = (float)(- cloud.getWidth() + (width + cloud.getWidth() * 2) * Math.random() - width / 2);
							// Reads the content box position from before this resize, because
							// setBounds runs only after the loop.
							float wh = height - myContentBox.getY();
							if(wh <= 0){
								AppLog.logSevere("yDelta < 0");
							}
							float b = (float)(- oh + wh * Math.random());
							cloud.setX(a);
							cloud.setY(b);
						}
					}
				}
			}
			myContentBox.setBounds(adjustedWidth, height, width, oh);
		}
	}

	@Override
	protected void doValidate(){
		if(myIsAllValid == false){
			myIsAllValid = true;
			totalUpdate();
		}
		else {
			if(!myIsCloudCountValid){
				myIsCloudCountValid = true;
				balanceClouds();
				reflectTransitionPhase();
				updateLight();
			}
			else {
				if(!myIsTransitionValid){
					myIsTransitionValid = true;
					reflectTransitionPhase();
				}
			}
			if(!myIsColorTransformValid){
				myIsColorTransformValid = true;
				updateLight();
			}
		}
	}

	public void setTransitionPhase(float value){
		if(myTransitionPhase != value){
			myTransitionPhase = value;
			myIsTransitionValid = false;
			invalidate();
		}
	}

	private void totalUpdate(){
		clear();
		balanceClouds();
		reflectTransitionPhase();
		updateLight();
	}

	/**
	 * Always takes index 0 because removeCloud shrinks myClouds on each pass, returning every
	 * cloud to the idle part of the cache.
	 */
	private void clear(){
		int dummyIteration = myClouds.size();
		for(int i = 0; i < dummyIteration; i++){
			ClassicCumulusCloud cloud = myClouds.get(0);
			removeCloud(cloud);
		}
		myTransitionClouds.clear();
		myCount = 0;
		myNextCount = 0;
	}

	/**
	 * Keeps max(count, nextCount) clouds and marks the difference as transition clouds. For
	 * example, count 12 and next 6 gives 12 clouds, 6 of which fade out as the phase grows.
	 */
	private void balanceClouds(){
		float h = myContentBox.getHeight() - myHorizonGap;
		int count = computeCloudCount(myDensity, h);
		h = myContentBox.getHeight() - myNextHorizonGap;
		int nextCount = computeCloudCount(myNextDensity, h);
		if(myCount == count && myNextCount == nextCount){
			return;
		}
		myCount = count;
		myNextCount = nextCount;
		int maxCount = Math.max(count, nextCount);
		int minCount = Math.min(count, nextCount);
		int diffCount = maxCount - minCount;
		int i = 0;
		// Transition clouds already at alpha 1 become ordinary clouds; the index steps back
		// because removal shifts the list.
		for(int transitionCount = myTransitionClouds.size(); i < transitionCount; i++){
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			if(!myClouds.contains(cloud)){
				throw new IllegalStateException("cloud is missing in myClouds");
			}
			if(cloud.getAlpha() == 1){
				myTransitionClouds.remove(i);
				i--;
				transitionCount--;
			}
		}
		// The surplus is taken from transition clouds first, last one first, and their alpha is
		// reset so a reused cloud starts opaque.
		int removeCount = Math.max(0, myClouds.size() - maxCount);
		i = 0;
		for(int transitionCount = myTransitionClouds.size(); i < transitionCount && removeCount != 0; i++){
			ClassicCumulusCloud cloud = myTransitionClouds.remove(myTransitionClouds.size() - 1);
			if(!myClouds.contains(cloud)){
				throw new RuntimeException("cloud is missing in myClouds");
			}
			removeCloud(cloud);
			cloud.setAlpha(1);
			removeCount--;
		}
		if(removeCount > myClouds.size()){
			throw new RuntimeException("Unexpected removeCount=" + removeCount + ", myClouds.size()=" + myClouds.size());
		}
		i = 0;
		// Any remaining surplus comes off the end of myClouds.
		while(i < removeCount){
			removeCloud(myClouds.get(myClouds.size() - 1));
			i++;
		}
		// New clouds use the horizon gap of whichever state has more clouds.
		float dy = myCount > myNextCount ? myHorizonGap : myNextHorizonGap;
		if(maxCount > myClouds.size()){
			int addCount = maxCount - myClouds.size();
			for(i = 0; i < addCount; i++){
				ClassicCumulusCloud cloud = randomizeCloud();
				addCloud(cloud);
				float x = (float)(- cloud.getWidth() + (myWidth + cloud.getWidth() * 2) * Math.random()) - myWidth / 2;
				// With content height 1000, dy 100 and cloud height 50, y lies in (-1000, -150],
				// so the cloud stays clear of the gap.
				float y = (float)(- dy - cloud.getHeight() - (myContentBox.getHeight() - dy - cloud.getHeight()) * Math.random());
				cloud.setX(x);
				cloud.setY(y);
				// Newly added clouds fill the transition slots first.
				if(myTransitionClouds.size() < diffCount){
					myTransitionClouds.add(cloud);
				}
			}
		}
		// Any transition slots still empty are filled with random non-transition clouds, scanning
		// cyclically from a random start.
		if(myTransitionClouds.size() < maxCount - minCount){
			int missingCount = maxCount - minCount - myTransitionClouds.size();
			for(i = 0; i < missingCount; i++){
				int startIndex = (int)(myClouds.size() * Math.random());
				int cloudCount = myClouds.size();
				int j = 0;
				while(j < cloudCount){
					ClassicCumulusCloud cloud = myClouds.get((startIndex + j) % cloudCount);
					if(!myTransitionClouds.contains(cloud)){
						myTransitionClouds.add(cloud);
						break;
					}
					j++;
				}
			}
		}
	}

	private float randomizeZ(){
		return myZRange.getMin() + (float)Math.random() * (myZRange.getMax() - myZRange.getMin());
	}

	/**
	 * Pooled clouds keep their last alpha, visibility and depth, so all three are reset here.
	 */
	private ClassicCumulusCloud randomizeCloud(){
		ClassicCumulusCloud cloud = requestCloud();
		if(cloud == null){
			throw new IllegalStateException("Cloud was not generated");
		}
		cloud.setAlpha(1);
		cloud.setVisible(true);
		cloud.setPseudoZ(randomizeZ());
		return cloud;
	}

	private void reflectTransitionPhase(){
		float transitionPhase = myTransitionPhase;
		// When the count shrinks the fade is inverted. With count 10, next 6 and phase 0.25, the 4
		// transition clouds get alpha 0.75 and reach 0 at phase 1.
		if(myNextCount < myCount){
			transitionPhase = 1 - myTransitionPhase;
		}
		int count = myTransitionClouds.size();
		for(int i = 0; i < count; i++){
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			cloud.setAlpha(transitionPhase);
			boolean isVisible = transitionPhase != 0;
			if(isVisible && !cloud.isVisible()){
				cloud.setVisible(true);
				// A cloud that becomes visible again also gets the current color transform.
				cloud.setColorTransform(myColorTransformVector);
			}
		}
	}

	/**
	 * Truncates width × height / 20000 × density; width 800, height 600 and density 0.5 give 12.
	 * NaN density is logged and yields 0.
	 */
	private int computeCloudCount(float density, float height){
		int value;
		if(density == 0){
			value = 0;
		}
		else {
			if(Float.isNaN(density)){
				AppLog.logSevere("MaggieCloudField.createClouds(), density is NaN");
				value = 0;
			}
			else {
				value = (int)(myWidth * height / 20000 * density);
			}
		}
		return value;
	}

	private void addCloud(ClassicCumulusCloud cloud){
		myContentBox.addChild(cloud);
		myClouds.add(cloud);
	}

	/**
	 * Swaps the removed cloud in the cache with the entry at the new active count, which keeps
	 * active clouds in the prefix. With 5 active clouds, removing cache index 1 swaps indices 1
	 * and 4.
	 */
	private void removeCloud(ClassicCumulusCloud cloud){
		int index = myClouds.indexOf(cloud);
		myClouds.remove(index);
		int cacheIndex = myCloudCache.indexOf(cloud);
		int newPoolPos = myClouds.size();
		myCloudCache.set(cacheIndex, myCloudCache.get(newPoolPos));
		myCloudCache.set(newPoolPos, cloud);
		myContentBox.removeChild(cloud);
		myTransitionClouds.remove(cloud);
	}

	/**
	 * Reuses the first idle cache entry, which sits right after the active prefix. Otherwise it
	 * creates a cloud, appends it and names it by its 1-based cache position.
	 */
	private ClassicCumulusCloud requestCloud(){
		ClassicCumulusCloud cloud;
		int poolPos = myClouds.size();
		if(myCloudCache.size() > poolPos){
			cloud = myCloudCache.get(poolPos);
			cloud.setVisible(true);
		}
		else {
			cloud = createCloud();
			cloud.name = "cloud_" + (myCloudCache.size() + 1);
			myCloudCache.add(cloud);
		}
		cloud.setColorTransform(myColorTransformVector);
		return cloud;
	}

	/**
	 * Builds the texture name from the prefix plus a two-digit form of a random index. It returns
	 * null when the atlas has no such region.
	 */
	private ClassicCumulusCloud createCloud(){
		ClassicCumulusCloud cloud;
		int index = myCloudRandomIndexPicker.next();
		String textureName = myTextureNamePrefix + HexFormatter.INSTANCE.toTwoDigits(index);
		TextureRegion texture = myAtlas.getRegion(textureName);
		if(texture == null){
			AppLog.logSevere("ClassicCloudField.createCloud(), texture is null, skipped");
			cloud = null;
		}
		else {
			cloud = new ClassicCumulusCloud(this, texture);
		}
		return cloud;
	}

	public AmelieClouds getAmelieClouds(){
		return myAmelieClouds;
	}

	/**
	 * Expects dt in the units tickCloud divides by 1000 to get seconds of drift.
	 */
	public void tick(float dt){
		int count = myClouds.size();
		for(int i = 0; i < count; i++){
			ClassicCumulusCloud cloud = myClouds.get(i);
			tickCloud(cloud, dt);
		}
		if (myAmelieClouds != null) myAmelieClouds.tick(dt);
	}

	/**
	 * Scales the drift by depth, so far clouds move slower. A cloud fully past the left edge jumps
	 * to the right edge, and one past the right edge jumps to just before the left edge.
	 */
	private void tickCloud(ClassicCumulusCloud cloud, float dt){
		// dt 16 with speed -12 and scale 0.5 gives dx = 0.016 × -12 × 0.5 = -0.096.
		float dx = dt / 1000 * mySpeed;
		dx *= getScaleForZ(cloud.getPseudoZ());
		float x = cloud.getX() + dx;
		if(cloud.getX() + cloud.getWidth() + dx < - myWidth / 2){
			x = myWidth / 2;
		}
		else {
			if(dx + cloud.getX() > myWidth / 2){
				x = - myWidth / 2 - cloud.getWidth();
			}
		}
		if(x != cloud.getX()){
			cloud.setX(x);
		}
	}

	public float getScaleForZ(float z){
		return myIdentityScaleZ / z;
	}

	/**
	 * Calling it with s = 1 and z = 2000 gives z 1000 a scale of 2 and z 20000 a scale of 0.1.
	 */
	public void coupleScaleAndZ(float s, float z){
		myIdentityScaleZ = s * z;
	}

	public ArrayList<ClassicCumulusCloud> getClouds(){
		return myClouds;
	}

	public float getSpeed(){
		return mySpeed;
	}

	/**
	 * No invalidation is needed because tickCloud reads the speed on every frame.
	 */
	public void setSpeed(float value){
		if(mySpeed != value){
			mySpeed = value;
		}
	}

	public void setHorizonGap(float value){
		if(myHorizonGap != value){
			myHorizonGap = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	/**
	 * Values outside [0, 1.5] are logged and ignored, keeping the previous density.
	 */
	public void setDensity(float value){
		if(value < 0 || value > 1.5){
			AppLog.logSevere("Illegal argument value, density = " + value);
			return;
		}
		else if(myDensity != value){
			myDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setNextHorizonGap(float value){
		if(myNextHorizonGap != value){
			myNextHorizonGap = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	public void setNextDensity(float value){
		if(value < 0 || value > 1.5){
			AppLog.logSevere("Illegal argument value, density = " + value);
			return;
		}
		else if(myNextDensity != value){
			myNextDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
	}

	/**
	 * Only clouds randomized afterwards use the new range; existing clouds keep their depth.
	 */
	public void setZRange(FloatRange value){
		if(!ObjectUtils.equal(myZRange, value)){
			myZRange = value;
		}
	}

	/**
	 * Pushes the shared color vector to each active cloud.
	 */
	private void updateLight(){
		int count = myClouds.size();
		for(int i = 0; i < count; i++){
			ClassicCumulusCloud cloud = myClouds.get(i);
			cloud.setColorTransform(myColorTransformVector);
		}
	}

	/**
	 * Every cloud receives this same array. Callers can change it and then call
	 * invalidateColorTransform to re-push it at the next validation.
	 */
	public float[] getColorTransformVector(){
		return myColorTransformVector;
	}

	@Override
	public void invalidateColorTransform(){
		myIsColorTransformValid = false;
		invalidate();
	}

	public boolean getLightingEnabled(){
		return myLightingEnabled;
	}

	/**
	 * Re-pushes the color vector immediately instead of waiting for validation.
	 */
	public void setLightingEnabled(boolean value){
		myLightingEnabled = value;
		updateLight();
	}

	public SpriteAtlas getAtlas(){
		return myAtlas;
	}
}
