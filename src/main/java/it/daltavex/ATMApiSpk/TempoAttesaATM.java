package it.daltavex.ATMApiSpk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import it.daltavex.atmmilano.R;

/**
 * @summary Class for API response time foreach line
 */
public class TempoAttesaATM implements Parcelable {
    /**
     * @summary Linea numero
     */
   public int line;
    /**
     * @summary Linea Titolo
     */
   public String title;
    /**
     * @summary Tempo di attesa in minuti
     */
   public String real_time;
    /**
     * @summary Ultima Fermata
     */
   public String stop;
    /**
     * @summary Warning time
     */
   public boolean alert;

    /**
     * @summary return local message foreach TempoAttesaAtm stringTmp
     * @param StringTempoAtm String value
     * @param ctx Context
     * @return Message
     */
    public static String getTempoAttesaLocal(String StringTempoAtm, Context ctx)
    {
        // A null input throws. Values containing "MIN" get a localized unit, so "5 MIN" becomes "5
        // " followed by DettFermata_Min. UPDATING and USA BUS collapse to "-". Anything else is
        // returned unchanged.
        String tmp=StringTempoAtm;
        if(tmp.contains("MIN"))
        {
            // Only " MIN" with a leading space is replaced. "5MIN" passes through as is.
            tmp=tmp.replace(" MIN"," " + ctx.getString(R.string.DettFermata_Min));
        }else
        {
            if(tmp.contains("UPDATING") ||tmp.contains("USA BUS")) tmp="-";
        }
        return tmp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.line);
        dest.writeString(this.title);
        dest.writeString(this.real_time);
        dest.writeString(this.stop);
        // The boolean travels as 1 or 0. The reader treats only 1 as true.
        if(this.alert) dest.writeInt(1); else dest.writeInt(0);
    }

    /**
     * Creator parcelable
     */
    public static final Parcelable.Creator<TempoAttesaATM> CREATOR = new Parcelable.Creator<TempoAttesaATM>() {
        @Override
        public TempoAttesaATM createFromParcel(Parcel in) {
            return new TempoAttesaATM(in);
        }

        @Override
        public TempoAttesaATM[] newArray(int size) {
            return new TempoAttesaATM[size];
        }
    };

    /**
     * Constructor parcelable
     * @param in Parcel di entrata
     */
    public TempoAttesaATM(Parcel in) {
        // The read order must match writeToParcel: line, title, real_time, stop, alert.
        this.line = in.readInt();
        this.title = in.readString();
        this.real_time = in.readString();
        this.stop = in.readString();
        this.alert=in.readInt() ==1;
    }

    /**
     * Costruttore
     */
    public TempoAttesaATM(){

    }
}
