/*
 * Saved place stored in table "Locations" and also Parcelable. The constructor that takes a Parcel
 * reads values in the same order writeToParcel writes them. getDescrizione builds a comma-joined
 * label from the name, house number and town.
 */
package it.daltavex.ATMApi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Locations")
public class Location implements Parcelable{

    /**
     * generatedId lets the database assign Id on insert, so a new object keeps 0 until it is
     * saved.
     */
    @DatabaseField(generatedId = true)
    public int Id;

    @DatabaseField
    public String NumCivico;

    @DatabaseField
    public String Nome;

    @DatabaseField
    public String Comune;

    @DatabaseField
    public double Lat;

    @DatabaseField
    public double Lng;

    @DatabaseField
    public long TimestampInsert;


    public Location()
    {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Starts from Nome and appends ", NumCivico" then ", Comune", each only when non-empty. For
     * example, "Via Roma", "5" and "Milano" give "Via Roma, 5, Milano", and an empty number gives
     * "Via Roma, Milano". If Nome is null and a later part is present, string concatenation yields
     * "null, 5". If all three are null or empty, the result is Nome unchanged.
     */
    public String getDescrizione()
    {
        String Desc = this.Nome;

        if( this.NumCivico != null && !TextUtils.isEmpty(this.NumCivico))
        {
            Desc += ", " + this.NumCivico;
        }

        if( this.Comune != null && !TextUtils.isEmpty(this.Comune))
        {
            Desc += ", " + this.Comune;
        }

        return Desc;
    }

    public Location(Parcel in) {

        // Order must match writeToParcel: int, three strings, two doubles, then a long.
        this.Id = in.readInt();
        this.NumCivico = in.readString();
        this.Nome = in.readString();
        this.Comune = in.readString();
        this.Lat = in.readDouble();
        this.Lng = in.readDouble();
        this.TimestampInsert = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.Id);
        dest.writeString(this.NumCivico);
        dest.writeString(this.Nome);
        dest.writeString(this.Comune);
        dest.writeDouble(this.Lat);
        dest.writeDouble(this.Lng);
        dest.writeLong(this.TimestampInsert);
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
