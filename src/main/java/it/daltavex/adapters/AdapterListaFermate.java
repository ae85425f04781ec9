/*
 * Lists stops in an expandable, draggable list. Each stop row gets a nested list of waiting times
 * from an AdapterTempoAttesaFermata, cached per position in Adaps so that later displays reuse it.
 * Setters called after construction choose route styling, favourites drag-and-drop and whether
 * rows open expanded. In favourites mode a drop swaps the two stops' IsPreferito values in one
 * database transaction. It then swaps the list entries and the cached adapters to match, and
 * refreshes the widget.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.AbstractExpandableDraggableListAdapter;
import it.daltavex.baseclasses.ExpandableDraggableListView;
import it.daltavex.baseclasses.ExpandedListView;
import it.daltavex.baseclasses.DaltavexImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class AdapterListaFermate extends AbstractExpandableDraggableListAdapter {
	LayoutInflater inflater;
	Context Ctx;
	private boolean IsPerc;
	private boolean IsPref;
	private boolean IsDefOpened;
	/**
	 * Held as passed in, not copied; onItemDrop reorders it in place.
	 */
	ArrayList<? extends FermataBase> LisFer;
	/**
	 * Keyed by position rather than by stop, so any reorder of LisFer must move entries here too,
	 * as onItemDrop does.
	 */
	SparseArray<AdapterTempoAttesaFermata> Adaps = new SparseArray<AdapterTempoAttesaFermata>();
	public AdapterListaFermate(Context Cont, ArrayList<? extends FermataBase> ListaFermate){
		LisFer = ListaFermate;
		inflater = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Ctx = Cont;
		IsPerc = false;
		IsPref = false;

	}
	public void setIsPercorso(boolean value){
		IsPerc = value;
	}
	public void setIsPreferiti(boolean value){
		IsPref = value;
	}
	public void setIsDefOpened(boolean value){
		IsDefOpened = value;
	}
	@Override
	public int getCount() {
		return LisFer != null ? LisFer.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getListView(final int Position, View ConvView, ViewGroup parent) {
		View rowView = ConvView;
		if (rowView == null){
			rowView = inflater.inflate(R.layout.list_item_generico, null);       
			final ViewHolderGenerico viewHolder = new ViewHolderGenerico();
			viewHolder.Titolo = (TextView) rowView.findViewById(R.id.ListaGenericaTitolo);
			viewHolder.Sottotitolo = (TextView) rowView.findViewById(R.id.ListaGenericaSottotitolo);
			viewHolder.Other = (ImageView) rowView.findViewById(R.id.ListaGenericaOther);
			viewHolder.Lista = (ExpandedListView) rowView.findViewById(R.id.ListaGenericaListView);
			// Tapping any time row reloads the times of that nested list.
			viewHolder.Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view,
										int position, long id) {
					((AdapterTempoAttesaFermata)viewHolder.Lista.getAdapter()).Refresh();
				}
			});
			viewHolder.Expand = (DaltavexImageView) rowView.findViewById(R.id.expandable_toggle_button);
			// Route styling is applied only when a row is inflated, so rows inflated before
			// setIsPercorso(true) keep the default size and colour.
			if (IsPerc){
				viewHolder.Sottotitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				viewHolder.Sottotitolo.setTextColor(Ctx.getResources().getColor(R.color.col_testo_prim));
			}
			viewHolder.Immagine = (ImageView) rowView.findViewById(R.id.ListaGenericaImage);
			rowView.setTag(viewHolder);
		}
		ViewHolderGenerico holder = (ViewHolderGenerico) rowView.getTag();
		FermataBase f = LisFer.get(Position);
		holder.Titolo.setText(f.Titolo);
		if (!IsPerc){
			holder.Sottotitolo.setText(Ctx.getResources().getString(R.string.MappaFermate_CodiceFermata) + ": " + f.CodFermata);
		}
		else{
			holder.Sottotitolo.setText(f.Sottotitolo);
		}
		holder.Other.setVisibility(f.IsFermataMappa ? View.VISIBLE : View.GONE);
		int Tip = f.TipoFermata;
		holder.Expand.setVisibility(f.IsFermata ? View.VISIBLE : View.GONE);
		if (f.IsFermata){
			// First display of a position creates its time adapter; later displays reuse the
			// cached one instead of creating another.
			if (Adaps.get(Position) ==null){
				AdapterTempoAttesaFermata a = new AdapterTempoAttesaFermata(Ctx, f.CodFermata);
				Adaps.put(Position, a);
				holder.Lista.setAdapter(a);	
			}
			else{
				holder.Lista.setAdapter(Adaps.get(Position));
			}
			// Stop rows pass their lines to pick the icon; other rows pass null.
			holder.Immagine.setImageResource(Utils.GetIcona(Tip, f.Linee));
		}
		else{
			holder.Immagine.setImageResource(Utils.GetIcona(Tip,null));
		}

		return rowView;
	}
	@Override
	public boolean getExpandableDefaultOpened(){
        return IsDefOpened;
    }
	@Override
	public void onItemDrag(ExpandableDraggableListView parent, View view, int position, long id) {
		
	}
	@Override
	public void onItemDrop(final ExpandableDraggableListView parent, View view,final int startPosition,final int endPosition, long id) {
	    // Drops are ignored outside favourites mode, matching getAllowDrag.
	    if (IsPref){
			final AtmDb db =((DbActivity)Ctx).getDb();
	        try {
	        	TransactionManager.callInTransaction(db.getConnectionSource(), new Utils.Callback() {
					
					@Override
					public void Call() {
						
					}
					
					@Override
					public Void call() throws Exception {
						// The values are exchanged between the two stops, so a drop is a swap, not
						// a shift: dragging item 0 to 3 exchanges items 0 and 3 and leaves 1 and 2
						// where they were.
						if (startPosition != endPosition){
							FermataBase fMossa = LisFer.get(startPosition);
							FermataBase fDest = LisFer.get(endPosition);
							int tmp = fMossa.IsPreferito;
							fMossa.IsPreferito = fDest.IsPreferito;
							fDest.IsPreferito = tmp;
							db.getFermataDao().update(fDest);
							db.getFermataDao().update(fMossa);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
	        Collections.swap(LisFer, startPosition, endPosition);
	        // Example: a1 comes from position 2 and a2 from 5; after the deletes they are put back
	        // at 5 and 2, so each time adapter follows its stop. A position never shown has no
	        // adapter, and null is stored in its place.
	        AdapterTempoAttesaFermata a1 = Adaps.get(startPosition);
	        Adaps.delete(startPosition);
	        AdapterTempoAttesaFermata a2 = Adaps.get(endPosition);
	        Adaps.delete(endPosition);
	        Adaps.put(endPosition, a1);
	        Adaps.put(startPosition, a2);
	        parent.invalidateViews();
	        ATMWidgetListFactory.ForceRefresh(Ctx);
	    }
	}
	@Override
	public int getDragHandler() {
		return R.id.ListaGenericaImage;
	}

	@Override
	public boolean getAllowDrag() {
		return IsPref;
	}

}
