/*
 * Backs a four-section search list for an address query: recent locations, offline addresses,
 * offline points of interest, and online geocoding results. StartDownload gives the same query to
 * four DataLoader instances, one per section. Each loader's RetrieveData builds a list, and its
 * OnDataReady stores that list in the section's field and calls notifyDataSetChanged.
 * getCountForSection, getItem and getItemView read those fields and treat a null field as an empty
 * section. Offline addresses and points of interest are turned into Location objects, so
 * SetTextfields draws every row the same way; the Context must be a DbActivity, because getDb
 * casts it.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Indirizzo;
import it.daltavex.ATMApi.Location;
import it.daltavex.ATMApi.Poi;
import it.daltavex.ATMApiSpk.GoogleGeocodingResults;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.SectionedBaseAdapter;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DataLoader;

import java.io.InterruptedIOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdapterCercaIndirizzo extends SectionedBaseAdapter {

    private final LayoutInflater inflater;
    private final Context Ctx;

    /**
     * Section data, by index: Locations is section 0, Indirizzi 1, Poi 2 and IndirizziOnline 3;
     * null means the section has no rows.
     */
    private List<Indirizzo> Indirizzi;
    private List<Poi> Poi;
    private List<Location> Locations;
    private List<Location> IndirizziOnline;

    /**
     * One loader is kept per section so that a newer query can call Stop on the loader left from
     * the previous one before replacing it.
     */
    private DataLoader<Location> LoaderHistory;
    private DataLoader<Location> LoaderIndOnline;
    private DataLoader<Indirizzo> LoaderIndOffline;
    private DataLoader<Poi> LoaderPoiOffline;

    public AdapterCercaIndirizzo(Context ctx) {
        Ctx = ctx;
        inflater = (LayoutInflater) Ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Unlike the other loaders, this one has no empty-query check, so a null or empty Search is
     * still passed to GetLocationHistory. On SQLException the error is sent through GcmUtils and
     * null is returned, which leaves section 0 empty.
     */
    void LoadHistory(final String Search) {
        if (LoaderHistory != null)
            LoaderHistory.Stop();
        LoaderHistory = new DataLoader<Location>(new DataLoader.DataLoaderParam<Location>() {
            @Override
            public void OnDataReady(List<Location> Data, DataLoader load) {
                Locations = Data;
                notifyDataSetChanged();
            }

            @Override
            public List<Location> RetrieveData(DataLoader load) {
                ArrayList<Location> data = null;
                try {
                    data = AtmDbUtils.GetLocationHistory(getDb(), Search);
                } catch (SQLException e) {
                    new GcmUtils(Ctx).SendError(e);
                }

                return data;
            }
        });
        LoaderHistory.Start();
    }

    void LoadIndirizziOffline(final String Search) {
        if (LoaderIndOffline != null)
            LoaderIndOffline.Stop();

        // A null or empty query clears the section at once and notifies the list without querying
        // the database; TextUtils.isEmpty is also true for null.
        if (Search == null || TextUtils.isEmpty(Search)) {
            Indirizzi = null;
            notifyDataSetChanged();
            return;
        }
        LoaderIndOffline = new DataLoader<Indirizzo>(new DataLoader.DataLoaderParam<Indirizzo>() {
            @Override
            public void OnDataReady(List<Indirizzo> Data, DataLoader loader) {
                Indirizzi = Data;
                notifyDataSetChanged();
            }

            @Override
            public List<Indirizzo> RetrieveData(DataLoader loader) {
                ArrayList<Indirizzo> Data = null;
                try {
                    Data = AtmDbUtils.GetIndirizzi(getDb(), Search);
                } catch (SQLException e) {
                    new GcmUtils(Ctx).SendError(e);
                }

                return Data;
            }
        });
        LoaderIndOffline.Start();
    }

    void LoadPoiOffline(final String Search) {

        if (LoaderPoiOffline != null)
            LoaderPoiOffline.Stop();

        // Same early clear as the offline addresses: a blank query empties the points-of-interest
        // section without a database lookup.
        if (Search == null || TextUtils.isEmpty(Search)) {
            Poi = null;
            notifyDataSetChanged();
            return;
        }
        LoaderPoiOffline = new DataLoader<Poi>(new DataLoader.DataLoaderParam<Poi>() {
            @Override
            public void OnDataReady(List<Poi> Data, DataLoader loader) {
                Poi = Data;
                notifyDataSetChanged();
            }

            @Override
            public List<Poi> RetrieveData(DataLoader loader) {
                ArrayList<Poi> data = null;
                try {
                    data = AtmDbUtils.GetPoi(getDb(), Search);
                } catch (SQLException e) {
                    new GcmUtils(Ctx).SendError(e);
                }

                return data;
            }
        });
        LoaderPoiOffline.Start();
    }

    void LoadIndOnline(final String Search) {
        if (LoaderIndOnline != null)
            LoaderIndOnline.Stop();

        if (Search == null || TextUtils.isEmpty(Search)) {
            IndirizziOnline = null;
            notifyDataSetChanged();
            return;
        }
        LoaderIndOnline = new DataLoader<Location>(new DataLoader.DataLoaderParam<Location>() {
            @Override
            public void OnDataReady(List<Location> Data, DataLoader loader) {
                // An empty result is stored as null, so the section has zero rows whether the
                // request failed or simply found nothing.
                if (Data == null || Data.size() < 1)
                    IndirizziOnline = null;
                else
                    IndirizziOnline = Data;
                notifyDataSetChanged();

            }

            @Override
            public List<Location> RetrieveData(DataLoader loader) {
                ArrayList<Location> data = null;
                try {
                    // Without a connection RetrieveData returns null, and OnDataReady then clears
                    // the online section.
                    if (!Utils.isInternetConnected(Ctx)) {
                        return data;
                    }
                    JsonFactory f = new JsonFactory();
                    // The query is percent-encoded with Uri.encode and replaces the "XXXX"
                    // placeholder in the URL template.
                    String UrlPath = downloadUtils.urlValidazioneGoogle.replace("XXXX", Uri.encode(Search));
                    URL dest = new URL(UrlPath);
                    // Jackson parses the response straight from the URL stream into
                    // GoogleGeocodingResults.
                    JsonParser jp = f.createJsonParser(dest);
                    ObjectMapper mapper = new ObjectMapper();
                    GoogleGeocodingResults Res = mapper.readValue(jp, GoogleGeocodingResults.class);
                    // From here on, a response that fails the status or IsValid check yields an
                    // empty list, not null; OnDataReady still turns it into null.
                    data = new ArrayList<Location>();
                    // Once the status is "OK" and IsValid finds one qualifying descriptor in any
                    // result, every result is converted, not just the qualifying ones.
                    if (Res.status.equals("OK") && Res.status.contentEquals("OK") && IsValid(Res.results)) {
                        for (GoogleGeocodingResults.GeocodingResult r : Res.results) {
                            Location loc = new Location();
                            loc.Lat = Utils.RoundCoord(r.geometry.location.lat);
                            loc.Lng = Utils.RoundCoord(r.geometry.location.lng);
                            SetComune(loc, r.address_components);
                            // The first address component decides the name. For components ["12"
                            // street_number, "Via Roma" route] the name is "Via Roma" with
                            // NumCivico "12", shown as "Via Roma, 12". Otherwise the first
                            // component's long_name is used. This needs a non-empty component
                            // list, plus a second component whenever the first is a street number.
                            GoogleGeocodingResults.AddressDescriptor t = r.address_components.get(0);
                            if (t.types.length > 0) {
                                if (t.types[0].equals("street_number") && r.address_components.get(1).types[0].equals("route")) {
                                    loc.Nome = r.address_components.get(1).long_name;
                                    loc.NumCivico = r.address_components.get(0).long_name;
                                } else {
                                    loc.Nome = t.long_name;
                                }
                            } else {
                                loc.Nome = t.long_name;
                            }

                            data.add(loc);
                        }
                        // The parser is closed only on the accepted path.
                        jp.close();
                    }

                } catch (InterruptedIOException e) {
                    data = null;
                } catch (Exception ex) {
                    new GcmUtils(Ctx).SendError(ex);
                    data = null;
                }
                return data;
            }

            // Builds "locality, PROVINCE". The locality is prepended and the
            // administrative_area_level_2 name is appended in upper case, so their order in the
            // list does not matter. For example, "Milano" and "Provincia di Milano" give "Milano,
            // PROVINCIA DI MILANO". A component counts only when its types array is exactly those
            // two values.
            private void SetComune(Location loc, ArrayList<GoogleGeocodingResults.AddressDescriptor> address_components) {
                String comune = "";
                for (GoogleGeocodingResults.AddressDescriptor desc : address_components) {
                    if (desc.types.length == 2 && desc.types[0].equals("locality") && desc.types[1].equals("political")) {
                        comune = desc.long_name + comune;
                    }
                    if (desc.types.length == 2 && desc.types[0].equals("administrative_area_level_2") && desc.types[1].equals("political")) {
                        comune = comune + ", " + desc.long_name.toUpperCase();
                    }

                }
                loc.Comune = comune;
            }

            // Valid if any descriptor is a political neighborhood or doesn't have exactly two types
            public boolean IsValid(ArrayList<GoogleGeocodingResults.GeocodingResult> res) {
                // Returns true at the first qualifying descriptor in any result; an empty list
                // returns false. A null list throws here, and that exception is caught and
                // reported in RetrieveData.
                for (GoogleGeocodingResults.GeocodingResult g : res) {
                    for (GoogleGeocodingResults.AddressDescriptor descriptor : g.address_components) {
                        if (descriptor.types.length != 2 ||
                                ((descriptor.types[0].equalsIgnoreCase("neighborhood") && descriptor.types[1].equalsIgnoreCase("political")))
                                ) {
                            return true;
                        }
                    }
                }
                return false;
            }

        });
        LoaderIndOnline.Start();
    }

    /**
     * Each section is refreshed from its own OnDataReady, so the four sections update
     * independently of one another.
     */
    public void StartDownload(String search) {
        LoadHistory(search);
        LoadIndOnline(search);
        LoadIndirizziOffline(search);
        LoadPoiOffline(search);
    }

    private AtmDb getDb() {
        // A Context that is not a DbActivity causes a ClassCastException here.
        return ((DbActivity) Ctx).getDb();
    }

    @Override
    public Object getItem(int section, int position) {

        // Sections 0 and 3 return their stored Location. Sections 1 and 2 build a new Location on
        // every call, and a null section returns null. The position must be below
        // getCountForSection for that section.
        switch (section) {
            case 0:
                if (Locations != null)
                    return Locations.get(position);
                break;
            case 1:
                if (Indirizzi != null) {
                    Location location = new Location();
                    Indirizzo ind = Indirizzi.get(position);
                    location.Nome = ind.Nome;
                    location.NumCivico = ind.NumCivico;
                    // The province is always appended here; for Comune "Milano" and Provincia "MI"
                    // the result is "Milano, MI".
                    location.Comune = ind.Comune + ", " + ind.Provincia;
                    location.Lng = ind.Lng;
                    location.Lat = ind.Lat;
                    return location;
                }
                break;
            case 2:
                if (Poi != null) {
                    Location loc = new Location();
                    Poi p = Poi.get(position);
                    loc.Nome = p.Titolo;
                    loc.Comune = p.Comune;
                    // For a point of interest, the province is appended only when it is non-empty,
                    // so a missing province leaves just the Comune.
                    if (p.Provincia != null && !TextUtils.isEmpty(p.Provincia))
                        loc.Comune += (", " + p.Provincia);
                    loc.Lng = p.Lng;
                    loc.Lat = p.Lat;
                    return loc;
                }
                break;
            case 3:
                if (IndirizziOnline != null)
                    return IndirizziOnline.get(position);
                break;
        }
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getSectionCount() {
        // The section count is fixed at four, matching the four section cases in getItem,
        // getCountForSection and the view methods.
        return 4;
    }

    @Override
    public int getCountForSection(int section) {
        switch (section) {
            case 0:
                if (Locations != null)
                    return Locations.size();
                break;
            case 1:
                if (Indirizzi != null)
                    return Indirizzi.size();
                break;
            case 2:
                if (Poi != null)
                    return Poi.size();
                break;
            case 3:
                if (IndirizziOnline != null)
                    return IndirizziOnline.size();
                break;
        }
        return 0;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        ViewHolderGenerico holder;
        View rowView = convertView;

        // The row is inflated and its holder is built only when there is no recycled view; a
        // reused view carries its holder in the tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_cercaindirizzo, null);

            holder = new ViewHolderGenerico();
            holder.Titolo = ((TextView) rowView.findViewById(R.id.CercaIndirizzoListItemText));
            holder.Layout = ((RelativeLayout) rowView.findViewById(R.id.CercaIndirizzoListItemLayout));
            holder.Sottotitolo = ((TextView) rowView.findViewById(R.id.CercaIndirizzoListItemSubtext));
            rowView.setTag(holder);
        }

        holder = (ViewHolderGenerico) rowView.getTag();
        switch (section) {
            case 0:
                // Sections 0 and 3 already hold Location objects and are read directly, while
                // sections 1 and 2 go through getItem for conversion.
                SetTextfields(Locations.get(position), holder);
                break;
            case 1:
                SetTextfields((Location) getItem(section, position), holder);
                break;
            case 2:
                SetTextfields((Location) getItem(section, position), holder);
                break;
            case 3:
                SetTextfields(IndirizziOnline.get(position), holder);
                break;
        }


        return rowView;
    }

    /**
     * The title is the name, plus ", number" when a house number is present; the subtitle is the
     * Comune text as built by getItem or SetComune.
     */
    void SetTextfields(Location loc, ViewHolderGenerico holder) {


        String Nome;

        Nome = loc.Nome;
        if (loc.NumCivico != null && !TextUtils.isEmpty(loc.NumCivico)) {
            Nome += (", " + loc.NumCivico);
        }
        holder.Titolo.setText(Nome);


        holder.Sottotitolo.setText(loc.Comune);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        ViewHolderGenerico holder;
        View rowView = convertView;

        if (rowView == null) {
            // The header layout reuses the row IDs, but its container is a LinearLayout, so it is
            // stored in LayoutLinear instead of Layout.
            rowView = inflater.inflate(R.layout.list_item_cercaindirizzo_header, null);

            holder = new ViewHolderGenerico();
            holder.Titolo = ((TextView) rowView.findViewById(R.id.CercaIndirizzoListItemText));
            holder.LayoutLinear = ((LinearLayout) rowView.findViewById(R.id.CercaIndirizzoListItemLayout));
            holder.Sottotitolo = ((TextView) rowView.findViewById(R.id.CercaIndirizzoListItemSubtext));
            rowView.setTag(holder);
        }

        holder = (ViewHolderGenerico) rowView.getTag();

        // Each header's title is a string resource chosen by section index, in the same order as
        // the data fields.
        switch (section) {
            case 0:
                holder.Titolo.setText(R.string.RicercaIndirizzo_IndirizziRecenti);
                break;
            case 1:
                holder.Titolo.setText(R.string.RicercaIndirizzo_IndirizziOffline);
                break;
            case 2:
                holder.Titolo.setText(R.string.RicercaIndirizzo_PoiOffline);
                break;
            case 3:
                holder.Titolo.setText(R.string.RicercaIndirizzo_IndirizziOnline);
                break;
        }
        return rowView;
    }
}
