/*
 * Callback type whose single method receives an Android Location update.
 */
package com.zenberix.scanditsdk.internal.location;

import android.location.Location;

public interface LocationHubListener {
	void onLocationUpdate(Location location);
}
