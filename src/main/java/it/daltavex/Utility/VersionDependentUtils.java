package it.daltavex.Utility;

import com.androidmapsextensions.GoogleMap;

/**
 * Map settings applied on every resume of FragmentMappa, before the caller enables the
 * my-location layer and sets the map controls.
 */
public class VersionDependentUtils
{
	/**
	 * Switches the my-location layer off. FragmentMappa sets its LocationSource just before this
	 * call and enables the layer right after it, so the layer is activated again on the source
	 * just set.
	 */
	public static void SetMappa(GoogleMap mMap)
	{
		mMap.setMyLocationEnabled(false);
	}
}
