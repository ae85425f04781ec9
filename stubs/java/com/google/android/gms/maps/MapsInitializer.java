// Stand-in for Google Maps' MapsInitializer: the stand-in map and its marker looks need nothing
// loaded before use, so initialising does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
