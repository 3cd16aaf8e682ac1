/*
 * Holds one seat of a bench: the man in it, whose presence marks the seat reserved, and its x
 * position.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

public class BenchSeat {
	public BenchPart bench;
	public Man man;

	private float myX;

	public BenchSeat(BenchPart bench) {
		this.bench = bench;
	}

	public boolean isReserved() {
		return man != null;
	}

	public void setX(float x) {
		if (myX != x) {
			myX = x;
		}
	}

	public float getX() {
		return myX;
	}
}
