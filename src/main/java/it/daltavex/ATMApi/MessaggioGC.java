/*
 * Plain holder for a database version, a notification type and a data string.
 */
package it.daltavex.ATMApi;

public class MessaggioGC {
    public int DbVersion;
    public String NotifyType;
    public String Data;
}
