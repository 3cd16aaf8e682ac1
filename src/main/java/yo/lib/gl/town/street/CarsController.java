/*
 * Keeps street car traffic near an hourly target density. A UnitSpawnController on the stage
 * ticker decides when to spawn, using the current car count, the expected count and an average car
 * life. Cars report themselves through afterAdded and afterRemoved, which keep that count in sync.
 * start() first fills missing cars, then schedules spawning and listens for moment changes to
 * reschedule. Cars come from a CarFactory that must be set before start(). On notable date 4, when
 * fun is enabled, an Easter bunny car also appears and respawns each time it exits.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.time.FrameClock;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.ClassicCarStreetRideScript;
import yo.lib.gl.town.car.FordBunny;

public class CarsController {

	/**
	 * Passed to the spawn controller as the average time a car stays on screen.
	 */
	private static final long AVERAGE_CAR_LIFE = 15000L;
	
	/**
	 * Expected car count by local hour. Example: 19 maps to 5 and 23 maps to 2. Hours between
	 * keyframes are interpolated.
	 */
	private static final rs.lib.IntInterpolator ourDensityInterpolator = new rs.lib.IntInterpolator(new rs.lib.KeyFrame[] {
	    	new rs.lib.KeyFrame(0, 1),
	    	new rs.lib.KeyFrame(7, 2),
	    	new rs.lib.KeyFrame(9, 4),
	    	new rs.lib.KeyFrame(11, 3),
	    	new rs.lib.KeyFrame(19, 5),
	    	new rs.lib.KeyFrame(21, 4),
	    	new rs.lib.KeyFrame(22, 3),
	    	new rs.lib.KeyFrame(23, 2)
	    });
	private CarFactory myFactory;

	/**
	 * Only moment changes reschedule, so the density follows the new hour.
	 */
	private Listener<Event> onStageModelChange = new rs.lib.core.event.Listener<Event>() { public void onEvent(Event e){
		YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
		if(delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			scheduleSpawn();
		}
	}};

	/**
	 * Each spawn adds a car entering from the low side, then recomputes the schedule.
	 */
	private Listener<Event> onSpawn = new rs.lib.core.event.Listener<Event>() { public void onEvent(Event e) {
		spawn(true);
		scheduleSpawn();
	}};
	/**
	 * Spawning a new bunny car whenever one exits keeps a bunny car on the street continuously.
	 */
	private Listener<Event> onBunnyCarExit = new rs.lib.core.event.Listener<Event>() { public void onEvent(Event e) {
		spawnEasterBunnyCar(true);
	}};

	private ArrayList<Car> myCars = new ArrayList<Car>();
	
	private StreetLife myHost;
	private UnitSpawnController mySpawnController;

	/**
	 * The spawn controller runs on the stage ticker and reports back through onSpawn.
	 */
	public CarsController(StreetLife host) {
		myHost = host;
        FrameClock ticker = myHost.getStageModel().ticker;
		mySpawnController = new UnitSpawnController(ticker);
		mySpawnController.onSpawn.add(onSpawn);
	}


	public void dispose() {
		myHost.getStageModel().onChange.remove(onStageModelChange);
		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;
	}

	public void start()
	{
		saturate();
		scheduleSpawn();
		myHost.getStageModel().onChange.add(onStageModelChange);
	}

	/**
	 * Keeps the spawn controller's unit count equal to the number of tracked cars.
	 */
	public void afterAdded(Car car) {
		myCars.add(car);
		onCountChange();
	}
	
	public void afterRemoved(Car car) {
		int index =  myCars.indexOf(car);
		myCars.remove(index);
		onCountChange();
	}

	/**
	 * Skipped when the spawn controller uses a fixed delay. Example: expected 4 with 1 car present
	 * creates 3. A surplus gives a negative count, so the loop adds nothing. All new cars get
	 * locations before any of them is started.
	 */
	private void saturate() {
		if(mySpawnController.fixedDelay != -1) return;
		int expectedCarCount = findExpectedCount();
		int lacking = expectedCarCount - myCars.size();
		
		ArrayList<Car> newCars = new ArrayList<Car>();
		for(int i = 0; i < lacking; i++) {
			Car car = createRandomCar();
			car.randomiseLocation(false);
			newCars.add(car);
		}
		

		int count = newCars.size();
		for(int i = 0; i < count; i++) {
			Car car = newCars.get(i);
			car.start();
		}
		
		YoStageModel stageModel = myHost.getStageModel();
		if(stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun()) {
			spawnEasterBunnyCar(false);
		}
	}

	private void onCountChange() {
    	mySpawnController.setUnitCount(myCars.size());
	}
	
	/**
	 * With SPAWN_CARS off nothing is scheduled. Otherwise the life and expected count are
	 * refreshed before each schedule() call.
	 */
	private void scheduleSpawn() {
		if(!StreetLife.SPAWN_CARS) return;
    	int expectedCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
    	mySpawnController.setExpectedUnitCount(expectedCount);
        mySpawnController.schedule();
	}
	
	/**
	 * lowSide is passed to randomiseLocation; saturation passes false, timed spawns pass true.
	 */
	public void spawn(boolean lowSide) {
		Car car = createRandomCar();
		car.randomiseLocation(lowSide);
		car.runScript(new ClassicCarStreetRideScript(car));
	}

	private Car createRandomCar() {
		return myFactory.randomise();
 	}

	/**
	 * Returns 0 when car spawning is disabled. Otherwise it returns the interpolated density for
	 * the current local hour.
	 */
	private int findExpectedCount() {
		int result = 0;
		if(!StreetLife.SPAWN_CARS) return result;
		float hour = myHost.getStageModel().moment.getLocalRealHour();
		result = (Integer)ourDensityInterpolator.get(hour);
		return result;
	}

	private void spawnEasterBunnyCar(boolean lowSide) {
		FordBunny bunnyCar = new FordBunny(myHost);
		bunnyCar.randomise();
		StreetLane lane = bunnyCar.randomiseLane();
		// In one case of four the lane is replaced with one on the first car street. That is the
		// second lane with 50% chance when there are exactly two lanes, otherwise the first lane.
		if(Math.random() < 0.25) {
			int landscapeIndex = myHost.carStreetIndices.get(0);
			CarStreet street = (CarStreet)myHost.streets.get(landscapeIndex);
			if(street.lanes.length == 2 && !(Math.random() < 0.5)) { 
				lane = street.lanes[1];
			}
			else {
				lane = street.lanes[0];
			}
		}
		bunnyCar.randomiseLocation(lowSide, lane);
		bunnyCar.onExit.add(onBunnyCarExit);
		bunnyCar.runScript(new ClassicCarStreetRideScript(bunnyCar));
	}


	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}


	public CarFactory getFactory() {
		return myFactory;
	}

}
