package it.daltavex.atmmilano;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.adapters.AdapterListaInfotraffico;
import it.daltavex.baseclasses.ListFragmentPosSaved;

import java.util.ArrayList;

/**
 * The list of traffic notices handed in the "ListaInfoTraffico" argument, in the order given. A tap
 * shows the single notice through ActivityInfoTrafficoLista.
 */
public class FragmentInfoTrafficoLista extends ListFragmentPosSaved
{
	private ArrayList<InfoTrafficoBase> Lista;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retained like FragmentInfoTraffico, so the saved scroll position survives a rotation.
		setRetainInstance(true);

		Lista = getArguments().getParcelableArrayList("ListaInfoTraffico");

		// The activity passes no list when its query failed; show an empty one behind its error
		// dialog.
		if (Lista == null)
			Lista = new ArrayList<>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.InfoTraffico_Nessuno));

		// Set on every new view, so the adapter inflates with the current activity and the
		// position saved in onPause is restored on return from a single notice.
		setListAdapter(new AdapterListaInfotraffico(getActivity(), Lista));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		((ActivityInfoTrafficoLista) getActivity()).MostraSingoloInfoTraffico(Lista.get(position));
	}
}
