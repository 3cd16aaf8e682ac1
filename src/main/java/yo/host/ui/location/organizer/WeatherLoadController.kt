/*
 * Tracks one weather load per location id, runs the loads through a shared task queue, and reports
 * each finished load by dispatching the location id on locationChanged. Results are never read
 * from the tasks: getWeatherInfo and the loaded checks read the weather cache through
 * getCacheRecord, which builds the same current-weather request that loadWeather sends. A
 * location's entry in tasksByLocation decides both whether it may be loaded again and whether its
 * finish is reported, so removing it through forgetLocation or removeFinishedTasks silences that
 * load. Several methods assert the main thread.
 */
package yo.host.ui.location.organizer

import rs.lib.AppLog
import rs.lib.astro.SunMoonStateComputer
import rs.lib.event.EventDispatcher
import rs.lib.time.TimeUtils
import rs.lib.util.ObjectUtils
import yo.host.Host
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.CurrentWeatherRecord
import yo.widget.WidgetIcons

class WeatherLoadController {
    @JvmField
    val locationChanged = EventDispatcher<String>()
    private val tasksByLocation = HashMap<String, WeatherLoadTask>()
    /**
     * Non-null only while a queue is running; onAllTasksFinished clears it so the next loadWeather
     * builds a fresh one.
     */
    private var activeLoader: OrganizerTasks.TaskQueue? = null
    private val iconPicker = WeatherIconPicker()
    private val sunMoonStateComputer by lazy {  SunMoonStateComputer() }

    fun dispose() {
        AppLog.logFormattedIfDebug("WeatherLoadController", "dispose")
        locationChanged.removeAll()
        //dispose listeners
        for (entry in tasksByLocation.entries) {
            // The finish listener is cleared before cancel, so a cancelled task cannot reach
            // onTaskFinished.
            entry.value.onFinishSignal.clear()
            entry.value.cancel()
        }
        tasksByLocation.clear()
    }

    fun isLoading(locationId: String): Boolean {
        ObjectUtils.assertMainThread()
        val task = tasksByLocation[locationId]
        return task != null && !task!!.isFinished
    }

    fun removeFinishedTasks() {
        val it = tasksByLocation.iterator()
        while (it.hasNext()) {
            val locationId = it.next().key
            // An entry is kept only when its cache record exists and is loaded without error;
            // entries with no record or a failed record are removed, including ones whose task is
            // still running.
            if (!isNotLoaded(locationId!!) && getCacheRecord(locationId) != null) {
                continue
            }
            it.remove()
        }
    }

    fun isNotLoaded(locationId: String): Boolean {
        ObjectUtils.assertMainThread()
        val task = tasksByLocation[locationId]
        // With no cache record yet this is false, so a running first load does not count as not
        // loaded.
        return task != null &&
                (getCacheRecord(locationId)?.let { it.error != null || !it.isWeatherLoaded } ?: false)
    }

    fun getWeatherInfo(locationId: String): Weather? {
        ObjectUtils.assertMainThread()
        var cacheRecord = getCacheRecord(locationId)
        if (cacheRecord != null && cacheRecord!!.isWeatherLoaded) {
            var weather = (cacheRecord as CurrentWeatherRecord?)!!.weather
            var tempLabel = WeatherUtil.formatTemperature(weather, false)
            var location = LocationInfoCollection.geti()[locationId]
            ObjectUtils.assertNotNull(location, "Ouch!")
            var moment = TimeUtils.getNow()
            // Night means the sun's elevation at the location is below zero at the current moment.
            var isNight = isNight(moment, location)
            var icons = iconPicker.pickForDayTime(weather, isNight)

            // offset by the default widget icon id
            var iconIndex = WidgetIcons.getDefaultIconId(null) + icons
            return Weather(tempLabel, iconIndex)
        }
        return null
    }

    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        val config = Host.getInstance().model.locationManager.createWeatherRequest(locationId, "current")

        return WeatherManager.geti().cache.getRecord(config, false)
    }

    fun forgetLocation(locationId: String) {
        tasksByLocation.remove(locationId)
    }

    fun loadWeather(locationId: String) {
        ObjectUtils.assertMainThread()
        AppLog.logFormattedIfDebug("WeatherLoadController", "loadWeather: $locationId")
        ObjectUtils.assertFalse(tasksByLocation.containsKey(locationId), "Ouch!")
        // If the assertion does not stop execution, a repeated request for a tracked location is
        // ignored; the entry must be forgotten or pruned before reloading.
        if (tasksByLocation.containsKey(locationId)) return
        var request = Host.getInstance().model.locationManager.createWeatherRequest(locationId, "current")
        request.clientItem = "favoriteLocations"
        var task = WeatherLoadTask(request)
        task.onFinishSignal.add {onTaskFinished(task)}
        // The entry is stored before the task is queued, so onTaskFinished finds it.
        tasksByLocation[locationId] = task
        var loader = activeLoader
        if (loader == null) {
            loader = OrganizerTasks.TaskQueue(3)
        }
        loader.addTask(task)

        // Later calls while the queue runs only add tasks to it; the finish listener is attached
        // before start.
        if (activeLoader == null) {
            // first task starts the loader
            loader.onFinishSignal.add { onAllTasksFinished() }
            activeLoader = loader
            loader.start()
        }
    }

    private fun onAllTasksFinished() {
        AppLog.logFormattedIfDebug("WeatherLoadController", "onAllTasksFinished")
        activeLoader = null
    }

    private fun onTaskFinished(task: WeatherLoadTask) {
        ObjectUtils.assertMainThread()
        val request = task.request
        val locationId = request.locationId
        AppLog.logFormattedIfDebug("WeatherLoadController", ("onTaskFinished: " + locationId) + ", success=" + (task.error == null))
        if (!tasksByLocation.containsKey(locationId)) {
            // handling this task was canceled
            return
        }
        // Dispatched whether or not the load failed; the error is only logged here.
        locationChanged.dispatch(locationId)
    }

    private fun isNight(momentMs: Long, location: LocationInfo): Boolean {
        val sunMoonState = sunMoonStateComputer
        // The computer is shared and mutated by setTime, so calls must not overlap;
        // getWeatherInfo, the only caller, runs on the main thread.
        sunMoonState.setTime(momentMs)
        var earthPosition = sunMoonState.getSunPosition(location.earthPosition)
        return earthPosition.elevation < 0
    }
}
