/*
 * Runs a background job that downloads server location info for the resolved location id stored in
 * the job extras. onStartJob defers runJob until Host has loaded and returns true, so the job
 * stays open until finishJob calls jobFinished after Host's work finishes. runJob records the job
 * in pendingJobs before starting the download. onStopJob removes that entry and cancels the task,
 * and the finish listener then returns early on cancellation without finishing the job.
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

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

@TargetApi(21)
public class DownloadLocationInfoJobService extends JobService {
	/**
	 * In-flight jobs keyed by job id, shared by runJob, onStopJob and finishJob.
	 */
	private HashMap<Integer,PendingLocationJob> pendingJobs = new HashMap();


	public DownloadLocationInfoJobService() {
		super();
	}

	@Override
	public boolean onStartJob(JobParameters jobParams) {
		AppLog.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobParams.getJobId());

		Host.getInstance().requestLoad(() -> {
			runJob(jobParams);
		});

		return true;
	}

	public void runJob(JobParameters jobParams) {
		int jobId = jobParams.getJobId();
		PersistableBundle extras = jobParams.getExtras();
		String resolvedId = extras.getString("resolvedId");
		String clientItem = extras.getString("clientItem");

		PendingLocationJob pendingJob = new PendingLocationJob();
		pendingJob.parameters = jobParams;
		// Registered before the task exists so a stop arriving after this point always finds an
		// entry to remove.
		pendingJobs.put(jobId, pendingJob);

		if (clientItem == null) {
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

		ServerLocationInfoRequest infoRequest = new ServerLocationInfoRequest(resolvedId);
		infoRequest.background = true;
		// A missing clientItem is concatenated as the text null, giving "null_s".
		infoRequest.clientItem = clientItem + "_s";

		final LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(infoRequest, locationManager);
		pendingJob.task = infoTask;
		infoTask.setName(infoTask.getName() + ", from DownloadLocationInfoJobService");
		infoTask.getOnFinishSignal().add(new Listener() {
			@Override
			public void onEvent(Object e) {
				onFinish((Event)e);
			}

			public void onFinish(Event e) {
				AppLog.log("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + infoTask.getRequest());
				if (infoTask.getError() != null) AppLog.log("error=" + infoTask.getError());
				infoTask.getOnFinishSignal().remove(this);
				if (infoTask.isCancelled()) return;
				// Any error requests a reschedule; success ends the job without one.
				boolean needReschedule = infoTask.getError() != null;
				finishJob(jobId, needReschedule);
			}
		});

		AppLog.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
		infoTask.start();
	}



	@Override
	public boolean onStopJob(final JobParameters jobParams) {
		AppLog.log("DownloadLocationInfoJobService.onStopJob(), jobId=" + jobParams.getJobId());
		int jobId = jobParams.getJobId();
		PendingLocationJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob != null && pendingJob.task != null) {
			pendingJob.task.cancel();
		}

		// False asks the scheduler not to reschedule a stopped job.
		return false;
	}


	/**
	 * Whichever of finishJob and onStopJob removes the entry first owns the job; here an already
	 * missing entry only logs an assert.
	 */
	private void finishJob(int jobId, final boolean needReschedule) {
		PendingLocationJob pendingJob = pendingJobs.remove(jobId);
		if (pendingJob == null) {
			AppLog.logAnalyticsAssert("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
			return;
		}

		AppLog.log("DownloadLocationInfoJobService, Waiting for Host to finish work");
		Host.getInstance().runWhenWorkFinished(() -> {
			AppLog.log("DownloadLocationInfoJobService, Host.onWorkFinished()");
			jobFinished(pendingJob.parameters, needReschedule);
			return null;
		});
	}


	private static class PendingLocationJob {

		public JobParameters parameters;

		public LocationInfoDownloadTask task;
	}
}
