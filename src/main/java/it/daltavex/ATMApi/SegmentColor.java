/*
 * Map segment carrying an RGB triple, a packed colour int and a list of map coordinates, passed as
 * a Parcelable. Only color, Colore and Points cross the parcel. Titolo, Descrizione, IdLinea and
 * SegmentoContinuo come back with their defaults.
 */
package it.daltavex.ATMApi;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class SegmentColor implements Parcelable {

    public String Titolo;
    public String Descrizione;
    public boolean SegmentoContinuo = true;

    /**
     * Red, green and blue components in indexes 0, 1 and 2.
     */
    public int[] color = new int[3];
    public int Colore;

    public ArrayList<LatLng> Points = new ArrayList<LatLng>();

    public int IdLinea;

    public SegmentColor(){

    }

    /**
     * Packs the three components with Color.rgb at full alpha and caches the result in Colore; for
     * example, 255, 0, 0 gives 0xFFFF0000.
     */
    public int GetColoreInt()
    {
        this.Colore = Color.rgb(color[0], color[1], color[2]);
        return this.Colore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public SegmentColor(Parcel in) {
        this();
        // Reads into the existing three-element array, so the parceled array must also have length
        // 3.
        in.readIntArray(this.color);
        this.Colore = in.readInt();
        // Appends the parceled points to the empty list created by the field initializer.
        in.readTypedList(this.Points, LatLng.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeIntArray(this.color);
        dest.writeInt(this.Colore);
        dest.writeTypedList(Points);

    }

    public static final Creator<SegmentColor> CREATOR = new Creator<SegmentColor>() {
        @Override
        public SegmentColor createFromParcel(Parcel in) {
            return new SegmentColor(in);
        }

        @Override
        public SegmentColor[] newArray(int size) {
            return new SegmentColor[size];
        }
    };
}
