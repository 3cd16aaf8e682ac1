/*
 * Models a bench with one or two seats that men reserve, sit on and leave. reserveSeat picks a
 * free seat and places it inside xRange, then enter runs a ManBenchScript for the man now in the
 * seat. When that script finishes, the seat is released, and exitHandler is called first unless
 * the script was cancelled. A seat counts as reserved while its man is non-null. isGoodCondition
 * combines isEmpty, weather and darkness, and the running script uses it to decide whether the man
 * stays seated.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.FloatRange;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class BenchPart extends StaticObjectPart {

	public float z;
	public ArrayList<BenchSeat> seats;
	public FloatRange xRange;
	public float seatScreenY;

	public ExitHandler exitHandler;
    public float saturateChance = 0.5f;

	/**
	 * isGoodWeather rejects feels-like temperatures below this value; a temperature equal to it
	 * still counts as good.
	 */
	public float goodTemperature = -15;

    public BenchPart(String localPath, float layerScale, int seatCount) {
		super(localPath, layerScale);
		seats = new ArrayList<>(seatCount);
		for (int i = 0; i < seatCount; i++) {
			seats.add(i, new BenchSeat(this));
		}

	}

	/**
	 * The seat must already be reserved, because the script is built for seat.man. Both finish
	 * branches release the seat, so it never stays taken after its script ends.
	 */
	public void enter(BenchSeat seat) {
		Man man = seat.man;
		ManBenchScript script = new ManBenchScript(this, seat);
		script.onFinishCallback = (script2) -> {
			if (((ManBenchScript)script2).isCancelled()) {
				releaseSeat(seat);
			} else {
				if (exitHandler != null) exitHandler.onExit(seat);
				releaseSeat(seat);
			}
		};
		man.runScript(script);
	}

	public boolean haveVacantSeat() {
		int reservedCount = findReservedSeatCount();
		return seats.size() != reservedCount;
	}



	/**
	 * Returns null if the chosen seat is taken, or if the seat count is neither 1 nor 2 (that case
	 * is also logged). With two seats and none reserved, the seat is picked at random. Otherwise
	 * seat 0 is taken if it is free, else seat 1, which is null when both are taken.
	 */
	public BenchSeat reserveSeat(Man man) {
		BenchSeat result = null;

		if (seats.size() == 1) {
			result = reserveSeatForIndex(man, 0);
		} else if (seats.size() == 2) {
			if (findReservedSeatCount() == 0) {
				result = reserveSeatForIndex(man, Math.random() < 0.5 ? 0 : 1);
			} else {
				result = reserveSeatForIndex(man, !seats.get(0).isReserved() ? 0 : 1);
			}
		} else {
			AppLog.logSevere("Unexpected seat count, value=" + seats.size());
		}

		return result;
	}

	/**
	 * Requires xRange to be set. A single seat sits at the middle of the range, and two seats sit
	 * at its first and second points.
	 */
	public BenchSeat reserveSeatForIndex(Man man, int index) {
		BenchSeat seat = seats.get(index);
		if (seat.isReserved()) {
			seat = null;
		} else {
			seat.man = man;
			if (seats.size() == 1) {
				seat.setX(xRange.getMiddle());
			}
			if (seats.size() == 2) {
				if (index == 0) {
					seat.setX(xRange.getFirstPoint());
				} else {
					seat.setX(xRange.getSecondPoint());
				}
			}
		}
		return seat;
	}

	public void releaseSeat(BenchSeat seat) {
		seat.man = null;
	}

	private int findReservedSeatCount() {
		int n = seats.size();
		int result = 0;
		for (int i = 0; i < n; i++) {
			result = seats.get(i).isReserved() ? result + 1 : result;
		}
		return result;
	}

	public int getSeatCount() {
		return seats.size();
	}
	
	public boolean isGoodCondition() {
		return !isEmpty() && isGoodWeather() && !stageModel.light.isDarkForHuman();
	}

	public boolean isGoodWeather() {
		MomentWeather w = getStageModel().getWeather();
		float t = w.feelsLikeTemperature.safeValue;
		Precipitation p = w.sky.precipitation;
		return !p.isRain() && !p.isHail() && !(t < goodTemperature);
	}


	public interface ExitHandler {
		void onExit(BenchSeat seat);
	}
	
}
