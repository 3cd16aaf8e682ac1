// Stand-in for App Center Crashes (not served as a jar).
package com.microsoft.appcenter.crashes;

public final class Crashes {
}
