/*
 * Holds the inputs of a route request (start and end coordinates and addresses, a transport code,
 * an options code and a departure date) and moves them between Android components as a Parcel. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them: end address,
 * start address, end coordinates, start coordinates, the two codes, then the date.
 */
package it.daltavex.ATMApiSpk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;

/**
 * @summary Classe che contiene i dati necessari per il calcolo di un percorso
 */
public class DatiCalcoloPercorso implements Parcelable {
    /**
     * @summary Coordinate Partenza
     */
    public LatLng StartCoord = null;
    /**
     * @summary Coordinate Arrivo
     */
    public LatLng EndCoord = null;
    /**
     * @summary Indirizzo Partenza
     */
    public String Partenza;
    /**
     * @summary Indirizzo Arrivo
     */
    public String Arrivo;
    /**
     * @summary Tipo di trasporto
     */
    public char Transport = '0';
    /**
     * @summary Opzioni
     */
    public char Options = '0';
    /**
     * @summary Data partenza
     */
    public Date Data;

    public DatiCalcoloPercorso() {
        // The default departure time is the moment of construction, taken from the device clock.
        Data = Calendar.getInstance().getTime();
    }

    /**
     * Constructor
     *
     * @param in
     */
    public DatiCalcoloPercorso(Parcel in) {
        this.Arrivo = in.readString();
        this.Partenza = in.readString();
        this.EndCoord = in.readParcelable(LatLng.class.getClassLoader());
        this.StartCoord = in.readParcelable(LatLng.class.getClassLoader());
        // The two codes travel as one two-element array, so the read buffer must have length 2;
        // index 0 becomes Transport and index 1 Options.
        char[] chr = new char[2];
        in.readCharArray(chr);
        this.Transport = chr[0];
        this.Options = chr[1];
        // The date is written last as a Serializable, so it must be read last and cast back to
        // Date.
        this.Data = (Date) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Arrivo);
        dest.writeString(this.Partenza);
        dest.writeParcelable(this.EndCoord, 0);
        dest.writeParcelable(this.StartCoord, 0);
        dest.writeCharArray(new char[]{this.Transport, this.Options});
        dest.writeSerializable(this.Data);
    }

    /**
     * Creator for Parcelable
     */
    public static final Parcelable.Creator<DatiCalcoloPercorso> CREATOR = new Parcelable.Creator<DatiCalcoloPercorso>() {
        @Override
        public DatiCalcoloPercorso createFromParcel(Parcel in) {
            return new DatiCalcoloPercorso(in);
        }

        @Override
        public DatiCalcoloPercorso[] newArray(int size) {
            return new DatiCalcoloPercorso[size];
        }
    };
}
