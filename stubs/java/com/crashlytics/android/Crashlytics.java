// Stands in for Crashlytics crash reporting (com.crashlytics.android.Crashlytics), not served: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
