/*
 * Receives the asynchronous answer to whether App Center distribution is enabled and writes it to
 * the app log.
 */
package yo;

import rs.lib.AppLog;

final class DistributeListener<T> implements com.microsoft.appcenter.utils.async.AppCenterConsumer<Boolean> {
	public static final DistributeListener INSTANCE = new DistributeListener();

	@Override
	public final void accept(Boolean enabled) {
		// The result must be non-null, because it is unboxed before it is appended.
		StringBuilder append = new StringBuilder().append("Distribute enabled=");
		AppLog.log(append.append(enabled.booleanValue()).toString());
	}
}
