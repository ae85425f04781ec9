/*
 * Builds an expandable list of routes (Percorso). Each row shows an icon and a title made from the
 * type, number and description. Routes with a real Id and TipoLinea above 1 also get an inner
 * ListView backed by a cached AdapterLineePercorso, which starts loading only when
 * OnExpandButtonClicked runs. Clicks and long clicks on inner items toggle per-adapter selections
 * and go to the LineaSelected listener. Fast-scroll sections come from the tipi_mezzi string
 * array, and getPositionForSection maps each section to a row.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Linea;
import it.daltavex.ATMApi.Percorso;
import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.AbstractExpandableListAdapter;
import it.daltavex.baseclasses.NaturalOrderComparator;

import java.sql.SQLException;
import java.util.List;

public class AdapterListaPercorsi extends AbstractExpandableListAdapter {

    /**
     * Inner adapters keyed by route Id. They and their selections outlive row recycling, and
     * OnExpandButtonClicked looks up the same entry.
     */
    public  SparseArray<AdapterLineePercorso> LineeAdp  = new SparseArray<>();

    NaturalOrderComparator        comp  = new NaturalOrderComparator();
    /**
     * Set by the first long click on an inner item. While true, a plain click creates the
     * selection array if needed and toggles the item. Nothing in this adapter sets it back to
     * false.
     */
    public boolean              ActionMode  =false;
    LineaSelected               Listener ;
    /**
     * Section labels. Indices 0 to 3 map to fixed rules in getPositionForSection; higher indices
     * are compared against line numbers.
     */
    String[]                    sects ;
    List<Percorso>              LisL ;
    LayoutInflater              inflater;
    Context                     Ctx;

    public interface LineaSelected
    {
        /**
         * Called with the clicked item's id and the route Id. Expand clicks without an inner list
         * pass 0 and a null view instead.
         */
        void OnLineaSelected(int idLinea,int idPercorso,View  v);
        void OnLineaLongClicked(int idLinea, View v);


    }




    public AdapterListaPercorsi(Context Cont, List<Percorso> ListaLinee)
    {
        LisL        = ListaLinee;
        inflater    = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Ctx         = Cont;
        sects=Ctx.getResources().getStringArray(R.array.tipi_mezzi);

    }

    public void setListener(LineaSelected list)
    {
        Listener = list;
    }





    @Override
    public int getCount() {
        return LisL.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean getExpandableDefaultOpened() {
        return false;
    }

    @Override
    public View getListView(  int Position, View ConvView, ViewGroup parent) {

        View rowView = ConvView;
        Percorso f;
        ViewHolderGenerico holder ;

        if (rowView == null) {

            rowView = inflater.inflate(R.layout.list_item_percorso, null);

            holder   = new ViewHolderGenerico();

            holder.Titolo              =  (TextView)  rowView.findViewById(R.id.ListaLineeTitolo);
            holder.Immagine            =  (ImageView) rowView.findViewById(R.id.ListaLineeImage);
            holder.Lista               =  (ListView) rowView.findViewById(R.id.Lista);


            rowView.setTag( holder );
        }

        holder    = (ViewHolderGenerico) rowView.getTag();
        f         = LisL.get(Position);

        // Keeps the route on the holder so OnExpandButtonClicked can recover it from the row's
        // tag.
        holder.Tag=f;

        // Id -1 is the metro-map entry and TipoLinea 1 is a plain row without an inner list. Any
        // other route with a real Id and a type above 1 gets the inner list.
        if(f.Id != -1 && f.TipoLinea>1)
        {
            holder.Lista.setVisibility(View.VISIBLE);
            String Titolo =Ctx.getString(Linea.getStrResTipo(f.TipoLinea))+" "+f.DescrizioneNumero+" - "+f.Descrizione ;
            holder.Titolo.setText(Titolo);

            AdapterLineePercorso adp =LineeAdp.get(f.Id);
            // Creates the adapter the first time this route's row is drawn, then reuses it on
            // later redraws.
            if(adp==null) {
                adp = new AdapterLineePercorso(Ctx, f.Id);
                LineeAdp.put(f.Id, adp );
            }

            holder.Lista.setAdapter(adp);

            // Final copy so the anonymous click listener can use this route's Id.
            final int IdP=f.Id;
            holder.Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Inner rows whose id is -1 are ignored and reach neither the selection nor
                    // the listener.
                    if(id == -1)
                        return;

                    AdapterLineePercorso a=(AdapterLineePercorso) parent.getAdapter();
                    // Outside action mode, a click toggles only if a selection array already
                    // exists from an earlier long click.
                    if(ActionMode && a.Selezionati ==null)
                        a.Selezionati=new SparseBooleanArray();
                    if(a.Selezionati!=null) {
                        // A missing entry counts as false, so the first click on an item selects
                        // it and the second deselects it.
                        a.Selezionati.put(position,!a.Selezionati.get(position,false));
                        a.notifyDataSetChanged();
                    }

                    if(Listener!=null)
                        Listener.OnLineaSelected((int)id,IdP,view);
                }
            });

            holder.Lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if(id == -1)
                        return false;
                    // A long click enters action mode and always marks the item selected rather
                    // than toggling it.
                    ActionMode=true;
                    AdapterLineePercorso a =(AdapterLineePercorso) parent.getAdapter();
                    if(a.Selezionati ==null)
                        a.Selezionati=new SparseBooleanArray();
                    a.Selezionati.put(position,true);
                    a.notifyDataSetChanged();
                    if(Listener!=null)
                        Listener.OnLineaLongClicked((int)id,view);

                    // Returning true consumes the event, so no ordinary click follows the long
                    // click.
                    return true;
                }
            });

        }else if(f.Id==-1)
        {
            String Titolo =Ctx.getString(R.string.Linee_SchemaMetro);
            // Clearing the adapter and hiding the list stops a recycled row from showing another
            // route's inner items.
            holder.Lista.setAdapter(null);
            holder.Lista.setVisibility(View.GONE);
            holder.Titolo.setText(Titolo);
        }else if(f.TipoLinea==1)
        {
            holder.Lista.setAdapter(null);
            holder.Lista.setVisibility(View.GONE);

            String Titolo =Ctx.getString(Linea.getStrResTipo(f.TipoLinea))+" "+f.DescrizioneNumero+" - "+f.Descrizione ;
            holder.Titolo.setText(Titolo);
        }



        // The icon is set on every path, so recycled rows never keep an old icon.
        holder.Immagine.setImageResource(Utils.GetIcona(f.TipoLinea,f.DescrizioneNumero));
        return rowView;
    }

    @Override
    public void OnExpandButtonClicked(View parent) {

        ViewHolderGenerico holder=(ViewHolderGenerico) parent.getTag();
        Percorso Perc=(Percorso)holder.Tag ;
        // Same test as in getListView, so LineeAdp holds an adapter for this Id once the row has
        // been drawn.
        if(Perc.Id != -1 && Perc.TipoLinea>1) {
            AdapterLineePercorso a=LineeAdp.get(Perc.Id);
            a.StartLoader();
        }
        else {

            if(Listener!=null) {
                if(Perc.Id==-1)
                Listener.OnLineaSelected( -1, 0,null);
                else {
                    try {
                        // Resolves the line id from its number through the database, so Ctx must
                        // be a DbActivity. On SQLException the listener is not called.
                        int idL=AtmDbUtils.GetIdLinea(((DbActivity) Ctx).getDb(), Perc.DescrizioneNumero);
                        Listener.OnLineaSelected( idL, 0,null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



    @Override
    public int getPositionForSection(int sect) {
        int result=0;
        // Section 0 maps to row 1.
        if(sect==0)
        {
            result=1;
        }
        else if(sect==1){

            // Sections 1, 2 and 3 map to the first row with TipoLinea 5, 4 and 2 respectively. If
            // no row matches, the result stays 0.
            for(int i=0;i<getCount();i++)
            {
                if(LisL.get(i).TipoLinea==5)
                {
                    result =i;
                    break;
                }
            }
        }
        else if(sect==2){

            for(int i=0;i<getCount();i++)
            {
                if(LisL.get(i).TipoLinea==4)
                {
                    result =i;
                    break;
                }
            }
        }
        else if(sect==3){

            for(int i=0;i<getCount();i++)
            {
                if(LisL.get(i).TipoLinea==2)
                {
                    result =i;
                    break;
                }
            }
        }else {

            // First line (excluding types 9, 4, 5, 1) whose number is not before the section label
            for (int i = 0; i < getCount(); i++) {
                Percorso Curr = LisL.get(i);
                if (Curr.TipoLinea != 9  && Curr.TipoLinea != 4 && Curr.TipoLinea != 5 && Curr.TipoLinea != 1) {
                    if (ComparaStringhe(Curr,sects[sect])) {
                        result = i;
                        break;
                    }
                    // Also set when the comparison fails, so if no eligible line reaches the label
                    // the result is the last eligible row.
                    result = i;
                }
            }
        }

        return result;
    }


    private boolean ComparaStringhe(Percorso Curr,  String nextSection) {

        // True when comp orders the line number at or after the section label.
        return    0 <= comp.compare(Curr.DescrizioneNumero,nextSection);


    }



    @Override
    public int getSectionForPosition(int position) {
    // Every position reports section 0.
    return 0;
    }

    @Override
    public Object[] getSections() {
        return sects;
    }



}
