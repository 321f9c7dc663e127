// Stands in for Fabric (io.fabric.sdk.android.Fabric), the kit loader of Crashlytics, not served: starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
