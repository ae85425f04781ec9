/*
 * Point-of-interest row of table "Pois", keyed by ID. The JSON "Coord" object is flattened into
 * two double columns.
 */
package it.daltavex.ATMApi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Pois")
public class Poi {

    @DatabaseField
    public int TipoPoi;

    @DatabaseField
    public String Titolo;

    @DatabaseField
    public String Sottotitolo;

    @DatabaseField
    public String Dettaglio1;

    @DatabaseField
    public String Dettaglio2;

    @DatabaseField
    public String Comune;

    @DatabaseField
    public String Provincia;

    @DatabaseField(id = true, index = true)
    public int ID;

    @DatabaseField
    public double Lat;

    @DatabaseField
    public double Lng;

    @DatabaseField
    public int IdAtm;


    /**
     * Jackson calls this for "Coord", copying its Lat and Lng into the stored fields.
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
