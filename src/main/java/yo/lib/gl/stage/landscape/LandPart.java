/*
 * A landscape part that keeps position, scale, size and sky-horizon data for the land layer and
 * pushes them to its display object. doInit derives size, horizon level and sky level range from
 * the landscape's default view manifest, multiplied by the vector scale. Setters that affect
 * geometry only mark the part invalid, and apply runs layout once per invalidation. Position and
 * scale go straight to the display object when one exists.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;

public class LandPart extends LandscapePart {
	private int myX;
	private int myY;
	protected int myWidth = -1;
	protected int myHeight = -1;
	protected int myFullHeight;
	protected float myScale = 1;
	private int mySkyHorizonLevel = -1;
	private FloatRange mySkyLevelRange = null;
	private boolean myIsValid = true;

	public LandPart(String viewId) {
		super(viewId);
	}

	@Override
	protected void doInit() {
		super.doInit();
		float scale = getVectorScale();
		LandscapeViewManifest manifest = getLandscape().info.getManifest().getDefaultView();
		// Example: vector scale 2 and a manifest of 1000 by 600 give a 2000 by 1200 part; the int
		// casts truncate fractional pixels.
		setSize((int) (scale*manifest.getWidth()), (int) (scale*manifest.getHeight()));
		setSkyHorizonLevel((int)(scale*manifest.getHorizonLevel()));
		if (manifest.getSkyLevelRange() != null) {
			setSkyLevelRange(new FloatRange(scale*manifest.getSkyLevelRange().getMin(), scale*manifest.getSkyLevelRange().getMax()));
		}
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		DisplayObject dob = getDob();
		// Position and scale set before the display object existed are kept in fields and applied
		// here on attach.
		dob.setX(myX);
		dob.setY(myY);
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
	}

	public final void setSkyHorizonLevel(int value) {
		mySkyHorizonLevel = value;
		invalidate();
	}

	public final int getSkyHorizonLevel() {
		// -1 means no horizon level was set, in which case the bottom edge, the height, is used.
		return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
	}

	public final void setSkyLevelRange(FloatRange value) {
		mySkyLevelRange = value;
		invalidate();
	}

	public final FloatRange getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public void setX(int x) {
		myX = x;
		DisplayObject dob = getDob();
		if (dob != null ) dob.setX(x);
	}

	public void setY(int y) {
		myY = y;
		DisplayObject dob = getDob();
		if (dob != null ) dob.setY(y);
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public final void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
		invalidate();
	}

	public final int getWidth() {
		return myWidth;
	}

	public final int getHeight() {
		return myHeight;
	}

	public void setScale(float scale) {
		if (myScale == scale) return;
		myScale = scale;
		DisplayObject dob = getDob();
		if (dob != null) {
			dob.setScaleX(scale);
			dob.setScaleY(scale);
		}
	}

	public float getScale () {
		return myScale;
	}

	public void invalidate () {
		myIsValid = false;
	}

	public void apply () {
		if (myIsValid) return;
		myIsValid = true;
		layout();
	}

	public Point2 projectShiftAtDistance (float km) {
		return getLandscapeView().projectShiftAtDistance(km, myScale);
	}

	public void setFullHeight(int value) {
		if (myFullHeight == value) return;
		myFullHeight = value;
		invalidate();
	}
}
