/*
 * One coordinate of a line's path, stored in table "SegmentiLinee" with the line id and a sequence
 * Numero. The JSON "Coord" object is flattened into the Lat and Lng columns by setCoord.
 */
package it.daltavex.ATMApi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SegmentiLinee")
public class SegmentoLinea {

    @DatabaseField(id = true, index = true)
    public int Id;

    @DatabaseField
    public int IDLinea;

    @DatabaseField
    public int Numero;

    @DatabaseField
    public double Lat;

    @DatabaseField
    public double Lng;


    /**
     * Jackson calls this for "Coord" and copies the nested coordinates into the stored fields.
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
