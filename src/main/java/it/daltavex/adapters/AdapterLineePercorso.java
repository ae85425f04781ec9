/*
 * Lists the lines of one route, read from the database by a DataLoader that the caller must start
 * with StartLoader. Until data arrives, one progress row is shown. The ShowAllLines preference is
 * read once; it widens the query and makes main lines bold. Selezionati, set from outside, marks
 * positions drawn in selected colours, and each line's Dir picks one of two background colours.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Linea;
import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DataLoader;

import java.sql.SQLException;
import java.util.List;

public class AdapterLineePercorso extends BaseAdapter{
	private LayoutInflater inflater;
	private DataLoader<Linea> Loader;
	private List<Linea> Linee;
	private Context Ctx;
	/**
	 * Read only at construction, so a changed preference needs a new adapter.
	 */
	private boolean AllLin;
	/**
	 * Set only when a non-null list arrives; a failed query leaves it false, so the progress row
	 * stays.
	 */
	private boolean DataReady;
	private int IdPercorso;
	/**
	 * Positions mapped to true draw in selected colours; null means nothing is selected. It is
	 * read on each getView, so changes show on the next redraw.
	 */
	public SparseBooleanArray Selezionati;
	private AtmDb getDb(){
		return ((DbActivity)Ctx).getDb();
	}
	public AdapterLineePercorso(Context ctx, int IdPerc){
		Ctx = ctx;
		IdPercorso = IdPerc;
		AllLin = PreferenceManager.getDefaultSharedPreferences(Ctx).getBoolean("ShowAllLines", false);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Loader = new DataLoader<Linea>(new DataLoader.DataLoaderParam<Linea>() {
			@Override
			public void OnDataReady(List<Linea> Data, DataLoader load) {
				if (Data != null){
					Linee = Data;
					DataReady = true;
					notifyDataSetChanged();
				}
			}	
			@Override
			public List<Linea> RetrieveData(DataLoader load) {
				List<Linea> list = null;
				try {
					list = AtmDbUtils.GetLineePercorso(IdPercorso, getDb(), AllLin);
				} catch (SQLException e) {
					new GcmUtils(Ctx).SendError(e);
				}
				return list;
			}
		});
	}
	/**
	 * The constructor only builds the loader; until this is called the adapter shows the single
	 * progress row.
	 */
	public void StartLoader(){
		Loader.Start();
	}
	@Override
	public int getCount() {
		// One row while loading, to hold the progress bar.
		return !DataReady ? 1 : Linee.size();
	}

	@Override
	public Object getItem(int position) {
		return !DataReady ? null : Linee.get(position);
	}

	@Override
	public long getItemId(int position) {
		// -1 while loading; otherwise the line's database Id.
		return !DataReady ? -1 : Linee.get(position).Id;
	}

	@Override
	public View getView(int position, View ConvView, ViewGroup parent) {
		View rowView = ConvView;
		if (rowView == null){
			rowView = inflater.inflate(R.layout.list_item_linea, null);       
			ViewHolderGenerico viewHolder = new ViewHolderGenerico();
			viewHolder.Titolo = (TextView) rowView.findViewById(R.id.LineaTitolo);
			viewHolder.Progress = (ProgressBar) rowView.findViewById(R.id.LineaProgress);
			viewHolder.Layout = (RelativeLayout) rowView.findViewById(R.id.ListItemLineaLayout);
			rowView.setTag(viewHolder);
		}
		ViewHolderGenerico holder = (ViewHolderGenerico) rowView.getTag();
		if (!DataReady){
			holder.Titolo.setVisibility(View.GONE);
			holder.Progress.setVisibility(View.VISIBLE);
		}
		else{
			holder.Progress.setVisibility(View.GONE);
			holder.Titolo.setVisibility(View.VISIBLE);
			Linea l = Linee.get(position);
			holder.Titolo.setText(l.Descrizione);
			if (Selezionati != null && Selezionati.get(position, false)){
				holder.Titolo.setTextColor(Ctx.getResources().getColor(R.color.col_testo_selected));
			}
			else{
				holder.Titolo.setTextColor(Ctx.getResources().getColor(R.color.col_testo_sec));
			}
			// Bold marks main lines only when all lines are listed.
			if (l.Main == 1 && AllLin){
				holder.Titolo.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
			}
			else{
				holder.Titolo.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
			}
			// Dir 1 uses the tertiary background, any other value the secondary one; a selected
			// row blends the selected colour with that base.
			if (l.Dir == 1){
				if (Selezionati != null && Selezionati.get(position, false)){
					holder.Layout.setBackgroundColor(Utils.BlendArgb(Ctx.getResources().getColor(R.color.col_sfondo_selected), Ctx.getResources().getColor(R.color.col_sfondo_ter)));
				}
				else{	
					holder.Layout.setBackgroundResource(R.color.col_sfondo_ter);
				}
			}
			else{
				if (Selezionati != null && Selezionati.get(position, false)){
					holder.Layout.setBackgroundColor(Utils.BlendArgb(Ctx.getResources().getColor(R.color.col_sfondo_selected), Ctx.getResources().getColor(R.color.col_sfondo_sec)));
				}
				else{
					holder.Layout.setBackgroundResource(R.color.col_sfondo_sec);
				}
			}
		}
		return rowView;
	}
}
