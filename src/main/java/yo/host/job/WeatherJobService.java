/*
 * Runs a background weather refresh for the location id and request id stored in the job extras.
 * runJob validates the extras and checks whether a fresh record already exists; only when none
 * does it call loadWeather, which registers the job in pendingJobs and starts a weather load.
 * Early exits call jobFinished directly without reschedule and never touch pendingJobs. Only a
 * started load is tracked, so onStopJob can cancel it and finishJob ends it once Host's work is
 * finished.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@TargetApi(21)
public class WeatherJobService extends JobService {
	/**
	 * Holds only jobs whose weather load was started by loadWeather.
	 */
	private HashMap<Integer,PendingWeatherJob> pendingJobs = new HashMap();


	public WeatherJobService() {
		super();
	}

	@Override
	public boolean onStartJob(final JobParameters jobParams) {
		int jobId = jobParams.getJobId();
		Host.getInstance().requestLoad(() -> {
			runJob(jobParams);
		});

		return true;
	}

	public void runJob(final JobParameters jobParams) {
		int jobId = jobParams.getJobId();
		PersistableBundle extras = null;
		try {
			extras = jobParams.getExtras();
			// An empty bundle only triggers rescheduleJobs here; the reads below then return null,
			// so the missing locationId check ends the job.
			if (extras.isEmpty()){
				AppLog.logAnalyticsAssert("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
				Host.getInstance().getJobManager().rescheduleJobs();
			}
		}
		catch (NullPointerException e) {
			AppLog.logAnalyticsAssert("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
			Host.getInstance().getJobManager().rescheduleJobs();
		}

		String locationId = null;
		String requestId = null;
		String clientItem = null;
		try {
			locationId = extras.getString("locationId");
			requestId = extras.getString("requestId");
			clientItem = extras.getString("clientItem");
		} catch (NullPointerException e) {
			AppLog.logAnalyticsAssert("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + AppLog.getRecentLog() + "\ncaused by...\n" + ObjectUtils.stackTraceToString(e));
			Host.getInstance().getJobManager().rescheduleJobs();
			jobFinished(jobParams, false);
			return;
		}

		// Example: an empty bundle reaches here with locationId null, logs an assert, calls
		// rescheduleJobs on the job manager and ends this job without its own reschedule.
		if (locationId == null) {
			AppLog.logAnalyticsAssert("Jobs.WeatherJobService.onStartJob(), locationId=null", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + AppLog.getRecentLog());
			Host.getInstance().getJobManager().rescheduleJobs();
			jobFinished(jobParams, false);
			return;
		}

		// Like a missing locationId, these cases finish the job without reschedule.
		if (requestId == null) {
			AppLog.log("WeatherJobService.runJob(), requestId is null, skip, jobId=" + jobId + ", locationId=" + locationId);
			jobFinished(jobParams, false);
			return;
		}

		// A location id that the location manager can't resolve is dropped without a load.
		if (Host.getInstance().getModel().getLocationManager().resolveId(locationId) == null) {
			AppLog.log("WeatherJobService.runJob(), resolvedId is null, skip, jobId=" + jobId + ", locationId=" + locationId);
			jobFinished(jobParams, false);
			return;
		}

		// Effectively final copies, so the lambda can capture values that were assigned inside try
		// blocks.
		String finalLocationId = locationId;
		String finalRequestId = requestId;
		String finalClientItem = clientItem;

		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		WeatherRequest weatherRequest = lm.createWeatherRequest(locationId, requestId);
		// Home weather with geolocation on is checked through the best transient record; any other
		// location is checked in the cache for this request. A missing or stale record leads to a
		// load, and an updated one ends the job.
		if (Location.ID_HOME.equals(locationId) && lm.isGeoLocationEnabled()) {
			lm.findBestTransientWeatherRecord(true, requestId, rec-> {
				if (rec == null || !rec.isUpdated()) {
					loadWeather(jobParams, finalLocationId, finalRequestId, finalClientItem);
				}
				else {
					jobFinished(jobParams, false);
				}
			});
		}
		else {
			WeatherCacheRecord rec = WeatherManager.geti().getCache().getRecord(weatherRequest, false);
			if (rec == null || !rec.isUpdated()) {
				loadWeather(jobParams, locationId, requestId, clientItem);
			}
			else {
				jobFinished(jobParams, false);
			}
		}
	}


	private void loadWeather(JobParameters jobParams, String locationId, String requestId, String clientItem) {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		int jobId = jobParams.getJobId();
		WeatherRequest weatherRequest = locationManager.createWeatherRequest(locationId, requestId);
		boolean weatherLoading = WeatherManager.geti().isLoading(locationId, requestId, weatherRequest.getProviderId());
		AppLog.log("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + weatherLoading);
		// A load already running for the same location, request and provider ends this job at once
		// without reschedule.
		if (weatherLoading) {
			jobFinished(jobParams, false);
			return;
		}

		PendingWeatherJob pendingJob = new PendingWeatherJob();
		pendingJob.parameters = jobParams;
		// Registered before start so onStopJob can cancel the load.
		pendingJobs.put(jobId, pendingJob);

		weatherRequest.background = true;
		weatherRequest.clientItem=clientItem + "_s";

		final WeatherLoadTask weatherTask = new WeatherLoadTask(weatherRequest);
		pendingJob.task = weatherTask;
		weatherTask.setName(weatherTask.getName() + ", from WeatherJobService");
		weatherTask.getOnFinishSignal().add(new Listener() {
			@Override
			public void onEvent(Object e) {
				onFinish((Event)e);
			}

			public void onFinish(Event e) {
				WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTypedTarget();
				if (task.getError() != null) {
				}
				task.getOnFinishSignal().remove(this);
				// A cancelled load came from onStopJob, which already removed the entry, so the
				// job isn't finished here.
				if (task.isCancelled()) return;
				// Any load error asks the scheduler to reschedule.
				boolean needReschedule = task.getError() != null;
				finishJob(jobId, needReschedule);
			}
		});

		weatherTask.start();
	}


	@Override
	public boolean onStopJob(final JobParameters jobParams) {
		int jobId = jobParams.getJobId();
		PendingWeatherJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob != null && pendingJob.task != null) {
			pendingJob.task.cancel();
		}

		// False means a stopped job isn't rescheduled by the scheduler.
		return false;
	}


	/**
	 * Defers jobFinished until Host's work is finished. A missing entry, as after onStopJob, logs
	 * an assert with the recent log instead.
	 */
	private void finishJob(int jobId, final boolean needReschedule) {
		PendingWeatherJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob == null) {
			AppLog.logAnalyticsAssert("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + AppLog.getRecentLog());
			return;
		}

		Host.getInstance().runWhenWorkFinished(() -> {
			jobFinished(pendingJob.parameters, needReschedule);
			return null;
		});
	}


	private static class PendingWeatherJob {

		public JobParameters parameters;

		public WeatherLoadTask task;
	}
}
