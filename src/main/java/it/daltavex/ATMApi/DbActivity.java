/*
 * Implemented by components that expose an AtmDb helper to callers.
 */
package it.daltavex.ATMApi;

public interface DbActivity {

	public AtmDb getDb();
	
}
