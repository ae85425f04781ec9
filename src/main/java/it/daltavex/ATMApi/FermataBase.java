/*
 * Holds one stop both as a row of the ORMLite table "Fermate" and as an Android Parcelable. The
 * constructor that takes a Parcel reads values in exactly the order that writeToParcel writes
 * them. IsFermataMappa and IsFermata are not database columns, so they travel only through the
 * parcel. IdATMApp and IsPreferito are stored but not parceled.
 */
package it.daltavex.ATMApi;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Fermate")
public class FermataBase implements Parcelable {

    @DatabaseField
    public int IdATMApp;

    @DatabaseField
    public String Titolo;

    @DatabaseField
    public String Linee;

    /**
     * Has no DatabaseField annotation, so it is never persisted and a row loaded from the database
     * always has it true.
     */
    public boolean IsFermataMappa = true;

    public boolean IsFermata = true;

    @DatabaseField
    public String Sottotitolo;

    public FermataBase() {
        IsFermataMappa = true;
    }

    /**
     * CodFermata is the table's primary key and is indexed.
     */
    @DatabaseField(id = true, index = true)
    public int CodFermata;
    @DatabaseField
    public String Lat;
    @DatabaseField
    public String Long;
    @DatabaseField
    public int TipoFermata;
    @DatabaseField
    public int IsPreferito;

    @Override
    public int describeContents() {
        return 0;
    }

    public FermataBase(Parcel in) {
        // Reads must follow the write order exactly; IdATMApp and IsPreferito are absent from the
        // parcel and stay 0.
        this();
        this.Titolo = in.readString();
        this.Linee = in.readString();
        this.CodFermata = in.readInt();
        this.Lat = in.readString();
        this.Long = in.readString();
        this.TipoFermata = in.readInt();
        // Only 1 becomes true; any other stored int becomes false.
        this.IsFermataMappa = in.readInt() == 1 ? true : false;
        this.IsFermata = in.readInt() == 1 ? true : false;
        this.Sottotitolo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeString(this.Titolo);
        dest.writeString(this.Linee);
        dest.writeInt(this.CodFermata);
        dest.writeString(this.Lat);
        dest.writeString(this.Long);
        dest.writeInt(this.TipoFermata);
        // Booleans are written as ints, 1 for true and 0 for false.
        dest.writeInt(this.IsFermataMappa ? 1 : 0);
        dest.writeInt(this.IsFermata ? 1 : 0);
        dest.writeString(this.Sottotitolo);
    }

    public static final Creator<FermataBase> CREATOR = new Creator<FermataBase>() {
        @Override
        public FermataBase createFromParcel(Parcel in) {
            return new FermataBase(in);
        }

        @Override
        public FermataBase[] newArray(int size) {
            return new FermataBase[size];
        }
    };
}
