/*
 * Singleton logger for the HTTP interceptor that prefixes each message with OkHttpClient::request
 * and writes it to AppLog.
 */
package rs.lib.download;

import java.util.Arrays;

import rs.lib.AppLog;

final class HttpLogger implements com.androidnetworking.interceptors.HttpLoggingInterceptor.Logger {
    public static final HttpLogger instance = new HttpLogger();

    private HttpLogger() {
    }

    @Override
    public final void log(String message) {
        AppLog.log(String.format("OkHttpClient::request %s", Arrays.copyOf(new Object[]{message}, 1)));
    }
}
