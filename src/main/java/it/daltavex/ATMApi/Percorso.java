/*
 * Route row of table "Percorsi", keyed by Id, with a line type code and two description strings.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Percorsi")
public class Percorso {

    @DatabaseField(id = true, index = true)
    public int Id;

    @DatabaseField
    public int TipoLinea;

    @DatabaseField
    public String Descrizione;

    @DatabaseField
    public String DescrizioneNumero;

}
