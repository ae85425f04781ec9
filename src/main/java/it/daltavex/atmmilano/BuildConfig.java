package it.daltavex.atmmilano;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.daltavex.atmmilano.freemium";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "freemium";
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "5.4.4";
}
