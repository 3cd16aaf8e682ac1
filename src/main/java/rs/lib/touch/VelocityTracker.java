/*
 * Keeps the last 20 pointer positions on one axis in a ring buffer, where myStart is the oldest
 * slot and myCount the number filled. onDown empties the buffer, so each drag starts fresh.
 * getVelocity compares the newest sample with the oldest one still within 100 ms of it.
 */
package rs.lib.touch;

import android.view.MotionEvent;

/**
 * Velocity of a drag along one axis ("vertical", otherwise horizontal), in pixels per
 * millisecond, from the pointer positions of the last 100 ms before the pointer went up.
 */
public class VelocityTracker {
	private static final long WINDOW_MS = 100;
	private static final int MAX_SAMPLES = 20;

	private final float[] myPositions = new float[MAX_SAMPLES];
	private final long[] myTimes = new long[MAX_SAMPLES];
	private int myCount;
	private int myStart;
	private boolean myVertical;

	public void setDirection(String direction) {
		myVertical = "vertical".equals(direction);
	}

	public void onDown(MotionEvent e) {
		myCount = 0;
		myStart = 0;
		add(e);
	}

	public void onMove(MotionEvent e) {
		add(e);
	}

	public void onUp(MotionEvent e) {
		add(e);
	}

	private void add(MotionEvent e) {
		if (e == null) return;
		float p = myVertical ? e.getY() : e.getX();
		long t = e.getEventTime();
		// When the buffer is full, the new sample overwrites the oldest and the start moves on:
		// with count 20 and start 3, slot 3 is written and the start becomes 4.
		int i = (myStart + myCount) % MAX_SAMPLES;
		if (myCount == MAX_SAMPLES) {
			myStart = (myStart + 1) % MAX_SAMPLES;
		} else {
			myCount++;
		}
		myPositions[i] = p;
		myTimes[i] = t;
	}

	/**
	 * Pixels per millisecond, 0 without two samples in the window.
	 */
	public float getVelocity() {
		if (myCount < 2) return 0;
		int last = (myStart + myCount - 1) % MAX_SAMPLES;
		long lastTime = myTimes[last];
		int first = last;
		// Walks back from the newest sample and stops at the first one more than 100 ms older. For
		// samples at 0, 50 and 120 ms with positions 0, 30 and 60, the first sample used is at 50
		// ms, giving (60 - 30) / 70 ≈ 0.43.
		for (int k = myCount - 2; k >= 0; k--) {
			int i = (myStart + k) % MAX_SAMPLES;
			if (lastTime - myTimes[i] > WINDOW_MS) break;
			first = i;
		}
		long dt = lastTime - myTimes[first];
		// Samples with equal times give 0 instead of dividing by zero.
		if (dt <= 0) return 0;
		return (myPositions[last] - myPositions[first]) / dt;
	}
}
