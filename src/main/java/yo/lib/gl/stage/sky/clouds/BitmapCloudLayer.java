/*
 * Tracks the scroll phase of a bitmap cloud texture that moves at a set pixels-per-second speed.
 * The result is kept as fractional offsets in the first two entries of a four-entry vector. A
 * change of speed or size rebases the stored offsets, so the phase at the current time stays the
 * same while the period changes. updateConstantVector then turns elapsed time into a position
 * within one texture period.
 */
package yo.lib.gl.stage.sky.clouds;

import rs.lib.AppLog;
import rs.lib.display.Point2;

/**
 * stores properties of a layer of animated bitmap clouds which allow to recalculate constant vector
 */
public class BitmapCloudLayer {

	private Point2 myPixelPerSecond = new Point2(0, 0);
	private float myXPeriodMs;
	private float myYPeriodMs;
	private Point2 myPeriodMs = new Point2(0, 0);
	private int myWidth;
	private int myHeight;
	private double myOffsetX = 0;
	private double myOffsetY = 0;
	private float[] myConstantVector = new float[] {0, 0, 0, 0};

	private rs.lib.display.Point2 myTextureSize;
	
	/**
	 * Period is texture length divided by speed, times 1000. For example, 512 px at 64 px/s gives
	 * 8000 ms. Adding now/oldPeriod and subtracting now/newPeriod keeps now/period + offset
	 * unchanged. A zero speed gives period 0, which freezes that axis.
	 */
	private void update() {
		if (myTextureSize == null) return;
		Point2 pps = myPixelPerSecond;
		float a = pps.getX();
		float y = pps.getY();
		boolean isLandscape = (myWidth >= myHeight);
		// When width >= height the texture's axes are swapped, to match the swapped outputs in
		// updateConstantVector.
		int tw = (int)(isLandscape ? myTextureSize.y : myTextureSize.x) ;
		int th = (int)(isLandscape ? myTextureSize.x : myTextureSize.y);
		myXPeriodMs = a == 0 ? 0 : tw / a * 1000;
		myYPeriodMs = y == 0 ? 0 : th / y * 1000;
		long now = (long)((double)System.currentTimeMillis() / AppLog.logScale);
		double oldPeriodX = myPeriodMs.getX() == 0 ? 0 : (double)now/myPeriodMs.getX();
		myOffsetX += oldPeriodX;
		double oldPeriodY = myPeriodMs.getY() == 0 ? 0 : (double)now/myPeriodMs.getY();
		myOffsetY += oldPeriodY;
		double nowPeriodX = myXPeriodMs == 0 ? 0 : (double)now/myXPeriodMs;
		myOffsetX -= nowPeriodX;
		double nowPeriodY = myYPeriodMs == 0 ? 0 : (double)now/myYPeriodMs;
		myOffsetY -= nowPeriodY;
		myPeriodMs = new Point2(myXPeriodMs, myYPeriodMs);
		updateConstantVector(now);
	}
	
	/**
	 * Keeps only the fractional part of each phase. In portrait the vector is [-fracX, fracY]; in
	 * landscape it is [-fracY, fracX]. For example, fracX 0.25 and fracY 0.5 give [-0.25, 0.5] or
	 * [-0.5, 0.25]. Entries 2 and 3 stay 0.
	 */
	public void updateConstantVector(long now) {
		boolean isLandscape = myWidth >= myHeight;
		double ofsX = myPeriodMs.getX() == 0 ? 0 : (double)now/myPeriodMs.getX();
		ofsX += myOffsetX;
		double ofsY = myPeriodMs.getY() == 0 ? 0 : (double)now/myPeriodMs.getY();
		ofsY += myOffsetY;
		double floorX = Math.floor(ofsX);
		ofsX -= floorX;
		double floorY = Math.floor(ofsY);
		ofsY -= floorY;
		float ofs1 = -(float)ofsX;
		float ofs2 = (float)ofsY;
		if (isLandscape) {
			ofs1 = -ofs2;
			ofs2 = (float)ofsX;
		}
		myConstantVector[0] = ofs1;
		myConstantVector[1] = ofs2;
	}
	
	public void setPixelPerSecond (float x, float y) {
		if (myPixelPerSecond.getX() == x && myPixelPerSecond.getY() == y)return;
		myPixelPerSecond.setX(x);
		myPixelPerSecond.setY(y);
		update();
	}
	
	public void setSize(int width, int height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		update();
	}
	
	public void setTextureSize(rs.lib.display.Point2 size) {
		setTextureSize((int)size.x, (int)size.y);
	}

	/**
	 * The first call only stores the size; later calls also recompute the periods and offsets.
	 */
	public void setTextureSize(int width, int height) {
		if (myTextureSize == null) myTextureSize = new rs.lib.display.Point2(width, height); 
		else {
			myTextureSize.x = width;
			myTextureSize.y = height;
			update();
		}
	}
	
	/**
	 * Returns the internal array, which later updates change in place.
	 */
	public float[] getConstantVector() {
		return myConstantVector;
	}
	

}
