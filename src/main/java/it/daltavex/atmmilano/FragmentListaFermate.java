/*
 * Shows a list of stops from the "ListaFermate" argument in an expandable, draggable list. A
 * tapped stop's code is reported to the host activity through FermataSelezionata. When
 * "IsPercorso" is true, a footer shows the route's duration, length and ticket text, taken from
 * the arguments. The adapter is rebuilt from the arguments on every onResume.
 */
package it.daltavex.atmmilano;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import it.daltavex.ATMApi.FermataBase;
import it.daltavex.adapters.AdapterListaFermate;
import it.daltavex.baseclasses.ExpandableDraggableListView;

import java.util.ArrayList;

public class FragmentListaFermate extends Fragment {

	private ExpandableDraggableListView Lista;
	
	private ArrayList<? extends FermataBase> LisFer;
	
	/**
	 * Must be implemented by the host activity, because the click handler casts getActivity() to
	 * it.
	 */
	public interface FermataSelezionata {
		public void OnFermataSelezionata(int CodFermata);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.frag_lista_fermate, container, false);
		
		Lista = (ExpandableDraggableListView) v.findViewById(android.R.id.list);
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Bundle args = getArguments();
		
		// onResume runs on every return to the fragment, so the footer is added only when the list
		// has none yet.
		if ((args.getBoolean("IsPercorso", false) == true) && (Lista.getFooterViewsCount() == 0))
		{
			View footerView = getActivity().getLayoutInflater().inflate(R.layout.percorso_statistiche, null);
			
			((TextView)footerView.findViewById(R.id.PercorsoStatisticheDurata)).setText(getArguments().getCharSequence("Durata"));
			((TextView)footerView.findViewById(R.id.PercorsoStatisticheLunghezza)).setText(getArguments().getCharSequence("Lung"));
			((TextView)footerView.findViewById(R.id.PercorsoStatisticheBiglietto)).setText(getArguments().getCharSequence("Biglietto"));

			// Passing false makes the footer unselectable.
			Lista.addFooterView(footerView, null, false);
		}
		
		LisFer = getArguments().getParcelableArrayList("ListaFermate");
		// A new adapter is built on each resume and picks up the argument flags for route,
		// favourites and default-open state.
		AdapterListaFermate TempiAttesaAdpt = new AdapterListaFermate(getActivity(), LisFer);
		TempiAttesaAdpt.setIsPercorso(args.getBoolean("IsPercorso", false));
		TempiAttesaAdpt.setIsPreferiti(getArguments().getBoolean("IsPreferiti", false));
		TempiAttesaAdpt.setIsDefOpened(getArguments().getBoolean("DefOpened"));
		
		Lista.setExpandableDraggableAdapter(TempiAttesaAdpt);
		
		Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The tapped position indexes LisFer directly to find the stop.
				FermataBase Fer = LisFer.get(position);
				
				((FermataSelezionata)getActivity()).OnFermataSelezionata(Fer.CodFermata);
				
			}
			
		});
	}
}
