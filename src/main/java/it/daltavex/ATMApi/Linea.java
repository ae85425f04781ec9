/*
 * Line row of table "Linee", keyed and indexed by Id and also indexed by IdATMApp. It also
 * provides a static mapping from a numeric line type to a string resource for its label.
 */
package it.daltavex.ATMApi;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.daltavex.atmmilano.R;

@DatabaseTable(tableName = "Linee")
public class Linea {

    @DatabaseField(id = true, index = true)
    public int Id;
    @DatabaseField(index=true)
    public int IdATMApp;
    @DatabaseField
    public String DescrizioneNumero;
    @DatabaseField
    public String Descrizione;
    @DatabaseField
    public String Dest;
    @DatabaseField
    public int IdPercorso;

    @DatabaseField
    public int TipoLinea;

    @DatabaseField
    public boolean Nott;

    @DatabaseField
    public int Main;

    @DatabaseField
    public int Dir;

    /**
     * Returns Descrizione unchanged.
     */
    public String getDescrizioneMpLs()
    {
        return this.Descrizione;
    }

    /**
     * Maps a line type code to a label resource id without touching any instance state.
     */
    public static int getStrResTipo(int TipoLinea)
    {
        int StrResMain;
        switch (TipoLinea)
        {
            // Codes 1 and 11 through 15 share the short metro label, so 13 gives
            // fermate_metro_short. Code 4 gives the train label and code 5 the tram label. Any
            // other value, including 0 or negative codes, falls to the bus label.
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                StrResMain = R.string.fermate_metro_short;
                break;
            case 4:
                StrResMain = R.string.fermate_treno;
                break;
            case 5:
                StrResMain = R.string.fermate_tram;
                break;
            default:
                StrResMain = R.string.fermate_bus;
                break;
        }

        return StrResMain;
    }

}
