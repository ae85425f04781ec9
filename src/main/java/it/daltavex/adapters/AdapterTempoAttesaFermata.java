/*
 * Shows live waiting times for one stop. The constructor starts a DataLoader. Its RetrieveData
 * looks up the ATM stop code in the database and downloads the times, and OnDataReady stores the
 * list or sets DownFailed, then notifies the list. getView draws one of three states: an error
 * row, the loaded times, or a progress spinner. Refresh clears the state and starts a new load.
 */
package it.daltavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApiSpk.TempoAttesaATM;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.R;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DataLoader;

import java.util.ArrayList;
import java.util.List;

public class AdapterTempoAttesaFermata  extends BaseAdapter {
    private LayoutInflater inflater;
    public ArrayList<TempoAttesaATM> LisTempi ;
    /**
     * Set when the loader delivers null, and cleared only by Refresh.
     */
    boolean DownFailed=false;
    private int    CodFer ;
    /**
     * Current loader, kept so Refresh can cancel it before starting a new one.
     */
    private DataLoader<TempoAttesaATM> Work;
    Context Ctx;
    public AdapterTempoAttesaFermata(Context Cont, int CodFermata)
    {
            inflater    = (LayoutInflater) Cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CodFer      =CodFermata;
            Ctx         = Cont;
            // The download starts from the constructor, so Ctx must already be a DbActivity for
            // getDb to work.
            DownloadTempiAttesa();
    }

    AtmDb getDb()
    {
        return  ((DbActivity)Ctx ).getDb();
    }

    void DownloadTempiAttesa() {
        // Captured because inside the anonymous class `this` would be the parameter object, not
        // the adapter.
        AdapterTempoAttesaFermata adapter = this;
        DataLoader.DataLoaderParam<TempoAttesaATM> Par= new DataLoader.DataLoaderParam<TempoAttesaATM>() {
                    @Override
                    public void OnDataReady(List<TempoAttesaATM> Data, DataLoader load) {
                        if (Data != null) {
                            // The cast requires the loader to deliver an ArrayList.
                            LisTempi = (ArrayList<TempoAttesaATM>) Data;
                        }
                        else
                        {
                            // Data is null when there is no connection or when an exception was
                            // caught, so both show the error row.
                            DownFailed=true ;

                        }
                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public List<TempoAttesaATM> RetrieveData(DataLoader load) {
                        List<TempoAttesaATM> result =null;
                        try {
                            if(Utils.isInternetConnected(Ctx)) {
                                String cod = AtmDbUtils.getIdATMFermata(getDb(), CodFer);
                                result = downloadUtils.DownloadTempoAttesaATM(cod);
                            }
                        } catch (Exception ex) {
                            // The exception is reported through GcmUtils along with the stop code,
                            // and result stays null.
                            new GcmUtils(Ctx).SendMessage("FermataCod: "+CodFer+" "+GcmUtils.getString(ex));
                        }

                        return result;
                    }
                };

         Work = new DataLoader<TempoAttesaATM>(Par);
        Work.Start();
    }
    @Override
    public int getCount() {

        // Returns 1 while LisTempi is null (loading or failed) for the placeholder row. An empty
        // result gives 0 rows.
        return LisTempi!=null?LisTempi.size():1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id.
        return position;
    }



    public void Refresh() {
        // Resets both flags first so the single spinner row shows until the new result arrives.
        LisTempi=null;
        DownFailed=false;
        // The old loader is cancelled before Work is replaced by the new one.
        Work.cancel(true);
        DownloadTempiAttesa();
        notifyDataSetChanged();
    }

    @Override
    public View getView(  int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolderGenerico holder;

        if (rowView == null) {

            rowView = inflater.inflate(R.layout.list_item_tempo_attesa, null);


             holder = new ViewHolderGenerico();

             holder.NomeLinea             = (TextView)        rowView.findViewById(R.id.TempiAttesaLinea);
             holder.TempoAttesa           = (TextView)        rowView.findViewById(R.id.TempiAttesaMinuti);
             holder.Progress             = (ProgressBar)     rowView.findViewById(R.id.TempiAttesaProgress);


            rowView.setTag( holder );
        }


             holder    = (ViewHolderGenerico) rowView.getTag();


            // The failure check comes first because LisTempi is also null after a failed download.
            if(DownFailed)
            {
                holder.TempoAttesa.setVisibility(View.INVISIBLE);
                holder.NomeLinea.setVisibility(View.VISIBLE);
                holder.Progress.setVisibility(View.GONE);
                holder.NomeLinea.setText(Ctx.getString(R.string.dialog_err_download_title));

            }else if(LisTempi != null) {
                holder.TempoAttesa.setVisibility(View.VISIBLE);
                holder.NomeLinea.setVisibility(View.VISIBLE);
                holder.Progress.setVisibility(View.GONE);
                // Only reached when LisTempi is non-null, so getCount equals its size and position
                // is in range.
                TempoAttesaATM f = LisTempi.get(position);
                // Hyphens in the title are shown as arrows.
                holder.NomeLinea.setText(f.title.replace("-", "->"));
                holder.TempoAttesa.setText(TempoAttesaATM.getTempoAttesaLocal(f.real_time,Ctx));
            } else {
                holder.TempoAttesa.setVisibility(View.INVISIBLE);
                holder.NomeLinea.setVisibility(View.INVISIBLE);
                holder.Progress.setVisibility(View.VISIBLE);
            }





        return rowView;
    }


}
