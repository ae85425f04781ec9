/*
 * Traffic notice stored in table "InfoTraffico" and passed between components as a Parcelable.
 * Notices sort by Id through compareTo. The JSON key "dataScadenza" fills DataScadenza.
 */
package it.daltavex.ATMApi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "InfoTraffico")
public class InfoTrafficoBase implements Parcelable, Comparable<InfoTrafficoBase> {

    @DatabaseField(id = true, index = true)
    public int Id;

    @DatabaseField
    public String Titolo;

    @DatabaseField
    public String Testo;

    @JsonProperty("dataScadenza")
    @DatabaseField
    public String DataScadenza;

    @Override
    public int describeContents() {
        return 0;
    }

    public InfoTrafficoBase() {
    }

    /**
     * Reads Id, Titolo, Testo, DataScadenza in the same order writeToParcel writes them.
     */
    public InfoTrafficoBase(Parcel in) {
        this.Id = in.readInt();
        this.Titolo = in.readString();
        this.Testo = in.readString();
        this.DataScadenza = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.Id);
        dest.writeString(this.Titolo);
        dest.writeString(this.Testo);
        dest.writeString(this.DataScadenza);
    }

    public static final Creator<InfoTrafficoBase> CREATOR = new Creator<InfoTrafficoBase>() {
        @Override
        public InfoTrafficoBase createFromParcel(Parcel in) {
            return new InfoTrafficoBase(in);
        }

        @Override
        public InfoTrafficoBase[] newArray(int size) {
            return new InfoTrafficoBase[size];
        }
    };

    /**
     * Orders by Id ascending using the difference of the two Ids; for example, Id 5 against Id 8
     * gives -3, so 5 sorts first.
     */
    @Override
    public int compareTo(InfoTrafficoBase another) {

        // A null argument returns this notice's own Id, so a positive Id ranks after null and a
        // negative one before it.
        if(another == null)
            return Id;

        return this.Id - another.Id;

    }

    /**
     * Lowercase setter that only assigns Titolo.
     */
    public void settitolo(String Tit)
    {
        this.Titolo = Tit;
    }

    public void settesto(String Tes)
    {
        this.Testo = Tes;
    }
}
