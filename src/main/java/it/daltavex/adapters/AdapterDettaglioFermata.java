/*
 * Shows the lines that serve one stop, each with its live waiting time. The constructor loads the
 * stop's lines from the database. When they arrive, OnDataReady starts the download of waiting
 * times, so times are always matched against lines that are already loaded. If the database finds
 * no lines, the downloaded times become the rows, and backup lines are built from them only to
 * pick icons. TempiAttesaSPK and DownFailed are shared with getView; Refresh clears them and
 * downloads again. The context must be both a DbActivity and a FirstShown.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Linea;
import it.daltavex.ATMApiSpk.TempoAttesaATM;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.ExpandedListView;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DataLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdapterDettaglioFermata extends BaseAdapter {
	/**
	 * Callback the hosting context must implement; getView casts Ctx to it and calls it with the
	 * first row built once lines are known.
	 */
	public interface FirstShown{
		public void FirstDettaglioShown(View view);
	}
	LayoutInflater inflater;
	Context Ctx;

	ArrayList<Linea> LineeFermata;
	/**
	 * Lines rebuilt from the downloaded times when the database query succeeded but returned an
	 * empty list; read only by getLinea and GetLineaBackup.
	 */
	ArrayList<Linea> LineeFermataBackup;
	ArrayList<TempoAttesaATM> TempiAttesaSPK;

	DataLoader<TempoAttesaATM> WorkTempiAttesaSpk = null;
	DataLoader<Linea> WorkLineeFermata = null;

	/**
	 * Set when the times download yields null, because there was no connection or an exception;
	 * rows then show the failure text instead of a spinner.
	 */
	boolean DownFailed = false;

	private int CodFer;
	/**
	 * Cleared after the first call so FirstDettaglioShown fires at most once per adapter.
	 */
	private boolean FirstNotify=true;

	public AdapterDettaglioFermata(Context Cont, int CodFermata){
		CodFer = CodFermata;
		inflater = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Ctx = Cont;
		CaricaLinee();
	}
	/**
	 * Ctx must be a DbActivity, or this cast throws ClassCastException.
	 */
	AtmDb getDb(){
		return ((DbActivity) Ctx).getDb();
	}
	private void CaricaLinee(){
		final AdapterDettaglioFermata adapter = this;
		DataLoader.DataLoaderParam<Linea> Par = new DataLoader.DataLoaderParam<Linea>() {
			@Override
			public void OnDataReady(List<Linea> Data, DataLoader load) {
				// A null result (the query threw) leaves LineeFermata null, so the whole-row
				// spinner stays; the times download still starts.
				if (Data != null){
					LineeFermata = (ArrayList<Linea>) Data;  
					adapter.notifyDataSetChanged();
				}
				// Chained here so the stop's lines, or the fact that there are none, are known
				// before times are matched to them.
				DownloadTempiAttesa();		
			}
			@Override
			public List<Linea> RetrieveData(DataLoader load) {
				List<Linea> list = null;
				try{
					list = AtmDbUtils.GetLineeFermata(getDb(), CodFer);
				}catch (Exception e){
					
				}
				return list;
			}
		};
		WorkLineeFermata = new DataLoader<Linea>(Par);
		WorkLineeFermata.Start();
	}
	void DownloadTempiAttesa(){
		final AdapterDettaglioFermata adapter = this;
		DataLoader.DataLoaderParam<TempoAttesaATM> Par = new DataLoader.DataLoaderParam<TempoAttesaATM>() {
			@Override
			public void OnDataReady(List<TempoAttesaATM> Data, DataLoader load) {
				if (Data != null){
					TempiAttesaSPK = (ArrayList<TempoAttesaATM>) Data; 
					// Backup lines are built only for an empty, non-null result; a null
					// LineeFermata skips this.
					if (LineeFermata != null && LineeFermata.size()==0){
						try {
							LineeFermataBackup = AtmDbUtils.GetLineeBackup(TempiAttesaSPK, getDb());
						} catch (SQLException e) {
							new GcmUtils(Ctx).SendError(e);
							e.printStackTrace();
						}
					}
				}
				else{
					DownFailed = true;
				}
				// Notified on both outcomes so the per-row spinners give way to times or to the
				// failure message.
				adapter.notifyDataSetChanged();
			}
			@Override
			public List<TempoAttesaATM> RetrieveData(DataLoader load) {
				ArrayList<TempoAttesaATM> list = null;
				try{
					// With no connection the list stays null, which OnDataReady treats as a failed
					// download.
					if (Utils.isInternetConnected(Ctx)){
						String cod = AtmDbUtils.getIdATMFermata(getDb(), CodFer);
						list = downloadUtils.DownloadTempoAttesaATM(cod);
					}
				}
				catch (Exception ex){
					 new GcmUtils(Ctx).SendMessage("FermataCod: " + CodFer + " " + GcmUtils.getString(ex));
				}
				return list;
			}
		};
		WorkTempiAttesaSpk = new DataLoader<TempoAttesaATM>(Par);
		WorkTempiAttesaSpk.Start();
	}
	public void Refresh(){
		// Clearing the times and the flag puts each line row back to its spinner until the new
		// download completes.
		TempiAttesaSPK = null;
		DownFailed = false;
		if (WorkTempiAttesaSpk != null)
			WorkTempiAttesaSpk.Stop();
		notifyDataSetChanged();
		DownloadTempiAttesa();
	}
	@Override
	public int getCount() {
		// Examples: null lines give 1 (spinner row); 3 lines give 3; 0 lines and 5 times give 5; 0
		// lines and no times give 1.
		if (LineeFermata !=null){
			if (LineeFermata != null &&  LineeFermata.size() >0){
				return LineeFermata.size();
			}
			else if (TempiAttesaSPK != null && TempiAttesaSPK.size() > 0){
				return TempiAttesaSPK.size();
			}
		}
		return 1;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	public Linea getLinea(int position){
		if (LineeFermata != null && LineeFermata.size() > position){
			return LineeFermata.get(position);
		}
		else if (LineeFermataBackup != null && LineeFermataBackup.size() > position){
			return LineeFermataBackup.get(position);
		}
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int Position, View ConvView, ViewGroup parent) {
		View rowView = ConvView;
		if (rowView == null){
			rowView = inflater.inflate(R.layout.list_item_dettaglio_fermata, null);       
			ViewHolderGenerico viewHolder = new ViewHolderGenerico();
			viewHolder.ProgressTotale = (ProgressBar) rowView.findViewById(R.id.ListItemDettFermataProgressItem);
			viewHolder.Progress = (ProgressBar) rowView.findViewById(R.id.ListItemDettFermataProgressTempo);
			viewHolder.NumeroLinea = (TextView) rowView.findViewById(R.id.ListItemDettFermataNumeroLinea);
			viewHolder.NomeLinea = (TextView) rowView.findViewById(R.id.ListItemDettFermataDescrizioneLinea);
			viewHolder.TempoAttesa = (TextView) rowView.findViewById(R.id.ListItemDettFermataTempoAttesa);
			viewHolder.IconaFermata = (ImageView) rowView.findViewById(R.id.ListItemDettFermataIconaFermata);
			viewHolder.Lista = (ExpandedListView) rowView.findViewById(R.id.ListItemDettFermataListaTempiTab);
			viewHolder.Layout =  (RelativeLayout) rowView.findViewById(R.id.ListItemDettFermataLayoutTempo);
			rowView.setTag(viewHolder);
		}
		ViewHolderGenerico holder = (ViewHolderGenerico) rowView.getTag();
		// Null lines mean the database load has not finished or has failed, so only the whole-row
		// progress is shown.
		if (LineeFermata == null){
			holder.Lista.setVisibility(View.GONE);
			holder.Layout.setVisibility(View.GONE);
			holder.ProgressTotale.setVisibility(View.VISIBLE);
		}
		else{ 
			if (LineeFermata != null &&  LineeFermata.size() >0){
				Linea lin = LineeFermata.get(Position);
				holder.ProgressTotale.setVisibility(View.GONE);
				holder.Layout.setVisibility(View.VISIBLE);
				holder.NomeLinea.setText(lin.Dest);
				holder.IconaFermata.setImageResource(Utils.GetIcona(lin.TipoLinea, lin.DescrizioneNumero));
				holder.NumeroLinea.setText(lin.DescrizioneNumero +" -> ");
				// Times not yet downloaded and no failure: show the per-row spinner.
				if (TempiAttesaSPK == null && !DownFailed){
					holder.TempoAttesa.setVisibility(View.GONE);
					holder.Progress.setVisibility(View.VISIBLE);
				}
				else{
					holder.TempoAttesa.setVisibility(View.VISIBLE);
					holder.Progress.setVisibility(View.GONE);
					if (!DownFailed){
						// "-" remains when no time has this line's IdATMApp or every match has an
						// empty real_time; the first non-empty match wins.
						holder.TempoAttesa.setText("-");
						for (TempoAttesaATM att : TempiAttesaSPK){
							if (att.line == lin.IdATMApp && !"".equals(att.real_time)){
								holder.TempoAttesa.setText(TempoAttesaATM.getTempoAttesaLocal(att.real_time, Ctx));
								break;
							}
						}
					}
					else{
						holder.TempoAttesa.setText(Ctx.getString(R.string.DettFermata_DownloadFailed));
					}
				}
			} 
			else if (TempiAttesaSPK != null &&  TempiAttesaSPK.size() >0){
				TempoAttesaATM att = TempiAttesaSPK.get(Position);
				Linea l = GetLineaBackup(att.line);
				holder.ProgressTotale.setVisibility(View.GONE);
				holder.Layout.setVisibility(View.VISIBLE);
				holder.NomeLinea.setText(att.title);
				// A time for a line the db does not know gets no icon.
				holder.IconaFermata.setImageResource(l == null ? 0 : Utils.GetIcona(l.TipoLinea, l.DescrizioneNumero));
				holder.NumeroLinea.setText("");
				holder.TempoAttesa.setVisibility(View.VISIBLE);
				holder.Progress.setVisibility(View.GONE);
				holder.TempoAttesa.setText("-");
				holder.TempoAttesa.setText(TempoAttesaATM.getTempoAttesaLocal(att.real_time, Ctx));
			}
			// Reached for any non-null LineeFermata, including an empty list with no times.
			if (FirstNotify){
				((FirstShown) Ctx).FirstDettaglioShown(rowView);
				FirstNotify = false;
			}
		}
	
		return rowView;
	}
	/**
	 * Linear search by IdATMApp. Returns null when no backup line matches, or when building the
	 * backup lines failed.
	 */
	private Linea GetLineaBackup(int line){
		if (LineeFermataBackup != null && LineeFermataBackup.size() != 0){
			for(Linea lin : LineeFermataBackup){
				if (lin.IdATMApp == line){
					return lin;
				}
			}
		}
		return null;
	}
}
