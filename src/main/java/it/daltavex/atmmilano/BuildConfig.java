package it.daltavex.atmmilano;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.daltavex.atmmilano.freemium";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freemium";
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "5.4.4";
    public static final String URL_SERVER = "https://localhost:18443/";
    public static final String URL_SERVER_DEBUG = "https://localhost:18443/debug/";
    public static final String URL_DOWNLOADS = "https://localhost:18443/";
    public static final String URL_ATM = "http://localhost:18080/atm/";
    public static final String URL_GEOCODING = "http://localhost:18080/geocode/json?address=XXXX&language=";
}
