/*
 * Builds the rows of a navigation drop-down menu from a list of strings. getView fills the
 * collapsed row and getDropDownView fills each entry of the opened list, showing the selected
 * entry in bold. The selected index is FixedHeader when that is set. Otherwise it is the public
 * CurrentSelected field, which code outside this adapter updates.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.daltavex.atmmilano.R;

import java.util.ArrayList;

public class AdapterListaMenuNav  extends BaseAdapter {


    LayoutInflater inflater;
    Context         Ctx;
    ArrayList<String> LisVoci;
    /**
     * Index into LisVoci shown in the collapsed row whatever the position; -1 makes the collapsed
     * row follow the position instead.
     */
    int   FixedHeader ;
    /**
     * Drop-down entry drawn in bold while FixedHeader is -1; it is public so the owner can set it
     * after a selection.
     */
    public  int   CurrentSelected =0;

    public AdapterListaMenuNav(Context Cont, ArrayList<String> ListaVoci,int IdFixedHeader,String StrFxHeader)
    {
        LisVoci     =  ListaVoci;
        inflater    = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Ctx         = Cont;
        FixedHeader=IdFixedHeader;
    }




    @Override
    public View getView(  int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        String f;
        ViewHolderGenerico holder;

        if (rowView == null) {

            // Collapsed rows use list_item_menu_nav_top, which has only a title view, so only
            // Titolo is looked up.
            rowView = inflater.inflate(R.layout.list_item_menu_nav_top, null);


            holder   = new ViewHolderGenerico() ;

            holder.Titolo                       = (TextView) rowView.findViewById(R.id.ListaMenuNavTitolo);
            rowView     .setTag( holder );
        }

        // With FixedHeader -1 the row shows the item at position. Otherwise every position shows
        // the same fixed item, e.g. FixedHeader 2 shows LisVoci.get(2) for every position.
        if(FixedHeader ==-1)
        {
            holder    = (ViewHolderGenerico) rowView.getTag();
             f           =LisVoci.get(position);
            holder.Titolo.setText(f);

        }else {
            holder = (ViewHolderGenerico) rowView.getTag();
            f = LisVoci.get(FixedHeader);
            // Only for fixed index 3, trailing spaces are appended to the text before it is shown.
            if(FixedHeader ==3)
                holder.Titolo.setText(f+"         ");
            else
            holder.Titolo.setText(f);
        }

        return rowView;
    }





    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        String f;
        // Read once per call so the bold test below compares against a single selected index.
        int idC=IdSelectedItem();
        ViewHolderGenerico holder;
        if (rowView == null) {

            rowView = inflater.inflate(R.layout.list_item_menu_nav, null);

            holder = new ViewHolderGenerico();

            holder.Titolo = (TextView)    rowView.findViewById(R.id.ListaMenuNavItem);
            holder.Immagine = (ImageView) rowView.findViewById(R.id.ListaMenuNavImage);
            rowView.setTag(holder);
        }

        holder    = (ViewHolderGenerico) rowView.getTag();
         f           =LisVoci.get(position);
        holder.Titolo.setText(f);

        // Both branches set the typeface because a recycled row may still be bold from its
        // previous position.
        if(position==idC)
        {
            holder.Titolo.setTypeface(holder.Titolo.getTypeface(), Typeface.BOLD);
        }
        else
        {
            holder.Titolo.setTypeface(Typeface.create(holder.Titolo.getTypeface(), Typeface.NORMAL));
        }


        return rowView;
    }

    @Override
    public int getCount() {
        return LisVoci.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem gives null and getItemId gives 0, so callers must read entries from the list
        // they passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private int IdSelectedItem()
    {
        // A fixed header also fixes which drop-down entry is bold, so CurrentSelected is ignored
        // in that mode.
        if(FixedHeader!=-1)
        {
            return FixedHeader;
        }

        return CurrentSelected;
    }

}
