/*
 * Turns a computed journey from a route service into display-ready data and carries it between
 * Android components. The nested types bind the service's JSON: setActions converts each Action
 * into a FermataBase step with a localized title, setgeoJson turns each LineString feature into a
 * coloured SegmentColor, and setTransport_mean collects line names that CaricaInfotraffico later
 * uses to look up traffic notices. Titles come from static strings, so LocalizePercorsoUtils must
 * run before setActions, otherwise titles are null. Each Parcelable type reads its fields in the
 * same order its writeToParcel writes them.
 */
package it.daltavex.ATMApiSpk;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.android.gms.maps.model.LatLng;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.SegmentColor;
import it.daltavex.atmmilano.R;

import java.util.ArrayList;

/**
 * @summary Percorso calcolato composto da descrizione e punti info per viaggio
 */
public class PercorsoCalcolato implements Parcelable {

    //Stringhe comuni
    public static String Parti;
    /**
     * These strings are static, so one localization is shared by every instance.
     */
    public static String Arriva;
    public static String Scendi;
    public static String Vai;
    public static String Per;
    public static String Fermate;
    public static String Percorri;
    public static String PrendiLinea;
    public static String Attendere;

    public String description;
    public Percorso journey;

    /**
     * Localizzazione Stringhe
     *
     * @param act Activity
     */
    public static void LocalizePercorsoUtils(Activity act) {
        // Each string is read from the Activity's resources, so it follows the current locale;
        // calling again overwrites the values for all instances.
        Scendi = act.getResources().getString(R.string.Percorso_scendiAFermata);
        Vai = act.getResources().getString(R.string.Percorso_vaiAFermata);
        Parti = act.getResources().getString(R.string.Percorso_partiDa);
        Arriva = act.getResources().getString(R.string.Percorso_arrivaA);
        Per = act.getResources().getString(R.string.Percorso_per);
        Fermate = act.getResources().getString(R.string.Percorso_fermate);
        Percorri = act.getResources().getString(R.string.Percorso_percorri);
        PrendiLinea = act.getResources().getString(R.string.Percorso_prendiLinea);
        Attendere = act.getResources().getString(R.string.dialog_wait);

    }

    public PercorsoCalcolato(Parcel in) {
        this();
        this.description = in.readString();
        // journey is read after description, matching the write order in writeToParcel.
        this.journey = in.readParcelable(Percorso.class.getClassLoader());
    }

    public PercorsoCalcolato() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeParcelable(this.journey, 0);
    }

    public static final Parcelable.Creator<PercorsoCalcolato> CREATOR = new Parcelable.Creator<PercorsoCalcolato>() {
        @Override
        public PercorsoCalcolato createFromParcel(Parcel in) {
            return new PercorsoCalcolato(in);
        }

        @Override
        public PercorsoCalcolato[] newArray(int size) {
            return new PercorsoCalcolato[size];
        }
    };

    /**
     * @summary Sottoclasse del percorso calcolato contenente in BusinessClasses le azioni percorso(Fermata) e info per draw del segmento sulla mappa
     */
    public static class Percorso implements Parcelable {
        /**
         * @summary Id Percorso Valido servizi atm
         */
        public String segments_md5;
        /**
         * @summary Orario partenza
         */
        public String datetime_start;

        public String distance;

        /**
         * @summary Azioni Percorso
         */
        public ArrayList<FermataBase> AzioniPercorso = new ArrayList<>();
        /**
         * @summary Lista Segmenti del percorso
         */
        public ArrayList<SegmentColor> Segmenti = new ArrayList<>();
        /**
         * @summary Lista mezzi di trasporto
         */
        public ArrayList<String> linee = new ArrayList<>();

        /**
         * @summary Tempo Percorso
         */
        public String time;
        /**
         * @summary Biglietto del percorso
         */
        public Biglietto ticket_info;
        /**
         * @summary Info Trafico
         */
        public ArrayList<InfoTrafficoBase> Infotr;

        public String total_walk_meters;

        /**
         * @summary Ritorna l'info traffico delle linee utilizzate nel percorso
         */
        public void CaricaInfotraffico(AtmDb db) {
            // The list is created on first use and then appended to, so calling this twice adds
            // the same notices again.
            if (Infotr == null) Infotr = new ArrayList<>();
            for (String linea : linee) {
                // Each line is looked up on its own; a failure for one line is printed and the
                // loop goes on, so the list may hold notices for only some lines.
                try {
                    for (InfoTrafficoBase infot : AtmDbUtils.getInfotrafficoLinea(db, linea)) {
                        if (infot != null) Infotr.add(infot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setgeoJson(GeoJson geojs) {
            if (Segmenti == null) Segmenti = new ArrayList<>();
            for (Feature seg : geojs.features) {
                // Only features whose geometry class is exactly LineString become segments; Point
                // features and features with null geometry are skipped.
                if (seg.geometry != null && seg.geometry.getClass() == new LineString().getClass()) {
                    SegmentColor trattiCoord = new SegmentColor();
                    LineString coordi = (LineString) seg.geometry;
                    for (Double[] coord : coordi.coordinates) {
                        // GeoJSON positions are [longitude, latitude], so index 1 becomes latitude
                        // and index 0 longitude; e.g. [9.19, 45.46] gives LatLng(45.46, 9.19).
                        trattiCoord.Points.add(new LatLng(coord[1], coord[0]));
                    }
                    // colore is filled by setColor, which Jackson uses as the setter for a "color"
                    // property; without that property it stays null.
                    trattiCoord.color = seg.properties.colore;
                    Segmenti.add(trattiCoord);
                }
            }
        }

        public void setActions(ArrayList<Action> azioni) {
            if (AzioniPercorso == null) AzioniPercorso = new ArrayList<>();
            for (Action azione : azioni) {

                FermataBase fer = new FermataBase();
                // 20 is the default type code, kept for WALK, TAKE_MEAN and unmatched types; start
                // and end set 10, and stop steps take it from setTipo.
                fer.TipoFermata = 20;
                //Local Names
                fer.Sottotitolo = azione.detail;
                // detail must not be null, since trim is called on it directly.
                fer.Sottotitolo = fer.Sottotitolo.trim();
                // END, START, GO_TO_STOP and GET_OFF_AT are matched as substrings in this order,
                // while WALK and TAKE_MEAN must match exactly; a type matching none keeps only the
                // subtitle and type code 20.
                if (azione.type.contains("END")) {
                    fer.Titolo = Arriva;
                    fer.IsFermataMappa = true;
                    fer.IsFermata = false;
                    fer.TipoFermata = 10;
                    // Start and end get fixed negative codes, -100001 for the end and -100000 for
                    // the start, instead of a code parsed from detail_id.
                    fer.CodFermata = -100001;
                    // coordinates holds longitude at index 0 and latitude at index 1; both are
                    // stored as strings.
                    fer.Lat = azione.coordinates[1].toString();
                    fer.Long = azione.coordinates[0].toString();
                } else if (azione.type.contains("START")) {
                    fer.Titolo = Parti;
                    fer.CodFermata = -100000;
                    fer.IsFermata = false;
                    fer.IsFermataMappa = true;
                    fer.TipoFermata = 10;
                    fer.Lat = azione.coordinates[1].toString();
                    fer.Long = azione.coordinates[0].toString();
                } else if (azione.type.contains("GO_TO_STOP")) {
                    fer.Titolo = Vai;
                    // detail_id must be a decimal integer string; otherwise parseInt throws and
                    // the call stops, leaving the steps already added in AzioniPercorso.
                    fer.CodFermata = Integer.parseInt(azione.detail_id);
                    fer.Lat = azione.coordinates[1].toString();
                    fer.Long = azione.coordinates[0].toString();
                    fer.TipoFermata = setTipo(azione.line_type);
                    fer.Linee = azione.line_id;
                } else if (azione.type.contains("GET_OFF_AT")) {
                    fer.Titolo = Scendi;
                    fer.CodFermata = Integer.parseInt(azione.detail_id);
                    fer.Lat = azione.coordinates[1].toString();
                    fer.Long = azione.coordinates[0].toString();
                    fer.TipoFermata = setTipo(azione.line_type);
                    fer.Linee = azione.line_id;
                } else if (azione.type.equals("WALK")) {
                    fer.Titolo = Percorri;
                    fer.IsFermataMappa = false;
                    fer.IsFermata = false;
                } else if (azione.type.equals("TAKE_MEAN")) {
                    fer.Titolo = PrendiLinea;
                    fer.IsFermataMappa = false;
                    fer.IsFermata = false;
                }
                // The service's " per " and " fermate" are replaced with the localized words; e.g.
                // "Linea 90 per 3 fermate" with Per "for" and Fermate "stops" becomes "Linea 90
                // for 3 stops".
                fer.Sottotitolo = fer.Sottotitolo.replace(" per ", " " + Per + " ").replace(" fermate", " " + Fermate);
                AzioniPercorso.add(fer);
            }
        }

        /**
         * Checks stop at the first match, so a value containing both "metro" and "bus" gives 1;
         * matching is case-sensitive, so "Bus" gives -10, while a null line type gives 2, the same
         * as "bus".
         */
        public int setTipo(String tipo) {
            if (tipo != null) {
                if (tipo.contains("metro")) return 1;
                if (tipo.contains("tram")) return 5;
                if (tipo.contains("bus")) return 2;
                if (tipo.contains("FILOVIA")) return 6;
                if (tipo.contains("AUTOBUS INTERURBANI")) return 3;
                if (tipo.contains("FERROVIA")) return 4;
                return -10;
            } else return 2;
        }

        /**
         * Each line name is appended as given, duplicates included; CaricaInfotraffico then
         * queries every entry.
         */
        public void setTransport_mean(ArrayList<MezzoTrasporto> mezzi) {
            if (linee == null) linee = new ArrayList<>();
            for (MezzoTrasporto m : mezzi) {
                linee.add(m.line);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // Only the steps, segments, line names, time, distance, walking meters and ticket are
            // written; segments_md5, datetime_start and Infotr are null in a copy rebuilt from a
            // Parcel.
            dest.writeTypedList(this.AzioniPercorso);
            dest.writeTypedList(this.Segmenti);
            dest.writeStringList(this.linee);
            dest.writeString(this.time);
            dest.writeString(this.distance);
            dest.writeString(this.total_walk_meters);
            dest.writeParcelable(this.ticket_info, 0);
        }

        public Percorso(Parcel in) {
            // The field initializers create the lists, which readTypedList and readStringList fill
            // in place, so they must exist before the reads.
            this();
            in.readTypedList(this.AzioniPercorso, FermataBase.CREATOR);
            in.readTypedList(this.Segmenti, SegmentColor.CREATOR);
            in.readStringList(this.linee);
            this.time = in.readString();
            this.distance = in.readString();
            this.total_walk_meters = in.readString();
            this.ticket_info = in.readParcelable(Biglietto.class.getClassLoader());
        }

        public Percorso() {
        }

        public static final Creator<Percorso> CREATOR = new Creator<Percorso>() {
            @Override
            public Percorso createFromParcel(Parcel in) {
                return new Percorso(in);
            }

            @Override
            public Percorso[] newArray(int size) {
                return new Percorso[size];
            }
        };


        /**
         * Jackson picks the subclass from the JSON "type" property: "LineString" binds to
         * LineString and "Point" to Point.
         */
        @JsonTypeInfo(
                include = JsonTypeInfo.As.PROPERTY,
                property = "type",
                use = JsonTypeInfo.Id.NAME
        )
        @JsonSubTypes({
                @JsonSubTypes.Type(value = LineString.class, name = "LineString"),
                @JsonSubTypes.Type(value = Point.class, name = "Point")
        })
        public static class Geometry {
            public String type;
        }

        public static class Point extends Geometry {
            public String type;
            public Double[] coordinates;

        }

        public static class LineString extends Geometry {
            public String type;
            public ArrayList<Double[]> coordinates;
        }

        public static class Properties {
            public String line_id;
            public String type;
            public String description;
            public String stop_id;
            public int[] colore;

            public void setColor(String col) {
                // Expects the form rgb(r,g,b): e.g. "rgb(255,0,128)" becomes "255,0,128" and then
                // [255, 0, 128]; a space after a comma makes parseInt throw, and fewer than three
                // parts throw an index error.
                String[] comp = col.replace("rgb(", "").replace(")", "").split(",");
                colore = new int[3];
                for (int i = 0; i <= 2; i++) {
                    colore[i] = Integer.parseInt(comp[i]);
                }
            }
        }

        public static class Feature {
            public String type;
            public Properties properties;
            public Geometry geometry;
        }

        public static class GeoJson {
            public String type;
            public ArrayList<Feature> features;
        }

        public static class MezzoTrasporto {
            public String type;
            public String line;
        }

        public static class Action {
            public String type;
            public String detail;
            public String name;
            public String detail_id;
            public Double[] coordinates;
            public String real_time;
            public String line_id;
            public String line_type;
            public String action;
            public String alert;
        }

        /**
         * Only description, price and duration are written, so tariff_id, journey_id and can_buy
         * come back as null and false after a Parcel round trip.
         */
        public static class Biglietto implements Parcelable {
            /**
             * The "-" defaults stay when the JSON has no description or price.
             */
            public String description = "-";
            public String tariff_id;
            public String price = "-";
            public String duration;
            public String journey_id;
            public boolean can_buy;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.description);
                dest.writeString(this.price);
                dest.writeString(this.duration);
            }

            public Biglietto(Parcel in) {
                this();
                this.description = in.readString();
                this.price = in.readString();
                this.duration = in.readString();
            }

            public Biglietto() {
            }

            public static final Creator<Biglietto> CREATOR = new Creator<Biglietto>() {
                @Override
                public Biglietto createFromParcel(Parcel in) {
                    return new Biglietto(in);
                }

                @Override
                public Biglietto[] newArray(int size) {
                    return new Biglietto[size];
                }
            };
        }
    }
}
