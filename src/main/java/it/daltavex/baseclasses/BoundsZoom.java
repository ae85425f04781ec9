/*
 * Pairs a zoom level with lat/long bounds; the GoogleMap constructor snapshots the camera's
 * current zoom and the visible region's bounds.
 */
package it.daltavex.baseclasses;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public class BoundsZoom
{
	public float Zoom;
	public LatLngBounds Bounds;
	public BoundsZoom(float zoom,LatLngBounds bounds)
	{
		Zoom=zoom;
		Bounds=bounds;
	}
	public BoundsZoom(GoogleMap mMap)
	{
		Zoom=mMap.getCameraPosition().zoom;
		Bounds=mMap.getProjection().getVisibleRegion().latLngBounds;
	}
}
