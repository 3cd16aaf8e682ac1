package yo;

import rs.lib.AppLog;

/**
 * Receives the asynchronous answer to whether Distribute is enabled and only logs it.
 */
final class DistributeListener<T> implements com.microsoft.appcenter.e.a.a_2<Boolean> {
	public static final DistributeListener INSTANCE = new DistributeListener();

	@Override
	public final void a(Boolean enabled) {
		StringBuilder append = new StringBuilder().append("Distribute enabled=");
		AppLog.log(append.append(enabled.booleanValue()).toString());
	}
}
