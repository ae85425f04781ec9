/*
 * Unchecked exception for the case where no stops are found near a position; each constructor
 * passes its arguments straight to RuntimeException.
 */
package it.daltavex.exceptions.database;

public class NoNearStopsException  extends RuntimeException{

    public NoNearStopsException() {
        super();
    }

    public NoNearStopsException(String detailMessage) {
        super(detailMessage);

    }

    public NoNearStopsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoNearStopsException(Throwable throwable) {
        super(throwable);
    }
}
