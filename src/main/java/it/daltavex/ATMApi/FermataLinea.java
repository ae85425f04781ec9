/*
 * Row of table "FermateLinee" linking a line, indexed by IDLinea, to a stop code with an ordinal
 * NumeroFermata.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "FermateLinee")
public class FermataLinea {

    @DatabaseField(id = true)
    public int Id;

    @DatabaseField(index=true)
    public int IDLinea;

    @DatabaseField
    public int CodFermata;

    @DatabaseField
    public int NumeroFermata;
}
