package it.daltavex.exceptions;

/**
 * Handed to a LoadFragment listener when the user cancels the wait dialog, so callers can tell a
 * cancel from a real failure.
 */
public class TaskCanceledException extends Exception {

    public TaskCanceledException() {
        super();
    }
}
