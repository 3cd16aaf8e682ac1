/*
 * Bundles a location's current and forecast weather models and merges their events into one
 * stream. A change in either child sets a flag on a pending LocationWeatherDelta, and apply()
 * sends that delta once through onChange and then clears it. Load tasks launched by either child
 * are collected into a single CompositeTask, which is announced through onNewTask when it starts.
 * dispose() detaches these listeners and drops the children and the location.
 */
package yo.lib.model.location.weather;

import rs.lib.event.BaseItem;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.core.Logger;
import rs.lib.task.Task2;
import rs.lib.task.TaskStartEvent;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends BaseItem {
    public Location location;
    public CurrentWeather current;

    public ForecastWeather forecast;

    public EventDispatcher onChange;

    public EventDispatcher onNewTask;
    /**
     * Both launch listeners route to the same handler, so current and forecast load tasks end up
     * in one composite task.
     */
    private Listener onCurrentTaskLaunch = (e) -> {
        handleWeatherLoadTaskLaunch(((TaskStartEvent)e).getTask());
    };
    /**
     * Each change of the current weather marks its flag and applies at once, so listeners get one
     * change event per current change.
     */
    private Listener onCurrentChange = e -> {
            requestDelta().current = true;
            apply();
    };
    private Listener onForecastTaskLaunch = (e) -> {
        handleWeatherLoadTaskLaunch(((TaskStartEvent)e).getTask());
    };
    private Listener onForecastChange = e -> {
            requestDelta().forecast = true;
            apply();
    };
    /**
     * Composite task which holds Current and Forecast weather load tasks
     */
    private CompositeTask myWeatherTask = null;

    /**
     * Pending delta, or null when nothing is pending; requestDelta creates it lazily and apply
     * hands it out and resets it.
     */
    private LocationWeatherDelta myDelta = null;

    public LocationWeather(Location location) {
        this.location = location;

        current = new CurrentWeather(location);
        current.onNewTask.add(this.onCurrentTaskLaunch);
        current.onChange.add(this.onCurrentChange);

        forecast = new ForecastWeather(location);
        forecast.onNewTask.add(this.onForecastTaskLaunch);
        forecast.onChange.add(this.onForecastChange);

        onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();

    }

    /**
     * Listeners are removed before each child is disposed; after this call current, forecast and
     * location are null.
     */
    public void dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch);
        current.onChange.remove(onCurrentChange);
        current.dispose();
        current = null;

        forecast.onNewTask.remove(onForecastTaskLaunch);
        forecast.onChange.remove(onForecastChange);
        forecast.dispose();
        forecast = null;

        location = null;
    }

    /**
     * Only marks the delta; the change is dispatched by the next apply() call, whether from a
     * child change event or from the caller.
     */
    public void onLocationSwitch() {
        current.onLocationChange();
        forecast.onLocationChange();

        requestDelta().all = true;
    }

    public void onLocationInfoChange(LocationInfoDelta delta) {

        // Changes that touch only the landscape leave the weather requests as they are.
        if(!delta.landscape) {
            current.onLocationChange();
            forecast.onLocationChange();

            requestDelta().all = true;
        }
    }

    /**
     * Handles launched weather load tasks.
     * Collects them into a composite task.
     */
    private void handleWeatherLoadTaskLaunch(Task2 task) {
        Logger.debug("LocationWeather.handleWeatherLoadTaskLaunch(), task=" +task);
        // The work runs on the location's thread controller in a later frame, so location is
        // checked again in case dispose ran in between.
        location.getThreadController().callNextFrame(() -> {
            if (location != null) {

                // After a composite finishes, onFinish sets it back to null, so the next launched
                // task starts a fresh composite.
                if (myWeatherTask == null) {
                    myWeatherTask = new CompositeTask();
                    myWeatherTask.setLabel("Location Weather load");
                    myWeatherTask.setName(myWeatherTask.getLabel());
                }

                if (!myWeatherTask.isFinished()) {
                    myWeatherTask.add(task, true, null);

                    // the composite task is announced through onNewTask when it starts
                    if (!myWeatherTask.isRunning()) {
                        Listener onStart = (e) -> {
                            TaskStartEvent event = new TaskStartEvent(myWeatherTask);
                            onNewTask.dispatch(event);
                        };

                        // An anonymous class is used so the listener can remove itself with this.
                        Listener onFinish = new Listener<Event>() {
                            @Override
                            public void onEvent(Event e) {
                                myWeatherTask.getOnStartSignal().remove(onStart);
                                myWeatherTask.getOnFinishSignal().remove(this);
                                myWeatherTask = null;
                            }
                        };

                        myWeatherTask.getOnStartSignal().add(onStart);
                        myWeatherTask.getOnFinishSignal().add(onFinish);

                        myWeatherTask.start();
                    }
                }
            }

            return null;
        });
    }

    /**
     * Reloads both current and forecast with the same force attribute
     */
    public void reload(boolean force) {
        // The tasks returned by the children are not used here; current.reload returns null when
        // there is no server.
        current.reload(force);
        forecast.reload(force);
    }

    /**
     * Repeated calls before apply() return the same delta, so flags from several sources
     * accumulate.
     */
    public LocationWeatherDelta requestDelta() {
        if(myDelta == null) myDelta = new LocationWeatherDelta();
        return myDelta;
    }

    public void apply() {
        if(myDelta == null) return;
        // The field is cleared before dispatch, so a listener calling requestDelta starts a new
        // delta instead of changing the one being sent.
        DataEvent e = new DataEvent(Event.Companion.getChange(), myDelta);
        myDelta = null;
        onChange.dispatch(e);
    }

    public LocationWeatherDelta getDelta() {
        return myDelta;
    }

    public CompositeTask getWeatherTask() {
        return myWeatherTask;
    }
}
