/*
 * Receives the outcome of a location request as either a fix or an error message.
 */
package app.geolocation;

import android.location.Location;

public interface LocationCallbackListener {
    void onLocation(Location location);

    void onError(String message);
}
