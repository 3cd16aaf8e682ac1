/*
 * Runs a background job that turns a pair of coordinates from the job extras into server location
 * info and hands it to the geo location monitor. It then refreshes home weather for the current
 * and forecast requests when those jobs are scheduled. onStartJob defers runJob until Host has
 * loaded. runJob records the job in pendingJobs and starts the info task, whose finish listener
 * chains the weather loads. onStopJob and finishJob both remove the entry from pendingJobs, so
 * whichever runs first decides the outcome and the other finds nothing.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task2.LoadTask;

import yo.host.Host;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@TargetApi(21)
public class DownloadGeoLocationInfoJobService extends JobService {
	/**
	 * Jobs in flight, keyed by job id; an entry lives from runJob until finishJob or onStopJob
	 * removes it.
	 */
	private HashMap<Integer,PendingGeoJob> pendingJobs = new HashMap();


	public DownloadGeoLocationInfoJobService() {
		super();
	}

	@Override
	public boolean onStartJob(JobParameters jobParams) {
		AppLog.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobParams.getJobId());

		Host.getInstance().requestLoad(() -> {
			runJob(jobParams);
		});

		// Returning true tells the scheduler that work continues after this method returns, so
		// jobFinished must be called later through finishJob.
		return true;
	}

	public void runJob(JobParameters jobParams) {
		int jobId = jobParams.getJobId();
		PersistableBundle extras = jobParams.getExtras();
		// PersistableBundle.getDouble returns 0.0 for a missing key, so the NaN check below only
		// catches NaN values actually stored in the extras.
		double lat = extras.getDouble("latitude");
		double lon = extras.getDouble("longitude");
		String clientItem = extras.getString("clientItem");
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			throw new RuntimeException("lat or lon is wrong, lat=" + lat + ", lon="+ lon);
		}

		// Debug override of the reported coordinates
		if (GoogleGeoLocationMonitor.useFakeLocation) {
			lat = GoogleGeoLocationMonitor.fakeLatitude;
			lon = GoogleGeoLocationMonitor.fakeLongitude;
		}

		PendingGeoJob pendingJob = new PendingGeoJob();
		pendingJob.parameters = jobParams;
		// Registered before the task starts so that an onStopJob arriving mid-download finds the
		// task to cancel.
		pendingJobs.put(jobId, pendingJob);

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

		ServerLocationInfoRequest infoRequest = new ServerLocationInfoRequest(null);
		// Coordinates are narrowed from double to float for the request.
		infoRequest.setCoordinates((float) lat, (float) lon);
		infoRequest.setBackground(true);
		infoRequest.clientItem = clientItem;
		if (clientItem == null) {
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}
		final LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(infoRequest, locationManager);
		pendingJob.task = infoTask;
		infoTask.setName(infoTask.getName() + ", from DownloadGeoLocationInfoJobService");
		infoTask.getOnFinishSignal().add(new Listener() {
			@Override
			public void onEvent(Object e) {
				onFinish((Event)e);
			}

			public void onFinish(Event e) {
				AppLog.log("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + infoTask.getRequest());
				if (infoTask.getError() != null) AppLog.log("error=" + infoTask.getError());
				infoTask.getOnFinishSignal().remove(this);
				// On cancel the job is never finished here; onStopJob ends it. On failure the
				// job is finished and a reschedule is requested.
				if (infoTask.isCancelled()) return;
				// A failed info download ends the job with a reschedule requested and skips the
				// weather loads entirely.
				if (!infoTask.isSuccess()) {
					finishJob(jobId, true);
					return;
				}
				LocationInfo responseLi = infoTask.getInfo();
				GoogleGeoLocationMonitor glm = (GoogleGeoLocationMonitor)locationManager.getGeoLocationMonitor();
				// The monitor receives the coordinates the request was sent with, which are the
				// fake ones when the debug override is on.
				glm.onLocationInfoKnown(infoTask.getRequest().getLatitude(), infoTask.getRequest().getLongitude(), responseLi);
				CompositeTask weatherTask = new CompositeTask();
				weatherTask.setName("geojob.compositeTask.weather");
				JobsController jobManager = Host.getInstance().getJobManager();
				// Each scheduled kind adds one child load of home location weather, so the
				// composite holds zero, one or two children.
				if (jobManager.isHomeScheduled()) {
					weatherTask.add(loadWeather("current"));
				}
				if (jobManager.isForecastScheduled()) {
					weatherTask.add(loadWeather("forecast"));
				}

				weatherTask.setOnFinishCallback(result-> {
					// The reschedule flag follows the info task's error only; weather results
					// never affect it, because each child load is marked done whether or not its
					// weather task failed.
					boolean needReschedule = infoTask.getError() != null;
					finishJob(jobId, needReschedule);
				});

				weatherTask.start();
			}
		});

		AppLog.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
		infoTask.start();
	}


	/**
	 * Returns an already started LoadTask that is marked done once home weather for requestId is
	 * found updated, is found already loading, or a new weather load finishes with or without
	 * error. The task is started before the lookup so the caller's composite can wait on it.
	 */
	private LoadTask loadWeather(String requestId) {
		LoadTask loadTask = new LoadTask();
		loadTask.start();
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String homeLocationId = Location.ID_HOME;
		locationManager.findBestTransientWeatherRecord(false, requestId, new WeatherCacheRecord.Callback() {
			@Override
			public void run(WeatherCacheRecord record) {
				if (AppLog.interstitialLogging) {
					AppLog.log("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + requestId + ", record: " + (record != null ? "updated=" + record.isUpdated() + ", location=" + record.getLocationId() : "null"));
					AppLog.log("request=" + requestId + ", good weather record not found, instantly update weather");
				}

				if (record != null && record.isUpdated()) {
					loadTask.done();
					return;
				}

				WeatherRequest weatherRequest = Host.getInstance().getModel().getLocationManager().createWeatherRequest(homeLocationId, requestId);
				weatherRequest.background = true;
				weatherRequest.clientItem="geoJob_s";
				// Skips a second load when WeatherManager already has one in progress for the same
				// location, request and provider.
				boolean weatherLoading = WeatherManager.geti().isLoading(homeLocationId, requestId, weatherRequest.getProviderId());
				if (weatherLoading) {
					loadTask.done();
					return;
				}

				WeatherLoadTask weatherLoadTask = new WeatherLoadTask(weatherRequest);
				weatherLoadTask.setName(weatherLoadTask.getName() + ", from DownloadGeoLocationInfoJobService");
				weatherLoadTask.getOnFinishSignal().add(new Listener() {
					@Override
					public void onEvent(Object e) {
						onFinish((Event)e);
					}

					public void onFinish(Event e) {
						WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTypedTarget();
						AppLog.log("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + task.getRequest());
						if (task.getError() != null) AppLog.log("error=" + task.getError());
						// The listener unregisters itself so it handles only one finish of this
						// weather task.
						task.getOnFinishSignal().remove(this);
						loadTask.done();
					}
				});

				weatherLoadTask.start();
			}
		});

		return loadTask;
	}



	@Override
	public boolean onStopJob(final JobParameters jobParams) {
		AppLog.log("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + jobParams.getJobId());
		int jobId = jobParams.getJobId();
		PendingGeoJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob != null && pendingJob.task != null) {
			pendingJob.task.cancel();
		}

		return false;
	}


	/**
	 * Removes the job entry, then defers jobFinished until Host reports its work is finished. A
	 * missing entry means onStopJob already took the job, so only an analytics assert is logged.
	 */
	private void finishJob(int jobId, final boolean needReschedule) {
		PendingGeoJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob == null) {
			AppLog.logAnalyticsAssert("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
			return;
		}

		AppLog.log("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
		Host.getInstance().runWhenWorkFinished(() -> {
			AppLog.log("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needReschedule);
			jobFinished(pendingJob.parameters, needReschedule);
			return null;
		});
	}


	/**
	 * Pairs the parameters needed for jobFinished with the info task that onStopJob cancels.
	 */
	private static class PendingGeoJob {

		public JobParameters parameters;

		public LocationInfoDownloadTask task;
	}
}
