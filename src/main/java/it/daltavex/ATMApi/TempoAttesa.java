/*
 * Plain holder for one waiting-time entry: line ids and labels, minutes as a float and a service
 * id.
 */
package it.daltavex.ATMApi;

public class TempoAttesa {

    public int IdLinea;
    public String DescrLinea;
    public String DestLinea;
    public int DescrNumLinea;
    public float Min;
    public int IdServizio;
}
