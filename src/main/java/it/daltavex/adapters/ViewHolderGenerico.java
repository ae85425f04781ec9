/*
 * Holds the child views of one inflated row and is stored as the row's tag, so recycled rows skip
 * findViewById. Each adapter fills only the fields its layout has, and the rest stay null.
 */
package it.daltavex.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.daltavex.baseclasses.DaltavexImageView;

public class ViewHolderGenerico
{

   public TextView NumeroLinea ;
   public TextView NomeLinea;
   public ImageView Immagine ;
   public  TextView Titolo;
   public TextView Sottotitolo;
   public LinearLayout LayoutLinear;
   public RelativeLayout Layout2;
   public RelativeLayout Layout;
   public TextView TempoAttesa ;
   public ProgressBar ProgressTotale;
   public ProgressBar Progress;
   public ListView    Lista;
   public DaltavexImageView Expand;
   public ImageView IconaFermata;
   /**
    * Any object tied to the row. AdapterListaPercorsi stores the row's Percorso here.
    */
   public Object          Tag;
   public ImageView Other;

}
