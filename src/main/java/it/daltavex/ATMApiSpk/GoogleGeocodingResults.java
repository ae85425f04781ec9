/*
 * Plain field holders that Jackson fills from a geocoding JSON response: a status string and a
 * list of results, each with address parts, a formatted address and a geometry whose location and
 * bounds are latitude/longitude pairs. Every class ignores JSON properties it has no field for, so
 * extra keys in the response do not fail parsing.
 */
package it.daltavex.ATMApiSpk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleGeocodingResults
{
    public ArrayList<GeocodingResult> results;
    public String status;

    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class GeocodingResult
    {
        public ArrayList<AddressDescriptor> address_components;
        public String formatted_address;
        public GeometryRes geometry;
        public Boolean partial_match;
        public double score;
        public String[] types;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class AddressDescriptor
    {
        public String long_name;
        public String short_name;
        public String[] types;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class GeometryRes
    {
        public Bounds bounds;
        public LatLng location;
        public String location_type;
        public Bounds viewport;

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class Bounds
    {
        public LatLng northeast;
        public LatLng southwest;
    }

    /**
     * A separate lat/lng pair, not the Maps LatLng type, so it binds directly to the JSON keys
     * "lat" and "lng".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static public class LatLng
    {
        public double lat;
        public double lng;
    }
}
