/*
 * Starts App Center for the application with analytics, crash reporting and in-app distribution
 * under the build flavor's id, then allows distribution on debuggable builds and logs whether
 * distribution is enabled through the shared listener.
 */
package yo;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import yo.host.startup.AppConfig;

public final class AppCenterSetup {
	public final void configure(Activity activity) {
		AppCenter.start(activity.getApplication(), AppConfig.getFlavorId(), Analytics.class, Crashes.class, Distribute.class);
		Distribute.setEnabledForDebuggableBuild(true);
		Distribute.isEnabled().thenAccept((com.microsoft.appcenter.utils.async.AppCenterConsumer<Boolean>) DistributeListener.INSTANCE);
	}
}
