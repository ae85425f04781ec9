/*
 * Address row of table "Indirizzi", keyed by Id, with coordinates stored as two double columns.
 */
package it.daltavex.ATMApi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Indirizzi")
public class Indirizzo {

    @DatabaseField
    public String NumCivico;

    @DatabaseField
    public String Nome;

    @DatabaseField
    public String Comune;

    @DatabaseField
    public String Provincia;

    @DatabaseField(id = true)
    public int Id;

    @DatabaseField
    public double Lat;

    @DatabaseField
    public double Lng;

    /**
     * Jackson calls this for the JSON property "Coord" and flattens the nested object into the Lat
     * and Lng columns.
     */
    @JsonProperty("Coord")
    public void setCoord(LatLng c){

        this.Lat = c.Lat;
        this.Lng = c.Lng;

    }

    public static class LatLng {
        public double Lat;
        public double Lng;
    }

}
