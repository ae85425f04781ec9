/*
 * Shows traffic alerts as rows with a title and an expiry-date line.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.atmmilano.R;

import java.util.ArrayList;

public class AdapterListaInfotraffico extends BaseAdapter {
	LayoutInflater inflater;
	Context Ctx;
	ArrayList<? extends InfoTrafficoBase> LisInf;
	/**
	 * The list is kept as given and must not be null, since getCount calls size on it.
	 */
	public AdapterListaInfotraffico(Context Cont, ArrayList<? extends InfoTrafficoBase> ListaInfoTraffico){
		LisInf = ListaInfoTraffico;
		inflater = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Ctx = Cont;
	}
	@Override
	public int getCount() {
		return LisInf.size();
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
	public View getView(int Position, View ConvView, ViewGroup parent) {
		View rowView = ConvView;
		if (rowView == null){
			rowView = inflater.inflate(R.layout.list_item_infotraffico, null);       
			ViewHolderGenerico viewHolder = new ViewHolderGenerico();
			viewHolder.Titolo = (TextView) rowView.findViewById(R.id.ListaInfotrafficoTitolo);
			viewHolder.Sottotitolo = (TextView) rowView.findViewById(R.id.ListaInfotrafficoDataScad);
			rowView.setTag(viewHolder);
		}
		ViewHolderGenerico holder = (ViewHolderGenerico) rowView.getTag();
		InfoTrafficoBase f = LisInf.get(Position);
		holder.Titolo.setText(f.Titolo);
		// The label resource is joined directly to DataScadenza, so any separator must come from
		// the string resource.
		holder.Sottotitolo.setText(Ctx.getString(R.string.ServiceAlert_DataScadenza) + f.DataScadenza);
		return rowView;
	}
}
