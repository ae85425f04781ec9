// Stand-in for Google Maps' LocationSource: what gives the map's my-location layer its fixes.
// The map activates it with a listener when my-location is enabled and deactivates it when the
// layer stops.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
