/*
 * String constants for two custom permission names under the freemium package namespace.
 */
package it.daltavex.atmmilano;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.daltavex.atmmilano.freemium.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="it.daltavex.atmmilano.freemium.permission.MAPS_RECEIVE";
    }
}
