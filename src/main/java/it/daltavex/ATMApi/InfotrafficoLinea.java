/*
 * Row of table "InfotrafficoLinee" linking a traffic notice, by IdInfotraffico, to a line label
 * text.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "InfotrafficoLinee")
public class InfotrafficoLinea {

    @DatabaseField(id = true)
    public int Id;

    @DatabaseField
    public int IdInfotraffico;

    @DatabaseField
    public String DescrNumLinea;

}
