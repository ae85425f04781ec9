/*
 * Wraps the details of one changed line inside a database update.
 */
package it.daltavex.ATMApi;

public class AggiornamentoLinea {
	public Linea Dettagli;
}
