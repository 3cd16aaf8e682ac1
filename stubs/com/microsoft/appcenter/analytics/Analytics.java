// Stand-in for App Center Analytics (not served as a jar).
package com.microsoft.appcenter.analytics;

public final class Analytics {
}
