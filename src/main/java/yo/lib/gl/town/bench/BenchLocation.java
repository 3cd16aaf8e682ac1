/*
 * Places a man on a bench seat, at the seat's x and the bench's z; both adding and entering pass
 * the seat to the bench's enter, which starts the sitting script.
 */
package yo.lib.gl.town.bench;

import rs.lib.script.RunnableScript;
import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;

public class BenchLocation extends GateLocation {
	public BenchSeat seat;

	public BenchLocation(BenchSeat seat) {
		this.seat = seat;
		x = seat.getX();
		z = seat.bench.z;
	}

	@Override
	public void add(Man man) {
		seat.bench.enter(seat);
	}

	@Override
	public Script createEnterScript(Man man) {
		return new RunnableScript(() -> seat.bench.enter(seat));
	}
}
